/*
 * Runs the client side of a three-seat card game: it holds the local hand, the bottom cards and
 * recent plays, turns key presses into bid (615) and play (616) requests, and applies server
 * messages that onMessage routes by type. GameScreen.clientState drives everything: 101 means
 * bidding, 102 means playing and -2 means waiting, and paint, key handling and tick all branch on
 * it. applyDeal or onFullState fill the state, onBidResult moves from bidding to playing by giving
 * the dealer the bottom cards, and onPlayResult updates the trick lists, the card counts and whose
 * turn it is. Whenever a turn starts or ends, GameScreen.countdown and turnTimerSnapshot are set
 * together, and tick bids or plays automatically when it finds the countdown at zero on the local
 * turn.
 */
package game.ddz1;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.GameScreen;
import common.MainCanvas;
import common.Message;

/**
 * Holds three groups of fields: hand and trick data, layout sizes worked out in loadImages from
 * the image sizes, and selection state for the bid arrow, the hand cursor and the pass dialog.
 */
public final class CardGameScreen extends GameScreen {

    /**
     * Set equal to the countdown whenever a new countdown starts, so snapshot minus countdown is
     * the time used so far; for example, 66 - 55 gives 11, which passes getRemainingCards'
     * threshold of 10.
     */
    int turnTimerSnapshot = 0;   // snapshot of the countdown for elapsed computation

    /**
     * insertCardSorted keeps this in compareWithSuit order; the cursor, the paging and the x/y
     * layout all index straight into it.
     */
    public Vector handCards = new Vector();      // type of DdzCard, kept sorted
    /**
     * One DdzHand per play in the current trick, with passes stored as empty hands; drawTricks
     * gives entry k to seat (firstSeat + k) % 3, so the order must match the seating order. It is
     * cleared when a trick ends.
     */
    public Vector playedTricks = new Vector();
    /**
     * Filled from "DiPaiList" in onFullState or onBidResult; drawBottomCards shows at most the
     * first three.
     */
    public Vector bottomCards = new Vector();                // type of DdzCard, 3 cards

    /**
     * Indexed by seat. resetState sets each entry to 17, the dealer gains 3, and every play result
     * subtracts the size of the hand played.
     */
    public int[] cardCountsInHand = new int[3];   // remaining card count per seat
    /**
     * The value -1 means no dealer has been chosen yet or the round has ended.
     */
    public int dealerIdx = -1;
    /**
     * The seat that led the current trick. The value -1 makes drawTricks draw nothing, because the
     * seat of each entry cannot be worked out without it.
     */
    public int firstSeat = -1;

    /**
     * Set to -1 right after the local bid is sent, so a second FIRE or a tick cannot send again
     * before onBidResult names the next bidder.
     */
    int bidderIdx; // 当前叫分有效玩家

    /**
     * Both sizes come from cutting the card sheet into 13 columns and 5 rows in loadImages.
     */
    int cardWidth;
    int cardHeight = 0;

    public Image cardsImage;
    /**
     * A card's index in handCards is pageIndex * cardsPerRow + cursorIndex; a page is one row of
     * the hand layout.
     */
    public int pageIndex = 0;         // 手牌显示的页面索引
    public int cursorIndex = 0; // 当前页内光标所在的手牌索引
    private static Image arrowImage;

    // bid ui
    public Image bidImage;
    /**
     * The bid sheet holds 4 icons side by side, so one icon is a quarter of the image width.
     */
    int bidIconWidth;
    int bidIconHeight;
    int bidY;
    /**
     * The lowest bid still allowed. After a bid of value v from 0 to 2, it becomes v + 1, and
     * drawBidPanel hides the panel once it reaches 3.
     */
    int bidLevel = 0; // 0 未叫分,也叫未叫，1. 叫1分， 2.叫２分, 3, 叫３分
    /**
     * The icon index under the arrow, kept between bidLevel and 3 by moveNext and movePrev; FIRE
     * sends this value.
     */
    int bidSelection = 0; // 叫分时标识
    /**
     * The last bid value reported by the server; it also selects the bid icon drawn beside the
     * bidding seat.
     */
    int bidValueIdx = 0; // 当前叫分值

    // play UI
    Vector lastPlays = new Vector();
    /**
     * The play button fields are filled only on pointer devices and stay unset elsewhere.
     */
    int playButtonY;
    Image playImage;
    int playButtonHeight;
    int playButtonWidth;

    // waiting for the player to confirm a pass
    boolean passPending = false;
    /**
     * Which button of the pass dialog is framed; LEFT and RIGHT switch it only while passPending
     * is true.
     */
    int passChoice = 0; // 0 confirm, 1 cancel
    Image confirmPassImage;
    int confirmPassWidth;
    int confirmPassHeight;
    Image passImage;

    /**
     * showMessage sets this to 10 and tick lowers it by one per call. drawSeat shows the tip panel
     * while it is 0 or more, and any key sets it to -1 to hide the tip at once.
     */
    static int tipTimer = 0;
    /**
     * Cards overlap, so this is the x step between cards, not the card width.
     */
    int cardSpacing = 13;   // horizontal space between 2 cards, reduced for narrow cards
    /**
     * Recomputed in loadImages as the screen width divided by cardSpacing.
     */
    int cardsPerRow = 7;    // N cards in each row
    /**
     * cardHeight is still 0 when this runs, so the start value is 2; loadImages replaces it.
     */
    int rowHeight = cardHeight + 2;   // each card row's height

    /**
     * The bid icon index and the seat it is drawn beside; -1 hides the icon.
     */
    int highlightBid = -1;
    int highlightSeat = -1;

    /**
     * True from sendPlay until the server confirms the local play, so drawTricks does not draw an
     * older hand of this seat under the one held in lastPlays.
     */
    boolean justPlayed;
 
    /**
     * The turn lengths that the countdown starts from; applyDeal overwrites both from the deal
     * message, and onFullState subtracts the time already used.
     */
    public static int playDelay = 66;
    public static int bidDelay = 30;

    public CardGameScreen() {
        // Sets the folder prefix that loadImages puts in front of every image name.
        GameScreen.imagePath = "/g/";
    }

    /**
     * A failed image load only shows an alert; restart still runs, so the game state is reset even
     * without images.
     */
    public final void initGame() {
        try {
            loadImages();
        } catch (Exception ex) {
            showAlert("图片调入错误!" + ex);
            ex.printStackTrace();
        }

        restart();
    }

    public final void restart() {
        resetState();
    }

    /**
     * Puts everything back to the state before a deal. A countdown of -1 means no timer is
     * running: tick returns early and the snapshot keeps the same value.
     */
    private final void resetState() {

        lastPlays.removeAllElements();

        dealerIdx = -1;
        firstSeat = -1;
        GameScreen.currentTurn = -1; // 当前出牌座位
        bidLevel = 0; // 0 未叫分,也叫未叫，1. 叫1分， 2.叫２分, 3, 叫３分
        bidSelection = 0; // 叫分时标识

        GameScreen.countdown = -1;
        turnTimerSnapshot = GameScreen.countdown;

        pageIndex = 0;
        cursorIndex = 0;

        passPending = false;
        passChoice = 0;

        bottomCards.removeAllElements();
        handCards.removeAllElements();
        playedTricks.removeAllElements();
        // Each seat holds 17 cards before the bottom cards go to the dealer.
        for (int i = 0; i < 3; i++) {
            cardCountsInHand[i] = 17;
        }
        highlightBid = -1;
        highlightSeat = -1;

        tipTimer = -1;
    }

    /**
     * Reads the seat, both delays, the first bidder and 17 cards from the deal message, then
     * starts bidding. resetState runs first so cards and tricks from the previous round do not mix
     * into the new one.
     */
    protected final void applyDeal(Message msg) {
        resetState();

        GameScreen.mySeat = Integer.parseInt(msg.getString("myTurn"));
        playDelay = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
        bidDelay = Integer.parseInt(msg.getString("JiaoPaiMaxDelay"));

        bidderIdx = Integer.parseInt(msg.getString("JiaoFenPlayerIdx"));

        String cardList = msg.getString("PaiList");
        String[] cards = new String[17];
        // The card list is ';'-separated; each entry becomes a DdzCard and is inserted in sorted
        // order, so the hand is ordered no matter what order the server sends.
        splitCards(cardList, cards, 17);
        for (int i = 0; i < 17; i++) {
            DdzCard card = new DdzCard(cards[i]);
            insertCardSorted(handCards, card);
        }

        // The bidding countdown and its snapshot start together, so the elapsed time counts from
        // the deal.
        GameScreen.clientState = 101; // bidding
        GameScreen.countdown = bidDelay;
        turnTimerSnapshot = GameScreen.countdown;

        GameScreen.requestRepaint();
    }

    /**
     * Fills cards[0..count-1] from ';'-separated text, and the last entry may lack a trailing ';'.
     * For example, "a;b;c" with count 3: the separator at index 1 gives "a" and the scan restarts
     * at 2, the one at 3 gives "b", and indexOf then returns -1, so the rest, "c", is taken.
     * Entries past count are ignored.
     */
    private final static void splitCards(String cardList, String[] cards, int count) {
        int beginIdx = 0, idx = 0;
        for (int i = 0; i < count; i++) {
            idx = cardList.indexOf(';', beginIdx);
            String card;
            if (idx == -1) {
                card = new String(cardList.substring(beginIdx));
            }
            else {
                card = new String(cardList.substring(beginIdx, idx));
            }
            cards[i] = card;
            beginIdx = idx + 1;
        }
    }

    /**
     * Scans from the front and inserts before the first card for which card.compareWithSuit(temp)
     * <= 0; a card that compares equal goes before the existing one. If no such card exists, it
     * appends at the end. Each insert is a linear scan.
     */
    public final void insertCardSorted(Vector dst, DdzCard card) {
        // insert into the hand in sorted order
        if (dst.size() > 0) {
            for (int i = 0; i < dst.size(); i++) {
                DdzCard temp = (DdzCard)dst.elementAt(i);
                if (card.compareWithSuit(temp) <= 0) {
                    dst.insertElementAt(card, i);
                    return;
                }
            }
            // just add as the last one
            dst.addElement(card);
        }
        else {
            dst.addElement(card);
        }
    }

    private final void loadImages() throws IOException {
        // card faces
        cardsImage = Image.createImage(GameScreen.imagePath + "cards2.png");
        // The sheet has 13 columns and 5 rows; getCardIndex places the four suits in rows 0 to 3
        // and the two special cards in row 4.
        cardHeight = cardsImage.getHeight() / 5;
        cardWidth = cardsImage.getWidth() / 13;
        // Cards narrower than 13 pixels overlap by a fifth of their width, e.g. a width of 10
        // gives a spacing of 8.
        if (cardWidth < 13) {
            cardSpacing = cardWidth - cardWidth / 5;
        }
        // Rows overlap by a tenth of the card height, e.g. a height of 40 gives a step of 36
        // between rows.
        rowHeight = cardHeight - cardHeight / 10;
        // Integer division, e.g. a screen 176 wide with spacing 13 gives 13 cards per row;
        // getPageCount, getCardX and the cursor all depend on this value.
        cardsPerRow = MainCanvas.screenWidth / cardSpacing;
        // bid arrow
        arrowImage = Image.createImage(GameScreen.imagePath + "arrow.png");
        // bid icon
        bidImage = Image.createImage(GameScreen.imagePath + "jiaofen.png");
        bidIconWidth = bidImage.getWidth() / 4;
        bidIconHeight = bidImage.getHeight();
        // Puts the row of bid icons just above the vertical center, leaving room for the arrow
        // drawn above them.
        bidY = MainCanvas.screenHeight / 2 - bidIconHeight;
        // play button icon
        if (MainCanvas.hasPointer) {
            try {
                playImage = Image.createImage(GameScreen.imagePath + "play.png");
                playButtonHeight = playImage.getHeight();
                playButtonWidth = playImage.getWidth();
                playButtonY = MainCanvas.screenHeight - 2 - playButtonHeight;
            } catch (Exception ex) {
            }
        }
        // pass
        passImage = Image.createImage(GameScreen.imagePath + "pass.png");
        // The pass dialog's size is kept so drawPassConfirm can center it.
        confirmPassImage = Image.createImage(GameScreen.imagePath + "confirmpass.png");
        confirmPassWidth = confirmPassImage.getWidth();
        confirmPassHeight = confirmPassImage.getHeight();
    }

    // ========================================================///
    // the key event
 

    public final void handleKey(int keyCode, int action) {
        // Any key hides the current tip at once.
        tipTimer = -1;
        // The digit keys are checked first; the second switch then maps the game action of the
        // same key, so both can act on one press.
        switch (keyCode) {
        case Canvas.KEY_NUM1: // toggle the card under the cursor
            onSelectKey(keyCode, action);
            break;
        case Canvas.KEY_NUM3: // clear the selection
            onClearKey(keyCode, action);
            break;
        default:
            break;
        }

        // Paging works only while playing.
        switch (action) {
        // Moves to the previous page, wrapping to the last one. The cursor is clamped because the
        // last page may be shorter; for example, with 20 cards and 13 per row, page 1 holds 7
        // cards, so a cursor of 10 becomes 6. In other states UP does nothing.
        case Canvas.UP: // previous page
            if (GameScreen.clientState == 102) {
                pageIndex--;
                if (pageIndex < 0)
                    pageIndex = getPageCount() - 1;
                if (cursorIndex > getPageSize() - 1)
                    cursorIndex = getPageSize() - 1; // select last card in this page when changing curpage
                GameScreen.requestRepaint();
                return;
            }
            break;
        // LEFT and RIGHT work in both states: they move the bid arrow, the pass choice or the hand
        // cursor.
        case Canvas.LEFT:
            movePrev();
            return;
        case Canvas.RIGHT:
            moveNext();
            return;
        // The mirror of UP: moves to the next page, wrapping back to page 0, with the same cursor
        // clamp.
        case Canvas.DOWN: // next page
            if (GameScreen.clientState == 102) {
                pageIndex++;
                if (pageIndex >= getPageCount())
                    pageIndex = 0;
                if (cursorIndex > getPageSize() - 1)
                    cursorIndex = getPageSize() - 1; // select last card in this page when changing curpage
                GameScreen.requestRepaint();
                return;
            }
            break;
        // FIRE either submits the bid or tries to play the selected cards.
        case Canvas.FIRE:
            submitSelection();
            break;
        default:
            return;
        }
    }

    /**
     * When bidding, this sends the bid under the arrow, but only while the local seat is the
     * bidder and bidLevel is below 3. When playing, it passes the selected cards to tryPlay. The
     * bid branch does not change clientState, so at most one branch runs.
     */
    final void submitSelection() {
        // process bid action or play action
        if (GameScreen.clientState == 101) {
            // no more bids after 3, and only the current bidder may bid
            if (bidLevel >= 3)
                return;
            if (bidderIdx != GameScreen.mySeat)
                return;
            // Clearing the bidder closes the local bid turn until onBidResult sets the next
            // bidder.
            bidderIdx = -1;
            // send bid request
            StringBuffer send = new StringBuffer();
            // The request text has the form "615&JiaoFenValueIdx=N", where N is bidSelection.
            send.append(615);
            send.append("&JiaoFenValueIdx=");
            send.append(bidSelection);
            MainCanvas.getConnection().send(send.toString());

            GameScreen.requestRepaint();
        }

        if (GameScreen.clientState == 102) {
            tryPlay(getSelectedCards());
        }
    }

    // *************************************************************************
    //
    // play actions
    //
    // *************************************************************************
    final DdzHand getLastTrick() {
        if (playedTricks.size() == 0)
            return null;
        // search the last hand that is not a pass
        for (int i = playedTricks.size() - 1; i >= 0; i--) {
            DdzHand temp = (DdzHand)playedTricks.elementAt(i);
            if (temp.count() > 0)
                return temp;
        }
        return null;
    }

    /**
     * Stores up to three text lines in the shared message fields, with row as the number of lines
     * in use. Setting tipTimer to 10 keeps the tip visible for about ten ticks; during play, paint
     * draws it above the local seat through drawSeat in mode 1.
     */
    public final void showMessage(int site, int row, String line1, String line2, String line3) {
        MainCanvas.playSound(1);
        tipTimer = 10;
        GameScreen.messageLines = row;
        GameScreen.messageLine1 = line1;
        GameScreen.messageLine2 = line2;
        GameScreen.messageLine3 = line3;
        GameScreen.requestRepaint();
    }

    /**
     * Checks a play in a fixed order: the state, the turn, the hand type, then either the pass
     * flow or the comparison with the last non-pass hand. Only a play that gets through every
     * check reaches sendPlay.
     */
    private final void tryPlay(Vector selectedCards) {
        if (GameScreen.clientState != 102)
            return;

        // Not the local turn, so any open pass dialog is closed as well as the play being refused.
        if (GameScreen.currentTurn != GameScreen.mySeat) {
            passPending = false;
            showMessage(GameScreen.mySeat, 2, "还没轮到我", "出牌！", null);
            return;
        }
        // The type check runs before the pass branch, so an empty selection reaches the pass flow
        // only if DdzHand reports a type for it.
        DdzHand hand = new DdzHand(selectedCards, false);
        if (!hand.hasType()) {
            showMessage(GameScreen.mySeat, 2, "出牌不符合", "规则,请重选！", null);
            return;
        }
        // With plays already in the trick, the player may pass or must beat the newest non-pass
        // hand.
        if (!playedTricks.isEmpty()) {
            DdzHand lastHand = getLastTrick();
            // selected no cards, say 过牌
            if (selectedCards.size() == 0) {
                // show confirm pass ui
                if (!passPending) {
                    passPending = true;
                    passChoice = 0;
                    GameScreen.requestRepaint();
                    return;
                } else {
                    passPending = false;
                    if (passChoice == 0) {
                        sendPlay(hand);
                    }
                    return;
                }
            }
            // selected with some cards, say play      
            if (hand.compareTo(lastHand) <= 0) {
                if (hand.count() != lastHand.count()) {
                    showMessage(GameScreen.mySeat, 2, "出牌张数错误", "需要出" + lastHand.count() + "张", null);
                    return;
                }
                if (hand.type == lastHand.type) {
                    showMessage(GameScreen.mySeat, 2, "您出牌太小", "请重新选牌！", null);
                    return;
                } else {
                    showMessage(GameScreen.mySeat, 2, "出牌类型不匹", "配,请重新选牌！", null);
                    return;
                }
            }
        } else {
            // no trick now, the leader must play cards
            if (selectedCards.size() == 0) {
                showMessage(GameScreen.mySeat, 2, "首家必须出牌", "不能通过！", null);
                return;
            }
        }
        // otherwise ,the play cards are valid
        sendPlay(hand);
    }

    /**
     * Builds "616&mycount=N&count=M" and, for a non-empty hand, "&cards=" followed by each card's
     * text and a ';'. mycount is the hand size before the play, since the cards are removed only
     * when onPlayResult confirms it. Afterwards the local turn is closed, so tryPlay refuses a
     * second play and tick does not play automatically.
     */
    public final void sendPlay(DdzHand hand) {
        MainCanvas.playSound(2);
        StringBuffer send = new StringBuffer();
        send.append(616);
        send.append("&mycount=" + handCards.size());
        send.append("&count=");
        send.append(hand.count());
        if (hand.count() > 0) {
            send.append("&cards=");
            for (int i = 0; i < hand.count(); i++) {
                DdzCard card = (DdzCard)hand.cards.elementAt(i);
                send.append(card.getText());
                send.append(";");
            }
        }
        // remember the hand just sent, an empty hand is a pass
        lastPlays.addElement(hand);
        pageIndex = 0;
        cursorIndex = 0;
        // close the current turn to prevent double play
        GameScreen.currentTurn = -1;
        // A short 5-tick countdown runs while waiting for the server, and drawTurnIndicator shows
        // it in the center because currentTurn is -1.
        GameScreen.countdown = 5;
        // snapshot for tick() elapsed computation
        turnTimerSnapshot = GameScreen.countdown;
        justPlayed = true;
        MainCanvas.getConnection().send(send.toString());

        GameScreen.requestRepaint();
    }

    /**
     * Vector.removeElement takes out the first element equal to each given card, using equals; a
     * card that is not found is skipped.
     */
    public final void removeCards(Vector hand, Vector cards) {
        for (int i = 0; i < cards.size(); i++) {
            hand.removeElement(cards.elementAt(i));
        }
    }

    /**
     * Returns the selected cards in hand order, which is the order DdzHand receives them and
     * sendPlay sends them.
     */
    public final Vector getSelectedCards() {
        Vector selectedCards = new Vector();
        for (int i = 0; i < handCards.size(); i++) {
            DdzCard card = (DdzCard)handCards.elementAt(i);
            if (card.selected)
                selectedCards.addElement(card);
        }
        return selectedCards;
    }

    // ===========================================================================
    // move actions
    // ===========================================================================
    final void moveNext() {
        // move bid
        if (GameScreen.clientState == 101) {
            // While bidding, the arrow steps right and wraps from 3 back to bidLevel; with
            // bidLevel 2 it cycles 2, 3, 2.
            bidSelection++;
            if (bidSelection > 3)
                bidSelection = bidLevel;
        }
        // move cursor
        if (GameScreen.clientState == 102) {
            // While the pass dialog is open, left and right only switch between its two buttons.
            if (passPending) {
                if (passChoice == 0)
                    passChoice = 1;
                else
                    passChoice = 0;
            } else {
                // The cursor wraps within the current page and never crosses to another page.
                cursorIndex++;
                if (cursorIndex >= getPageSize())
                    cursorIndex = 0;
            }
        }
        GameScreen.requestRepaint();
    }

    /**
     * The mirror of moveNext: the bid arrow wraps from below bidLevel to 3, and the hand cursor
     * wraps from 0 to the last card of the page.
     */
    final void movePrev() {
        // move bid
        if (GameScreen.clientState == 101) {
            bidSelection--;
            if (bidSelection < bidLevel)
                bidSelection = 3;
        }

        // move cursor
        if (GameScreen.clientState == 102) {
            if (passPending) {
                if (passChoice == 0)
                    passChoice = 1;
                else
                    passChoice = 0;
            } else {
                cursorIndex--;
                if (cursorIndex < 0)
                    cursorIndex = getPageSize() - 1;
            }
        }
        GameScreen.requestRepaint();
    }

    // ==========================================================================
    // 得到当前光标所在的一页的页面大小
    // ==========================================================================
    public final int getPageSize() {
        // Every page but the last is full; the last holds the rest. For example, with 20 cards and
        // 13 per row, page 0 has 13 cards and page 1 has 20 - 13 = 7.
        int numPages = getPageCount();
        if (pageIndex < numPages - 1)
            return cardsPerRow;
        return handCards.size() - (numPages - 1) * cardsPerRow;
    }

    // ===========================================================================
    // select/unselect the card under the cursor
    // ===========================================================================
    private final void onSelectKey(int keyCode, int action) {
        // Selection keys act only during play.
        if (GameScreen.clientState == 102) {
            toggleCardSelection();
        }
    }

    private final void onClearKey(int keyCode, int action) {
        if (GameScreen.clientState == 102) {
            clearSelection();
        }
    }

    /**
     * Clears the mark on every card, stopping at the first null entry, so the next FIRE sees an
     * empty selection.
     */
    private final void clearSelection() {
        // clear all cards selection
        for (int i = 0; i < handCards.size(); i++) {
            DdzCard card = (DdzCard)handCards.elementAt(i);
            if (card == null)
                return;
            card.selected = false;
        }
        GameScreen.requestRepaint();
    }

    /**
     * Flips the mark on the card under the cursor; a selected card is drawn 5 pixels higher.
     */
    private final void toggleCardSelection() {
        DdzCard card = getCursorCard();
        if (card == null)
            return;
        card.selected = !card.selected;
        GameScreen.requestRepaint();
    }

    public final void handleEvent(int keyCode, int action) {
        // Input is ignored while waiting in state -2.
        if (GameScreen.clientState == -2) {
            return;
        }
        handleKey(keyCode, action);
    }

    /**
     * Maps a seat to a screen position: 1 is the next seat (right), 2 is the seat before the local
     * one (left), 0 is the local seat and 3 is anything else. drawNumber uses the same numbers to
     * place the countdown.
     */
    private final int getRelativeSeat(int idx) {
        if (GameScreen.nextSeat(GameScreen.mySeat) == idx)
            return 1;
        if (GameScreen.nextSeat(idx) == GameScreen.mySeat)
            return 2;
        if (idx == GameScreen.mySeat)
            return 0;
        else
            return 3;
    }

    // =========================================================================
    // draw ui
    // =========================================================================

    final void drawBidPanel(Graphics g) {
        // only while a bid is still possible
        if (bidLevel >= 3 || bidLevel < 0)
            return;

        // Only the seat whose turn it is to bid sees the icons. They show values bidLevel to 3 and
        // are centered. For example, with bidLevel 1, icons 30 wide and a screen 176 wide:
        // iconsWidth is 90, startX is 43, and bidSelection 2 puts the arrow at 43 + 30 + 15 = 88.
        if (bidderIdx == GameScreen.mySeat) {// draw it on the center

            int iconsWidth = (4 - bidLevel) * bidIconWidth;
            int startX = (MainCanvas.screenWidth - iconsWidth) / 2;
            int x = startX;

            for (int i = bidLevel; i < 4; i++) {
                GameScreen.drawCell(g, bidImage, x, bidY, 4, 1, i, 0);
                x += bidIconWidth;
            }
            // drawImage select
            int arrowX = startX + (bidSelection - bidLevel) * bidIconWidth + bidIconWidth / 2;
            g.drawImage(arrowImage, arrowX, bidY - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }

    }

    // 绘制客户端内部画面 ///
    public final void paint(Graphics g) {
        // Clears the whole screen to the background color before the parts for the current state
        // are drawn.
        int i;

        // draw background using specified color ///
        g.setColor(2716939);

        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // The waiting screen replaces the table entirely.
        if (GameScreen.clientState == -2) {
            drawWaiting(g);
            return;
        }

        // draw three seats ///
        for (i = 0; i < GameScreen.playerCount; i++) {
            // Seats are drawn in mode 0, with avatar and bid icon but no tip.
            drawSeat(g, i, 0);
        }

        if (MainCanvas.hasPointer) {
            g.drawImage(GameScreen.toolbarImage, GameScreen.toolbarX, GameScreen.toolbarY, Graphics.LEFT | Graphics.TOP);
        }

        // While bidding, only the hand, the bid panel and the countdown are drawn on top of the
        // seats.
        if (GameScreen.clientState == 101) {
            drawHand(g);
            drawBidPanel(g);
            drawTurnIndicator(g);
            return;
        }

        // Later draws cover earlier ones, so the cursor frame lies over the hand, the pass dialog
        // over the cards, and the tip panel over everything.
        if (GameScreen.clientState == 102) {
            drawTurnIndicator(g);
            drawTricks(g);
            drawHand(g);
            drawCursor(g);
            drawBottomCards(g);
            drawCardCounts(g); // 如果少于50张时可以提示了
            if (MainCanvas.hasPointer && GameScreen.currentTurn == GameScreen.mySeat && !passPending) {
                // draw play btn
                g.drawImage(playImage, (MainCanvas.screenWidth - playButtonWidth) / 2, playButtonY, Graphics.LEFT | Graphics.TOP);
            }
            // draw passPending
            if (passPending) {
                drawPassConfirm(g);
            }
            // Mode 1 skips the avatar and draws only the tip panel above the local seat.
            if (GameScreen.messageLines >= 1 && tipTimer > 0)
                drawSeat(g, GameScreen.mySeat, 1);
            return;
        }
    }

    /**
     * Centers up to three bottom cards side by side. The true flag makes drawCardImage draw at y =
     * 0, so the y given here is not used. Drawing errors are swallowed.
     */
    public final void drawBottomCards(Graphics g) {
        try {
            for (int i = 0; i < bottomCards.size(); i++) {
                if (i > 2)
                    return;
                drawCardImage((DdzCard)bottomCards.elementAt(i), g, (MainCanvas.screenWidth - bottomCards.size() * cardWidth) / 2 + i
                        * cardWidth, g.getFont().getHeight() + 2, true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Frames one of the two buttons in the pass dialog with a red double rectangle. The offsets
     * are fixed positions inside the confirmpass image, so they must change if that image changes.
     */
    final void drawPassConfirm(Graphics g) {
        // draw the confirm-pass image
        int x = (MainCanvas.screenWidth - confirmPassWidth) / 2;
        int y = (MainCanvas.screenHeight - confirmPassHeight) / 2;
        g.drawImage(confirmPassImage, x, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(255, 0, 0);
        if (passChoice == 0) {
            int rectWidth = 44 - 6;
            int rectHeight = 36 - 20;
            g.drawRect(x + 6, y + 20, rectWidth, rectHeight);
            g.drawRect(x + 6 + 1, y + 20 + 1, rectWidth - 2, rectHeight - 2);
        } else {
            int rectWidth = 92 - 54;
            int rectHeight = 36 - 20;
            g.drawRect(x + 54, y + 20, rectWidth, rectHeight);
            g.drawRect(x + 54 + 1, y + 20 + 1, rectWidth - 2, rectHeight - 2);
        }
    }

    /**
     * An empty hand is drawn as the pass image. Otherwise each card is placed one cardSpacing
     * further right, with the first at centerX + cardSpacing, which is why callers reserve (count
     * + 1) * cardSpacing of width.
     */
    final void drawCardGroup(Graphics g, DdzHand hand, int centerX, int yPos) {
        if (hand.count() == 0) {
            g.drawImage(passImage, centerX, yPos, Graphics.LEFT | Graphics.TOP);
            return;
        }

        int xPos = centerX;
        for (int k = 0; k < hand.count(); k++) {
            xPos = xPos + cardSpacing;
            DdzCard card = (DdzCard)hand.cards.elementAt(k);
            drawCardAt(card, g, xPos, yPos);
        }
    }

    /**
     * Draws a blue frame around the card under the cursor, using the same x/y as drawHand for the
     * same index.
     */
    private final void drawCursor(Graphics g) {
        // draw the cursor card
        g.setColor(0, 0, 255);
        DdzCard card = getCursorCard();
        if (card == null)
            return;
        int cardIdx = pageIndex * cardsPerRow + cursorIndex;
        drawCardFrame(card, g, getCardX(cardIdx), getCardY(cardIdx), cardWidth, cardHeight);
    }

    /**
     * A selected card is drawn 5 pixels higher in drawCardImage, so its frame moves up by the same
     * amount.
     */
    public final void drawCardFrame(DdzCard card, Graphics g, int x, int y, int width, int height) {
        // draw double Frame
        if (card.selected) {
            g.drawRect(x, y - 5, width, height);
            g.drawRect(x - 1, y - 5 - 1, width + 2, height + 2);
        } else {
            g.drawRect(x, y, width, height);
            g.drawRect(x - 1, y - 1, width + 2, height + 2);
        }
    }

    /**
     * Returns null when the hand is empty or when the cursor index falls past the end of a hand
     * that has shrunk.
     */
    private final DdzCard getCursorCard() {
        try {
            if (handCards.size() == 0)
                return null;
            int cardIdx = pageIndex * cardsPerRow + cursorIndex;
            if (cardIdx > handCards.size() - 1 || cardIdx < 0)
                return null;
            return (DdzCard)handCards.elementAt(cardIdx);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rounds up, e.g. 17 cards with 13 per row gives 1 full page plus 1, so 2 pages.
     */
    public final int getPageCount() {
        int pageCount = handCards.size() / cardsPerRow;
        if (handCards.size() % cardsPerRow > 0)
            pageCount++;
        return pageCount;
    }

    /**
     * Only the column counts, so every row starts at x = 0.
     */
    private final int getCardX(int i) {
        return i % cardsPerRow * cardSpacing;
    }

    /**
     * All rows are drawn at once, stacked upward from the bottom edge, with the last row lowest;
     * pageIndex only chooses which row the cursor is on. For example, with a screen 208 high,
     * cardHeight 40, rowHeight 36 and 2 pages: row 0 sits at 208 - 40 - 36 = 132 and row 1 at 168.
     */
    private final int getCardY(int i) {
        int pageCount = getPageCount();
        int y = MainCanvas.screenHeight - (cardHeight + rowHeight * (pageCount - i / cardsPerRow - 1));
        // shift up on touch screens
        if (MainCanvas.hasPointer)
            y -= GameScreen.toolbarHeight;
        return y;
    }

    /**
     * Draws every card at its layout position; drawing errors are swallowed.
     */
    private final void drawHand(Graphics g) {
        try {
            for (int i = 0; i < handCards.size(); i++) {
                DdzCard card = (DdzCard)handCards.elementAt(i);
                if (card == null)
                    continue;
                drawCardAt(card, g, getCardX(i), getCardY(i));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Turns a card into a cell of the 13-by-5 sheet. Suit 4 uses cells 52 and 53 for ranks 0 and
     * 1. Other suits use suit * 13 plus a column: rank 14 goes to column 0, rank 15 to column 1,
     * and any other rank r to column r - 1. For example, suit 2 rank 5 gives 26 + 4 = 30.
     */
    public final int getCardIndex(DdzCard card) {
        int ret = 0;
        if (card.suit == 4) {
            if (card.rank == 0)
                ret = 52;
            if (card.rank == 1)
                ret = 53;
        } else {
            int numer = card.rank;
            if (numer == 14)
                numer = 0;
            else if (numer == 15)
                numer = 1;
            else
                numer = card.rank - 1;

            ret = card.suit * 13 + numer;
        }
        return ret;
    }

    public final void drawCardAt(DdzCard card, Graphics g, int x, int y) {
        drawCardImage(card, g, x, y, false);
    }

    public final void drawCardImage(DdzCard card, Graphics g, int x, int y, boolean bottom) {
        // bottom cards are drawn at the top edge, selected cards are raised
        if (card == null)
            return;
        try {
            // Selection raising applies only to hand cards; bottom cards always sit at the top
            // edge.
            int idx = getCardIndex(card);

            if (bottom) {
                y = 0;
            } else {
                if (card.selected) {
                    y -= 5;
                }
            }
            // The cell is cut at column idx % 13 and row idx / 13, e.g. 30 gives column 4, row 2.
            int rows = cardsImage.getHeight() / cardHeight;
            GameScreen.drawSheetCell(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, x, y, 13, rows, idx % 13, idx / 13);
        } catch (Exception ex) {
        }
    }

    /**
     * Lowers tipTimer on every call, even when no game is running. The countdown itself is not
     * changed here; this only reacts once it reads 0, by sending the lowest allowed bid (bidLevel)
     * or by calling autoPlay on the local turn.
     */
    public final void tick() {
        tipTimer--;
        if (GameScreen.clientState < 0)
            return;
        if (GameScreen.countdown < 0)
            return;

        // time is up: bid or play automatically for myself
        if (GameScreen.clientState == 101 && GameScreen.countdown == 0) {
            if (bidLevel >= 3)
                return;
            if (bidderIdx != GameScreen.mySeat)
                return;

            // As in submitSelection, clearing the bidder stops a second automatic bid before the
            // server replies.
            bidderIdx = -1;
            // send bid request
            StringBuffer send = new StringBuffer();
            send.append(615);
            send.append("&JiaoFenValueIdx=");
            send.append(bidLevel);
            MainCanvas.getConnection().send(send.toString());
        }
        if (GameScreen.clientState == 102 && GameScreen.countdown == 0 && GameScreen.currentTurn == GameScreen.mySeat) {
            autoPlay();
        }
        GameScreen.requestRepaint();
    }

    /**
     * When leading, this plays the first card in hand order; otherwise it sends an empty hand,
     * which is a pass. passPending is cleared so an open pass dialog does not stay on screen.
     */
    final void autoPlay() {
        // play the first card when leading, otherwise pass
        Vector vcard = new Vector();
        if (playedTricks.isEmpty())
            vcard.addElement(handCards.firstElement());
        passPending = false;
        sendPlay(new DdzHand(vcard, false));
    }

    // 消息处理 ///

    public final void onMessage(Message msg) {
        // Message 25 is a full state, 615 a bid result and 616 a play result; every other type is
        // ignored.
        int cmd = msg.getType();
        switch (cmd) {
        case 25:
            onFullState(msg);
            break;
        case 615:
            onBidResult(msg);
            break;
        case 616:
            onPlayResult(msg);
            break;
        default:
            break;
        }
    }

    /**
     * arrowImage is static, so clearing it also affects every other instance of this class.
     */
    public final void releaseImages() {
        // release images
        cardsImage = null;
        arrowImage = null;
        bidImage = null;
        playImage = null;
        confirmPassImage = null;
        passImage = null;
    }

    // ************************************************************************
    //
    // drawing functions
    //
    // ************************************************************************

    /**
     * 所有玩家剩余手牌总数；仅当轮到其他玩家且已用时至少10秒时返回，否则返回0
     */
    public final int getRemainingCards() {
        // Returns the total of all seats' card counts, but only while another seat is on its turn
        // and at least 10 ticks of that turn have passed; in every other case it returns 0.
        if (GameScreen.currentTurn != -1 && GameScreen.currentTurn != GameScreen.mySeat && turnTimerSnapshot - GameScreen.countdown >= 10) {
            int total = 0;
            if (cardCountsInHand != null) {
                for (int i = 0; i < cardCountsInHand.length; i++) {
                    total += cardCountsInHand[i];
                }
            }
            return total;
        }
        return 0;
    }

    /**
     * The position comes from the relative seat number used by getRelativeSeat. A value from 0 to
     * 99 is drawn as two digits, with a leading '0' for values below 10, e.g. 7 becomes '0','7'
     * and 42 becomes '4','2'.
     */
    private final void drawNumber(Graphics g, int n, int index) {
        int x = 12, y = 0;
        switch (index) {
        case 0:
            x = MainCanvas.screenWidth / 2 + GameScreen.avatarSheetWidth / 8;
            y = MainCanvas.screenHeight - 3 - getPageCount() * cardHeight - GameScreen.lineHeight;
            break;
        case 1:
            x = MainCanvas.screenWidth - 5 - 16;
            y = MainCanvas.screenHeight / 6 - GameScreen.lineHeight - 2;
            break;
        case 2:
            x = 5;
            y = MainCanvas.screenHeight / 6 - GameScreen.lineHeight - 2;
            break;
        case 3:
            x = MainCanvas.screenWidth / 2;
            y = MainCanvas.screenHeight / 3;
            break;
        default:
            break;
        }
        char ten = '0';
        char once = '0';
        int glyphStep = 9;
        String strN = Integer.toString(n);
        if (n >= 10) {
            ten = strN.charAt(0);
            once = strN.charAt(1);
        } else {
            if (n >= 0)
                once = strN.charAt(0);
            else
                once = strN.charAt(1);
        }
        GameScreen.drawDigit(ten, x, y, 7, 13, 0xff0000, true, true, g);
        GameScreen.drawDigit(once, x + glyphStep, y, 7, 13, 0xff0000, true, true, g);
    }

    /**
     * While bidding, the countdown is drawn at the bidder's position. While playing, it is drawn
     * at the position of the seat on turn, or in the center (3) when currentTurn is -1.
     */
    private final void drawTurnIndicator(Graphics g) {
        // calc current index

        if (GameScreen.clientState == 101) {
            int relIdx = 0;
            if (bidderIdx != GameScreen.mySeat) {
                relIdx = getRelativeSeat(bidderIdx);
            }
            drawNumber(g, GameScreen.countdown, relIdx);
        }

        if (GameScreen.clientState == 102) {
            int relIdx = 0;
            if (GameScreen.currentTurn != GameScreen.mySeat && GameScreen.currentTurn != -1) {
                relIdx = getRelativeSeat(GameScreen.currentTurn);
            } else if (GameScreen.currentTurn == -1) {
                relIdx = 3;
            }

            drawNumber(g, GameScreen.countdown, relIdx);
        }
    }

    /**
     * mode 0 draws the avatar and bid icon, mode 1 draws only the tip panel, and mode 2 draws the
     * avatar plus the tip. The local seat sits at the bottom center, the next seat on the right
     * and the previous seat on the left. Seats with a negative id are skipped.
     */
    public final void drawSeat(Graphics g, int idx, int mode) {
        if (idx < 0)
            return;
        if (GameScreen.seatIds[idx] < 0)
            return;
        // draw seat info
        int imgX = 0;
        int imgY = 0;
        int contentX = 0;
        int contentWidth = 0;
        int contentY = 0;
        int contentHeight = 0;

        // The panel is as wide as the longest line plus 2 pixels of padding on each side, and as
        // tall as the number of lines times the font height plus padding.
        if (GameScreen.messageLines > 0) {
            int width = g.getFont().stringWidth(GameScreen.messageLine1);
            if (GameScreen.messageLine2 != null)
                width = Math.max(g.getFont().stringWidth(GameScreen.messageLine2), width);
            if (GameScreen.messageLine3 != null)
                width = Math.max(g.getFont().stringWidth(GameScreen.messageLine3), width);
            contentWidth = 2 + 2 + width;
            contentHeight = GameScreen.messageLines * g.getFont().getHeight() + 2 + 2;
        }

        if (idx == GameScreen.mySeat) {
            imgX = (MainCanvas.screenWidth - GameScreen.avatarSheetWidth / 8) / 2;
            imgY = MainCanvas.screenHeight - GameScreen.avatarHeight - 2;
            if (GameScreen.clientState == 102 || GameScreen.clientState == 101) {
                // During bidding and play, the local avatar moves up above all hand rows, since
                // getCardY stacks every row from the bottom.
                imgY -= rowHeight * getPageCount();
            }
            if (MainCanvas.hasPointer) {
                imgY -= GameScreen.toolbarHeight;
            }
            contentX = (MainCanvas.screenWidth - contentWidth) / 2;
            contentY = imgY - contentHeight;
        } else if (idx == (GameScreen.mySeat + 1) % GameScreen.playerCount) {
            imgX = MainCanvas.screenWidth - GameScreen.avatarSheetWidth / 8;
            imgY = MainCanvas.screenHeight / 6;

            contentX = imgX - contentWidth - 2;
            contentY = imgY;
        } else if (idx == (GameScreen.mySeat + GameScreen.playerCount - 1) % GameScreen.playerCount) {
            imgX = 0;
            imgY = MainCanvas.screenHeight / 6;
            contentX = imgX + GameScreen.avatarSheetWidth / 8 + 2;
            contentY = imgY;
        }
        // 叫分牌
        int bidIconX = 0;
        int bidIconY = 0;
        if (idx == GameScreen.mySeat)
            bidIconX = (MainCanvas.screenWidth - 2 * cardSpacing) / 2;
        if (GameScreen.nextSeat(GameScreen.mySeat) == idx)
            bidIconX = MainCanvas.screenWidth - 2 * cardSpacing - 5;
        if (GameScreen.nextSeat(idx) == GameScreen.mySeat)
            bidIconX = 5;
        // The bid icon is placed two thirds of the way down the avatar.
        bidIconY = imgY + GameScreen.avatarHeight * 2 / 3;

        if (mode != 1)
            GameScreen.drawPlayer(g, idx, imgX, imgY);

        // draw bid icon
        if (GameScreen.clientState > 0 && highlightBid >= 0 && highlightSeat == idx) {
            GameScreen.drawCell(g, bidImage, bidIconX, bidIconY, 4, 1, highlightBid, 0);
        }
        // draw the tip panel above my seat
        if (mode != 0 && GameScreen.messageLines > 0 && tipTimer >= 0 && idx == GameScreen.mySeat) {
            GameScreen.drawPanel(g, contentX, contentY, contentWidth, contentHeight);
            g.setColor(0x0);
            int textX = contentX + 2;
            int textY = contentY + 2;
            if (GameScreen.messageLines > 0 && GameScreen.messageLine1 != null) {
                g.drawString(GameScreen.messageLine1, textX, textY, Graphics.LEFT | Graphics.TOP);
                textY += g.getFont().getHeight();
            }
            if (GameScreen.messageLines > 1 && GameScreen.messageLine2 != null) {
                g.drawString(GameScreen.messageLine2, textX, textY, Graphics.LEFT | Graphics.TOP);
                textY += g.getFont().getHeight();
            }
            if (GameScreen.messageLines > 2 && GameScreen.messageLine3 != null) {
                g.drawString(GameScreen.messageLine3, textX, textY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // draw left and right card count
    final void drawCardCounts(Graphics g) {
        // Shows each opponent's remaining count in brackets next to their avatar; the local seat
        // and any count above 50 are skipped.
        for (int i = 0; i < 3; i++) {
            int count = cardCountsInHand[i];
            if (i == GameScreen.mySeat || count > 50)
                continue;
            g.setColor(0xff0000);
            int y = MainCanvas.screenHeight / 6 + GameScreen.avatarHeight - 2;
            // y is kept at least two text lines from the top so the text is not clipped.
            if (y < GameScreen.lineHeight * 2 + 2)
                y = GameScreen.lineHeight * 2 + 2;
            if (GameScreen.nextSeat(GameScreen.mySeat) == i) {
                // right
                int x = MainCanvas.screenWidth - 2 - GameScreen.avatarSheetWidth / 8;
                g.drawString("[" + count + "]", x, y, Graphics.RIGHT | Graphics.BOTTOM);
            }
            if (GameScreen.nextSeat(i) == GameScreen.mySeat) {
                // left
                int x = 2 + GameScreen.avatarSheetWidth / 8;
                g.drawString("[" + count + "]", x, y, Graphics.LEFT | Graphics.BOTTOM);
            }

        }
    }

    /**
     * Draws the last up to three entries of playedTricks, which is one play per seat, at each
     * seat's position. Then it draws lastPlays above the local seat. For example, with firstSeat 1
     * and 5 entries, drawing starts at entry 2, and entries 2, 3 and 4 belong to seats 0, 1 and 2.
     */
    private final void drawTricks(Graphics g) {

        if (firstSeat < 0)
            return;

        // draw last round point each side of site
        int cardX = 10;
        int cardY = 10;

        int beginIdx = 0;
        // Only the newest three entries matter, since older ones belong to earlier turns of the
        // same seats.
        beginIdx = playedTricks.size() - 3;
        if (beginIdx < 0)
            beginIdx = 0;

        for (int k = beginIdx; k < playedTricks.size(); k++) {
            DdzHand hand = (DdzHand)playedTricks.elementAt(k);

            if (hand == null)
                continue;
            int site = (firstSeat + k) % 3;
            if (site == GameScreen.mySeat) {
                cardX = (MainCanvas.screenWidth - (hand.count() + 1) * cardSpacing) / 2;
                cardY = MainCanvas.screenHeight - GameScreen.avatarHeight - 2;
                cardY = cardY - rowHeight * getPageCount();
                if (MainCanvas.hasPointer)
                    cardY -= GameScreen.toolbarHeight;
            }
            if (GameScreen.nextSeat(GameScreen.mySeat) == site) {// the next seat
                cardX = MainCanvas.screenWidth - (hand.count() + 1) * cardSpacing - 5;
                if (cardX < 0)
                    cardX = 0;
                cardY = MainCanvas.screenHeight / 6 + rowHeight + 2;
            }
            if (GameScreen.nextSeat(site) == GameScreen.mySeat) {
                cardX = 2;
                cardY = MainCanvas.screenHeight / 6 + rowHeight;
            }
            // The seat on turn is about to replace its older hand, and the local hand is shown
            // from lastPlays while justPlayed is set, so neither is drawn here.
            if ((justPlayed && site == GameScreen.mySeat) || (site == GameScreen.currentTurn)) {
                // skip draw last or current play hand
            } else
                drawCardGroup(g, hand, cardX, cardY);

        }

        // lastPlays uses the same position as the local seat's trick, so the hand just sent
        // appears where its confirmed copy will later be drawn.
        for (int k = 0; k < lastPlays.size(); k++) {
            DdzHand hand = (DdzHand)lastPlays.elementAt(k);
            int playStartX = (MainCanvas.screenWidth - (hand.count() + 1) * cardSpacing) / 2;
            int playY = MainCanvas.screenHeight - GameScreen.avatarHeight - 2;
            playY = playY - rowHeight * getPageCount();
            if (MainCanvas.hasPointer)
                playY -= GameScreen.toolbarHeight;
            drawCardGroup(g, hand, playStartX, playY);
        }
    }

    /**
     * Centers the status text in a padded panel, then draws the seats in mode 2 so their tips can
     * still show.
     */
    final void drawWaiting(Graphics g) {
        int width = g.getFont().stringWidth(GameScreen.statusText) + 2 + 2;
        int height = g.getFont().getHeight() + 2 + 2;
        int x = (MainCanvas.screenWidth - width) / 2;
        int y = (MainCanvas.screenHeight - height) / 2;
        GameScreen.drawPanel(g, x, y, width, height);
        g.setColor(0x0);

        g.drawString(GameScreen.statusText, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);

        if (MainCanvas.hasPointer) {
            g.drawImage(GameScreen.toolbarImage, GameScreen.toolbarX, GameScreen.toolbarY, Graphics.LEFT | Graphics.TOP);
        }

        for (int i = 0; i < GameScreen.playerCount; i++) {
            drawSeat(g, i, 2);
        }

    }

    // * msg process
    // ************************************************************************

    private final void onFullState(Message msg) {

        // Rebuilds the whole game state from one snapshot message: seats, turn, bottom cards, bid
        // state, hand, current trick and card counts. Unlike applyDeal, it does not call
        // resetState, so fields this message does not cover keep their values.
        firstSeat = msg.getInt("FirstSite");

        dealerIdx = msg.getInt("ZhuangJia_Idx");
        highlightSeat = dealerIdx;
        GameScreen.clientState = msg.getInt("CurClientState");

        GameScreen.currentTurn = msg.getInt("CurwhosTurn");
        int elapsed = msg.getInt("CurwhosTurnUseTime");

        // 处理底牌显示
        String diList = msg.getString("DiPaiList");
        // Bottom cards are replaced only when the list holds a ';' after its first character;
        // otherwise the previous ones stay.
        if (diList != null && diList.indexOf(';') > 0) {
            bottomCards.removeAllElements();
            String[] cards = new String[3];
            splitCards(diList, cards, 3);
            for (int i = 0; i < 3; i++) {
                DdzCard card = new DdzCard(cards[i]);
                bottomCards.addElement(card);
            }
        }
        // The remaining time is the turn length minus the time already used, e.g. a playDelay of
        // 66 with 20 used leaves 46.
        if (GameScreen.clientState == 101)
            GameScreen.countdown = bidDelay - elapsed;
        else
            GameScreen.countdown = playDelay - elapsed;

        turnTimerSnapshot = GameScreen.countdown;
        bidderIdx = msg.getInt("JiaoFenPlayerIdx");

        bidValueIdx = msg.getInt("JiaoFenValueIdx");
        GameScreen.mySeat = msg.getInt("myTurn");
        highlightBid = bidValueIdx;
        // As in onBidResult, a bid of 0..2 makes value + 1 the lowest selectable bid.
        if (bidValueIdx >= 0 && bidValueIdx < 3) {
            bidLevel = bidValueIdx + 1;
            bidSelection = bidLevel;
        }

        // The hand is cleared and rebuilt in sorted order from "myCards", with "myCardsCount"
        // entries.
        int numCards = msg.getInt("myCardsCount");
        handCards.removeAllElements();
        String[] cards = new String[numCards];
        String cardList = msg.getString("myCards");
        splitCards(cardList, cards, numCards);
        for (int i = 0; i < cards.length; i++) {
            DdzCard card = new DdzCard(cards[i]);
            insertCardSorted(handCards, card);
        }

        playedTricks.removeAllElements();
        int cHandCount = msg.getInt("currTricksCount");
        // The current trick is sent as ','-separated hands, each a ';'-separated card list, in
        // play order, which drawTricks needs to give each hand its seat.
        if (cHandCount > 0) {
            String currHand = msg.getString("currTricks");
            // hands are separated by ','
            Vector handsCards = GameScreen.split(currHand, ',');
            for (int i = 0; i < handsCards.size(); i++) {
                String cardsText = (String)handsCards.elementAt(i);
                Vector list = GameScreen.split(cardsText, ';');
                DdzHand hand = new DdzHand(list, true); // build as original cards
                playedTricks.addElement(hand);
            }
        }

        // 设置出牌张数
        for (int i = 0; i < cardCountsInHand.length; i++)
            cardCountsInHand[i] = msg.getInt("CardsCountInHand" + i);

        // The count loop above reads CardsCountInHand0 to CardsCountInHand2 into the matching
        // seats before the redraw.
        GameScreen.requestRepaint();
    }

    /**
     * Applies one play from any seat, then either passes the turn on, closes the trick, or ends
     * the round. The sleeps block the calling thread so each play stays visible before the next
     * change.
     */
    private final void onPlayResult(Message msg) {
        // clear the hand shown after my own play
        lastPlays.removeAllElements();

        // hide counter
        GameScreen.countdown = -1;
        // The timer stops while the result is applied; each branch below starts a new one if
        // needed.
        turnTimerSnapshot = GameScreen.countdown;
        MainCanvas.playSound(0);

        int pos = Integer.parseInt(msg.getString("idx"));
        Vector tempCards = GameScreen.split(msg.getString("cards"), ';');
        // building a server format cards
        DdzHand hand = new DdzHand(tempCards, true);

        // For the local play, justPlayed is cleared, and the cards are taken from handCards using
        // the server's copy of the hand.
        if (pos == GameScreen.mySeat) {
            justPlayed = false;
            playedTricks.addElement(hand);

            cardCountsInHand[GameScreen.mySeat] -= hand.count();
            removeCards(handCards, hand.cards);
        } else {
            // 出牌的是上家和下家
            playedTricks.addElement(hand);
            cardCountsInHand[pos] -= hand.count();
        }

        // Both flags are read as the string "1"; a round that ends also closes its trick, so both
        // branches below can run.
        boolean trickEnd = "1".equals(msg.getString("isTrackEnd"));
        boolean gameEnd = "1".equals(msg.getString("isStageEnd"));

        // Within a trick, this shows the play for a second, then gives the turn to the next seat
        // with a fresh countdown.
        if (!trickEnd && !gameEnd) {
            GameScreen.requestRepaint();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            GameScreen.currentTurn = GameScreen.nextSeat(pos);
            GameScreen.countdown = playDelay;
            turnTimerSnapshot = GameScreen.countdown;
            GameScreen.requestRepaint();
            return;
        }

        // At the end of a trick, no seat is on turn for 1.5 seconds while the full trick shows;
        // then the table is cleared and the seat named in "firstsite" leads with a fresh
        // countdown.
        if (trickEnd) {
            GameScreen.currentTurn = -1; // 无效位置	

            GameScreen.requestRepaint();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
            }
            
            playedTricks.removeAllElements(); // 清空已出牌
            firstSeat = Integer.parseInt(msg.getString("firstsite"));
            GameScreen.currentTurn = firstSeat;
            GameScreen.countdown = playDelay;
            turnTimerSnapshot = GameScreen.countdown;
        }

        // At the end of the round, the timer and dealer are cleared, the table stays on screen for
        // 2 seconds, then the result is shown and the state changes to -4.
        if (gameEnd) {
            GameScreen.currentTurn = -1; // 无效位置
            dealerIdx = -1;
            GameScreen.countdown = -1;
            turnTimerSnapshot = GameScreen.countdown;

            GameScreen.requestRepaint();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }

            firstSeat = -1;
            playedTricks.removeAllElements(); // 清空已出牌
            GameScreen.showStageResult(msg);
            GameScreen.clientState = -4;
        }

        GameScreen.requestRepaint();
    }

    /**
     * Applies one seat's bid: it marks the icon beside that seat and raises the lowest allowed
     * bid. Then it either finishes bidding or passes the turn to the next seat.
     */
    private final void onBidResult(Message msg) {
        GameScreen.countdown = -1;
        turnTimerSnapshot = GameScreen.countdown;
        MainCanvas.playSound(0);
        int pos = Integer.parseInt(msg.getString("idx"));
        bidValueIdx = Integer.parseInt(msg.getString("JiaoFenValueIdx"));
        highlightBid = bidValueIdx;
        highlightSeat = pos;
        tipTimer = 10;
        // A bid of value v below 3 makes v + 1 the minimum, e.g. 1 gives bidLevel 2, and the arrow
        // starts there.
        if (bidValueIdx < 3) {
            bidLevel = bidValueIdx + 1;
            bidSelection = bidLevel;
        }
        boolean over = Integer.parseInt(msg.getString("FinnishJiaoFen")) == 1;

        if (over) {
            // calc to receive bottom cards
            dealerIdx = Integer.parseInt(msg.getString("ZhuangJia_Idx"));
            // The dealer gains the three bottom cards, leads the first trick and starts with a
            // full play countdown.
            if (dealerIdx != -1) {// 庄家选中
                highlightSeat = dealerIdx;
                firstSeat = dealerIdx;

                // 庄家得3张牌
                GameScreen.currentTurn = dealerIdx;
                cardCountsInHand[dealerIdx] += 3;

                // 一张一张加了
                String diList = msg.getString("DiPaiList");
                String[] cards = new String[3];
                splitCards(diList, cards, 3);

                bottomCards.removeAllElements();
                for (int i = 0; i < 3; i++) {
                    DdzCard card = new DdzCard(cards[i]);
                    bottomCards.addElement(card);
                    // 如果是我，则加入
                    if (dealerIdx == GameScreen.mySeat) {
                        insertCardSorted(handCards, card);
                    }
                }

                GameScreen.clientState = 102; // playing
                GameScreen.countdown = playDelay;
                turnTimerSnapshot = GameScreen.countdown;

            } else {// 流局
                // With no dealer chosen, no seat may bid, so both FIRE and tick stop sending bids.
                bidderIdx = -1;
            }
        } else {
            // the next player bids
            bidderIdx = GameScreen.nextSeat(pos);
            GameScreen.countdown = bidDelay;
            turnTimerSnapshot = GameScreen.countdown;
        }
        GameScreen.requestRepaint();
    }

}
