// A plain stand-in for the game server, not a rebuilt one: the 拱猪 table. It deals 13 cards to
// each of four seats, takes the person's reveal and plays, and plays the other seats as robots
// that reveal nothing and follow the led suit with their lowest card (else their lowest card).
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class GzhuTable extends Table {
    static final int PLAY_DELAY = 30;
    static final int REVEAL_DELAY = 30;
    /** The four cards that may be revealed: 红桃A, 黑桃Q, 方块J, 梅花10. */
    static final List<String> SPECIAL = Arrays.asList("114", "012", "311", "210");
    private final List<List<String>> hands = new ArrayList<List<String>>();
    private final List<List<String>> taken = new ArrayList<List<String>>();
    private final List<List<String>> revealed = new ArrayList<List<String>>();
    /** The cards of the trick in progress, in play order from the leader. */
    private final List<String> trick = new ArrayList<String>();
    /** Per suit: a trick led in that suit has ended. */
    private final boolean[] suitLed = new boolean[4];
    private boolean firstStage;
    private boolean revealing;
    private int leader;
    private int turn;
    private int tricks;
    private int nextLeader = -1;
    private long turnStart;

    GzhuTable(int person) {
        super(4, person);
    }

    void deal(boolean first) {
        List<String> deck = deck(1, 2, 14);
        hands.clear();
        taken.clear();
        revealed.clear();
        for (int s = 0; s < seats; s++) {
            hands.add(new ArrayList<String>(deck.subList(s * 13, s * 13 + 13)));
            taken.add(new ArrayList<String>());
            revealed.add(new ArrayList<String>());
        }
        firstStage = first;
        // The first stage opens with the holder of 梅花2, later ones with the last taker of 黑桃Q.
        leader = first || nextLeader < 0 ? holder("22") : nextLeader;
        turn = leader;
        trick.clear();
        Arrays.fill(suitLed, false);
        tricks = 0;
        revealing = true;
        inProgress = true;
        turnStart = System.currentTimeMillis();
        send("20&myTurn=" + person + "&ChuPaiMaxDelay=" + PLAY_DELAY + "&LiangPaiMaxDelay=" + REVEAL_DELAY
                + "&PaiList=" + join(hands.get(person)) + "&zhuang=" + leader + "&isFirstStage=" + (first ? 1 : 0));
    }

    void receive(Msg msg) {
        if (msg.type == 103 && revealing) {
            for (String c : parse(msg.get("cards"))) {
                if (SPECIAL.contains(c) && hands.get(person).contains(c) && !revealed.get(person).contains(c)) {
                    revealed.get(person).add(c);
                }
            }
            revealing = false;
            for (int s = 0; s < seats; s++) {
                send("103&idx=" + s + "&cards=" + join(revealed.get(s)) + "&over=0");
            }
            send("103&cards=&over=1"); // the screen reads cards before over
            turnStart = System.currentTimeMillis();
            robots();
        } else if (msg.type == 102 && !revealing && inProgress && turn == person
                && hands.get(person).contains(msg.get("cards"))) {
            play(person, msg.get("cards"));
            robots();
        }
    }

    private void robots() {
        while (inProgress && turn != person) {
            play(turn, choose(hands.get(turn)));
        }
    }

    /** A robot's card: 梅花2 to open the first stage, else the lowest of the led suit, else the lowest. */
    private String choose(List<String> hand) {
        if (trick.isEmpty() && firstStage && tricks == 0) {
            return "22";
        }
        List<String> pick = new ArrayList<String>();
        for (String c : hand) {
            if (!trick.isEmpty() && suit(c) == suit(trick.get(0))) {
                pick.add(c);
            }
        }
        if (pick.isEmpty()) {
            pick = hand;
        }
        String best = pick.get(0);
        for (String c : pick) {
            if (rank(c) < rank(best) || rank(c) == rank(best) && suit(c) < suit(best)) {
                best = c;
            }
        }
        return best;
    }

    private void play(int seat, String card) {
        hands.get(seat).remove(card);
        trick.add(card);
        String line = "102&idx=" + seat + "&cards=" + card;
        turnStart = System.currentTimeMillis();
        if (trick.size() < seats) {
            turn = next(seat);
            send(line + "&isTrackEnd=0&isStageEnd=0");
            return;
        }
        // The highest card of the led suit takes the trick and its score cards.
        int suit = suit(trick.get(0));
        int win = 0;
        for (int i = 1; i < trick.size(); i++) {
            if (suit(trick.get(i)) == suit && rank(trick.get(i)) > rank(trick.get(win))) {
                win = i;
            }
        }
        int winner = (leader + win) % seats;
        for (String c : trick) {
            if (suit(c) == 1 || SPECIAL.contains(c)) {
                taken.get(winner).add(c);
            }
        }
        suitLed[suit] = true;
        trick.clear();
        tricks++;
        leader = winner;
        turn = winner;
        line += "&isTrackEnd=1&isStageEnd=" + (tricks == 13 ? 1 : 0) + "&firstsite=" + winner;
        if (tricks < 13) {
            send(line);
            return;
        }
        inProgress = false;
        for (int s = 0; s < seats; s++) {
            line += "&score" + s + "=" + score(s);
            if (taken.get(s).contains("012")) {
                nextLeader = s;
            }
        }
        send(line);
    }

    /**
     * A plain reading of the score cards the screen collects: hearts A -50, K -40, Q -30, J -20,
     * 10 to 5 -10 each, 4 to 2 nothing, all thirteen hearts +200 instead; 黑桃Q -100; 方块J +100;
     * 梅花10 doubles the rest, or is +50 alone. A revealed card counts double (梅花10: four times).
     */
    private int score(int seat) {
        List<String> cards = taken.get(seat);
        int hearts = 0;
        int heartCount = 0;
        for (String c : cards) {
            if (suit(c) == 1) {
                int r = rank(c);
                hearts -= r == 14 ? 50 : r >= 11 ? (r - 9) * 10 : r >= 5 ? 10 : 0;
                heartCount++;
            }
        }
        int total = (heartCount == 13 ? -hearts : hearts) * times("114");
        if (cards.contains("012")) {
            total -= 100 * times("012");
        }
        if (cards.contains("311")) {
            total += 100 * times("311");
        }
        if (cards.contains("210")) {
            total = cards.size() == 1 ? 50 * times("210") : total * 2 * times("210");
        }
        return total;
    }

    private int times(String card) {
        for (List<String> r : revealed) {
            if (r.contains(card)) {
                return 2;
            }
        }
        return 1;
    }

    private int holder(String card) {
        for (int s = 0; s < seats; s++) {
            if (hands.get(s).contains(card)) {
                return s;
            }
        }
        return 0;
    }

    String state() {
        List<String> hand = hands.get(person);
        StringBuilder sb = new StringBuilder();
        sb.append("myTurn=").append(person).append("&isFirstStage=").append(firstStage ? 1 : 0);
        sb.append("&FirstSite=").append(leader).append("&CurClientState=").append(revealing ? 103 : 102);
        sb.append("&CurwhosTurn=").append(turn);
        sb.append("&CurwhosTurnUseTime=").append((System.currentTimeMillis() - turnStart) / 1000);
        sb.append("&myCardsCount=").append(hand.size()).append("&myCards=").append(join(hand));
        sb.append("&currTricksCount=").append(trick.size()).append("&currTricks=");
        for (String c : trick) {
            sb.append(c).append(";,");
        }
        for (int s = 0; s < seats; s++) {
            sb.append("&LiangPaiList").append(s).append('=').append(join(revealed.get(s)));
            sb.append("&Fen_info").append(s).append('=').append(join(taken.get(s)).replace(';', ','));
        }
        for (int suit = 0; suit < 4; suit++) {
            boolean shown = false;
            for (List<String> r : revealed) {
                for (String c : r) {
                    shown |= suit(c) == suit;
                }
            }
            sb.append("&Chu_ARR").append(suit).append('=').append(suitLed[suit] ? 1 : 0);
            sb.append("&haveLiangPai").append(suit).append('=').append(shown ? 1 : 0);
        }
        return sb.toString();
    }
}
