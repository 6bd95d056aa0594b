/*
 * Runs the client side of one four-seat card table: server messages come in through onMessage,
 * fill the hand, trick, banker, level and score fields, and set clientState and countdown. tick()
 * is called repeatedly to deal the hand one card per call, refresh the declare options, and make
 * an automatic discard or play when countdown reaches zero on this seat's turn. Keys come in
 * through handleEvent and move a cursor over the hand or the declare options, flag cards, and on
 * FIRE send a plain-text request over MainCanvas.getConnection(). paint redraws everything from
 * the same fields, so each handler only updates state and calls requestRepaint. The paging, cursor
 * and pair lookups all rely on myCards staying in TljCard.compareTo order, which insertSorted and
 * sortHand maintain.
 */
package game.tractor;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.GameScreen;
import common.MainCanvas;
import common.Message;

/**
 * Client side of a four-seat trick-taking table, driven by server messages in onMessage. clientState
 * 100 is dealing and declaring, 101 is the banker's discard of 8 cards, 102 is trick play, and 103
 * is the wait after reporting ready.
 */
public final class TractorGame extends GameScreen
{
    /**
     * The local hand in ascending compareTo order; each card's flagged field is its selection
     * mark.
     */
    public Vector myCards;
    /**
     * Cards received from the server but not yet shown; tick() moves the first one into myCards on
     * each call in state 100.
     */
    public Vector initialCards;
    /**
     * Cards played in the current trick, indexed by seat, with null for a seat that has not played
     * yet; all four are cleared when the server reports the trick complete.
     */
    public TljHand tricks[];
    /**
     * The 8 bottom cards as last reported by onPlayNotify or onVerify; only drawResult reads them.
     */
    Vector underCards;
    /**
     * Becomes true once the banker's 8 cards are sent or reported, so playSelected, tick's
     * auto-discard and onDiPai do not act twice.
     */
    boolean bottomSubmitted;
    /**
     * True when the server sends "1" for koudi or KouDi; drawResult then adds the three extra
     * score lines.
     */
    boolean hasBottomCards;
    int taiShangScore;
    int bottomScore;
    int bottomMultiplier;
    /**
     * Running score reported by the server after each trick and at game end.
     */
    int totalScore;
    /**
     * Seat of the banker, -1 until known; its parity (seat % 2) selects the team and the slot in
     * levels.
     */
    public int bankerSeat;
    /**
     * Index into levelImages for the icon drawn beside the level text, -1 for none.
     */
    public int mainColor;
    /**
     * Seat that led the current trick; tricks[leadSeat] is the hand the others must follow.
     */
    public int leadSeat;
    /**
     * One level per team, indexed by seat parity.
     */
    public int levels[];
    int cardWidth;
    int cardHeight;
    /**
     * Card sheet of 13 columns by 5 rows; loadImages derives the cell size from it.
     */
    public static Image cardsImage;
    /**
     * Together with cursorIndex, points at the hand card myCards[pageIndex * cardsPerPage +
     * cursorIndex]; each page is one row of the drawn hand.
     */
    public int pageIndex;
    public int cursorIndex;
    /**
     * Declare options indexed by suit 0..4; each holds the card codes to send for that suit, or ""
     * when that suit cannot be declared.
     */
    String trackSelections[];
    /**
     * Five equal slices of lp.png, one per suit index, shared by the declare row and the level
     * icon.
     */
    public static Image levelImages[];
    private static Image arrowImage;
    int levelHeight;
    int levelSliceWidth;
    int levelBaseY;
    /**
     * Position among the non-empty trackSelections only, not a raw suit index; sendTrackCards maps
     * it back.
     */
    int selectedTrackIndex;
    /**
     * Seat and codes of the most recent declaration; the codes are a single code, or a
     * ';'-separated list when more than one card was shown.
     */
    int liangPaiSeat;
    String liangPaiCards;
    int levelY;
    Image playImage;
    int playImageWidth;
    Image diandiImage;
    int diandiImageWidth;
    /**
     * This is static and counts down once per tick() call. While it is above 0, the hint
     * bubble is shown over my seat; -1 hides it at once.
     */
    static int messageTicks = 0;
    /**
     * Horizontal step between overlapping cards; loadImages reduces it for narrow card images.
     */
    int cardSpacing;
    /**
     * Cards per row, and so per page; loadImages sets it to screen width divided by cardSpacing.
     */
    int cardsPerPage;
    /**
     * Vertical step between hand rows.
     */
    int rowSpacing;
    /**
     * Timer lengths for playing, discarding and declaring; applyDeal and onVerify replace these
     * defaults with server values.
     */
    public static int playDelay = 40;
    public static int diandiDelay = 50;
    public static int showDelay = 35;

    public TractorGame()
    {
        myCards = new Vector();
        initialCards = new Vector();
        underCards = new Vector();
        bottomSubmitted = false;
        hasBottomCards = false;
        taiShangScore = 0;
        bottomScore = 0;
        bottomMultiplier = 0;
        totalScore = 0;
        bankerSeat = -1;
        mainColor = -1;
        leadSeat = -1;
        levels = (new int[] {
            2, 2
        });
        pageIndex = 0;
        cursorIndex = 0;
        trackSelections = (new String[] {
            "", "", "", "", ""
        });
        liangPaiSeat = -1;
        liangPaiCards = "";
        cardSpacing = 13;
        cardsPerPage = 7;
        // cardHeight is still 0 at this point, so this gives -2; loadImages overwrites it once the
        // card sheet is measured.
        rowSpacing = cardHeight - 2;
        // Set here so that loadImages, which reads imagePath, loads from this directory.
        GameScreen.imagePath = "/g/";
    }

    /**
     * Allocates the level image array before loadImages fills it, then resetRound allocates
     * tricks, which clearState indexes.
     */
    public final void initGame()
    {
        cardsImage = null;
        levelImages = new Image[5];
        loadImages();
        resetRound();
    }

    /**
     * tricks has to exist before clearState runs, because clearState writes all four slots; both
     * team levels restart at 2.
     */
    public final void resetRound()
    {
        tricks = new TljHand[4];
        levels[0] = 2;
        levels[1] = 2;
        bankerSeat = -1;
        clearState();
    }

    /**
     * Resets everything tied to one deal but keeps levels and bankerSeat; applyDeal and onVerify
     * call it before loading server values, so stale cards, flags or options never leak into a new
     * round.
     */
    private final void clearState()
    {
        leadSeat = -1;
        super.currentTurn = -1;
        super.countdown = -1;
        mainColor = -1;
        pageIndex = 0;
        cursorIndex = 0;
        totalScore = 0;
        liangPaiSeat = -1;
        bottomSubmitted = false;
        hasBottomCards = false;
        selectedTrackIndex = 0;
        if (myCards != null)
            myCards.removeAllElements();
        else
            myCards = new Vector();
        if (initialCards != null)
            initialCards.removeAllElements();
        else
            initialCards = new Vector();
        for (int i = 0; i < 4; i++)
            tricks[i] = null;

        liangPaiCards = "";
        for (int i = 0; i < 5; i++)
            trackSelections[i] = "";

        // -1 hides any hint bubble at once, since drawPlayerSeat skips the bubble when
        // messageTicks is negative.
        messageTicks = -1;
    }

    /**
     * Measures the card sheet and derives all layout sizes from it, so drawing, paging and seat
     * placement all scale with the image set.
     */
    private final void loadImages()
    {
        try
        {
            cardsImage = Image.createImage(super.imagePath + "cards2.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // One cell is the sheet divided by 5 rows and 13 columns; for example a 260x100 sheet
        // gives 20x20 cards.
        cardHeight = cardsImage.getHeight() / 5;
        cardWidth = cardsImage.getWidth() / 13;
        // Narrow cards overlap by a fifth of their width, for example 10 px gives 8 px; otherwise
        // the spacing stays at 13.
        if (cardWidth < 13)
            cardSpacing = cardWidth - cardWidth / 5;
        // Rows overlap by a tenth of the card height, for example 20 px gives 18 px.
        rowSpacing = cardHeight - cardHeight / 10;
        // For example, a 176 px wide screen with 13 px spacing gives 13 cards per row.
        cardsPerPage = MainCanvas.screenWidth / cardSpacing;
        Image liangPaiImage = null;
        try
        {
            arrowImage = Image.createImage(super.imagePath + "arrow.png");
        }
        catch (Exception _ex) { }
        try
        {
            liangPaiImage = Image.createImage(super.imagePath + "lp.png");
        }
        catch (IOException _ex) { }
        levelHeight = liangPaiImage.getHeight();
        levelSliceWidth = liangPaiImage.getWidth() / 5;
        // The declare row sits just above the vertical middle of the screen; levelY starts at the
        // same height.
        levelBaseY = MainCanvas.screenHeight / 2 - levelHeight;
        levelY = levelBaseY;
        // Cut the strip into one image per suit
        for (int i = 0; i < 5; i++)
        {
            Image img = Image.createImage(levelSliceWidth, levelHeight);
            // Drawing the strip shifted left by i slices puts slice i at the new image's origin;
            // anchor 20 is TOP|LEFT.
            img.getGraphics().drawImage(liangPaiImage, -i * levelSliceWidth, 0, 20);
            levelImages[i] = img;
        }

        // The on-screen play button is only needed on touch screens.
        if (MainCanvas.hasPointer)
            try
            {
                playImage = Image.createImage(super.imagePath + "play.png");
                playImageWidth = playImage.getWidth();
            }
            catch (Exception _ex) { }
        try
        {
            diandiImage = Image.createImage(super.imagePath + "diandi.png");
            diandiImageWidth = diandiImage.getWidth();
        }
        catch (Exception _ex) { }
    }

    /**
     * Level of the banker's team, chosen by parity; for example bankerSeat 3 reads levels[1].
     * Before any banker is known, 2 is returned.
     */
    public final int getPlayLevel()
    {
        if (bankerSeat == -1)
            return 2;
        else
            return levels[bankerSeat % 2];
    }

    /**
     * Level of the team without the banker, 1 - parity; also 2 while no banker is known.
     */
    public final int getOtherLevel()
    {
        if (bankerSeat == -1)
            return 2;
        else
            return levels[1 - bankerSeat % 2];
    }

    public final void tick()
    {
        // Runs on every call, even in idle states, so a bubble set to 10 by showHint fades after
        // about ten ticks.
        messageTicks--;
        // A negative state means no table activity to drive.
        if (super.clientState < 0)
            return;
        if (super.clientState == 100)
        {
            try
            {
                // Deal one more card into the hand per tick
                if (initialCards != null && initialCards.size() > 0)
                {
                    TljCard card = (TljCard)initialCards.firstElement();
                    insertSorted(myCards, card);
                    initialCards.removeElement(card);
                }
                // The hand grows on each tick, so the declare options are rebuilt to include pairs
                // that just became complete.
                updateTrackSelection();
                // When the declare timer runs out the client reports ready, which moves it to
                // state 103.
                if (super.countdown <= 0)
                    sendReady();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log(e + e.getMessage());
            }
            requestRepaint();
        }
        // A negative countdown means no timer is running, so neither automatic action may fire.
        if (super.countdown < 0)
            return;
        if (super.clientState == 101)
        {
            // If the banker has not chosen a discard in time, the lowest eight cards are discarded
            // for them.
            if (super.countdown == 0 && bankerSeat == super.mySeat && !bottomSubmitted)
            {
                super.currentTurn = bankerSeat;
                markBottomCards();
            }
            requestRepaint();
        }
        if (super.clientState == 102)
        {
            if (super.countdown == 0 && super.currentTurn == super.mySeat)
            {
                autoFollow();
                // currentTurn is reset so the automatic play is not repeated on the next tick.
                super.currentTurn = -1;
            }
            requestRepaint();
        }
    }

    /**
     * Clears every flag, then flags the first eight cards of the sorted hand, which are the lowest
     * by compareTo, and lets playSelected check and send them. It expects at least eight cards, as
     * the banker holds 33 after taking the bottom.
     */
    private final void markBottomCards()
    {
        if (super.mySeat < 0)
            return;
        for (int i = 0; i < myCards.size(); i++)
        {
            TljCard card = (TljCard)myCards.elementAt(i);
            card.flagged = false;
        }

        for (int i = 0; i < 8; i++)
        {
            TljCard card = (TljCard)myCards.elementAt(i);
            card.flagged = true;
        }

        playSelected();
    }

    /**
     * Chooses and sends a play when the turn timer expires. When leading, it works only within the
     * suit kind of the lowest card. When following, it fills the lead's card count from the lead's
     * suit kind, matching the lead's shape first, and pads with other cards.
     */
    public final void autoFollow()
    {
        if (super.currentTurn != super.mySeat)
            return;
        if (super.mySeat < 0)
            return;
        for (int i = 0; i < myCards.size(); i++)
        {
            TljCard card = (TljCard)myCards.elementAt(i);
            card.flagged = false;
        }

        // Leading: preference order is a single of rank 14, then the first run, then a pair, then
        // a single; trump takes the first entry and other suits take the last.
        if (super.mySeat == leadSeat)
        {
            Vector cards1 = new Vector();
            if (myCards.size() <= 0)
                return;
            TljCard card1 = (TljCard)myCards.elementAt(0);
            // Only cards of the same kind as the lowest card are considered, so the lead is always
            // of one kind.
            Vector cards2 = filterBySuit(card1.kind(), myCards);
            TljHand hand = new TljHand(cards2, false, this);
            if (hand.singles.size() > 0)
            {
                TljCard card2 = (TljCard)hand.singles.lastElement();
                if (card2.rank == 14)
                {
                    cards1.addElement(card2);
                    submitCards(cards1);
                    return;
                }
            }
            if (hand.runs.size() > 0)
            {
                CardGroup run = (CardGroup)hand.runs.firstElement();
                // The run's doubled() result is sent as the whole play.
                submitCards(run.doubled());
                return;
            }
            if (hand.pairs.size() > 0)
            {
                TljCard pair;
                if (card1.isTrump())
                    pair = (TljCard)hand.pairs.firstElement();
                else
                    pair = (TljCard)hand.pairs.lastElement();
                // pairs stores one card per pair, so the same card is added twice to make the
                // pair.
                cards1.addElement(pair);
                cards1.addElement(pair);
                submitCards(cards1);
                return;
            }
            if (hand.singles.size() > 0)
            {
                TljCard single;
                if (card1.isTrump())
                    single = (TljCard)hand.singles.firstElement();
                else
                    single = (TljCard)hand.singles.lastElement();
                cards1.addElement(single);
                submitCards(cards1);
                return;
            }
            return;
        }
        // Following: tricks[leadSeat] must already hold the lead here; its kind picks the cards
        // that must be followed.
        TljHand leadHand = tricks[leadSeat];
        int suit = leadHand.uniformType();
        Vector cards2 = filterBySuit(suit, myCards);
        TljHand follow = new TljHand(cards2, false, this);
        // The play must match the lead's card count; each fill loop below stops as soon as toPlay
        // reaches it.
        int needed = leadHand.size();
        Vector toPlay = new Vector();
        // The lead has a run: fill from same-kind runs first, then pairs, then singles. For
        // example, a 4-card lead against a pair of 5s and a single 9 gives 5, 5, 9 and then one
        // off-kind card.
        if (leadHand.runs.size() > 0)
        {
            for (int ii = 0; ii < follow.runs.size(); ii++)
            {
                CardGroup group = (CardGroup)follow.runs.elementAt(ii);
                for (int j = 0; j < group.cards.size(); j++)
                {
                    TljCard card1 = (TljCard)group.cards.elementAt(j);
                    if (toPlay.size() >= needed)
                        break;
                    // Run entries are added twice, one copy for each card of the pair.
                    insertSorted(toPlay, card1);
                    if (toPlay.size() >= needed)
                        break;
                    insertSorted(toPlay, card1);
                }

                if (toPlay.size() >= needed)
                    break;
            }

            for (int ii = 0; ii < follow.pairs.size(); ii++)
            {
                TljCard card2 = (TljCard)follow.pairs.elementAt(ii);
                if (toPlay.size() >= needed)
                    break;
                insertSorted(toPlay, card2);
                if (toPlay.size() >= needed)
                    break;
                insertSorted(toPlay, card2);
            }

            for (int ii = 0; ii < follow.singles.size(); ii++)
            {
                TljCard card2 = (TljCard)follow.singles.elementAt(ii);
                if (toPlay.size() >= needed)
                    break;
                insertSorted(toPlay, card2);
            }

            // Still short after all same-kind cards are used: pad with cards of other kinds, taken
            // from the low end of the hand.
            if (toPlay.size() < needed)
            {
                for (int j = 0; j < myCards.size(); j++)
                {
                    TljCard card1 = (TljCard)myCards.elementAt(j);
                    if (card1.kind() == suit)
                        continue;
                    if (toPlay.size() >= needed)
                        break;
                    insertSorted(toPlay, card1);
                }

            }
        }
        else
            if (leadHand.pairs.size() > 0)
            {
                for (int ii = 0; ii < follow.pairs.size(); ii++)
                {
                    TljCard card2 = (TljCard)follow.pairs.elementAt(ii);
                    if (toPlay.size() >= needed)
                        break;
                    insertSorted(toPlay, card2);
                    if (toPlay.size() >= needed)
                        break;
                    insertSorted(toPlay, card2);
                }

                for (int ii = 0; ii < follow.runs.size(); ii++)
                {
                    CardGroup group = (CardGroup)follow.runs.elementAt(ii);
                    for (int j = 0; j < group.cards.size(); j++)
                    {
                        TljCard card1 = (TljCard)group.cards.elementAt(j);
                        if (toPlay.size() >= needed)
                            break;
                        insertSorted(toPlay, card1);
                        if (toPlay.size() >= needed)
                            break;
                        insertSorted(toPlay, card1);
                    }

                    if (toPlay.size() >= needed)
                        break;
                }

                for (int ii = 0; ii < follow.singles.size(); ii++)
                {
                    TljCard card2 = (TljCard)follow.singles.elementAt(ii);
                    if (toPlay.size() >= needed)
                        break;
                    insertSorted(toPlay, card2);
                }

                // Same padding as above: other kinds fill the gap, taken in hand order.
                if (toPlay.size() < needed)
                {
                    for (int j = 0; j < myCards.size(); j++)
                    {
                        TljCard card1 = (TljCard)myCards.elementAt(j);
                        if (card1.kind() == suit)
                            continue;
                        if (toPlay.size() >= needed)
                            break;
                        insertSorted(toPlay, card1);
                    }

                }
            }
            else
            {
                // The lead is singles only: same-kind cards are taken in ascending hand order, so
                // the lowest are given up.
                for (int ii = 0; ii < cards2.size(); ii++)
                {
                    TljCard card2 = (TljCard)cards2.elementAt(ii);
                    if (toPlay.size() >= needed)
                        break;
                    insertSorted(toPlay, card2);
                }

                if (toPlay.size() < needed)
                {
                    for (int j = 0; j < myCards.size(); j++)
                    {
                        TljCard card1 = (TljCard)myCards.elementAt(j);
                        if (card1.kind() == suit)
                            continue;
                        if (toPlay.size() >= needed)
                            break;
                        insertSorted(toPlay, card1);
                    }

                }
            }
        // The built play is sent without the checks in validatePlay.
        submitCards(toPlay);
    }

    /**
     * Wraps the chosen cards in a TljHand so that sendPlayedCards can count and encode them.
     */
    private final void submitCards(Vector cards)
    {
        TljHand hand = new TljHand(cards, false, this);
        sendPlayedCards(hand);
    }

    /**
     * Sends the chosen declaration as "113&idx=<seat>&cards=<codes>". j counts non-empty slots, so
     * the loop finds the suit index of the selectedTrackIndex-th option. For example, with options
     * only at suits 1 and 4 and selectedTrackIndex 1, it stops at index 4.
     */
    private final void sendTrackCards()
    {
        if (super.clientState != 100)
            return;
        int j = -1;
        boolean found = false;
        int index;
        for (index = 0; index < 5; index++)
        {
            if (!trackSelections[index].equals(""))
                j++;
            if (j == selectedTrackIndex)
            {
                found = true;
                break;
            }
        }

        if (!found)
            return;
        // The options are rebuilt before sending, and the slot is checked again because the
        // rebuild may have emptied it.
        updateTrackSelection();
        if (trackSelections[index].equals(""))
            return;
        StringBuffer sb = new StringBuffer();
        sb.append(113);
        sb.append("&idx=");
        sb.append(super.mySeat);
        sb.append("&cards=");
        sb.append(trackSelections[index]);
        MainCanvas.getConnection().send(sb.toString());
    }

    /**
     * Returns null when no seat is assigned, the hand is empty, or the cursor points past the end
     * of a short last row; any exception also gives null.
     */
    private final TljCard getSelectedCard()
    {
        try
        {
            if (super.mySeat < 0)
                return null;
            if (myCards.size() == 0)
                return null;
            int i = pageIndex * cardsPerPage + cursorIndex;
            if (i > myCards.size() - 1 || i < 0)
                return null;
            return (TljCard)myCards.elementAt(i);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private final void toggleSelection()
    {
        TljCard card = getSelectedCard();
        if (card == null)
            return;
        card.flagged = !card.flagged;
        requestRepaint();
    }

    /**
     * Unflags every card; the loop stops at a null entry and then skips the repaint.
     */
    private final void clearSelection()
    {
        if (super.mySeat < 0)
            return;
        for (int i = 0; i < myCards.size(); i++)
        {
            TljCard card = (TljCard)myCards.elementAt(i);
            if (card == null)
                return;
            card.flagged = false;
        }

        requestRepaint();
    }

    private final void onSelectKey(int keyCode, int gameAction)
    {
        // && binds tighter than ||, so toggling is allowed for the banker during the discard, or
        // for anyone during trick play.
        if (super.clientState == 101 && bankerSeat == super.mySeat || super.clientState == 102)
        {
            toggleSelection();
            return;
        }
    }

    private final void onClearKey(int keyCode, int gameAction)
    {
        if (super.clientState == 101 && bankerSeat == super.mySeat || super.clientState == 102)
        {
            clearSelection();
            return;
        }
    }

    /**
     * Ceiling of hand size over cardsPerPage; for example 25 cards at 13 per row gives 2 rows.
     */
    public final int getPageCount()
    {
        if (super.mySeat < 0)
            return 0;
        int count = myCards.size() / cardsPerPage;
        if (myCards.size() % cardsPerPage > 0)
            count++;
        return count;
    }

    /**
     * Every row but the last is full; the last holds the remainder, for example 25 - 13 = 12.
     */
    public final int getCardsOnPage()
    {
        if (super.mySeat < 0)
            return 0;
        int pageCount = getPageCount();
        if (pageIndex < pageCount - 1)
            return cardsPerPage;
        else
            return myCards.size() - (pageCount - 1) * cardsPerPage;
    }

    private final int countSelected()
    {
        if (super.mySeat < 0)
            return 0;
        int selected = 0;
        for (int j = 0; j < myCards.size(); j++)
        {
            TljCard card = (TljCard)myCards.elementAt(j);
            if (card.flagged)
                selected++;
        }

        return selected;
    }

    /**
     * Sets the shared bubble lines and shows them for 10 ticks; rows tells drawPlayerSeat how many
     * of the three lines to size and draw.
     */
    public final void showHint(int seat, int infoRows, String info1, String info2, String info3)
    {
        MainCanvas.playSound(1);
        messageTicks = 10;
        super.messageLines = infoRows;
        super.messageLine1 = info1;
        super.messageLine2 = info2;
        super.messageLine3 = info3;
        requestRepaint();
    }

    /**
     * Sends the banker's discard only in state 101, only once, only from the banker's seat, and
     * only when exactly eight cards are flagged; otherwise a hint shows the count chosen.
     */
    private final void playSelected()
    {
        if (super.clientState != 101)
            return;
        if (bottomSubmitted)
            return;
        if (bankerSeat != super.mySeat)
            return;
        int count = countSelected();
        if (count != 8)
        {
            showHint(super.mySeat, 2, "\u5E95\u724C\u5E94\u4E3A8\u5F20", "\u4F60\u9009\u4E86" + count + "\u5F20", null);
            return;
        }
        // The timer is stopped first so tick cannot fire the auto-discard while the request is
        // built.
        super.countdown = -1;
        StringBuffer sb = new StringBuffer();
        sb.append(115);
        sb.append("&cards=");
        // The request lists each flagged code followed by ';', in hand order.
        for (int j = 0; j < myCards.size(); j++)
        {
            TljCard card = (TljCard)myCards.elementAt(j);
            if (card.flagged)
                sb.append(card.getCode() + ";");
        }

        MainCanvas.getConnection().send(sb.toString());
        pageIndex = 0;
        cursorIndex = 0;
        // The client moves to trick play with the banker leading before the server's confirmation
        // arrives; onPlayNotify later removes the discarded cards from the hand.
        bottomSubmitted = true;
        leadSeat = bankerSeat;
        super.clientState = 102;
        super.countdown = playDelay;
        requestRepaint();
    }

    public final Vector getSelectedCards()
    {
        Vector selected = new Vector();
        if (super.mySeat < 0)
            return selected;
        for (int i = 0; i < myCards.size(); i++)
        {
            TljCard card = (TljCard)myCards.elementAt(i);
            if (card.flagged)
                selected.addElement(card);
        }

        return selected;
    }

    /**
     * Returns a new vector with the cards whose kind() equals suitType, keeping their order; the
     * input is left unchanged.
     */
    public final Vector filterBySuit(int suitType, Vector cards)
    {
        Vector result = new Vector();
        for (int j = 0; j < cards.size(); j++)
        {
            TljCard card = (TljCard)cards.elementAt(j);
            int kind = card.kind();
            if (kind == suitType)
                result.addElement(card);
        }

        return result;
    }

    /**
     * Removes one equal element from v1 for each element of v2, so duplicates in v2 remove that
     * many copies.
     */
    public static final void removeAll(Vector v1, Vector v2)
    {
        for (int i = 0; i < v2.size(); i++)
        {
            v1.removeElement(v2.elementAt(i));
        }

    }

    /**
     * Sends "116&mycount=<hand size>&count=<n>&cards=<codes;>", where mycount is the hand size
     * before the played cards are removed. The hand is recorded as this seat's trick at once; the
     * cards leave myCards only when onPlayedCards gets the server's echo.
     */
    public final void sendPlayedCards(TljHand play)
    {
        MainCanvas.playSound(0);
        StringBuffer sb = new StringBuffer();
        sb.append(116);
        sb.append("&mycount=" + myCards.size());
        sb.append("&count=");
        sb.append(play.size());
        sb.append("&cards=");
        for (int j = 0; j < play.size(); j++)
        {
            TljCard card = (TljCard)play.cards.elementAt(j);
            sb.append(card.getCode());
            sb.append(";");
        }

        MainCanvas.getConnection().send(sb.toString());
        tricks[super.mySeat] = play;
        super.currentTurn = -1;
        // A short 5-tick timer follows; the turn is cleared so tick's auto-play cannot fire for
        // this seat.
        super.countdown = 5;
        pageIndex = 0;
        cursorIndex = 0;
        requestRepaint();
    }

    /**
     * Checks a manual play in order: it must be this seat's turn, at least one card must be
     * flagged, and a follower must match the lead's count. A leader may only play one kind. A
     * follower must follow suit as far as the hand allows, then match runs and pairs when the hand
     * holds them.
     */
    private final void validatePlay()
    {
        if (super.currentTurn != super.mySeat)
        {
            showHint(super.mySeat, 2, "\u8FD8\u6CA1\u8F6E\u5230\u6211", "\u51FA\u724C\uFF01", null);
            return;
        }
        int selectionCount = countSelected();
        if (selectionCount == 0)
        {
            showHint(super.mySeat, 1, "\u4F60\u8FD8\u6CA1\u6709\u9009\u724C", null, null);
            return;
        }
        // For example, a 2-card lead with 3 cards flagged is rejected with the required count.
        if (leadSeat != super.mySeat && tricks[leadSeat].size() != selectionCount)
        {
            showHint(super.mySeat, 2, "\u51FA\u724C\u5F20\u6570\u9519\u8BEF", "\u9700\u8981\u51FA" + tricks[leadSeat].size() + "\u5F20", null);
            return;
        }
        Vector selected = getSelectedCards();
        TljHand playedHand = new TljHand(selected, false, this);
        if (leadSeat == super.mySeat)
        {
            if (!playedHand.isUniform())
            {
                showHint(super.mySeat, 3, "\u8BF7\u91CD\u9009\u724C!", "\u4F60\u9009\u7684\u4E0D\u662F\u540C", "\u4E00\u79CD\u82B1\u8272\u724C");
                return;
            }
        }
        else
        {
            TljHand leadHand = tricks[leadSeat];
            int suitType = leadHand.uniformType();
            Vector sameSuit = filterBySuit(suitType, myCards);
            TljHand mySameSuitHand = new TljHand(sameSuit, false, this);
            int followedCount = filterBySuit(suitType, playedHand.cards).size();
            // Kind 4 gets a fixed label instead of an entry from SUIT_NAMES.
            String suitName = suitType != 4 ? TljCard.SUIT_NAMES[suitType] : "\u4E3B\u724C";
            // Too few lead-kind cards were played while more are held; for example, a 2-card lead
            // answered with 1 of that kind while holding 3 of it is rejected.
            if (followedCount < leadHand.size())
                if (sameSuit.size() > followedCount)
                {
                    sameSuit.removeAllElements();
                    showHint(super.mySeat, 2, "\u4F60\u6709" + suitName, "\u5FC5\u987B\u8DDF" + suitName, null);
                    return;
                }
            // The run rule applies only when the whole play is one kind and the hand could have
            // supplied more runs than were played.
            if (leadHand.runs.size() > 0 && playedHand.runs.size() < leadHand.runs.size() && playedHand.runs.size() < mySameSuitHand.runs.size() && playedHand.isUniform())
            {
                sameSuit.removeAllElements();
                showHint(super.mySeat, 2, "\u4F60\u6709" + suitName + "\u8FDE\u5BF9", "\u5FC5\u987B\u5148\u8DDF\u8FDE\u5BF9", null);
                return;
            }
            // Same rule for pairs: a one-kind play with fewer pairs than both the lead and the
            // hand can offer is rejected.
            if (playedHand.pairCount < leadHand.pairCount && playedHand.pairCount < mySameSuitHand.pairCount && playedHand.isUniform())
            {
                showHint(super.mySeat, 2, "\u4F60\u6709" + suitName + "\u5BF9", "\u5FC5\u987B\u5148\u8DDF\u5BF9", null);
                return;
            }
        }
        sendPlayedCards(playedHand);
    }

    /**
     * In state 100 the cursor steps over the non-empty declare options and wraps to the last one,
     * or to -1 when there are none. In other states it steps within the current row and wraps to
     * that row's last card.
     */
    final void moveSelectionLeft()
    {
        if (super.clientState == 100)
        {
            selectedTrackIndex--;
            if (selectedTrackIndex < 0)
            {
                int ii = -1;
                for (int j = 0; j < 5; j++)
                    if (!trackSelections[j].equals(""))
                        ii++;

                selectedTrackIndex = ii;
            }
        }
        else
        {
            cursorIndex--;
            if (cursorIndex < 0)
                cursorIndex = getCardsOnPage() - 1;
        }
        requestRepaint();
    }

    /**
     * ii ends as the count of non-empty options, so the index wraps to 0 after the last one; in
     * other states the cursor wraps within the current row.
     */
    final void moveSelectionRight()
    {
        if (super.clientState == 100)
        {
            selectedTrackIndex++;
            int ii = -1;
            for (int j = 0; j < 5; j++)
                if (!trackSelections[j].equals(""))
                    ii++;

            ii++;
            if (selectedTrackIndex >= ii)
                selectedTrackIndex = 0;
        }
        else
        {
            cursorIndex++;
            if (cursorIndex >= getCardsOnPage())
                cursorIndex = 0;
        }
        requestRepaint();
    }

    /**
     * FIRE means declare in state 100, discard for the banker in 101, and play in 102; other
     * states ignore it.
     */
    final void onConfirmKey()
    {
        if (super.clientState == 100)
        {
            sendTrackCards();
            return;
        }
        if (super.clientState == 101 && bankerSeat == super.mySeat)
        {
            playSelected();
            return;
        }
        if (super.clientState == 102)
        {
            validatePlay();
            return;
        } else
        {
            return;
        }
    }

    /**
     * Any key hides the hint bubble. The keyCode and gameAction switches both run, so one press
     * can act on both.
     */
    public final void onKeyEvent(int keyCode, int gameAction)
    {
        messageTicks = -1;
        switch (keyCode)
        {
        case Canvas.KEY_NUM1:
            onSelectKey(keyCode, gameAction);
            break;

        case Canvas.KEY_NUM3:
            onClearKey(keyCode, gameAction);
            break;
        }
        switch (gameAction)
        {
        // DOWN moves to the next page and UP to the previous one. The cursor is
        // clamped because the last page may be shorter.
        case Canvas.DOWN:
            pageIndex++;
            if (pageIndex >= getPageCount())
                pageIndex = 0;
            if (cursorIndex > getCardsOnPage() - 1)
                cursorIndex = getCardsOnPage() - 1;
            requestRepaint();
            break;

        case Canvas.LEFT:
            moveSelectionLeft();
            break;

        case Canvas.RIGHT:
            moveSelectionRight();
            break;

        case Canvas.UP:
            pageIndex--;
            if (pageIndex < 0)
                pageIndex = getPageCount() - 1;
            if (cursorIndex > getCardsOnPage() - 1)
                cursorIndex = getCardsOnPage() - 1;
            requestRepaint();
            break;

        case Canvas.FIRE:
            onConfirmKey();
            break;
        }
    }

    /**
     * State -2 only shows the centre message, so keys are ignored there.
     */
    public final void handleEvent(int keyCode, int gameAction)
    {
        if (super.clientState == -2)
        {
            return;
        } else
        {
            onKeyEvent(keyCode, gameAction);
            return;
        }
    }

    /**
     * Column within the card's row times the overlap step.
     */
    private final int getCardX(int pos)
    {
        return pos % cardsPerPage * cardSpacing;
    }

    /**
     * Rows stack up from the bottom edge, with the last row lowest: for 2 rows, row 0 is lifted by
     * rowSpacing and row 1 by 0. On touch screens the whole hand also clears the toolbar.
     */
    private final int getCardY(int pos)
    {
        int rowCount = getPageCount();
        int offset = (rowCount - pos / cardsPerPage - 1) * rowSpacing;
        int cardY = (MainCanvas.screenHeight - (1 + offset)) - cardHeight;
        if (MainCanvas.hasPointer)
            cardY = (cardY - super.toolbarHeight) - 2;
        return cardY;
    }

    // Splits a ';'-separated card list into the given array
    private static final void splitCards(String cardsStr, String cards[], int count)
    {
        // Reads exactly count codes; each is cut between consecutive ';', and when no ';' is left
        // the rest of the string is taken, so a trailing ';' is harmless.
        int startIdx = 0;
        int separatorIdx = 0;
        for (int i = 0; i < count; i++)
        {
            separatorIdx = cardsStr.indexOf(';', startIdx);
            String cardCode;
            if (separatorIdx == -1)
                cardCode = new String(cardsStr.substring(startIdx));
            else
                cardCode = new String(cardsStr.substring(startIdx, separatorIdx));
            cards[i] = cardCode;
            startIdx = separatorIdx + 1;
        }

    }

    /**
     * Inserts before the first element that the card compares less than or equal to, keeping the
     * vector ascending and equal cards next to each other.
     */
    public final void insertSorted(Vector target, TljCard card)
    {
        if (target.size() > 0)
        {
            for (int j = 0; j < target.size(); j++)
            {
                TljCard existing = (TljCard)target.elementAt(j);
                int cmp = card.compareTo(existing);
                if (cmp <= 0)
                {
                    target.insertElementAt(card, j);
                    return;
                }
            }

            target.addElement(card);
        }
        else
        {
            target.addElement(card);
        }
    }

    /**
     * Finds the first card with this code and reports whether the next card has the same code;
     * this only finds pairs because equal cards are adjacent in the sorted hand.
     */
    private final boolean hasPair(String cardCode)
    {
        for (int i = 0; i < myCards.size(); i++)
        {
            TljCard card = (TljCard)myCards.elementAt(i);
            if (cardCode.equals(card.getCode()))
            {
                if (i < myCards.size() - 1)
                {
                    TljCard next = (TljCard)myCards.elementAt(i + 1);
                    return cardCode.equals(next.getCode());
                }
                return false;
            }
        }

        return false;
    }

    private final boolean hasSmallJoker()
    {
        // Pair check for code "40".
        return hasPair("40");
    }

    private final boolean hasBigJoker()
    {
        // Pair check for code "41".
        return hasPair("41");
    }

    /**
     * Rebuilds the declare options from scratch against the latest declaration. The last declarer
     * may only turn a single into a pair. Against "41;41;" nothing is offered, and against
     * "40;40;" only a "41" pair. Against any other multi-card declaration a "40" pair is preferred
     * over a "41" pair, and against another player's single only pairs of level cards or jokers.
     */
    private final void updateTrackSelection()
    {
        for (int i = 0; i < 5; i++)
            trackSelections[i] = "";

        if (liangPaiSeat == super.mySeat)
        {
            if (liangPaiCards.indexOf(";") < 0 && hasPair(liangPaiCards))
            {
                TljCard liangCard = new TljCard(liangPaiCards, this);
                // The option repeats the declared code twice, each followed by ';'.
                trackSelections[liangCard.suit] = liangPaiCards + ";" + liangPaiCards + ";";
            }
            return;
        }
        if (liangPaiCards.indexOf("41;41;") > -1)
            return;
        if (liangPaiCards.indexOf("40;40;") > -1)
        {
            if (hasBigJoker())
                trackSelections[4] = "41;41;";
            return;
        }
        if (liangPaiCards.indexOf(";") > -1)
        {
            if (hasSmallJoker())
                trackSelections[4] = "40;40;";
            else
            if (hasBigJoker())
                trackSelections[4] = "41;41;";
            return;
        }
        int playLevel = getPlayLevel();
        if (!liangPaiCards.equals(""))
        {
            for (int j = 0; j < myCards.size(); j++)
            {
                TljCard card = (TljCard)myCards.elementAt(j);
                // A pair is detected by comparing with the previous card; j is then advanced past
                // the next card.
                if (card.rank == playLevel || card.isJoker)
                    if (j > 0 && card.equals(myCards.elementAt(j - 1)))
                    {
                        trackSelections[card.suit] = card.getCode() + ";" + card.getCode();
                        j++;
                    }
            }

            return;
        }
        // No declaration yet: each level card is offered, upgraded to a pair when the next card is
        // equal. For example, at level 2 two equal suit-1 level cards give slot 1 the value
        // "code;code".
        if (liangPaiCards.equals(""))
        {
            for (int j = 0; j < myCards.size(); j++)
            {
                TljCard card = (TljCard)myCards.elementAt(j);
                if (card.rank == playLevel)
                {
                    trackSelections[card.suit] = card.getCode();
                    if (j < myCards.size() - 1 && card.equals(myCards.elementAt(j + 1)))
                    {
                        trackSelections[card.suit] = card.getCode() + ";" + card.getCode();
                        j++;
                    }
                }
            }

            return;
        }
    }

    /**
     * Reports ready as "114&idx=<seat>", then waits in state 103 with a 5-tick timer and no active
     * turn.
     */
    private final void sendReady()
    {
        super.currentTurn = -1;
        super.clientState = 103;
        StringBuffer sb = new StringBuffer();
        sb.append(114);
        sb.append("&idx=");
        sb.append(super.mySeat);
        MainCanvas.getConnection().send(sb.toString());
        super.countdown = 5;
    }

    /**
     * Starts a deal. It resets the round state and loads seat, timer lengths, levels and banker,
     * then reads exactly 25 card codes. The cards go into initialCards in server order, and tick
     * later moves them one by one into the sorted hand.
     */
    protected final void applyDeal(Message msg)
    {
        try
        {
            log("startgame");
            clearState();
            super.mySeat = msg.getInt("myTurn");
            playDelay = msg.getInt("ChuPaiMaxDelay");
            diandiDelay = msg.getInt("DianDiMaxDelay");
            showDelay = msg.getInt("ShowPaiMaxDelay");
            levels[0] = msg.getInt("level0");
            levels[1] = msg.getInt("level1");
            bankerSeat = msg.getInt("zhuang");
            String cardsStr = msg.getString("myPai");
            String cardCodes[] = new String[25];
            splitCards(cardsStr, cardCodes, 25);
            for (int i = 0; i < cardCodes.length; i++)
            {
                TljCard card = new TljCard(cardCodes[i], this);
                initialCards.addElement(card);
            }

            super.clientState = 100;
            super.countdown = showDelay;
            // The declare phase lasts at least 30 ticks; for example showDelay 20 still gives 30.
            if (super.countdown < 30)
                super.countdown = 30;
            requestRepaint();
            log("startgame.myLeftCards.size=" + initialCards.size());
        }
        catch (Exception e)
        {
            log("startgame.error:" + e);
            e.printStackTrace();
            return;
        }
    }

    /**
     * Shows the bottom cards in a row, a win or lose line chosen by comparing the banker's parity
     * with this seat's, the total, and the three extra scores when hasBottomCards is set.
     */
    public final void drawResult(Graphics g)
    {
        int x = 10;
        if (underCards != null)
        {
            for (int i = 0; i < underCards.size(); i++)
            {
                x += cardSpacing;
                TljCard card = (TljCard)underCards.elementAt(i);
                drawCard(card, g, x, 10);
            }

        }
        g.setColor(0);
        if (bankerSeat % 2 != super.mySeat % 2)
            g.drawString("\u672C\u5C40\u8F93!\u4E0B\u5C40\u6253" + getPlayLevel(), 10, 10 + (cardHeight + 5), 20);
        else
            g.drawString("\u672C\u5C40\u8D62!\u4E0B\u5C40\u5347\u4E3A" + getPlayLevel(), 10, 10 + (cardHeight + 5), 20);
        int y = 10 + (cardHeight + 5) + g.getFont().getHeight() + 2;
        g.drawString("\u603B\u5206:" + totalScore, 10, y, 20);
        if (hasBottomCards)
        {
            y += g.getFont().getHeight() + 2;
            g.drawString(" \u53F0\u4E0A\u5206\u6570:" + taiShangScore, 10, y, 20);
            y += g.getFont().getHeight() + 2;
            g.drawString(" \u5E95\u724C\u6263\u5206\u6570:" + bottomScore, 10, y, 20);
            y += g.getFont().getHeight() + 2;
            g.drawString(" \u5E95\u724C\u5206\u7FFB\u500D\u6570:" + bottomMultiplier, 10, y, 20);
        }
        g.setColor(0);
        GameScreen.drawSoftKeyLabel(g, "\u5927\u5385", MainCanvas.screenWidth, MainCanvas.screenHeight, 4);
        GameScreen.drawSoftKeyLabel(g, "\u7EE7\u7EED", 0, MainCanvas.screenHeight, 3);
    }

    /**
     * Maps a card to its cell in the 13-column sheet: suit times 13 plus a column where rank 14
     * goes to column 0 and other ranks shift down by one. For example suit 1, rank 5 gives 17, and
     * suit 2, rank 14 gives 26. Suit 4 uses cells 52 and 53 for ranks 0 and 1, and any other rank
     * gives 0.
     */
    public final int getCardIndex(TljCard card)
    {
        int cardIndex = 0;
        if (card.suit == 4)
        {
            if (card.rank == 0)
                cardIndex = 52;
            if (card.rank == 1)
                cardIndex = 53;
        }
        else
        {
            int rankIndex = card.rank;
            if (rankIndex == 14)
                rankIndex = 0;
            else
                rankIndex--;
            cardIndex = card.suit * 13 + rankIndex;
        }
        return cardIndex;
    }

    public final void drawCard(TljCard card, Graphics g, int x, int y)
    {
        if (card == null)
            return;
        try
        {
            int cardIndex = getCardIndex(card);
            // Flagged cards are drawn 5 px higher to mark the selection; drawCardFrame applies the
            // same offset.
            if (card.flagged)
                y -= 5;
            int spriteRows = cardsImage.getHeight() / cardHeight;
            GameScreen.drawSheetCell(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, x, y, 13, spriteRows, cardIndex % 13, cardIndex / 13);
            return;
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    /**
     * Draws the whole hand, every row at once; the page index only decides which row the cursor
     * sits in.
     */
    private final void drawHand(Graphics g)
    {
        if (super.mySeat < 0)
            return;
        try
        {
            for (int i = 0; i < myCards.size(); i++)
            {
                TljCard card = (TljCard)myCards.elementAt(i);
                if (card == null)
                    continue;
                int cardX = getCardX(i);
                int cardY = getCardY(i);
                drawCard(card, g, cardX, cardY);
            }

        }
        catch (Exception e)
        {
            log(e);
            e.printStackTrace();
        }
    }

    /**
     * Draws the available declare options as a centred row of suit icons, with the arrow over the
     * selected one. The row width is counted as one slice wider than the icons, which shifts them
     * left by half a slice.
     */
    private final void drawDeclareOptions(Graphics g)
    {
        int count = 0;
        boolean anyActive = false;
        for (int i = 0; i < 5; i++)
            if (!trackSelections[i].equals(""))
            {
                anyActive = true;
                count++;
            }

        if (!anyActive)
            return;
        int startX = (MainCanvas.screenWidth - (count + 1) * levelSliceWidth) / 2;
        int x = startX;
        for (int i = 0; i < 5; i++)
            if (!trackSelections[i].equals(""))
            {
                g.drawImage(levelImages[i], x, levelBaseY, 20);
                x += levelSliceWidth;
            }

        int arrowX = startX + selectedTrackIndex * levelSliceWidth + levelSliceWidth / 2;
        // Anchor 33 is HCENTER|BOTTOM, so the arrow's bottom centre sits just above the row at the
        // middle of the selected slice.
        g.drawImage(arrowImage, arrowX, levelBaseY - 1, 33);
    }

    /**
     * Prints the phase text at the top left and the countdown number on the line below it.
     */
    private final void drawCurrentMessage(Graphics g, String msg)
    {
        g.setColor(255, 0, 0);
        g.drawString(msg, 2, 10, 20);
        g.drawString(String.valueOf(super.countdown), 4, 12 + MainCanvas.font.getHeight(), 20);
    }

    /**
     * The two levels are centred at mid-screen; anchor 36 is BOTTOM|LEFT, and the level icon
     * follows the text when mainColor is set.
     */
    private final void drawLevelInfo(Graphics g)
    {
        String scoreText = "\u6253:" + getPlayLevel() + ":" + getOtherLevel();
        g.setColor(250, 0, 0);
        int width = g.getFont().stringWidth(scoreText);
        int x = (MainCanvas.screenWidth - width) / 2;
        int y = MainCanvas.screenHeight / 2;
        g.drawString(scoreText, x, y, 36);
        if (mainColor > -1)
            g.drawImage(levelImages[mainColor], x + 2 + width, y, 36);
    }

    /**
     * Draws two nested rectangles around the card, lifted 5 px for flagged cards to follow
     * drawCard's offset.
     */
    public final void drawCardFrame(TljCard card, Graphics g, int x, int y, int width, int height)
    {
        if (card.flagged)
        {
            g.drawRect(x, y - 5, width, height);
            g.drawRect(x - 1, y - 5 - 1, width + 2, height + 2);
        }
        else
        {
            g.drawRect(x, y, width, height);
            g.drawRect(x - 1, y - 1, width + 2, height + 2);
        }
    }

    /**
     * Shows the running score at the top right (anchor 24 is TOP|RIGHT), with a label that depends
     * on whether this seat shares the banker's parity.
     */
    private final void drawScoreLabel(Graphics g)
    {
        g.setColor(255, 0, 0);
        if (bankerSeat % 2 == super.mySeat % 2)
            g.drawString("\u4E22\u5206:" + totalScore, MainCanvas.screenWidth - 3, 10, 24);
        else
            g.drawString("\u68C0\u5206:" + totalScore, MainCanvas.screenWidth - 3, 10, 24);
    }

    private final void drawCursor(Graphics g)
    {
        g.setColor(0, 0, 255);
        TljCard card = getSelectedCard();
        if (card == null)
        {
            return;
        }
        else
        {
            // The same index as getSelectedCard, so the frame lands on the card that would be
            // toggled.
            int cardPos = pageIndex * cardsPerPage + cursorIndex;
            drawCardFrame(card, g, getCardX(cardPos), getCardY(cardPos), cardWidth, cardHeight);
            return;
        }
    }

    /**
     * Describes whose turn it is relative to this seat: same parity but another seat, the seat
     * that nextSeat gives after mine, or the seat whose next seat is mine. For this seat's own
     * turn a fixed prompt is used instead.
     */
    private final String getTurnStatusText()
    {
        String who = "";
        if (super.currentTurn == -1)
            who = "";
        else
        if (super.currentTurn % 2 == super.mySeat % 2 && super.currentTurn != super.mySeat)
            who = "\u5BF9\u5BB6";
        else
        if (nextSeat(super.mySeat) == super.currentTurn)
            who = "\u4E0B\u5BB6";
        else
        if (nextSeat(super.currentTurn) == super.mySeat)
            who = "\u4E0A\u5BB6";
        String status;
        if (super.currentTurn == super.mySeat)
            status = "\u8BF7\u51FA\u724C";
        else
            status = "\u7B49\u5F85" + who;
        return status;
    }

    /**
     * Centres statusText in a panel 2 px larger on each side, then draws the toolbar and all seats
     * over it.
     */
    final void drawCenterMessage(Graphics g)
    {
        int msgWidth = g.getFont().stringWidth(super.statusText) + 4;
        int msgHeight = g.getFont().getHeight() + 4;
        int msgX = (MainCanvas.screenWidth - msgWidth) / 2;
        int msgY = (MainCanvas.screenHeight - msgHeight) / 2;
        GameScreen.drawPanel(g, msgX, msgY, msgWidth, msgHeight);
        g.setColor(0);
        g.drawString(super.statusText, msgX + 2, msgY + 2, 20);
        if (MainCanvas.hasPointer)
            g.drawImage(super.toolbarImage, super.toolbarX, super.toolbarY, 20);
        for (int j = 0; j < super.playerCount; j++)
            drawPlayerSeat(g, j);

    }

    /**
     * Repaints everything in layers, so later steps cover earlier ones: background, seats,
     * toolbar, declaration, levels and hand, then the overlays for the current state.
     */
    public final void paint(Graphics g)
    {
        try
        {
            g.setColor(2716939);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (super.clientState == -2)
            {
                drawCenterMessage(g);
                return;
            }
            for (int k = 0; k < super.playerCount; k++)
                drawPlayerSeat(g, k);

            if (MainCanvas.hasPointer)
                g.drawImage(super.toolbarImage, super.toolbarX, super.toolbarY, 20);
            drawLiangPai(g);
            drawLevelInfo(g);
            drawHand(g);
            // The hand is drawn in every state, and each state then adds its own prompt and
            // overlays.
            if (super.clientState == 103)
                drawCurrentMessage(g, "\u7B49\u6536\u5E95");
            if (super.clientState == 100)
            {
                drawDeclareOptions(g);
                drawCurrentMessage(g, "\u4EAE\u724C");
            }
            if (super.clientState == 101)
                if (bankerSeat != super.mySeat)
                {
                    drawCurrentMessage(g, "\u7B49\u6536\u5E95");
                }
                else
                {
                    drawCurrentMessage(g, "\u8BF7\u57AB\u5E95");
                    drawCursor(g);
                    if (MainCanvas.hasPointer)
                        g.drawImage(diandiImage, (MainCanvas.screenWidth - diandiImageWidth) / 2, levelY, 20);
                }
            if (super.clientState == 102)
            {
                drawCurrentMessage(g, getTurnStatusText());
                drawCursor(g);
                drawTricks(g);
                drawScoreLabel(g);
                if (MainCanvas.hasPointer && super.currentTurn == super.mySeat)
                    g.drawImage(playImage, (MainCanvas.screenWidth - playImageWidth) / 2, levelY, 20);
            }
            // Redraw my seat with the hint bubble but without the chat message
            if (messageTicks > 0 && super.mySeat > -1)
            {
                // The seat's message is blanked only for this redraw and restored at once, so the
                // stored message is unchanged.
                String userMsg = super.seatMessages[super.mySeat];
                super.seatMessages[super.mySeat] = "";
                drawPlayerSeat(g, super.mySeat);
                super.seatMessages[super.mySeat] = userMsg;
            }
        }
        catch (Exception e)
        {
            log("drawGameData.tlj." + e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the server's latest declaration and rebuilds the options; the selection returns to
     * the first option because the option list may have changed.
     */
    private final void onLiangPai(Message msg)
    {
        MainCanvas.playSound(0);
        liangPaiSeat = msg.getInt("idx");
        liangPaiCards = msg.getString("cards");
        selectedTrackIndex = 0;
        updateTrackSelection();
        requestRepaint();
    }

    /**
     * Selection sort into ascending compareTo order; it is used after bulk changes, while
     * insertSorted handles single insertions.
     */
    public final void sortHand()
    {
        try
        {
            for (int i = 0; i < myCards.size() - 1; i++)
            {
                int keep = i;
                for (int j = i + 1; j < myCards.size(); j++)
                    if (((TljCard)myCards.elementAt(keep)).compareTo((TljCard)myCards.elementAt(j)) > 0)
                        keep = j;

                if (keep != i)
                {
                    TljCard tmp = (TljCard)myCards.elementAt(i);
                    TljCard tmp2 = (TljCard)myCards.elementAt(keep);
                    myCards.setElementAt(tmp2, i);
                    myCards.setElementAt(tmp, keep);
                }
            }

        }
        catch (Exception e)
        {
            log(e);
            e.printStackTrace();
        }
    }

    /**
     * Starts the discard phase for everyone unless the discard is already done. Non-bankers only
     * sort and wait. The banker must hold exactly 25 cards, adds the 8 bottom cards to reach 33,
     * and gets diandiDelay ticks to choose.
     */
    private final void onDiPai(Message msg)
    {
        if (bottomSubmitted)
            return;
        super.clientState = 101;
        mainColor = msg.getInt("zhu");
        bankerSeat = msg.getInt("zhuang");
        leadSeat = bankerSeat;
        super.currentTurn = bankerSeat;
        if (bankerSeat != super.mySeat)
        {
            sortHand();
            bottomSubmitted = false;
            requestRepaint();
            return;
        }
        else
        {
            String diPaiStr = msg.getString("DiPai");
            String bottomCodes[] = new String[8];
            splitCards(diPaiStr, bottomCodes, 8);
            if (myCards.size() == 25)
            {
                for (int i = 0; i < bottomCodes.length; i++)
                {
                    TljCard card = new TljCard(bottomCodes[i], this);
                    insertSorted(myCards, card);
                }

                sortHand();
                super.countdown = diandiDelay;
                bottomSubmitted = false;
                requestRepaint();
                MainCanvas.playSound(0);
                return;
            }
            else
            {
                System.out.println("\u6536\u5E95\u65F6\uFF0C\u724C\u4E0D\u5BF9\uFF1A" + myCards.size());
                // With any other hand size, the bare string "25" is sent instead, the same type
                // number that onMessage routes to onVerify.
                MainCanvas.getConnection().send("25");
                return;
            }
        }
    }

    /**
     * Records the 8 bottom cards and starts trick play with the banker to act. On the banker's own
     * client, the discarded cards are removed from the hand here, matching them by equality.
     */
    private final void onPlayNotify(Message msg)
    {
        super.clientState = 102;
        underCards = new Vector();
        String cardsStr = msg.getString("cards");
        String bottomCodes[] = new String[8];
        splitCards(cardsStr, bottomCodes, 8);
        for (int i = 0; i < 8; i++)
        {
            TljCard card = new TljCard(bottomCodes[i], this);
            insertSorted(underCards, card);
            if (bankerSeat == super.mySeat)
                myCards.removeElement(card);
        }

        if (bankerSeat == super.mySeat)
            sortHand();
        // The selection is cleared: the twin of a discarded card may still be flagged.
        clearSelection();
        super.currentTurn = bankerSeat;
        pageIndex = 0;
        cursorIndex = 0;
        bottomSubmitted = true;
        super.countdown = playDelay;
        requestRepaint();
        MainCanvas.playSound(0);
    }

    /**
     * Same splitting rule as splitCards, but collects the code strings into a new vector.
     */
    private final Vector splitToVector(String cardsStr, int count)
    {
        Vector result = new Vector();
        int startIdx = 0;
        int separatorIdx = 0;
        for (int i = 0; i < count; i++)
        {
            separatorIdx = cardsStr.indexOf(';', startIdx);
            String cardCode;
            if (separatorIdx == -1)
                cardCode = new String(cardsStr.substring(startIdx));
            else
                cardCode = new String(cardsStr.substring(startIdx, separatorIdx));
            result.addElement(cardCode);
            startIdx = separatorIdx + 1;
        }

        return result;
    }

    /**
     * Applies one seat's play: stores it as that seat's trick and, for this seat, removes the
     * played cards from the hand. An isTrack value of 0 passes the turn to the next seat; any
     * other value ends the trick.
     */
    private final void onPlayedCards(Message msg)
    {
        int playerIdx = msg.getInt("idx");
        int cardCount = msg.getInt("count");
        String cardsStr = msg.getString("cards");
        Vector cardCodes = splitToVector(cardsStr, cardCount);
        tricks[playerIdx] = new TljHand(cardCodes, true, this);
        Vector playedCards = tricks[playerIdx].cards;
        if (playerIdx == super.mySeat)
        {
            removeAll(myCards, playedCards);
            // The selection is cleared: the twin of a played card may still be flagged.
            clearSelection();
        }
        int trackFlag = msg.getInt("isTrack");
        int nextSeat = nextSeat(playerIdx);
        if (trackFlag == 0)
        {
            super.currentTurn = nextSeat;
            super.countdown = playDelay;
        }
        else
        {
            // Trick complete: show it briefly before clearing
            requestRepaint();
            try
            {
                // Blocks for 1.5 seconds so the full trick stays on screen before the slots are
                // cleared.
                Thread.sleep(1500L);
            }
            catch (InterruptedException _ex) { }
            // The server names the next leader and the new running score.
            leadSeat = msg.getInt("firstsite");
            super.currentTurn = leadSeat;
            totalScore = msg.getInt("score");
            for (int i = 0; i < 4; i++)
                tricks[i] = null;

            super.countdown = playDelay;
        }
        requestRepaint();
        MainCanvas.playSound(0);
    }

    /**
     * Stores the final score, levels, banker and bottom scores, then enters state -4 with no timer
     * after showStageResult.
     */
    private final void onGameOver(Message msg)
    {
        super.currentTurn = -1;
        totalScore = msg.getInt("score");
        levels[0] = msg.getInt("level0");
        levels[1] = msg.getInt("level1");
        bankerSeat = msg.getInt("zhuang");
        hasBottomCards = "1".equals(msg.getString("koudi"));
        taiShangScore = msg.getInt("tss");
        bottomScore = msg.getInt("df");
        bottomMultiplier = msg.getInt("ds");
        super.showStageResult(msg);
        super.clientState = -4;
        super.countdown = -1;
        requestRepaint();
        MainCanvas.playSound(2);
    }

    /**
     * Draws seat j by its position relative to this seat: own seat at the bottom centre, the next
     * seat on the right, the one after at the top, and the previous seat on the left. The hint
     * bubble is drawn only at this seat, sized to its widest line.
     */
    public final void drawPlayerSeat(Graphics g, int j)
    {
        if (j < 0)
            return;
        if (super.seatIds[j] < 0)
            return;
        int messageWidth = 0;
        int messageHeight = 0;
        int bubbleX = 0;
        int bubbleY = 0;
        int bubbleW = 0;
        int bubbleH = 0;
        if (super.messageLines > 0)
        {
            int maxW = g.getFont().stringWidth(super.messageLine1);
            if (super.messageLine2 != null)
                maxW = Math.max(g.getFont().stringWidth(super.messageLine2), maxW);
            if (super.messageLine3 != null)
                maxW = Math.max(g.getFont().stringWidth(super.messageLine3), maxW);
            bubbleW = maxW + 4;
            bubbleH = g.getFont().getHeight() * super.messageLines + 4;
        }
        if (j == super.mySeat)
        {
            messageWidth = (MainCanvas.screenWidth - super.avatarSheetWidth / 8) / 2;
            messageHeight = MainCanvas.screenHeight - super.avatarHeight - 2;
            bubbleX = (MainCanvas.screenWidth - bubbleW) / 2;
            // During declare, discard and play, this seat's avatar and bubble are raised above all
            // hand rows, and above the toolbar on touch screens.
            if (super.clientState == 102 || super.clientState == 101 || super.clientState == 100)
                messageHeight -= rowSpacing * getPageCount();
            if (MainCanvas.hasPointer)
                messageHeight -= super.toolbarHeight;
            bubbleY = messageHeight - bubbleH;
        }
        else
        if (j == (super.mySeat + 1) % super.playerCount)
        {
            messageWidth = MainCanvas.screenWidth - super.avatarSheetWidth / 8;
            messageHeight = (MainCanvas.screenHeight - super.avatarHeight) / 2 - cardHeight;
            bubbleX = messageWidth - bubbleW - 2;
            bubbleY = messageHeight;
        }
        else
        if (j == (super.mySeat + 2) % super.playerCount)
        {
            messageWidth = (MainCanvas.screenWidth - super.avatarSheetWidth / 8) / 2;
            messageHeight = 0;
            bubbleX = (MainCanvas.screenWidth - bubbleW) / 2;
            bubbleY = messageHeight + (super.avatarHeight + 2);
        }
        else
        if (j == (super.mySeat - 1 + super.playerCount) % super.playerCount)
        {
            messageWidth = 0;
            messageHeight = (MainCanvas.screenHeight - super.avatarHeight) / 2 - cardHeight;
            bubbleX = messageWidth + (super.avatarSheetWidth / 8 + 2);
            bubbleY = messageHeight;
        }
        GameScreen.drawPlayer(g, j, messageWidth, messageHeight);
        // No bubble once messageTicks is negative or when no lines are set.
        if (super.messageLines <= 0 || messageTicks < 0)
            return;
        if (j == super.mySeat)
        {
            GameScreen.drawPanel(g, bubbleX, bubbleY, bubbleW, bubbleH);
            g.setColor(0);
            int y = bubbleY + 2;
            int x = bubbleX + 2;
            if (super.messageLines > 0 && super.messageLine1 != null)
            {
                g.drawString(super.messageLine1, x, y, 20);
                y += g.getFont().getHeight();
            }
            if (super.messageLines > 1 && super.messageLine2 != null)
            {
                g.drawString(super.messageLine2, x, y, 20);
                y += g.getFont().getHeight();
            }
            if (super.messageLines > 2 && super.messageLine3 != null)
                g.drawString(super.messageLine3, x, y, 20);
        }
    }

    /**
     * Draws the declared card beside the declarer's avatar, twice when the declaration holds more
     * than one code; only the first code is parsed.
     */
    private final void drawLiangPai(Graphics g)
    {
        if (!liangPaiCards.equals(""))
        {
            boolean pair = false;
            TljCard card = null;
            if (liangPaiCards.indexOf(";") > -1)
            {
                card = new TljCard(liangPaiCards.substring(0, liangPaiCards.indexOf(";")), this);
                pair = true;
            }
            else
            {
                card = new TljCard(liangPaiCards, this);
            }
            int x = 0;
            int y = 0;
            if (liangPaiSeat == super.mySeat)
            {
                x = (MainCanvas.screenWidth - super.avatarSheetWidth / 8) / 2 + super.avatarSheetWidth / 8;
                y = MainCanvas.screenHeight - super.avatarHeight + 5;
                if (super.clientState == 102 || super.clientState == 101 || super.clientState == 100)
                    y -= rowSpacing * getPageCount();
                if (MainCanvas.hasPointer)
                    y -= super.toolbarHeight;
            }
            else
            if (liangPaiSeat % 2 == super.mySeat % 2 && liangPaiSeat != super.mySeat)
            {
                x = (MainCanvas.screenWidth - super.avatarSheetWidth / 8) / 2 + super.avatarSheetWidth / 8;
                y = 5;
            }
            else
            if (nextSeat(liangPaiSeat) == super.mySeat)
            {
                x = super.avatarSheetWidth / 8;
                y = (MainCanvas.screenHeight - super.avatarHeight) / 2 + 5;
            }
            if (nextSeat(super.mySeat) == liangPaiSeat)
            {
                x = MainCanvas.screenWidth - super.avatarSheetWidth / 8 - cardSpacing;
                y = (MainCanvas.screenHeight - super.avatarHeight) / 2 + 5;
            }
            drawCard(card, g, x, y);
            if (pair)
                drawCard(card, g, x + cardSpacing, y);
        }
    }

    /**
     * Draws each seat's cards from the current trick, visiting seats in order from the leader.
     * Each seat's block is placed by its position relative to this seat, and its width is the card
     * count plus one, times cardSpacing.
     */
    private final void drawTricks(Graphics g)
    {
        if (leadSeat < 0)
            return;
        int offsetX = 10;
        int offsetY = 10;
        for (int i = 0; i < 4; i++)
        {
            int playerIdx = (leadSeat + i) % 4;
            if (tricks[playerIdx] == null)
                continue;
            int trickWidth = (tricks[playerIdx].cards.size() + 1) * cardSpacing;
            if (playerIdx == super.mySeat)
            {
                offsetX = (MainCanvas.screenWidth - trickWidth) / 2;
                // This seat's trick sits just above the hand rows, and above the toolbar on touch
                // screens.
                offsetY = (MainCanvas.screenHeight - super.avatarHeight - getPageCount() * rowSpacing) - 2;
                if (MainCanvas.hasPointer)
                    offsetY -= super.toolbarHeight;
            }
            if (nextSeat(super.mySeat) == playerIdx)
            {
                offsetX = MainCanvas.screenWidth - trickWidth - 5;
                offsetY = MainCanvas.screenHeight / 2 - super.avatarHeight;
            }
            if (playerIdx % 2 == super.mySeat % 2 && playerIdx != super.mySeat)
            {
                offsetX = (MainCanvas.screenWidth - trickWidth) / 2;
                offsetY = super.avatarHeight - rowSpacing;
            }
            if (nextSeat(playerIdx) == super.mySeat)
            {
                offsetX = 2;
                offsetY = MainCanvas.screenHeight / 2 - super.avatarHeight;
            }
            for (int j = 0; j < tricks[playerIdx].cards.size(); j++)
            {
                offsetX += cardSpacing;
                TljCard trickCard = (TljCard)tricks[playerIdx].cards.elementAt(j);
                drawCard(trickCard, g, offsetX, offsetY);
            }

        }

    }

    /**
     * Routes server messages by type number; other types are ignored here.
     */
    public final void onMessage(Message msg)
    {
        switch (msg.getType())
        {
        case 25:
            onVerify(msg);
            break;

        case 113:
            onLiangPai(msg);
            break;

        case 114:
            onDiPai(msg);
            break;

        case 115:
            onPlayNotify(msg);
            break;

        case 116:
            onPlayedCards(msg);
            break;

        case 119:
            onGameOver(msg);
            break;
        }
    }

    // Restores the full table state after (re)connecting
    private final void onVerify(Message msg)
    {
        // Also rebuilds the timers from elapsed time: each countdown is the phase's full delay
        // minus CurwhosTurnUseTime, for example playDelay 40 with 15 used gives 25.
        log("doVerifyMsg:" + msg.getContent());
        clearState();
        leadSeat = msg.getInt("FirstSite");
        bankerSeat = msg.getInt("ZhuangJia_Idx");
        super.clientState = msg.getInt("CurClientState");
        super.currentTurn = msg.getInt("CurwhosTurn");
        int useTime = msg.getInt("CurwhosTurnUseTime");
        playDelay = msg.getInt("ChuPaiMaxDelay");
        showDelay = msg.getInt("ShowPaiMaxDelay");
        diandiDelay = msg.getInt("DianDiMaxDelay");
        bottomSubmitted = "1".equals(msg.getString("ZhuangJiaHasDianDi"));
        hasBottomCards = "1".equals(msg.getString("KouDi"));
        taiShangScore = msg.getInt("taiShangScore");
        bottomScore = msg.getInt("DiPaiFenShu");
        bottomMultiplier = msg.getInt("DiScale");
        totalScore = msg.getInt("TotalScore");
        mainColor = msg.getInt("Main_Color_Idx");
        levels[0] = msg.getInt("CurrLevel0");
        levels[1] = msg.getInt("CurrLevel1");
        liangPaiCards = msg.getString("LiangPaiList");
        liangPaiSeat = msg.getInt("LiangPaiPlayerIdx");
        int underCount = msg.getInt("UnderCardsCount");
        String underCardsStr = msg.getString("UnderCards");
        // Bottom cards are parsed only when the string has a ';' after its first character, and
        // exactly UnderCardsCount codes are read.
        if (underCardsStr != null && underCardsStr.indexOf(';') > 0)
        {
            String codes[] = new String[underCount];
            splitCards(underCardsStr, codes, underCount);
            underCards = new Vector();
            for (int i = 0; i < underCount; i++)
                underCards.addElement(new TljCard(codes[i], this));

        }
        if (super.clientState == 100)
        {
            super.countdown = showDelay - useTime;
            updateTrackSelection();
        }
        else
        if (super.clientState == 101)
            super.countdown = diandiDelay - useTime;
        else
            super.countdown = playDelay - useTime;
        super.mySeat = msg.getInt("myTurn");
        int myCardCount = msg.getInt("myCardsCount");
        String cardsStr = null;
        myCards.removeAllElements();
        String cardCodes[] = new String[myCardCount];
        cardsStr = msg.getString("myCards");
        splitCards(cardsStr, cardCodes, myCardCount);
        // Dealing at one card per tick covers 25 ticks, so this branch runs while countdown is
        // within 25 of showDelay.
        if (super.clientState == 100 && super.countdown > showDelay - 25)
        {
            initialCards = new Vector();
            for (int i = 0; i < cardCodes.length; i++)
            {
                TljCard card = new TljCard(cardCodes[i], this);
                insertSorted(initialCards, card);
            }

            // For example, showDelay 35 and 4 ticks used give countdown 31 and remaining 21, so 4
            // cards go to the hand and 21 stay to be dealt.
            int remaining = super.countdown - showDelay + 25;
            if (remaining > 0)
            {
                // The branch runs only while countdown is above showDelay - 25, so some of the
                // one-card-per-tick dealing may still be left. The cards moved here go straight
                // into the hand, and the rest stay in initialCards for tick() to deal.
                while (initialCards.size() > remaining)
                {
                    TljCard card = (TljCard)initialCards.firstElement();
                    insertSorted(myCards, card);
                    initialCards.removeElement(card);
                }

            }
        }
        else
        {
            for (int i = 0; i < cardCodes.length; i++)
            {
                TljCard card = new TljCard(cardCodes[i], this);
                insertSorted(myCards, card);
            }

        }
        // Every trick slot is reset, then refilled from the non-empty currTricks0..currTricks3
        // strings.
        for (int i = 0; i < tricks.length; i++)
        {
            tricks[i] = null;
            String handStr = msg.getString("currTricks" + i);
            if (handStr != null && handStr.length() > 0)
            {
                Vector cardVector = GameScreen.split(handStr, ';');
                TljHand hand = new TljHand(cardVector, true, this);
                tricks[i] = hand;
            }
        }

        requestRepaint();
    }

    /**
     * Drops the image references, including the static ones shared by every instance; initGame
     * reloads them.
     */
    public final void releaseImages()
    {
        cardsImage = null;
        if (levelImages != null)
        {
            for (int i = 0; i < levelImages.length; i++)
                levelImages[i] = null;

        }
        arrowImage = null;
        playImage = null;
        diandiImage = null;
    }
}
