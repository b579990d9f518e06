/*
 * Runs the game on this canvas with its own loop thread. Every 100 ms a tick handles the last
 * pressed key, advances the card round while gameState is 27, and then repaints. Keys go to the
 * story view while one is open; otherwise they go to the round's current stepCode: 10 accepts or
 * declines the offered suit, 6 clears a finished trick, and 3 and 5 move the cursor, mark tiles,
 * and bury or play them. Clearing the last trick calls endRound, which scores the round and opens
 * the won or lost ending from the per-stage tables.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: runs the round (gameState 27) and the stage stories, and draws both.
 */
public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * gameState 25 shows the intro story and 26 the ending story; tick and handleKey treat 27 as
     * the running round.
     */
    public static final int STATE_INTRO = 25;
    public static final int STATE_ENDING = 26;

    public static int screenWidth;
    public static int screenHeight;
    public static Font smallFont;
    /**
     * openStory moves this between 25 and 26, and the round only steps while it is 27.
     */
    public static int gameState = STATE_INTRO;
    /**
     * Kept across rounds: endRound adds the round's scoreA after scoring, and ResultScreen shows
     * the total.
     */
    public static int coins = 0;
    public static int stageIndex = 0;
    public static int storyOffset = 0;

    // Per stage: the first intro string and the offset of its last; the same for the won
    // ending (wonStart, wonLastOffset) and the lost one (lostStart, lostLastOffset).
    public static int[] introStart = { 0, 7 };
    public static int[] introLastOffset = { 2, 1 };
    public static int[] wonStart = { 3, 9 };
    public static int[] wonLastOffset = { 1, 1 };
    public static int[] lostStart = { 5, 11 };
    public static int[] lostLastOffset = { 1, 1 };

    public static Image[] sideSprites = new Image[2];

    /**
     * Written by keyPressed and read and cleared by tick, so only one press is kept between ticks;
     * a second press before the next tick replaces the first.
     */
    private static int pressedKey = 0;

    /**
     * Indexed by rank minus 2, so ranks 2 to 16 map onto these 15 labels: rank 14 gives "A", and
     * ranks 15 and 16 give the two suit-4 labels.
     */
    private static final String[] RANKS = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "\u5c0f", "\u5927" };
    /**
     * One color per suit 0 to 4, used for a tile's rank label and its pip.
     */
    private static final int[] SUIT_COLORS = { 0x000000, 0xd00000, 0x006000, 0x0000c0, 0x800080 };

    public TypewriterText storyView;
    public String[] stringTable;
    public Image mainSprite;
    public Image centerSprite;
    public boolean spritesLoaded = false;
    public CardRound gameController;
    public boolean soundToggle = true;
    public MusicPlayer sound = new MusicPlayer();
    /**
     * Set by endRound when levelA changed during the round; it picks the won or lost ending, and
     * loadStage moves on a stage only when it is true.
     */
    public boolean stageWon;
    /**
     * Index into handOrder() of the highlighted tile during steps 3 and 5; it is clamped after
     * each bury or play.
     */
    public int cursor = 0;

    /**
     * run loops only while this field still refers to the running thread, so setting it to null
     * stops the loop after the current sleep.
     */
    private Thread thread;

    public CardGameCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        PlayerHand[] hands = new PlayerHand[4];
        for(int i = 0; i < 4; i++)
            hands[i] = new PlayerHand(i);
        // PlayerHand makes seats 1 to 3 computer seats, so seat 0 is the only hand driven by keys;
        // it also starts as dealer.
        gameController = new CardRound(hands, new TileWall());
        gameController.roundState.dealer = 0;
        addCommand(new Command("\u9000\u51fa", Command.EXIT, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if(c.getCommandType() == Command.EXIT)
            SK_MIDlet.shutdown();
    }

    public static void clearKeys() {
        pressedKey = 0;
    }

    protected void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    /**
     * Does nothing while a thread is set, so repeated showNotify calls never start a second loop.
     */
    public void startThread() {
        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void hideNotify() {
        // Clearing the field ends run's loop; soundToggle is left unchanged, so showNotify
        // restarts the music only if it was on.
        thread = null;
        sound.stop();
    }

    public void showNotify() {
        startThread();
        if(soundToggle)
            sound.play();
    }

    public void run() {
        while(thread == Thread.currentThread()) {
            tick();
            repaint();
            try {
                // About ten ticks a second, each tick running at most one round step.
                Thread.sleep(100);
            } catch(InterruptedException e) {
            }
        }
    }

    /** One loop step: acts on the pressed key, then runs the round while gameState is 27. */
    public synchronized void tick() {
        // Read once, so at most one key is handled per tick, and it is handled before the round
        // steps.
        int key = pressedKey;
        if(key != 0) {
            clearKeys();
            handleKey(key);
        }
        if(gameState == 27) {
            // A round left at step 12 is set back to 0 before step() runs again.
            if(gameController.roundState.stepCode == 12)
                gameController.roundState.stepCode = 0;
            gameController.step();
        }
    }

    private void handleKey(int key) {
        // The star key toggles music in every state, even while a story is open or the round is
        // mid-step.
        if(key == KEY_STAR) {
            soundToggle = !soundToggle;
            if(soundToggle)
                sound.play();
            else
                sound.stop();
            return;
        }
        // While a story is open, every other key goes to it: the intro advances, and the ending
        // passes stageWon to update.
        if(storyView != null) {
            if(gameState == STATE_INTRO)
                storyView.advance();
            else if(gameState == STATE_ENDING)
                storyView.update(stageWon);
            return;
        }
        if(gameState != 27)
            return;
        MahjongAi round = gameController.roundState;
        int action = getGameAction(key);
        // At the suit offer, FIRE accepts: seat 0's count of the offered suit becomes
        // declaredCount, that suit becomes the honor suit, all discard rows are cleared, and seat
        // 0's row shows that many offered tiles. Any other key restores previousHonorSuit. Either
        // way the round resumes at step 1.
        if(round.stepCode == 10) {
            if(action == FIRE) {
                gameController.declaredCount = gameController.suitCounts[0][gameController.offeredSuit];
                round.honorSuit = gameController.offeredSuit;
                for(int k = 0; k < 4; k++)
                    round.discards[k].removeAllElements();
                for(int k = 0; k < gameController.declaredCount; k++)
                    round.discards[0].addElement(offeredTile());
                // On the first deal, accepting also makes seat 0 the dealer.
                if(gameController.firstDeal)
                    round.dealer = 0;
            } else
                round.honorSuit = gameController.previousHonorSuit;
            round.stepCode = 1;
        } else if(round.stepCode == 6) {
            for(int k = 0; k < 4; k++)
                round.discards[k].removeAllElements();
            if(handOrder().size() > 0)
                round.stepCode = 4;
            else
                endRound();
        } else if(round.stepCode == 3 || round.stepCode == 5) {
            Vector order = handOrder();
            if(action == LEFT && cursor > 0)
                cursor--;
            else if(action == RIGHT && cursor < order.size() - 1)
                cursor++;
            else if(action == FIRE && cursor < order.size())
                gameController.setSelected(cursor, !((Tile)order.elementAt(cursor)).marked);
            else if(action == UP) {
                if(round.stepCode == 3)
                    gameController.bury();
                else
                    round.evaluateDiscard(gameController.players[0]);
                // The hand can shrink after UP, so the cursor is clamped to the new last index,
                // and to 0 for an empty hand; for example, cursor 24 in a 25-tile hand becomes 23
                // after one tile is played.
                cursor = Math.max(0, Math.min(cursor, handOrder().size() - 1));
            }
        }
    }

    /** A tile of the suit offered to player 0: a pivot tile, or a small tile for suit 4. */
    private Tile offeredTile() {
        // For example, offered suit 1 with pivotTile 2 gives tile (1, 2); suit 4 always gives rank
        // 15.
        return gameController.offeredSuit == 4 ? new Tile(4, 15) : new Tile(gameController.offeredSuit, gameController.roundState.pivotTile);
    }

    private void endRound() {
        // levelA is read before addScore and applyResult, so any change shows the stage was won;
        // coins then grow by scoreA as it stands after both calls.
        int level = gameController.roundState.levelA;
        gameController.addScore();
        gameController.applyResult();
        coins += gameController.scoreA;
        stageWon = gameController.roundState.levelA != level;
        openStory(stageWon ? wonStart[stageIndex] : lostStart[stageIndex], STATE_ENDING);
    }

    /** The stage's intro: shown at start and after a ResultScreen. */
    public synchronized void startIntro() {
        openStory(introStart[stageIndex], STATE_INTRO);
    }

    /**
     * Reloads the sprites, resets storyOffset, and lays the first string out in white inside the
     * framed box that paint draws at the bottom, with sideSprites[0] drawn to its left; gameState
     * is set only after the view exists.
     */
    private void openStory(int first, int state) {
        loadSprites();
        storyOffset = 0;
        storyView = new TypewriterText(screenWidth, screenHeight, this, true);
        // stringTable must already be loaded; GameLauncher sets it before the first startIntro.
        storyView.layout(44, screenHeight - 59, screenWidth - 58, 50, smallFont, stringTable[first], 0xffffff, null);
        mainSprite = sideSprites[0];
        gameState = state;
    }

    /**
     * On an IOException, spritesLoaded keeps its old value and any image loaded before the failure
     * stays set; paint skips a null mainSprite.
     */
    public void loadSprites() {
        try {
            sideSprites[0] = Image.createImage("/side0.png");
            sideSprites[1] = Image.createImage("/side1.png");
            centerSprite = Image.createImage("/center.png");
            spritesLoaded = true;
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The images must be loaded again before they can be drawn; openStory does this on its first
     * line.
     */
    public void releaseResources() {
        sideSprites[0] = null;
        sideSprites[1] = null;
        centerSprite = null;
        mainSprite = null;
        spritesLoaded = false;
    }

    /**
     * Needs an open view; once storyView is null, keys go back to the round.
     */
    public void disposeStoryView() {
        storyView.clearRows();
        storyView = null;
    }

    /** Sets up the next stage: a won stage moves on, and the round starts over. */
    public void loadStage() {
        // With two stages, won stages go 0, 1, 0 and so on, while a lost stage is replayed.
        if(stageWon)
            stageIndex = (stageIndex + 1) % introStart.length;
        gameController.reset();
        gameController.roundState.adjustPivot();
    }

    /** Player 0's tiles in setSelected's order: while dealing, the dealt list. */
    public Vector handOrder() {
        // After collectTiles the dealt list is empty, so the hand is rebuilt from the suit groups:
        // every non-honor group in order, then the honor group last. For example, with honorSuit 1
        // the groups come 0, 2, 3, 4 and then 1. A new Vector is built on each call.
        PlayerHand hand = gameController.players[0];
        if(hand.tiles.size() > 0)
            return hand.tiles;
        Vector v = new Vector();
        int honor = gameController.roundState.honorSuit;
        for(int pass = 0; pass < 2; pass++)
            for(int g = 0; g < 5; g++)
                if(g != honor && pass == 0 || g == honor && pass == 1)
                    for(int i = 0; i < hand.suits[g].size(); i++)
                        v.addElement(hand.suits[g].elementAt(i));
        return v;
    }

    /**
     * The text is drawn four times, offset one pixel left, right, up and down, in the outline
     * color, then once in the fill color on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    protected synchronized void paint(Graphics g) {
        int w = screenWidth, h = screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x006633);
        g.fillRect(0, 0, w, h);
        g.setFont(smallFont);
        int fh = smallFont.getHeight();
        MahjongAi round = gameController.roundState;
        // Levels index RANKS from 2, so level 14 shows "A"; a level outside 2 to 16 would index
        // outside the table.
        drawOutlinedText(g, "A " + RANKS[round.levelA - 2] + "\u7ea7 " + gameController.scoreA + "\u5206  B " + RANKS[round.levelB - 2] + "\u7ea7 " + gameController.scoreB + "\u5206", 2, 1, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        drawOutlinedText(g, "\u4e3b", 2, fh + 2, Graphics.TOP | Graphics.LEFT, 0xffff00, 0);
        int x = 4 + smallFont.stringWidth("\u4e3b");
        // An honor suit 0 to 3 is shown as a tile of that suit at the pivot rank; otherwise only
        // the pivot rank's label is drawn.
        if(round.honorSuit < 4)
            drawTile(g, new Tile(round.honorSuit, round.pivotTile), x, fh + 1, false);
        else
            drawOutlinedText(g, RANKS[round.pivotTile - 2], x, fh + 2, Graphics.TOP | Graphics.LEFT, 0xffff00, 0);
        // The table sits between the two text lines and the hand row, 40 pixels above the bottom:
        // seat 2's row at the top, seats 3 and 1 centered in the left and right halves midway
        // down, and seat 0's row 20 pixels above the hand.
        int top = 2 * fh + 6, hand = h - 40;
        drawRow(g, round.discards[2], w / 2, top, w - 8);
        drawRow(g, round.discards[3], w / 4, (top + hand) / 2 - 8, w / 2 - 6);
        drawRow(g, round.discards[1], 3 * w / 4, (top + hand) / 2 - 8, w / 2 - 6);
        drawRow(g, round.discards[0], w / 2, hand - 20, w - 8);
        Vector order = handOrder();
        // Tiles step 10 pixels, so a screen 176 wide fits (176 - 6) / 10 = 17 per row; further
        // rows sit 19 pixels lower, and marked tiles are raised 4 pixels.
        int n = order.size(), perRow = (w - 6) / 10;
        boolean choosing = round.stepCode == 3 || round.stepCode == 5;
        for(int i = 0; i < n; i++) {
            Tile t = (Tile)order.elementAt(i);
            int tx = 2 + (i % perRow) * 10, ty = hand + (i / perRow) * 19 - (t.marked ? 4 : 0);
            drawTile(g, t, tx, ty, choosing && i == cursor && gameState == 27);
        }
        // During the offer step, a black box shows the round's message beside the offered tile.
        if(gameState == 27 && round.stepCode == 10) {
            g.setColor(0x000000);
            g.fillRect(w / 2 - 50, h / 2 - 14, 100, 26);
            drawOutlinedText(g, gameController.message, w / 2 - 46, h / 2 - 10, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
            drawTile(g, offeredTile(), w / 2 + 30, h / 2 - 12, false);
        }
        // Read once into a local, so the view painted is the same one checked for null even if
        // storyView is cleared meanwhile.
        TypewriterText view = storyView;
        if(view != null) {
            g.setColor(0x000000);
            g.fillRect(0, h - 62, w, 62);
            g.setColor(0xffffff);
            g.drawRect(42, h - 61, w - 52, 56);
            Image face = mainSprite;
            if(face != null)
                g.drawImage(face, 2, h - 59, Graphics.TOP | Graphics.LEFT);
            view.paint(g);
        }
    }

    private void drawRow(Graphics g, Vector tiles, int centerX, int y, int maxWidth) {
        int n = tiles.size();
        if(n == 0)
            return;
        // Tiles overlap when the row would pass maxWidth: the step fits maxWidth - 12 over the n -
        // 1 gaps, capped at 10. For example, maxWidth 168 with 25 tiles gives (168 - 12) / 24 = 6,
        // and the row is centered on its full width, (n - 1) * step + 12.
        int stepX = n > 1 ? Math.min(10, (maxWidth - 12) / (n - 1)) : 10;
        int x = centerX - ((n - 1) * stepX + 12) / 2;
        for(int i = 0; i < n; i++)
            drawTile(g, (Tile)tiles.elementAt(i), x + i * stepX, y, false);
    }

    /**
     * Draws a white 12 x 17 tile with the rank at its top left and a pip chosen by suit below it;
     * the current tile gets an orange double border.
     */
    private void drawTile(Graphics g, Tile t, int x, int y, boolean current) {
        g.setColor(0xffffff);
        g.fillRect(x, y, 12, 17);
        g.setColor(current ? 0xff8000 : 0x404040);
        g.drawRect(x, y, 11, 16);
        if(current)
            g.drawRect(x + 1, y + 1, 9, 14);
        int color = SUIT_COLORS[t.suit];
        g.setColor(color);
        g.drawString(RANKS[t.rank - 2], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        int my = y + 11;
        if(t.suit == 0) {
            g.fillTriangle(x + 4, my + 4, x + 6, my, x + 8, my + 4);
        } else if(t.suit == 1) {
            g.fillArc(x + 4, my, 4, 4, 0, 360);
        } else if(t.suit == 2) {
            g.fillRect(x + 4, my, 4, 4);
        } else if(t.suit == 3) {
            g.fillTriangle(x + 6, my, x + 4, my + 2, x + 8, my + 2);
            g.fillTriangle(x + 6, my + 4, x + 4, my + 2, x + 8, my + 2);
        } else {
            g.drawRect(x + 3, my, 5, 3);
        }
    }
}
