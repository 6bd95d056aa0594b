/*
 * Parses a card code into suit and rank and judges it against the game's current play level and
 * main suit, read from the shared TractorGame context on every call. The trump tests build on one
 * another: isTrump feeds kind, compareCards and isFollowedBy. compareCards orders cards from plain
 * off-suit cards up to jokers. isFollowedBy decides whether two cards are adjacent for runs,
 * skipping the level rank.
 */
package game.tractor;

public final class TljCard
{
	/**
	 * Indexed by suit 0 to 4; index 4 is the joker entry.
	 */
	public static String[] SUIT_NAMES = {"黑桃", "红桃", "梅花", "方块", "王"};

	//codes starting with '4' are jokers
	public boolean isJoker = false; //default value

	public int suit = -1;//实际花色
	public int rank = -1;//实际点数

	private String code; //first character is the suit, the rest is the rank
	public boolean flagged = false;

	/**
	 * Trump status is not stored, so it follows any change to the context's play level or main
	 * suit.
	 */
	TractorGame context;

	public TljCard(String code, TractorGame context)
	{
		this.context = context;
		flagged = false;    
		this.code = code;
		parse();
	}

	final void parse()
	{
		// Joker codes also parse to suit 4, which is why the suit range below allows 4.
		isJoker = this.code.startsWith("4");

		try
		{
			suit = Integer.parseInt(this.code.substring(0, 1));
			if (suit < 0 || suit > 4)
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
			// For jokers the rank tells them apart: isFollowedBy treats rank 1 as the big joker
			// and 0 as the small one.
			rank = Integer.parseInt(this.code.substring(1));
		}
		catch (Exception ex)
		//if anything fails, signal that with 'unknown ranking'
		{
			rank = -1;
		}
	}

	//trumps are kind 4, other cards are their suit
	public final int kind()
	{
		if(this.isTrump())
		{
			// Every trump maps to the one value 4, so a hand mixing jokers, level cards and
			// trump-suit cards still counts as one kind.
			return 4;
		}
		else
		{
			return suit;
		}
	}

	public final String getCode()
	{
		return code;
	}


	public final boolean isTrumpRank()
	{
		if(this.rank == this.context.getPlayLevel() && !this.isJoker)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isTrumpSuitRank()
	{
		// With mainColor outside 0 to 3 there is no trump suit, so no card passes this test.
		if(this.isTrumpRank() && (this.suit == this.context.mainColor) && (this.context.mainColor >= 0 && this.context.mainColor <= 3))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isTrumpRankOtherSuit()
	{
		if(this.isTrumpRank() && this.suit != this.context.mainColor)//必须等级
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isTrumpRankOrJoker()
	{
		if(this.isTrumpRank() || this.isJoker)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isPlainTrumpSuit()
	{
		// Level cards and jokers are left out, so this test and isTrumpRankOrJoker never both hold
		// for one card.
		if(this.suit == this.context.mainColor && (this.context.mainColor >= 0 && this.context.mainColor <= 3) && !this.isTrumpRankOrJoker())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isTrump()
	{
		if(this.isPlainTrumpSuit() || this.isTrumpRankOrJoker())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}

		TljCard c = (TljCard)o;

		return (suit == c.suit) && (rank == c.rank);
	}

	//compare with another card, return a negative value, 0 or a positive value when this card is lower, equal or higher
	private final int compareCards(TljCard c, boolean ignoreSuit)
	{
		if(c == null) return 0;
		//1.They are totally same.
		if(this.equals(c))
		{
			return 0;
		}
		else if(this.isTrump() && !c.isTrump())
		{
			return 1;
		}
		else if(!this.isTrump() && c.isTrump())
		{
			return -1;
		}

		else if(!this.isTrump() && !c.isTrump())//都不是主牌，同花色比较点数
		{
			// Off-suit cards of different suits are either unranked (0) or ordered by suit value,
			// depending on ignoreSuit.
			if(this.suit == c.suit)
			{
				return this.rank - c.rank;
			}
			else if (ignoreSuit)//两张牌不是同一花色
			{
				return 0;
			}
			else
			{
				return this.suit - c.suit;
			}
		}

		//以下两张都是主牌
		else if(this.isJoker)
		{
			if(!c.isJoker)//这张牌是王
				return 1;
			else
				return this.rank - c.rank;//大小王比较
		}
		else if(this.isTrumpSuitRank())//主级牌比较
		{
			// Two equal trump-suit level cards were already caught by equals, so here the other
			// card is always lower unless it is a joker.
			if(c.isJoker)
				return -1;
			else
				return 1;
		}
		else if(this.isTrumpRankOtherSuit())//副级牌比较
		{
			if (c.isJoker || c.isTrumpSuitRank())
			{
				return -1;
			}
			else if (!c.isTrumpRankOtherSuit())
			{
				return 1;
			}
			else
			{
				// Level cards of two off suits have equal strength in play.
				if (ignoreSuit)
				{
					return 0;
				}
				
				else
				{
					return this.suit - c.suit;
				}
			}
		}
		else//剩下的是主花色的普通牌
		{
			if(c.isJoker || c.isTrumpRank())
				return -1;
			else
				return this.rank - c.rank;
		}
	}
	//获得牌比较的高下
	public final int compareTo(TljCard c)
	{    
		// Never ignores suit, so two distinct cards compare as 0 only when neither is a trump and
		// both have the same suit and rank.
		return compareCards(c, false);
	}

	public final String toString()
	{
		return this.code;
	}

	/*判断是否可以相邻*/
	public final boolean isFollowedBy(TljCard c)
	{
		// True when c is one step below this card; TljHand.buildRuns calls it as later pair
		// followed by earlier pair.
		if(c == null) return false;

		if(this.isTrump())
		{
			if(!c.isTrump())
			{
				return false;
			}

			if(this.isJoker)
			{
				if(this.rank == 1)//大王
				{
					if(c.rank == 0)//小王
						return true;
					else
						return false;
				}
				else//小王
				{//下面跟主级牌，无主时跟任一级牌
					// With no trump suit, the small joker may be followed by a level card of any
					// suit.
					if(c.isTrumpSuitRank() || (c.isTrumpRankOtherSuit() && (context.mainColor < 0 || context.mainColor > 3)))
						return true;
					else
						return false;
				}
			}
			else if(this.isTrumpSuitRank())//同一花色的主级牌
			{
				return c.isTrumpRankOtherSuit();
			}
			else if(this.isTrumpRankOtherSuit())//副级牌
			{
				// Level 14 means aces are the level cards, so the step below them is the king, 13.
				if(context.getPlayLevel() == 14)//如果是A级牌，下张则是K
				{
					if(c.rank == 13)//K
						return true;
					else
						return false;
				}
				else
				{
					if(c.rank == 14)//A
						return true;
					else
						return false;
				}
			}
			else if(this.rank == (context.getPlayLevel()+1))//级牌的上一张，跳过级牌
			{
				// The level rank is skipped: at level 5, a 6 is followed by a 4.
				if(c.rank == context.getPlayLevel()-1 && !c.isJoker)
					return true;
				else
					return false;
			}
			else
			{
				if(c.rank == this.rank - 1 && !c.isJoker)
					return true;
				else
					return false;
			}
		}
		else if(c.suit != this.suit)//不是主牌时花色一定相同
			return false;
		else//同花色
		{
			if(this.rank == (context.getPlayLevel()+1))//级牌的上一张，跳过级牌
			{
				if(c.rank == context.getPlayLevel()-1)
					return true;
				else
					return false;
			}
			else
			{
				// Plain step down, such as 9 followed by 8.
				if(c.rank == (this.rank - 1))
					return true;
				else
					return false;
			}
		}
	}   
}
