// Stand-in for the Quiz Bee host of the SyteRix Windows program (see WindowsPc), not a game: it
// seats the team that gives its code, and keeps that team's name and answers. Its replies carry no
// request id, as the Quiz Bee link has none.
package online.syterix.mobile;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class QuizBeeHost extends WindowsPc {
    final String code;
    final int teams;
    int round = 1;
    int team;
    String name;
    /** The seated team's choice in each round. */
    final Map<Integer, Integer> answers = new HashMap<>();

    QuizBeeHost(BluetoothDevice computer, String code, int teams) throws Exception {
        super(computer);
        this.code = code;
        this.teams = teams;
    }

    @Override
    JSONObject answer(JSONObject request) throws Exception {
        String action = request.optString("action");
        if ("join".equals(action)) {
            if (!code.equals(request.optString("code"))) return new JSONObject().put("error", "Wrong Quiz Bee code.");
            int seat = request.optInt("team");
            if (seat < 1 || seat > teams) return new JSONObject().put("error", "This Quiz Bee has no team " + seat + ".");
            team = seat;
            name = "Team " + seat;
        } else if (team == 0) return new JSONObject().put("error", "Join the Quiz Bee first.");
        else if ("answer".equals(action)) answers.put(request.getInt("round"), request.getInt("choice"));
        else if ("rename".equals(action)) name = request.getString("name");
        else if (!"status".equals(action)) return new JSONObject().put("error", "Unknown Quiz Bee action.");
        return new JSONObject().put("round", round).put("team", team).put("name", name).put("answer", answers.get(round));
    }
}
