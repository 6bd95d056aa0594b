/*
 * Holds the one canvas that drives the current game screen. The constructor records the display,
 * the screen size and pointer support in statics, then starts a thread that ticks the screen once
 * a second. enter builds a screen by reflection, resets the shared table state, loads images,
 * calls initGame, shows the canvas and opens a connection that announces the game with "11&game=".
 * While clientState is -4, the canvas itself draws the result page and handles its two soft keys.
 * In every other state, paint, keys and taps go to the screen. leave clears the screen before
 * closing the connection and returning to the hall.
 */
package common;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one canvas: it holds the current game screen, ticks it once a second, paints it, hands it
 * the keys and taps, and runs the result screen's soft keys.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static boolean hasPointer;
    public static Font font = Font.getDefaultFont();
    /**
     * Set in the constructor; GameScreen.requestRepaint and showAlert reach the canvas through it.
     */
    static MainCanvas instance;
    static Display display;
    /**
     * Read by the timer thread, paint and the key handlers; null means no table is open, and each
     * of them then does nothing.
     */
    static GameScreen screen;
    private static Connection connection;
    final GameMIDlet midlet;

    MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        hasPointer = hasPointerEvents();
        new Thread(this).start();
    }

    public static final Connection getConnection() {
        return connection;
    }

    /** n: 0 a card played, 1 a warning, 2 sent or game over, 3 a stage end. */
    public static final void playSound(int n) {
        // The index is the n described above; any n outside 0 to 3 plays nothing.
        AlertType[] types = {AlertType.INFO, AlertType.WARNING, AlertType.CONFIRMATION, AlertType.ALARM};
        if (display != null && n >= 0 && n < types.length) {
            types[n].playSound(display);
        }
    }

    /** Enters a table of the game: its screen, the waiting state, the connection and 11. */
    final void enter(String game, String screenClass) {
        GameScreen next;
        try {
            // The class needs a public no-argument constructor and must extend GameScreen; any
            // failure shows an alert and leaves the hall in place.
            next = (GameScreen) Class.forName(screenClass).newInstance();
        } catch (Exception e) {
            GameScreen.showAlert(e.toString());
            return;
        }
        // -2 is the waiting state; Connection.fail reports a failure only in this state, and a
        // deal (message 20) ends it.
        GameScreen.clientState = -2;
        GameScreen.currentTurn = -1;
        GameScreen.countdown = -1;
        GameScreen.statusText = "等待开局...";
        GameScreen.messageLines = 0;
        for (int i = 0; i < GameScreen.seatIds.length; i++) {
            GameScreen.seatIds[i] = -1;
            GameScreen.seatVisible[i] = false;
        }
        GameScreen.lineHeight = font.getHeight();
        GameScreen.avatarImage = load("avatar.png");
        // load falls back to a 1 by 1 image, so these size reads work even when the file is
        // missing.
        GameScreen.avatarHeight = GameScreen.avatarImage.getHeight();
        GameScreen.avatarSheetWidth = GameScreen.avatarImage.getWidth();
        // The toolbar exists only on pointer devices. Without it, width and height are 0, so
        // toolbarX is half the screen width and toolbarY is the bottom edge. With a 240 by 320
        // screen and a 210 by 30 toolbar, toolbarX is 15 and toolbarY is 290.
        GameScreen.toolbarImage = hasPointer ? load("toolbar.png") : null;
        GameScreen.toolbarWidth = hasPointer ? GameScreen.toolbarImage.getWidth() : 0;
        GameScreen.toolbarHeight = hasPointer ? GameScreen.toolbarImage.getHeight() : 0;
        GameScreen.toolbarX = (screenWidth - GameScreen.toolbarWidth) / 2;
        GameScreen.toolbarY = screenHeight - GameScreen.toolbarHeight;
        // initGame runs before screen is assigned, so the timer and paint never see a
        // half-initialised screen.
        next.initGame();
        screen = next;
        display.setCurrent(this);
        // The game.server system property overrides the local default address; the test harness
        // points it at its own ServerSocket.
        String server = System.getProperty("game.server");
        connection = new Connection(server == null ? "socket://localhost:7000" : server, screen);
        connection.open("11&game=" + game);
    }

    private static final Image load(String name) {
        try {
            return Image.createImage(GameScreen.imagePath + name);
        } catch (IOException e) {
            return Image.createImage(1, 1);
        }
    }

    public final void run() {
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            // Copied into a local because leave can set screen to null between the check and the
            // calls.
            GameScreen current = screen;
            if (current == null) {
                continue;
            }
            // The shared countdown falls by one each second and stops at 0; a value of -1 means no
            // countdown and stays unchanged.
            if (GameScreen.countdown > 0) {
                GameScreen.countdown--;
            }
            current.tick();
            repaint();
        }
    }

    protected final void paint(Graphics g) {
        GameScreen current = screen;
        if (current == null) {
            return;
        }
        // -4 is the result page: a white background, then drawResult, instead of the game's own
        // paint.
        if (GameScreen.clientState == -4) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            current.drawResult(g);
        } else {
            current.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (screen == null) {
            return;
        }
        if (GameScreen.clientState == -4) {
            // -6 pairs with the bottom-left label 继续: it returns to waiting and sends 14. -7 pairs
            // with the bottom-right label 大厅: it sends 15 and returns to the hall.
            if (keyCode == -6) {
                GameScreen.clientState = -2;
                connection.send("14");
                repaint();
            } else if (keyCode == -7) {
                connection.send("15");
                leave();
            }
            return;
        }
        int action = 0;
        try {
            // getGameAction throws for a key code that is not valid, and the action then stays 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        screen.handleEvent(keyCode, action);
    }

    /** Closes the table and shows the hall. */
    private final void leave() {
        GameScreen old = screen;
        // Cleared first so that the timer, paint and keys stop using the old screen before its
        // images are released.
        screen = null;
        // close sets the closed flag, so the reader's ending does not set the failure text.
        connection.close();
        old.releaseImages();
        midlet.showHall();
    }

    /**
     * The toolbar is split into seven equal slots. Slots 1 to 5 give game actions with their key
     * codes. Slots 0 and 6 have action 0 and send the number keys 1 and 3 from TOOLBAR_KEYS.
     */
    private static final int[] TOOLBAR_ACTIONS = {0, LEFT, UP, FIRE, DOWN, RIGHT, 0};
    private static final int[] TOOLBAR_KEYS = {KEY_NUM1, 0, 0, 0, 0, 0, KEY_NUM3};

    protected final void pointerPressed(int x, int y) {
        if (screen == null) {
            return;
        }
        if (GameScreen.clientState == -4) {
            // On the result page, a tap on the left half acts as -6 and a tap on the right half
            // acts as -7.
            keyPressed(x < screenWidth / 2 ? -6 : -7);
            return;
        }
        if (hasPointer && y >= GameScreen.toolbarY && x >= GameScreen.toolbarX
                && x < GameScreen.toolbarX + GameScreen.toolbarWidth) {
            // Gives 0 to 6, because x stays below toolbarX plus the width. For example, a
            // 210-pixel toolbar and an offset of 151 give 151*7/210 = 5, which is RIGHT.
            int slot = (x - GameScreen.toolbarX) * 7 / GameScreen.toolbarWidth;
            int action = TOOLBAR_ACTIONS[slot];
            screen.handleEvent(action == 0 ? TOOLBAR_KEYS[slot] : getKeyCode(action), action);
            return;
        }
        // A tap anywhere outside the toolbar counts as FIRE.
        screen.handleEvent(getKeyCode(FIRE), FIRE);
    }
}
