/*
 * Judges hands of Card objects: whether a vector of cards forms a valid hand, and whether one hand
 * beats another of the same size. Every test first sorts the vector into ascending rank order with
 * a selection sort, then reads cards at fixed positions, so each position check relies on that
 * order. The sort works in place, so the vectors passed in come back reordered. isBeating compares
 * singles, pairs, triples and four of a rank by their top card, and ranks five-card hands by
 * category before key card. getInstance hands out one shared instance.
 */
package game.cards;

import java.util.Vector;

public final class CardRules
{
    /**
     * Shared instance, created on the first getInstance call and returned by each later call.
     */
    private static CardRules instance;
    
    private CardRules()
    {
        
    }
    
    static final CardRules getInstance()
    {
        if (CardRules.instance == null) {
            CardRules.instance = new CardRules();
        }
        return CardRules.instance;
    }
    
    /**
     * Selection sort into ascending order by compareRank: each pass finds the lowest remaining
     * card and swaps it into place i. Within one rank the higher suit index comes first, so the
     * pair {7 of suit 0, 7 of suit 2} sorts to [suit 2, suit 0].
     */
    final void sort(final Vector vector) {
        for (int i = 0; i < vector.size() - 1; ++i) {
            int index1 = i;
            for (int j = i + 1; j < vector.size(); ++j) {
                if (((Card)vector.elementAt(index1)).compareRank((Card)vector.elementAt(j)) > 0) {
                    index1 = j;
                }
            }
            if (index1 != i) {
                final Card card = (Card)vector.elementAt(i);
                vector.setElementAt(vector.elementAt(index1), i);
                vector.setElementAt(card, index1);
            }
        }
    }
    
    public final boolean isBeating(final Vector vector, final Vector vector2)
    {
        // Hands of different sizes never beat each other, whatever their cards.
        if (vector.size() != vector2.size()) {
            return false;
        }
        // Both vectors are sorted in place so the highest card sits at the last index, which the
        // cases below read.
        this.sort(vector);
        this.sort(vector2);
        switch (vector.size()) {
            case 1:
            {
                if (((Card)vector.elementAt(0)).compareRank((Card)vector2.elementAt(0)) > 0) {
                    return true;
                }
                return false;
            }
            case 2:
            {
                // The top cards decide. For {7 suit 0, 7 suit 2} against {7 suit 1, 7 suit 3}, the
                // tops are suit 0 and suit 1, and compareRank gives 1 - 0 = 1, so the first pair
                // wins.
                if (((Card)vector.elementAt(1)).compareRank((Card)vector2.elementAt(1)) > 0 && this.isPair(vector)) {
                    return true;
                }
                return false;
            }
            case 3:
            {
                // Triples follow the same rule: the highest card of each hand is compared, and the
                // first hand must be three of a rank.
                if (((Card)vector.elementAt(2)).compareRank((Card)vector2.elementAt(2)) > 0 && this.isTriple(vector)) {
                    return true;
                }
                return false;
            }
            case 4:
            {
                // Four of a rank follows the same rule, and the first hand must be four equal
                // ranks.
                if (((Card)vector.elementAt(3)).compareRank((Card)vector2.elementAt(3)) > 0 && this.isBomb(vector)) {
                    return true;
                }
                return false;
            }
            case 5:
            {
                // Five-card hands: a higher category always wins, the same category compares its key card.
                if (this.isStraightFlush(vector2)) {
                    // A straight flush can only be topped by another straight flush with a higher
                    // key card.
                    return this.isStraightFlush(vector) && this.straightKeyCard(vector).compareRank(this.straightKeyCard(vector2)) > 0;
                }
                if (this.isFourWithOne(vector2)) {
                    // In a sorted five-card hand with four of a rank, index 2 always lies inside
                    // the four, whether the odd card comes first or last, so it stands for the
                    // four's rank.
                    return this.isStraightFlush(vector) || (this.isFourWithOne(vector) && ((Card)vector.elementAt(2)).compareRank((Card)vector2.elementAt(2)) > 0);
                }
                if (this.isFullHouse(vector2)) {
                    // Index 2 always belongs to the three of a kind in a sorted full house,
                    // whether the layout is 3+2 or 2+3, so full houses compare by their triple.
                    return this.isFourWithOne(vector) || this.isStraightFlush(vector) || (this.isFullHouse(vector) && ((Card)vector.elementAt(2)).compareRank((Card)vector2.elementAt(2)) > 0);
                }
                if (this.isFlush(vector2)) {
                    // Flushes compare by straightKeyCard, which returns the highest card, index 4,
                    // for any hand that is not one of the two special low runs.
                    return this.isFourWithOne(vector) || this.isStraightFlush(vector) || this.isFullHouse(vector) || (this.isFlush(vector) && this.straightKeyCard(vector).compareRank(this.straightKeyCard(vector2)) > 0);
                }
                if (this.isStraight(vector2)) {
                    // Any higher category beats a straight. Two straights compare by key card, so
                    // 3-4-5-6-7 (key 7) beats 3-4-5-6-15 (key 6).
                    return this.isFourWithOne(vector) || this.isStraightFlush(vector) || this.isFullHouse(vector) || this.isFlush(vector) || (this.isStraight(vector) && this.straightKeyCard(vector).compareRank(this.straightKeyCard(vector2)) > 0);
                }
            }
            // If the second hand is none of the five-card kinds, case 5 falls through to here and
            // returns false.
            default:
            {
                return false;
            }
        }
    }
    
    private final boolean isPair(final Vector vector)
    {
        return vector.size() == 2 && ((Card)vector.elementAt(0)).rank == ((Card)vector.elementAt(1)).rank;
    }
    
    private final boolean isTriple(final Vector vector)
    {
        return vector.size() == 3 && ((Card)vector.elementAt(0)).rank == ((Card)vector.elementAt(1)).rank && ((Card)vector.elementAt(1)).rank == ((Card)vector.elementAt(2)).rank;
    }
    
    private final boolean isBomb(final Vector vector)
    {
        return vector.size() == 4 && ((Card)vector.elementAt(0)).rank == ((Card)vector.elementAt(1)).rank && ((Card)vector.elementAt(1)).rank == ((Card)vector.elementAt(2)).rank && ((Card)vector.elementAt(1)).rank == ((Card)vector.elementAt(3)).rank;
    }
    
    public final boolean isStraightFlush(final Vector vector)
    {
        return this.isStraight(vector) && this.isFlush(vector);
    }
    
    // Card that ranks a sorted five-card hand; the low straights 3-4-5-A-2 and 3-4-5-6-2 are ranked by their highest low card.
    private final Card straightKeyCard(final Vector vector)
    {
        if (((Card)vector.elementAt(0)).rank == 3 && ((Card)vector.elementAt(1)).rank == 4 && ((Card)vector.elementAt(2)).rank == 5 && ((Card)vector.elementAt(3)).rank == 14 && ((Card)vector.elementAt(4)).rank == 15) {
            return (Card)vector.elementAt(2);
        }
        if (((Card)vector.elementAt(0)).rank == 3 && ((Card)vector.elementAt(1)).rank == 4 && ((Card)vector.elementAt(2)).rank == 5 && ((Card)vector.elementAt(3)).rank == 6 && ((Card)vector.elementAt(4)).rank == 15) {
            return (Card)vector.elementAt(3);
        }
        return (Card)vector.elementAt(4);
    }
    
    public final boolean isStraight(final Vector vector) {
        if (vector.size() != 5) {
            return false;
        }
        this.sort(vector);
        // An ordinary run is five consecutive ranks with the top card at most 14. Any run that
        // reaches 15 fails here and is accepted only by the two shapes below.
        if (((Card)vector.elementAt(0)).rank + 1 == ((Card)vector.elementAt(1)).rank && ((Card)vector.elementAt(1)).rank + 1 == ((Card)vector.elementAt(2)).rank && ((Card)vector.elementAt(2)).rank + 1 == ((Card)vector.elementAt(3)).rank && ((Card)vector.elementAt(3)).rank + 1 == ((Card)vector.elementAt(4)).rank && ((Card)vector.elementAt(4)).rank <= 14) {
            return true;
        }
        if (((Card)vector.elementAt(0)).rank == 3 && ((Card)vector.elementAt(1)).rank == 4 && ((Card)vector.elementAt(2)).rank == 5 && ((Card)vector.elementAt(3)).rank == 14 && ((Card)vector.elementAt(4)).rank == 15) {
            return true;
        }
        if (((Card)vector.elementAt(0)).rank == 3 && ((Card)vector.elementAt(1)).rank == 4 && ((Card)vector.elementAt(2)).rank == 5 && ((Card)vector.elementAt(3)).rank == 6 && ((Card)vector.elementAt(4)).rank == 15) {
            return true;
        }
        return false;
    }
    
    /**
     * Suit 3 is 方块 (diamonds). A three of that suit anywhere in the vector
     * counts.
     */
    public final boolean hasDiamondThree(final Vector vector) {
        // Scans without sorting, so unlike the other checks it leaves the vector's order
        // unchanged.
        for (int i = 0; i < vector.size(); ++i) {
            final Card card;
            if ((card = (Card)vector.elementAt(i)).suit == 3 && card.rank == 3) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isFlush(final Vector vector)
    {
        // The vector is sorted even when its size is not 5, so it is reordered before the size
        // check fails.
        this.sort(vector);
        return vector.size() == 5 && ((Card)vector.elementAt(0)).suit == ((Card)vector.elementAt(1)).suit && ((Card)vector.elementAt(1)).suit == ((Card)vector.elementAt(2)).suit && ((Card)vector.elementAt(2)).suit == ((Card)vector.elementAt(3)).suit && ((Card)vector.elementAt(3)).suit == ((Card)vector.elementAt(4)).suit;
    }
    
    public final boolean isFourWithOne(final Vector vector)
    {
        this.sort(vector);
        // After sorting, four equal ranks fill either indices 0-3 or 1-4. For example, [5,9,9,9,9]
        // matches the second test.
        return vector.size() == 5 && ((((Card)vector.elementAt(0)).rank == ((Card)vector.elementAt(1)).rank && ((Card)vector.elementAt(1)).rank == ((Card)vector.elementAt(2)).rank && ((Card)vector.elementAt(2)).rank == ((Card)vector.elementAt(3)).rank) || (((Card)vector.elementAt(4)).rank == ((Card)vector.elementAt(3)).rank && ((Card)vector.elementAt(3)).rank == ((Card)vector.elementAt(2)).rank && ((Card)vector.elementAt(2)).rank == ((Card)vector.elementAt(1)).rank));
    }
    
    public final boolean isFullHouse(final Vector vector)
    {
        this.sort(vector);
        // The triple either comes first (indices 0-2, then a pair at 3-4) or last (a pair at 0-1,
        // then 2-4).
        return vector.size() == 5 && ((((Card)vector.elementAt(0)).rank == ((Card)vector.elementAt(1)).rank && ((Card)vector.elementAt(1)).rank == ((Card)vector.elementAt(2)).rank && ((Card)vector.elementAt(3)).rank == ((Card)vector.elementAt(4)).rank) || (((Card)vector.elementAt(0)).rank == ((Card)vector.elementAt(1)).rank && ((Card)vector.elementAt(2)).rank == ((Card)vector.elementAt(3)).rank && ((Card)vector.elementAt(3)).rank == ((Card)vector.elementAt(4)).rank));
    }
    
    final boolean isValidHand(final Vector vector)
    {
        switch (vector.size())
        {
            // An empty vector counts as a valid hand, and any single card is valid.
            case 0:
            {
                return true;
            }
            case 1:
            {
                return true;
            }
            case 2:
            {
                return this.isPair(vector);
            }
            case 3:
            {
                return this.isTriple(vector);
            }
            case 4:
            {
                return this.isBomb(vector);
            }
            case 5:
            {
                // A straight flush passes through isFlush. The helpers sort the vector, so it
                // comes back reordered after this call.
                return this.isFourWithOne(vector) || this.isFullHouse(vector) || this.isFlush(vector) || this.isStraight(vector);
            }
            default:
            {
                // More than five cards never form a valid hand here.
                return false;
            }
        }
    }
}
