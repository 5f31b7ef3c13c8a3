package com.AltaRel.bt.protocol.command;

/**
 * Sleep mode: code 19, on/off, minutes.
 */
public class SleepModeCommand extends DeviceCommand {
    /**
     * On/off goes out as cmd2 and the minutes as the payload, for example 19, 1, 30.
     */
    public SleepModeCommand(byte code, byte... args) {
        super(code, args);
    }
}
