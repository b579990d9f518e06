/*
 * Tests CardRound and its round state without a display. They cover a full round played by the
 * test loop, how applyResult moves levels and the deal by score band, how collectTiles and
 * sortTiles place tiles, the eight-tile bury, and how evaluateDiscard and computer turns in
 * playTurn judge a play against the lead. setUp builds four fresh hands over a new wall, with seat
 * 0 dealing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class CardRoundTest {
    private PlayerHand[] hands;
    private CardRound round;
    private MahjongAi ai;

    @Before
    public void setUp() {
        hands = new PlayerHand[4];
        for(int i = 0; i < 4; i++)
            hands[i] = new PlayerHand(i);
        round = new CardRound(hands, new TileWall());
        ai = round.roundState;
        ai.dealer = 0;
    }

    /**
     * Counts only the suit groups, so it is zero until collectTiles has split the dealt list.
     */
    private static int size(PlayerHand hand) {
        int n = 0;
        for(int i = 0; i < 5; i++)
            n += hand.suits[i].size();
        return n;
    }

    /** Deals the given tiles to the seat and splits them as the round does after the deal. */
    private void give(int seat, Tile[] tiles) {
        for(int i = 0; i < tiles.length; i++)
            hands[seat].tiles.addElement(tiles[i]);
        round.updateKeys(seat);
        round.sortTiles(hands[seat].tiles);
        round.collectTiles(hands[seat]);
    }

    /** Two tiles of each rank in the suit. */
    private static Tile[] pairs(int suit, int[] ranks) {
        Tile[] tiles = new Tile[2 * ranks.length];
        for(int i = 0; i < tiles.length; i++)
            tiles[i] = new Tile(suit, ranks[i / 2]);
        return tiles;
    }

    @Test
    public void aRoundDealsBuriesAndPlaysEveryTileAndPoint() {
        // The loop plays the canvas's part. Step 10 always declines, step 3 marks and buries the
        // first eight tiles, step 5 lets playTurn play, and step 6 clears the trick, stopping once
        // seat 0's hand is empty. The guard caps the loop at 100000 steps.
        int played = 0;
        boolean buried = false;
        for(int guard = 0; guard < 100000; guard++) {
            int code = ai.stepCode;
            if(code == 10) {
                ai.honorSuit = round.previousHonorSuit;
                ai.stepCode = 1;
            } else if(code == 2 || code == 3) {
                int dealer = ai.dealer;
                // Before the bury the dealer holds 33 tiles and each other seat 25, which accounts
                // for all 108 tiles; at step 2, round.step buries for the dealer itself.
                for(int i = 0; i < 4; i++)
                    assertEquals(i == dealer ? 33 : 25, size(hands[i]));
                if(code == 3) {
                    for(int i = 0; i < 8; i++)
                        round.setSelected(i, true);
                    round.bury();
                } else
                    round.step();
                assertEquals(4, ai.stepCode);
                assertEquals(25, size(hands[dealer]));
                assertEquals(8, round.discards.size());
                buried = true;
            } else if(code == 5) {
                ai.playTurn();
            } else if(code == 6) {
                for(int k = 0; k < 4; k++) {
                    played += ai.discards[k].size();
                    ai.discards[k].removeAllElements();
                }
                if(size(hands[0]) == 0)
                    break;
                ai.stepCode = 4;
            } else
                round.step();
        }
        assertTrue(buried);
        // Four seats of 25 tiles give 100 played tiles, the 108 less the 8 buried; both scores
        // plus the points in the buried tiles must total 200.
        assertEquals(100, played);
        for(int i = 0; i < 4; i++)
            assertEquals(0, size(hands[i]));
        assertEquals(200, round.scoreA + round.scoreB + MahjongAi.scoreTiles(round.discards));
    }

    @Test
    public void applyResultMovesLevelsByBandAndWraps() {
        // Side B deals: side A's points decide.
        int[][] bands = { // scoreA, levelB rise, levelA rise, next dealer
            { 0, 3, 0, 3 }, { 30, 2, 0, 3 }, { 60, 1, 0, 3 }, { 100, 0, 0, 2 }, { 200, 0, 3, 2 } };
        // Each band resets both levels to 5 with seat 1 dealing. For example, scoreA 60 raises
        // levelB by 1 and moves the deal to seat 3, while 100 or more moves it to seat 2.
        for(int i = 0; i < bands.length; i++) {
            ai.levelA = 5;
            ai.levelB = 5;
            ai.dealer = 1;
            round.scoreA = bands[i][0];
            round.applyResult();
            assertEquals("levelB at " + bands[i][0], 5 + bands[i][1], ai.levelB);
            assertEquals("levelA at " + bands[i][0], 5 + bands[i][2], ai.levelA);
            assertEquals(bands[i][3], ai.dealer);
        }
        // Side A deals: side B's points raise side A's level, and 16 wraps to 2.
        ai.levelA = 14;
        // With seat 2 dealing and scoreB 10, levelA goes from 14 to 2, the deal moves to seat 0
        // and appliedSide becomes 1.
        ai.dealer = 2;
        round.scoreB = 10;
        round.applyResult();
        assertEquals(2, ai.levelA);
        assertEquals(0, ai.dealer);
        assertEquals(1, CardRound.appliedSide);
    }

    @Test
    public void collectTilesFillsGroupsAndSlots() {
        // With honor suit 1 and pivot 2, the suit-4 tiles and every pivot-rank tile join the honor
        // group, so group 1 holds 5 tiles and group 2 none. In counts, a plain tile sits at rank -
        // 2 (7 gives 5, 9 gives 7), and the four special tiles take slots 15, 17, 18 and 19.
        ai.honorSuit = 1;
        ai.pivotTile = 2;
        Tile plain = new Tile(0, 7), small = new Tile(4, 15), big = new Tile(4, 16);
        Tile offPivot = new Tile(2, 2), honorPivot = new Tile(1, 2), honorPlain = new Tile(1, 9);
        hands[0].tiles.addElement(plain);
        hands[0].tiles.addElement(small);
        hands[0].tiles.addElement(big);
        hands[0].tiles.addElement(offPivot);
        hands[0].tiles.addElement(honorPivot);
        hands[0].tiles.addElement(honorPlain);
        round.collectTiles(hands[0]);
        assertEquals(0, hands[0].tiles.size());
        assertEquals(1, hands[0].suits[0].size());
        assertEquals(5, hands[0].suits[1].size());
        assertEquals(0, hands[0].suits[2].size());
        int[] honor = hands[0].counts[1];
        assertEquals(1, hands[0].counts[0][5]);
        assertEquals(1, honor[7]);
        assertEquals(1, honor[15]);
        assertEquals(1, honor[17]);
        assertEquals(1, honor[18]);
        assertEquals(1, honor[19]);
    }

    @Test
    public void sortTilesPutsPlainBySuitThenHonorBands() {
        ai.honorSuit = 1;
        ai.pivotTile = 2;
        Vector tiles = hands[0].tiles;
        // Expected order: plain tiles by suit then rank, then honor-suit plain tiles, off-suit
        // pivots, the honor pivot and the two suit-4 tiles; the input is a fixed shuffle of this
        // list.
        Tile[] expected = { new Tile(0, 4), new Tile(0, 9), new Tile(3, 3), new Tile(1, 5), new Tile(1, 14),
            new Tile(0, 2), new Tile(3, 2), new Tile(1, 2), new Tile(4, 15), new Tile(4, 16) };
        int[] shuffled = { 9, 7, 3, 0, 8, 5, 2, 6, 4, 1 };
        for(int i = 0; i < shuffled.length; i++)
            tiles.addElement(expected[shuffled[i]]);
        round.updateKeys(0);
        round.sortTiles(tiles);
        for(int i = 0; i < expected.length; i++)
            assertSame("position " + i, expected[i], tiles.elementAt(i));
    }

    @Test
    public void buryTakesExactlyEightSelected() {
        Tile[] tiles = new Tile[10];
        for(int i = 0; i < 10; i++)
            tiles[i] = new Tile(i % 4, 3 + i);
        give(0, tiles);
        ai.stepCode = 3;
        // Seven marks are refused: the step stays at 3 and no tile moves. Adding an eighth moves
        // all eight to discards, leaves 2 tiles, sets step 4 with seat 0 to lead, and ends
        // firstDeal.
        for(int i = 0; i < 7; i++)
            round.setSelected(i, true);
        round.bury();
        assertEquals(3, ai.stepCode);
        assertEquals(10, size(hands[0]));
        assertEquals(0, round.discards.size());
        round.setSelected(7, true);
        round.bury();
        assertEquals(4, ai.stepCode);
        assertEquals(2, size(hands[0]));
        assertEquals(8, round.discards.size());
        assertEquals(0, ai.seat);
        assertFalse(round.firstDeal);
    }

    @Test
    public void evaluateDiscardFollowsTheLedSuit() {
        give(0, new Tile[] { new Tile(0, 5), new Tile(2, 7) });
        // Seat 3 led a single 9 of suit 0; seat 0 plays second.
        ai.phase = 1;
        ai.seat = 0;
        ai.meldType = 0;
        ai.suit = 0;
        ai.score = 1;
        ai.bestScore = 9;
        ai.bestSeat = 3;
        // Marking the suit-2 tile while holding the led suit 0 is refused and the mark cleared.
        // The 5 of suit 0 is then accepted: seat 1 plays next, seat 3 keeps the lead since 5 is
        // below 9, and points becomes 5.
        round.setSelected(1, true);
        ai.evaluateDiscard(hands[0]);
        assertEquals(2, size(hands[0]));
        assertEquals(1, ai.phase);
        assertFalse(((Tile)hands[0].suits[2].elementAt(0)).marked);
        round.setSelected(0, true);
        ai.evaluateDiscard(hands[0]);
        assertEquals(1, size(hands[0]));
        assertEquals(2, ai.phase);
        assertEquals(1, ai.seat);
        assertEquals(5, ((Tile)ai.discards[0].elementAt(0)).rank);
        assertEquals(3, ai.bestSeat);
        assertEquals(5, ai.points);
    }

    @Test
    public void evaluateDiscardTakesALowerMatchingRunWithoutTheLead() {
        give(0, new Tile[] { new Tile(0, 3), new Tile(0, 3), new Tile(0, 4), new Tile(0, 4), new Tile(0, 6) });
        // Seat 3 led 8899 of suit 0; seat 0 must follow with its lower run.
        ai.phase = 1;
        ai.seat = 0;
        ai.meldType = 2;
        ai.suit = 0;
        ai.score = 4;
        ai.runLength = 2;
        ai.bestScore = 8;
        ai.bestSeat = 3;
        // Seat 0's only run of two pairs in the led suit is 33 44, lower than the lead's 8899, so
        // it must play the run and seat 3 keeps the lead.
        for(int i = 0; i < 4; i++)
            round.setSelected(i, true);
        ai.evaluateDiscard(hands[0]);
        assertEquals(1, size(hands[0]));
        assertEquals(3, ai.bestSeat);
    }

    @Test
    public void aMixedLeadFallsBackToItsBeatablePairAtThatPairsValue() {
        give(0, pairs(0, new int[] { 3, 4, 9 }));
        give(1, pairs(0, new int[] { 6 }));
        give(2, pairs(0, new int[] { 10 }));
        ai.seat = 0;
        // Seat 0 leads 33 44 99, a run plus a separate pair. Only the pair of 9s lands in its row,
        // and seat 1's pair of 6s cannot beat it, so seat 0 keeps the lead.
        for(int i = 0; i < 6; i++)
            round.setSelected(i, true);
        ai.evaluateDiscard(hands[0]);
        assertEquals(2, ai.discards[0].size());
        assertEquals(9, ((Tile)ai.discards[0].elementAt(0)).rank);
        // Seat 1's pair of 6s is lower than the 9s.
        ai.playTurn();
        assertEquals(2, ai.discards[1].size());
        assertEquals(0, ai.bestSeat);
    }

    @Test
    public void aComputerHonorRunLeadHoldsAgainstALowerRun() {
        ai.honorSuit = 1;
        give(1, pairs(1, new int[] { 5, 6 }));
        give(2, pairs(1, new int[] { 3, 4 }));
        ai.seat = 1;
        // Seat 1 leads its honor run 5566 and seat 2 follows with the lower 3344, so the lead
        // stays with seat 1.
        ai.playTurn();
        assertEquals(4, ai.discards[1].size());
        ai.playTurn();
        assertEquals(4, ai.discards[2].size());
        assertEquals(1, ai.bestSeat);
    }

    @Test
    public void aComputerShortOfTheLedRunPlaysShorterRunsAndPairsToItsCount() {
        int[][] hands1 = { { 3, 4, 7, 8, 12 }, { 3, 4, 8, 12 } };
        for(int h = 0; h < hands1.length; h++) {
            // clear empties groups and counts between cases. Neither hand holds a three-pair run
            // in suit 0, yet each must still play six tiles to match the count led.
            hands[1].clear();
            give(1, pairs(0, hands1[h]));
            // Seat 0 led a run of three pairs of suit 0.
            ai.phase = 1;
            ai.seat = 1;
            ai.meldType = 2;
            ai.suit = 0;
            ai.score = 6;
            ai.runLength = 3;
            ai.bestScore = 9;
            ai.bestSeat = 0;
            ai.playTurn();
            assertEquals("hand " + h, 6, ai.discards[1].size());
        }
    }
}
