/*
 * Wraps a Vector of Card objects, building each Card from a string or, when isStrings is false,
 * storing the given elements as they are.
 */
package game.cards;

import java.util.Vector;

public final class CardList
{
    Vector cards = new Vector();

    public CardList(final Vector strings, final boolean isStrings)
    {
        for (int i = 0; i < strings.size(); ++i)
        {
            final Object o = strings.elementAt(i);
            if (isStrings)
            {
                cards.addElement(new Card((String) o));
            }
            else
            {
                cards.addElement(o);
            }
        }
    }
    
    final int count() {
        return cards.size();
    }
}
