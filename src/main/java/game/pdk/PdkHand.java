package game.pdk;

import java.util.Vector;

/**
 * PdkHand represents a group of cards in a particular hand in poker game
 */
public final class PdkHand
{
    Vector cards = new Vector();
    protected PdkCard keyCard;
    protected int kind;

    //if fromString is true, a new instance of card will be created for each card. They
    //are the two states we have now, and can be changed in future
    public PdkHand(Vector cards, boolean fromString)
    {
        // With fromString false the card objects are shared with the caller, so the straight
        // checks change their ranks for a time. The vector itself is new, so sorting does not
        // reorder the caller's vector.
        for(int i=0; i<cards.size(); i++)
        {
            Object obj = cards.elementAt(i);
            if(fromString)
            {
                PdkCard c = new PdkCard((String)obj);
                this.cards.addElement(c);
            }
            else
            {
                this.cards.addElement(obj);
            }
        }

        classify();
    }

    public final int size()
    {
        return cards.size();
    }

    public final boolean isValid()
    {
        return kind >= 0;
    }

    //Classifies the cards by their types
    //!!!
    //be sure to invoke this function whenever the cards change!
    //!!!
    public final void classify()
    {
        sortCards(cards);
        int size = cards.size();
        // The largest card after sorting is the default key, and the pattern checks below may
        // replace it. A failed check can still move it, so keyCard only means something when kind
        // is not -1.
        keyCard = size() <= 0 ? null : (PdkCard)cards.lastElement();

        // -1 marks an unrecognised hand, and isValid() and compareWith() reject any negative kind.
        // Kind 100, the empty hand, counts as valid.
        kind = -1;

        if(size <3)
        {
            switch (size)
            {
                case 0:
                    kind = 100; //empty
                    break;
                case 1:
                    kind = 0; //single
                    break;
                case 2:
                    if(isPairAt(cards, 0))
                    {
                        kind = 1; //pair
                    }

                    break;
                default:
                    break;
            }
            return;
        }

        else if(size == 3)
        {
            if (isTripleAt(cards, 0))
            {
                kind = 2; //triple
                return;
            }

        }
        else if(size == 4)
        {
            if (isBombAt(cards, 0))
            {
                kind = 200; //bomb
                return;
            }
            else if (isPairStraight(cards))
            {
                kind = 4; //pair chain
                return;
            }
        }
        else if(size == 5)
        {
            // A five-card straight has five distinct ranks, so it can never also be a triple with
            // pair.
            if (isStraight(cards))
            {
                kind = 3; //straight
                return;
            }
            else if (isTripleWithPair(cards))
            {
                kind = 6; //triple with pair
                return;
            }
        }

        else
        {
            if (isStraight(cards))
            {
                kind = 3; //straight
                return;
            }
            else if (isPairStraight(cards))
            {
                kind = 4; //pair chain
                return;
            }
            else if (isTripleStraight(cards))
            {
                kind = 7; //triple chain
                return;
            }
        }
    }

    //Compare with another hand. Between different kinds only the bomb (200) wins; with equal kind
    //and equal size, the key cards are compared by rank
    //Return a positive value if this hand wins, a negative value if that hand wins, 0 if they cannot be compared
    public final int compareWith(PdkHand h)
    {
        if (h == null || h.kind < 0 || this.kind < 0)
        {
            return 0;
        }

        // Different kinds never beat each other unless one side is the bomb (200). Two bombs fall
        // through to the rank comparison.
        if (this.kind != h.kind)
        {
            if (this.kind==200)
            {
                return 1;
            }
            else if (h.kind == 200)
            {
                return -1;
            }
            else
                return 0;
        }

        //same card type, the number of cards must match as well; two empty hands have no key card
        if (size() != h.size() || size() == 0)
        {
            return 0;
        }

        // A pair of 5s against a pair of 9s gives 5 - 9 = -4, so the other hand wins. Equal key
        // ranks give 0.
        return this.getKeyCard().compareRank(h.getKeyCard());
    }
    
    //该小段牌从start位置是否是有两张相同点数的牌
    public final boolean isPairAt(Vector cards, int start)
    {
        if (cards == null || cards.size() < start + 2)
        {
            return false;
        }

        PdkCard c1 = (PdkCard)cards.elementAt(start);
        PdkCard c2 = (PdkCard)cards.elementAt(start + 1);

        return c1.rank == c2.rank;
    
    }

    //该小段牌从start位置是否是有三张相同点数的牌
    public final boolean isTripleAt(Vector cards, int start)
    {
        // A match also sets keyCard to the third card, and the classification relies on this side
        // effect.
        if (cards == null || cards.size() < start + 3)
        {
            return false;
        }

        PdkCard c1 = (PdkCard)cards.elementAt(start);
        PdkCard c2 = (PdkCard)cards.elementAt(start + 1);
        PdkCard c3 = (PdkCard)cards.elementAt(start + 2);

        if (c1.rank == c2.rank && c1.rank == c3.rank)
        {
            this.keyCard = c3;
            return true;
        }
        else
        {
            return false;
        }

    }

    //该小段牌从start位置是否是有四张相同点数的牌
    public final boolean isBombAt(Vector cards, int start)
    {
        if (cards == null || cards.size() < start + 4)
        {
            return false;
        }

        PdkCard c1 = (PdkCard)cards.elementAt(start);
        PdkCard c2 = (PdkCard)cards.elementAt(start + 1);
        PdkCard c3 = (PdkCard)cards.elementAt(start + 2);
        PdkCard c4 = (PdkCard)cards.elementAt(start + 3);

        if (c1.rank == c2.rank && c1.rank == c3.rank && c1.rank == c4.rank)
        {
            this.keyCard = c4;
            return true;
        }
        else
        {
            return false;
        }

    }

    //sort cards vector by their rank
    final void sortCards(Vector cards)
    {
        //simple select sort
        for (int i=0; i<cards.size()-1; i++)
        {
            // This is a selection sort, ascending by rank. It reorders the given vector in place
            // and is not stable, so cards of equal rank may change their suit order.
            int min = i;

            for (int j=i+1; j<cards.size(); j++)    //index is i+1-that is,the current is the begin
            {
                if(((PdkCard)cards.elementAt(min)).compareRank((PdkCard)cards.elementAt(j)) > 0) //pk the smallest of cards 
                {                                                                                //if current great
                    min=j;//set min is current,then continue comparing current.behind....
                }
            }

            if (min!=i)
            {
                final PdkCard c = (PdkCard)cards.elementAt(i);
                cards.setElementAt(cards.elementAt(min), i);
                cards.setElementAt(c, min); //将最小的放大最前面
            }
        }
    }

    public final boolean isStraight(Vector cards)
    {
        if (cards == null || cards.size() < 5)
        {
            return false;
        }

        //first test the ranks as they are
        if (isConsecutive(cards))
        {
            this.keyCard = (PdkCard)cards.lastElement();
            return true;
        }
        else
        {
            //there might be A, 2 in this hand. convert them from 14, 15 to 1, 2
            Vector tempCards = new Vector();

            // tempCards holds the same card objects, so the rank rewrite below changes this hand's
            // own cards until the restore loop runs. A becomes 14 % 13 = 1 and 2 becomes 15 % 13 =
            // 2, so 14,15,3,4,5 turns into 1,2,3,4,5.
            for (int i=0; i<cards.size(); i++)
            {
                tempCards.addElement(cards.elementAt(i));

                int rank = ((PdkCard)tempCards.elementAt(i)).rank; //rank为原值，而不数组小标
                ((PdkCard)tempCards.elementAt(i)).rank = (rank<=13) ? rank : rank % 13;
                //把A、 2 牌数值上转换成1、2
            }

            sortCards(tempCards);

            boolean isStraight = isConsecutive(tempCards);

            if (isStraight)
            {
                // The key is the highest card in the low ordering, for example the 5 in A,2,3,4,5.
                this.keyCard = (PdkCard)tempCards.lastElement();
            }

            for (int i=0; i<tempCards.size(); i++)  //还原
            {
                // This reverses the mapping, so 1 goes back to 14 and 2 goes back to 15.
                if (((PdkCard)tempCards.elementAt(i)).rank < 3) //2
                {
                    ((PdkCard)tempCards.elementAt(i)).rank += 13;   //2的数值变成15
                }
            }

            if (isStraight)
            {
                // On success the hand keeps the low ordering. A and 2 stay at the front although
                // their ranks are back to 14 and 15.
                this.cards = tempCards;
            }

            return isStraight;
        }
    }

    private boolean isConsecutive(Vector cards)
    {
        // Fewer than two cards never count as consecutive.
        if (cards.size()<2)
        {
            return false;
        }

        for (int i=0; i<cards.size()-1; i++)//依次判断是否连续成套
        {
            PdkCard c1 = (PdkCard)cards.elementAt(i);
            PdkCard c2 = (PdkCard)cards.elementAt(i+1);

            if (c2.rank == c1.rank + 1)
            {
                continue;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    //判断是否是连对
    public final boolean isPairStraight(Vector cards)
    {
        // At least two pairs and an even count are needed. Each pair must sit at positions i and
        // i+1 of the sorted vector.
        if (cards == null || cards.size() < 4 || cards.size() % 2 != 0)
        {
            return false;
        }

        //先判断是否是成对
        for (int i=0; i<cards.size(); i=i+2)
        {
            if(!isPairAt(cards, i))
            {
                return false;
            }
        }

        //then test if the pairs are in succession
        if (isConsecutivePairs(cards))
        {
            this.keyCard = (PdkCard)cards.lastElement();
            return true;
        }
        else //到这里是原始肯定不连续，但若是A,2,3.则要转换
        {
            //there might be A, 2 in this hand. convert them from 14, 15 to 1, 2
            Vector tempCards = new Vector();

            // This is the same A and 2 remapping as in isStraight, so A,A,2,2,3,3 becomes
            // 1,1,2,2,3,3.
            for (int i=0; i<cards.size(); i++)
            {
                tempCards.addElement(cards.elementAt(i));

                int rank = ((PdkCard)tempCards.elementAt(i)).rank;
                ((PdkCard)tempCards.elementAt(i)).rank = (rank<=13) ? rank : rank % 13;
                //把A、 2 牌数值上转换成1、2
            }

            sortCards(tempCards);

            boolean isStraight = isConsecutivePairs(tempCards);

            if (isStraight)
            {
                this.keyCard = (PdkCard)tempCards.lastElement();
            }

            for (int i=0; i<tempCards.size(); i++)  //还原
            {
                if (((PdkCard)tempCards.elementAt(i)).rank < 3) //2
                {
                    ((PdkCard)tempCards.elementAt(i)).rank += 13;   //2的数值变成15
                }
            }

            if (isStraight)
            {
                this.cards = tempCards;
            }

            return isStraight;
        }
    }

    private boolean isConsecutivePairs(Vector cards)
    {
        // Each pair's first card is compared with the first card of the next pair. For 3,3,4,4,5,5
        // it checks indexes 0 and 2, then 2 and 4.
        for (int i=0; i<cards.size()-2; i=i+2) //从0,2，4,，长度减2,因为里面有俩个数
        {
            PdkCard c1 = (PdkCard)cards.elementAt(i);//当前对子的第一张
            PdkCard c2 = (PdkCard)cards.elementAt(i+2);//下一个对子的第一张

            if (c2.rank == c1.rank + 1)
            {
                continue;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    //是否是连续的三张，每三张牌构成一个三张，如果有一组和其他组分开则不是
    public final boolean isTripleStraight(Vector cards)
    {
        // At least two triples are needed. Each isTripleAt call also moves keyCard, which is set
        // again below on success.
        if (cards == null || cards.size() < 6 || cards.size() % 3 != 0)
        {
            return false;
        }

        //先判断是否每组都是三张
        for (int i=0; i<cards.size(); i=i+3)
        {
            if(!isTripleAt(cards, i))
            {
                return false;
            }
        }

        //then test if the triples are in succession
        if (isConsecutiveTriples(cards))
        {
            this.keyCard = (PdkCard)cards.lastElement();
            return true;
        }
        else
        {
            //there might be A, 2 in this hand. convert them from 14, 15 to 1, 2
            Vector tempCards = new Vector();

            for (int i=0; i<cards.size(); i++)
            {
                tempCards.addElement(cards.elementAt(i));

                int rank = ((PdkCard)tempCards.elementAt(i)).rank;
                ((PdkCard)tempCards.elementAt(i)).rank = (rank<=13) ? rank : rank % 13;
                //把A、 2 牌数值上转换成1、2
            }

            sortCards(tempCards);

            boolean isStraight = isConsecutiveTriples(tempCards);

            if (isStraight)
            {
                this.keyCard = (PdkCard)tempCards.lastElement();
            }

            for (int i=0; i<tempCards.size(); i++)  //还原
            {
                if (((PdkCard)tempCards.elementAt(i)).rank < 3) //2
                {
                    ((PdkCard)tempCards.elementAt(i)).rank += 13;   //2的数值变成15
                }
            }

            if (isStraight)
            {
                this.cards = tempCards;
            }

            return isStraight;
        }

    }

    private boolean isConsecutiveTriples(Vector cards)
    {
        // With a stride of 3, a six-card hand only compares indexes 0 and 3.
        for (int i=0; i<cards.size()-3; i=i+3)//0,3,6....
        {
            PdkCard c1 = (PdkCard)cards.elementAt(i);
            PdkCard c2 = (PdkCard)cards.elementAt(i+3);

            if (c2.rank == c1.rank + 1)
            {
                continue;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    public final boolean isTripleWithPair(Vector cards)
    {
        if (cards!=null && cards.size() == 5)
        {
            // Each branch leaves keyCard on the triple or the four of a kind. Pair first covers
            // 3,3,9,9,9 and triple first covers 9,9,9,3,3. Four equal ranks plus one other card
            // are accepted too.
            if (isPairAt(cards, 0) && isTripleAt(cards, 2))
            {
                return true;
            }
            if (isTripleAt(cards, 0) && isPairAt(cards, 3))
            {
                return true;
            }
            if(isBombAt(cards, 0) || isBombAt(cards, 1))
            {
                return  true;
            }
            return false;
        }
        return false;
    }

    //Get the 'keyCard' of this hand. 'Key card' is that single card that represents a hand.
    //某一种牌型点数最大的牌
    public final PdkCard getKeyCard()
    {
        return this.keyCard;
    }

    public final boolean containsSpecialCard()//方块3
    {
        for(int i=0; i<cards.size(); i++)
        {
            PdkCard card = (PdkCard)cards.elementAt(i);

            if(card.suit==3 && card.rank == 3)
            {
                return true;
            }
        }

        return false;
    }
}
