/*
 * Checks DdzHand's type codes and its compareTo. Every hand is built fresh from a semicolon list
 * through GameScreen.split, always with true as the second argument.
 */
package game.ddz1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import common.GameScreen;

/** DdzHand's rules: the type codes and compareTo. */
public class DdzHandTest {
    static DdzHand hand(String codes) {
        return new DdzHand(GameScreen.split(codes, ';'), true);
    }

    static int type(String codes) {
        return hand(codes).type;
    }

    static int compare(String a, String b) {
        return hand(a).compareTo(hand(b));
    }

    @Test
    public void ddzHand() {
        // The type codes seen here: 100 for an empty hand, 0 to 10 for the shapes from single up
        // to four with two pairs, 200 for four alike, 400 for 40 with 41, and -1 for anything that
        // fits no shape.
        assertEquals(100, type(""));
        assertEquals(0, type("315;"));
        assertEquals(1, type("07;17;"));
        // 07 with 17 makes a pair, but 07 with 18 does not.
        assertEquals(-1, type("07;18;"));
        assertEquals(2, type("07;17;27;"));
        assertEquals(3, type("09;07;17;27;"));
        assertEquals(4, type("13;07;17;03;27;"));
        assertEquals(5, type("07;18;09;110;211;"));
        assertEquals(5, type("010;011;012;013;014;"));
        assertEquals(-1, type("011;012;013;014;015;")); // no 2 in a straight
        assertEquals(-1, type("36;37;38;39;40;"));
        assertEquals(6, type("35;15;36;16;37;17;"));
        assertEquals(7, type("35;15;25;36;16;26;"));
        assertEquals(8, type("35;15;25;36;16;26;09;311;")); // airplane with singles
        assertEquals(8, type("35;15;25;36;16;26;09;19;311;211;")); // with pairs
        assertEquals(-1, type("35;15;25;36;16;26;09;19;311;")); // kickers of both kinds
        assertEquals(-1, type("35;15;25;37;17;27;09;311;")); // triples not in a row
        // Four alike with two singles is type 9 and with two pairs type 10; the four alone is 200.
        assertEquals(9, type("08;18;28;38;03;315;"));
        assertEquals(10, type("08;18;28;38;03;13;015;315;"));
        assertEquals(200, type("08;18;28;38;"));
        assertEquals(400, type("41;40;"));
        assertEquals(-1, type("41;315;"));

        // compareTo gives 1 when the first hand wins, -1 when it loses, and 0 for equal singles
        // such as 37 and 07, or for two passes.
        assertEquals(1, compare("315;", "014;"));
        assertEquals(1, compare("41;", "40;"));
        assertEquals(1, compare("40;", "315;"));
        assertEquals(-1, compare("014;", "315;"));
        assertEquals(0, compare("37;", "07;"));
        assertEquals(0, compare("", ""));
        // Four alike beats a straight from either side, and 40 with 41 beats four alike from
        // either side.
        assertEquals(1, compare("03;13;23;33;", "07;18;09;110;211;"));
        assertEquals(-1, compare("07;18;09;110;211;", "03;13;23;33;"));
        assertEquals(1, compare("04;14;24;34;", "03;13;23;33;"));
        assertEquals(1, compare("40;41;", "04;14;24;34;"));
        assertEquals(-1, compare("04;14;24;34;", "40;41;"));
        // Different shapes without four alike give -1: a pair against a triple, and a full house
        // against a straight.
        assertEquals(-1, compare("07;17;", "07;17;27;"));
        assertEquals(-1, compare("13;07;17;03;27;", "07;18;09;110;211;"));
        // Airplanes compare on their triples alone: in the next case the kickers 014 and 015 do
        // not save the lower run of triples.
        assertEquals(1, compare("36;16;26;37;17;27;03;09;", "35;15;25;36;16;26;09;311;"));
        assertEquals(-1, compare("35;15;25;36;16;26;014;015;", "36;16;26;37;17;27;03;04;"));
        assertEquals(1, compare("36;16;26;37;17;27;03;13;09;19;", "35;15;25;36;16;26;04;14;011;111;"));
        // the same type in other lengths does not compare
        assertEquals(0, compare("07;18;09;110;211;312;", "03;14;05;16;27;"));
        assertEquals(0, compare("03;14;05;16;27;", "07;18;09;110;211;312;"));
        // An airplane with pairs against one with singles also gives 0.
        assertEquals(0, compare("36;16;26;37;17;27;03;13;09;19;", "35;15;25;36;16;26;09;311;"));
    }
}
