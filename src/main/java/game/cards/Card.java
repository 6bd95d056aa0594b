package game.cards;

public final class Card
{
    private String text;
    public boolean selected;
    public int suit;
    public int rank;
    
    public Card(String text)
    {
        this.suit = -1;
        this.rank = -1;
        this.selected = false;
        this.text = text;
        this.parse();
    }
    
    // The first character is the suit (0-3), the rest is the rank.
    final void parse()
    {
        try
        {
            // For example, "310" parses to suit 3 and rank 10. Empty or null text is caught below
            // and leaves both fields at -1.
            final int id = Integer.parseInt(this.text.substring(0, 1));
            this.suit = ((id >= 0 && id <= 3) ? id : -1);
        }
        catch (Exception ex) { this.suit = -1; }
        try
        {
            this.rank = Integer.parseInt(this.text.substring(1));
        }
        catch (Exception ex2) { this.rank = -1; }
    }
    
    public final String getText() {
        return this.text;
    }
    
    public final boolean equals(final Object object)
    {
        if (object == null) {
            return false;
        }
        final Card card = (Card)object;
        return this.suit == card.suit && this.rank == card.rank;
    }
    
    // Equal cards share suit and rank, and so share a hash code.
    public final int hashCode() {
        return this.suit * 100 + this.rank;
    }
    
    // Orders by rank; on equal rank a lower suit index ranks higher.
    public final int compareRank(final Card card)
    {
        if (this.rank == card.rank) {
            return card.suit - this.suit;
        }
        return this.rank - card.rank;
    }
}
