/*
 * Checks AttendanceUploadData's size limits, chunking and checksum: a payload must hold 1 to
 * MAX_BYTES bytes, is split into 8192-byte chunks, and exposes its SHA-256 as lowercase hex.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AttendanceUploadDataTest {
    @Test
    public void acceptsOneByteToFourMebibytes() throws IOException {
        assertThrows(IOException.class, () -> new AttendanceUploadData(new byte[0]));
        assertThrows(IOException.class, () -> new AttendanceUploadData(new byte[AttendanceUploadData.MAX_BYTES + 1]));
        // With the 8192-byte chunks shown in the next test, MAX_BYTES filling exactly 512 chunks
        // means 512 × 8192 = 4,194,304 bytes, the four mebibytes of the test name.
        assertEquals(512, new AttendanceUploadData(new byte[AttendanceUploadData.MAX_BYTES]).chunks());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            new AttendanceUploadData("abc".getBytes(StandardCharsets.UTF_8)).sha256);
    }

    @Test
    public void splitsInto8192ByteChunksWithinBounds() throws IOException {
        AttendanceUploadData data = new AttendanceUploadData(new byte[10000]);
        assertEquals(2, data.chunks());
        assertEquals(8192, data.chunk(0).length);
        // 10000 − 8192 = 1808, so the last chunk holds only the remainder and is not padded to a
        // full chunk.
        assertEquals(1808, data.chunk(1).length);
        // Any index outside 0 to chunks() − 1 is rejected with IOException rather than an array
        // bounds error.
        assertThrows(IOException.class, () -> data.chunk(2));
        assertThrows(IOException.class, () -> data.chunk(-1));
    }
}
