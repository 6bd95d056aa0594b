package game.gzhu;

/**
 * Card represents a single playing card with suit and rank
 */
public final class Card
{
    /**
     * Codes are one suit digit followed by the rank digits, so "114" is suit 1 rank 14 and "22" is
     * suit 2 rank 2.
     */
    public final static Card RED_ACE = new Card("114"); //红桃 A
    public final static Card BLACK_QUEEN = new Card("012");   //黑桃 Q
    public final static Card SQUARE_JACK = new Card("311"); //方块 J
    public final static Card PLUM_TEN = new Card("210"); //梅花 10
    public final static Card PLUM_TWO = new Card("22"); //梅花 2

    public int suit = -1;
    public int rank = -1;   //数值为实际牌面值
    public boolean selected = false;
    private String code; //first character is the suit, the rest is the rank

    public Card(String code)
    {
        this.code = code;
        parse();
    }

    final void parse()
    {
        try
        {
            // A null or empty code makes substring throw. Every failure is caught and leaves suit
            // or rank at -1. A suit digit outside 0 to 3 also becomes -1.
            suit = Integer.parseInt(code.substring(0, 1));
            if (suit < 0 || suit > 3)
            {
                suit = -1;
            }
        }
        catch (Exception ex)
        {
            suit = -1;
        }
        try
        //try to cast the remaining characters into an integer
        {
            rank = Integer.parseInt(code.substring(1));
        }
        catch (Exception ex)
        //if anything fails, signal that with 'unknown ranking'
        {
            rank = -1;
        }
    }

    public final String getCode()
    {
        return code;
    }

    public final boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }

        // Any non-null object that is not a Card throws ClassCastException. Only suit and rank are
        // compared, so code and selected play no part.
        Card c = (Card)o;

        return (suit == c.suit) && (rank == c.rank);
    }

    // Equal cards share suit and rank, and so share a hash code.
    public final int hashCode()
    {
        return suit * 100 + rank;
    }

    //compare with another card: same suit compares by rank (higher rank first),
    //otherwise suit 1 comes first, then by suit value
    public final int compare(Card c)
    {
        if (this.suit == c.suit)
        {
            // The higher rank sorts first. This at rank 14 against c at rank 10 gives -4.
            return c.rank - this.rank;
        }

        if (this.suit == 1)
        {
            return -1;
            
        }
        else if (c.suit == 1)
        {
            return 1;
        }
        else
        {
            return this.suit - c.suit;
        }

    }

    //判断当前牌与另外一张牌是否同花色且点数相邻
    public final boolean isAdjacentTo(Card c)
    {
        // Only ranks exactly one apart in the same suit count, so A at 14 is not adjacent to 2.
        if (this.rank == c.rank + 1)
        {
            //这张牌的点数为c牌的点数加1
            if (c.suit == this.suit)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (this.rank == c.rank - 1)
        {
            if (c.suit == this.suit)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
