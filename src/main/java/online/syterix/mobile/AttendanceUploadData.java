/*
 * Keeps a private copy of an attendance upload payload, rejecting empty input or more than 4 MiB,
 * together with its lowercase hex SHA-256, and serves it as numbered slices of
 * WpfDataTransfer.CHUNK_BYTES for a chunked Bluetooth upload.
 */
package online.syterix.mobile;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class AttendanceUploadData {
    static final int MAX_BYTES = 4 * 1024 * 1024;

    private final byte[] bytes;
    final String sha256;

    AttendanceUploadData(byte[] source) throws IOException {
        if (source == null || source.length < 1 || source.length > MAX_BYTES)
            throw new IOException("Choose a smaller attendance date range.");
        bytes = source.clone();
        try {
            StringBuilder value = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes))
                value.append(String.format("%02x", item & 0xff));
            sha256 = value.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    int size() {
        return bytes.length;
    }

    int chunks() {
        // Rounds up, so a trailing partial slice counts as a chunk, and chunk() returns that last
        // one shorter.
        return (bytes.length + WpfDataTransfer.CHUNK_BYTES - 1) / WpfDataTransfer.CHUNK_BYTES;
    }

    byte[] chunk(int index) throws IOException {
        if (index < 0 || index >= chunks()) throw new IOException("Invalid attendance chunk.");
        int start = index * WpfDataTransfer.CHUNK_BYTES;
        return Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + WpfDataTransfer.CHUNK_BYTES));
    }
}
