/*
 * Classifies a vector of DdzCard objects into a numeric hand type and compares two classified
 * hands. The constructor collects the cards and a text form, then classify sorts them ascending by
 * compareRank and tries each shape allowed for that card count in a fixed order. The shape checks
 * share the lastCard field: each successful triple, four-of-a-rank or run check stores the card
 * that decides the hand. compareTo later compares hands of the same type and size by that card.
 * Type codes 200 and 400 let compareTo rank those hands above hands of a different type.
 */
package game.ddz1;

import java.util.Vector;

public final class DdzHand
{
    Vector cards;
    /**
     * Each card's text followed by ';', as in "312;05;"; a hand with no cards is just ";".
     */
    public String cardsText;
    /**
     * Hand type code set by classify: -1 means the cards form no recognised shape, and 100 marks
     * an empty hand.
     */
    protected int type;
    /**
     * Card whose rank decides comparisons. The shape checks overwrite it when they succeed.
     */
    protected DdzCard lastCard;
    
    public DdzHand(final Vector strings, final boolean isStrings)
    {
        this.cards = new Vector();
        this.cardsText = "";
        if (strings.size() < 1)
        {
            this.cardsText = ";";
        }
        else
        {
            for (int i = 0; i < strings.size(); ++i)
            {
                final Object o = strings.elementAt(i);
                if (isStrings)
                {
                    final String text = (String)o;
                    this.cards.addElement(new DdzCard(text));
                    this.cardsText = this.cardsText + text + ";";
                }
                else
                {
                    this.cards.addElement(o);
                    this.cardsText = this.cardsText + ((DdzCard)o).getText() + ";";
                }
            }
        }
        // Classification runs once, here. If cards changes afterwards, type keeps its old value
        // until classify is called again.
        this.classify();
    }
    
    public final int count() {
        return this.cards.size();
    }
    
    public final boolean hasType() {
        return this.type >= 0;
    }
    
    final boolean isRocket()
    {
        // Both cards must carry the joker flag, so no other two-card hand matches.
        return this.cards.size() == 2 && ((DdzCard)this.cards.elementAt(0)).joker && ((DdzCard)this.cards.elementAt(1)).joker;
    }
    
    final boolean isPairAt(final Vector vector, final int n)
    {
        // Returns false instead of throwing when fewer than two cards remain from offset n.
        if (vector == null || vector.size() < n + 2) {
            return false;
        }
        final DdzCard ddzCard = (DdzCard)vector.elementAt(n);
        final DdzCard ddzCard2 = (DdzCard)vector.elementAt(1 + n);
        return ddzCard.rank == ddzCard2.rank;
    }
    
    final boolean isTripleAt(final Vector vector, final int n)
    {
        if (vector == null || vector.size() < n + 3) {
            return false;
        }
        final DdzCard ddzCard = (DdzCard)vector.elementAt(n);
        final DdzCard ddzCard2 = (DdzCard)vector.elementAt(1 + n);
        final DdzCard lastCard = (DdzCard)vector.elementAt(2 + n);
        // Only a successful match moves lastCard, to the third card of the triple; a failed try
        // leaves it as it was.
        if (ddzCard.rank == ddzCard2.rank && ddzCard.rank == lastCard.rank) {
            this.lastCard = lastCard;
            return true;
        }
        return false;
    }
    
    final boolean isTripleWithKicker()
    {
        // Four sorted cards hold the triple at 0-2 or 1-3. For [3,9,9,9], offset 0 fails and
        // offset 1 sets lastCard to a 9, so the kicker never becomes the key card.
        return this.cards != null && this.cards.size() == 4 && (this.isTripleAt(this.cards, 0) || this.isTripleAt(this.cards, 1));
    }
    
    final boolean isStraight()
    {
        if (this.cards == null || this.cards.size() < 5) {
            return false;
        }
        for (int i = 0; i < this.cards.size() - 1; ++i)
        {
            final DdzCard ddzCard = (DdzCard)this.cards.elementAt(i);
            final DdzCard ddzCard2 = (DdzCard)this.cards.elementAt(i + 1);
            // Rank 15 and jokers may not appear in a run. Jokers are tested by their flag because
            // their parsed rank (0 or 1) is low, not high.
            if (ddzCard.rank == 15 || ddzCard2.rank == 15) {
                return false;
            }
            if (ddzCard.joker || ddzCard2.joker) {
                return false;
            }
            if (ddzCard2.rank != ddzCard.rank + 1) {
                return false;
            }
        }
        // The highest card of the run is the key, so 3-4-5-6-7 compares by its 7.
        this.lastCard = (DdzCard)this.cards.lastElement();
        return true;
    }
    
    public final boolean isTripleWithPair()
    {
        if (this.cards == null || this.cards.size() != 5) {
            return false;
        }
        // Sorted [4,4,8,8,8] matches here with lastCard set to an 8. [4,4,4,8,8] fails this test
        // and is caught by the next one, which sets lastCard to a 4.
        if (this.isPairAt(this.cards, 0) && this.isTripleAt(this.cards, 2)) {
            return true;
        }
        if (this.isTripleAt(this.cards, 0) && this.isPairAt(this.cards, 3)) {
            return true;
        }
        return false;
    }
    
    final boolean isPairStraight()
    {
        if (this.cards == null || this.cards.size() < 6 || this.cards.size() % 2 != 0) {
            return false;
        }
        // Every even offset must start a pair, as in 3,3,4,4,5,5 with pairs at 0, 2 and 4.
        for (int i = 0; i < this.cards.size(); i += 2)
        {
            if (!this.isPairAt(this.cards, i))
            {
                return false;
            }
        }
        // Then the first card of each pair must be one rank above that of the previous pair, and
        // no 15 or joker may appear.
        for (int i = 0; i < this.cards.size() - 2; i += 2)
        {
            final DdzCard ddzCard = (DdzCard)this.cards.elementAt(i);
            final DdzCard ddzCard2 = (DdzCard)this.cards.elementAt(i + 2);
            if (ddzCard.rank == 15 || ddzCard2.rank == 15) {
                return false;
            }
            if (ddzCard.joker || ddzCard2.joker) {
                return false;
            }
            if (ddzCard2.rank != ddzCard.rank + 1) {
                return false;
            }
        }
        this.lastCard = (DdzCard)this.cards.lastElement();
        return true;
    }
    
    final boolean isTripleStraight(final Vector vector)
    {
        // Needs at least two triples and a length that is a multiple of 3. It takes a vector so
        // that isAirplane can test the triples it pulls out.
        if (vector == null || vector.size() < 6 || vector.size() % 3 != 0) {
            return false;
        }
        for (int i = 0; i < vector.size(); i += 3) {
            if (!this.isTripleAt(vector, i)) {
                return false;
            }
        }
        for (int i = 0; i < vector.size() - 3; i += 3) {
            final DdzCard ddzCard = (DdzCard)vector.elementAt(i);
            final DdzCard ddzCard2 = (DdzCard)vector.elementAt(i + 3);
            if (ddzCard.rank == 15 || ddzCard2.rank == 15) {
                return false;
            }
            if (ddzCard.joker || ddzCard2.joker) {
                return false;
            }
            if (ddzCard2.rank != ddzCard.rank + 1) {
                return false;
            }
        }
        // lastCard becomes the top card of the highest triple.
        this.lastCard = (DdzCard)vector.lastElement();
        return true;
    }
    
    public final boolean isBombAt(final Vector vector, final int n)
    {
        if (vector == null || vector.size() < n + 4) {
            return false;
        }
        final DdzCard ddzCard = (DdzCard)vector.elementAt(n);
        final DdzCard ddzCard2 = (DdzCard)vector.elementAt(1 + n);
        final DdzCard ddzCard3 = (DdzCard)vector.elementAt(2 + n);
        final DdzCard lastCard = (DdzCard)vector.elementAt(3 + n);
        // Only a match moves lastCard, to the fourth card of the group.
        if (ddzCard.rank == ddzCard2.rank && ddzCard.rank == ddzCard3.rank && ddzCard.rank == lastCard.rank) {
            this.lastCard = lastCard;
            return true;
        }
        return false;
    }
    
    final boolean isQuadWithTwo()
    {
        // Six cards with four of a rank at offset 0, 1 or 2; the other two cards need not match
        // each other.
        return this.cards != null && this.cards.size() == 6 && (this.isBombAt(this.cards, 0) || this.isBombAt(this.cards, 1) || this.isBombAt(this.cards, 2));
    }
    
    final boolean isQuadWithTwoPairs()
    {
        if (this.cards == null || this.cards.size() != 8) {
            return false;
        }
        // The four may come after two pairs, between them, or before them. Sorted 3,3,3,3,4,4,4,4
        // matches this first layout, with lastCard set to a 4.
        if (this.isPairAt(this.cards, 0) && this.isPairAt(this.cards, 2) && this.isBombAt(this.cards, 4)) {
            return true;
        }
        if (this.isPairAt(this.cards, 0) && this.isPairAt(this.cards, 6) && this.isBombAt(this.cards, 2)) {
            return true;
        }
        if (this.isPairAt(this.cards, 4) && this.isPairAt(this.cards, 6) && this.isBombAt(this.cards, 0)) {
            return true;
        }
        return false;
    }
    
    // Consecutive triples plus either one single or one pair per triple.
    final boolean isAirplane()
    {
        // Works on a copy, so removing the triples below leaves this.cards intact.
        Vector vector = new Vector();
        for (int i = 0; i < this.cards.size(); ++i) {
            vector.addElement(this.cards.elementAt(i));
        }
        Vector vector2 = new Vector();
        // After a triple is found at j, j jumps past it, so four equal cards yield one triple and
        // one leftover card.
        for (int j = 0; j < vector.size() - 2; ++j) {
            if (this.isTripleAt(vector, j)) {
                vector2.addElement(vector.elementAt(j));
                vector2.addElement(vector.elementAt(j + 1));
                vector2.addElement(vector.elementAt(j + 2));
                j += 2;
            }
        }
        for (int j = 0; j < vector2.size(); ++j) {
            // removeElement drops the first card that is equal by suit and rank, taking each
            // triple card out of the copy.
            vector.removeElement(vector2.elementAt(j));
        }
        if (!this.isTripleStraight(vector2)) {
            return false;
        }
        // n is the number of triples, and the kickers must be exactly n singles or n pairs. 333444
        // with 5 and 9 leaves 2 cards, equal to n = 2, so it passes; 333444 with 55 and 99 leaves
        // 4 = 2n, and pairs at 0 and 2 pass.
        final int n = vector2.size() / 3;
        if (vector.size() == 2 * n) {
            for (int j = 0; j < vector.size(); j += 2) {
                if (!this.isPairAt(vector, j)) {
                    return false;
                }
            }
            return true;
        }
        if (vector.size() == n) {
            return true;
        }
        return false;
    }
    
    // Sorts the cards and sets the hand type code (-1 when the cards form no valid hand).
    public final void classify()
    {
        // Sorting must come first, because every shape check reads cards by position in ascending
        // order.
        this.sortCards(this.cards);
        final int count = this.count();
        // The default key is the highest card, which serves singles, pairs and rockets; other
        // shapes replace it when they match.
        this.lastCard = ((this.count() > 0) ? ((DdzCard)this.cards.lastElement()) : null);
        this.type = -1;
        if (count == 0)
        {
            this.type = 100;
            return;
        }
        if (count == 1)
        {
            this.type = 0;
            return;
        }
        if (count == 2)
        {
            if (this.isRocket())
            {
                this.type = 400;
                return;
            }
            if (this.isPairAt(this.cards, 0))
            {
                this.type = 1;
                return;
            }
        }
        else if (count == 3)
        {
            if (this.isTripleAt(this.cards, 0))
            {
                this.type = 2;
                return;
            }
        }
        else if (count == 4)
        {
            // Four of a rank is tested before triple with kicker, since [9,9,9,9] would also pass
            // isTripleWithKicker.
            if (this.isBombAt(this.cards, 0))
            {
                this.type = 200;
                return;
            }
            if (this.isTripleWithKicker())
            {
                this.type = 3;
                return;
            }
        }
        else if (count == 5)
        {
            if (this.isStraight())
            {
                this.type = 5;
                return;
            }
            if (this.isTripleWithPair())
            {
                this.type = 4;
                return;
            }
        }
        else
        {
            // For six or more cards the tests run in this order and the first match wins. So
            // 3,3,3,3,4,4,4,4 is type 10, even though isAirplane would also accept it.
            if (this.isStraight())
            {
                this.type = 5;
                return;
            }
            if (this.isPairStraight())
            {
                this.type = 6;
                return;
            }
            if (this.isTripleStraight(this.cards))
            {
                this.type = 7;
                return;
            }
            if (this.isQuadWithTwo())
            {
                this.type = 9;
                return;
            }
            if (this.isQuadWithTwoPairs())
            {
                this.type = 10;
                return;
            }
            if (this.isAirplane())
            {
                this.type = 8;
                return;
            }
        }
    }
    
    // Rocket beats everything, a bomb beats any lower type; otherwise only the same type and size compare.
    public final int compareTo(final DdzHand ddzHand)
    {
        // A missing hand, or an unclassified hand on either side, compares as 0.
        if (ddzHand == null || ddzHand.type < 0 || this.type < 0) {
            return 0;
        }
        if (this.type != ddzHand.type)
        {
            if (this.type == 400) {
                return 1;
            }
            if (ddzHand.type == 400) {
                return -1;
            }
            // Type 200 beats any code below 200, including the empty hand's 100.
            if (this.type == 200 && ddzHand.type < 200) {
                return 1;
            }
            if (ddzHand.type == 200 && this.type < 200) {
                return -1;
            }
            // Any other type mismatch gives -1 for this hand, whichever code is larger. This
            // covers a single (0) against a pair (1) and a straight (5) against a single.
            return -1;
        }
        else
        {
            // Hands of the same type but different length, such as a 5-card and a 6-card straight,
            // give 0, and so do two passes, which have no key card.
            if (this.count() != ddzHand.count() || this.count() == 0) {
                return 0;
            }
            // Returns the rank difference of the key cards, not just its sign. Triple with kicker
            // 9,9,9,3 against 5,5,5,13 compares 9 with 5 and gives 4.
            return this.getLastCard().compareRank(ddzHand.getLastCard());
        }
    }
    
    /**
     * Ascending selection sort by DdzCard.compareRank, which orders by rank alone and places
     * jokers last.
     */
    final void sortCards(final Vector vector)
    {
        for (int i = 0; i < vector.size() - 1; ++i) {
            int index1 = i;
            for (int j = i + 1; j < vector.size(); ++j) {
                if (((DdzCard)vector.elementAt(index1)).compareRank((DdzCard)vector.elementAt(j)) > 0) {
                    index1 = j;
                }
            }
            if (index1 != i) {
                final DdzCard ddzCard = (DdzCard)vector.elementAt(i);
                vector.setElementAt(vector.elementAt(index1), i);
                vector.setElementAt(ddzCard, index1);
            }
        }
    }
    
    public final DdzCard getLastCard() {
        return this.lastCard;
    }
}
