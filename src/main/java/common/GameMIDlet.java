/*
 * Shows the game hall, a list of five titles, and starts the chosen game's table. startApp builds
 * the list and the one MainCanvas only the first time it runs, then shows the hall. Exit ends the
 * program. Any other command, including the implicit list's select, passes the selected index to
 * MainCanvas.enter with that game's protocol name and screen class.
 */
package common;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the hall lists the five games; OK enters one's table, Exit ends the program.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {
    /**
     * TITLES, GAMES and SCREENS are parallel arrays, and one list index selects the same game in
     * all three. For example, index 1 shows 斗地主, sends game=ddz1 and loads
     * game.ddz1.CardGameScreen.
     */
    static final String[] TITLES = {"锄大地", "斗地主", "拱猪", "跑得快", "拖拉机"};
    static final String[] GAMES = {"cards", "ddz1", "gzhu", "pdk", "tractor"};
    static final String[] SCREENS = {"game.cards.PlayScreen", "game.ddz1.CardGameScreen",
            "game.gzhu.TableScreen", "game.pdk.PdkGameView", "game.tractor.TractorGame"};
    final Command exit = new Command("退出", Command.EXIT, 1);
    private final Command ok = new Command("进入", Command.OK, 1);
    List hall;
    MainCanvas canvas;

    protected final void startApp() {
        // startApp can run again after a pause, so the list and canvas are built only once.
        if (hall == null) {
            hall = new List("游戏大厅", List.IMPLICIT, TITLES, null);
            hall.addCommand(ok);
            hall.addCommand(exit);
            hall.setCommandListener(this);
            // The MainCanvas constructor sets the static display that showHall uses, so the canvas
            // must exist before showHall is called.
            canvas = new MainCanvas(this);
        }
        showHall();
    }

    final void showHall() {
        MainCanvas.display.setCurrent(hall);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else {
            // Covers OK, the implicit list's select command, and a null command alike.
            int i = hall.getSelectedIndex();
            canvas.enter(GAMES[i], SCREENS[i]);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
