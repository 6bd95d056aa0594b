/*
 * Checks how PdkHand classifies and orders cards given as space-separated codes. hand() builds a
 * PdkHand from the codes, and compare() returns compareWith between two hands. The kind table
 * covers each pattern, the low straights and chains that start from 014 or 015, and mixes that fit
 * no pattern. The ordering table checks both directions of each pair.
 */
package game.pdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** PdkHand: every kind, the A-2 low straights and chains, compareWith, bombs. */
public class PdkHandTest {
    static PdkHand hand(String codes) {
        Vector cards = new Vector();
        for (String c : codes.split(" ")) {
            // Empty pieces are skipped, so "" gives an empty hand.
            if (!c.isEmpty()) {
                cards.addElement(c);
            }
        }
        return new PdkHand(cards, true);
    }

    static int compare(String a, String b) {
        return hand(a).compareWith(hand(b));
    }

    @Test
    public void pdkHand() {
        // Each row holds codes and the kind expected: the empty hand gives 100, four of a rank
        // 200, and any set that fits no pattern -1.
        Object[][] kinds = {{"", 100}, {"05", 0}, {"05 15", 1}, {"05 15 25", 2}, {"03 14 25 06 37", 3},
                {"03 14 25 06 37 08", 3}, {"05 15 06 16", 4}, {"05 15 06 16 07 17", 4}, {"05 15 25 09 19", 6},
                {"09 19 05 15 25", 6}, {"05 15 25 35 09", 6}, {"05 15 25 06 16 26", 7}, {"05 15 25 35", 200},
                {"014 015 33 04 05", 3}, {"015 33 04 05 06", 3}, {"014 114 015 115 33 13", 4},
                {"015 115 215 33 13 23", 7}, {"05 16", -1}, {"05 15 26", -1}, {"05 15 07 17", -1},
                {"03 14 25 06 38", -1}, {"05 15 25 06 16 27", -1}};
        for (Object[] k : kinds) {
            assertEquals((String) k[0], k[1], hand((String) k[0]).kind);
        }
        // Each row lists the higher hand first; a bomb beats both a straight and a single, and a
        // straight from 014 or 015 ranks below one that starts higher.
        String[][] higherLower = {{"09 19", "05 15"}, {"015", "014"}, {"06 16 26", "05 15 25"},
                {"33 04 05 06 07", "015 33 04 05 06"}, {"015 33 04 05 06", "014 015 33 04 05"},
                {"33 13 04 14 05 15", "014 114 015 115 33 13"}, {"06 16 26 05 15 25", "015 115 215 33 13 23"},
                {"08 18 28 03 13", "07 17 27 014 114"}, {"05 15 25 35", "04 15 26 37 08"}, {"05 15 25 35", "015"},
                {"06 16 26 36", "05 15 25 35"}};
        for (String[] p : higherLower) {
            assertTrue(p[0] + " > " + p[1], compare(p[0], p[1]) > 0);
            assertTrue(p[1] + " < " + p[0], compare(p[1], p[0]) < 0);
        }
        // Hands of different kinds or lengths compare as 0, and so do two empty hands.
        assertEquals(0, compare("04 15 26 37 08", "05 15 25 09 19"));
        assertEquals(0, compare("04 15 26 37 08", "04 15 26 37 08 09"));
        assertEquals(0, compare("05", "05 15"));
        assertEquals(0, compare("", ""));
    }
}
