/*
 * Runs the client side of a four-seat card game round on a J2ME canvas. Server messages build and
 * update the local hand, the recent plays and the per-seat card counts. Key events move a paged
 * cursor over the hand, flag cards and submit a play. applyDeal and restoreState fill the hand
 * through insertSorted, so the hand stays in ascending compareFully order and its last element is
 * the highest card. tryPlay checks the rules locally before sendPlay sends a 616 request; onPlayed
 * then applies the server's echo. paint and its helpers draw everything from the same shared
 * fields.
 */
package game.pdk;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.MainCanvas;
import common.GameScreen;
import common.Message;

final public class PdkGameView extends GameScreen  {

	/**
	 * Snapshot of countdown taken each time countdown is reset; getCardsLeftTotal uses cachedTimer
	 * - countdown as the time elapsed since that reset.
	 */
	int cachedTimer; 
	public Vector hand =  new Vector(); 
	public Vector trickHistory =  new Vector();
	/**
	 * Remaining card count per seat 0..3. It is reset to 13 each round, reduced by the group size
	 * in onPlayed and overwritten by restoreState.
	 */
	public int cardsLeft[] = new int[4];
	public int dealer = -1;
	/**
	 * Seat that opened the current trick. drawTricks maps trickHistory entry i to seat (leader +
	 * i) % 4, so entries, passes included, must arrive in seat order starting from this seat.
	 */
	public int leader = -1;

	/**
	 * Negative states make tick return before it touches the countdown.
	 */
	final static int CS_WAITING = -2;
	final static int CS_SHOWRESULT = -4;
	final static int CS_CHUPAI = 102;	
	
	/**
	 * While true, a lead from the local seat holding all 13 cards must satisfy
	 * containsSpecialCard.
	 */
	boolean firstStage =true;
	int cardWidth;
	int cardHeight;
	public Image cardsImage;
	public int pageIndex = 0;
	public int cursor = 0;
	int playButtonY;
	Image playImage;
	int playButtonHeight;
	int playButtonWidth;
	/**
	 * Groups this client has sent but the server has not yet echoed; they are drawn above the hand
	 * until onPlayed clears them.
	 */
	Vector ownPlayed;
	boolean confirming = false;
	/**
	 * 0 selects the confirm-pass button and 1 selects cancel; only 0 leads to sendPlay.
	 */
	int confirmSelection = 0;
	Image confirmPassImage;
	int confirmWidth ;
	int confirmHeight;
	Image passImage;
	/**
	 * showMessage sets this to 10, any key sets it to -1, and tick decrements it; paint shows the
	 * popup only while it is positive.
	 */
	static int messageTimer = 0;
	int cardSpacing = 13;
	int cardsPerPage = 7;
	/**
	 * cardHeight is still 0 when this runs, so rowHeight starts at 2 until loadImages recomputes
	 * it.
	 */
	int rowHeight = cardHeight+2;
	boolean hasPlayed;
	public static  int playTimeLimit = 64;

	public PdkGameView() {
		GameScreen.imagePath  = "/g/";
	}
	
	/**
	 * ownPlayed must exist before resetGame, because clearRound calls removeAllElements on it.
	 */
	public void initGame() {

		ownPlayed = new Vector();
		loadImages();
		resetGame();
	}
	public void resetGame() {
		dealer = -1;
		currentTurn = -1;
		leader = -1;
		firstStage =true;
		clearRound();		
	}
	private void clearRound() {			
		ownPlayed.removeAllElements();
		countdown = -1;
		cachedTimer = countdown;
		pageIndex = 0;
		cursor = 0;
		confirming = false;
		confirmSelection = 0;
		hand.removeAllElements();
		trickHistory.removeAllElements();
		for(int i=0;i<4;i++) cardsLeft[i] = 13;
		messageTimer = -1;
	}

	/**
	 * Expects exactly 13 ';'-separated codes in "PaiList". The dealer leads the first trick, and
	 * the full time limit starts.
	 */
	protected void applyDeal(Message msg) {
		clearRound();
		mySeat = Integer.parseInt(msg.getString("myTurn"));
		playTimeLimit = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
		String cardlist = msg.getString("PaiList");
		String cardcodes[] = new String[13];
		splitCards(cardlist, cardcodes, 13);
		dealer = Integer.parseInt(msg.getString("zhuang"));
		leader = dealer;
		currentTurn = leader;		

		firstStage = Integer.parseInt(msg.getString("isFirstStage"))==1;
		for (int i = 0; i < 13; i++) {
			PdkCard card = new PdkCard(cardcodes[i]);
			this.insertSorted(hand, card);
		}
		clientState = CS_CHUPAI;
		countdown = playTimeLimit;		
		cachedTimer = countdown;
		
		requestRepaint();
	}

	/**
	 * Fills result[0..count-1] with successive ';'-separated pieces, taking the final piece up to
	 * the end of the string; for example "a;b;c" with count 3 gives a, b, c.
	 */
	final private static void splitCards(String s, String[] result, int count) {
		int start = 0;
		int end = 0;
		int i = 0;
		while (i < count) {
			end = s.indexOf(';', start);
			if (end == -1) {
				result[i] = new String(s.substring(start));
			} else
				result[i] = new String(s.substring(start, end));
			start = end + 1;
			i++;
		}
	}

	/**
	 * Linear scan that inserts c before the first element it compares less than or equal to,
	 * keeping the vector ascending. For example, inserting 5 into [3,5,8] places it at index 1,
	 * ahead of the existing 5.
	 */
	public void insertSorted(Vector owner, PdkCard c) {
		if (owner.size() > 0) {
			boolean inserted = false;
			for (int i = 0; i < owner.size(); i++) {
				if (c.compareFully((PdkCard) owner.elementAt(i)) <= 0) {
					owner.insertElementAt(c, i);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				owner.addElement(c);
			}
		} else
			owner.addElement(c);
	}

	private void loadImages() {
		final String fileName = "cards.png";
		try {
			cardsImage = Image.createImage(imagePath + fileName);

		} catch (IOException ioe) {
		}
		
		// The card sheet is treated as 13 columns by 4 rows, so one cell is a quarter of the
		// height and a thirteenth of the width.
		cardHeight = cardsImage.getHeight() / 4;
		cardWidth = cardsImage.getWidth() / 13;
		if(cardWidth<13){
			// Narrow cards overlap by a fifth of their width; for example, a width of 10 gives a
			// spacing of 8.
			cardSpacing = cardWidth - cardWidth/5;
		}
		rowHeight= cardHeight - cardHeight/10;
		// Number of hand cards that fit on one row; for example, a screen width of 176 with
		// spacing 13 gives 13.
		cardsPerPage = MainCanvas.screenWidth / cardSpacing;
		
	
		try {
			// The play button image and its position exist only on pointer devices.
			if (MainCanvas.hasPointer) {
				playImage = Image.createImage(imagePath + "play.png");
				playButtonHeight = playImage.getHeight();
				playButtonWidth = playImage.getWidth();
				playButtonY = MainCanvas.screenHeight - 2 - playButtonHeight;
			} 
					
		} catch (Exception e1) {			
		}

		try {
			passImage = Image.createImage(imagePath + "pass.png");
			
			confirmPassImage = Image.createImage(imagePath + "confirmpass.png");
			confirmWidth = confirmPassImage.getWidth();
			confirmHeight = confirmPassImage.getHeight();			
		} catch (IOException ioe) {
		}

	}

	/**
	 * Column inside a page row; for example, with 7 per page and spacing 13, index 9 sits at 2 *
	 * 13 = 26.
	 */
	private int columnX(int index) {
		return index % cardsPerPage * cardSpacing;
	}

	/**
	 * Pages are stacked upward from the bottom, and the last page is lowest. With 13 cards at 7
	 * per page there are 2 pages: index 3 sits one rowHeight above index 9, and index 9 sits at
	 * screenHeight - cardHeight. Both are lifted further by the toolbar on pointer devices.
	 */
	private int rowY(int index) {
		return MainCanvas.screenHeight
			- (rowHeight
					* (pageCount() - index / cardsPerPage - 1)) - cardHeight
			- ((MainCanvas.hasPointer)?(toolbarHeight + 2):0);
	}

	/**
	 * Both switches run for every key: keyCode handles the digit shortcuts and keyId handles game
	 * actions. Any key hides the popup.
	 */
	public void onKey(int keyCode, int keyId) {
		messageTimer = -1;
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			handleToggle(keyCode,keyId);
			break;
		case Canvas.KEY_NUM3:
			handleDeselectAll(keyCode,keyId);
			break;
		}
		
		switch (keyId) {
		// Paging wraps around, and the cursor is clamped so it stays on a card of the new page,
		// which may be shorter.
		case Canvas.UP:
			pageIndex--;
			if (pageIndex < 0)
				pageIndex = pageCount() - 1;
			if (cursor > cardsOnPage() - 1)
				cursor = cardsOnPage() - 1;
			requestRepaint();
			break;
		case Canvas.DOWN:
			pageIndex++;
			if (pageIndex >= pageCount())
				pageIndex = 0;
			if (cursor > cardsOnPage() - 1)
				cursor = cardsOnPage() - 1;
			requestRepaint();
			break;
		case Canvas.LEFT:
			moveLeft();			
			break;
		case Canvas.RIGHT:
			moveRight();
			break;
		case Canvas.FIRE:
			playSelected();			
			break;
		}
	}

	final void playSelected() {
		if (clientState == CS_CHUPAI) {
			tryPlay(getSelectedCards());
		}
	}

	/**
	 * Newest non-empty group, skipping passes (size 0); null when the history is empty or holds
	 * only passes.
	 */
	final PdkHand lastPlayedGroup() {
		if (trickHistory.size() == 0)
			return null;
		for (int i = trickHistory.size() - 1; i >= 0; i--)
			if (((PdkHand) trickHistory.elementAt(i)).size() > 0)
				return (PdkHand) trickHistory.elementAt(i);
		return null;
	}

	public void showMessage(int playerOut, int linesOut, String l1, String l2,
			String l3) {
		MainCanvas.playSound(1);
		messageTimer = 10;
		messageLines = linesOut;
		messageLine1 = l1;
		messageLine2 = l2;
		messageLine3 = l3;
		requestRepaint();
	}
	
	/**
	 * Checks run in order: turn, shape validity, lead rules or follow rules, and finally the
	 * single-card rule for the next seat. Each failure shows a popup and sends nothing.
	 */
	private void tryPlay(Vector sel) {
		if (currentTurn != mySeat) {
			confirming = false;
			showMessage(mySeat, 2, "还没轮到我", "出牌！", null);
			return;
		}
		PdkHand group = new PdkHand(sel, false);
		if (!group.isValid()) {
			showMessage(mySeat, 2, "出牌不符合", "规则,请重选！", null);
			return;
		}
		if (trickHistory.isEmpty()) {
			if (sel.size() == 0) {
				showMessage(mySeat, 2, "首家必须出牌", "不能通过！", null);
				return;
			}
			if (firstStage && cardsLeft[mySeat] == 13
					&& !group.containsSpecialCard()) {
				showMessage(mySeat, 3, "第一盘先出牌", "必须含方块3", "请重新选牌");
				return;
			}
		} else {
			PdkHand topGroup = lastPlayedGroup();
			// An empty selection is a pass. When the next seat holds one card and the top play is
			// a single, the pass is refused if the highest card in hand outranks it.
			if (sel.size() == 0) {
				int next = nextSeat(mySeat);				
				// 单张压制
				if(cardsLeft[next] == 1 && topGroup.size() == 1){
					if(((PdkCard)hand.lastElement()).compareRank((PdkCard)topGroup.cards.firstElement()) > 0){
						showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
						return;
					}
				}
				// Passing takes two steps: the first FIRE opens the dialog, and the second closes
				// it and passes only if selection 0 is chosen.
				if (!confirming) {
					confirming = true;
					confirmSelection = 0;
					requestRepaint();
					return;
				}
				confirming = false;
				if (confirmSelection == 0) {
					sendPlay(group);
				}
				return;
			} else if (group.compareWith(topGroup) <= 0) {
				if (group.size() != topGroup.size()) {
					showMessage(mySeat, 2, "出牌张数错误", "需要出" + topGroup.size()
							+ "张", null);
				} else {
					if(group.kind == topGroup.kind)
						showMessage(mySeat, 2, "您出牌太小", "请重新选牌！", null);
					else
						showMessage(mySeat, 2, "出牌类型不匹", "配,请重新选牌！", null);
				}
				return;
			}
		}
		int next = nextSeat(mySeat);
		PdkCard top;
		// When the next seat holds one card, a single card played must have the same rank as the
		// highest card in hand.
		if(sel.size() == 1 && cardsLeft[next] == 1){
			top = (PdkCard)hand.lastElement();
			PdkCard sc = (PdkCard)sel.firstElement(); 
			if(sc.compareRank(top) != 0){
				showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
				return;
			}
		}
		sendPlay(group);
	}

	/**
	 * Builds "616&mycount=<hand size>&count=<n>" and, for a non-empty group, appends "&cards="
	 * with each code followed by ';'. mycount is the size before removal, because cards leave the
	 * hand only when the echo arrives. Setting currentTurn to -1 blocks further plays, and
	 * hasPlayed hides this seat's history entry while ownPlayed shows the sent group.
	 */
	public void sendPlay(PdkHand group) {
		MainCanvas.playSound(0);
		StringBuffer request = new StringBuffer();
		request.append(616);
		request.append("&mycount=" + hand.size());
		request.append("&count=");
		request.append(group.size());
		if(group.size()>0){
			request.append("&cards=");
			for (int i = 0; i < group.size(); i++) {
				request.append(((PdkCard) group.cards.elementAt(i)).getCode());
				request.append(";");
			}
		}		
		ownPlayed.addElement(group);
		pageIndex = 0;
		cursor = 0;
		currentTurn = -1;
		countdown = 5;
		cachedTimer = countdown;
		hasPlayed = true;
		MainCanvas.getConnection().send(request.toString());
		requestRepaint();

	}

	/**
	 * Removes each card with Vector.removeElement, so matching relies on PdkCard equality.
	 */
	public void removeCards(Vector owner, Vector cs) {
		for (int i = 0; i < cs.size(); i++) {
			owner.removeElement(cs.elementAt(i));
		}
	}

	/**
	 * The result keeps hand order, so the selection is still ascending.
	 */
	public Vector getSelectedCards() {
		Vector selected = new Vector();
		for (int i = 0; i < hand.size(); i++) {
			PdkCard c = (PdkCard) hand.elementAt(i);
			if (c.flagged)
				selected.addElement(c);
		}
		return selected;
	}

	/**
	 * In the dialog, left and right both toggle between the two buttons; otherwise the cursor
	 * wraps within the current page.
	 */
	final void moveRight() {
		if (confirming) {
			if (confirmSelection == 0)
				confirmSelection = 1;
			else
				confirmSelection = 0;
		} else {
			cursor++;
			if (cursor >= cardsOnPage())
				cursor = 0;
		}
		requestRepaint();
	}

	final void moveLeft() {
		if (confirming) {
			if (confirmSelection == 0)
				confirmSelection = 1;
			else
				confirmSelection = 0;
		} else {
			cursor--;
			if (cursor < 0)
				cursor = cardsOnPage() - 1;
		}
		requestRepaint();
	}

	/**
	 * Full pages return cardsPerPage, and the last page returns the remainder; for example, 13
	 * cards at 7 per page give 7 and 6.
	 */
	public int cardsOnPage() {
		int pageCount = pageCount();
		if (pageIndex < pageCount - 1)
			return cardsPerPage;
		else
			return hand.size() - ((pageCount - 1) * cardsPerPage);
	}

	/**
	 * Card flagging works only during the play state.
	 */
	private void handleToggle(int button, int mode) {
		switch (clientState) {
		case CS_CHUPAI:
			toggleFocusedCard();
			return;
		}
	}

	private void handleDeselectAll(int button, int mode) {
		switch (clientState) {
		case CS_CHUPAI:
			deselectAll();
			return;
		}		
	}

	/**
	 * Stops at the first null entry, and in that case skips the repaint.
	 */
	private void deselectAll() {
		for (int i = 0; i < hand.size(); i++) {
			PdkCard card = (PdkCard) hand.elementAt(i);
			if (card == null)
				return;
			card.flagged = false;
		}
		requestRepaint();
	}

	private void toggleFocusedCard() {
		PdkCard card = getFocusedCard();
		if (card == null)
			return;
		card.flagged = !card.flagged;
		requestRepaint();
	}

	/**
	 * Input is dropped entirely while waiting for the table.
	 */
	public void handleEvent(int button, int mode) {
		if (clientState == CS_WAITING)
			return;
		onKey(button, mode);
	}

	/**
	 * The drawing order sets the layering: background, seats, toolbar, tricks, hand, focus,
	 * counts, play button, dialog, and the popup last so it sits on top.
	 */
	public void paint(Graphics g) {
		g.setColor(0x29750b);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (clientState == CS_WAITING) {
			drawWaiting(g);
			return;
		}
		for (int i = 0; i < playerCount; i++) {
			drawSeat(g, i, 0);
		}
		if (MainCanvas.hasPointer) {
			g.drawImage(toolbarImage, toolbarX, toolbarY, Graphics.TOP | Graphics.LEFT);
		}
		
		if (clientState == CS_CHUPAI) {
			drawTricks(g);
			drawHand(g);
			drawFocus(g);
			drawPlayerCounts(g);
			
			if (MainCanvas.hasPointer && currentTurn == mySeat && !confirming) {
				// 出牌按钮
				g.drawImage(playImage, (MainCanvas.screenWidth - playButtonWidth) / 2, playButtonY,
						Graphics.TOP | Graphics.LEFT);
			}		
			if (confirming) {
				drawConfirmDialog(g);
			}
			if (messageLines >= 1 && messageTimer > 0) {
				drawSeat(g, mySeat, 1);
			}
		} 
	}

	/**
	 * The two button frames are at fixed offsets x+6 and x+54 inside the dialog image; each is
	 * drawn twice to give a 2-pixel border.
	 */
	final void drawConfirmDialog(Graphics g) {
		int x = (MainCanvas.screenWidth - confirmWidth) / 2;
		int y = (MainCanvas.screenHeight - confirmHeight) / 2;
		g.drawImage(confirmPassImage, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 0, 0);
		if (confirmSelection == 0) {
			g.drawRect(x + 6, y + 20, 38, 16);
			g.drawRect(x + 6 + 1, y + 20 + 1, 36, 14);
		} else {
			g.drawRect(x + 54, y + 20, 38, 16);
			g.drawRect(x + 54 + 1, y + 20 + 1, 36, 14);
		}
	}

	/**
	 * Shows at most the last four history entries. The own seat's entry is hidden while hasPlayed
	 * is set, and the entry of the seat whose turn it is is also hidden.
	 */
	private void drawTricks(Graphics g) {
		if (leader < 0)
			return;
		int start = trickHistory.size() - 4;
		int x = 10;
		int y = 10;
		if (start < 0)
			start = 0;

		for (int i = start; i < trickHistory.size(); i++) {
			PdkHand group = (PdkHand) trickHistory.elementAt(i);
			if (group == null)
				continue;
			// For example, with leader 2, entry i = 3 belongs to seat (2 + 3) % 4 = 1.
			int seat = (leader + i) % 4;
			int groupWidth = (group.cards.size() + 1) * cardSpacing;
			// Positions follow the seat's relation to mySeat: above the hand, top for the opposite
			// seat, right for the next seat, left for the previous seat.
			if (seat == mySeat) {
				x = (MainCanvas.screenWidth - groupWidth) / 2;
				y = MainCanvas.screenHeight - avatarHeight - (pageCount() + 1) * rowHeight - 3-(MainCanvas.hasPointer?toolbarHeight:0);
			}
			if (seat % 2 == mySeat % 2 && seat != mySeat) {
				x = (MainCanvas.screenWidth - groupWidth) / 2;
				y = avatarHeight + 2;
			}
			if (nextSeat(mySeat) == seat) {
				x = MainCanvas.screenWidth - groupWidth - 5;
				y = MainCanvas.screenHeight / 2 - avatarHeight - 9;
			}
			if (nextSeat(seat) == mySeat) {
				x = 2;
				y = (MainCanvas.screenHeight - avatarHeight) / 2 + avatarHeight;
			}
			if (!(hasPlayed && seat == mySeat) && seat != currentTurn) 
				drawGroup(g, group, x, y);
			
		}
		// Unconfirmed own plays are drawn at the own-seat position, just above the hand.
		for (int i = 0; i < ownPlayed.size(); i++) {
			PdkHand group = (PdkHand) ownPlayed.elementAt(i);
			int groupWidth = (group.size() + 1) * cardSpacing;
			x = (MainCanvas.screenWidth - groupWidth) / 2;
			y = MainCanvas.screenHeight - avatarHeight - 2 - rowHeight * pageCount();
			y -= (MainCanvas.hasPointer)? toolbarHeight:0;
			drawGroup(g, group, x, y);
		}
	}

	/**
	 * x advances before each card, so the first card starts one spacing in; this matches the (n +
	 * 1) * cardSpacing width used for centring.
	 */
	final void drawGroup(Graphics g, PdkHand group, int x, int y) {
		if (group.size() == 0)
			// pass
			g.drawImage(passImage, x, y, Graphics.TOP | Graphics.LEFT);
		else {		
			for (int i = 0; i < group.size(); i++) {
				x += cardSpacing;
				PdkCard card = (PdkCard) group.cards.elementAt(i);
				drawCard(card, g, x,y);
			}
		}
	}

	private void drawFocus(Graphics g) {
		g.setColor(0, 0, 255);
		PdkCard card = getFocusedCard();				
		if (card != null)			
			drawCardFrame(card, g,
					columnX(pageIndex * cardsPerPage + cursor),
					rowY(pageIndex * cardsPerPage + cursor), cardWidth,
					cardHeight);
	}

	/**
	 * Flagged cards are drawn 5 pixels higher by drawCard, so their frame is raised by the same
	 * amount.
	 */
	public void drawCardFrame(PdkCard c, Graphics g, int x, int y, int width,
			int height) {
		if (c.flagged) {
			g.drawRect(x, y - 5, width, height);
			g.drawRect(x - 1, y - 5 - 1, width + 2, height + 2);
		} else {
			g.drawRect(x, y, width, height);
			g.drawRect(x - 1, y - 1, width + 2, height + 2);
		}

	}

	/**
	 * The index is pageIndex * cardsPerPage + cursor; for example, page 1, cursor 2 at 7 per page
	 * gives 9. Out-of-range values return null.
	 */
	private PdkCard getFocusedCard() {
		try {
			if (hand.size() == 0)
				return null;
			int focusedCardIndex = pageIndex * cardsPerPage + cursor;			
			if (focusedCardIndex > hand.size()-1 || focusedCardIndex < 0)
				return null;
		return ((PdkCard) hand.elementAt(focusedCardIndex));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Always shows two digits: 7 gives "07" and 12 gives "12". A negative value such as -1 takes
	 * the digit after the sign, giving "01", and 123 shows only "12".
	 */
	private void drawCount(Graphics g, int time, int x, int y) {
		if(clientState != CS_CHUPAI) return;
		char a='0', b='0';
		String count = Integer.toString(time);
		if(time>=10){
			a = count.charAt(0);
			b = count.charAt(1);
		}else if(time>=0){
			b = count.charAt(0);
		}else{
			b = count.charAt(1);
		}
		drawDigit(a, x, y, 7, 13, 0xff0000, true,
				true, g);
		drawDigit(b, x + 9, y, 7, 13, 0xff0000,
				true, true, g);
		
	}

	/**
	 * Ceiling division: 13 cards at 7 per page give 2 pages, and an empty hand gives 0.
	 */
	public int pageCount() {
		int pageCount = hand.size() / cardsPerPage;
		if (hand.size() % cardsPerPage > 0)
			pageCount++;
		return pageCount;
	}

	private void drawHand(Graphics g) {
		try {			
			for (int i = 0; i < hand.size(); i++) {
				PdkCard card = (PdkCard) hand.elementAt(i);		
				if (card != null)
					drawCard(card, g, columnX(i), rowY(i));			
			}		
		} catch (Exception e) {	
		}
	}

	/**
	 * Maps rank to a sheet column (14 to 0, 15 to 1, any other rank r to r - 1), with suit as the
	 * row; for example, suit 2 and rank 5 give 2 * 13 + 4 = 30.
	 */
	public int cardIndex(PdkCard card) {	
		int rank = card.rank;
		if (rank == 14)
			rank = 0;
		else if (rank == 15)
			rank = 1;
		else
			rank -= 1;
		return card.suit * 13 + rank;
	}

	public void drawCard(PdkCard card, Graphics g,
			int x, int y) {
		if (card == null)
			return;
		try {
			int shortIndex = cardIndex(card);
			if (card.flagged)
				y = y - 5;
			// Row count of the sheet, which is 4 given how loadImages derived cardHeight.
			int i = cardsImage.getHeight()/cardHeight;
			drawSheetCell(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, x, y, 13, i, shortIndex % 13, shortIndex /13);
											
		} catch (Exception e) {
		}
	}

	/**
	 * messageTimer counts down even in negative states; countdown is only read here.
	 */
	public void tick() {
		// The decrement comes before the state checks, so the popup timer runs down in every
		// state.
		messageTimer--;
		if (clientState < 0)
			return;
		if (countdown < 0)
			return;
		
		if (clientState == CS_CHUPAI) {
			// autoPlay fires only when the countdown is exactly 0 on the local seat's turn.
			if (countdown == 0 && currentTurn == mySeat) {
				autoPlay();
			}
			requestRepaint();
		}	
		
	}
	
	/**
	 * On a lead, it plays the card with code "33" in the first stage with a full hand, and
	 * otherwise plays the highest card. On a follow, it plays the highest card only against a
	 * single when the next seat or this hand holds one card and that card beats the top; otherwise
	 * it sends an empty group, which is a pass.
	 */
	final void autoPlay(){
		Vector autoPlayCards = new Vector();
		if (trickHistory.isEmpty()) {
			if(firstStage && cardsLeft[mySeat] == 13){
				//自动出方块3
				autoPlayCards.addElement(new PdkCard("33"));
			}else{
				//自动出最大单张
				autoPlayCards.addElement(hand.lastElement());
			}
			confirming = false;
			sendPlay(new PdkHand(autoPlayCards,false));
			return;	
		}
		PdkHand topGroup = lastPlayedGroup();
		final int next = nextSeat(mySeat);
		
		// 单张压制
		if(topGroup != null){
			if(topGroup.size() == 1 &&
				(cardsLeft[next] == 1 || hand.size() == 1)){
				Vector tmp = new Vector();
				tmp.addElement(hand.lastElement());
				PdkHand group = new PdkHand(tmp, false);
				if(group.compareWith(topGroup) > 0){
					autoPlayCards.addElement(hand.lastElement());
				}
			}
		}
		confirming = false;
		sendPlay(new PdkHand(autoPlayCards,false));
	}
	
	/**
	 * The server echo replaces ownPlayed. Only the local seat's cards are removed from the hand;
	 * other seats change only in cardsLeft.
	 */
	private void onPlayed(Message msg) {
		ownPlayed.removeAllElements();
		countdown = -1;
		cachedTimer = countdown;	
		MainCanvas.playSound(0);
		
		int playerIdx =Integer.parseInt(msg.getString("idx"));
		String cardCodes = msg.getString("cards");
		Vector playCards = GameScreen.split(cardCodes, ';');
		PdkHand group = new PdkHand(playCards, true);

		if (playerIdx == mySeat) {
			hasPlayed = false;
			trickHistory.addElement(group);
			cardsLeft[mySeat] -= group.size();
			removeCards(hand, group.cards);
		} else {
			trickHistory.addElement(new PdkHand(playCards, true));
			cardsLeft[playerIdx] -= group.size();
		}
		boolean tricksFinished = msg.getString("isTrackEnd").equals("1");
		boolean lastTricksFinished = msg.getString("isStageEnd").equals("1");		
		// At a trick end it pauses 2 seconds, then the server-named seat leads a cleared history.
		// At a stage end it resets the seats, pauses, shows the result and enters CS_SHOWRESULT.
		// Otherwise it pauses 1 second and passes the turn to the next seat.
		if(tricksFinished || lastTricksFinished){
			if(tricksFinished){
				currentTurn = -1;		
				requestRepaint();
				// Pauses the calling thread for 2 seconds after requestRepaint so the finished trick
				// stays visible before it is cleared.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				leader = Integer.parseInt(msg.getString("firstsite"));			
				currentTurn = leader;
				trickHistory.removeAllElements();
				countdown = playTimeLimit;		
				cachedTimer = countdown;
			}
			if(lastTricksFinished){
				currentTurn = -1;
				leader = -1;
				dealer =-1;
				countdown = -1;
				cachedTimer = countdown;				
				requestRepaint();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}							
				trickHistory.removeAllElements();
				showStageResult(msg);
				clientState = CS_SHOWRESULT;
			}
		}else{
			requestRepaint();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			currentTurn = nextSeat(playerIdx);
			countdown = playTimeLimit;		
			cachedTimer = countdown;
		}
		requestRepaint();
	}

	/**
	 * drawStuff 0 draws only the avatar, 1 only the popup, and 2 both; the popup appears only at
	 * mySeat. Seats are placed relative to mySeat: bottom, right, top, left.
	 */
	public void drawSeat(Graphics g, final int player, final int drawStuff) {
		if(player < 0) return;
		if(seatIds[player] < 0) return;
		int x = 0;
		int y = 0;
		int boxLeft = 0;
		int boxTop = 0;
		int boxWidth = 0;
		int boxHeight = 0;
		int width = avatarSheetWidth / 8;
		if (messageLines > 0) {
			int per = 4;
			int textWidth = g.getFont().stringWidth(messageLine1);
			if (messageLine2 != null)
				textWidth = Math.max(g.getFont().stringWidth(messageLine2), textWidth);
			if (messageLine3 != null)
				textWidth = Math.max(g.getFont().stringWidth(messageLine3), textWidth);
			// The box is as wide as the widest line and as tall as the line count times the font
			// height, with 4 pixels of padding.
			boxWidth = textWidth + per;
			boxHeight = g.getFont().getHeight() * messageLines + per;
		}

		if (player == mySeat) {
			x = (MainCanvas.screenWidth - width) / 2;
			y = MainCanvas.screenHeight - avatarHeight - 2;
			boxLeft = (MainCanvas.screenWidth - boxWidth) / 2;
			if (clientState == CS_CHUPAI)
				y -= rowHeight * pageCount();
			if(MainCanvas.hasPointer)
				y-=toolbarHeight;
			boxTop = y - boxHeight;
		} else if (player == (mySeat + 1) % playerCount) {
			x = MainCanvas.screenWidth - width;
			y = (MainCanvas.screenHeight - avatarHeight) / 2;
			boxLeft = x - boxWidth - 2;
			boxTop = y;
		} else if (player == (mySeat + 2) % playerCount) {
			x = (MainCanvas.screenWidth - width) / 2;
			y = 0;
			boxLeft = (MainCanvas.screenWidth - boxWidth) / 2;
			boxTop = y + avatarHeight + 2;
		} else if (player == (mySeat - 1 + playerCount) % playerCount) {
			x = 0;
			y = (MainCanvas.screenHeight - avatarHeight) / 2;
			boxLeft = 0 + width + 2;
			boxTop = y;
		}

		if (drawStuff != 1)
			drawPlayer(g, player, x, y);

		if (drawStuff != 0 && messageLines > 0 && messageTimer >= 0 && player == mySeat) {
			drawPanel(g, boxLeft, boxTop, boxWidth, boxHeight);
			g.setColor(0);
			x = boxLeft + 2;
			y = boxTop + 2;
			if (messageLines > 0 && messageLine1 != null) {
				g.drawString(messageLine1, x, y, 20);
				y += g.getFont().getHeight();
			}
			if (messageLines > 1 && messageLine2 != null) {
				g.drawString(messageLine2, x, y, 20);
				y += g.getFont().getHeight();
			}
			if (messageLines > 2 && messageLine3 != null) {
				g.drawString(messageLine3, x, y, 20);
			}
		}
	}

	/**
	 * Other seats show "[count]" beside their avatar when the count is at most 50. The countdown
	 * digits appear next to whichever seat holds the turn, and for the own seat only the countdown
	 * is drawn.
	 */
	final void drawPlayerCounts(Graphics g) {
		if(clientState != CS_CHUPAI) return;
		for (int i = 0; i < cardsLeft.length; i++) {
			int count = cardsLeft[i];
				if(i != mySeat && count <= 50){
				g.setColor(255, 0, 0);
				String s = "[" + count + "]";
				if (nextSeat(mySeat) == i) {
					int x = MainCanvas.screenWidth - avatarSheetWidth / 8 - g.getFont().stringWidth(s);
					int y = (MainCanvas.screenHeight - avatarHeight) / 2;
					g.drawString(s,	x , y, 20);
					if (currentTurn == i) {
						drawCount(g, countdown, MainCanvas.screenWidth - 2 - g.getFont().stringWidth("00"), y - lineHeight);
					}
				} else if (nextSeat(i) == mySeat) {
					int x = avatarSheetWidth/8;
					int y = (MainCanvas.screenHeight - avatarHeight)/2;
					g.drawString(s,	x, y, 20);
					if (currentTurn == i) {
						drawCount(g, countdown, 1, y - lineHeight);
					}
				} else {
					
					int x = (MainCanvas.screenWidth - avatarSheetWidth/8)/2 + avatarSheetWidth/8;
					g.drawString(s,	x, 1, 20);
					if (currentTurn == i) {
						drawCount(g, countdown, x - avatarSheetWidth/8 - lineHeight - 5, 1);
					}
				}
			}else{
				int x = (MainCanvas.screenWidth - avatarSheetWidth / 8) / 2-g.getFont().stringWidth("00");
				int y = MainCanvas.screenHeight - lineHeight -2;
				if (clientState == CS_CHUPAI)
					y -= rowHeight * pageCount();
				y -= (MainCanvas.hasPointer) ? toolbarHeight : 0;
				if (currentTurn == i) {
					drawCount(g, countdown, x - 5, y);
				}
			}				
		}
	}

	/**
	 * Centres the status text in a padded panel, then draws the toolbar and every avatar with its
	 * popup.
	 */
	final void drawWaiting(Graphics g) {
		int width = g.getFont().stringWidth(statusText);
		int height = g.getFont().getHeight();
		int space = 2;
		width += 2 * space;
		height += 2 * space;
		int x = (MainCanvas.screenWidth - width) / 2;
		int y = (MainCanvas.screenHeight - height) / 2;
		drawPanel(g, x, y, width, height);
		g.setColor(0);
		g.drawString(statusText, x + space, y + space, 20);
		if (MainCanvas.hasPointer)
			g.drawImage(toolbarImage, toolbarX, toolbarY, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < playerCount; i++) {
			drawSeat(g, i, 2);
		}
	}

	/**
	 * Rebuilds the whole table after a reconnect. The countdown is the time limit minus the time
	 * already used in the turn, and currTricks holds ','-separated records, each a ';'-separated
	 * card list appended in order.
	 */
	private void restoreState(Message msg) {
		leader = msg.getInt("FirstSite");
		dealer = msg.getInt("ZhuangJia_Idx");
		clientState = msg.getInt("CurClientState");		
		currentTurn = msg.getInt("CurwhosTurn");		
		firstStage = "1".equals(msg.getString("isFirstStage"));		
		int timeUsed = msg.getInt("CurwhosTurnUseTime");
		countdown = playTimeLimit - timeUsed;
		cachedTimer = countdown;
		mySeat = msg.getInt("myTurn");		
		int myCardsCount = msg.getInt("myCardsCount");
		hand.removeAllElements();
		String cards[] = new String[myCardsCount];
		splitCards(msg.getString("myCards"), cards, cards.length);		
		for (int i = 0; i < cards.length; i++) {
			PdkCard card = new PdkCard(cards[i]);
			this.insertSorted(hand, card);
		}
		trickHistory.removeAllElements();
		int trickCount = msg.getInt("currTricksCount");
		if(trickCount > 0){
			String record = msg.getString("currTricks");
			Vector tricks = GameScreen.split(record, ',');
			for(int i=0;i<tricks.size();i++){
				String recStr = (String)tricks.elementAt(i);
				Vector playCards = GameScreen.split(recStr, ';');
				trickHistory.addElement(new PdkHand(playCards, true));
			}
		}
		for(int i=0;i<cardsLeft.length;i++){
			cardsLeft[i] = msg.getInt("CardsCountInHand" + i);
		}
		requestRepaint();
	}

	public void onMessage(Message msg) {
		final int type = msg.getType();
		switch (type) {
		case 25:
			// reconnect: full table state
			restoreState(msg);
			break;
		case 616:
			// a player has played cards
			onPlayed(msg);
			break;
		}
	}

	/**
	 * Drops the image references; loadImages must run again before paint can draw cards or
	 * buttons.
	 */
	public void releaseImages() {
		cardsImage = null;
		playImage = null;
		confirmPassImage = null;
		passImage = null;
	}

	/**
	 * Returns 0 when no one holds the turn, when it is the local turn, or when fewer than 10 units
	 * have passed since the countdown reset. For example, cachedTimer 64 and countdown 50 give 14
	 * elapsed, so the sum of all counts is returned.
	 */
	final public int getCardsLeftTotal() {
		if(currentTurn == -1 || currentTurn == mySeat || cachedTimer - countdown < 10){
			return 0;
		}
		if(cardsLeft != null){
			int count = 0;
			for(int i=0;i<cardsLeft.length;i++){
				count += cardsLeft[i];
			}
			return count;
		}
		return 0;		
	}
}
