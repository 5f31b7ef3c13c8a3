package com.AltaRel.bt.protocol.command;

/**
 * Brightness of the lamp: code 11, level, angle high and low bytes, action.
 */
public class BrightnessCommand extends DeviceCommand {
    /**
     * Arguments follow the class comment's order: the level, args[0], goes out as cmd2.
     */
    public BrightnessCommand(byte code, byte... args) {
        super(code, args);
    }
}
