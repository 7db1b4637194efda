/*
 * Reassembles a payload sent in 8192-byte chunks and checks it against a SHA-256 hex checksum. The
 * constructor fixes size, chunk count and hash; append must then receive indices 0, 1, 2 and so on
 * in order, every chunk full except a shorter last one; finish checks completeness and the digest
 * before returning the bytes.
 */
package online.syterix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class WpfDataTransfer {
    static final int MAX_BYTES = 32 * 1024 * 1024;
    static final int CHUNK_BYTES = 8192;

    private final int size;
    private final int chunks;
    private final String hash;
    private final ByteArrayOutputStream data;
    private int next;

    WpfDataTransfer(int size, int chunks, String hash) throws IOException {
        // Chunk count must be the ceiling of size over 8192, e.g. size 20000 needs (20000 + 8191)
        // / 8192 = 3.
        if (size < 1 || size > MAX_BYTES || chunks != (size + CHUNK_BYTES - 1) / CHUNK_BYTES
                || hash == null || !hash.matches("[a-fA-F0-9]{64}"))
            throw new IOException("Invalid Windows data size or checksum.");
        this.size = size;
        this.chunks = chunks;
        this.hash = hash;
        data = new ByteArrayOutputStream(Math.min(size, CHUNK_BYTES));
    }

    void append(int index, byte[] chunk) throws IOException {
        // Remaining bytes capped at 8192; for size 20000 the third chunk must be exactly 3616
        // bytes.
        int expected = Math.min(CHUNK_BYTES, size - data.size());
        if (index != next || next >= chunks || chunk.length != expected)
            throw new IOException("Incomplete or out-of-order WPF data.");
        data.write(chunk, 0, chunk.length);
        next++;
    }

    byte[] finish() throws IOException {
        if (next != chunks || data.size() != size) throw new IOException("Incomplete WPF transfer.");
        byte[] result = data.toByteArray();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(result);
            StringBuilder actual = new StringBuilder();
            // Masking with 0xff gives each byte two lowercase hex digits; the comparison ignores
            // case.
            for (byte b : digest) actual.append(String.format("%02x", b & 0xff));
            if (!hash.equalsIgnoreCase(actual.toString()))
                throw new IOException("WPF checksum did not match. Try syncing again.");
            return result;
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }
}
