/*
 * Plays whole rounds of the three-seat card screen. Each test enters the game through Harness and
 * acts as the server: it sends numbered messages (12 seats, 20 deal, 615 bids, 616 plays, 25
 * restore), presses keys, and checks the screen's fields or the messages it sends back through
 * h.read. The helpers keep the usual order: deal comes first, then dealer, then the 616 plays.
 * State is held in static GameScreen fields and in one screen object. Most checks after a send
 * therefore wait with Harness.until instead of reading at once.
 */
package game.ddz1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import common.GameScreen;
import common.Harness;

/** The jobs D1-D6 of JOBS.md, each through the program's start, the test playing the server. */
public class CardGameScreenTest {
    /**
     * The hand dealt in every test, 17 codes each ending in a semicolon; the screen keeps card 0
     * as 33 and card 16 as 313, the two ends of this list.
     */
    static final String HAND = "33;03;13;23;34;14;35;15;25;36;37;38;39;310;311;312;313;";
    /**
     * Tail of a 616 echo that ends neither the trick nor the stage; echoes that end a trick write
     * isTrackEnd=1 and firstsite instead.
     */
    static final String ECHO = "&isTrackEnd=0&isStageEnd=0";

    /**
     * Sends the seat list (12), then the deal (20) with one delay for both bidding and play, and
     * waits for bidding state 101 and all 17 cards. me is this client's seat and bidder is the
     * seat that bids first. d1 ignores the screen returned by its second call and goes on checking
     * s, so a new deal is expected to reuse the same screen object.
     */
    static CardGameScreen deal(Harness h, int me, int bidder, int delay) throws IOException {
        h.send("12&myTurn=" + me + "&count=3&ids=1,2,3&nicks=a,b,c");
        h.send("20&myTurn=" + me + "&ChuPaiMaxDelay=" + delay + "&JiaoPaiMaxDelay=" + delay
                + "&JiaoFenPlayerIdx=" + bidder + "&PaiList=" + HAND);
        CardGameScreen s = (CardGameScreen) Harness.screen();
        Harness.until(() -> GameScreen.clientState == 101 && s.handCards.size() == 17);
        return s;
    }

    /** Bidding over: the dealer takes 40, 41 and 315; play starts. */
    static void dealer(Harness h, CardGameScreen s, int seat) throws IOException {
        // JiaoFenValueIdx=2 is the winning bid, FinnishJiaoFen=1 closes bidding and DiPaiList
        // gives the three bottom cards; d1 then finds them in the dealer's hand, 20 cards ending
        // with 41.
        h.send("615&idx=" + seat + "&JiaoFenValueIdx=2&FinnishJiaoFen=1&ZhuangJia_Idx=" + seat + "&DiPaiList=40;41;315;");
        Harness.until(() -> GameScreen.clientState == 102);
    }

    static String card(CardGameScreen s, int i) {
        // Throws once i passes the hand, so callers must stay within the hand size.
        return ((DdzCard) s.handCards.elementAt(i)).getText();
    }

    /** Clears the selection with 3, then for each card DOWN to its page, RIGHT to it and 1. */
    static void pick(CardGameScreen s, String codes) {
        // Key 51 is '3' and clears any earlier selection, so each pick starts fresh and d2 can
        // pick a new set right after a refused one.
        Harness.key(51);
        // split drops the empty entry after the last semicolon, so "36;38;" yields two codes.
        for (String c : codes.split(";")) {
            // A linear search for the card's index; a code that is not held runs off the end and
            // card throws. The page is i / cardsPerRow and the column is i % cardsPerRow: with 8
            // per row, index 10 is page 1, column 2.
            int i = 0;
            while (!card(s, i).equals(c)) i++;
            while (s.pageIndex != i / s.cardsPerRow) Harness.key(-2);
            while (s.cursorIndex != i % s.cardsPerRow) Harness.key(-4);
            // Key 49 is '1', which marks the card under the cursor; the loops above press DOWN and
            // RIGHT until the screen's own fields match.
            Harness.key(49);
        }
    }

    /** FIRE, and the tip it shows. */
    static String refused() {
        // Blanked first so that a tip left by an earlier key is not read as this key's tip.
        GameScreen.messageLine1 = "";
        Harness.key(-5);
        return GameScreen.messageLine1;
    }

    static void myTurn() {
        // Blocks until the turn reaches this client's seat, as needed after the other seats' 616
        // echoes.
        Harness.until(() -> GameScreen.currentTurn == GameScreen.mySeat);
    }

    @Test
    public void d1DealAndBidding() throws Exception {
        // Seat 0 bids after seat 1 opens. The test covers the bid keys, taking the bottom cards,
        // and a round where no dealer is chosen.
        Harness h = Harness.enter("ddz1");
        CardGameScreen s = deal(h, 0, 1, 99);
        assertEquals("33", card(s, 0));
        assertEquals("313", card(s, 16));
        // Seat 1 bids first, so this FIRE must not send anything; the read below would return it
        // instead of the bid.
        Harness.key(-5); // not my bid: nothing sent
        h.send("615&idx=1&JiaoFenValueIdx=0&FinnishJiaoFen=0");
        h.send("615&idx=2&JiaoFenValueIdx=3&FinnishJiaoFen=0");
        // After seat 1 bids and seat 2 passes, bidding comes round to seat 0.
        Harness.until(() -> s.bidderIdx == 0);
        // seat 2's pass (3) is shown at seat 2, not seat 1's bid
        assertEquals(2, s.highlightSeat);
        assertEquals(3, s.highlightBid);
        Harness.key(-3); // from 1 (bidLevel) round to 3
        Harness.key(-4); // round to 1
        // RIGHT again steps from 1 to 2, the bid sent below.
        Harness.key(-4);
        Harness.key(-5);
        Harness.key(-5); // a second FIRE sends nothing
        // Anything sent by the earlier FIRE would show up here, and anything from the second FIRE
        // would show up in the read after the next deal.
        assertEquals("615&JiaoFenValueIdx=2", h.read());
        // Seat 0 takes the bottom cards: 17 + 3 = 20, both in the hand and in cardCountsInHand[0],
        // and the dealer leads, so the turn is 0.
        dealer(h, s, 0);
        assertEquals(20, s.handCards.size());
        assertEquals("41", card(s, 19));
        assertEquals(3, s.bottomCards.size());
        assertEquals(20, s.cardCountsInHand[0]);
        assertEquals(0, GameScreen.currentTurn);
        // no dealer: the bidding stops
        deal(h, 0, 1, 99);
        // Both other seats pass; this client then chooses the pass with a single LEFT.
        h.send("615&idx=1&JiaoFenValueIdx=3&FinnishJiaoFen=0");
        h.send("615&idx=2&JiaoFenValueIdx=3&FinnishJiaoFen=0");
        Harness.until(() -> s.bidderIdx == 0);
        Harness.key(-3);
        Harness.key(-5);
        assertEquals("615&JiaoFenValueIdx=3", h.read());
        // ZhuangJia_Idx=-1 ends bidding with no dealer: bidderIdx drops to -1, the state stays 101
        // and a further FIRE sends nothing.
        h.send("615&idx=0&JiaoFenValueIdx=3&FinnishJiaoFen=1&ZhuangJia_Idx=-1");
        Harness.until(() -> s.highlightSeat == 0);
        assertEquals(-1, s.bidderIdx);
        assertEquals(101, GameScreen.clientState);
        Harness.key(-5);
        h.nothingSent();
    }

    @Test
    public void d2PlayShapesPassAndRefusals() throws Exception {
        // Seat 0 deals, bids and leads. The test covers a straight, a bomb over a straight, a
        // trick end, a single that is too small and the pass dialog.
        Harness h = Harness.enter("ddz1");
        CardGameScreen s = deal(h, 0, 0, 99);
        dealer(h, s, 0);
        // Leading with nothing selected is refused rather than turned into a pass.
        assertEquals("首家必须出牌", refused());
        pick(s, "36;38;");
        assertEquals("出牌不符合", refused());
        // mycount is the hand size before the play (20); the test waits for 15 cards only after
        // the server's echo.
        pick(s, "36;37;38;39;310;");
        Harness.key(-5);
        assertEquals("616&mycount=20&count=5&cards=36;37;38;39;310;", h.read());
        h.send("616&idx=0&cards=36;37;38;39;310;" + ECHO);
        Harness.until(() -> s.handCards.size() == 15);
        assertEquals("还没轮到我", refused());
        // Seat 1 answers with its own straight, and seat 2 passes with an empty card list.
        h.send("616&idx=1&cards=07;08;09;010;011;" + ECHO);
        h.send("616&idx=2&cards=" + ECHO);
        myTurn();
        // Against the straight, a pair is refused for its count, and the five-card full house
        // below is refused for its type.
        pick(s, "34;14;");
        assertEquals("出牌张数错误", refused());
        pick(s, "35;15;25;34;14;");
        assertEquals("出牌类型不匹", refused());
        // A bomb beats the straight; the message lists its cards as 33;23;13;03, which is not the
        // pick order, with mycount 15.
        pick(s, "33;03;13;23;");
        Harness.key(-5);
        assertEquals("616&mycount=15&count=4&cards=33;23;13;03;", h.read());
        h.send("616&idx=0&cards=33;23;13;03;" + ECHO);
        h.send("616&idx=1&cards=" + ECHO);
        // The pass that ends the trick carries isTrackEnd=1 and firstsite=0, so the table clears
        // and seat 0 leads again.
        h.send("616&idx=2&cards=&isTrackEnd=1&isStageEnd=0&firstsite=0");
        Harness.until(() -> s.playedTricks.isEmpty() && GameScreen.currentTurn == 0);
        pick(s, "311;");
        Harness.key(-5);
        // 15 - 4 for the bomb leaves mycount 11.
        assertEquals("616&mycount=11&count=1&cards=311;", h.read());
        h.send("616&idx=0&cards=311;" + ECHO);
        h.send("616&idx=1&cards=015;" + ECHO);
        h.send("616&idx=2&cards=" + ECHO);
        myTurn();
        pick(s, "312;");
        // 312 is too small to go over seat 1's 015.
        assertEquals("您出牌太小", refused());
        // With the selection cleared, the next FIRE opens the pass dialog instead of playing.
        Harness.key(51);
        Harness.key(-5); // the pass dialog
        assertTrue(s.passPending);
        // RIGHT moves to cancel and FIRE takes it; after that, two FIREs reopen the dialog and
        // confirm.
        Harness.key(-4); // cancel
        Harness.key(-5);
        assertTrue(!s.passPending);
        Harness.key(-5);
        Harness.key(-5); // confirm
        // A pass sends count=0 and no cards; 11 - 1 for the single leaves mycount 10.
        assertEquals("616&mycount=10&count=0", h.read());
    }

    @Test
    public void d3OthersPlaysTrickEndAndStageEnd() throws Exception {
        // Seat 1 with seat 0 as dealer. The test covers others' plays, a pass through the dialog,
        // a trick end and two stage ends, one answered with each result key.
        Harness h = Harness.enter("ddz1");
        CardGameScreen s = deal(h, 1, 0, 99);
        dealer(h, s, 0);
        h.send("616&idx=0&cards=03;" + ECHO);
        myTurn();
        // Seat 0 had 20 cards and played one.
        assertEquals(19, s.cardCountsInHand[0]);
        assertEquals(1, s.playedTricks.size());
        // With nothing selected, the first FIRE opens the pass dialog and the second confirms;
        // mycount 17 shows a non-dealer's unchanged hand.
        Harness.key(-5);
        Harness.key(-5);
        assertEquals("616&mycount=17&count=0", h.read());
        h.send("616&idx=1&cards=" + ECHO);
        h.send("616&idx=2&cards=&isTrackEnd=1&isStageEnd=0&firstsite=0");
        Harness.until(() -> s.playedTricks.isEmpty() && GameScreen.currentTurn == 0);
        assertEquals(0, s.firstSeat);
        // isStageEnd=1 with the three scores takes the client to state -4.
        h.send("616&idx=0&cards=04;05;06;07;08;&isTrackEnd=0&isStageEnd=1&score0=6&score1=-3&score2=-3");
        Harness.until(() -> GameScreen.clientState == -4);
        Harness.key(-6); // 继续
        // Key -6 sends 14, and the next deal fills the same screen s.
        assertEquals("14", h.read());
        deal(h, 1, 0, 99);
        // Seat 2 deals this time, and its first play ends the stage.
        dealer(h, s, 2);
        h.send("616&idx=2&cards=04;&isTrackEnd=0&isStageEnd=1&score0=-3&score1=-3&score2=6");
        Harness.until(() -> GameScreen.clientState == -4);
        Harness.key(-7); // 大厅
        // Key -7 sends 15 and the screen is dropped, so Harness.screen() is null.
        assertEquals("15", h.read());
        assertNull(Harness.screen());
    }

    @Test
    public void d4Timeouts() throws Exception {
        // Delays of 2 let the timers run out, so the screen bids and plays on its own.
        Harness h = Harness.enter("ddz1");
        CardGameScreen s = deal(h, 0, 2, 2);
        h.send("615&idx=2&JiaoFenValueIdx=0&FinnishJiaoFen=0");
        // Seat 2 bid index 0, so on timeout the lowest bid still open is index 1.
        assertEquals("615&JiaoFenValueIdx=1", h.read()); // the lowest bid left
        h.send("615&idx=0&JiaoFenValueIdx=1&FinnishJiaoFen=0");
        h.send("615&idx=1&JiaoFenValueIdx=3&FinnishJiaoFen=1&ZhuangJia_Idx=0&DiPaiList=40;41;315;");
        // Seat 1's finishing bid made seat 0 the dealer with 20 cards; on timeout seat 0 leads
        // card 0, its lowest.
        assertEquals("616&mycount=20&count=1&cards=33;", h.read()); // the lowest card
        h.send("616&idx=0&cards=33;" + ECHO);
        h.send("616&idx=1&cards=015;" + ECHO);
        h.send("616&idx=2&cards=" + ECHO);
        Harness.until(() -> s.playedTricks.size() == 3 && GameScreen.currentTurn == 0);
        // With 015 over its 33 and the timer out, the screen passes; 20 - 1 leaves mycount 19.
        assertEquals("616&mycount=19&count=0", h.read()); // a pass
    }

    @Test
    public void d5RestoreInBiddingAndInPlay() throws Exception {
        Harness h = Harness.enter("ddz1");
        // A restore comes without message 20, so the delays are set through these static fields
        // instead.
        CardGameScreen.bidDelay = 30; // the delays of a fresh start
        CardGameScreen.playDelay = 66;
        h.send("12&myTurn=0&count=3&ids=1,2,3&nicks=a,b,c");
        String counts = "&CardsCountInHand0=17&CardsCountInHand1=19&CardsCountInHand2=17";
        // This 25 restores bidding: state 101, turn 0 with 3 ticks used, no bid yet
        // (JiaoFenValueIdx=-1), and the hand count of each seat.
        h.send("25&FirstSite=-1&ZhuangJia_Idx=-1&CurClientState=101&CurwhosTurn=0&CurwhosTurnUseTime=3&DiPaiList="
                + "&JiaoFenPlayerIdx=0&JiaoFenValueIdx=-1&myTurn=0&myCardsCount=17&myCards=" + HAND
                + "&currTricksCount=0&currTricks=" + counts);
        CardGameScreen s = (CardGameScreen) Harness.screen();
        Harness.until(() -> GameScreen.clientState == 101 && s.handCards.size() == 17);
        // The delay of 30 minus 3 ticks used gives 27; the lower bound allows up to two ticks to
        // pass before the check.
        assertTrue(GameScreen.countdown <= 27 && GameScreen.countdown >= 25);
        Harness.key(-5);
        // With no bid made yet, the bid starts at index 0.
        assertEquals("615&JiaoFenValueIdx=0", h.read());
        // The second 25 restores play in the middle of a trick: seat 1 led 07 and the next entry
        // holds no card, so the screen keeps two tricks.
        h.send("25&FirstSite=1&ZhuangJia_Idx=1&CurClientState=102&CurwhosTurn=0&CurwhosTurnUseTime=2"
                + "&DiPaiList=40;41;315;&JiaoFenPlayerIdx=-1&JiaoFenValueIdx=2&myTurn=0&myCardsCount=17&myCards="
                + HAND + "&currTricksCount=2&currTricks=07;,;" + counts);
        Harness.until(() -> GameScreen.clientState == 102 && s.playedTricks.size() == 2);
        assertEquals(3, s.bottomCards.size());
        // cardCountsInHand is taken from the CardsCountInHand keys, not from the hand that was
        // sent.
        assertEquals(19, s.cardCountsInHand[1]);
        // 36 is below the restored 07 and refused; 310 beats it and goes with mycount 17.
        pick(s, "36;");
        assertEquals("您出牌太小", refused());
        pick(s, "310;");
        Harness.key(-5);
        assertEquals("616&mycount=17&count=1&cards=310;", h.read());
    }

    @Test
    public void d6RemainingCards() throws Exception {
        // On seat 2's turn, getRemainingCards returns 0 at first. Once countdown is ten below
        // turnTimerSnapshot it returns the sum of the hand counts, 17 + 19 + 17 = 53, where 19 is
        // dealer seat 1's 20 less the card it played.
        Harness h = Harness.enter("ddz1");
        CardGameScreen s = deal(h, 0, 1, 99);
        dealer(h, s, 1);
        h.send("616&idx=1&cards=03;" + ECHO);
        Harness.until(() -> GameScreen.currentTurn == 2);
        assertEquals(0, s.getRemainingCards());
        // Moves the clock by hand instead of waiting ten real ticks.
        GameScreen.countdown = s.turnTimerSnapshot - 10; // ten ticks later
        assertEquals(17 + 19 + 17, s.getRemainingCards());
    }
}
