package com.AltaRel.bt.protocol.command;

/**
 * On/off switch: code 14 and the state.
 */
public class SwitchCommand extends DeviceCommand {
    /**
     * The state goes out as cmd2 with an empty payload, for example 14, 1.
     */
    public SwitchCommand(byte code, byte... args) {
        super(code, args);
    }
}
