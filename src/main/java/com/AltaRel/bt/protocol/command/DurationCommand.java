package com.AltaRel.bt.protocol.command;

/**
 * Saving power duration: code 20, on/off, minutes.
 */
public class DurationCommand extends DeviceCommand {
    /**
     * The on/off flag goes out as cmd2, and the minutes form the payload.
     */
    public DurationCommand(byte code, byte... args) {
        super(code, args);
    }
}
