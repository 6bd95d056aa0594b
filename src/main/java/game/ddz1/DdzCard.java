package game.ddz1;

public final class DdzCard
{
    private String text;
    public boolean selected;
    public boolean joker;
    public boolean smallJoker;
    public int suit;
    public int rank;
    
    public DdzCard(String text)
    {
        this.suit = -1;
        this.rank = -1;
        this.selected = false;
        this.text = text;
        this.parse();
    }
    
    // The first character is the suit (0-3, 4 for jokers), the rest is the rank.
    final void parse()
    {
        // Any text starting with "4" is a joker. "40" is the small joker and parses to suit 4,
        // rank 0; "41" is the big joker.
        this.joker = this.text.startsWith("4");
        this.smallJoker = this.text.equals("40");
        try
        {
            final int id = Integer.parseInt(this.text.substring(0, 1));
            // Suit 4 is accepted only so that jokers get a valid suit.
            this.suit = ((id >= 0 && id <= 4) ? id : -1);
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
        final DdzCard card = (DdzCard)object;
        return this.suit == card.suit && this.rank == card.rank;
    }
    
    // Equal cards share suit and rank, and so share a hash code.
    public final int hashCode() {
        return this.suit * 100 + this.rank;
    }
    
    // Jokers rank above all other cards.
    public final int compareRank(final DdzCard ddzCard)
    {
        // Equality means the same suit and rank, so two cards built from the same text compare as
        // 0.
        if (this.equals(ddzCard)) {
            return 0;
        }
        // Jokers are settled before the rank subtraction because their parsed ranks, 0 and 1, sit
        // below every regular rank.
        if (this.joker && ddzCard.joker) {
            if (this.smallJoker) {
                return -1;
            }
            return 1;
        }
        else {
            if (this.joker && !ddzCard.joker) {
                return 1;
            }
            if (!this.joker && ddzCard.joker) {
                return -1;
            }
            return this.rank - ddzCard.rank;
        }
    }
    
    /**
     * Same as compareRank, except that equal ranks are split by suit, with the lower suit index
     * counting as higher.
     */
    public final int compareWithSuit(final DdzCard ddzCard)
    {
        if (this.equals(ddzCard)) {
            return 0;
        }
        if (this.joker && ddzCard.joker) {
            if (this.smallJoker) {
                return -1;
            }
            return 1;
        }
        else {
            if (this.joker && !ddzCard.joker) {
                return 1;
            }
            if (!this.joker && ddzCard.joker) {
                return -1;
            }
            if (this.rank == ddzCard.rank) {
                return ddzCard.suit - this.suit;
            }
            return this.rank - ddzCard.rank;
        }
    }
}
