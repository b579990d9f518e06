/*
 * Drives a running game canvas from Emulator through steps of play: the launch into the intro, the
 * suit offer, burying eight tiles, a rejected and an accepted play, ending the round, pause and
 * resume, and the music key. All tests share one canvas; those that play first call
 * Emulator.round, then tick or send keys up to the step they check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class CardGameCanvasTest {
    private static CardGameCanvas game;

    @BeforeClass
    public static void launch() throws InterruptedException {
        game = Emulator.start();
    }

    private static int handSize() {
        return game.handOrder().size();
    }

    /** Deals up to the first step that offers seat 0 a suit. */
    private static MahjongAi dealToOffer() {
        Emulator.round(1);
        Emulator.pivotToSeat0();
        MahjongAi round = game.gameController.roundState;
        for(int i = 0; i < 3 && round.stepCode == 1; i++)
            game.tick();
        assertEquals(10, round.stepCode);
        assertEquals(1, game.gameController.offeredSuit);
        assertEquals("\u786e\u8ba4\u82b1\u8272", game.gameController.message);
        return round;
    }

    @Test
    public void startShowsTheIntroThenRunsTheLoopAndMusic() {
        // The launch must leave the intro open with stage 0's first string, typing started, the
        // music playing and this canvas current.
        assertEquals(CardGameCanvas.STATE_INTRO, Emulator.launchState);
        assertEquals(game.stringTable[0].substring(0, 3), Emulator.launchText.substring(0, 3));
        assertTrue(Emulator.launchTyped);
        assertEquals(Player.STARTED, Emulator.launchMusic);
        assertSame(game, Emulator.current());
    }

    @Test
    public void playerAcceptsOrDeclinesTheOfferedSuit() {
        // Seat 0 holds one tile of suit 1, so accepting declares 1 and puts a single offered tile
        // of rank 2, the pivot, in seat 0's row, while seat 0 stays dealer.
        MahjongAi round = dealToOffer();
        Emulator.key(Canvas.FIRE);
        assertEquals(1, round.stepCode);
        assertEquals(1, round.honorSuit);
        assertEquals(1, game.gameController.declaredCount);
        assertEquals(1, round.discards[0].size());
        assertEquals(2, ((Tile)round.discards[0].elementAt(0)).rank);
        assertEquals(0, round.dealer);

        round = dealToOffer();
        // LEFT is not FIRE, so it declines: honorSuit returns to previousHonorSuit, here 4, and
        // nothing is declared.
        Emulator.key(Canvas.LEFT);
        assertEquals(1, round.stepCode);
        assertEquals(4, round.honorSuit);
        assertEquals(0, game.gameController.declaredCount);
    }

    @Test
    public void playerBuriesEightThenPlaysThroughTheKeys() {
        MahjongAi round = dealToOffer();
        Emulator.key(Canvas.FIRE);
        // Up to 100 ticks bring the deal to step 3, where seat 0 as dealer holds 33 tiles.
        for(int i = 0; i < 100 && round.stepCode == 1; i++)
            game.tick();
        assertEquals(3, round.stepCode);
        assertEquals(33, handSize());
        // FIRE then RIGHT eight times marks tiles 0 to 7; UP buries them, leaving 25 tiles and
        // moving to step 5.
        for(int i = 0; i < 8; i++) {
            Emulator.key(Canvas.FIRE);
            Emulator.key(Canvas.RIGHT);
        }
        Emulator.key(Canvas.UP);
        assertEquals(25, handSize());
        assertEquals(8, game.gameController.discards.size());
        assertEquals(5, round.stepCode);
        // The first tile and the honor-suit (1, 2) at the end span two groups: not a lead.
        for(int i = 0; i < 30; i++)
            Emulator.key(Canvas.LEFT);
        Emulator.key(Canvas.FIRE);
        for(int i = 0; i < 30; i++)
            Emulator.key(Canvas.RIGHT);
        // RIGHT stops at the last index, 24, however many times it is pressed.
        assertEquals(24, game.cursor);
        Emulator.key(Canvas.FIRE);
        // The refused play leaves the step and hand size unchanged and clears both marks.
        Emulator.key(Canvas.UP);
        assertEquals(5, round.stepCode);
        assertEquals(25, handSize());
        assertFalse(((Tile)game.handOrder().elementAt(0)).marked);
        assertFalse(((Tile)game.handOrder().elementAt(24)).marked);

        // With only the last tile marked, the play goes through: the tile becomes the first in
        // seat 0's row, and the cursor clamps from 24 to 23.
        Tile lead = (Tile)game.handOrder().elementAt(24);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.UP);
        assertEquals(24, handSize());
        assertSame(lead, round.discards[0].elementAt(0));
        assertEquals(23, game.cursor);
        // Seat 1 follows in the same loop step.
        assertEquals(1, round.discards[1].size());
        assertEquals(2, round.phase);
    }

    @Test
    public void lastTrickEndsTheRoundWithCoinsAndLevels() {
        // A key at step 6 with an empty hand ends the round: scoreA 130 with seat 1 dealing raises
        // levelA from 2 to 3, passes the deal to seat 2 and adds 130 to the 10 coins, so the won
        // ending opens.
        Emulator.round(6);
        MahjongAi round = game.gameController.roundState;
        round.dealer = 1;
        game.gameController.scoreA = 130;
        CardGameCanvas.coins = 10;
        Emulator.key(Canvas.FIRE);
        assertEquals(140, CardGameCanvas.coins);
        assertEquals(3, round.levelA);
        assertEquals(2, round.levelB);
        assertEquals(2, round.dealer);
        assertTrue(game.stageWon);
        assertEquals(CardGameCanvas.STATE_ENDING, CardGameCanvas.gameState);
        assertNotNull(game.storyView);
    }

    @Test
    public void nextTrickStartsAfterAKey() {
        Emulator.round(6);
        // One tile in seat 0's suit group makes handOrder non-empty, so the key clears the rows
        // and restarts at step 4; the check then sees step 5.
        game.gameController.players[0].suits[0].addElement(new Tile(0, 3));
        game.gameController.roundState.discards[2].addElement(new Tile(0, 4));
        Emulator.key(Canvas.FIRE);
        assertEquals(5, game.gameController.roundState.stepCode);
        assertEquals(0, game.gameController.roundState.discards[2].size());
        assertEquals(27, CardGameCanvas.gameState);
    }

    @Test
    public void pauseStopsTheLoopAndMusicAndShowResumes() throws InterruptedException {
        Emulator.round(1);
        CardRound round = game.gameController;
        int start = round.tickCount;
        game.showNotify();
        // Emulator.await checks that the loop is ticking before the pause.
        assertTrue(Emulator.await(() -> round.tickCount > start));
        SK_MIDlet.instance.pauseApp();
        // After a 200 ms settle the tick count must hold for 400 ms and the player must drop to
        // PREFETCHED; showNotify must restart both.
        Thread.sleep(200);
        int ticks = round.tickCount;
        Thread.sleep(400);
        assertEquals(ticks, round.tickCount);
        assertEquals(Player.PREFETCHED, game.sound.player.getState());
        game.showNotify();
        assertTrue(Emulator.await(() -> round.tickCount > ticks));
        assertEquals(Player.STARTED, game.sound.player.getState());
        game.hideNotify();
    }

    @Test
    public void starKeyTogglesTheMusic() {
        Emulator.round(3);
        game.sound.play();
        // The star key is handled on the next tick whatever the step, flipping soundToggle and the
        // player's state each time.
        game.keyPressed(Canvas.KEY_STAR);
        game.tick();
        assertFalse(game.soundToggle);
        assertEquals(Player.PREFETCHED, game.sound.player.getState());
        game.keyPressed(Canvas.KEY_STAR);
        game.tick();
        assertTrue(game.soundToggle);
        assertEquals(Player.STARTED, game.sound.player.getState());
    }
}
