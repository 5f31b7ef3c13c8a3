package com.AltaRel.bt.protocol.message;

import com.AltaRel.bt.protocol.command.DeviceCommand;

/**
 * Effect mode message: code 17, the mode, speed, r, g, b.
 */
public class ModeMessage extends DeviceCommand {
    /**
     * The mode goes out as cmd2, and speed, r, g, b form the payload.
     */
    public ModeMessage(byte code, byte... args) {
        super(code, args);
    }
}
