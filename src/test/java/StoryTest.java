/*
 * Drives the canvas's story sequences in the shared headless emulator. Each test rigs an empty
 * round through Emulator.round, then presses FIRE with Emulator.key, which sends the key and runs
 * one loop step. The intro test pages a stage intro until play resumes. The ending helper finishes
 * a round, pages its ending and waits for the result screen, and the two ending tests check the
 * stage and level changes after a win or a loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest {
    /**
     * Launched once for the class, so canvas and static state carry over between tests.
     */
    private static CardGameCanvas game;

    @BeforeClass
    public static void launch() throws InterruptedException {
        game = Emulator.start();
    }

    @Test
    public void introPagesThroughTheStageToTheRound() {
        // Step code 0 and state 27 give startIntro a quiet round to leave and return to.
        Emulator.round(0);
        CardGameCanvas.stageIndex = 0;
        game.startIntro();
        assertSame(CardGameCanvas.sideSprites[0], game.mainSprite);
        assertTrue(game.spritesLoaded);
        boolean sawSide = false, sawCenter = false;
        // The 30-press cap makes a stuck intro fail the state check instead of hanging.
        for(int i = 0; i < 30 && CardGameCanvas.gameState != 27; i++) {
            Emulator.key(Canvas.FIRE);
            // Offset 1 should show side sprite 1, and offset 2 the center sprite.
            sawSide |= CardGameCanvas.storyOffset == 1 && game.mainSprite == CardGameCanvas.sideSprites[1];
            sawCenter |= CardGameCanvas.storyOffset == 2 && game.mainSprite == game.centerSprite && game.mainSprite != null;
        }
        assertEquals(27, CardGameCanvas.gameState);
        assertEquals(CardGameCanvas.introLastOffset[0], CardGameCanvas.storyOffset);
        assertTrue(sawSide);
        assertTrue(sawCenter);
        assertNull(game.storyView);
        assertFalse(game.spritesLoaded);
        // The round starts in the same loop step.
        assertEquals(1, game.gameController.roundState.stepCode);
    }

    /** Ends a round that side A wins or loses, then pages through the ending. */
    private static ResultScreen ending(int scoreA, int stage) throws InterruptedException {
        Displayable before = Emulator.current();
        // Step code 6 lets a single FIRE press end the round, as the state check after it shows.
        Emulator.round(6);
        CardGameCanvas.stageIndex = stage;
        game.gameController.roundState.dealer = 1;
        // Any positive scoreA selects the stage's won text, and zero selects the lost text.
        game.gameController.scoreA = scoreA;
        Emulator.key(Canvas.FIRE);
        assertEquals(CardGameCanvas.STATE_ENDING, CardGameCanvas.gameState);
        String first = game.storyView.rows[0];
        for(int i = 0; i < 30 && game.storyView != null; i++)
            Emulator.key(Canvas.FIRE);
        assertNull(game.storyView);
        assertEquals(12, game.gameController.roundState.stepCode);
        assertTrue(game.spritesLoaded);
        // Waits for a display that is neither the earlier one nor the canvas; the cast below fails
        // if it is not a ResultScreen.
        Emulator.await(() -> Emulator.current() != before && Emulator.current() != game);
        Displayable screen = Emulator.current();
        assertEquals(CardGameCanvas.coins, ((ResultScreen)screen).coins);
        // Only a three-character prefix of the first row is compared.
        assertEquals(first.substring(0, 3), game.stringTable[scoreA > 0 ? CardGameCanvas.wonStart[stage] : CardGameCanvas.lostStart[stage]].substring(0, 3));
        return (ResultScreen)screen;
    }

    @Test
    public void wonEndingMovesToTheNextStageAndItsIntro() throws InterruptedException {
        // Winning at stage 1 should wrap stageIndex to 0 and raise side A's level from 2 to 5.
        ResultScreen screen = ending(200, 1);
        assertTrue(game.stageWon);
        assertEquals(0, CardGameCanvas.stageIndex);
        assertEquals(5, game.gameController.roundState.levelA);
        // applyResult made seat 2 the dealer: the pivot follows side A's level.
        assertEquals(5, game.gameController.roundState.pivotTile);
        screen.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Emulator.await(() -> Emulator.current() == game));
        assertEquals(CardGameCanvas.STATE_INTRO, CardGameCanvas.gameState);
        // Stops the loop so the intro's first row can be read while it is steady.
        game.hideNotify();
        assertEquals(game.stringTable[CardGameCanvas.introStart[0]].substring(0, 3), game.storyView.rows[0].substring(0, 3));
    }

    @Test
    public void lostEndingKeepsTheStage() throws InterruptedException {
        // Losing at stage 0 keeps the stage and raises side B's level from 2 to 5.
        ending(0, 0);
        assertFalse(game.stageWon);
        assertEquals(0, CardGameCanvas.stageIndex);
        assertEquals(5, game.gameController.roundState.levelB);
    }
}
