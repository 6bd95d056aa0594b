package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HallTest {
    @Test
    public void enteringAGameShowsTheWaitingScreenThenSeatsAndDeal() throws Exception {
        Harness h = Harness.enter("cards");
        assertEquals(-2, GameScreen.clientState);
        assertTrue(Harness.screen() instanceof game.cards.PlayScreen);
        h.send("12&myTurn=1&count=4&ids=7,8,-1,9&nicks=a,b,c,d");
        Harness.until(() -> GameScreen.seatIds[3] == 9);
        assertEquals(1, GameScreen.mySeat);
        h.send("20&myTurn=1&ChuPaiMaxDelay=30&PaiList=33;34;35;36;37;38;39;310;311;312;313;314;315;&zhuang=1&isFirstStage=1");
        Harness.until(() -> GameScreen.clientState == 102);
        assertEquals(13, ((game.cards.PlayScreen) Harness.screen()).myCards.size());
    }
}
