package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program (GameMIDlet under MicroEmulator, headless) once, and plays the game server's
 * part on a local ServerSocket whose port the game.server property names.
 */
public final class Harness {
    private static ServerSocket server;
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    /** Starts the program if it has not started, leaves any table, and enters the game from the hall. */
    public static Harness enter(String game) throws IOException {
        if (server == null) {
            server = new ServerSocket(0);
            System.setProperty("game.server", "socket://localhost:" + server.getLocalPort());
        }
        if (MainCanvas.instance == null || MIDletBridge.getMIDletContext(MainCanvas.instance.midlet) == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "common.GameMIDlet"});
        }
        GameMIDlet midlet = MainCanvas.instance.midlet;
        if (MainCanvas.screen != null) {
            GameScreen.clientState = -4;
            key(-7);
        }
        for (int i = 0; i < GameMIDlet.GAMES.length; i++) {
            if (GameMIDlet.GAMES[i].equals(game)) {
                midlet.hall.setSelectedIndex(i, true);
            }
        }
        midlet.commandAction(null, midlet.hall);
        Harness h = new Harness();
        server.setSoTimeout(5000);
        h.socket = server.accept();
        h.socket.setSoTimeout(10000);
        h.in = new BufferedReader(new InputStreamReader(h.socket.getInputStream(), "UTF-8"));
        h.out = h.socket.getOutputStream();
        assertEquals("11&game=" + game, h.read());
        return h;
    }

    public static GameScreen screen() {
        return MainCanvas.screen;
    }

    /** Sends one line to the client as the server. */
    public final void send(String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    /** The next line the client sent. */
    public final String read() throws IOException {
        try {
            return in.readLine();
        } catch (SocketTimeoutException e) {
            fail("the client sent nothing");
            return null;
        }
    }

    /** Asserts that the client sends nothing within half a second. */
    public final void nothingSent() throws IOException {
        socket.setSoTimeout(500);
        try {
            assertNull(in.readLine());
        } catch (SocketTimeoutException e) {
        } finally {
            socket.setSoTimeout(10000);
        }
    }

    /** Waits up to ten seconds for the condition. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void key(int code) {
        MainCanvas.instance.keyPressed(code);
    }

    public static void tap(int x, int y) {
        MainCanvas.instance.pointerPressed(x, y);
    }
}
