// A plain stand-in for the game server, not a rebuilt one: a 拖拉机 table of four seats (teams
// seat % 2), two decks, 25 cards to each seat and 8 bottom cards; the robots never declare, a robot
// banker discards its 8 lowest cards, robots lead their lowest single and follow with the same count
// of the led kind (then any).
package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TractorTable extends Table {
    static final int PLAY_DELAY = 30;
    static final int DISCARD_DELAY = 40;
    static final int DECLARE_DELAY = 30;
    final List<List<String>> hands = new ArrayList<List<String>>();
    final List<String> bottom = new ArrayList<String>();
    final String[] trick = new String[4];
    final int[] levels = {2, 2};
    /** 100 deal and declare, 101 the banker's discard, 102 play. */
    int state;
    int banker = -1;
    int zhu = -1;
    int declarer = -1;
    String declared = "";
    boolean discarded;
    int leader;
    int turn;
    int score;
    long since;

    TractorTable(int person) {
        super(4, person);
    }

    void deal(boolean firstStage) {
        List<String> cards = deck(2, 2, 14, 40, 41);
        hands.clear();
        for (int s = 0; s < seats; s++) {
            hands.add(new ArrayList<String>(cards.subList(s * 25, s * 25 + 25)));
        }
        bottom.clear();
        bottom.addAll(cards.subList(100, 108));
        if (firstStage) {
            banker = -1;
            levels[0] = levels[1] = 2;
        }
        state = 100;
        zhu = -1;
        declarer = -1;
        declared = "";
        discarded = false;
        score = 0;
        clearTrick();
        inProgress = true;
        since = System.currentTimeMillis();
        send("20&myTurn=" + person + "&ChuPaiMaxDelay=" + PLAY_DELAY + "&DianDiMaxDelay=" + DISCARD_DELAY
                + "&ShowPaiMaxDelay=" + DECLARE_DELAY + "&level0=" + levels[0] + "&level1=" + levels[1]
                + "&zhuang=" + banker + "&myPai=" + join(hands.get(person)));
    }

    void receive(Msg msg) {
        if (msg.type == 113 && state == 100) {
            declarer = person;
            declared = msg.get("cards");
            send("113&idx=" + person + "&cards=" + declared);
        } else if (msg.type == 114 && state == 100) {
            settle();
        } else if (msg.type == 115 && state == 101 && banker == person && !discarded) {
            List<String> cards = parse(msg.get("cards"));
            if (cards.size() != 8 || !takeFrom(hands.get(person), cards)) {
                System.out.println("refused: not 8 cards of the hand");
                return;
            }
            discard(cards);
        } else if (msg.type == 116 && state == 102 && turn == person) {
            List<String> cards = parse(msg.get("cards"));
            int lead = trick[leader] == null ? -1 : parse(trick[leader]).size();
            if (cards.isEmpty() || lead >= 0 && cards.size() != lead || !takeFrom(hands.get(person), cards)) {
                System.out.println("refused: not a play of the hand");
                return;
            }
            play(person, cards);
            robots();
        }
    }

    /** After the person's ready: the banker, the trump kind, 114; a robot banker discards at once. */
    void settle() {
        if (banker < 0) {
            banker = declarer >= 0 ? declarer : person;
        }
        zhu = declared.length() == 0 ? 4 : suit(declared);
        state = 101;
        turn = banker;
        leader = banker;
        since = System.currentTimeMillis();
        send("114&zhu=" + zhu + "&zhuang=" + banker + "&DiPai=" + join(bottom));
        hands.get(banker).addAll(bottom);
        if (banker != person) {
            List<String> hand = sorted(hands.get(banker));
            List<String> lowest = new ArrayList<String>(hand.subList(0, 8));
            takeFrom(hands.get(banker), lowest);
            discard(lowest);
        }
    }

    void discard(List<String> cards) {
        bottom.clear();
        bottom.addAll(cards);
        discarded = true;
        state = 102;
        send("115&cards=" + join(cards));
        robots();
    }

    /** Robots play until it is the person's turn or the stage is over. */
    void robots() {
        while (state == 102 && turn != person) {
            List<String> hand = sorted(hands.get(turn));
            List<String> cards = new ArrayList<String>();
            if (trick[leader] == null) {
                cards.add(hand.get(0));
            } else {
                List<String> led = parse(trick[leader]);
                int kind = kind(led.get(0));
                for (String c : hand) {
                    if (kind(c) == kind && cards.size() < led.size()) {
                        cards.add(c);
                    }
                }
                for (String c : hand) {
                    if (kind(c) != kind && cards.size() < led.size()) {
                        cards.add(c);
                    }
                }
            }
            takeFrom(hands.get(turn), cards);
            play(turn, sorted(cards));
        }
        since = System.currentTimeMillis();
    }

    void play(int seat, List<String> cards) {
        trick[seat] = join(cards);
        String line = "116&idx=" + seat + "&count=" + cards.size() + "&cards=" + trick[seat];
        if (trick[next(seat)] == null) {
            turn = next(seat);
            send(line + "&isTrack=0");
            return;
        }
        // Four plays: the highest card takes the trick (trump over the led kind over the rest).
        int led = kind(parse(trick[leader]).get(0));
        int winner = leader;
        int best = -1;
        int points = 0;
        for (int i = 0, s = leader; i < seats; i++, s = next(s)) {
            for (String c : parse(trick[s])) {
                int strength = (kind(c) == 4 ? 2000 : kind(c) == led ? 1000 : 0) + value(c);
                if (strength > best) {
                    best = strength;
                    winner = s;
                }
                points += points(c);
            }
        }
        if (winner % 2 != banker % 2) {
            score += points;
        }
        leader = winner;
        turn = winner;
        send(line + "&isTrack=1&firstsite=" + winner + "&score=" + score);
        if (hands.get(person).isEmpty()) {
            end(winner, cards.size());
            return;
        }
        clearTrick();
    }

    /** All hands are empty: the bottom goes to the others when they took the last trick, then 119. */
    void end(int last, int count) {
        int bottomPoints = 0;
        for (String c : bottom) {
            bottomPoints += points(c);
        }
        boolean koudi = last % 2 != banker % 2;
        int scale = 2 * count;
        int tableScore = score;
        if (koudi) {
            score += bottomPoints * scale;
        }
        int team = banker % 2;
        if (score >= 80) {
            banker = next(banker);
        } else {
            levels[team] = Math.min(14, levels[team] + 1);
        }
        StringBuilder line = new StringBuilder("119&score=" + score + "&level0=" + levels[0] + "&level1="
                + levels[1] + "&zhuang=" + banker + "&koudi=" + (koudi ? 1 : 0) + "&tss=" + tableScore + "&df="
                + bottomPoints + "&ds=" + scale);
        for (int s = 0; s < seats; s++) {
            line.append("&score").append(s).append('=').append(s % 2 == team ? 0 : score);
        }
        state = 0;
        inProgress = false;
        send(line.toString());
    }

    String state() {
        List<String> mine = sorted(hands.get(person));
        boolean showBottom = discarded || banker == person && state == 101;
        StringBuilder sb = new StringBuilder();
        sb.append("FirstSite=").append(state == 102 ? leader : -1);
        sb.append("&ZhuangJia_Idx=").append(banker);
        sb.append("&CurClientState=").append(state);
        sb.append("&CurwhosTurn=").append(state == 100 ? -1 : turn);
        // The time used, at most the phase's whole time (the stand-in never plays for the person).
        int delay = state == 100 ? DECLARE_DELAY : state == 101 ? DISCARD_DELAY : PLAY_DELAY;
        sb.append("&CurwhosTurnUseTime=").append(Math.min(delay, (System.currentTimeMillis() - since) / 1000));
        sb.append("&ChuPaiMaxDelay=").append(PLAY_DELAY);
        sb.append("&ShowPaiMaxDelay=").append(DECLARE_DELAY);
        sb.append("&DianDiMaxDelay=").append(DISCARD_DELAY);
        sb.append("&ZhuangJiaHasDianDi=").append(discarded ? 1 : 0);
        sb.append("&KouDi=0&taiShangScore=").append(score);
        sb.append("&DiPaiFenShu=0&DiScale=0&TotalScore=").append(score);
        sb.append("&Main_Color_Idx=").append(zhu);
        sb.append("&CurrLevel0=").append(levels[0]);
        sb.append("&CurrLevel1=").append(levels[1]);
        sb.append("&LiangPaiList=").append(declared);
        sb.append("&LiangPaiPlayerIdx=").append(declarer);
        sb.append("&UnderCardsCount=").append(showBottom ? bottom.size() : 0);
        sb.append("&UnderCards=").append(showBottom ? join(bottom) : "");
        sb.append("&myTurn=").append(person);
        sb.append("&myCardsCount=").append(mine.size());
        sb.append("&myCards=").append(join(mine));
        for (int s = 0; s < seats; s++) {
            sb.append("&currTricks").append(s).append('=').append(trick[s] == null ? "" : trick[s]);
        }
        return sb.toString();
    }

    void clearTrick() {
        for (int s = 0; s < seats; s++) {
            trick[s] = null;
        }
    }

    /** Removes the cards from the hand when it holds them all. */
    static boolean takeFrom(List<String> hand, List<String> cards) {
        List<String> rest = new ArrayList<String>(hand);
        for (String c : cards) {
            if (!rest.remove(c)) {
                return false;
            }
        }
        hand.clear();
        hand.addAll(rest);
        return true;
    }

    int level() {
        return banker < 0 ? 2 : levels[banker % 2];
    }

    boolean trump(String c) {
        return suit(c) == 4 || rank(c) == level() || suit(c) == zhu;
    }

    /** The trump kind is 4, other cards their suit. */
    int kind(String c) {
        return trump(c) ? 4 : suit(c);
    }

    /** Within a kind: big joker, small joker, the trump-suit level card, other level cards, then rank. */
    int value(String c) {
        if (suit(c) == 4) {
            return 100 + rank(c);
        } else if (rank(c) == level()) {
            return suit(c) == zhu ? 99 : 98;
        }
        return rank(c);
    }

    static int points(String c) {
        int r = suit(c) == 4 ? 0 : rank(c);
        return r == 5 ? 5 : r == 10 || r == 13 ? 10 : 0;
    }

    /** Lowest first: non-trumps by rank, then trumps. */
    List<String> sorted(List<String> cards) {
        List<String> copy = new ArrayList<String>(cards);
        copy.sort(new Comparator<String>() {
            public int compare(String a, String b) {
                int ka = (trump(a) ? 1000 : 0) + value(a) * 10 + suit(a);
                int kb = (trump(b) ? 1000 : 0) + value(b) * 10 + suit(b);
                return ka - kb;
            }
        });
        return copy;
    }
}
