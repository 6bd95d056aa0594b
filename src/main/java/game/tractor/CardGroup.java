/*
 * Holds a vector of cards as one group; doubled lists each card twice in place, so [a, b] gives
 * [a, a, b, b].
 */
package game.tractor;

import java.util.Vector;

final class CardGroup
{
	Vector cards;

	public CardGroup(Vector cards)
	{
		this.cards = cards;
	}

	public final Vector doubled()
	{
		Vector c = new  Vector();
		for(int i = 0; i < cards.size(); i++)
		{
			c.addElement(cards.elementAt(i));
			c.addElement(cards.elementAt(i));
		}
		return c;
	}

	public final int size()
	{
		return cards.size();
	}
}
