// A plain stand-in for the game server, not a rebuilt one: a 斗地主 table of three seats, 17 cards
// each and 3 bottom cards. Robots pass when bidding, lead their lowest single and otherwise pass.
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class DdzTable extends Table {
    private final List<List<String>> hands = new ArrayList<List<String>>();
    private List<String> bottom = new ArrayList<String>();
    /** 101 bidding, 102 play, 0 between stages. */
    private int phase;
    private int bidder;
    private int bids;
    private int highBid;
    private int highSeat;
    private int dealer;
    private int turn;
    private int leader;
    private int lastPlayer;
    private int passes;
    private int bombs;
    private long turnStart;
    /** The plays of the current trick from its leader on, "" for a pass. */
    private final List<String> trick = new ArrayList<String>();

    DdzTable(int person) {
        super(3, person);
    }

    /** Jokers above the 2: 40 ranks 16, 41 ranks 17. */
    static int value(String code) {
        return suit(code) == 4 ? 16 + rank(code) : rank(code);
    }

    void deal(boolean firstStage) {
        List<String> deck = deck(1, 3, 15, 40, 41);
        hands.clear();
        for (int s = 0; s < seats; s++) {
            List<String> hand = new ArrayList<String>(deck.subList(s * 17, s * 17 + 17));
            sort(hand);
            hands.add(hand);
        }
        bottom = new ArrayList<String>(deck.subList(51, 54));
        phase = 101;
        inProgress = true;
        bidder = RANDOM.nextInt(seats);
        bids = 0;
        highBid = -1;
        highSeat = -1;
        bombs = 0;
        trick.clear();
        turnStart = System.currentTimeMillis();
        send("20&myTurn=" + person + "&ChuPaiMaxDelay=30&JiaoPaiMaxDelay=15&JiaoFenPlayerIdx=" + bidder
                + "&PaiList=" + join(hands.get(person)));
        robots();
    }

    private static void sort(List<String> hand) {
        Collections.sort(hand, new Comparator<String>() {
            public int compare(String a, String b) {
                return value(a) - value(b);
            }
        });
    }

    void receive(Msg msg) {
        if (msg.type == 615 && phase == 101 && bidder == person) {
            bid(person, msg.getInt("JiaoFenValueIdx"));
        } else if (msg.type == 616 && phase == 102 && turn == person) {
            List<String> cards = parse(msg.get("cards"));
            if (!hands.get(person).containsAll(cards)) {
                return;
            }
            play(person, cards);
        } else {
            return;
        }
        robots();
    }

    /** The robots act until it is the person's turn or the stage is over. */
    private void robots() {
        while (phase == 101 && bidder != person) {
            bid(bidder, 3);
        }
        while (phase == 102 && turn != person) {
            List<String> cards = new ArrayList<String>();
            if (trick.isEmpty()) {
                cards.add(hands.get(turn).get(0));
            }
            play(turn, cards);
        }
    }

    private void bid(int seat, int value) {
        bids++;
        if (value < 3 && value > highBid) {
            highBid = value;
            highSeat = seat;
        }
        boolean over = value == 2 || bids == seats;
        String line = "615&idx=" + seat + "&JiaoFenValueIdx=" + value + "&FinnishJiaoFen=" + (over ? 1 : 0);
        turnStart = System.currentTimeMillis();
        if (!over) {
            bidder = next(seat);
            send(line);
            return;
        }
        if (highSeat < 0) {
            send(line + "&ZhuangJia_Idx=-1");
            deal(false);
            return;
        }
        dealer = highSeat;
        hands.get(dealer).addAll(bottom);
        sort(hands.get(dealer));
        phase = 102;
        turn = dealer;
        leader = dealer;
        send(line + "&ZhuangJia_Idx=" + dealer + "&DiPaiList=" + join(bottom));
    }

    private void play(int seat, List<String> cards) {
        hands.get(seat).removeAll(cards);
        trick.add(join(cards));
        if (cards.isEmpty()) {
            passes++;
        } else {
            lastPlayer = seat;
            passes = 0;
            if (cards.size() == 4 && value(cards.get(0)) == value(cards.get(3))
                    || cards.size() == 2 && suit(cards.get(0)) == 4 && suit(cards.get(1)) == 4) {
                bombs++;
            }
        }
        String line = "616&idx=" + seat + "&cards=" + join(cards);
        turnStart = System.currentTimeMillis();
        if (hands.get(seat).isEmpty()) {
            phase = 0;
            inProgress = false;
            // The bid's points, doubled by each bomb or rocket; the dealer wins or pays twice.
            int points = (highBid + 1) << bombs;
            StringBuilder scores = new StringBuilder();
            for (int s = 0; s < seats; s++) {
                int score = (s == dealer ? 2 * points : -points) * (seat == dealer ? 1 : -1);
                scores.append("&score").append(s).append('=').append(score);
            }
            send(line + "&isTrackEnd=0&isStageEnd=1" + scores);
        } else if (passes == 2) {
            trick.clear();
            passes = 0;
            turn = lastPlayer;
            leader = lastPlayer;
            send(line + "&isTrackEnd=1&isStageEnd=0&firstsite=" + lastPlayer);
        } else {
            turn = next(seat);
            send(line + "&isTrackEnd=0&isStageEnd=0");
        }
    }

    String state() {
        boolean bidding = phase == 101;
        StringBuilder sb = new StringBuilder();
        sb.append("FirstSite=").append(bidding ? -1 : leader);
        sb.append("&ZhuangJia_Idx=").append(bidding ? highSeat : dealer);
        sb.append("&CurClientState=").append(phase);
        sb.append("&CurwhosTurn=").append(bidding ? bidder : turn);
        sb.append("&CurwhosTurnUseTime=").append((System.currentTimeMillis() - turnStart) / 1000);
        sb.append("&DiPaiList=").append(bidding ? "" : join(bottom));
        sb.append("&JiaoFenPlayerIdx=").append(bidding ? bidder : -1);
        sb.append("&JiaoFenValueIdx=").append(highBid);
        sb.append("&myTurn=").append(person);
        sb.append("&myCardsCount=").append(hands.get(person).size());
        sb.append("&myCards=").append(join(hands.get(person)));
        sb.append("&currTricksCount=").append(trick.size());
        sb.append("&currTricks=");
        for (int i = 0; i < trick.size(); i++) {
            // A pass is sent as ";", so that the client's split keeps it as an empty hand.
            sb.append(i == 0 ? "" : ",").append(trick.get(i).length() == 0 ? ";" : trick.get(i));
        }
        for (int s = 0; s < seats; s++) {
            sb.append("&CardsCountInHand").append(s).append('=').append(hands.get(s).size());
        }
        return sb.toString();
    }
}
