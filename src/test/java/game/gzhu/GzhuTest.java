/*
 * Tests TableScreen, the four-seat game screen, through Harness. The test sends seats (12), deals
 * (20), reveals (103), plays (102) and restores (25), presses keys, and reads back what the screen
 * sends. Painted output is checked by painting into Drawn, which records strings and the cells of
 * the score and reveal icons, so paint() assertions match what a player sees. deal leaves the
 * reveal menu up, play goes on from there into play state 0, and restore then rebuilds a table
 * mid-game from a 25. Two tests change the static screen size while play lays out the table, and
 * set it back in finally.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import common.GameScreen;
import common.Harness;
import common.MainCanvas;

public class GzhuTest {
    /**
     * The usual 13-card hand in dealt order; g1 shows the order the screen sorts it into.
     */
    static final String HAND = "22;114;13;012;05;210;26;32;33;34;35;36;37;";
    /**
     * The key codes the screen reads as FIRE and the four directions.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    static TableScreen s() {
        return (TableScreen) Harness.screen();
    }

    /** Enters the table (the person at seat 0) and deals the hand; the reveal menu is up. */
    static Harness deal(String hand, int zhuang, int first) throws Exception {
        // zhuang and isFirstStage go straight into message 20; the wait needs both a screen and
        // state 4, the reveal menu.
        Harness h = Harness.enter("gzhu");
        h.send("12&myTurn=0&count=4&ids=1,2,3,4&nicks=a,b,c,d");
        h.send("20&myTurn=0&ChuPaiMaxDelay=99&LiangPaiMaxDelay=99&PaiList=" + hand + "&zhuang=" + zhuang
                + "&isFirstStage=" + first);
        Harness.until(() -> s() != null && s().state == 4);
        return h;
    }

    /** As deal, then 不 (no reveal) and over=1: play starts. */
    static Harness play(String hand, int zhuang, int first) throws Exception {
        Harness h = deal(hand, zhuang, first);
        // RIGHT moves the menu to 不 and FIRE sends an empty reveal; the server's over=1 then ends
        // revealing.
        Harness.key(RIGHT);
        Harness.key(FIRE);
        assertEquals("103&idx=0&cards=", h.read());
        h.send("103&cards=&over=1");
        Harness.until(() -> s().state == 0);
        return h;
    }

    /** Restores a table in play from 25: my cards, the leader, the current trick, more keys. */
    static void restore(Harness h, String mine, int first, int leader, int turn, String tricks, String more)
            throws Exception {
        // n counts the codes; split drops the empty entry after the last semicolon.
        int n = mine.split(";").length;
        // Sentinel values the restore must overwrite, so the wait below cannot pass on a cursor
        // left over from an earlier deal or restore.
        s().cursorState[0] = -5;
        s().cursorState[1] = -1;
        // currTricksCount is the number of entries GameScreen.split finds in tricks. The entries
        // go to the seats in turn from leader on, as g6 shows with 23 at seat 2 and 27 at seat 3.
        h.send("25&myTurn=0&isFirstStage=" + first + "&FirstSite=" + leader + "&CurClientState=102&CurwhosTurn="
                + turn + "&CurwhosTurnUseTime=5&myCardsCount=" + n + "&myCards=" + mine + "&currTricksCount="
                + GameScreen.split(tricks, ',').size() + "&currTricks=" + tricks + more);
        // A restore puts the cursor on the middle card and the hand size in cursorState[1]: 12
        // cards give 6 and 12, one card gives 0 and 1.
        Harness.until(() -> s().cursorState[0] == n / 2 && s().cursorState[1] == n);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            Harness.key(code);
        }
    }

    /** FIRE with the cursor on the card: "up" when it is raised, else what the screen shows. */
    static String fire(String code) {
        TableScreen s = s();
        // Cards are found by code, so a fresh Card locates the one in hand; a code that is not
        // held gives -1, and elementAt then throws.
        s.cursorState[0] = s.handCards.indexOf(new Card(code));
        Harness.key(FIRE);
        // FIRE on an allowed card raises it and sends nothing; a refused card stays down and its
        // tip appears in the painted text.
        return ((Card) s.handCards.elementAt(s.cursorState[0])).selected ? "up" : paint();
    }

    /** Keeps what is drawn: strings, score icons (their cell) and reveal markers (m and their cell). */
    static final class Drawn extends Graphics {
        final StringBuffer sb = new StringBuffer();

        public Font getFont() {
            return Font.getDefaultFont();
        }

        public void setColor(int c) {
        }

        public void setColor(int r, int g, int b) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawImage(Image img, int x, int y, int a) {
        }

        public void drawString(String t, int x, int y, int a) {
            // Each string is followed by a space, which the assertions include, as in "本: 下: ".
            sb.append(t).append(' ');
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            if (img == TableScreen.fenImage) {
                // Icons are cut from a strip of equal cells, so sx / w gives the cell: a region at
                // sx = 3w records "3 ".
                sb.append(sx / w).append(' ');
            } else if (img == TableScreen.liangImage) {
                // Reveal markers are recorded with an m before the cell; any other image leaves no
                // trace.
                sb.append('m').append(sx / w).append(' ');
            }
        }
    }

    static String paint() {
        Drawn g = new Drawn();
        s().paint(g);
        return g.sb.toString();
    }

    @Test
    public void g1DealAndReveal() throws Exception {
        // Seat 0, dealer, first stage. The test checks which cards come raised, the reveal keys,
        // and how another seat's reveal is shown.
        Harness h = deal(HAND, 0, 1);
        TableScreen s = s();
        // Sorted: 114 13 012 05 210 26 22 37 ... ; the four special cards come raised.
        assertTrue(((Card) s.handCards.elementAt(0)).selected && ((Card) s.handCards.elementAt(4)).selected);
        assertFalse(((Card) s.handCards.elementAt(1)).selected);
        // DOWN leaves the menu for the hand (state 2); RIGHT puts the cursor on card 0, and FIRE
        // lowers 114.
        Harness.key(DOWN);
        assertEquals(2, s.state);
        Harness.key(RIGHT);
        assertEquals(0, s.cursorState[0]);
        Harness.key(FIRE);
        Harness.key(RIGHT);
        // One RIGHT from 0 lands on 2 and skips card 1, the unraised 13.
        assertEquals(2, s.cursorState[0]);
        Harness.key(UP);
        Harness.key(FIRE);
        // UP then FIRE sends the reveal with 012 and 210.
        assertEquals("103&idx=0&cards=012;210;", h.read());
        h.send("103&idx=0&cards=012;210;&over=0");
        h.send("103&idx=2&cards=311;&over=0");
        // Seat 2's reveal of 311 is stored in liangPai[2]; the revealed 012 is no longer raised,
        // and three reveal markers are painted.
        Harness.until(() -> s.liangPai[2].size() == 1);
        assertFalse(((Card) s.handCards.elementAt(2)).selected);
        assertTrue(paint().contains("m1 m3 m2 "));
        h.send("103&cards=&over=1");
        Harness.until(() -> s.state == 0);
        // over=1 starts play and restarts the countdown at the play delay of 99.
        assertEquals(99, GameScreen.countdown);
    }

    @Test
    public void g2PlayOneCardAndRefusals() throws Exception {
        // Here the raised cards are 114 and 012, and a FIRE from the menu reveals them at once.
        Harness h = deal("22;25;13;114;15;012;03;04;32;33;34;35;36;", 0, 1);
        Harness.key(FIRE);
        assertEquals("103&idx=0&cards=114;012;", h.read());
        h.send("103&idx=0&cards=114;012;&over=0");
        h.send("103&cards=&over=1");
        Harness.until(() -> s().state == 0);
        // Sorted: 114 15 13 012 04 03 25 22 36 35 34 33 32.
        Harness.key(RIGHT);
        Harness.key(FIRE);
        assertTrue(paint().contains("第一局 的第一轮出梅花2"));
        // Six LEFTs reach 22: the first FIRE only raises it, as nothingSent shows, and the second
        // plays it.
        keys(LEFT, 6);
        Harness.key(FIRE);
        h.nothingSent();
        Harness.key(FIRE);
        // mycount is the hand size before the play, and in 102 the card has no trailing semicolon.
        assertEquals("102&mycount=13&cards=22", h.read());
        h.send("102&idx=0&cards=22&isTrackEnd=0&isStageEnd=0");
        h.send("102&idx=1&cards=23&isTrackEnd=0&isStageEnd=0");
        h.send("102&idx=2&cards=24&isTrackEnd=0&isStageEnd=0");
        // Seat 3 takes the trick (firstsite=3) and leads 12 at once.
        h.send("102&idx=3&cards=214&isTrackEnd=1&isStageEnd=0&firstsite=3");
        h.send("102&idx=3&cards=12&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> s().currentSeat == 0 && s().playedCards[3] != null);
        // Card 6 of the 12 left is 25, which is refused for its suit.
        assertEquals(6, s().cursorState[0]);
        Harness.key(FIRE);
        assertTrue(paint().contains("花色错误"));
        keys(LEFT, 6);
        Harness.key(FIRE);
        // Card 0, 114, is refused under the first-round rule for revealed cards; two RIGHTs reach
        // 13, which goes.
        assertTrue(paint().contains("红A亮过 第一轮红桃不能出A"));
        keys(RIGHT, 2);
        Harness.key(FIRE);
        Harness.key(FIRE);
        assertEquals("102&mycount=12&cards=13", h.read());
    }

    @Test
    public void g3OthersTrickEndAndStageEnd() throws Exception {
        // Seat 1 deals, not in the first stage; the restore cuts this client's hand to 12 and 312,
        // with seat 1 leading.
        Harness h = play(HAND, 1, 0);
        restore(h, "12;312;", 0, 1, 1, "", "");
        h.send("102&idx=1&cards=114&isTrackEnd=0&isStageEnd=0");
        h.send("102&idx=2&cards=13&isTrackEnd=0&isStageEnd=0");
        h.send("102&idx=3&cards=210&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> s().currentSeat == 0);
        assertEquals(new Card("13"), s().playedCards[2]);
        // LEFT moves from the middle card, index 1, to card 0, which is 12.
        Harness.key(LEFT);
        Harness.key(FIRE);
        Harness.key(FIRE);
        assertEquals("102&mycount=2&cards=12", h.read());
        h.send("102&idx=0&cards=12&isTrackEnd=1&isStageEnd=0&firstsite=1");
        // firstsite=1 gives seat 1 the lead and four cards in fenCards[1], and the table is
        // cleared.
        Harness.until(() -> s().currentSeat == 1 && s().state == 0);
        assertEquals(4, s().fenCards[1].size());
        // The score row paints seat 1's cards as icon cells after its label.
        assertTrue(paint().contains("下: 0 2 1 15 "));
        assertEquals(null, s().playedCards[0]);
        h.send("102&idx=1&cards=311&isTrackEnd=0&isStageEnd=0");
        h.send("102&idx=2&cards=26&isTrackEnd=0&isStageEnd=0");
        h.send("102&idx=3&cards=27&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> s().currentSeat == 0);
        Harness.key(FIRE);
        Harness.key(FIRE);
        assertEquals("102&mycount=1&cards=312", h.read());
        // The last trick also ends the stage with scores: fenCards[0] gets one card and the screen
        // moves to state 3 with its end tip.
        h.send("102&idx=0&cards=312&isTrackEnd=1&isStageEnd=1&firstsite=0&score0=100&score1=-60&score2=0&score3=0");
        Harness.until(() -> s().state == 3 && s().fenCards[0].size() == 1);
        assertTrue(paint().contains("本局结束"));
        // FIRE leaves state 3 for client state -4; drawResult lists each nick with its score, then
        // the two buttons.
        Harness.key(FIRE);
        assertEquals(-4, GameScreen.clientState);
        Drawn g = new Drawn();
        s().drawResult(g);
        assertEquals("a: 100 b: -60 c: 0 d: 0 继续 大厅 ", g.sb.toString());
        Harness.key(-6);
        assertEquals("14", h.read());
        // A new deal outside the first stage clears the score cards and brings the reveal menu
        // back.
        h.send("20&myTurn=0&ChuPaiMaxDelay=99&LiangPaiMaxDelay=99&PaiList=" + HAND + "&zhuang=0&isFirstStage=0");
        Harness.until(() -> s().state == 4 && s().handCards.size() == 13 && s().fenCards[1].size() == 0);
    }

    @Test
    public void g4Timeouts() throws Exception {
        // Both delays are 2, so the screen reveals nothing and then plays a card, each time on its
        // own.
        Harness h = Harness.enter("gzhu");
        h.send("12&myTurn=0&count=4&ids=1,2,3,4&nicks=a,b,c,d");
        h.send("20&myTurn=0&ChuPaiMaxDelay=2&LiangPaiMaxDelay=2&PaiList=" + HAND + "&zhuang=0&isFirstStage=1");
        // State 1 shows once the screen has sent on its own; the first message is the empty
        // reveal.
        Harness.until(() -> s().state == 1);
        assertEquals("103&idx=0&cards=", h.read());
        h.send("103&cards=&over=1");
        Harness.until(() -> s().state == 0);
        // The first card the rules allow: 梅花2 opens the first stage.
        Harness.until(() -> s().state == 1);
        assertEquals("102&mycount=13&cards=22", h.read());
    }

    @Test
    public void g5ScorePanelScrollsOnAShortScreen() throws Exception {
        int height = MainCanvas.screenHeight;
        // The short height is only in force while play lays out the table; the layout it leaves,
        // seen in infoBounds, stays afterwards.
        MainCanvas.screenHeight = 160;
        try {
            play(HAND, 0, 1);
        } finally {
            MainCanvas.screenHeight = height;
        }
        TableScreen s = s();
        // infoBounds[5] is 2, and two seat rows show at a time: DOWN scrolls one row on, and two
        // UPs go back to the first row.
        assertEquals(2, s.infoBounds[5]);
        assertTrue(paint().contains("本: 下: "));
        Harness.key(DOWN);
        assertTrue(paint().contains("下: 对: "));
        keys(UP, 2);
        assertTrue(paint().contains("上: 本: "));
    }

    @Test
    public void g6RestoreInRevealAndInPlay() throws Exception {
        Harness h = deal(HAND, 0, 1);
        // Restores into the reveal stage (103): the screen goes to state 2 with countdown 99 - 9 =
        // 90.
        h.send("25&myTurn=0&isFirstStage=1&FirstSite=2&CurClientState=103&CurwhosTurn=2&CurwhosTurnUseTime=9"
                + "&myCardsCount=13&myCards=" + HAND + "&currTricksCount=0");
        Harness.until(() -> s().state == 2);
        assertEquals(90, GameScreen.countdown);
        // UP then FIRE sends an empty reveal.
        Harness.key(UP);
        Harness.key(FIRE);
        assertEquals("103&idx=0&cards=", h.read());
        h.send("103&cards=&over=1");
        Harness.until(() -> s().state == 0 && s().currentSeat == 2);
        // In play, mid-trick: 2 led 23, 3 played 27; my turn.
        restore(h, "22;114;13;012;05;210;26;32;33;34;35;36;", 1, 2, 0, "23;,27;,",
                "&LiangPaiList1=311;&Fen_info1=15,012,&Chu_ARR2=1&haveLiangPai3=1");
        // 23 went to seat 2, the leader, and 27 to seat 3, so seat 0 is next. Fen_info1 lists two
        // cards, and Chu_ARR2 and haveLiangPai3 set chuFlags[2] and liangFlags[3].
        TableScreen s = s();
        assertEquals(new Card("27"), s.playedCards[3]);
        assertEquals(0, s.currentSeat);
        assertEquals(2, s.fenCards[1].size());
        assertTrue(s.chuFlags[2] && s.liangFlags[3] && !s.chuFlags[0]);
        assertTrue(paint().contains("m2"));
        // Following 23 with 26 is allowed.
        assertEquals("up", fire("26"));
        // A full hand of 13, leading the first stage: the first trick, 梅花2 first.
        restore(h, HAND, 1, 0, 0, "", "");
        // With the full hand leading the first stage, 13 is refused and 22 goes.
        assertTrue(fire("13").contains("第一局"));
        assertEquals("up", fire("22"));
    }

    @Test
    public void canPlayRules() throws Exception {
        // Seat 1 deals outside the first stage, so the first-stage opening rule does not hold.
        Harness h = play(HAND, 1, 0);
        // Leading, not the first stage: any card, but a revealed card waits for a trick of its suit.
        restore(h, "114;13;012;04;210;22;311;32;", 0, 0, 0, "", "&haveLiangPai0=1&haveLiangPai1=1");
        assertEquals("up", fire("13"));
        assertTrue(fire("114").contains("红A亮过 第一轮红桃不能出A"));
        assertTrue(fire("012").contains("黑Q亮过 第一轮黑桃不能出Q"));
        // Chu_ARR0 is added and flag 1 is dropped: 012 now goes, while 210 and 311 are refused
        // under flags 2 and 3.
        restore(h, "114;13;012;04;210;22;311;32;", 0, 0, 0, "", "&haveLiangPai0=1&Chu_ARR0=1"
                + "&haveLiangPai2=1&haveLiangPai3=1");
        assertEquals("up", fire("012"));
        assertTrue(fire("210").contains("梅花10亮过 第一轮梅花不能出10"));
        assertTrue(fire("311").contains("方块J亮过 第一轮方块不能出J"));
        // The only card left of its suit may go even when revealed.
        restore(h, "114;012;04;", 0, 0, 0, "", "&haveLiangPai1=1");
        assertEquals("up", fire("114"));
        // Following: the led suit while holding it; a revealed card not in its suit's first round.
        restore(h, "114;13;04;311;32;", 0, 1, 0, "39;,", "&haveLiangPai3=1");
        assertTrue(fire("04").contains("花色错误"));
        assertTrue(fire("311").contains("方块J亮过"));
        assertEquals("up", fire("32"));
        // Adding Chu_ARR3 to the same hand and trick lets 311 go, where haveLiangPai3 alone
        // refused it.
        restore(h, "114;13;04;311;32;", 0, 1, 0, "39;,", "&haveLiangPai3=1&Chu_ARR3=1");
        assertEquals("up", fire("311"));
        // Without 32 in the hand, 311 goes under the flag that refused it above.
        restore(h, "311;04;", 0, 1, 0, "39;,", "&haveLiangPai3=1");
        assertEquals("up", fire("311"));
        // None of the led suit: anything.
        restore(h, "114;13;04;", 0, 3, 0, "25;,", "&haveLiangPai1=1");
        assertEquals("up", fire("114"));
    }

    @Test
    public void scoreRowShortensRunsOfAdjacentCards() throws Exception {
        int width = MainCanvas.screenWidth;
        // The width is chosen so that infoBounds[4] comes out as 4; the width is set back before
        // any painting.
        MainCanvas.screenWidth = 4 * 10 + 2 + MainCanvas.font.stringWidth("本:") + 5;
        Harness h;
        try {
            h = play(HAND, 1, 0);
        } finally {
            MainCanvas.screenWidth = width;
        }
        assertEquals(4, s().infoBounds[4]);
        // Hearts first, high to low, then 黑桃Q, 梅花10, 方块J; the run A..2 shortens to A ~ 2.
        restore(h, "22;", 0, 0, 0, "", "&Fen_info0=210,12,311,13,14,15,16,17,18,19,110,111,112,113,114,012,");
        assertTrue(paint().contains("本: 0 ~ 1 13 15 14 下:"));
        // Ranks one apart in other suits are no run: Q J of hearts, then 黑桃Q, 梅花10, 方块J.
        restore(h, "22;", 0, 0, 0, "", "&Fen_info0=311,012,111,210,112,");
        assertTrue(paint().contains("本: 11 10 13 15 14 下:"));
        // Runs of two stay whole; of three or more the earliest longest shortens.
        restore(h, "22;", 0, 0, 0, "", "&Fen_info0=114,113,19,18,17,15,14,13,");
        // In 114,113,19,18,17,15,14,13 the two-card run stays whole. Of the two three-card runs,
        // the earlier 19,18,17 shortens to 8 ~ 6, while the later 15,14,13 stays as 4 3 2.
        assertTrue(paint().contains("本: 0 12 8 ~ 6 4 3 2 下:"));
    }
}
