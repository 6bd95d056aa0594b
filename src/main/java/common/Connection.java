/*
 * Connects to the game server and exchanges one UTF-8 line per message in each direction. open
 * starts a thread that opens the streams, sends the first line and then stays in run, reading
 * until the stream ends. The reader drops '\r', ends each line at '\n', and hands every non-empty
 * line to the screen's dispatch. send may be called from any thread and does nothing until the
 * streams exist. close marks the connection closed so that the reader's ending no longer sets the
 * failure text.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game server: one UTF-8 line a message, each way. A reader thread hands
 * every line it receives to the screen as a Message.
 */
public final class Connection implements Runnable {
    private final String url;
    private final GameScreen screen;
    private StreamConnection socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Set by close before the streams are shut, so the reader's resulting error or end of stream
     * does not report a failure.
     */
    private boolean closed;

    public Connection(String url, GameScreen screen) {
        this.url = url;
        this.screen = screen;
    }

    /** Opens the connection, sends the first line and starts the reader thread. */
    public final void open(final String firstLine) {
        // Connector.open can block, so the connect runs on its own thread and the caller returns
        // at once.
        new Thread() {
            public void run() {
                try {
                    socket = (StreamConnection) Connector.open(url);
                    in = socket.openInputStream();
                    out = socket.openOutputStream();
                } catch (IOException e) {
                    fail();
                    return;
                }
                // Sent only after both streams are set, because send silently drops lines while
                // out is still null.
                send(firstLine);
                // The same thread becomes the reader, so reading starts only after the first line
                // has gone out.
                Connection.this.run();
            }
        }.start();
    }

    /**
     * Synchronized so that lines sent from the key thread and the timer thread never interleave
     * their bytes.
     */
    public final synchronized void send(String line) {
        if (out == null) {
            return;
        }
        GameScreen.log("send " + line);
        try {
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            fail();
        }
    }

    public final void run() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            // Reads byte by byte and decodes only a complete line, so a multi-byte UTF-8 character
            // is never split; trailing bytes without a final '\n' are never dispatched.
            while ((b = in.read()) != -1) {
                if (b == '\r') {
                    continue;
                }
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String text = new String(line.toByteArray(), "UTF-8");
                line.reset();
                if (text.length() > 0) {
                    GameScreen.log("recv " + text);
                    screen.dispatch(new Message(text));
                }
            }
        } catch (IOException e) {
        }
        // Reached both on a read error and on a normal end of stream.
        fail();
    }

    private final void fail() {
        // Shows 连接失败 only while the table is still waiting (-2) and close has not been called.
        if (!closed && GameScreen.clientState == -2) {
            GameScreen.statusText = "连接失败";
            GameScreen.requestRepaint();
        }
    }

    public final void close() {
        closed = true;
        try {
            if (socket != null) {
                in.close();
                out.close();
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
