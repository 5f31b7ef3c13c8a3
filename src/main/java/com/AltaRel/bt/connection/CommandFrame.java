/*
 * Encodes command frames for the wire. writeEncoded masks both command bytes and the payload with
 * a random byte and adds a checksum. It then passes everything to writeFrame, which writes length,
 * mask, the two command bytes, payload and checksum in that order.
 */
package com.AltaRel.bt.connection;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

public class CommandFrame {
    protected byte code;

    public static CommandFrame readFrom(DataInputStream in) throws IOException {
        in.readByte();
        throw new ProtocolException();
    }

    public void write(DataOutputStream out) throws IOException {
    }

    public static String toHex(byte data) {
        // Masking with 255 makes a negative byte unsigned, so (byte) -1 gives "ff", and a
        // one-digit result is padded, so 5 gives "05".
        String x = Integer.toHexString(data & 255);
        if (x.length() == 1) {
            x = "0" + x;
        }
        return x;
    }

    public static void writeFrame(DataOutputStream out, byte length, byte seq, byte cmd1, byte cmd2, byte checksum, byte... data) throws IOException {
        String str = toHex(length) + " " + toHex(seq) + " " + toHex(cmd1) + " " + toHex(cmd2) + " ";
        for (byte i : data) {
            str = str + toHex(i) + " ";
        }
        str = str + toHex(checksum);
        Log.d("apps", "len = " + length);
        out.writeByte(length);
        out.writeByte(seq);
        out.writeByte(cmd1);
        out.writeByte(cmd2);
        for (byte writeByte : data) {
            out.writeByte(writeByte);
        }
        out.writeByte(checksum);
    }

    public void writeEncoded(DataOutputStream out, byte cmd1, byte cmd2, byte... data) throws IOException {
        // The length counts the payload plus the five length, mask, command and checksum bytes; a
        // one-byte payload gives 6.
        byte length = (byte) (data.length + 5);
        // random mask byte, XORed into the command bytes and payload
        byte seq = (byte) (Math.random() * 255.0d);
        cmd1 = (byte) (cmd1 ^ seq);
        cmd2 = (byte) (cmd2 ^ seq);
        // The payload array is XORed in place, so a caller that passes its own array sees it
        // masked afterwards.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ seq);
        }
        // Example: payload {0x01}, commands 0x02 and 0x03 and mask 0x10 give
        // 0x06+0x10+0x12+0x13+0x11 = 0x4C, so the checksum written is 0xB4.
        byte sum = (byte) ((length + seq) + cmd1 + cmd2);
        for (int i = 0; i < data.length; i++) {
            sum = (byte) (sum + data[i]);
        }
        // checksum makes all frame bytes add up to zero
        writeFrame(out, length, seq, cmd1, cmd2, (byte) (0 - sum), data);
    }
}
