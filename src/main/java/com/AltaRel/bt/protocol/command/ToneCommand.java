package com.AltaRel.bt.protocol.command;

/**
 * Key tone on (1) or off (0). Its callers name no code; it takes 13, which no other command uses.
 */
public class ToneCommand extends DeviceCommand {
    /**
     * on goes out as cmd2, so the frame's payload is empty.
     */
    public ToneCommand(byte on) {
        super((byte) 13, on);
    }
}
