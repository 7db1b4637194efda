/*
 * Fixes PresentationBluetoothFrames' wire format: a frame is a four-byte little-endian length
 * followed by that many UTF-8 bytes. Both write and read reject empty frames and frames over 16
 * KiB. The input helper turns int literals into a byte stream so raw headers can be fed to read.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PresentationBluetoothFramesTest {
    private static DataInputStream input(int... values) {
        byte[] bytes = new byte[values.length];
        // The cast keeps the low eight bits, so −1 becomes the byte 0xff.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void framesCarryALittleEndianLength() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PresentationBluetoothFrames.write(new DataOutputStream(bytes), "hé");
        // "hé" is three UTF-8 bytes (h, then 0xc3 0xa9), so the length counts bytes rather than
        // characters and is written low byte first.
        assertArrayEquals(new byte[] { 3, 0, 0, 0, 'h', (byte) 0xc3, (byte) 0xa9 }, bytes.toByteArray());
        assertEquals("hé", PresentationBluetoothFrames.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    @Test
    public void emptyAndOversizedFramesAreRejectedBothWays() {
        DataOutputStream output = new DataOutputStream(new ByteArrayOutputStream());
        assertThrows(IOException.class, () -> PresentationBluetoothFrames.write(output, ""));
        // 16 × 1024 + 1 = 16385 one-byte characters, one byte over the limit.
        assertThrows(IOException.class, () -> PresentationBluetoothFrames.write(output, "x".repeat(16 * 1024 + 1)));
        assertThrows(IOException.class, () -> PresentationBluetoothFrames.read(input(0, 0, 0, 0)));
        // Header bytes 01 40 00 00 read little-endian give 0x4001 = 16385, one byte past the
        // limit.
        assertThrows(IOException.class, () -> PresentationBluetoothFrames.read(input(1, 0x40, 0, 0)));
        // Four 0xff bytes are out of range whether read as a signed int (−1) or as an unsigned
        // one.
        assertThrows(IOException.class, () -> PresentationBluetoothFrames.read(input(-1, -1, -1, -1)));
    }
}
