package com.AltaRel.bt.protocol.command;

import com.AltaRel.bt.connection.CommandFrame;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The rule every light command follows: the command code goes out as cmd1, its first argument as
 * cmd2 (0 when it has none) and the remaining arguments as the payload. For example 17, 1, speed,
 * r, g, b sends cmd1 17, cmd2 1 and the payload speed, r, g, b.
 */
public class DeviceCommand extends CommandFrame {
    /**
     * This is kept as given and write never changes it, because masking works on a copy.
     */
    private final byte[] args;

    public DeviceCommand(byte code, byte... args) {
        this.code = code;
        this.args = args;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // With no arguments cmd2 is 0 and the payload is empty.
        byte sub = args.length > 0 ? args[0] : 0;
        // writeEncoded masks the payload in place, so it gets a fresh copy on every write.
        byte[] payload = new byte[Math.max(args.length - 1, 0)];
        // This copies all but args[0], which already went as cmd2. For example, four arguments
        // give a three-byte payload.
        System.arraycopy(args, args.length - payload.length, payload, 0, payload.length);
        writeEncoded(out, code, sub, payload);
    }
}
