/*
 * Frames commands over a pair of byte streams: readCommand parses one frame from the input while
 * holding the input's lock, and sendCommand serializes a frame in memory and then writes it while
 * holding the output's lock.
 */
package com.AltaRel.bt.connection;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseConnection {
    private DataInputStream input;
    private OutputStream output;

    public CommandFrame readCommand() throws IOException {
        CommandFrame rsp;
        synchronized (this.input) {
            rsp = CommandFrame.readFrom(this.input);
        }
        return rsp;
    }

    public void sendCommand(CommandFrame req) throws IOException {
        // Building the whole frame in a buffer first sends it in one write, so two threads sending
        // at once cannot interleave their bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        req.write(new DataOutputStream(out));
        Log.e("apps", "sendAction   write begin~~~~~~~~~~~");
        synchronized (this.output) {
            this.output.write(out.toByteArray());
            this.output.flush();
        }
        Log.e("apps", "sendAction   write success!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Must run before readCommand, sendCommand or close, which all use these streams.
     */
    public void setStreams(InputStream in, OutputStream out) {
        this.input = new DataInputStream(in);
        this.output = out;
    }

    public void close() {
        try {
            this.input.close();
            this.output.close();
        } catch (Exception e) {
        }
    }
}
