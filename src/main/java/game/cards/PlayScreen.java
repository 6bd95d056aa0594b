/*
 * Runs the client side of a four-seat card game in which each player starts with 13 cards and
 * plays groups that must beat the last one. Server messages drive the state: applyDeal starts a
 * round, onMessage routes type 25 to restoreState and type 616 to onPlayedCards, and together they
 * keep the sorted own hand, the groups of the current trick and each seat's card count. Key input
 * pages and moves a cursor over the hand and toggles cards. playCards checks the selection against
 * CardRules before sendPlay sends it, and the sent group stays pending until the server echoes it
 * back. tick triggers autoPlay when the turn timer hits zero, and paint lays the four seats out
 * around the screen; initGame must run before reset, since it creates pendingGroups.
 */
package game.cards;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.GameScreen;
import common.MainCanvas;
import common.Message;

public final class PlayScreen extends GameScreen {
	/**
	 * Sets the folder that loadImages prefixes to every image name.
	 */
	public PlayScreen() {
		imagePath = "/g/";
	}

	@Override
	public final void initGame() {
		// pendingGroups must exist before reset runs, because clearRound empties it; calling reset
		// or applyDeal before initGame would fail on a null vector.
		pendingGroups = new Vector();
		loadImages();
		reset();
	}

	/**
	 * Seat markers of -1 mean no dealer, no leader and no active turn, which drawTricks and
	 * drawSeat use to skip drawing. firstStage is restored so that a new round counts as the first
	 * until applyDeal reads the server flag.
	 */
	public final void reset() {
		dealerSeat = -1;
		leadSeat = -1;
		currentTurn = -1;
		firstStage = true;
		clearRound();
	}

	private final void clearRound() {
		pendingGroups.removeAllElements();
		// A countdown of -1 stops tick from acting; savedTimer mirrors it so that totalCardsInHand
		// measures elapsed time from the same start.
		countdown = -1;
		savedTimer = countdown;
		pageIndex = 0;
		cursor = 0;
		confirmMode = false;
		confirmChoice = 0;
		myCards.removeAllElements();
		playedGroups.removeAllElements();
		// Every seat is assumed to hold 13 cards at the start; onPlayedCards later lowers these
		// counts and restoreState overwrites them.
		for (int i = 0; i < 4; ++i) {
			cardCounts[i] = 13;
		}
		messageTimer = -1;
	}

	/**
	 * Handles a deal: it clears the previous round, reads the own seat and the turn limit, splits
	 * exactly 13 card strings and inserts each into myCards so the hand stays ordered from low to
	 * high. The dealer both leads the first trick and takes the first turn.
	 */
	protected final void applyDeal(Message hand) {
		clearRound();
		mySeat = Integer.parseInt(hand.getString("myTurn"));
		turnDelay = Integer.parseInt(hand.getString("ChuPaiMaxDelay"));
		String cards = hand.getString("PaiList");
		String[] cardText = new String[13];
		splitCards(cards, cardText, 13);
		dealerSeat = Integer.parseInt(hand.getString("zhuang"));
		leadSeat = dealerSeat;
		currentTurn = dealerSeat;
		firstStage = Integer.parseInt(hand.getString("isFirstStage")) == 1;
		for (int i = 0; i < 13; ++i) {
			Card card = new Card(cardText[i]);
			insertSorted(myCards, card);
		}
		// State 102 is the in-play state that input, painting and tick all test; the turn timer
		// starts at the full limit.
		clientState = 102;
		countdown = turnDelay;
		savedTimer = countdown;
		requestRepaint();
	}

	// Splits a ';'-separated list into the first count entries.
	private static final void splitCards(String text, String[] parts, int count) {
		int start = 0;
		int end = 0;
		for (int index = 0; index < count; ++index) {
			// When no ';' is left, the rest of the text becomes the entry. For example, "a;b;c"
			// with count 3 yields a, b and c, the last one taken from after the final separator.
			if ((end = text.indexOf(';', start)) == -1) {
				parts[index] = new String(text.substring(start));
			} else {
				parts[index] = new String(text.substring(start, end));
			}
			start = end + 1;
		}
	}

	/**
	 * Inserts the card before the first element it does not outrank, which keeps the vector in
	 * ascending order, so lastElement is the highest card. Example: for ranks [3, 7, 13],
	 * inserting a 7 passes the 3 and goes in at index 1, ahead of the existing 7.
	 */
	public final void insertSorted(Vector cards, Card card) {
		if (cards.size() > 0) {
			for (int i = 0; i < cards.size(); i++) {
				if (card.compareRank((Card) cards.elementAt(i)) > 0) {
					continue;
				}
				cards.insertElementAt(card, i);
				return;
			}
			cards.addElement(card);
		} else {
			cards.addElement(card);
		}
	}

	private final void loadImages() {
		try {
			cardsImage = Image.createImage(imagePath + "cards.png");
		} catch (IOException e) {
		}
		// The sheet is 4 suit rows by 13 rank columns, so one card is a quarter of its height and
		// a thirteenth of its width.
		cardHeight = cardsImage.getHeight() / 4;
		cardWidth = cardsImage.getWidth() / 13;
		// cardSpacing keeps its default of 13 unless cards are narrower than that, in which case
		// it becomes four fifths of the width. For example, a width of 10 gives a spacing of 8,
		// and a 176-pixel screen then fits 22 cards per page.
		if (cardWidth < 13) {
			cardSpacing = cardWidth - cardWidth / 5;
		}
		// Rows overlap so that each one steps up by 90% of a card height.
		rowSpacing = cardHeight - cardHeight / 10;
		cardsPerPage = MainCanvas.screenWidth / cardSpacing;
		// The play button is only loaded on touch devices, because paint only draws it there.
		if (MainCanvas.hasPointer) {
			try {
				playImage = Image.createImage(imagePath + "play.png");
				playButtonHeight = playImage.getHeight();
				playButtonWidth = playImage.getWidth();
				playButtonY = MainCanvas.screenHeight - 2 - playButtonHeight;
			} catch (Exception e) {
			}
		}
		try {
			passImage = Image.createImage(imagePath + "pass.png");
			confirmImage = Image.createImage(imagePath + "confirmpass.png");
			confirmWidth = confirmImage.getWidth();
			confirmHeight = confirmImage.getHeight();
		} catch (IOException e) {
		}
	}

	/**
	 * Each page is one screen row, so x is the position within that page times the step. With 7
	 * per page and a spacing of 13, index 9 sits in column 2 at x = 26.
	 */
	private final int cardX(int absoluteIndex) {
		return absoluteIndex % cardsPerPage * cardSpacing;
	}

	/**
	 * Pages stack upward, and the last page sits at the bottom. With 2 pages, index 3 (page 0) is
	 * raised by one rowSpacing, while index 9 (page 1) sits at screenHeight - cardHeight. Touch
	 * devices move every row up above the toolbar.
	 */
	private final int cardY(int absoluteIndex) {
		int totalPages = pageCount();
		int pageOffset = absoluteIndex / cardsPerPage;
		int y = MainCanvas.screenHeight - rowSpacing * (totalPages - pageOffset - 1) - cardHeight;
		if (MainCanvas.hasPointer) {
			y = y - toolbarHeight - 2;
		}
		return y;
	}

	/**
	 * key carries the raw key code and down the game action, and both switches run on the same
	 * call; number keys 1 and 3 select and clear cards, while the directions page, move and play.
	 */
	public final void handleKey(int key, int down) {

		// Any key press hides the current message bubble.
		messageTimer = -1;

		switch (key) {
			case Canvas.KEY_NUM1:
				onSelectKey(key, down);
				break;
			case Canvas.KEY_NUM3:
				onDeselectKey(key, down);
				break;
		}

		switch (down) {
			case Canvas.UP:
				// Paging wraps in both directions, and the cursor is clamped so that it stays on a
				// real card when the new page is the shorter last one.
				pageIndex--;
				if (pageIndex < 0)
					pageIndex = pageCount() - 1;
				if (cursor > pageCardCount() - 1)
					cursor = pageCardCount() - 1;
				requestRepaint();
				break;
			case Canvas.DOWN:
				pageIndex++;
				if (pageIndex >= pageCount())
					pageIndex = 0;
				if (cursor > pageCardCount() - 1)
					cursor = pageCardCount() - 1;
				requestRepaint();
				break;
			case Canvas.FIRE:
				playSelected();
				break;
			case Canvas.LEFT:
				moveLeft();
				break;
			case Canvas.RIGHT:
				moveRight();
				break;
		}
	}

	/**
	 * Only acts in the in-play state, and passes the current selection, which may be empty and so
	 * mean a pass.
	 */
	final void playSelected() {
		if (clientState == 102) {
			Vector cards = getSelected();
			playCards(cards);
		}
	}

	/**
	 * Returns the newest non-empty group, skipping passes, so that a pass is never the group to
	 * beat. It returns null when nothing, or only passes, have been played.
	 */
	final CardList lastTrick() {
		if (playedGroups.size() == 0) {
			return null;
		}
		for (int i = playedGroups.size() - 1; i >= 0; --i) {
			CardList group;
			if ((group = (CardList) playedGroups.elementAt(i)).count() <= 0) {
				continue;
			}
			return group;
		}
		return null;
	}

	/**
	 * tick decrements messageTimer, and the bubble shows only while it stays above zero, which
	 * here is about ten ticks.
	 */
	public final void showMessage(int idx, int lines, String text1, String text2, String text3) {
		MainCanvas.playSound(1);
		messageTimer = 10;
		messageLines = lines;
		messageLine1 = text1;
		messageLine2 = text2;
		messageLine3 = text3;
		requestRepaint();
	}

	/**
	 * Checks run in order: whose turn it is, whether CardRules accepts the shape, then either the
	 * follow rules (pass, card count, strength) or the lead rules (no pass, first-stage opening),
	 * and finally the rule about a next player holding one card. Only a selection that passes
	 * every check reaches sendPlay.
	 */
	private final void playCards(Vector cards) {
		if (currentTurn != mySeat) {
			confirmMode = false;
			showMessage(mySeat, 2, "还没轮到我", "出牌！", null);
			return;
		}
		if (!CardRules.getInstance().isValidHand(cards)) {
			showMessage(mySeat, 2, "出牌不符合", "规则,请重选！", null);
			return;
		}
		CardList candidate = new CardList(cards, false);
		if (!playedGroups.isEmpty()) {
			CardList lastPlayed = lastTrick();
			// An empty selection is a pass. It is refused when the next seat holds one card, the
			// last trick was a single and the own highest card outranks it.
			if (cards.size() == 0) {
				int next = nextSeat(mySeat);
				if (cardCounts[next] == 1 && lastPlayed.count() == 1) {
					if (((Card) myCards.lastElement()).compareRank((Card) lastPlayed.cards.firstElement()) > 0) {
						showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
						return;
					}
				}
				// A pass needs two presses: the first opens the confirm dialog, and the second
				// sends the pass when choice 0 is highlighted and otherwise just closes the
				// dialog.
				if (!confirmMode) {
					confirmMode = true;
					confirmChoice = 0;
					requestRepaint();
					return;
				}
				confirmMode = false;
				if (confirmChoice == 0) {
					sendPlay(candidate);
				}
				return;
			}
			CardList firstGroup = (CardList) playedGroups.firstElement();
			// Every group in a trick must have as many cards as the group that opened it.
			if (firstGroup.count() != cards.size()) {
				int required = firstGroup.count();
				showMessage(mySeat, 2, "出牌张数错误", "需要出" + required + "张", null);
				return;
			}
			// isBeating(a, b) is read as a beating b, so the play is refused when the last group
			// still beats the candidate.
			if (CardRules.getInstance().isBeating(lastPlayed.cards, candidate.cards)) {
				showMessage(mySeat, 2, "您出牌太小", "请重新选牌！", null);
				return;
			}
		} else {
			if (cards.size() == 0) {
				showMessage(mySeat, 2, "首家必须出牌", "不能通过！", null);
				return;
			}
			// The very first lead of the first stage, while the hand is still full, must include
			// the card that CardRules checks for.
			if (firstStage && cardCounts[mySeat] == 13) {
				if (!CardRules.getInstance().hasDiamondThree(candidate.cards)) {
					showMessage(mySeat, 3, "第一盘先出牌", "必须含方块3", "请重新选牌");
					return;
				}
			}
		}

		int next = nextSeat(mySeat);
		// When the next seat holds one card, a single may only be the own highest card, which is
		// myCards.lastElement because of insertSorted.
		if (cards.size() == 1 && cardCounts[next] == 1) {
			Card lastMine = (Card) myCards.lastElement();
			Card chosen = (Card) cards.firstElement();
			if (!chosen.equals(lastMine)) {
				showMessage(mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
				return;
			}
		}
		sendPlay(candidate);
	}

	// Sends message 616 with the played cards and waits for the server echo.
	public final void sendPlay(CardList group) {
		MainCanvas.playSound(0);
		StringBuffer request;
		(request = new StringBuffer()).append(616);
		request.append("&mycount=" + myCards.size());
		request.append("&count=");
		request.append(group.count());
		if (group.count() > 0) {
			request.append("&cards=");
			for (int i = 0; i < group.count(); ++i) {
				request.append(((Card) group.cards.elementAt(i)).getText());
				request.append(";");
			}
		}
		// The group is kept as pending and drawn in the player's own area until onPlayedCards
		// clears it on the echo.
		pendingGroups.addElement(group);
		pageIndex = 0;
		cursor = 0;
		// Clearing the turn stops further plays and stops autoPlay; the 5-tick countdown covers
		// the wait for the echo.
		currentTurn = -1;
		countdown = 5;
		savedTimer = countdown;
		awaitingEcho = true;
		MainCanvas.getConnection().send(request.toString());
		requestRepaint();
	}

	/**
	 * Vector.removeElement removes the first element equal to each entry, so the result depends on
	 * Card equality between server-built and dealt cards.
	 */
	public final void removeCards(Vector cardVector, Vector toRemove) {
		for (int i = 0; i < toRemove.size(); ++i) {
			cardVector.removeElement(toRemove.elementAt(i));
		}
	}

	public final Vector getSelected() {
		Vector selected = new Vector();
		for (int i = 0; i < myCards.size(); ++i) {
			Card card;
			if (!(card = (Card) myCards.elementAt(i)).selected) {
				continue;
			}
			selected.addElement(card);
		}
		return selected;
	}

	/**
	 * In the confirm dialog both arrows just flip between choice 0 and 1; otherwise the cursor
	 * wraps within the current page.
	 */
	final void moveRight() {
		if (confirmMode) {
			if (confirmChoice == 0) {
				confirmChoice = 1;
			} else {
				confirmChoice = 0;
			}
		} else {
			cursor++;
			if (cursor >= pageCardCount()) {
				cursor = 0;
			}
		}
		requestRepaint();
	}

	final void moveLeft() {
		if (confirmMode) {
			if (confirmChoice == 0) {
				confirmChoice = 1;
			} else {
				confirmChoice = 0;
			}
		} else {
			cursor--;
			if (cursor < 0) {
				cursor = pageCardCount() - 1;
			}
		}
		requestRepaint();
	}

	/**
	 * Every page except the last one is full. With 13 cards and 7 per page, page 0 has 7 and page
	 * 1 has 13 - 7 = 6.
	 */
	public final int pageCardCount() {
		int pages = pageCount();
		if (pageIndex < pages - 1) {
			return cardsPerPage;
		}
		return myCards.size() - (pages - 1) * cardsPerPage;
	}

	private final void onSelectKey(int key, int down) {
		if (clientState == 102) {
			toggleCurrent();
		}
	}

	private final void onDeselectKey(int key, int down) {
		if (clientState == 102) {
			deselectAll();
		}
	}

	/**
	 * Stops at the first null entry without repainting.
	 */
	private final void deselectAll() {
		for (int i = 0; i < myCards.size(); ++i) {
			Card card;
			if ((card = (Card) myCards.elementAt(i)) == null) {
				return;
			}
			card.selected = false;
		}
		requestRepaint();
	}

	private final void toggleCurrent() {
		Card card;
		if ((card = currentCard()) == null) {
			return;
		}
		card.selected = !card.selected;
		requestRepaint();
	}

	/**
	 * Input is ignored in state -2, the state in which paint shows the waiting panel.
	 */
	public final void handleEvent(int event, int value) {
		if (clientState == -2) {
			return;
		}
		handleKey(event, value);
	}

	@Override
	public final void paint(Graphics graphics) {
		// Fills the background first, so each frame redraws the whole screen.
		graphics.setColor(2716939);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (clientState == -2) {
			drawWaiting(graphics);
			return;
		}
		for (int i = 0; i < playerCount; ++i) {
			drawSeat(graphics, i, 0);
		}
		if (MainCanvas.hasPointer) {
			graphics.drawImage(toolbarImage, toolbarX, toolbarY, 20);
		}

		// Trick groups, the hand and then the cursor are drawn in order, so the cursor frame lands
		// on top of the cards and the confirm dialog and message bubble cover everything else.
		if (clientState == 102) {
			drawTricks(graphics);
			drawMyCards(graphics);
			drawCursor(graphics);
			drawCardCounts(graphics);
			if (MainCanvas.hasPointer && currentTurn == mySeat && !confirmMode) {
				graphics.drawImage(playImage, (MainCanvas.screenWidth - playButtonWidth) / 2, playButtonY, 20);
			}
			if (confirmMode) {
				drawConfirmDialog(graphics);
			}
			if (messageLines >= 1 && messageTimer > 0) {
				drawSeat(graphics, mySeat, 1);
			}
		}
	}

	/**
	 * Outlines one of two fixed boxes in the dialog image, left at x + 6 for choice 0 (send the
	 * pass) and right at x + 54 for choice 1 (cancel).
	 */
	final void drawConfirmDialog(Graphics graphics) {
		int x = (MainCanvas.screenWidth - confirmWidth) / 2;
		int y = (MainCanvas.screenHeight - confirmHeight) / 2;
		graphics.drawImage(confirmImage, x, y, 20);
		graphics.setColor(255, 0, 0);
		if (confirmChoice == 0) {
			graphics.drawRect(x + 6, y + 20, 38, 16);
			graphics.drawRect(x + 6 + 1, y + 20 + 1, 36, 14);
		} else {
			graphics.drawRect(x + 54, y + 20, 38, 16);
			graphics.drawRect(x + 54 + 1, y + 20 + 1, 36, 14);
		}
	}

	private final void drawTricks(Graphics graphics) {
		int x = 10;
		int y = 10;
		if (leadSeat < 0) {
			return;
		}
		int firstIndex;
		// At most the 4 newest groups are shown, one per seat.
		if ((firstIndex = playedGroups.size() - 4) < 0) {
			firstIndex = 0;
		}

		for (int idx = firstIndex; idx < playedGroups.size(); ++idx) {
			CardList group;
			if ((group = (CardList) playedGroups.elementAt(idx)) == null) {
				continue;
			}
			int width = (group.cards.size() + 1) * cardSpacing;
			int seat;
			// Groups are stored in play order starting at leadSeat, so a group's seat is leadSeat
			// plus its index, mod 4, and passes keep the order aligned. Own groups go above the
			// hand, the seat with the same parity goes to the top, the next seat goes right and
			// the previous seat goes left.
			if ((seat = (leadSeat + idx) % 4) == mySeat) {
				x = (MainCanvas.screenWidth - width) / 2;
				y = MainCanvas.screenHeight - avatarHeight - (pageCount() + 1) * rowSpacing - 3;
				if (MainCanvas.hasPointer) {
					y -= toolbarHeight;
				}
			}
			if (seat % 2 == mySeat % 2 && seat != mySeat) {
				x = (MainCanvas.screenWidth - width) / 2;
				y = avatarHeight + 2;
			}
			if (nextSeat(mySeat) == seat) {
				x = MainCanvas.screenWidth - width - 5;
				y = MainCanvas.screenHeight / 2 - avatarHeight - 8;
			}
			if (nextSeat(seat) == mySeat) {
				x = 2;
				y = (MainCanvas.screenHeight - avatarHeight) / 2 + avatarHeight;
			}
			// The own group is hidden while its echo is awaited, and the seat whose turn it is has
			// its older group hidden.
			if (awaitingEcho && seat == mySeat || seat == currentTurn) {
				continue;
			}
			drawGroup(graphics, group, x, y);
		}

		for (int idx = 0; idx < pendingGroups.size(); ++idx) {
			CardList pending = (CardList) pendingGroups.elementAt(idx);
			// Pending groups are centred just above the own avatar, at the same height drawSeat
			// uses for it.
			int startX = (MainCanvas.screenWidth - (pending.count() + 1) * cardSpacing) / 2;
			int startY = MainCanvas.screenHeight - avatarHeight - 2;
			startY -= rowSpacing * pageCount();
			if (MainCanvas.hasPointer) {
				startY -= toolbarHeight;
			}
			drawGroup(graphics, pending, startX, startY);
		}
	}

	/**
	 * Cards start one spacing right of startX, so a group of n cards spans (n + 1) * cardSpacing,
	 * which matches the widths callers centre on. An empty group is drawn as the pass image.
	 */
	final void drawGroup(Graphics graphics, CardList group, int startX, int y) {
		int x = startX;
		if (group.count() == 0) {
			graphics.drawImage(passImage, x, y, 20);
			return;
		}
		if (group.count() == 5) {
			int index;
			// A-2-3-4-5 and 2-3-4-5-6 straights are drawn with the high cards first
			if (((Card) group.cards.elementAt(0)).rank == 3 && ((Card) group.cards.elementAt(1)).rank == 4
					&& ((Card) group.cards.elementAt(2)).rank == 5 && ((Card) group.cards.elementAt(3)).rank == 14
					&& ((Card) group.cards.elementAt(4)).rank == 15) {
				for (index = 3; index < 5; ++index) {
					x += cardSpacing;
					drawCard((Card) group.cards.elementAt(index), graphics, x, y);
				}
				for (index = 0; index < 3; ++index) {
					x += cardSpacing;
					drawCard((Card) group.cards.elementAt(index), graphics, x, y);
				}
				return;
			}
			if (((Card) group.cards.elementAt(0)).rank == 3 && ((Card) group.cards.elementAt(1)).rank == 4
					&& ((Card) group.cards.elementAt(2)).rank == 5 && ((Card) group.cards.elementAt(3)).rank == 6
					&& ((Card) group.cards.elementAt(4)).rank == 15) {
				// For 3-4-5-6-2 the two is drawn first, then the other four cards in order.
				for (index = 4; index < 5; ++index) {
					x += cardSpacing;
					drawCard((Card) group.cards.elementAt(index), graphics, x, y);
				}
				for (index = 0; index < 4; ++index) {
					x += cardSpacing;
					drawCard((Card) group.cards.elementAt(index), graphics, x, y);
				}
				return;
			}
		}
		for (int idx = 0; idx < group.count(); ++idx) {
			x += cardSpacing;
			drawCard((Card) group.cards.elementAt(idx), graphics, x, y);
		}
	}

	private final void drawCursor(Graphics graphics) {
		graphics.setColor(0, 0, 255);
		Card card;
		if ((card = currentCard()) != null) {
			// The page and cursor give the absolute hand index, so the frame lines up with the
			// card that drawMyCards placed at that index.
			int absoluteIndex = pageIndex * cardsPerPage + cursor;
			drawCardFrame(card, graphics, cardX(absoluteIndex), cardY(absoluteIndex), cardWidth, cardHeight);
		}
	}

	/**
	 * A selected card is drawn 5 pixels higher, so its frame moves up with it; the two nested
	 * rectangles give a 2-pixel outline.
	 */
	public final void drawCardFrame(Card card, Graphics graphics, int x, int y, int width, int height) {
		if (card.selected) {
			graphics.drawRect(x, y - 5, width, height);
			graphics.drawRect(x - 1, y - 5 - 1, width + 2, height + 2);
		} else {
			graphics.drawRect(x, y, width, height);
			graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
		}
	}

	/**
	 * Returns null when the hand is empty or the page and cursor point past its end.
	 */
	private final Card currentCard() {
		try {
			if (myCards.size() == 0) {
				return null;
			}
			int absoluteIndex;
			if ((absoluteIndex = pageIndex * cardsPerPage + cursor) > myCards.size() - 1 || absoluteIndex < 0) {
				return null;
			}
			return (Card) myCards.elementAt(absoluteIndex);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Always draws two digits, padding single digits with a leading '0'. For example, 7 is drawn
	 * as "07" and 23 as '2' then '3'.
	 */
	private final void drawNumber(Graphics graphics, int number, int x, int y) {
		if (clientState != 102) {
			return;
		}
		String text = Integer.toString(number);
		char ch0 = '0';
		char ch1 = '0';
		if (number >= 10) {
			ch0 = text.charAt(0);
			ch1 = text.charAt(1);
		} else if (number >= 0) {
			ch1 = text.charAt(0);
		} else {
			ch1 = text.charAt(1);
		}

		drawDigit(ch0, x, y, 7, 13, 16711680, true, true, graphics);
		drawDigit(ch1, x + 9, y, 7, 13, 16711680, true, true, graphics);
	}

	/**
	 * Rounds up: 13 cards at 7 per page gives 1 full page plus 1 partial page, 2 in all.
	 */
	public final int pageCount() {
		int pages = myCards.size() / cardsPerPage;
		if (myCards.size() % cardsPerPage > 0) {
			++pages;
		}
		return pages;
	}

	/**
	 * Every card is drawn, with pages as stacked rows; pageIndex only picks the row the cursor
	 * moves in.
	 */
	private final void drawMyCards(Graphics graphics) {
		try {
			for (int i = 0; i < myCards.size(); ++i) {
				Card card;
				if ((card = (Card) myCards.elementAt(i)) != null) {
					drawCard(card, graphics, cardX(i), cardY(i));
				}
			}
			return;
		} catch (Exception e) {
		}
	}

	// Maps a card to its frame in the 13-column sprite sheet (ace and two come first).
	public final int cardIndex(Card card) {
		// Ranks 14 and 15 map to columns 0 and 1, and others shift down by one. For example, suit
		// 2 with rank 14 gives 26, and rank 5 gives 2 * 13 + 4 = 30.
		int rank = card.rank;
		if (rank == 14) {
			rank = 0;
		} else if (rank == 15) {
			rank = 1;
		} else {
			rank -= 1;
		}
		return card.suit * 13 + rank;
	}

	public final void drawCard(Card card, Graphics graphics, int x, int y) {
		int index;
		int rows;
		if (card == null) {
			return;
		}
		try {
			index = cardIndex(card);
			if (card.selected) {
				y -= 5;
			}
			// The row count comes from the sheet height, so drawSheetCell receives a 13-column
			// grid with the card's column index % 13 and row index / 13.
			rows = cardsImage.getHeight() / cardHeight;
			drawSheetCell(graphics, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, x, y, 13, rows, index % 13,
					index / 13);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	@Override
	public final void tick() {
		--messageTimer;
		if (clientState < 0) {
			return;
		}
		if (countdown < 0) {
			return;
		}
		if (clientState == 102) {
			// autoPlay calls sendPlay, which sets currentTurn to -1 and the countdown to 5, so a
			// timeout fires only once per turn.
			if (countdown == 0) {
				if (currentTurn == mySeat) {
					autoPlay();
				}
			}
			requestRepaint();
		}
	}

	// Plays automatically when the turn timer runs out.
	final void autoPlay() {
		Vector cards = new Vector();
		if (playedGroups.isEmpty()) {
			if (firstStage && cardCounts[mySeat] == 13) {
				cards.addElement(new Card("33"));
			} else {
				cards.addElement(myCards.lastElement());
			}
			confirmMode = false;
			sendPlay(new CardList(cards, false));
			return;
		}
		CardList lastPlayed = lastTrick();
		int next = nextSeat(mySeat);
		if (lastPlayed != null && lastPlayed.count() == 1 && (cardCounts[next] == 1 || myCards.size() == 1)) {
			Vector highest = new Vector();
			highest.addElement(myCards.lastElement());
			if (CardRules.getInstance().isBeating(highest, lastPlayed.cards)) {
				cards.addElement(myCards.lastElement());
			}
		}
		confirmMode = false;
		sendPlay(new CardList(cards, false));
	}

	/**
	 * Handles the server echo of a play by any seat. The group is recorded, the seat's count drops
	 * by the group size, and own cards leave the hand. The method then either passes the turn to
	 * the next seat after 1 second, starts a new trick from "firstsite" after 2 seconds, or ends
	 * the stage.
	 */
	private final void onPlayedCards(Message hand) {
		pendingGroups.removeAllElements();
		countdown = -1;
		savedTimer = countdown;
		MainCanvas.playSound(0);
		int seatIndex = Integer.parseInt(hand.getString("idx"));
		Vector cards = GameScreen.split(hand.getString("cards"), ';');
		CardList group = new CardList(cards, true);
		// Only the own echo clears awaitingEcho, which lets drawTricks show the own group again.
		if (seatIndex == mySeat) {
			awaitingEcho = false;
			playedGroups.addElement(group);
			cardCounts[mySeat] -= group.count();
			removeCards(myCards, group.cards);
		} else {
			playedGroups.addElement(group);
			cardCounts[seatIndex] -= group.count();
		}

		boolean trackEnd = hand.getString("isTrackEnd").equals("1");
		boolean stageEnd = hand.getString("isStageEnd").equals("1");
		// Neither flag set means the trick goes on; the pause lets the played group show before
		// the next seat's timer starts.
		if (!trackEnd && !stageEnd) {
			requestRepaint();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {
			}
			currentTurn = nextSeat(seatIndex);
			countdown = turnDelay;
			savedTimer = countdown;
			requestRepaint();
			return;
		}

		// Clearing playedGroups lets the next leader play any shape, because playCards treats an
		// empty list as a lead.
		if (trackEnd) {
			currentTurn = -1;
			requestRepaint();
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException ie) {
			}
			leadSeat = Integer.parseInt(hand.getString("firstsite"));
			currentTurn = leadSeat;
			playedGroups.removeAllElements();
			countdown = turnDelay;
			savedTimer = countdown;
		}

		// A stage end clears every seat marker and the timer, then hands off to showStageResult
		// and moves to state -4, which stops tick and the input handlers.
		if (stageEnd) {
			currentTurn = -1;
			leadSeat = -1;
			dealerSeat = -1;
			countdown = -1;
			savedTimer = countdown;
			requestRepaint();
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException ie) {
			}
			playedGroups.removeAllElements();
			showStageResult(hand);
			clientState = -4;
		}

		requestRepaint();
	}

	/**
	 * In mode 0 only the avatar is drawn, in mode 1 only the message bubble, and in mode 2 both the
	 * avatar and the message bubble.
	 */
	public final void drawSeat(Graphics graphics, int seat, int mode) {
		if (seat < 0) {
			return;
		}
		if (seatIds[seat] < 0) {
			return;
		}
		int avatarX = 0;
		int y = 0;
		int x = 0;
		int msgFieldWidth = 0;
		int msgY = 0;
		int msgFieldHeight = 0;

		// The bubble is as wide as its widest line plus 4 pixels, and as tall as the line count
		// times the font height plus 4.
		if (messageLines > 0) {
			msgFieldWidth = graphics.getFont().stringWidth(messageLine1);
			if (messageLine2 != null) {
				msgFieldWidth = Math.max(graphics.getFont().stringWidth(messageLine2), msgFieldWidth);
			}
			if (messageLine3 != null) {
				msgFieldWidth = Math.max(graphics.getFont().stringWidth(messageLine3), msgFieldWidth);
			}
			msgFieldWidth += 4;
			msgFieldHeight = graphics.getFont().getHeight() * messageLines + 4;
		}

		// The own avatar sits centred above the hand rows and toolbar, and its bubble sits
		// directly above it.
		if (seat == mySeat) {
			// The avatar sheet holds 8 frames side by side, so one avatar is avatarSheetWidth / 8 wide.
			avatarX = (MainCanvas.screenWidth - avatarSheetWidth / 8) / 2;
			y = MainCanvas.screenHeight - avatarHeight - 2;
			x = (MainCanvas.screenWidth - msgFieldWidth) / 2;
			if (clientState == 102) {
				y -= rowSpacing * pageCount();
			}
			if (MainCanvas.hasPointer) {
				y -= toolbarHeight;
			}
			msgY = y - msgFieldHeight;
		} else if (seat == (mySeat + 1) % playerCount) {
			avatarX = MainCanvas.screenWidth - avatarSheetWidth / 8;
			y = (MainCanvas.screenHeight - avatarHeight) / 2;
			x = avatarX - msgFieldWidth - 2;
			msgY = y;
		} else if (seat == (mySeat + 2) % playerCount) {
			avatarX = (MainCanvas.screenWidth - avatarSheetWidth / 8) / 2;
			y = 0;
			x = (MainCanvas.screenWidth - msgFieldWidth) / 2;
			msgY = y + avatarHeight + 2;
		} else if (seat == (mySeat - 1 + playerCount) % playerCount) {
			avatarX = 0;
			y = (MainCanvas.screenHeight - avatarHeight) / 2;
			x = avatarX + avatarSheetWidth / 8 + 2;
			msgY = y;
		}

		if (mode != 1) {
			drawPlayer(graphics, seat, avatarX, y);
		}

		// Bubbles are only drawn for the own seat, and only while messageTimer has not gone below
		// zero.
		if (mode != 0 && messageLines > 0 && messageTimer >= 0 && seat == mySeat) {
			drawPanel(graphics, x, msgY, msgFieldWidth, msgFieldHeight);
			graphics.setColor(0);
			int msgLineY = msgY + 2;
			x += 2;

			if (messageLines > 0 && messageLine1 != null) {
				graphics.drawString(messageLine1, x, msgLineY, 20);
				msgLineY += graphics.getFont().getHeight();
			}

			if (messageLines > 1 && messageLine2 != null) {
				graphics.drawString(messageLine2, x, msgLineY, 20);
				msgLineY += graphics.getFont().getHeight();
			}

			if (messageLines > 2 && messageLine3 != null) {
				graphics.drawString(messageLine3, x, msgLineY, 20);
			}
			return;
		}
	}

	/**
	 * For the own seat only the turn countdown is drawn, to the left of the avatar. Other seats
	 * get their card count in brackets, on the right, left or top to match drawTricks, with the
	 * countdown when it is their turn.
	 */
	final void drawCardCounts(Graphics graphics) {
		if (clientState != 102) {
			return;
		}

		for (int seat = 0; seat < cardCounts.length; ++seat) {
			int count = cardCounts[seat];
			if (seat == mySeat || count > 50) {
				int x = (MainCanvas.screenWidth - avatarSheetWidth / 8) / 2 - graphics.getFont().stringWidth("00");
				int y = MainCanvas.screenHeight - lineHeight - 2;
				if (clientState == 102) {
					y -= rowSpacing * pageCount();
				}
				if (MainCanvas.hasPointer) {
					y -= toolbarHeight;
				}
				if (currentTurn == seat) {
					drawNumber(graphics, countdown, x - 5, y);
					continue;
				}
				continue;
			}

			graphics.setColor(255, 0, 0);
			String label = "[" + count + "]";
			if (nextSeat(mySeat) == seat) {
				int x = MainCanvas.screenWidth - avatarSheetWidth / 8 - graphics.getFont().stringWidth(label);
				int y = (MainCanvas.screenHeight - avatarHeight) / 2;
				graphics.drawString(label, x, y, 20);
				if (currentTurn == seat) {
					drawNumber(graphics, countdown, MainCanvas.screenWidth - 2 - graphics.getFont().stringWidth("00"),
							y - lineHeight);
				}
				continue;
			}
			if (nextSeat(seat) == mySeat) {
				int x = avatarSheetWidth / 8;
				int y = (MainCanvas.screenHeight - avatarHeight) / 2;
				graphics.drawString(label, x, y, 20);
				if (currentTurn == seat) {
					drawNumber(graphics, countdown, 1, y - lineHeight);
				}
				continue;
			}

			int x = (MainCanvas.screenWidth - avatarSheetWidth / 8) / 2 + avatarSheetWidth / 8;
			graphics.drawString(label, x, 1, 20);
			if (currentTurn == seat) {
				drawNumber(graphics, countdown, x - avatarSheetWidth / 8 - lineHeight - 5, 1);
				continue;
			}
		}
	}

	/**
	 * Used in state -2: a centred panel holds statusText, and every seat is drawn with avatar and
	 * bubble.
	 */
	final void drawWaiting(Graphics graphics) {
		int width = graphics.getFont().stringWidth(statusText) + 4;
		int height = graphics.getFont().getHeight() + 4;
		int x = (MainCanvas.screenWidth - width) / 2;
		int y = (MainCanvas.screenHeight - height) / 2;
		drawPanel(graphics, x, y, width, height);
		graphics.setColor(0);
		graphics.drawString(statusText, x + 2, y + 2, 20);

		if (MainCanvas.hasPointer) {
			graphics.drawImage(toolbarImage, toolbarX, toolbarY, 20);
		}

		for (int seatIndex = 0; seatIndex < playerCount; ++seatIndex) {
			drawSeat(graphics, seatIndex, 2);
		}
	}

	/**
	 * Rebuilds a game in progress from a type 25 message: seats, state, the current turn, the own
	 * hand, the tricks played so far and every seat's count.
	 */
	private final void restoreState(Message hand) {
		leadSeat = hand.getInt("FirstSite");
		dealerSeat = hand.getInt("ZhuangJia_Idx");
		clientState = hand.getInt("CurClientState");
		currentTurn = hand.getInt("CurwhosTurn");
		firstStage = "1".equals(hand.getString("isFirstStage"));
		int usedTime = hand.getInt("CurwhosTurnUseTime");
		// The remaining time is the stored turnDelay minus the time already used; for example, 66
		// with 20 used leaves 46.
		countdown = turnDelay - usedTime;
		savedTimer = countdown;
		mySeat = hand.getInt("myTurn");

		int cardCount = hand.getInt("myCardsCount");
		myCards.removeAllElements();
		// Unlike applyDeal, the number of cards comes from the message, so a partly played hand is
		// restored at its real size.
		String[] cardText = new String[cardCount];
		splitCards(hand.getString("myCards"), cardText, cardCount);
		for (int i = 0; i < cardText.length; ++i) {
			Card card = new Card(cardText[i]);
			insertSorted(myCards, card);
		}

		playedGroups.removeAllElements();
		if (hand.getInt("currTricksCount") > 0) {
			String tricks = hand.getString("currTricks");
			// Tricks are separated by ',' and the cards inside each trick by ';'.
			Vector trickList = GameScreen.split(tricks, ',');
			for (int i = 0; i < trickList.size(); ++i) {
				Vector cards = GameScreen.split((String) trickList.elementAt(i), ';');
				playedGroups.addElement(new CardList(cards, true));
			}
		}

		for (int i = 0; i < cardCounts.length; ++i) {
			cardCounts[i] = hand.getInt("CardsCountInHand" + i);
		}

		requestRepaint();
	}

	@Override
	public final void onMessage(Message hand) {
		switch (hand.getType()) {
			case 25:
				restoreState(hand);
				break;
			case 616:
				onPlayedCards(hand);
				break;
		}
	}

	@Override
	public final void releaseImages() {
		cardsImage = null;
		playImage = null;
		confirmImage = null;
		passImage = null;
	}

	/**
	 * Returns the sum of all seats' card counts only while another seat's turn has run at least 10
	 * ticks since its timer was set. It returns 0 when no turn is active, when it is the own turn
	 * or when less time has passed.
	 */
	public final int totalCardsInHand() {
		if (currentTurn == -1) {
			return 0;
		}
		if (currentTurn == mySeat) {
			return 0;
		}
		if (savedTimer - countdown < 10) {
			return 0;
		}
		int total = 0;
		if (cardCounts != null) {
			for (int i = 0; i < cardCounts.length; ++i) {
				total += cardCounts[i];
			}
		}
		return total;
	}

	/**
	 * The countdown value at its last reset, compared with countdown by totalCardsInHand.
	 */
	int savedTimer;
	/**
	 * Own hand in ascending order, kept so by insertSorted.
	 */
	public Vector myCards = new Vector();
	/**
	 * Groups of the current trick in play order from leadSeat; an empty group is a pass.
	 */
	public Vector playedGroups = new Vector();
	public int[] cardCounts = new int[4];
	public int dealerSeat = -1;
	public int leadSeat = -1;
	boolean firstStage = true;
	int cardWidth;
	int cardHeight;
	public Image cardsImage;
	public int pageIndex;
	public int cursor;
	int playButtonY;
	Image playImage;
	int playButtonHeight;
	int playButtonWidth;
	/**
	 * Groups sent by sendPlay but not yet echoed; cleared by onPlayedCards.
	 */
	Vector pendingGroups;
	boolean confirmMode = false;
	int confirmChoice = 0;
	Image confirmImage;
	int confirmWidth;
	int confirmHeight;
	Image passImage;
	/**
	 * Static, so the bubble timer is shared by every instance.
	 */
	static int messageTimer = 0;
	int cardSpacing = 13;
	int cardsPerPage = 7;
	/**
	 * Initialized while cardHeight is still 0, giving 2; loadImages replaces it with 90% of the
	 * real card height.
	 */
	int rowSpacing = cardHeight + 2;
	/**
	 * Set by sendPlay and cleared by the own echo; while true, drawTricks hides the own group.
	 */
	boolean awaitingEcho;
	/**
	 * Static turn limit in ticks; applyDeal overwrites it from the deal, and restoreState reads
	 * it.
	 */
	public static int turnDelay = 66;
}
