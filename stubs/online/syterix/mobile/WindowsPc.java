// Stand-in for the SyteRix Windows program at the far end of the phone's RFCOMM link; it is not the
// real program. It answers on the socket that Robolectric's Bluetooth gives the phone, one frame in
// PresentationBluetoothFrames' format for each frame the phone sends, from one thread that lives as
// long as the link. PresentationHost, DataSyncHost and QuizBeeHost are its three services.
package online.syterix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

abstract class WindowsPc {
    /** Every request the phone sent, in order. */
    final List<JSONObject> requests = new ArrayList<>();
    private final ShadowBluetoothSocket socket;

    /** Listens on the socket the phone opens to this computer. */
    WindowsPc(BluetoothDevice computer) throws Exception {
        socket = shadowOf(computer.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        Thread pump = new Thread(this::pump, "windows-pc");
        pump.setDaemon(true);
        pump.start();
    }

    /** The reply to one request, or null to send none. */
    abstract JSONObject answer(JSONObject request) throws Exception;

    /** A reply that echoes the request's version and requestId, as the Windows program does. */
    static JSONObject reply(JSONObject request, boolean ok) throws Exception {
        return new JSONObject().put("version", 1).put("requestId", request.optString("requestId")).put("ok", ok);
    }

    static JSONObject refuse(JSONObject request, String error) throws Exception {
        return reply(request, false).put("error", error);
    }

    private void pump() {
        try {
            DataInputStream input = new DataInputStream(socket.getOutputStreamSink());
            DataOutputStream output = new DataOutputStream(socket.getInputStreamFeeder());
            while (true) {
                JSONObject request = new JSONObject(PresentationBluetoothFrames.read(input));
                synchronized (requests) { requests.add(request); }
                JSONObject reply = answer(request);
                if (reply != null) PresentationBluetoothFrames.write(output, reply.toString());
            }
        } catch (Exception closed) {
            // The link ended.
        }
    }
}
