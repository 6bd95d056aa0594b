// A plain stand-in for the game server, not a rebuilt one: the part every game's table shares.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

abstract class Table {
    static final Random RANDOM = new Random();
    final int seats;
    final int person;
    GameServer.Client client;
    /** True from a deal until its stage ends; a client entering then gets 25. */
    boolean inProgress;

    Table(int seats, int person) {
        this.seats = seats;
        this.person = person;
    }

    /** Deals a stage and sends 20. */
    abstract void deal(boolean firstStage);

    /** A game message from the person. */
    abstract void receive(Msg msg);

    /** The keys of 25 for the person, without the type. */
    abstract String state();

    final void send(String line) {
        if (client != null) {
            client.send(line);
        }
    }

    final String seatsLine() {
        StringBuilder ids = new StringBuilder();
        StringBuilder nicks = new StringBuilder();
        for (int i = 0; i < seats; i++) {
            ids.append(i == 0 ? "" : ",").append(100 + i);
            nicks.append(i == 0 ? "" : ",").append(i == person ? "我" : "电脑" + i);
        }
        return "12&myTurn=" + person + "&count=" + seats + "&ids=" + ids + "&nicks=" + nicks;
    }

    final int next(int seat) {
        return (seat + 1) % seats;
    }

    /** Shuffled codes: for each deck, suits 0..3 with ranks low..high, then the given jokers. */
    static List<String> deck(int decks, int low, int high, int... jokers) {
        List<String> cards = new ArrayList<String>();
        for (int d = 0; d < decks; d++) {
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = low; rank <= high; rank++) {
                    cards.add("" + suit + rank);
                }
            }
            for (int joker : jokers) {
                cards.add("" + joker);
            }
        }
        Collections.shuffle(cards, RANDOM);
        return cards;
    }

    static int suit(String code) {
        return code.charAt(0) - '0';
    }

    static int rank(String code) {
        return Integer.parseInt(code.substring(1));
    }

    /** Codes joined with ';' and a trailing ';'. */
    static String join(List<String> cards) {
        StringBuilder sb = new StringBuilder();
        for (String c : cards) {
            sb.append(c).append(';');
        }
        return sb.toString();
    }

    /** The codes of a ';'-joined list. */
    static List<String> parse(String list) {
        List<String> cards = new ArrayList<String>();
        if (list != null) {
            for (String c : list.split(";")) {
                if (c.length() > 0) {
                    cards.add(c);
                }
            }
        }
        return cards;
    }
}
