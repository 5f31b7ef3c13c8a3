package com.AltaRel.bt.protocol.command;

import java.nio.charset.StandardCharsets;

/**
 * New advertised name: the name's byte length, then its UTF-8 bytes. Its caller names no code; it
 * takes 15, which no other command uses.
 */
public class RenameCommand extends DeviceCommand {
    public RenameCommand(String name) {
        // The length counts UTF-8 bytes, not characters.
        super((byte) 15, withLength(name.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * For example, "AB" gives {2, 'A', 'B'}: 2 goes out as cmd2 and the name as the payload.
     */
    private static byte[] withLength(byte[] name) {
        byte[] args = new byte[name.length + 1];
        args[0] = (byte) name.length;
        System.arraycopy(name, 0, args, 1, name.length);
        return args;
    }
}
