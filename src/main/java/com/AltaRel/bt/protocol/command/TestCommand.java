package com.AltaRel.bt.protocol.command;

/**
 * Production test command: code 16.
 */
public class TestCommand extends DeviceCommand {
    /**
     * args[0] goes out as cmd2 and the remaining arguments as the payload.
     */
    public TestCommand(byte code, byte... args) {
        super(code, args);
    }
}
