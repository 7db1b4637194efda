// Stand-in for the presentation service of the SyteRix Windows program (see WindowsPc): one
// presentation, driven by hello, status and command.
package online.syterix.mobile;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class PresentationHost extends WindowsPc {
    final int slides;
    /** Actions that do not move the slide (timers, games, full screen...), in order. */
    final List<String> actions = new ArrayList<>();
    String sessionId;
    int slide = 1;
    boolean ended;

    PresentationHost(BluetoothDevice computer, int slides) throws Exception {
        super(computer);
        this.slides = slides;
    }

    @Override
    JSONObject answer(JSONObject request) throws Exception {
        String type = request.optString("type");
        if ("hello".equals(type)) {
            sessionId = UUID.randomUUID().toString();
            slide = 1;
            ended = false;
        } else if (sessionId == null || !sessionId.equals(request.optString("sessionId")))
            return refuse(request, "No such presentation.");
        else if ("command".equals(type)) {
            String action = request.optString("action");
            int target = slide;
            if ("next".equals(action)) target = slide + 1;
            else if ("previous".equals(action)) target = slide - 1;
            else if ("first".equals(action)) target = 1;
            else if ("last".equals(action)) target = slides;
            else if ("goto".equals(action)) target = request.optInt("slideNumber");
            else if ("end".equals(action)) ended = true;
            else actions.add(action);
            if (target < 1 || target > slides) return refuse(request, "No such slide.");
            slide = target;
        } else if (!"status".equals(type)) return refuse(request, "Unknown request.");
        JSONObject session = new JSONObject().put("id", sessionId).put("slide", slide).put("slides", slides).put("ended", ended);
        return reply(request, true).put("session", session);
    }
}
