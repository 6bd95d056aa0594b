// A plain stand-in for the game server, not a rebuilt one: one protocol line, TYPE&key=value...
package stub;

import java.util.HashMap;
import java.util.Map;

final class Msg {
    final int type;
    private final Map<String, String> values = new HashMap<String, String>();

    Msg(String line) {
        String[] parts = line.split("&");
        int t;
        try {
            t = Integer.parseInt(parts[0].trim());
        } catch (NumberFormatException e) {
            t = -1;
        }
        type = t;
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            values.put(eq < 0 ? parts[i] : parts[i].substring(0, eq), eq < 0 ? "" : parts[i].substring(eq + 1));
        }
    }

    String get(String key) {
        return values.get(key);
    }

    int getInt(String key) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
