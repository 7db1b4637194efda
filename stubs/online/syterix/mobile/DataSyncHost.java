// Stand-in for the Mobile Bluetooth Sync service of the SyteRix Windows program (see WindowsPc): it
// sends the snapshot it is given in checked chunks and takes attendance uploads.
package online.syterix.mobile;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

class DataSyncHost extends WindowsPc {
    static final int CHUNK_BYTES = 8192;
    final byte[] snapshot;
    /** The bytes of the last attendance upload. */
    final ByteArrayOutputStream attendance = new ByteArrayOutputStream();
    private String transferId;
    private JSONObject upload;

    DataSyncHost(BluetoothDevice computer, String snapshot) throws Exception {
        super(computer);
        this.snapshot = snapshot.getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Override
    JSONObject answer(JSONObject request) throws Exception {
        String type = request.optString("type");
        if ("attendance-begin".equals(type)) {
            transferId = UUID.randomUUID().toString();
            upload = request;
            attendance.reset();
            return reply(request, true).put("transferId", transferId);
        }
        if ("hello".equals(type)) {
            transferId = UUID.randomUUID().toString();
            JSONObject manifest = new JSONObject().put("username", new JSONObject(new String(snapshot, StandardCharsets.UTF_8)).getString("username"))
                .put("transferId", transferId).put("bytes", snapshot.length)
                .put("chunks", (snapshot.length + CHUNK_BYTES - 1) / CHUNK_BYTES).put("sha256", sha256(snapshot));
            return reply(request, true).put("manifest", manifest);
        }
        if (!request.optString("transferId").equals(transferId)) return refuse(request, "No such transfer.");
        int index = request.optInt("index");
        if ("chunk".equals(type)) {
            if (index < 0 || index * CHUNK_BYTES >= snapshot.length) return refuse(request, "No such chunk.");
            byte[] chunk = Arrays.copyOfRange(snapshot, index * CHUNK_BYTES, Math.min(snapshot.length, (index + 1) * CHUNK_BYTES));
            return reply(request, true).put("transferId", transferId).put("index", index).put("data", Base64.getEncoder().encodeToString(chunk));
        }
        if ("done".equals(type)) return reply(request, true);
        if ("attendance-chunk".equals(type)) {
            attendance.write(Base64.getDecoder().decode(request.getString("data")));
            return reply(request, true).put("transferId", transferId).put("index", index);
        }
        if (!"attendance-done".equals(type)) return refuse(request, "Unknown request.");
        byte[] received = attendance.toByteArray();
        if (received.length != upload.getInt("bytes") || !sha256(received).equals(upload.getString("sha256")))
            return refuse(request, "Attendance did not arrive whole.");
        JSONObject result = new JSONObject().put("bytes", received.length)
            .put("username", new JSONObject(new String(received, StandardCharsets.UTF_8)).getString("username"));
        return reply(request, true).put("result", result);
    }
}
