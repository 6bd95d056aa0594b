/*
 * Plays jobs C1 to C9 of 锄大地 with Harness as the server. deal enters the game, sends a four-seat
 * message and a deal of HAND with the given dealer seat, first-stage flag and play limit, then
 * waits for state 102. The tests press keys through Harness: 49 (key 1) toggles the card under
 * cursor, 51 (key 3) clears the selection, and -5 submits. Server replies of type 616 are fed back
 * with others, and each test checks the line the client sends, its hand, the turn and the
 * counters.
 */
package game.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import common.GameScreen;
import common.Harness;

/** Jobs C1-C9 of 锄大地: the test plays the server. */
public class PlayScreenJobsTest {
    /**
     * Thirteen card codes. HAND12 is the same hand without 33, and SORTED is the order the screen
     * is expected to show for HAND, each code followed by a comma.
     */
    static final String HAND = "313;33;34;05;15;06;310;010;110;211;014;015;115;";
    static final String HAND12 = "313;34;05;15;06;310;010;110;211;014;015;115;";
    static final String SORTED = "33,34,15,05,06,310,110,010,211,313,014,115,015,";
    Harness h;
    PlayScreen s;

    /**
     * zhuang is the dealer seat, first is the isFirstStage flag, and delay is ChuPaiMaxDelay.
     */
    void deal(int zhuang, int first, int delay) throws Exception {
        h = Harness.enter("cards");
        h.send("12&myTurn=0&count=4&ids=1,2,3,4&nicks=a,b,c,d");
        h.send("20&myTurn=0&ChuPaiMaxDelay=" + delay + "&PaiList=" + HAND + "&zhuang=" + zhuang + "&isFirstStage=" + first);
        Harness.until(() -> GameScreen.clientState == 102);
        s = (PlayScreen) Harness.screen();
    }

    String hand() {
        StringBuilder b = new StringBuilder();
        for (Object c : s.myCards) {
            b.append(((Card) c).getText()).append(',');
        }
        return b.toString();
    }

    /** Clears, selects the cards at these places with 1, and presses FIRE. */
    void play(int... places) {
        Harness.key(51);
        for (int i : places) {
            // Moves the cursor directly instead of stepping with keys, so the places are absolute
            // positions in the sorted hand.
            s.cursor = i;
            Harness.key(49);
        }
        // Blanked so that refused finds only the text produced by this press.
        GameScreen.messageLine1 = GameScreen.messageLine2 = "";
        Harness.key(-5);
    }

    void refused(String text, int... places) {
        play(places);
        assertTrue(GameScreen.messageLine1 + GameScreen.messageLine2, (GameScreen.messageLine1 + GameScreen.messageLine2).contains(text));
    }

    void others(String... lines) throws Exception {
        for (String l : lines) {
            h.send("616&" + l);
        }
    }

    @Test
    public void c1DealShownSorted() throws Exception {
        deal(2, 1, 99);
        assertEquals(SORTED, hand());
        assertEquals(4, GameScreen.seatIds[3]);
        assertEquals(2, GameScreen.currentTurn);
        // With a 99-second limit, the countdown must still be above 90 just after the deal.
        assertTrue(GameScreen.countdown > 90);
        assertEquals(13, s.cardCounts[1]);
    }

    @Test
    public void c2SelectClearMovePage() throws Exception {
        deal(2, 1, 99);
        Harness.key(49);
        Harness.key(-4);
        Harness.key(-4);
        Harness.key(49);
        assertEquals(2, s.getSelected().size());
        Harness.key(49);
        assertEquals(1, s.getSelected().size());
        Harness.key(-3);
        Harness.key(-3);
        Harness.key(-3);
        assertEquals(12, s.cursor);
        Harness.key(51);
        assertEquals(0, s.getSelected().size());
        s.cardsPerPage = 7;
        Harness.key(-2);
        assertEquals(1, s.pageIndex);
        assertEquals(5, s.cursor);
        Harness.key(49);
        assertEquals("015", ((Card) s.getSelected().elementAt(0)).getText());
        Harness.key(-1);
        assertEquals(0, s.pageIndex);
    }

    @Test
    public void c3PlayEchoRemovesTheCardsTurnMoves() throws Exception {
        deal(0, 1, 99);
        play(0);
        assertEquals("616&mycount=13&count=1&cards=33;", h.read());
        // After sending, the turn is -1 until the server echoes the play.
        assertEquals(-1, GameScreen.currentTurn);
        others("idx=0&cards=33;&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> GameScreen.currentTurn == 1);
        // The echo removes the card, so the hand is SORTED without its first entry "33,".
        assertEquals(SORTED.substring(3), hand());
        assertEquals(12, s.cardCounts[0]);
    }

    @Test
    public void c4Refusals() throws Exception {
        deal(0, 1, 99);
        // Each refusal must leave its text in messageLine1 or messageLine2; nothingSent at the end
        // proves that none of the refused plays reached the server.
        refused("首家必须出牌");
        refused("必须含方块3", 1);
        refused("出牌不符合", 0, 1);
        play(0);
        assertEquals("616&mycount=13&count=1&cards=33;", h.read());
        refused("还没轮到我", 0);
        others("idx=0&cards=33;&isTrackEnd=0&isStageEnd=0", "idx=1&cards=07;&isTrackEnd=0&isStageEnd=0",
                "idx=2&cards=08;&isTrackEnd=0&isStageEnd=0", "idx=3&cards=09;&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> GameScreen.currentTurn == 0);
        // The trick on the table holds single cards, so choosing two cards is refused.
        refused("需要出1张", 1, 2);
        refused("您出牌太小", 1);
        // A restore message (25) that leaves seat 1, the next seat after 0, with one card, which
        // triggers the last two refusals.
        h.send("25&FirstSite=3&ZhuangJia_Idx=0&CurClientState=102&CurwhosTurn=0&isFirstStage=1&CurwhosTurnUseTime=0"
                + "&myTurn=0&myCardsCount=12&myCards=" + HAND12 + "&currTricksCount=1&currTricks=07;"
                + "&CardsCountInHand0=12&CardsCountInHand1=1&CardsCountInHand2=5&CardsCountInHand3=4");
        Harness.until(() -> s.cardCounts[1] == 1);
        refused("下家只剩一张牌");
        refused("下家只剩一张牌", 4);
        h.nothingSent();
    }

    @Test
    public void c5PassThroughTheConfirmDialog() throws Exception {
        deal(3, 0, 99);
        others("idx=3&cards=07;&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> GameScreen.currentTurn == 0);
        // Pressing submit with nothing selected opens the confirm dialog instead of sending.
        play();
        assertTrue(s.confirmMode);
        Harness.key(-4);
        Harness.key(-5);
        assertFalse(s.confirmMode);
        // Moving with -4 and then pressing -5 closes the dialog without passing. Only the later
        // pair of -5 presses sends the pass, as count=0.
        h.nothingSent();
        Harness.key(-5);
        Harness.key(-5);
        assertEquals("616&mycount=13&count=0", h.read());
    }

    @Test
    public void c6OthersTrickEndStageEndResult() throws Exception {
        deal(1, 0, 99);
        others("idx=1&cards=07;&isTrackEnd=0&isStageEnd=0", "idx=2&cards=&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> GameScreen.currentTurn == 3);
        // A pass is stored as an empty group in that seat's place, and seat 1's count drops from
        // 13 to 12.
        assertEquals(0, ((CardList) s.playedGroups.elementAt(1)).count());
        assertEquals(12, s.cardCounts[1]);
        others("idx=3&cards=&isTrackEnd=0&isStageEnd=0", "idx=0&cards=&isTrackEnd=1&isStageEnd=0&firstsite=1");
        // isTrackEnd=1 clears the played groups and hands the lead to firstsite.
        Harness.until(() -> GameScreen.currentTurn == 1 && s.playedGroups.isEmpty());
        assertEquals(1, s.leadSeat);
        h.send("616&idx=1&cards=08;&isTrackEnd=0&isStageEnd=1&score0=-13&score1=37&score2=-12&score3=-12");
        Harness.until(() -> GameScreen.clientState == -4);
        // The stage end opens the result page and resets leadSeat to -1.
        assertEquals(-1, s.leadSeat);
    }

    @Test
    public void c7TimeoutPlaysByItself() throws Exception {
        // A two-second limit, so the client sends without any key press; it leads with 33 because
        // the deal is the first stage and seat 0 holds it.
        deal(0, 1, 2);
        assertEquals("616&mycount=13&count=1&cards=33;", h.read());
        others("idx=0&cards=33;&isTrackEnd=0&isStageEnd=0", "idx=1&cards=07;&isTrackEnd=0&isStageEnd=0",
                "idx=2&cards=&isTrackEnd=0&isStageEnd=0", "idx=3&cards=&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> GameScreen.currentTurn == 0);
        // When the countdown runs out on seat 0's turn after the trick, the client sends a pass on
        // its own.
        assertEquals("616&mycount=12&count=0", h.read());
        h.send("25&FirstSite=3&ZhuangJia_Idx=0&CurClientState=102&CurwhosTurn=0&isFirstStage=1&CurwhosTurnUseTime=0"
                + "&myTurn=0&myCardsCount=12&myCards=" + HAND12 + "&currTricksCount=1&currTricks=07;"
                + "&CardsCountInHand0=12&CardsCountInHand1=1&CardsCountInHand2=12&CardsCountInHand3=12");
        // After the restore, the client plays again on its own, this time sending 015.
        assertEquals("616&mycount=12&count=1&cards=015;", h.read());
    }

    @Test
    public void c8RestoreFrom25() throws Exception {
        deal(0, 1, 99);
        // Entering again leaves the first table, so this table is built only from the restore
        // message.
        h = Harness.enter("cards");
        h.send("12&myTurn=0&count=4&ids=1,2,3,4&nicks=a,b,c,d");
        h.send("25&FirstSite=2&ZhuangJia_Idx=1&CurClientState=102&CurwhosTurn=0&isFirstStage=0&CurwhosTurnUseTime=9"
                + "&myTurn=0&myCardsCount=3&myCards=015;34;110;&currTricksCount=2&currTricks=09;,;"
                + "&CardsCountInHand0=3&CardsCountInHand1=5&CardsCountInHand2=4&CardsCountInHand3=6");
        Harness.until(() -> GameScreen.clientState == 102);
        s = (PlayScreen) Harness.screen();
        assertEquals("34,110,015,", hand());
        assertEquals(2, s.playedGroups.size());
        assertEquals(0, ((CardList) s.playedGroups.elementAt(1)).count());
        assertEquals(1, s.dealerSeat);
        assertEquals(6, s.cardCounts[3]);
        // The countdown rebuilt from the restore must land above 85 and at most 90.
        assertTrue(GameScreen.countdown > 85 && GameScreen.countdown <= 90);
        play(1);
        assertEquals("616&mycount=3&count=1&cards=110;", h.read());
    }

    @Test
    public void c9CountOfCardsLeft() throws Exception {
        deal(1, 0, 99);
        others("idx=1&cards=07;17;&isTrackEnd=0&isStageEnd=0", "idx=2&cards=09;19;&isTrackEnd=0&isStageEnd=0");
        Harness.until(() -> GameScreen.currentTurn == 3);
        // Expected to report 0 while the countdown is still near its start.
        assertEquals(0, s.totalCardsInHand());
        GameScreen.countdown = s.savedTimer - 10;
        // Once the countdown is 10 below savedTimer, the count is the 52 cards dealt less the four
        // cards that seats 1 and 2 played, which is 48.
        assertEquals(48, s.totalCardsInHand());
    }
}
