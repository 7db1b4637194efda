/*
 * Reads and writes one length-prefixed UTF-8 text message on a Bluetooth stream, and is used by
 * both the presentation and quiz plugins.
 */
package online.syterix.mobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Frames are a little-endian 32-bit length followed by UTF-8 text.
final class PresentationBluetoothFrames {
    /**
     * Cap of 16384 encoded bytes, checked on both sides, so a bad length prefix is refused before
     * any buffer is allocated.
     */
    static final int MAX_BYTES = 16 * 1024;

    static String read(DataInputStream input) throws IOException {
        // DataInputStream reads big-endian, so the bytes are reversed: a length of 5 arrives as 05
        // 00 00 00.
        int length = Integer.reverseBytes(input.readInt());
        if (length < 1 || length > MAX_BYTES) throw new IOException("Invalid Bluetooth message size.");
        byte[] data = new byte[length];
        input.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    static void write(DataOutputStream output, String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // Empty messages are refused like oversized ones, matching the 1-byte minimum on the read
        // side.
        if (data.length < 1 || data.length > MAX_BYTES) throw new IOException("Invalid Bluetooth message size.");
        output.writeInt(Integer.reverseBytes(data.length));
        output.write(data);
        output.flush();
    }
}
