// A plain stand-in for the game server, not a rebuilt one: the table of cards (锄大地) and pdk
// (跑得快), 4 seats of 13 cards. Robots lead their lowest single and otherwise pass. It does not
// judge the person's plays (the client does): it takes the cards played from the hand.
package stub;

import java.util.ArrayList;
import java.util.List;

final class CardsTable extends Table {
    static final int DELAY = 30;
    private final List<List<String>> hands = new ArrayList<List<String>>();
    /** The groups of the current trick in turn order from the leader, a pass as an empty list. */
    private final List<List<String>> trick = new ArrayList<List<String>>();
    private boolean firstStage;
    private int zhuang;
    private int leader;
    private int turn;
    private int lastPlayer;
    private int passes;
    private int winner = -1;
    private long turnStart;

    CardsTable(int person) {
        super(4, person);
    }

    void deal(boolean first) {
        firstStage = first || winner < 0;
        List<String> deck = deck(1, 3, 15);
        hands.clear();
        for (int s = 0; s < seats; s++) {
            hands.add(new ArrayList<String>(deck.subList(13 * s, 13 * s + 13)));
            if (firstStage && hands.get(s).contains("33")) {
                zhuang = s;
            }
        }
        if (!firstStage) {
            zhuang = winner;
        }
        leader = zhuang;
        trick.clear();
        passes = 0;
        inProgress = true;
        send("20&myTurn=" + person + "&ChuPaiMaxDelay=" + DELAY + "&PaiList=" + join(hands.get(person))
                + "&zhuang=" + zhuang + "&isFirstStage=" + (firstStage ? 1 : 0));
        turnTo(zhuang);
        robots();
    }

    void receive(Msg msg) {
        List<String> cards = parse(msg.get("cards"));
        if (msg.type != 616 || !inProgress || turn != person || !hands.get(person).containsAll(cards)) {
            return;
        }
        play(person, cards);
        robots();
    }

    /** Robot seats play until the person's turn: the lowest single when leading, else a pass. */
    private void robots() {
        while (inProgress && turn != person) {
            List<String> cards = new ArrayList<String>();
            if (trick.isEmpty()) {
                cards.add(lowest(hands.get(turn)));
            }
            play(turn, cards);
        }
    }

    /** Lowest by rank, then by suit (suit 3 lowest). */
    private static String lowest(List<String> hand) {
        String low = hand.get(0);
        for (String c : hand) {
            if (rank(c) * 4 - suit(c) < rank(low) * 4 - suit(low)) {
                low = c;
            }
        }
        return low;
    }

    /** Takes the cards from the seat's hand and sends 616: three passes after a play end the trick. */
    private void play(int seat, List<String> cards) {
        hands.get(seat).removeAll(cards);
        trick.add(cards);
        if (cards.isEmpty()) {
            passes++;
        } else {
            lastPlayer = seat;
            passes = 0;
        }
        boolean stageEnd = hands.get(seat).isEmpty();
        boolean trackEnd = !stageEnd && passes == 3;
        StringBuilder line = new StringBuilder("616&idx=" + seat + "&cards=" + join(cards) + "&isTrackEnd="
                + (trackEnd ? 1 : 0) + "&isStageEnd=" + (stageEnd ? 1 : 0));
        if (trackEnd) {
            line.append("&firstsite=").append(lastPlayer);
            trick.clear();
            passes = 0;
            leader = lastPlayer;
            turnTo(lastPlayer);
        } else if (stageEnd) {
            // Each loser pays a point a card left, the winner takes them.
            int total = 0;
            for (int s = 0; s < seats; s++) {
                total += hands.get(s).size();
            }
            for (int s = 0; s < seats; s++) {
                line.append("&score").append(s).append('=').append(s == seat ? total : -hands.get(s).size());
            }
            winner = seat;
            inProgress = false;
        } else {
            turnTo(next(seat));
        }
        send(line.toString());
    }

    private void turnTo(int seat) {
        turn = seat;
        turnStart = System.currentTimeMillis();
    }

    /** A pass in currTricks is ";" (an empty list would vanish between the commas). */
    String state() {
        StringBuilder tricks = new StringBuilder();
        for (List<String> group : trick) {
            tricks.append(tricks.length() == 0 ? "" : ",").append(group.isEmpty() ? ";" : join(group));
        }
        StringBuilder line = new StringBuilder("FirstSite=" + leader + "&ZhuangJia_Idx=" + zhuang
                + "&CurClientState=102&CurwhosTurn=" + turn + "&isFirstStage=" + (firstStage ? 1 : 0)
                + "&CurwhosTurnUseTime=" + (System.currentTimeMillis() - turnStart) / 1000 + "&myTurn=" + person
                + "&myCardsCount=" + hands.get(person).size() + "&myCards=" + join(hands.get(person))
                + "&currTricksCount=" + trick.size() + "&currTricks=" + tricks);
        for (int s = 0; s < seats; s++) {
            line.append("&CardsCountInHand").append(s).append('=').append(hands.get(s).size());
        }
        return line.toString();
    }
}
