package com.actions.ibluz.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The byte port to the device: whatever the device's socket reads and writes. Bytes are read one
 * at a time (0..255) and shorts are big-endian, as the frame header sends its key.
 */
public class CommandListener {
    private final DataInputStream input;
    private final OutputStream output;

    public CommandListener(InputStream input, OutputStream output) {
        this.input = new DataInputStream(input);
        this.output = output;
    }

    public void write(byte[] data) throws IOException {
        output.write(data);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public int readByte() throws IOException, InterruptedException {
        // This blocks until a byte arrives. End of stream throws EOFException instead of returning
        // -1.
        return input.readUnsignedByte();
    }

    public short readShort() throws IOException {
        // The high byte comes first, so 0x12 followed by 0x34 reads as 0x1234.
        return input.readShort();
    }

    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        // This blocks until all length bytes are read. An earlier end of stream throws
        // EOFException.
        input.readFully(buffer, offset, length);
    }
}
