package common;

/**
 * One line of the game protocol: TYPE&key=value&key=value... Values may hold ';' and ','.
 */
public final class Message {
    private final String content;
    private final int type;
    private final String[] keys;
    private final String[] values;

    public Message(String line) {
        content = line;
        String[] parts = new String[line.length() + 1];
        int count = 0;
        int start = 0;
        int end;
        while ((end = line.indexOf('&', start)) != -1) {
            parts[count++] = line.substring(start, end);
            start = end + 1;
        }
        parts[count++] = line.substring(start);
        type = toInt(parts[0].trim());
        keys = new String[count - 1];
        values = new String[count - 1];
        for (int i = 1; i < count; i++) {
            int eq = parts[i].indexOf('=');
            keys[i - 1] = eq < 0 ? parts[i] : parts[i].substring(0, eq);
            values[i - 1] = eq < 0 ? "" : parts[i].substring(eq + 1);
        }
    }

    public final int getType() {
        return type;
    }

    public final String getContent() {
        return content;
    }

    /** The value of the key, or null when the message has none. */
    public final String getString(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return values[i];
            }
        }
        return null;
    }

    /** The value of the key as a number, or -1 when it is absent or not a number. */
    public final int getInt(String key) {
        return toInt(getString(key));
    }

    private static final int toInt(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
