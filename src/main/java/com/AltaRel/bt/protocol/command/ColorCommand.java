package com.AltaRel.bt.protocol.command;

/**
 * Colour: code (8, or 18 from the base page), r, g, b.
 */
public class ColorCommand extends DeviceCommand {
    /**
     * Red goes out as cmd2, and green and blue form the payload.
     */
    public ColorCommand(byte code, byte red, byte green, byte blue) {
        super(code, red, green, blue);
    }

    /**
     * The camera page's two flags are not part of the frame; it sends the same colour frame.
     */
    public ColorCommand(byte code, byte red, byte green, byte blue, boolean scaled, boolean picked) {
        // The flags are dropped, so both constructors write identical frames.
        this(code, red, green, blue);
    }
}
