package com.AltaRel.bt.protocol.command;

/**
 * Colour bar effect: code 17, sub code 5, speed, r, g, b.
 */
public class MusicLightCommand extends DeviceCommand {
    /**
     * Sub code 5 goes out as cmd2, and speed, r, g, b form the payload.
     */
    public MusicLightCommand(byte code, byte... args) {
        super(code, args);
    }
}
