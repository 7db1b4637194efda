/*
 * Tests WpfDataTransfer, which checks a manifest of total size, chunk count and SHA-256, then
 * rebuilds the payload from chunks of CHUNK_BYTES. The 20000-byte DATA splits into three chunks.
 * Chunks must be appended in order from index 0, each at the right size. finish checks that every
 * chunk has arrived and that the checksum matches, with the hash's letter case ignored.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

public class WpfDataTransferTest {
    private static final byte[] DATA = new byte[20000];
    static {
        // The cast keeps i's low byte, so values cycle through all 256 byte values and the chunks
        // differ in content.
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) i;
    }

    private static byte[] chunk(int index) {
        // The end is clamped to DATA.length, so the last chunk holds only the remaining bytes.
        return Arrays.copyOfRange(DATA, index * WpfDataTransfer.CHUNK_BYTES, Math.min(DATA.length, (index + 1) * WpfDataTransfer.CHUNK_BYTES));
    }

    @Test
    public void joinsChunksInOrderAndAcceptsAnUpperCaseChecksum() throws Exception {
        WpfDataTransfer transfer = new WpfDataTransfer(20000, 3, DataSyncHost.sha256(DATA).toUpperCase());
        for (int index = 0; index < 3; index++) transfer.append(index, chunk(index));
        assertArrayEquals(DATA, transfer.finish());
    }

    @Test
    public void rejectsBadManifestsOrderSizesAndChecksums() throws Exception {
        String hash = DataSyncHost.sha256(DATA);
        // 20000 bytes need three chunks, so a count of 2 disagrees with the size.
        assertThrows(IOException.class, () -> new WpfDataTransfer(20000, 2, hash));
        // An empty transfer with no chunks is refused.
        assertThrows(IOException.class, () -> new WpfDataTransfer(0, 0, hash));
        assertThrows(IOException.class, () -> new WpfDataTransfer(20000, 3, "not-a-checksum"));

        WpfDataTransfer transfer = new WpfDataTransfer(20000, 3, hash);
        // Index 1 before index 0 is out of order.
        assertThrows(IOException.class, () -> transfer.append(1, chunk(1)));
        // Index 0 is next, but chunk 2 is the shorter tail, so its size is wrong for that index.
        assertThrows(IOException.class, () -> transfer.append(0, chunk(2)));
        transfer.append(0, chunk(0));
        // Index 0 again after it was accepted is refused, since index 1 is expected next.
        assertThrows(IOException.class, () -> transfer.append(0, chunk(0)));
        // finish is refused while chunks are still missing.
        assertThrows(IOException.class, transfer::finish);

        // The manifest holds the hash of 20000 zero bytes while the chunks carry DATA, so every
        // size and order check passes and only the checksum fails.
        WpfDataTransfer changed = new WpfDataTransfer(20000, 3, DataSyncHost.sha256(new byte[20000]));
        for (int index = 0; index < 3; index++) changed.append(index, chunk(index));
        assertThrows(IOException.class, changed::finish);
    }
}
