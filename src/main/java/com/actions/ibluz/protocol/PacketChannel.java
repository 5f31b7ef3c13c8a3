/*
 * Sends frames to a CommandListener and reads raw bytes back. After the first write that throws,
 * healthy stays false and each later write is dropped without error.
 */
package com.actions.ibluz.protocol;

import com.actions.ibluz.connection.CommandListener;

import java.io.IOException;

public class PacketChannel {
    private CommandListener port = null;
    private boolean healthy = true;

    private void handleException(Exception exc) {
        exc.printStackTrace();
        this.healthy = false;
    }

    public PacketChannel(CommandListener commandListener) {
        this.port = commandListener;
    }

    public void write(byte[] data) {
        if (!this.healthy) {
            return;
        }
        try {
            this.port.flush();
            this.port.write(data);
            this.port.flush();
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Has no healthy check; it reads exactly length bytes one at a time and passes exceptions on.
     * buffer must be at least length long.
     */
    public void read(byte[] buffer, int length) throws IOException, InterruptedException {
        for (int i = 0; i < length; i++) {
            buffer[i] = (byte) this.port.readByte();
        }
    }
}
