/*
 * Runs one four-player card table on a MIDP canvas: it lays out the board from the screen size,
 * applies the deal, reveal, played-card and resync messages, and turns key presses into reveal and
 * play requests sent over MainCanvas.getConnection(). initGame must run first, because it loads
 * the shared images and allocates the layout arrays that clearRound, the message handlers and
 * paint all index. The int field state chooses both the key handler and the centre overlay. The
 * message handlers move it between picking reveals (4 and 2), waiting (1), playing (0) and stage
 * over (3). Seats in every per-seat array are relative to the local player (0 self, 1 next, 2
 * opposite, 3 previous), converted from server seat numbers by relativeSeat. tick drives the
 * timeout actions, while paint only reads the shared state.
 */
package game.gzhu;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.MainCanvas;
import common.GameScreen;
import common.Message;

// 游戏对局主屏幕
// 整合了发牌、亮牌、出牌、结算四个阶段
public final class TableScreen extends GameScreen {
    
    // ===== 界面布局坐标 =====
    int[] boardBounds;         // [x,y,w,h] 牌桌区域
    /**
     * Besides the played cards, this rectangle also centres the reveal menu, the hint panel and
     * the centre status texts.
     */
    int[] handBounds;          // [x,y,w,h] 牌桌中央出牌区域
    int[][] seatPos;           // 各座位出牌位置
    /**
     * Cursor index -1 means no card is under the cursor, so paint draws no cursor box. The spacing
     * is capped at cardWidth, so cards overlap on narrow screens and only the last card shows its
     * full width.
     */
    int[] cursorState;         // [光标位置, 张数, 手牌起始x, 手牌y, 每张间距]
    /**
     * Rows 0 and 2 keep four x positions in slots 0 to 3 plus one shared y in slot 4. Rows 1 and 3
     * keep four y positions plus one shared x in slot 4, because those seats draw their markers
     * down a column.
     */
    int[][] markerPos;         // 亮牌标记坐标
    /**
     * The scroll offset in slot 7 is only used when fewer than four rows fit. It names the seat
     * shown in the first row.
     */
    int[] infoBounds;          // [x,y,w,h,每行最多图标数,行数,行高,滚动偏移]
    /**
     * Option 1 in slot 5 makes submitSelection clear every selection, so it sends an empty card
     * list.
     */
    int[] liangMenuBounds;     // [x,y,w,h,(未用),当前选项]
    // ===== 游戏数据 =====
    Vector handCards;          // 手牌列表
    /**
     * Indexed by relative seat. The entry at dealerSeat is the card that led the current trick.
     */
    Card[] playedCards;        // 各座位当前出的牌
    Vector[] liangPai;         // 各座位亮的特殊牌
    Vector[] fenCards;         // 各座位分数牌
    /**
     * Indexed by Card.suit. onCardPlayed sets an entry when a trick led in that suit completes,
     * and that lifts the reveal restriction in canPlay.
     */
    boolean[] chuFlags = new boolean[] { false, false, false, false };      // 各花色是否已出第一张
    /**
     * Set by onLiangPai and onSync for the suit of any revealed card. canPlay then restricts that
     * suit's special card.
     */
    boolean[] liangFlags = new boolean[] { false, false, false, false };     // 各花色是否有亮牌
    // ===== 图片 =====
    public static Image cardsImage;
    public static Image fenImage;
    public static Image liangImage;
    public static Image liangMenuImage;
    public static Image enableHandImage;
    // ===== 阶段 =====
    public int state;            // 0=出牌中, 1=等待, 2=亮牌中, 3=结算中, 4=亮牌菜单
    public boolean waiting = false;  // 是否等待服务器响应
    // ===== 游戏状态 =====
    public boolean firstStage;   // 是否第一局
    /**
     * Starts at 1 after a deal and goes up once per completed trick. canPlay reads it for the
     * first-trick rule.
     */
    public int round;            // 当前轮次
    public int currentSeat;      // 当前轮到哪个座位
    /**
     * Relative seat that led the current trick. It is replaced from the server's leader field
     * after each completed trick.
     */
    public int dealerSeat;       // 本轮第一出牌位置
    /**
     * While positive, drawMessage shows message1 and message2. tick counts it down and any handled
     * key clears it.
     */
    public int messageTimer = 0; // 提示信息倒计时
    private String message1;
    private String message2;
    // ===== 卡牌尺寸 =====
    int cardWidth;
    int cardHeight;
    // ===== 定时器 =====
    public static int chuDelay = 30;
    public static int liangDelay = 30;
    /**
     * x position of the toolbar image: the screen's right edge less toolbarWidth and a 2-pixel
     * margin.
     */
    private int imageX;

    /**
     * Loads the images and computes the whole layout once. It must run before clearRound, which
     * reads boardBounds and cardWidth and writes into cursorState.
     */
    public final void initGame() {
        imagePath = "/g/";
        try {
            cardsImage = Image.createImage(imagePath + "cards.png");
            fenImage = Image.createImage(imagePath + "fenImg.png");
            enableHandImage = Image.createImage(imagePath + "EnableHand.png");
            liangImage = Image.createImage(imagePath + "liangImg.png");
            liangMenuImage = Image.createImage(imagePath + "liangMenuImg.png");
        } catch (IOException ex) {}
        // cards.png is cut as 13 columns by 4 rows, one column per rank and one row per suit,
        // which is the grid cardIndex addresses.
        cardHeight = cardsImage.getHeight() / 4;
        cardWidth = cardsImage.getWidth() / 13;
        boardBounds = new int[4];
        handBounds = new int[4];
        seatPos = new int[4][2];
        cursorState = new int[5];
        markerPos = new int[4][5];
        liangMenuBounds = new int[6];
        infoBounds = new int[8];
        // 初始化数据
        handCards = new Vector();
        playedCards = new Card[4];
        liangPai = new Vector[4];
        fenCards = new Vector[4];
        // ===== 计算界面布局 =====
        boardBounds[0] = 0;
        boardBounds[1] = 0;
        boardBounds[2] = MainCanvas.screenWidth;
        boardBounds[3] = MainCanvas.screenHeight;
        // Screens under 193 pixels tall get a compact layout: the table sits at a fixed y of 32,
        // the hand just below it, and the score panel below that, holding only as many rows as
        // fit. Taller screens pin a four-row panel to the bottom and centre the table in the space
        // above it.
        if (boardBounds[3] < 193) {
            handBounds[1] = 32;
            handBounds[2] = 68;
            handBounds[3] = 55;
            handBounds[0] = boardBounds[0] + (boardBounds[2] - handBounds[2]) / 2;
            cursorState[3] = handBounds[1] + handBounds[3] + 3;
            infoBounds[0] = 1;
            infoBounds[1] = cursorState[3] + cardHeight + 1;
            infoBounds[2] = boardBounds[2] - infoBounds[0] * 2;
            infoBounds[6] = fenImage.getHeight() + 3;
            int txtW = MainCanvas.font.stringWidth("本:");
            int imgW = fenImage.getWidth() / 16;
            // Rows that fit below the hand. For example, a 176-pixel screen with the panel
            // starting at y 130 and 12-pixel rows gives (176 - 130 - 3) / 12 = 3 rows, so UP and
            // DOWN scroll the fourth seat into view.
            int rows = (boardBounds[3] - infoBounds[1] - 3) / infoBounds[6];
            if (rows > 4) {
                infoBounds[3] = 4 * infoBounds[6] + 1;
                infoBounds[5] = 4;
            } else {
                infoBounds[3] = rows * infoBounds[6] + 1;
                infoBounds[5] = rows;
            }
            // Number of score icons that fit after the seat label, since fenImg.png is 16 icons
            // wide. For example, a 174-pixel panel, a 24-pixel label and 10-pixel icons give 15
            // icons per row.
            infoBounds[4] = (infoBounds[2] - txtW) / imgW;
            infoBounds[7] = 0;
            // Fixed offsets inside the 68 by 55 table place the four played cards in a cross: seat
            // 0 low, seat 2 high, seat 1 right, seat 3 left.
            seatPos[0][0] = handBounds[0] + 29;
            seatPos[0][1] = handBounds[1] + 29;
            seatPos[1][0] = handBounds[0] + 42;
            seatPos[1][1] = handBounds[1] + 20;
            seatPos[2][0] = handBounds[0] + 29;
            seatPos[2][1] = handBounds[1] + 11;
            seatPos[3][0] = handBounds[0] + 16;
            seatPos[3][1] = handBounds[1] + 20;
        } else {
            infoBounds[0] = 1;
            infoBounds[2] = boardBounds[2] - infoBounds[0] * 2;
            infoBounds[6] = fenImage.getHeight() + 3;
            infoBounds[3] = 4 * infoBounds[6] + 1;
            infoBounds[1] = boardBounds[0] + boardBounds[3] - infoBounds[3];
            infoBounds[5] = 4;
            infoBounds[7] = 0;
            int txtW = MainCanvas.font.stringWidth("本:");
            int imgW = fenImage.getWidth() / 16;
            infoBounds[4] = (infoBounds[2] - txtW) / imgW;
            cursorState[3] = infoBounds[1] - cardHeight - 3;
            handBounds[2] = 68;
            handBounds[3] = 55;
            handBounds[0] = boardBounds[0] + (boardBounds[2] - handBounds[2]) / 2;
            // Centres the table vertically in the space above the panel, then lifts it 4 pixels.
            handBounds[1] = boardBounds[1] + (infoBounds[1] - handBounds[3]) / 2 - 4;
            // Each seat's card is centred on one table edge and sticks out by half a card: seat 0
            // on the bottom edge, 1 on the right, 2 on the top and 3 on the left.
            seatPos[0][0] = handBounds[0] + (handBounds[2] - cardWidth) / 2;
            seatPos[0][1] = handBounds[1] + handBounds[3] - cardHeight / 2;
            seatPos[1][0] = handBounds[0] + handBounds[2] - cardWidth / 2;
            seatPos[1][1] = handBounds[1] + (handBounds[3] - cardHeight) / 2;
            seatPos[2][0] = handBounds[0] + (handBounds[2] - cardWidth) / 2;
            seatPos[2][1] = handBounds[1] - cardHeight / 2;
            seatPos[3][0] = handBounds[0] - cardWidth / 2;
            seatPos[3][1] = handBounds[1] + (handBounds[3] - cardHeight) / 2;
        }
        // liangImg.png is four equal icons side by side, one per special card, as specialIndex
        // numbers them.
        int liangW = liangImage.getWidth() / 4;
        int liangH = liangImage.getHeight();
        // Fills slots 0 to 3 with four icons spaced liangW + 2 and centred across the table. For
        // example, a 68-pixel table and 12-pixel icons give (68 - 56) / 2 + 1 = 7, so x offsets of
        // 7, 21, 35 and 49.
        for (int i = 0; i < markerPos[0].length - 1; i++) {
            markerPos[0][i] = handBounds[0] + (handBounds[2] - (liangW + 2) * 4) / 2 + 1 + (liangW + 2) * i;
            markerPos[2][i] = handBounds[0] + (handBounds[2] - (liangW + 2) * 4) / 2 + 1 + (liangW + 2) * i;
        }
        for (int i = 0; i < markerPos[1].length - 1; i++) {
            markerPos[1][i] = handBounds[1] + (handBounds[3] - (liangH + 2) * 4) / 2 + 1 + (liangH + 2) * i;
            markerPos[3][i] = handBounds[1] + (handBounds[3] - (liangH + 2) * 4) / 2 + 1 + (liangH + 2) * i;
        }
        // Slot 4 holds the fixed coordinate just inside the edge beside each seat: the bottom edge
        // for seat 0, the right for 1, the top for 2 and the left for 3.
        int lastIdx = markerPos[0].length - 1;
        markerPos[0][lastIdx] = handBounds[1] + handBounds[3] - liangH - 2;
        markerPos[1][lastIdx] = handBounds[0] + handBounds[2] - liangW - 2;
        markerPos[2][lastIdx] = handBounds[1] + 2;
        markerPos[3][lastIdx] = handBounds[0] + 2;
        liangMenuBounds[0] = handBounds[0] + (handBounds[2] - liangMenuImage.getWidth()) / 2;
        liangMenuBounds[1] = handBounds[1] + (handBounds[3] - liangMenuImage.getHeight()) / 2;
        liangMenuBounds[2] = liangMenuImage.getWidth();
        liangMenuBounds[3] = liangMenuImage.getHeight();
        liangMenuBounds[4] = 2;
        liangMenuBounds[5] = 0;
        // Anchors the toolbar to the right edge. paint draws it only on pointer devices.
        imageX = MainCanvas.screenWidth - toolbarWidth - 2;
    }

    // =====================================================================
    // 初始化一轮游戏
    // =====================================================================
    public final void clearRound() {
        // Empties every per-deal collection and creates the per-seat vectors on first use. paint
        // and drawSeatRow call size() on these vectors without null checks, so this must run
        // before the first paint that reaches them.
        handCards.removeAllElements();
        for (int i = 0; i < playedCards.length; i++)
            playedCards[i] = null;
        for (int i = 0; i < liangPai.length; i++) {
            if (liangPai[i] == null)
                liangPai[i] = new Vector();
            liangPai[i].removeAllElements();
        }
        for (int i = 0; i < fenCards.length; i++) {
            if (fenCards[i] == null)
                fenCards[i] = new Vector();
            fenCards[i].removeAllElements();
        }
        for (int i = 0; i < chuFlags.length; i++)
            chuFlags[i] = false;
        for (int i = 0; i < liangFlags.length; i++)
            liangFlags[i] = false;
        // With the cursor at -1, the first LEFT jumps to the last card and the first RIGHT jumps
        // to the first card.
        cursorState[0] = -1;
        cursorState[1] = 13;
        // A full hand of 13 is spread across the board. For example, a 176-pixel screen gives
        // 13-pixel steps and a start x of (176 - 169) / 2 = 3, unless the cards are narrower.
        cursorState[4] = boardBounds[2] / 13;
        if (cursorState[4] > cardWidth)
            cursorState[4] = cardWidth;
        cursorState[2] = boardBounds[0] + (boardBounds[2] - cursorState[4] * 13) / 2;
    }

    /**
     * Handles a new deal: it resets the round, reads the local seat and both delays, builds the
     * sorted 13-card hand, and opens the reveal step.
     */
    protected final void applyDeal(Message msg) {
        clearRound();
        mySeat = Integer.parseInt(msg.getString("myTurn"));
        chuDelay = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
        liangDelay = Integer.parseInt(msg.getString("LiangPaiMaxDelay"));
        // 解析手牌
        String cardStr = msg.getString("PaiList");
        String[] arr = new String[13];
        splitCards(cardStr, arr, 13);
        int importantCount = 0;
        for (int i = 0; i < 13; i++) {
            Card c;
            // The four special cards start raised, so the player sees at once what can be
            // revealed. importantCount decides whether the reveal menu is needed at all.
            if ((c = new Card(arr[i])).equals(Card.PLUM_TEN) || c.equals(Card.SQUARE_JACK) || c.equals(Card.BLACK_QUEEN) || c.equals(Card.RED_ACE)) {
                c.selected = true;
                importantCount++;
            }
            // The hand stays ordered by Card.compare, and paint and the cursor indices rely on
            // that order.
            insertSorted(handCards, c);
        }
        // 设置状态
        currentSeat = Integer.parseInt(msg.getString("zhuang"));
        // The dealer field holds a server seat number. It is turned into a relative seat before
        // being stored as both the current seat and the leader.
        currentSeat = relativeSeat(currentSeat);
        dealerSeat = currentSeat;
        firstStage = Integer.parseInt(msg.getString("isFirstStage")) == 1;
        waiting = false;
        round = 1;
        messageTimer = 0;
        // 重要牌选择
        if (importantCount == 0) {
            submitSelection();
            waiting = true;
            state = 2;
        } else {
            state = 4;
        }
        // tick submits the selection automatically when this countdown reaches zero in state 2 or
        // 4.
        countdown = liangDelay;
        requestRepaint();
    }

    /**
     * State 1 only repaints, so no timeout fires while a request is outstanding.
     */
    public final void tick() {
        if (state == 1) {
            requestRepaint();
            return;
        }
        if (messageTimer > 0)
            messageTimer--;
        // On a timeout during the local turn, the first card in hand order that passes canPlay is
        // sent. canPlay may overwrite message1 and message2 for each card it rejects on the way.
        if (state == 0 && countdown == 0 && currentSeat == 0) { // 超时自动出第一张能出的牌
            for (int i = 0; i < handCards.size(); i++) {
                Card c = (Card) handCards.elementAt(i);
                if (canPlay(c)) {
                    sendPlayCard(c);
                    break;
                }
            }
        } else if (countdown == 0 && (state == 2 || state == 4)) { // 时间到了自动选择不亮牌
            // Choosing option 1 makes submitSelection deselect every card, so a timed-out reveal
            // sends nothing.
            liangMenuBounds[5] = 1;
            submitSelection();
        }
        requestRepaint();
    }

    /**
     * Layers are drawn in order, so later calls cover earlier ones: board and seat labels first,
     * then the table and any overlay, reveal markers, played cards, the hand, the score panel, and
     * finally the hint and status line.
     */
    public final void paint(Graphics g) {
        // 背景
        g.setColor(0x29750B);
        g.fillRect(boardBounds[0], boardBounds[1], boardBounds[2], boardBounds[3]); // 桌面
        for (int i = 0; i < playerCount; i++)
            drawSeatLabel(g, i); // 座位标签
        // 中央区域及边框
        g.setColor(0x29750B);
        g.fillRect(handBounds[0], handBounds[1], handBounds[2], handBounds[3]); // 游戏区（牌桌中间的区域）
        g.setColor(0);
        g.drawRect(handBounds[0], handBounds[1], handBounds[2], handBounds[3]); // 画边框
        // 特殊状态
        if (clientState == -2) {
            drawCenterText(g); // 显示状态文字
            if (MainCanvas.hasPointer) g.drawImage(toolbarImage, imageX, toolbarY, 20);
            return;
        }
        if (state == 2) {
            drawLiangPhase(g); // 亮牌阶段信息
        } else if (state == 3) {
            drawRoundOver(g); // “本局结束”
        } else if (state == 4) {
            drawLiangMenu(g); // 选择＂亮＂还是＂不＂
        }
        // 亮牌
        for (int seat = 0; seat < liangPai.length; seat++) {
            for (int k = 0; k < liangPai[seat].size(); k++) {
                int cardIdx;
                if ((cardIdx = specialIndex((Card) liangPai[seat].elementAt(k))) != -1) {
                    if (seat % 2 == 0) {
                        drawCell(g, liangImage, markerPos[seat][k], markerPos[seat][4], 4, 1, cardIdx, 0);
                    } else {
                        drawCell(g, liangImage, markerPos[seat][4], markerPos[seat][k], 4, 1, cardIdx, 0);
                    }
                }
            }
        }
        // 当前这一轮已选择的牌
        for (int i = 0; i < playedCards.length; i++) {
            if (playedCards[i] != null) {
                int cardIdx = cardIndex(playedCards[i]);
                // Splits the sheet index into column and row. For example, suit 2 with rank 5
                // gives 2 * 13 + 4 = 30, which is column 4 of row 2.
                drawSheetCell(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, seatPos[i][0], seatPos[i][1], 13, cardsImage.getHeight() / cardHeight, cardIdx % 13, cardIdx / 13);
            }
        }
        // 手牌
        int cursorX = -1;
        int cursorY = -1;
        int cursorWidth = -1;
        int cardX;
        for (int i = 0; i < handCards.size(); i++) {
            // Cards step by the spacing in cursorState[4], so each one covers part of the previous
            // card.
            cardX = cursorState[2] + i * cursorState[4];
            int y = cursorState[3];
            Card card;
            // 选中的牌＂跳起＂
            if ((card = (Card) handCards.elementAt(i)).selected) // 跳起
                y -= 5;
            int imgIdx = cardIndex(card);
            int imgRows = cardsImage.getHeight() / cardHeight;
            drawSheetCell(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, cardX, y, 13, imgRows, imgIdx % 13, imgIdx / 13);
            // 光标所在的牌
            if (i == cursorState[0]) {
                cursorX = cardX;
                cursorY = y; // 选中游标高度
                cursorWidth = cursorState[4]; // 选中游标宽度
                
                // The cursor box normally frames only the visible strip of an overlapped card. It
                // widens to the whole card for the last card or for a raised card.
                if (handCards.size() - 1 == i || // 如果选中的是最后一张牌
                    y < cursorState[3]) // 已经被跳了起来
                    cursorWidth = cardWidth - 1; // 显示整张牌的宽度
            }
        }
        // 画选中游标
        if (cursorX >= 0) {
            // Two nested rectangles, one pixel apart, make a 2-pixel orange frame.
            g.setColor(255, 162, 66); // 橙色
            g.drawRect(cursorX, cursorY, cursorWidth, cardHeight - 1);
            g.drawRect(cursorX - 1, cursorY - 1, cursorWidth + 2, cardHeight + 1);
        }
        // 分数状态面板
        g.setColor(0x3F7F);
        g.drawRect(infoBounds[0], infoBounds[1], infoBounds[2], infoBounds[3]);
        //// 分数面板分行
        for (int i = 0; i < infoBounds[5]; i++) {
            if (i % 2 == 0)
                g.setColor(-1);
            else
                g.setColor(252,253,205); // 米白色
            g.fillRect(infoBounds[0] + 1, infoBounds[1] + 1 + i * infoBounds[6], infoBounds[2] - 1, infoBounds[6]);
        }
        //// 分数面板文字
        if (infoBounds[5] >= 4) {
            for (int i = 0; i < 4; i++)
                drawSeatRow(i, i, g);
        } else {
            for (int k = 0; k < infoBounds[5]; k++)
                drawSeatRow((infoBounds[7] + k) % 4, k, g);
        }
        if (MainCanvas.hasPointer) g.drawImage(toolbarImage, imageX, toolbarY, 20);
        // 提示信息
        drawMessage(g);
        // 状态直线：当前状态和倒计时
        drawStatus(g);
    }

    /**
     * Dispatches by message type to the reveal, played-card and resync handlers. Any other type is
     * ignored.
     */
    public final void onMessage(Message in) {
        switch (in.getType()) {
        case 103:
            onLiangPai(in);
            break;
        case 102:
            onCardPlayed(in);
            break;
        case 25:
            onSync(in);
            break;
        }
    }

    // =====================================================================
    // 按键处理
    // =====================================================================
    public final void handleEvent(int cmd, int key) {
        // In these client states, keys are dropped before the hint is cleared and before any
        // repaint.
        if (clientState == -2 || clientState == -600 || clientState == -6 || clientState == -5)
            return; // 这些状态下不处理按键
        // 有按键输入时(除<特殊状态>外),消除”提示”信息
        if (messageTimer > 0)
            messageTimer = 0;
        // In state 3, any key only sets clientState to -4.
        if (state == 3) {
            clientState = -4;
        } else if (state == 4) {
            handleMenuKey(cmd, key);
        } else if (state == 0) {
            handleCardKey(cmd, key);
        } else if (state == 2) {
            handlePlayKey(cmd, key);
        }
        requestRepaint();
    }

    /**
     * LEFT and RIGHT move the cursor and wrap at both ends, UP and DOWN rotate the score panel, and
     * FIRE plays the card. KEY_NUM1 toggles the card under the cursor and leaves at most one
     * card selected.
     */
    private final void handleCardKey(int cmd, int key) {
        // key carries a game action such as Canvas.UP, and cmd carries a key code such as
        // KEY_NUM1. The two are checked in separate switches, so one event can trigger both.
        switch (key) {
        case Canvas.UP:
            // The panel scrolls only when it shows fewer than four rows, wrapping from 0 back to
            // 3.
            if (infoBounds[5] < 4) { // 如果是对局面板分行
                if (infoBounds[7] > 0)
                    infoBounds[7]--;
                else
                    infoBounds[7] = 3;
            }
            break;
        case Canvas.LEFT:
            if (cursorState[0] > 0)
                cursorState[0]--;
            else
                cursorState[0] = handCards.size() - 1;
            break;
        case Canvas.RIGHT:
            if (cursorState[0] < handCards.size() - 1)
                cursorState[0]++;
            else
                cursorState[0] = 0;
            break;
        case Canvas.DOWN:
            if (infoBounds[5] < 4) { // 如果是对局面板分行
                infoBounds[7] = (infoBounds[7] + 1) % 4;
            }
            break;
        case Canvas.FIRE:
            if (!(cursorState[0] < 0 && cursorState[0] >= handCards.size())) {
                // FIRE does nothing unless the local seat is on turn. playSelected checks the turn
                // again.
                if (currentSeat != 0)
                    return; // 没轮到本方出牌
                playSelected();
            }
            break;
        }
        switch (cmd) {
        case Canvas.KEY_NUM1:
            if (cursorState[0] < 0 || cursorState[0] >= handCards.size())
                return; // 手牌已经出完了？
            Card c = (Card) handCards.elementAt(cursorState[0]);
            Card cc;
            for (int i = 0; i < handCards.size(); i++) {
                cc = (Card) handCards.elementAt(i);
                if (cc.selected && !cc.equals(c))
                    cc.selected = false;
            }
            c.selected = !c.selected; // 切换选中状态
            return;
        }
    }

    /**
     * Handles reveal picking (state 2). All keys are ignored after a reveal has been sent and
     * waiting is set.
     */
    private final void handlePlayKey(int cmd, int key) {
        if (waiting)
            return;
        switch (key) {
        case Canvas.UP:
            // UP goes back to the reveal menu without sending anything.
            state = 4;
            break;
        case Canvas.LEFT:
            // LEFT steps back until it lands on a special card or passes index 0. For example,
            // from index 5 with a special card at 2, it stops at 2. With no special card to the
            // left, it ends at -1 and the cursor box disappears.
            if (cursorState[0] > 0) {
                Card c;
                while (true) {
                    cursorState[0] = cursorState[0] - 1;
                    if (!(cursorState[0] >= 0 && !(c = (Card) handCards.elementAt(cursorState[0])).equals(Card.PLUM_TEN) && !c.equals(Card.SQUARE_JACK) && !c.equals(Card.BLACK_QUEEN) && !c.equals(Card.RED_ACE)))
                        // 找到“重要牌”或已到尽头
                        break;
                }
            }
            break;
        case Canvas.RIGHT:
            // RIGHT steps forward in the same way. With no special card to the right, it ends at
            // size(), one past the last card, and no box is drawn.
            if (cursorState[0] < handCards.size() - 1) {
                Card c;
                while (true) {
                    cursorState[0] = cursorState[0] + 1;
                    if (!(cursorState[0] <= handCards.size() - 1 && !(c = (Card) handCards.elementAt(cursorState[0])).equals(Card.PLUM_TEN) && !c.equals(Card.SQUARE_JACK) && !c.equals(Card.BLACK_QUEEN) && !c.equals(Card.RED_ACE)))
                        // 找到“重要牌”或已到尽头
                        break;
                }
            }
            break;
        case Canvas.FIRE:
            if (!(cursorState[0] < 0 && cursorState[0] >= handCards.size())) {
                // FIRE toggles only a special card under the cursor. Any other card is left as it
                // is.
                if (cursorState[0] >= 0 && cursorState[0] < handCards.size()) {
                    Card c = (Card) handCards.elementAt(cursorState[0]);
                    if (c.equals(Card.PLUM_TEN) || c.equals(Card.SQUARE_JACK) || c.equals(Card.BLACK_QUEEN) || c.equals(Card.RED_ACE))
                        c.selected = !c.selected; // 选中/反选“重要牌”
                } else {
                    return;
                }
            } else {
                return;
            }
            break;
        }
        switch (cmd) {
        case Canvas.KEY_NUM1:
            // NUM1 behaves the same as FIRE: it flips a special card under the cursor and ignores
            // other cards.
            if (cursorState[0] >= 0 && cursorState[0] < handCards.size()) {
                Card c = (Card) handCards.elementAt(cursorState[0]);
                if (c.equals(Card.PLUM_TEN) || c.equals(Card.SQUARE_JACK) || c.equals(Card.BLACK_QUEEN) || c.equals(Card.RED_ACE)) {
                    c.selected = !c.selected; // 选中/反选“重要牌”
                    return;
                }
            } else {
                return;
            }
            break;
        // KEY_NUM3 clears every selection.
        case Canvas.KEY_NUM3:
            for (int i = 0; i < handCards.size(); i++) {
                Card c = (Card) handCards.elementAt(i);
                if (c.selected)
                    c.selected = false;
            }
            return;
        }
    }

    /**
     * LEFT and RIGHT choose between option 0 and option 1. DOWN returns to card picking (state 2)
     * without sending, and FIRE sends.
     */
    private final void handleMenuKey(int cmd, int key) {
        // The option stays between 0 and 1 without wrapping. paint moves the hand icon over the
        // chosen half.
        switch (key) {
        case Canvas.LEFT:
            if (liangMenuBounds[5] > 0)
                liangMenuBounds[5]--;
            return;
        case Canvas.RIGHT:
            if (liangMenuBounds[5] < 1)
                liangMenuBounds[5]++;
            return;
        case Canvas.DOWN:
            state = 2;
            return;
        case Canvas.FIRE:
            // FIRE sends the selection. submitSelection reads the option in liangMenuBounds[5] to
            // decide whether to send the raised cards or none.
            submitSelection();
        }
    }

    // =====================================================================
    // 出牌逻辑
    // =====================================================================
    private final void playSelected() {
        // Play takes two steps: the first FIRE raises the card under the cursor, and a second FIRE
        // on the same raised card sends it.
        if (currentSeat != 0)
            return;
        int idx;
        if ((idx = cursorState[0]) >= 0 && idx < handCards.size()) {
            Card c = (Card) handCards.elementAt(idx);
            // 不符合出牌规则
            if (!canPlay(c)) {
                MainCanvas.playSound(1);
                messageTimer = 2;
                return;
            }
            // The countdown drops to 5 while the play awaits the server's echo.
            if (c.selected) {
                countdown = 5;
                sendPlayCard(c);
                return;
            }
            // Raising a new card lowers every other card, so at most one card is raised.
            for (int i = 0; i < handCards.size(); i++) {
                Card cc = (Card) handCards.elementAt(i);
                if (cc.selected)
                    cc.selected = false;
            }
            c.selected = true;
        }
    }

    /**
     * Sends the reveal using the absolute seat. The message is "103&idx=<seat>&cards=" followed by
     * each raised card's code and a ';'. For example, two raised cards with codes A and B give
     * "cards=A;B;". State 1 and waiting block further input.
     */
    private final void submitSelection() {
        MainCanvas.playSound(2);
        state = 1;
        waiting = true;
        StringBuffer sb = new StringBuffer("103&idx=" + mySeat + "&cards=");
        for (int i = 0; i < handCards.size(); i++) {
            Card c = (Card) handCards.elementAt(i);
            // With option 1, each card is lowered before the check, so nothing is appended and the
            // cleared flags stay cleared.
            if (liangMenuBounds[5] == 1) // 不亮
                c.selected = false;
            if (c.selected) {
                sb.append(c.getCode());
                sb.append(";");
            }
        }
        MainCanvas.getConnection().send(sb.toString());
        countdown = 5;
    }

    /**
     * Draws one panel row: the seat label, then the icons of the score cards that seat has
     * collected.
     */
    private final void drawSeatRow(int seat, int row, Graphics g) {
        int x = infoBounds[0] + 1;
        int y = infoBounds[1] + row * infoBounds[6] + 2;
        String name = "";
        switch (seat) {
        case 3:
            name = "上:";
            break;
        case 0:
            name = "本:";
            break;
        case 2:
            name = "对:";
            break;
        case 1:
            name = "下:";
            break;
        }
        int k = fenCards[seat].size();
        int bestIdx = -1;
        int bestLen = 0;
        // Only when the cards overflow the row does it look for the longest run of neighbours, as
        // judged by Card.isAdjacentTo in stored order.
        if (k > infoBounds[4]) {
            int runIdx = 0;
            int runLen = 1;
            for (int i = 1; i < k; i++) {
                if (((Card) fenCards[seat].elementAt(i)).isAdjacentTo((Card) fenCards[seat].elementAt(i - 1)))
                    runLen++;
                else {
                    if (runLen > bestLen) {
                        bestIdx = runIdx;
                        bestLen = runLen;
                    }
                    runIdx = i;
                    runLen = 1;
                }
            }
            // The run still open when the loop ends is compared here, so a run that reaches the
            // last card counts too.
            if (runLen > bestLen) {
                bestIdx = runIdx;
                bestLen = runLen;
            }
        }
        g.setColor(0);
        g.drawString(name, x, y, 20);
        x += MainCanvas.font.stringWidth(name);
        int ellipsisIdx = -1;
        boolean skipping = false;
        // A run of three or more is drawn as its first card, a "~" and its last card. For example,
        // a run at indices 2 to 6: index 2 is drawn, index 3 becomes "~", i jumps by 2 to 5, and
        // the loop's ++ draws index 6.
        if (bestIdx >= 0 && bestLen >= 3) { // 连续三张以上才用“~”省略
            ellipsisIdx = bestIdx + 1;
            skipping = true;
        }
        for (int i = 0; i < k; i++) {
            if (skipping && i == ellipsisIdx) {
                g.drawString("~", x, y, 20);
                i += bestLen - 3;
            } else {
                int iconIdx = displayIndex((Card) fenCards[seat].elementAt(i));
                drawCell(g, fenImage, x, y, 16, 1, iconIdx, 0);
            }
            // Every slot, the "~" included, advances by one icon width.
            x += fenImage.getWidth() / 16;
        }
    }

    /**
     * When message2 is empty, the panel is one line high and sized to message1. Otherwise it is
     * two lines high and its width comes from message2.
     */
    private final void drawMessage(Graphics g) {
        if (messageTimer <= 0)
            return;
        String s2 = message2;
        if (message2.equals(""))
            s2 = message1;
        int w = g.getFont().stringWidth(s2) + 4;
        int h = g.getFont().getHeight() * 2 + 6;
        if (message2.equals(""))
            h = g.getFont().getHeight() + 6;
        int x = handBounds[0] + (handBounds[2] - w) / 2;
        int y = handBounds[1] + (handBounds[3] - h) / 2;
        drawPanel(g, x, y, w, h);
        g.setColor(0);
        g.drawString(message1, x + (w - MainCanvas.font.stringWidth(message1)) / 2, y + 2, 20);
        if (!message2.equals(""))
            g.drawString(message2, x + (w - MainCanvas.font.stringWidth(message2)) / 2, y + MainCanvas.font.getHeight() + 4, 20);
    }

    /**
     * Shows a phase label plus the countdown at the top left. In states 3 and 4 the label is empty
     * and only the bracketed countdown shows.
     */
    private final void drawStatus(Graphics g) {
        String status = "";
        if (state == 2)
            status = "亮牌";
        else if (state == 1)
            status = "等待";
        else if (state == 0) {
            switch (currentSeat) {
            case 3:
                status = "上家";
                break;
            case 0:
                status = "本家";
                break;
            case 2:
                status = "对家";
                break;
            case 1:
                status = "下家";
                break;
            }
        }
        g.setColor(255, 0, 0);
        String text = status + "[ " + countdown + " ]";
        // Anchor 0x14 is Graphics.TOP | Graphics.LEFT. A full-width space pads the text in from
        // the edge.
        g.drawString("　" + text, 1, 10, 0x14);
    }

    private final void drawLiangMenu(Graphics g) {
        g.drawImage(liangMenuImage, liangMenuBounds[0], liangMenuBounds[1], 20);
        // Places the hand icon over the chosen half of the menu image. For example, a
        // 60-pixel-wide menu gives offset 15 for option 0 and 45 for option 1.
        int enableHandX = liangMenuBounds[0] + liangMenuBounds[2] / 2 * liangMenuBounds[5] + liangMenuBounds[2] / 4;
        int enableHandY = liangMenuBounds[1] + liangMenuBounds[3] / 2;
        g.drawImage(enableHandImage, enableHandX, enableHandY, 20);
    }

    private final void drawCenterText(Graphics g) {
        String text = statusText;
        int w = g.getFont().stringWidth(text);
        int h = g.getFont().getHeight();
        int x = handBounds[0] + (handBounds[2] - w) / 2;
        int y = handBounds[1] + (handBounds[3] - h) / 2;
        g.setColor(0x0000FF);
        g.drawString(text, x, y, 20);
    }

    private final void drawLiangPhase(Graphics g) {
        // While waiting, the text "请稍等" (please wait) replaces the menu. Otherwise the menu image
        // is drawn without the hand icon.
        if (waiting) {
            String text = "请稍等";
            int w = g.getFont().stringWidth(text);
            int h = g.getFont().getHeight();
            int x = handBounds[0] + (handBounds[2] - w) / 2;
            int y = handBounds[1] + (handBounds[3] - h) / 2;
            g.setColor(0x0000FF);
            g.drawString(text, x, y, 20);
            return;
        }
        g.drawImage(liangMenuImage, liangMenuBounds[0], liangMenuBounds[1], 20);
    }

    private final void drawRoundOver(Graphics g) {
        String text = "本局结束";
        int w = g.getFont().stringWidth(text);
        int h = g.getFont().getHeight();
        int x = handBounds[0] + (handBounds[2] - w) / 2;
        int y = handBounds[1] + (handBounds[3] - h) / 2;
        g.setColor(0x0000FF);
        g.drawString(text, x, y, 20);
    }

    // =====================================================================
    // 绘制座位(含头像+昵称)
    // =====================================================================
    public final void drawSeatLabel(Graphics g, int seat) {
        // Here seat is an absolute server seat. Empty seats are skipped, and the local seat is
        // drawn only in client state -2.
        if (seat < 0)
            return;
        if (seatIds[seat] < 0)
            return;
        if (clientState != -2 && seat == mySeat)
            return;
        int y = 0;
        int labelX = 0;
        int sx = 0;
        int sy = 0;
        // The side is chosen with the same next-seat and previous-seat tests as relativeSeat.
        // avatarSheetWidth / 8 is the width of one avatar cell.
        if (seat == mySeat) { // 底部座位：本家
            labelX = handBounds[0] + (handBounds[2] - avatarSheetWidth / 8) / 2;
            y = boardBounds[0] + boardBounds[3] - 3 - avatarHeight;
            sx = labelX + avatarSheetWidth / 8 + 3;
            sy = y + avatarHeight / 2;
        } else if (seat == 0 && mySeat == 3 || seat - mySeat == 1) { // 右侧：下家
            labelX = boardBounds[0] + boardBounds[2] - avatarSheetWidth / 8 - 3;
            y = handBounds[1] + (handBounds[3] - avatarHeight) / 2;
            sx = labelX;
            sy = y + avatarHeight + 2;
        } else if (mySeat == 0 && seat == 3 || mySeat - seat == 1) { // 左侧：上家
            labelX = boardBounds[0] + 3;
            y = handBounds[1] + (handBounds[3] - avatarHeight) / 2;
            sx = labelX;
            sy = y + avatarHeight + 2;
        } else { // 顶部座位：对家
            labelX = handBounds[0] + (handBounds[2] - avatarSheetWidth / 8) / 2;
            y = boardBounds[1] + 3;
            sx = labelX + avatarSheetWidth / 8 + 3;
            sy = y + avatarHeight / 2;
        }
        // The nickname and avatar also need seatVisible, so a seat can keep its space on the board
        // yet stay blank.
        if (seat >= 0 && seatIds[seat] >= 0 && seatVisible[seat]) {
            drawPlayer(g, seat, labelX, y);
            String nickName = nickNames[seat];
            g.setColor(0);
            g.drawString(nickName, sx, sy, 0x14);
        }
    }

    // =====================================================================
    // 规则：出牌合法性
    // =====================================================================
    private final boolean canPlay(Card c) {
        // Counts the hand's cards per suit index 0 to 3. The single-card-left rules below use
        // these counts.
        int[] suitCnt = new int[] { 0, 0, 0, 0 };
        for (int i = 0; i < handCards.size(); i++)
            suitCnt[((Card) handCards.elementAt(i)).suit]++;
        // The local player is leading the trick.
        if (currentSeat == dealerSeat && dealerSeat == 0) { // 本轮第一出牌，且本家出牌
            // The first trick of the first stage may only be led with Card.PLUM_TWO. Every other
            // card is refused with a message.
            if (firstStage && round == 1) { // 第一局且第一轮
                if (c.equals(Card.PLUM_TWO))
                    return true;
                message1 = "第一局";
                message2 = "的第一轮出梅花2";
                return false;
            }
            // The last card held in a suit is always playable, even if it is a revealed special
            // card.
            if (suitCnt[1] == 1 && c.suit == 1) // 该花色只剩这一张
                return true;
            // A revealed special card (here the one checked against suit 1) cannot be led until a
            // trick led in its suit has completed, as recorded in chuFlags. The message is written
            // only when the card is refused.
            if (c.suit == 1 && c.equals(Card.RED_ACE) && liangFlags[1]) { // 判断出红A牌的条件
                if (!chuFlags[1]) {
                    message1 = "红A亮过";
                    message2 = "第一轮红桃不能出A";
                }
                return chuFlags[1];
            }
            if (c.suit == 0 && suitCnt[0] == 1) // 该花色只剩这一张
                return true;
            if (c.suit == 0 && c.equals(Card.BLACK_QUEEN) && liangFlags[0]) { // 判断出黑Q牌的条件
                if (!chuFlags[0]) {
                    message1 = "黑Q亮过";
                    message2 = "第一轮黑桃不能出Q";
                }
                return chuFlags[0];
            }
            if (c.suit == 2 && suitCnt[2] == 1) // 该花色只剩这一张
                return true;
            if (c.suit == 2 && c.equals(Card.PLUM_TEN) && liangFlags[2]) { // 判断出梅花10牌的条件
                if (!chuFlags[2]) {
                    message1 = "梅花10亮过";
                    message2 = "第一轮梅花不能出10";
                }
                return chuFlags[2];
            }
            if (c.suit == 3 && suitCnt[3] == 1) // 该花色只剩这一张
                return true;
            if (c.suit == 3 && c.equals(Card.SQUARE_JACK) && liangFlags[3]) { // 判断出方块J牌的条件
                if (!chuFlags[3]) {
                    message1 = "方块J亮过";
                    message2 = "第一轮方块不能出J";
                }
                return chuFlags[3];
            }
            return true;
        }
        Card firstCard;
        // When following, the player must follow the led suit while holding any card of it. A
        // player with none of that suit, or a trick with no led card yet, falls through to return
        // true.
        if ((firstCard = playedCards[dealerSeat]) != null && suitCnt[firstCard.suit] != 0) { // 本家有跟牌时
            if (c.suit != firstCard.suit) {
                message1 = "花色错误";
                message2 = "";
                return false;
            }
            if (suitCnt[firstCard.suit] == 1) // 该花色只剩这一张
                return true;
            // The same revealed-card restriction applies when following suit, except when it is
            // the last card of the suit.
            if (c.equals(Card.RED_ACE) && liangFlags[1]) { // 跟出红色A时
                if (!chuFlags[1]) {
                    message1 = "红A亮过";
                    message2 = "第一轮红桃不能出A";
                }
                return chuFlags[1];
            }
            if (c.equals(Card.BLACK_QUEEN) && liangFlags[0]) { // 跟出黑色Q时
                if (!chuFlags[0]) {
                    message1 = "黑Q亮过";
                    message2 = "第一轮黑桃不能出Q";
                }
                return chuFlags[0];
            }
            if (c.equals(Card.PLUM_TEN) && liangFlags[2]) { // 跟出梅花10时
                if (!chuFlags[2]) {
                    message1 = "梅花10亮过";
                    message2 = "第一轮梅花不能出10";
                }
                return chuFlags[2];
            }
            if (c.equals(Card.SQUARE_JACK) && liangFlags[3]) { // 跟出方块J时
                if (!chuFlags[3]) {
                    message1 = "方块J亮过";
                    message2 = "第一轮方块不能出J";
                }
                return chuFlags[3];
            }
            return true;
        }
        return true;
    }

    // =====================================================================
    // 分数统计
    // =====================================================================
    private final void collectScoreCards(int seat) {
        // Adds to the seat's pile every card on the table that is of suit 1 or is one of the three
        // other special cards, keeping the pile sorted. It must run before playedCards is cleared.
        for (int i = 0; i < playedCards.length; i++) {
            if (playedCards[i] != null) {
                Card c = playedCards[i];
                if (c.equals(Card.PLUM_TEN) || c.suit == 1 || c.equals(Card.SQUARE_JACK) || c.equals(Card.BLACK_QUEEN))
                    insertSorted(fenCards[seat], c);
            }
        }
    }

    // =====================================================================
    // 工具
    // =====================================================================
    private final int relativeSeat(int absSeat) {
        // Maps a server seat to a local one: the next seat (3 wraps to 0) is 1, the previous seat
        // is 3, and the rest is 2. For example, with mySeat 2, seat 3 gives 1, seat 1 gives 3 and
        // seat 0 gives 2.
        int rel = 0;
        if (absSeat == mySeat)
            rel = 0;
        else if (absSeat == 0 && mySeat == 3 || absSeat - mySeat == 1)
            rel = 1;
        else if (mySeat == 0 && absSeat == 3 || mySeat - absSeat == 1)
            rel = 3;
        else
            rel = 2;
        return rel;
    }

    /**
     * Splits on ';' into at most count slots and ignores any extra pieces. A piece without a
     * trailing ';' runs to the end. For example, "a;b;" with count 4 fills "a", "b" and "", then
     * returns with slot 3 untouched.
     */
    private final void splitCards(String s, String[] out, int count) {
        int pos = 0, idx = 0;
        for (int i = 0; i < count; i++) {
            idx = s.indexOf(';', pos);
            if (idx == -1) {
                out[i] = new String(s.substring(pos));
                return;
            }
            out[i] = new String(s.substring(pos, idx));
            pos = idx + 1;
        }
    }

    // =====================================================================
    // 亮牌消息
    // =====================================================================
    private final void onLiangPai(Message msg) {
        // Parses up to four revealed card codes. Slots left as "" are skipped below.
        String cardStr = msg.getString("cards");
        String[] cardArr = new String[] { "", "", "", "" };
        splitCards(cardStr, cardArr, 4);
        // A message with over set to 1 ends the reveal phase: play starts with a fresh chuDelay
        // countdown, and any cards in the message are not applied.
        if (msg.getInt("over") == 1) { // 亮牌阶段结束
            state = 0;
            countdown = chuDelay;
            requestRepaint(); return;
        }
        // 亮牌
        MainCanvas.playSound(0);
        int seat;
        // When the reveal is the local player's, the raised flags used for picking are cleared.
        if ((seat = relativeSeat(msg.getInt("idx"))) == 0) { // 如果是本家，清除选择
            for (int i = 0; i < handCards.size(); i++) {
                Card c = (Card) handCards.elementAt(i);
                if (c.selected)
                    c.selected = false;
            }
        }
        for (int i = 0; i < cardArr.length; i++) {
            if (!cardArr[i].equals("")) {
                Card c;
                // Marks the card's suit as revealed. Vector.indexOf compares with equals, so a
                // card already shown is not added again.
                liangFlags[(c = new Card(cardArr[i])).suit] = true;
                if (liangPai[seat].indexOf(c) < 0)
                    insertSorted(liangPai[seat], c);
            }
        }
        requestRepaint();
    }

    // =====================================================================
    // 网络交互
    // =====================================================================
    private final void sendPlayCard(Card c) {
        // The hand size is sent before any removal. The card leaves the hand only when
        // onCardPlayed receives the server's echo, but it shows at once in seat 0 and state 1
        // blocks input.
        MainCanvas.getConnection().send("102&mycount=" + handCards.size() + "&cards=" + c.getCode());
        MainCanvas.playSound(2);
        playedCards[0] = c;
        state = 1;
    }

    /**
     * Handles a played card. Until the trick completes, it only records the card and passes the
     * turn on.
     */
    private final void onCardPlayed(Message msg) {
        int absSeat = Integer.parseInt(msg.getString("idx"));
        countdown = -1;
        // A play from a seat other than the one on turn is not applied. Only countdown is set to
        // 0.
        if (relativeSeat(absSeat) != currentSeat) {
            countdown = 0;
            return;
        }
        String cardStr = msg.getString("cards");
        Card c = new Card(cardStr);
        MainCanvas.playSound(0);
        if (absSeat == mySeat) {
            // Walks backwards so that removing an element does not skip the next one. Every card
            // equal to the played card is removed.
            for (int i = handCards.size() - 1; i >= 0; i--) {
                if (handCards.elementAt(i).equals(c))
                    handCards.removeElementAt(i);
            }
            // Puts the cursor mid-hand and recentres the smaller hand. For example, 12 cards at
            // 13-pixel steps on a 176-pixel screen start at (176 - 156) / 2 = 10.
            cursorState[0] = handCards.size() / 2;
            cursorState[2] = boardBounds[0] + (boardBounds[2] - cursorState[4] * handCards.size()) / 2;
        }
        int seat = relativeSeat(absSeat);
        playedCards[seat] = c;
        countdown = chuDelay;
        // While the trick is open, the turn moves on to the next relative seat, wrapping from 3 to
        // 0.
        if (msg.getInt("isTrackEnd") == 0) {
            currentSeat = (seat + 1) % 4;
            state = 0;
            return;
        }
        Card firstCard;
        if ((firstCard = playedCards[dealerSeat]) == null) return;
        int suit = firstCard.suit;
        // The trick is complete, so its led suit counts as played. This lifts canPlay's
        // restriction on that suit's revealed card.
        chuFlags[suit] = true;
        // At stage end, the calling thread sleeps 2000 ms so the last trick stays visible. The
        // trick's winner is then worked out locally as the highest rank in the led suit, and that
        // seat gets the score cards before the table clears.
        if (msg.getString("isStageEnd").equals("1")) { // 本局结束
            MainCanvas.playSound(3);
            GameScreen.showStageResult(msg);
            requestRepaint();
            try { Thread.sleep(2000L); } catch (Exception ex) {}
            state = 3;
            Card maxCard = playedCards[dealerSeat];
            int winnerSeat = dealerSeat;
            for (int i = 0; i < playedCards.length; i++) {
                if (playedCards[i] != null && playedCards[i].suit == maxCard.suit && playedCards[i].rank > maxCard.rank) {
                    maxCard = playedCards[i];
                    winnerSeat = i;
                }
            }
            collectScoreCards(winnerSeat);
            for (int i = 0; i < playedCards.length; i++)
                playedCards[i] = null;
            requestRepaint();
            return;
        }
        requestRepaint();
        // After the pause, the server's next leader collects the trick's score cards and leads the
        // next round. Collecting must come before playedCards is cleared.
        try { Thread.sleep(2000L); } catch (Exception ex) {}
        dealerSeat = relativeSeat(Integer.parseInt(msg.getString("firstsite")));
        collectScoreCards(dealerSeat);
        round++;
        currentSeat = dealerSeat;
        for (int i = 0; i < playedCards.length; i++)
            playedCards[i] = null;
        state = 0;
        requestRepaint();
    }

    /**
     * Column within the suit's row: rank 14 takes column 0 and other ranks take rank - 1. For
     * example, suit 1 rank 14 gives 13, and suit 0 rank 2 gives 1.
     */
    private final int cardIndex(Card c) {
        int r;
        if ((r = c.rank) == 14)
            r = 0;
        else
            r--;
        return c.suit * 13 + r;
    }

    // =====================================================================
    // 卡牌索引
    // =====================================================================
    private final int displayIndex(Card c) {
        // Picks the icon column in fenImg.png: the four special cards have fixed columns 0, 13, 14
        // and 15, and every other card uses rank - 1.
        if (c == null)
            return -1;
        if (c.equals(Card.RED_ACE))
            return 0;
        if (c.equals(Card.BLACK_QUEEN))
            return 13;
        if (c.equals(Card.PLUM_TEN))
            return 15;
        if (c.equals(Card.SQUARE_JACK))
            return 14;
        return c.rank - 1;
    }

    /**
     * Picks the icon column in liangImg.png. Any card that is not special returns -1, and paint
     * skips it.
     */
    private final int specialIndex(Card c) {
        if (c == null)
            return -1;
        if (c.equals(Card.RED_ACE))
            return 0;
        if (c.equals(Card.BLACK_QUEEN))
            return 1;
        if (c.equals(Card.PLUM_TEN))
            return 3;
        if (c.equals(Card.SQUARE_JACK))
            return 2;
        return -1;
    }

    /**
     * Inserts before the first element where compare gives 0 or less, so a card equal to an
     * existing one goes in front of it. An empty list, or one where every element sorts first,
     * gets the card appended.
     */
    public final void insertSorted(Vector list, Card c) {
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (c.compare((Card) list.elementAt(i)) <= 0) {
                    list.insertElementAt(c, i);
                    return;
                }
            }
            list.addElement(c);
            return;
        }
        list.addElement(c);
    }

    // =====================================================================
    // 重连恢复
    // =====================================================================
    private final void onSync(Message msg) {
        // Rebuilds the table from a resync snapshot: seats, phase, the hand, the current trick,
        // reveals, score piles and suit flags. Afterwards the cursor layout is recomputed for the
        // actual hand size.
        clearRound();
        mySeat = msg.getInt("myTurn");
        firstStage = "1".equals(msg.getString("isFirstStage"));
        dealerSeat = relativeSeat(msg.getInt("FirstSite"));
        clientState = msg.getInt("CurClientState");
        // Client state 103 resumes reveal picking (state 2). Any other value resumes play (state
        // 0).
        state = (clientState == 103) ? 2 : 0;
        currentTurn = msg.getInt("CurwhosTurn");
        currentSeat = relativeSeat(currentTurn);
        countdown = msg.getInt("CurwhosTurnUseTime");
        // The snapshot gives the time already used, so the remaining countdown is chuDelay minus
        // it.
        countdown = chuDelay - countdown;
        int cardCount = msg.getInt("myCardsCount");
        String[] arr = new String[cardCount];
        splitCards(msg.getString("myCards"), arr, cardCount);
        for (int i = 0; i < arr.length; i++) {
            insertSorted(handCards, new Card(arr[i]));
        }
        // For example, 9 cards left gives round 5.
        round = 14 - handCards.size();
        if (msg.getInt("currTricksCount") > 0) {
            // Entries in the current trick are comma-separated, and the first ';' piece of each is
            // a card. They are placed clockwise from the leader. For example, with leader 3, entry
            // 1 goes to seat 0.
            Vector tricks = split(msg.getString("currTricks"), ',');
            for (int i = 0; i < tricks.size(); i++) {
                Vector trickCards = split((String) tricks.elementAt(i), ';');
                Card c = new Card((String) trickCards.elementAt(0));
                playedCards[(dealerSeat + i) % 4] = c;
            }
        }
        for (int i = 0; i < 4; i++) {
            // The reveal and score lists are keyed by server seat i and stored under the relative
            // seat.
            Vector liangCards = split(msg.getString("LiangPaiList" + i), ';');
            int rel = relativeSeat(i);
            for (int k = 0; k < liangCards.size(); k++) {
                Card c = new Card((String) liangCards.elementAt(k));
                insertSorted(liangPai[rel], c);
            }
        }
        for (int i = 0; i < 4; i++) {
            Vector fenList = split(msg.getString("Fen_info" + i), ',');
            int rel = relativeSeat(i);
            for (int k = 0; k < fenList.size(); k++) {
                Card c = new Card((String) fenList.elementAt(k));
                insertSorted(fenCards[rel], c);
            }
        }
        for (int i = 0; i < chuFlags.length; i++) {
            chuFlags[i] = msg.getInt("Chu_ARR" + i) == 1;
        }
        for (int i = 0; i < liangFlags.length; i++) {
            liangFlags[i] = msg.getInt("haveLiangPai" + i) == 1;
        }
        // Uses the same spacing rule as clearRound, but centres on the actual number of cards.
        cursorState[0] = handCards.size() / 2;
        cursorState[1] = handCards.size();
        cursorState[4] = boardBounds[2] / 13;
        if (cursorState[4] > cardWidth)
            cursorState[4] = cardWidth;
        cursorState[2] = boardBounds[0] + (boardBounds[2] - cursorState[4] * handCards.size()) / 2;
        requestRepaint();
    }

    /**
     * The images are static and shared, so initGame has to run again before the next paint.
     */
    public final void releaseImages() {
        cardsImage = null;
        fenImage = null;
        liangImage = null;
        liangMenuImage = null;
        enableHandImage = null;
    }
}
