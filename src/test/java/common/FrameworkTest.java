/*
 * Runs the whole program end to end through Harness, which plays the server. Each test enters a
 * table from the hall, sends server lines, waits on the shared GameScreen statics that the reader
 * thread updates, and then checks what the client sent back. The tests cover entering every game,
 * seat and deal messages, the result page's two soft keys, and the toolbar and tap mapping.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.cards.PlayScreen;

public class FrameworkTest {
    /**
     * A deal for seat 0 with 13 cards in PaiList and a 60-second play limit.
     */
    private static final String DEAL = "20&myTurn=0&ChuPaiMaxDelay=60&zhuang=0&isFirstStage=0"
            + "&PaiList=33;14;25;36;07;18;29;310;011;112;213;314;015;";

    /** Enters 锄大地 with the person at seat 0 holding the deal. */
    private static Harness deal() throws Exception {
        Harness h = Harness.enter("cards");
        // The -1 id leaves seat 2 hidden.
        h.send("12&myTurn=0&count=4&ids=7,8,-1,9&nicks=我,b,c,d");
        h.send(DEAL);
        // Messages are handled on the reader thread, so the test waits for the 锄大地 screen's own
        // state 102 instead of asserting at once.
        Harness.until(() -> GameScreen.clientState == 102);
        return h;
    }

    private static void paint() {
        // Paints into an off-screen image; the check is only that drawing completes without an
        // exception.
        MainCanvas.instance.paint(Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
    }

    @Test
    public void f1HallEntersEachGameThenExitEnds() throws Exception {
        GameMIDlet midlet = null;
        // Harness.enter leaves the previous table each time, so the games are entered one after
        // another.
        for (int i = 0; i < GameMIDlet.GAMES.length; i++) {
            Harness h = Harness.enter(GameMIDlet.GAMES[i]);
            midlet = MainCanvas.instance.midlet;
            assertEquals(5, midlet.hall.size());
            assertEquals(GameMIDlet.TITLES[i], midlet.hall.getString(i));
            assertEquals(GameMIDlet.SCREENS[i], Harness.screen().getClass().getName());
            assertEquals(-2, GameScreen.clientState);
            assertEquals("等待开局...", GameScreen.statusText);
            // With count=3 and three ids, seat 3 gets no id and becomes -1.
            h.send("12&myTurn=2&count=3&ids=7,-1,9&nicks=a,b,c");
            Harness.until(() -> GameScreen.seatIds[0] == 7);
            assertEquals(2, GameScreen.mySeat);
            assertEquals(3, GameScreen.playerCount);
            assertTrue(GameScreen.seatVisible[0] && !GameScreen.seatVisible[1] && GameScreen.seatIds[3] == -1);
            paint();
        }
        deal();
        assertEquals(13, ((PlayScreen) Harness.screen()).myCards.size());
        // Forcing the result state lets -7 leave the table, so the exit command runs from the
        // hall.
        GameScreen.clientState = -4;
        Harness.key(-7);
        midlet.commandAction(midlet.exit, midlet.hall);
        // A null context shows that the MIDlet was destroyed.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void f2ResultThenContinueThenHallThenEnterAgain() throws Exception {
        Harness h = deal();
        // isStageEnd=1 leads the 锄大地 screen to the result page, with the scores stored from score0
        // to score3.
        h.send("616&idx=1&cards=&isTrackEnd=0&isStageEnd=1&score0=-5&score1=10&score2=-3&score3=-2");
        Harness.until(() -> GameScreen.clientState == -4);
        assertEquals(10, GameScreen.scores[1]);
        paint();
        Harness.key(-6);
        assertEquals("14", h.read());
        assertEquals(-2, GameScreen.clientState);
        h.send(DEAL);
        Harness.until(() -> GameScreen.clientState == 102);
        GameScreen.clientState = -4;
        Harness.key(-7);
        assertEquals("15", h.read());
        // After 15 the client closes the connection, so the server's readLine sees the end of the
        // stream.
        assertNull(h.read());
        Harness.until(() -> MainCanvas.display.getCurrent() == MainCanvas.instance.midlet.hall);
        // Entering again proves that a table can be opened after leaving one.
        deal();
    }

    @Test
    public void f3ToolbarSlotsAreKeysAndATapElsewhereIsFire() throws Exception {
        Harness h = deal();
        assertTrue(MainCanvas.hasPointer);
        // The width of one of the seven toolbar slots.
        int slot = GameScreen.toolbarWidth / 7;
        int y = GameScreen.toolbarY + 1;
        // One pixel past the start of slot 5 (RIGHT), then slot 0 (key 1), then a tap outside the
        // toolbar (FIRE); together these three inputs must send exactly this play line.
        Harness.tap(GameScreen.toolbarX + slot * 5 + 1, y);
        Harness.tap(GameScreen.toolbarX + 1, y);
        Harness.tap(10, 10);
        assertEquals("616&mycount=13&count=1&cards=14;", h.read());
        GameScreen.clientState = -4;
        // A tap on the left half of the result page acts as 继续 and sends 14.
        Harness.tap(1, 1);
        assertEquals("14", h.read());
    }
}
