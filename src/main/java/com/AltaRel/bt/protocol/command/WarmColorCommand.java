package com.AltaRel.bt.protocol.command;

/**
 * White level of the bulb: code 11, level, angle high and low bytes, action.
 */
public class WarmColorCommand extends DeviceCommand {
    /**
     * The level goes out as cmd2, and the angle bytes and action form the three-byte payload.
     */
    public WarmColorCommand(byte code, byte... args) {
        super(code, args);
    }
}
