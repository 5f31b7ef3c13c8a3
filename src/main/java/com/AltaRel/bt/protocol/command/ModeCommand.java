package com.AltaRel.bt.protocol.command;

/**
 * Device mode: code 12 and the mode.
 */
public class ModeCommand extends DeviceCommand {
    /**
     * The mode goes out as cmd2 with an empty payload, for example 12, 1.
     */
    public ModeCommand(byte code, byte... args) {
        super(code, args);
    }
}
