package game.tractor;

import java.util.Vector;

/**
 * TljHand represents a group of cards in a particular hand in poker game
 */
public final class TljHand
{
	public String signature;
	Vector cards;
	Vector runs;
	Vector pairs;
	Vector singles;
	Vector pairList=new Vector();	//包括了成套的对子在内的全部对子
	public int pairCount=0;

	TractorGame context;

	//Construct cards as a hand
	//if fromString is true, a new instance of card will be created for each card. They
	//are the two states we have now, and can be changed in future
	//context为了获取Game里的信息
	public TljHand(Vector cards, boolean fromString,TractorGame context)
	{
		this.context = context;
		this.cards=new Vector();
		// The signature is each code followed by ';', so "011","011" gives "011;011;". An empty
		// hand gives ";".
		signature="";
		if(cards.size()<1)
		{
			signature=";";
		}
		else
		{
			for(int i=0; i<cards.size(); i++)
			{
				Object obj = cards.elementAt(i);
				if(fromString)
				{
					String name = (String)obj;
					TljCard c = new TljCard(name, this.context);
					this.cards.addElement(c);
					signature += name + ";";
				}
				else
				{
					this.cards.addElement(obj);
					signature += ((TljCard)obj).getCode() + ";";
				}
			}
		}

		//Kind cards
		classifyCards();
	}

	//获取当前手上的牌的数目
	public final int size()
	{
		return this.cards.size();
	}

	//检查是否是统一的花色
	public final boolean isUniform()
	{
		if(cards.size()<2) return true;

		TljCard single = (TljCard)cards.elementAt(0);
		int masterKind = single.kind();

		for(int i=1; i<cards.size(); i++)
		{
			single = (TljCard)cards.elementAt(i);
			if(single.kind()!=masterKind)
				return false;
		}
		return true;
	}

	//get the type of the uniform cards
	public final int uniformType()
	{
		if(!isUniform())
			return -1;

		TljCard single = (TljCard)cards.elementAt(0);
		return single.kind();
	}

	//按照UNIFORM的牌进行分类
	public final void classifyCards()
	{
		//init
		runs=new Vector();
		pairs=new Vector();
		singles=new Vector();

		// A mixed hand keeps empty runs, pairs and singles, and pairCount keeps its earlier value.
		if(!isUniform()) return;

		//从前向后遍历牌，如果碰到相邻的二牌，则加入pairs，其余只加入singles
		TljCard c1, c2;
		for(int i = 0; i<cards.size(); i++)
		{
			c1 = (TljCard)cards.elementAt(i);
			if(i == size()-1)
			{
				singles.addElement(c1);
			}else
			{
				c2 = (TljCard)cards.elementAt(i+1);
				// Only neighbouring equal cards, same suit and rank, pair up. Three equal cards
				// give one pair and one single, and equal cards that are not next to each other
				// stay singles.
				if(c1.equals(c2))
				{
					pairs.addElement(c1);
					i++;
				}else
				{
					singles.addElement(c1);
				}
			}
		}

		// This count is taken before buildRuns, so pairs that end up in runs are included.
		pairCount = pairs.size();
		buildRuns();
	}

	public final void buildRuns()
	{
		//从前向后遍历对子，把可以相互跟随的对子连成一组
		TljCard pre, current;
		for(int i = 0; i<pairs.size(); i++)
		{
			Vector tempCards = new Vector();
			tempCards.addElement(pairs.elementAt(i));
			if(i == pairs.size()-1) break;

			for(int j = i+1; j < pairs.size(); j++)
			{
				pre = (TljCard)pairs.elementAt(j-1);
				current = (TljCard)pairs.elementAt(j);
				// A pair joins the run when the previous pair sits directly below it in
				// isFollowedBy's order, so the pairs must be listed lowest first. i also advances
				// so that absorbed pairs do not start another run.
				if(current.isFollowedBy(pre))
				{
					tempCards.addElement(current);
					i++;
				}else
				{
					break;
				}
			}
			if(tempCards.size() > 1)
				insertSorted(runs,new CardGroup(tempCards));
		}

		//刷新用户手中的对子
		pairList.removeAllElements();
		// pairList keeps every pair. Afterwards, pairs keeps only the pairs outside any run.
		for(int i = 0; i < pairs.size(); i++)
			pairList.addElement(pairs.elementAt(i));

		//清理手中的单对子
		Vector vt;
		for(int i = 0; i < runs.size(); i++)
		{
			vt = ((CardGroup)runs.elementAt(i)).cards;
			for(int j = 0; j <vt.size(); j++)
				pairs.removeElement(vt.elementAt(j));
		}
	}

	//insert a group keeping longer groups in front
	public final void insertSorted(Vector dest,CardGroup g)
	{
		if(dest.size() == 0)
		{
			dest.addElement(g);
			return;
		}
		for(int i = 0; i < dest.size(); i++)
		{
			CardGroup element = (CardGroup)dest.elementAt(i);
			// Longer groups go first, and a group of equal size goes after the existing ones.
			// Sizes 3,2 plus a new 3 give 3,3,2.
			if(g.size() > element.size())
			{
				dest.insertElementAt(g,i);
				return;
			}
			if(i == dest.size()-1)//队列尾部
			{
				dest.addElement(g);
				return;
			}
		}
	}

	public final String toString()
	{
		if(!isUniform()) return "垫牌";
		String text="";
		CardGroup g;
		for(int i = 0; i < runs.size(); i++)
		{
			g = (CardGroup)runs.elementAt(i);
			Vector vt = g.cards;
			text+="link:";
			for(int j = 0; j < vt.size(); j++)
			{
				TljCard c = (TljCard)vt.elementAt(j);
				text+=(c.toString() + " ");
			}
			text +="\n";
		}
		text+="pair size:"+pairs.size()+"\n";
		text+="single size:"+singles.size();
		return text;
	}
}
