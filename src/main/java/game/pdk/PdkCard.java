package game.pdk;

/**
 * Card represents a single playing card with suit and rank
 */
public final class PdkCard
{
    public int suit = -1;
    public int rank = -1;   //数值为实际牌面值
    public boolean flagged = false;
    private String code; //first character is the suit, the rest is the rank

    public PdkCard(String code)
    {
        this.code = code;
        parse();
    }

    final void parse()
    {
        try
        {
            // "314" parses to suit 3 and rank 14. A bad or missing part leaves -1.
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

        // A non-PdkCard throws ClassCastException. Flagged and code are ignored.
        PdkCard c = (PdkCard)o;

        return (suit == c.suit) && (rank == c.rank);
    }

    // Equal cards share suit and rank, and so share a hash code.
    public final int hashCode()
    {
        return suit * 100 + rank;
    }

    //compare with another card by rank only: negative, zero or positive when this card is lower, equal or higher
    public final int compareRank(PdkCard c)
    {
        // Rank 5 against rank 9 gives -4.
        return this.rank - c.rank;
    }
   
   //先按照点数比较，如果相等按照花色比较
   public final int compareFully(PdkCard c)
    {
        if (this.rank == c.rank)
        {
            // Equal ranks fall back to suit with the operands swapped, so the lower suit number
            // compares as higher. Suit 0 against suit 2 gives 2.
            return  c.suit- this.suit ;
        }
        else
        {
            return this.rank - c.rank;
        }
    }

}
