/*
 * Checks CardRules on hands written as space-separated card codes. v turns such a string into a
 * Vector of Card, and beats asks whether the first hand beats the second. The test goes through
 * legal and illegal shapes, the order among five-card shapes, higher against lower within a shape,
 * and mismatched sizes.
 */
package game.cards;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** CardRules: the shapes, isValidHand, isBeating within and across shapes, the low straights. */
public class CardRulesTest {
    /**
     * Empty pieces are skipped, so "" gives an empty hand, which the valid list expects
     * isValidHand to accept.
     */
    static Vector v(String codes) {
        Vector cards = new Vector();
        for (String c : codes.split(" ")) {
            if (!c.isEmpty()) {
                cards.addElement(new Card(c));
            }
        }
        return cards;
    }

    static boolean beats(String a, String b) {
        return CardRules.getInstance().isBeating(v(a), v(b));
    }

    @Test
    public void cardRules() {
        String[] valid = {"", "05", "05 15", "05 15 25", "05 15 25 35", "05 15 25 35 09", "05 15 25 09 19",
                "03 05 07 09 011", "33 14 05 06 27", "010 111 212 313 014", "33 04 15 014 215", "33 04 15 06 215"};
        String[] invalid = {"05 16", "05 15 26", "05 15 25 36", "011 112 213 014 315", "03 15 27 09 011",
                "33 34 35 36 37 38"};
        for (String s : valid) {
            assertEquals(s, true, CardRules.getInstance().isValidHand(v(s)));
        }
        for (String s : invalid) {
            assertEquals(s, false, CardRules.getInstance().isValidHand(v(s)));
        }
        // straight flush, four with one, full house, flush, straight: each beats the ones after it
        String[] shapes = {"33 34 35 36 37", "09 19 29 39 04", "08 18 28 03 13", "03 05 07 09 011", "13 24 35 06 37"};
        // Every ordered pair of shapes is checked. Only an earlier shape beats a later one, and
        // when i equals j the expectation is false, so a hand does not beat itself.
        for (int i = 0; i < shapes.length; i++) {
            for (int j = 0; j < shapes.length; j++) {
                assertEquals(shapes[i] + " > " + shapes[j], i < j, beats(shapes[i], shapes[j]));
            }
        }
        String[][] higherLower = {{"015", "115"}, {"014", "313"}, {"05 15", "25 35"}, {"06 16 26", "05 15 25"},
                {"06 16 26 36", "05 15 25 35"}, {"09 19 29 03 13", "08 18 28 014 114"}, {"04 15 26 37 08", "13 24 35 06 37"},
                {"010 111 212 313 014", "09 110 211 312 013"}, {"13 24 35 06 37", "33 04 15 06 215"},
                {"33 04 15 06 215", "33 04 15 014 215"}, {"33 35 37 39 313", "03 05 07 09 012"}};
        // Checks both directions, so each pair must be strictly ordered.
        for (String[] p : higherLower) {
            assertEquals(p[0] + " > " + p[1], true, beats(p[0], p[1]));
            assertEquals(p[1] + " > " + p[0], false, beats(p[1], p[0]));
        }
        // Hands of different sizes: a two-card hand does not beat a single card.
        assertEquals(false, beats("05 15", "06"));
    }
}
