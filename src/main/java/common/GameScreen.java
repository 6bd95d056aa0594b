package common;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The base of the five game screens: the table state they share, the helpers they draw with,
 * and the hooks the canvas and the connection call.
 */
public abstract class GameScreen {
    public static int clientState = -2;
    public static int currentTurn = -1;
    public static int countdown = -1;
    public static int mySeat;
    public static int playerCount = 4;
    public static int[] seatIds = new int[4];
    public static String[] nickNames = new String[4];
    public static boolean[] seatVisible = new boolean[4];
    public static String[] seatMessages = new String[4];
    public static int messageLines;
    public static String messageLine1;
    public static String messageLine2;
    public static String messageLine3;
    public static String statusText = "";
    public static String imagePath = "/g/";
    public static Image avatarImage;
    public static int avatarHeight;
    public static int avatarSheetWidth;
    public static int lineHeight;
    public static Image toolbarImage;
    public static int toolbarX;
    public static int toolbarY;
    public static int toolbarWidth;
    public static int toolbarHeight;
    static int[] scores = new int[4];

    public abstract void initGame();

    protected abstract void applyDeal(Message msg);

    public abstract void onMessage(Message msg);

    public abstract void handleEvent(int keyCode, int gameAction);

    public abstract void tick();

    public abstract void paint(Graphics g);

    public abstract void releaseImages();

    /** 12 fills the seats, 20 is a deal, every other message goes to the screen. */
    public final void dispatch(Message msg) {
        switch (msg.getType()) {
            case 12:
                mySeat = msg.getInt("myTurn");
                playerCount = msg.getInt("count");
                Vector ids = split(msg.getString("ids"), ',');
                Vector nicks = split(msg.getString("nicks"), ',');
                for (int i = 0; i < seatIds.length; i++) {
                    seatIds[i] = i < ids.size() ? Integer.parseInt((String) ids.elementAt(i)) : -1;
                    nickNames[i] = i < nicks.size() ? (String) nicks.elementAt(i) : "";
                    seatVisible[i] = seatIds[i] >= 0;
                    seatMessages[i] = "";
                }
                requestRepaint();
                break;
            case 20:
                clientState = 0; // a deal ends the waiting (-2); screens with states of their own set theirs
                applyDeal(msg);
                break;
            default:
                onMessage(msg);
        }
    }

    public static final void requestRepaint() {
        if (MainCanvas.instance != null) {
            MainCanvas.instance.repaint();
        }
    }

    public static final int nextSeat(int seat) {
        return (seat + 1) % playerCount;
    }

    /** The pieces of the text between separators; empty pieces are skipped. */
    public static final Vector split(String text, char separator) {
        Vector pieces = new Vector();
        if (text == null) {
            return pieces;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            if (end > start) {
                pieces.addElement(text.substring(start, end));
            }
            start = end + 1;
        }
        return pieces;
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
    }

    // Segments a (top), b (top right), c (bottom right), d (bottom), e (bottom left),
    // f (top left), g (middle) lit for each digit, as bits 0 to 6.
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    /** A seven-segment digit in a w by h cell; filled doubles the strokes, framed boxes the cell. */
    public static final void drawDigit(char ch, int x, int y, int w, int h, int color, boolean filled,
            boolean framed, Graphics g) {
        g.setColor(color);
        if (framed) {
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
        if (ch < '0' || ch > '9') {
            return;
        }
        int on = SEGMENTS[ch - '0'];
        int right = x + w - 1;
        int middle = y + h / 2;
        int bottom = y + h - 1;
        for (int pass = 0; pass < (filled ? 2 : 1); pass++) {
            if ((on & 1) != 0) g.drawLine(x, y + pass, right, y + pass);
            if ((on & 2) != 0) g.drawLine(right - pass, y, right - pass, middle);
            if ((on & 4) != 0) g.drawLine(right - pass, middle, right - pass, bottom);
            if ((on & 8) != 0) g.drawLine(x, bottom - pass, right, bottom - pass);
            if ((on & 16) != 0) g.drawLine(x + pass, middle, x + pass, bottom);
            if ((on & 32) != 0) g.drawLine(x + pass, y, x + pass, middle);
            if ((on & 64) != 0) g.drawLine(x, middle + pass, right, middle + pass);
        }
    }

    /** Draws cell (col, row) of a sheet of cols by rows equal cells with its top-left at x, y. */
    public static final void drawSheetCell(Graphics g, int sheetW, int sheetH, Image img, int x, int y, int cols,
            int rows, int col, int row) {
        int w = sheetW / cols;
        int h = sheetH / rows;
        g.drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawCell(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
        drawSheetCell(g, img.getWidth(), img.getHeight(), img, x, y, cols, rows, col, row);
    }

    /** The seat's face from avatar.png, eight faces side by side. */
    public static final void drawPlayer(Graphics g, int seat, int x, int y) {
        if (avatarImage != null) {
            drawCell(g, avatarImage, x, y, 8, 1, seat % 8, 0);
        }
    }

    /** Side 3: the text's bottom-left corner at x, y; side 4: its bottom-right corner. */
    public static final void drawSoftKeyLabel(Graphics g, String text, int x, int y, int side) {
        g.drawString(text, x, y, Graphics.BOTTOM | (side == 3 ? Graphics.LEFT : Graphics.RIGHT));
    }

    /** Keeps the scores of a stage-end message for drawResult. */
    public static final void showStageResult(Message msg) {
        for (int i = 0; i < scores.length; i++) {
            scores[i] = msg.getInt("score" + i);
        }
    }

    public static final void showAlert(String text) {
        MainCanvas.display.setCurrent(new Alert(null, text, null, AlertType.ERROR), MainCanvas.instance);
    }

    public static final void log(Object text) {
        System.out.println(text);
    }

    /** Each seat's nickname and score, with the soft keys 继续 and 大厅. */
    public void drawResult(Graphics g) {
        g.setColor(0);
        int y = 10;
        for (int i = 0; i < playerCount; i++) {
            g.drawString(nickNames[i] + ": " + scores[i], 10, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 2;
        }
        drawSoftKeyLabel(g, "继续", 0, MainCanvas.screenHeight, 3);
        drawSoftKeyLabel(g, "大厅", MainCanvas.screenWidth, MainCanvas.screenHeight, 4);
    }
}
