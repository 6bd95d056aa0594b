/*
 * Acts as the server for the tractor game screen and checks TractorGame, TljCard and TljHand. The
 * t tests drive the client through Harness: restore() sets a whole table state with a 25 line laid
 * over DEFAULTS, and flag() selects cards. refused() checks a refusal, and sync() makes sure every
 * earlier line was handled before the next assertion. The last two tests build a bare TractorGame
 * and check card order, runs and hand parsing under a given level and trump suit.
 */
package game.tractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import common.GameScreen;
import common.Harness;

public class TractorTest {
    /**
     * The base 25 keys: seat 0 leads and is to play, dealer 0, trump index 4, level 2 for both
     * sides, no bottom cards and no tricks.
     */
    static final String DEFAULTS = "FirstSite=0&ZhuangJia_Idx=0&CurClientState=102&CurwhosTurn=0"
            + "&CurwhosTurnUseTime=0&ChuPaiMaxDelay=99&ShowPaiMaxDelay=99&DianDiMaxDelay=99&ZhuangJiaHasDianDi=1"
            + "&KouDi=0&DiPaiFenShu=0&DiScale=0&TotalScore=0&Main_Color_Idx=4&CurrLevel0=2&CurrLevel1=2"
            + "&LiangPaiList=&LiangPaiPlayerIdx=-1&UnderCardsCount=0&UnderCards=&myTurn=0"
            + "&currTricks0=&currTricks1=&currTricks2=&currTricks3=";
    static final String HAND = "03;03;04;05;06;07;08;09;010;011;012;013;014;13;14;15;16;17;18;19;110;111;112;113;114;";
    static final String BOTTOM = "33;34;35;36;37;38;39;310;";
    /**
     * Keys that put a restore into the dealing state 100 with no dealer and no trump chosen.
     */
    static final String DEAL = "CurClientState=100&ZhuangJia_Idx=-1&Main_Color_Idx=-1&ZhuangJiaHasDianDi=0";
    /**
     * Counts sync marks, so that each wait looks for a nickname not seen before.
     */
    static int seq;

    static TractorGame g() {
        return (TractorGame) Harness.screen();
    }

    static Harness start() throws Exception {
        Harness h = Harness.enter("tractor");
        sync(h);
        return h;
    }

    /** Sends the seats with a new mark and waits for it: the client has handled every line sent before. */
    static void sync(Harness h) throws Exception {
        String mark = "m" + ++seq;
        h.send("12&myTurn=0&count=4&ids=1,2,3,4&nicks=a,b,c," + mark);
        Harness.until(() -> mark.equals(GameScreen.nickNames[3]));
    }

    /** Sends a 25 (the given keys first, they win over the defaults) and waits until it is handled. */
    static void restore(Harness h, String cards, String keys) throws Exception {
        // myCardsCount is counted from the list with the client's own GameScreen.split, so callers
        // pass only the cards.
        h.send("25&" + keys + "&taiShangScore=0&myCardsCount=" + GameScreen.split(cards, ';').size()
                + "&myCards=" + cards + "&" + DEFAULTS);
        sync(h);
    }

    /** Flags the cards at these hand positions with the key 1. */
    static void flag(int... positions) {
        for (int p : positions) {
            // Position p maps to page p / cardsPerPage and place p % cardsPerPage; with 10 cards a
            // page, position 23 would be page 2, place 3.
            g().pageIndex = p / g().cardsPerPage;
            g().cursorIndex = p % g().cardsPerPage;
            Harness.key(49);
        }
    }

    static void refused(String firstLine) {
        GameScreen.messageLine1 = "";
        Harness.key(-5);
        assertEquals(firstLine, GameScreen.messageLine1);
        // 3 clears the selection, so the next flag() starts from nothing.
        Harness.key(51);
    }

    @Test
    public void t1DealDeclareAndReady() throws Exception {
        Harness h = start();
        // A deal with no dealer yet; the hand holds the level-2 pair 02;02 and the single 12,
        // which the client offers to declare.
        h.send("20&myTurn=0&ChuPaiMaxDelay=99&DianDiMaxDelay=99&ShowPaiMaxDelay=99&level0=2&level1=2&zhuang=-1"
                + "&myPai=02;02;12;03;04;05;06;07;08;09;010;011;012;013;014;13;14;15;16;17;18;19;110;111;112;");
        // The options appear while the hand is still being dealt out, before all 25 cards are in
        // myCards.
        Harness.until(() -> "02;02".equals(g().trackSelections[0]) && "12".equals(g().trackSelections[1]));
        assertTrue(g().myCards.size() < 25);
        // -4 moves to the second option, 12, and FIRE declares it; liangPaiSeat is set only once
        // the echo comes back.
        Harness.key(-4);
        Harness.key(-5);
        assertEquals("113&idx=0&cards=12", h.read());
        h.send("113&idx=0&cards=12");
        Harness.until(() -> g().liangPaiSeat == 0 && "12".equals(g().liangPaiCards));
        // Seat 1's 32 drops the single 12 from the options but leaves the pair.
        h.send("113&idx=1&cards=32");
        Harness.until(() -> g().liangPaiSeat == 1 && "02;02".equals(g().trackSelections[0])
                && "".equals(g().trackSelections[1]));
        // Forcing the countdown to 1 ends declaring: the client sends 114 and moves to state 103.
        GameScreen.countdown = 1;
        assertEquals("114&idx=0", h.read());
        assertEquals(103, GameScreen.clientState);
    }

    @Test
    public void t2BottomCardsAndDiscard() throws Exception {
        Harness h = start();
        // All the declare time is already used, so the client sends 114 at once.
        restore(h, HAND, DEAL + "&CurwhosTurnUseTime=99");
        assertEquals("114&idx=0", h.read());
        // Seat 1 gets the bottom cards, so FIRE with a card flagged sends nothing.
        h.send("114&zhu=4&zhuang=1&DiPai=" + BOTTOM);
        sync(h);
        flag(0);
        Harness.key(-5);
        h.nothingSent();
        // The 115 ends the discard: play state, 8 under cards kept and the turn at the dealer,
        // seat 1.
        h.send("115&cards=" + BOTTOM);
        sync(h);
        assertEquals(102, GameScreen.clientState);
        assertEquals(25, g().myCards.size());
        assertEquals(8, g().underCards.size());
        assertEquals(1, GameScreen.currentTurn);

        restore(h, HAND, DEAL + "&CurwhosTurnUseTime=99");
        assertEquals("114&idx=0", h.read());
        // Now the person deals, so the 8 bottom cards join the hand, 33 cards in all.
        h.send("114&zhu=4&zhuang=0&DiPai=" + BOTTOM);
        sync(h);
        assertEquals(33, g().myCards.size());
        // Seven flagged cards are refused; eight (positions 1 to 8) go out as a 115.
        flag(1, 2, 3, 4, 5, 6, 7);
        refused("底牌应为8张");
        flag(1, 2, 3, 4, 5, 6, 7, 8);
        Harness.key(-5);
        assertEquals("115&cards=03;04;05;06;07;08;09;010;", h.read());
        h.send("115&cards=03;04;05;06;07;08;09;010;");
        sync(h);
        assertEquals(25, g().myCards.size());
        assertEquals(0, g().getSelectedCards().size());
    }

    @Test
    public void t3LeadAndFollow() throws Exception {
        Harness h = start();
        restore(h, "05;05;07;16;16;17;17;19;19;110;33;", "");
        // Leading with 05 and 16 mixed is refused; the second 05 alone is sent, and the echo with
        // isTrack=0 removes it and passes the turn to seat 1.
        flag(0, 3);
        refused("请重选牌!");
        flag(1);
        Harness.key(-5);
        assertEquals("116&mycount=11&count=1&cards=05;", h.read());
        h.send("116&idx=0&count=1&cards=05;&isTrack=0");
        sync(h);
        assertEquals(10, g().myCards.size());
        assertEquals(0, g().getSelectedCards().size());
        assertEquals(1, GameScreen.currentTurn);
        flag(0);
        refused("还没轮到我");

        // Seat 3 led the suit-1 pairs 13;13;14;14; each refusal names what the follow lacks (the
        // count, the suit, then a run of pairs) before 16;16;17;17 is accepted.
        restore(h, "05;05;06;06;16;16;17;17;19;19;110;", "FirstSite=3&currTricks3=13;13;14;14;");
        flag(4, 5, 6);
        refused("出牌张数错误");
        flag(0, 1, 2, 3);
        refused("你有红桃");
        flag(8, 9, 10, 4);
        refused("你有红桃连对");
        flag(4, 5, 6, 7);
        Harness.key(-5);
        assertEquals("116&mycount=11&count=4&cards=16;16;17;17;", h.read());
        h.send("116&idx=0&count=4&cards=16;16;17;17;&isTrack=0");
        sync(h);
        assertEquals(7, g().myCards.size());

        // Following the pair 13;13 with 16 and 17 is refused while the pair 16;16 is in hand.
        restore(h, "16;16;17;110;", "FirstSite=3&currTricks3=13;13;");
        flag(0, 2);
        refused("你有红桃对");
    }

    @Test
    public void t4Timeouts() throws Exception {
        Harness h = start();
        // The person, as dealer, holds 33 cards in state 101; with a limit of 2 the client
        // discards the first 8 by itself.
        restore(h, HAND + BOTTOM, "CurClientState=101&ZhuangJiaHasDianDi=0&DianDiMaxDelay=2");
        assertEquals("115&cards=03;03;04;05;06;07;08;09;", h.read());
        // On timeout, leading plays the run of pairs 05;05;06;06, and following the pair 13;13
        // plays the pair 17;17.
        restore(h, "05;05;06;06;09;16;", "ChuPaiMaxDelay=2");
        assertEquals("116&mycount=6&count=4&cards=05;05;06;06;", h.read());
        restore(h, "05;16;17;17;", "ChuPaiMaxDelay=2&FirstSite=3&currTricks3=13;13;");
        assertEquals("116&mycount=4&count=2&cards=17;17;", h.read());
    }

    @Test
    public void t5TrickEndAndResult() throws Exception {
        Harness h = start();
        // Seats 1, 2 and 3 have played, so the person's 014 ends the trick.
        restore(h, "014;", "ZhuangJia_Idx=1&FirstSite=1&currTricks1=15;&currTricks2=110;&currTricks3=113;");
        flag(0);
        Harness.key(-5);
        assertEquals("116&mycount=1&count=1&cards=014;", h.read());
        // The trick-end echo carries the points and the next leader, and clears the tricks.
        h.send("116&idx=0&count=1&cards=014;&isTrack=1&firstsite=1&score=25");
        sync(h);
        assertEquals(25, g().totalScore);
        assertNull(g().tricks[1]);
        assertEquals(1, g().leadSeat);
        assertEquals(1, GameScreen.currentTurn);
        String over = "119&score=35&level0=2&level1=3&zhuang=1&koudi=1&tss=25&df=5&ds=2&score0=35&score1=0"
                + "&score2=35&score3=0";
        h.send(over);
        sync(h);
        assertEquals(-4, GameScreen.clientState);
        final StringBuffer drawn = new StringBuffer();
        // A Graphics that records each string drawn, in order, each followed by |.
        g().drawResult(new Graphics() {
            public Font getFont() {
                return Font.getDefaultFont();
            }

            public void setColor(int rgb) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s).append('|');
            }
        });
        // Next level 3, then the total, table, bottom and multiplier values from the result line,
        // then the two soft-key labels.
        assertEquals("本局输!下局打3|总分:35| 台上分数:25| 底牌扣分数:5| 底牌分翻倍数:2|大厅|继续|", drawn.toString());
        // -6 sends 14 and leaves the result for state -2; after the result line is sent again, -7
        // sends 15 and closes the screen.
        Harness.key(-6);
        assertEquals("14", h.read());
        assertEquals(-2, GameScreen.clientState);
        h.send(over);
        Harness.until(() -> GameScreen.clientState == -4);
        Harness.key(-7);
        assertEquals("15", h.read());
        assertNull(Harness.screen());
    }

    @Test
    public void t6RestoreAndBottomOnAShortHand() throws Exception {
        Harness h = start();
        // A mid-trick restore: seat 2 led the pair 05;05, seat 3 answered 07;08, and seat 1 has
        // not played, so tricks[1] stays null.
        restore(h, "06;06;09;", "FirstSite=2&currTricks2=05;05;&currTricks3=07;08;&TotalScore=40&Main_Color_Idx=1"
                + "&CurrLevel0=5&LiangPaiList=15&LiangPaiPlayerIdx=0&UnderCardsCount=8&UnderCards=" + BOTTOM);
        assertEquals(102, GameScreen.clientState);
        assertEquals(2, g().leadSeat);
        assertEquals(1, g().tricks[2].pairCount);
        assertEquals(2, g().tricks[3].size());
        assertNull(g().tricks[1]);
        assertEquals(40, g().totalScore);
        assertEquals(5, g().getPlayLevel());
        assertEquals(3, g().myCards.size());
        assertEquals(8, g().underCards.size());
        assertEquals(1, g().mainColor);
        assertTrue(GameScreen.countdown > 90);

        // A restore into dealing with 20 of the 30 show time used: most of the hand appears at
        // once, with at most 5 cards still waiting in initialCards.
        restore(h, HAND, DEAL + "&ShowPaiMaxDelay=30&CurwhosTurnUseTime=20");
        assertTrue(g().initialCards.size() <= 5 && g().myCards.size() >= 19);
        // A 114 that reaches this restored deal makes the client ask for the state again with 25.
        h.send("114&zhu=4&zhuang=0&DiPai=" + BOTTOM);
        assertEquals("25", h.read());
    }

    static TljCard card(TractorGame game, String code) {
        return new TljCard(code, game);
    }

    @Test
    public void cardOrderAndRunsFollowLevelAndTrump() {
        // Dealer 0 at level 7 with trump suit 1.
        TractorGame game = new TractorGame();
        game.bankerSeat = 0;
        game.levels[0] = 7;
        game.mainColor = 1;
        // From the top down: the two jokers, the trump level card, the other level card, then the
        // trump suit; each card beats the next and is followed by it.
        String[] down = {"41", "40", "17", "07", "114", "113", "112"};
        for (int i = 0; i + 1 < down.length; i++) {
            assertTrue(down[i], card(game, down[i]).compareTo(card(game, down[i + 1])) > 0);
            assertTrue(down[i], card(game, down[i]).isFollowedBy(card(game, down[i + 1])));
        }
        assertTrue(card(game, "15").compareTo(card(game, "014")) > 0);
        // Level cards drop out of runs, so 18 is followed by 16 and 08 by 06; 114 and 013 are of
        // different suits.
        assertTrue(card(game, "18").isFollowedBy(card(game, "16")));
        assertTrue(card(game, "08").isFollowedBy(card(game, "06")));
        assertFalse(card(game, "114").isFollowedBy(card(game, "013")));
        // At level 14, 014 is a level card of kind 4 and is followed by the trump 113, while 17
        // now runs straight to 16.
        game.levels[0] = 14;
        assertTrue(card(game, "014").isFollowedBy(card(game, "113")));
        assertTrue(card(game, "17").isFollowedBy(card(game, "16")));
        assertEquals(4, card(game, "014").kind());
        // With trump index 4, the joker 40 is followed by the level card 114, 17 keeps its suit as
        // kind 1, and 114 ranks above 014.
        game.mainColor = 4;
        assertTrue(card(game, "40").isFollowedBy(card(game, "114")));
        assertEquals(1, card(game, "17").kind());
        assertTrue(card(game, "114").compareTo(card(game, "014")) > 0);
        assertTrue(card(game, "014").compareTo(card(game, "40")) < 0);
    }

    static TljHand hand(TractorGame game, String codes) {
        return new TljHand(GameScreen.split(codes, ';'), true, game);
    }

    @Test
    public void handPairsAndRuns() {
        TractorGame game = new TractorGame();
        game.bankerSeat = 0;
        game.levels[0] = 7;
        game.mainColor = 1;
        // At level 7, the pairs 05, 06 and 08 run together across the level rank, 010 stays a lone
        // pair, and 03 and 09 are singles.
        TljHand h = hand(game, "03;05;05;06;06;08;08;09;010;010;");
        assertEquals(4, h.pairCount);
        assertEquals(1, h.runs.size());
        assertEquals(3, ((CardGroup) h.runs.elementAt(0)).size());
        assertEquals(1, h.pairs.size());
        assertEquals(2, h.singles.size());
        // A mix of suits gives no runs, even though 13;13;14;14 alone would make one.
        h = hand(game, "13;13;14;14;03;03;04;04;05;05;");
        assertFalse(h.isUniform());
        assertEquals(0, h.runs.size());
        // Two runs, 03-04 and 012-014, with the three-pair run first.
        h = hand(game, "03;03;04;04;012;012;013;013;014;014;");
        assertEquals(2, h.runs.size());
        assertEquals(3, ((CardGroup) h.runs.elementAt(0)).size());
        // Three of a kind counts as one pair plus one single.
        h = hand(game, "05;05;05;");
        assertEquals(1, h.pairCount);
        assertEquals(1, h.singles.size());
        // The joker pair, the trump level pair and the plain level pair are all of type 4 and form
        // one run.
        h = hand(game, "07;07;17;17;40;40;");
        assertEquals(4, h.uniformType());
        assertEquals(1, h.runs.size());
    }
}
