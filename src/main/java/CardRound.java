/*
 * Runs one round of a four-seat tile game as a state machine keyed on roundState.stepCode,
 * advanced by repeated calls to step(). The wall is shuffled, then dealt four tiles per deal step,
 * while suitCounts tracks pivot-rank and rank-15/16 tiles per seat to settle the honor suit and,
 * on the first deal, the dealer. The eight leftover wall tiles then go to the dealer, and every
 * hand is keyed by updateKeys, ordered by sortTiles and split into suit groups by collectTiles.
 * The dealer buries eight marked tiles into discards and turns are played, with points going to
 * scoreA or scoreB by partner pair. applyResult turns one pair's score into level changes and the
 * next dealer, and reset clears the per-round state.
 */
import java.util.Vector;

public final class CardRound {
    /**
     * Per seat, columns 0 to 3 count pivot-rank tiles by suit, column 4 counts rank-15 tiles and
     * column 5 counts rank-16 tiles.
     */
    public int[][] suitCounts;
    public MahjongAi roundState;
    public PlayerHand[] players;
    /**
     * Suit slot of the latest offer to player 0; both the constructor and reset start it at 4.
     */
    public int offeredSuit;
    /**
     * Highest pivot count claimed so far; an offer or a takeover by another seat must beat it.
     */
    public int declaredCount;
    /**
     * Stays true until the first bury completes, and a takeover during the deal moves the dealer
     * only while it is true.
     */
    public boolean firstDeal;
    public TileWall deck;
    /**
     * Tiles buried by the dealer; calcScore bases its result on them.
     */
    public Vector discards;
    /**
     * One flag per suit slot 0 to 4, set when that slot is offered to player 0.
     */
    public boolean[] offeredSuits;
    /**
     * Points for seats 0 and 2; scoreB holds points for seats 1 and 3.
     */
    public int scoreA;
    public int scoreB;
    public int step;
    /**
     * Counts step() calls while dealing; deal steps happen only on even values.
     */
    public int tickCount;
    public int previousHonorSuit;
    /**
     * Static, so the last applied score and side and the pending level flags outlive the round
     * object and are not cleared by reset.
     */
    public static int appliedScore = 0;
    public static int appliedSide = 0;
    public static boolean pendingA = false;
    public static boolean pendingB = false;
    public String message;

    	/**
    	 * roundState.stepCode: 0 shuffles, 1 deals, 2 buries, 4 plays a turn,
    	 * and 7 scores and moves to 6. Code 10 is set when player 0 gets a suit offer. Other codes
    	 * do nothing here.
    	 */
    	public void step() {
    		// Shuffles and returns, so dealing begins on the next call.
    		if(roundState.stepCode == 0) { 
    			   deck.shuffle();
                   roundState.stepCode = 1;
                   return;
                }
            if(roundState.stepCode == 1) {
                // Steps 0 to 24 each deal four tiles, with seat i taking wall index step * 4 + i,
                // so wall indices 0 to 99 are used; for example, step 3 gives seat 2 index 14.
                if(step < 25 && tickCount % 2 == 0) { 
                		for(int i = 0; i < 4; i++){           	   
                			Tile tile = (Tile)deck.tiles.elementAt(step * 4 + i);
                			// Hands receive copies, so the wall keeps its own tile objects.
                			players[i].tiles.addElement(tile.copy());
                			if(tile.rank == roundState.pivotTile) {
                				suitCounts[i][tile.suit]++;
                			}
                			else if(tile.rank == 15) {
                				suitCounts[i][4]++;
                			}
                			else if(tile.rank == 16){
                				suitCounts[i][5]++;
                			}
                			if(i == 0) {
                				boolean found = false;
                				// Any suit whose count passes declaredCount is offered, and a later suit
                				// in the loop overrides an earlier one. Slot 4 needs exactly two
                				// face-15 tiles and an honor suit other than 4.
                				for(int j = 0; j < 6; j++) {
                					// Column 5, the rank-16 count, matches neither branch and so
                					// never produces an offer. Pivot counts must strictly exceed
                					// declaredCount, while slot 4 needs a count of exactly 2 that
                					// is at least declaredCount, so it can qualify only while
                					// declaredCount is 2 or less.
                					if(j < 4 && suitCounts[i][j] > declaredCount) {
                						message = "\u786e\u8ba4\u82b1\u8272";
                						offeredSuit = j;
                						offeredSuits[j] = true;
                						previousHonorSuit = roundState.honorSuit;
                						roundState.honorSuit = j;
                						found = true;
                					}
                					else if(j == 4 && suitCounts[i][j] >= declaredCount && suitCounts[i][j] == 2 && roundState.honorSuit != 4) {
                						message = "\u786e\u8ba4\u82b1\u8272";
                						offeredSuit = 4;
                						offeredSuits[4] = true;
                						previousHonorSuit = roundState.honorSuit;
                						roundState.honorSuit = 4;
                						found = true;
                					}
                				}
                				if(found) {
                					roundState.stepCode = 10;
                					// previousHonorSuit holds the honor suit from before the offer, so on
                					// the final deal step the offer's change is undone.
                					if(step == 24)
                						roundState.honorSuit = previousHonorSuit;
                				}
                			}
                			else {
                				// Only the first suit in order 0 to 3 that qualifies is applied,
                				// because the break ends the scan. The test fires only on a step
                				// where this seat has just received a pivot tile.
                				for(int j = 0; j < 4; j++) {
                					// Another player who beats declaredCount with a pivot tile takes the
                					// honor suit. Every pile is cleared, declaredCount becomes its count,
                					// and its pile is refilled with that many copies of the tile.
                					if(i != 0 && tile.rank == roundState.pivotTile && suitCounts[i][j] > declaredCount) {
                						declaredCount = suitCounts[i][j];
                						roundState.honorSuit = j;
                						// Seat 0 is dealt first in each step, so this can replace
                						// a code 10 set moments earlier by an offer and keep the
                						// deal running.
                						roundState.stepCode = 1;
                						for(int k = 0; k < 4; k++)
                							roundState.discards[k].removeAllElements();
                						// With declaredCount 2, the claiming seat's pile gets two
                						// copies of the pivot tile just dealt.
                						for(int k = 0; k < declaredCount; k++)
                							roundState.discards[i].addElement(tile.copy());
                						if(firstDeal)
                							roundState.dealer = i;
                						break;
                					}
                				}
                			}
                		}
                		// Player 0's hand is rekeyed and resorted after every deal step, so its
                		// order follows the honor suit as it changes.
                		updateKeys(0);
                		sortTiles(players[0].tiles);
                		step++;
                	}
                	// Counted on every call in code 1, including the odd ticks that deal nothing.
                	tickCount++;
                	// After the last deal step the piles are cleared and the remaining 8 tiles go
                	// to the dealer. Each hand is then keyed, sorted and split into
                	// groups.
                	if(step == 25) {
                		for(int i = 0; i < 4; i++)      	   
                			roundState.discards[i].removeAllElements();
                		// Runs after the piles are emptied, so the dealer's hand grows from 25 to
                		// 33 tiles before keys and groups are built.
                		dealDiscards();
                		for(int i = 0; i < 4; i++) {
                			updateKeys(i);
                			sortTiles(players[i].tiles);
                			System.out.println("rrrrrrrrr" + i);
                			System.out.println("ppppppppppp" + i);
                			// Must follow updateKeys and sortTiles, since it reads the ordered
                			// hand.tiles and empties it into the suit groups.
                			collectTiles(players[i]);
                		}
                		// A computer dealer buries at code 2, while player 0 waits at code 3.
                		if(roundState.dealer != 0)
                			roundState.stepCode = 2;
                		else if(roundState.dealer == 0) {
                			roundState.stepCode = 3;
                		}
                	}
            } 
            else {
            		// Code 2 repeats on each call until discardSelected finds exactly eight marked
            		// tiles and moves to code 4.
            		if(roundState.stepCode == 2)
            			bury();
            		   else {
            		   		if(roundState.stepCode == 4) {
            		   			// Seat 0 switches to code 5 instead of playing here; other seats
            		   			// play through roundState.playTurn.
            		   			if(roundState.seat == 0)
	            		   			roundState.stepCode = 5;
            		   			else
            		   				roundState.playTurn();
            		   			
            		   			// Checked after the turn, so a turn that brings phase to 4 goes to
            		   			// scoring on the next call.
            		   			if(roundState.phase == 4)
            		   				roundState.stepCode = 7;
            		   		}    		
            		else if(roundState.stepCode == 7) {
	            		// Per-trick counters are cleared before the points are credited.
	            		roundState.singleCount = 0;
	            		roundState.pairCount = 0;
	            		roundState.requiredCount = 0;
	            		for(int i = 0; i < 11; i++)
	            			roundState.sequenceCounts[i] = 0;           
	            			// Seats 0 and 2 score into scoreA and seats 1 and 3 into scoreB; any
	            			// other bestSeat credits nothing.
	            			if(roundState.bestSeat == 0 || roundState.bestSeat == 2)
	            				scoreA += roundState.points;
	            				else if(roundState.bestSeat == 1 || roundState.bestSeat == 3)
	            					scoreB += roundState.points;
	            				roundState.phase = 0;
	            				// The best seat leads next, phase and points start again from 0,
	            				// and code 6 ends this branch.
	            				roundState.seat = roundState.bestSeat;
	            				roundState.points = 0;
	            				roundState.stepCode = 6;
            					}
            			}
            		}
    	}
    
    /**
     * roundState must exist and discards must be a Vector before reset() runs, since reset writes
     * roundState fields and empties discards.
     */
    public CardRound(PlayerHand[] hands, TileWall wall) {
        discards = null;
        firstDeal = true;
        scoreA = 0;
        scoreB = 0;
        step = 0;
        declaredCount = 0;
        tickCount = 0;
        offeredSuit = 4;
        previousHonorSuit = 0;
        suitCounts = new int[4][6];
        offeredSuits = new boolean[5];
        message = null;
        players = hands;
        deck = wall;
        discards = new Vector();
        roundState = new MahjongAi(hands);
        reset();
    }
    
    public void addScore() {
    	// Credits the buried-tile score from calcScore to the pair holding bestSeat, splitting
    	// seats into pairs the same way as the scoring step.
    	int temp = calcScore();
        if(roundState.bestSeat == 0 || roundState.bestSeat == 2)
            scoreA += temp;
        else
        if(roundState.bestSeat == 1 || roundState.bestSeat == 3)
            scoreB += temp;
    }

    public void applyResult() {
        int score = 0;
        int side = 0;
        // side 0 means the dealer is seat 1 or 3, using scoreA. side 1 means seat 0 or 2,
        // using scoreB. appliedSide records which applied.
        if(roundState.dealer != 0 && roundState.dealer != 2) {
            side = 0;
            score = scoreA;
            appliedScore = scoreA;
            appliedSide = 0;
        } else
        if(roundState.dealer != 1 && roundState.dealer != 3) {
            side = 1;
            score = scoreB;
            appliedScore = scoreB;
            appliedSide = 1;
        }
        // Low scores raise the other side's level: 0 by 3, under 40 by 2, 40 to 79 by 1, and the
        // deal passes to the partner seat. From 80 to 119 no level changes and the deal passes to
        // the next seat. A negative score matches no band and changes neither.
        if(score == 0) {
            if(side == 0) {
                roundState.levelB += 3;
                pendingB = true;
            } else
            if(side == 1) {
                roundState.levelA += 3;
                pendingA = true;
            }
            // (dealer + 2) % 4 passes the deal to the partner seat, so dealer 3 becomes 1.
            roundState.dealer = (roundState.dealer + 2) % 4;
        } else
       if(score > 0 && score < 40) {
            if(side == 0) {
                roundState.levelB += 2;
                pendingB = true;
            } else
            if(side == 1) {
                roundState.levelA += 2;
                pendingA = true;
            }
            roundState.dealer = (roundState.dealer + 2) % 4;
        } else
        if(score >= 40 && score < 80) {
            if(side == 0) {
                roundState.levelB++;
                pendingB = true;
            } else
            if(side == 1) {
                roundState.levelA++;
                pendingA = true;
            }
            roundState.dealer = (roundState.dealer + 2) % 4;
        } else
        if(score >= 80 && score < 120) {
            // (dealer + 1) % 4 passes the deal to the next seat, so dealer 3 becomes 0.
            roundState.dealer = (roundState.dealer + 1) % 4;
        } else
        if(score >= 120){
        	// From 120 up, the opposite level from the lower bands rises by one per full 40
        	// above 80. For example, 200 gives (200 - 80) / 40 = 3.
        	int numberOfDoubleBasis = (score-80)/40;
            if(side == 0) {
                roundState.levelA += numberOfDoubleBasis;
                pendingA = true;
            } else
            if(side == 1) {
                roundState.levelB += numberOfDoubleBasis;
                pendingB = true;
            }
            roundState.dealer = (roundState.dealer + 1) % 4;
        }
        // Levels wrap past 15 by subtracting 14, so 16 becomes 2.
        if(roundState.levelB > 15)
            roundState.levelB -= 14;
        if(roundState.levelA > 15)
            roundState.levelA -= 14;
    }

    /**
     * A base of 10 gives 20 for meldType 0 and 40 for type 1. Type 2 with runLength 3 gives 20 *
     * 2^3 = 160. Any other type scores 0.
     */
    private int calcScore() {
        int temp = MahjongAi.scoreTiles(discards);
        int score = 0;
        if(roundState.meldType == 0)
            score = temp * 2;
        else
        if(roundState.meldType == 1)
            score = temp * 2 * 2;
        else
        if(roundState.meldType == 2) {
            score = temp * 2;
            // Each unit of runLength doubles the score once more.
            for(int i = 0; i < roundState.runLength; i++)
                score *= 2;
        }
        return score;
    }

    public void collectTiles(PlayerHand hand) {
        // The size is read first, and the loop reads hand.tiles after hand.clear(), so this relies
        // on clear leaving that vector in place; hand.tiles is emptied only after every tile is
        // grouped.
        int count = hand.tiles.size();
        hand.clear();
        for(int i = 0; i < count; i++) {
            Tile t = (Tile)hand.tiles.elementAt(i);
            // Plain tiles go to their own suit group and count at column rank - 2; for example,
            // rank 5 of suit 1 adds to counts[1][3].
            if(t.suit != 4 && t.rank != roundState.pivotTile) {
            	hand.suits[t.suit].addElement(t);
                hand.counts[t.suit][t.rank- 2]++;
            } else
            if(t.suit == 4) {
            	// Suit-4 tiles join the honor suit group and count in column 18 for rank 15 and
            	// column 19 for rank 16; tiles of other ranks are grouped but not counted.
            	hand.suits[roundState.honorSuit].addElement(t);
                if(t.rank == 15) 
                	 hand.counts[roundState.honorSuit][18]++;
            	else if(t.rank == 16) 
            	{
            		hand.counts[roundState.honorSuit][19]++;
            	}
            } else
            if(t.rank == roundState.pivotTile) {
            	// Pivot tiles also join the honor group. The honor suit's own pivot counts in
            	// column 17 and others in 13 + suit, so with honor suit 0 a suit-2 pivot adds to
            	// counts[0][15].
            	hand.suits[roundState.honorSuit].addElement(t);
                if(t.suit != roundState.honorSuit)
                    hand.counts[roundState.honorSuit][13 + t.suit]++;
                else
                    hand.counts[roundState.honorSuit][17]++;
            } 
        }
        hand.tiles.removeAllElements();
    }

    public void bury() {
        // A computer dealer has selectDiscard called first; a human dealer relies on marks made
        // through setSelected.
        if(players[roundState.dealer].computer)
            roundState.selectDiscard();
        discardSelected();
    }
    
   

    private static int countSelected(Vector v[]) {
        int r = 0;
        // Covers all five suit groups, so marks anywhere in the dealer's hand count toward the
        // eight.
        for(int i = 0; i < 5; i++) {
            int size = v[i].size();
            for(int j = 0; j < size; j++) {
                Tile t = (Tile)v[i].elementAt(j);
                if(t.marked)
                    r++;
            }
        }
        return r;
    }
    
    private void discardSelected() {
        Vector v[] = players[roundState.dealer].suits;
        // Only an exact selection of 8 tiles is stepCode. Any other count leaves the hand
        // untouched.
        if(countSelected(v) == 8) {
            for(int i = 0; i < 5; i++) {
                int size = v[i].size();
                // Walks each group from the end so removeElementAt does not shift tiles still to
                // be checked.
                for(int j = size - 1; j >= 0; j--) {
                    Tile t = (Tile)v[i].elementAt(j);
                    if(t.marked) {
                        // uncountTile runs while the tile's group index i is known, before the
                        // tile leaves the group.
                        roundState.uncountTile(t, i, roundState.dealer);
                        discards.addElement(t);
                        v[i].removeElementAt(j);
                        roundState.seat = roundState.dealer;
                        roundState.stepCode = 4;
                        // After the first bury firstDeal stays false, so later deals no longer
                        // move the dealer on a takeover.
                        if(firstDeal)
                            firstDeal = false;
                    }
                }
            }
        }
    }

    private void dealDiscards() {
        // Indices 100 to 107 are the eight wall tiles left after 25 steps of four, so the wall
        // needs at least 108 tiles.
        for(int i = 100; i < 108; i++) {
            Tile tile = (Tile)deck.tiles.elementAt(i);
            players[roundState.dealer].tiles.addElement(tile.copy());
        }
    }

    public void setSelected(int nth, boolean value) {
        // nth counts player 0's tiles in display order: groups other than the honor suit in order
        // 0 to 4 on the first pass, then the honor group. With honor suit 1 and three tiles in
        // group 0, nth 3 marks the first tile of the next non-empty group after group 0, skipping
        // group 1. An nth past the end marks nothing.
        int idx = 0;
        for(int pass = 0; pass < 2; pass++) {
            for(int g = 0; g < 5; g++) {
                Vector v = players[0].suits[g];
                if(g != roundState.honorSuit && pass == 0 || g == roundState.honorSuit && pass == 1) {
                    for(int i = 0; i < v.size(); i++) {
                        if(nth == idx) {
                            Tile t = (Tile)v.elementAt(i);
                            t.marked = value;
                        }
                        idx++;
                    }
                }
            }
        }
    }

    /**
     * Honor suit and offered suit return to 4. The static applied score and side and the pending
     * flags are kept.
     */
    public void reset() {
        // Dealer, levels, firstDeal, tickCount and pivotTile are left as they are and carry over
        // to the next round.
        roundState.honorSuit = 4;
        step = 0;
        offeredSuit = 4;
        declaredCount = 0;
        scoreA = 0;
        scoreB = 0;
        discards.removeAllElements();
        roundState.meldType = 0;
        roundState.score = 0;
        roundState.suit = 0;
        roundState.runLength = 0;
        roundState.seat = 0;
        roundState.phase = 0;
        roundState.bestScore = 0;
        roundState.bestSeat = 0;
        roundState.points = 0;
        roundState.singleCount = 0;
        roundState.pairCount = 0;
        roundState.requiredCount = 0;
        for(int i = 0; i < 5; i++)
            offeredSuits[i] = false;
        for(int i = 0; i < 11; i++)
            roundState.sequenceCounts[i] = 0;
        for(int i = 0; i < 4; i++)      
            roundState.discards[i].removeAllElements();
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 6; j++)
                suitCounts[i][j] = 0;
        }

    }

    public void updateKeys(int i) {
        // Sets special to 1 for honor-suit, pivot-rank and suit-4 tiles and to 0 for the rest.
        // index orders them: rank for plain tiles, 20 + rank for the honor suit, 40 + rank for
        // off-suit pivots and 60 + rank for the honor-suit pivot. Suit-4 ranks 15 and 16 get 80
        // and 100. With pivot 5, an off-suit 5 gets 45 and the honor-suit 5 gets 65.
        int size = players[i].tiles.size();
        for(int j = 0; j < size; j++) {
            Tile tile = (Tile)players[i].tiles.elementAt(j);
            if(tile.suit == roundState.honorSuit && tile.suit != 4) {
                tile.special = 1;
                if(tile.rank == roundState.pivotTile)
                    tile.index = 60 + tile.rank;
                else
                    tile.index = 20 + tile.rank;
            } else
            if(tile.suit != roundState.honorSuit && tile.suit != 4) {
                if(tile.rank == roundState.pivotTile) {
                    tile.special = 1;
                    tile.index = 40 + tile.rank;
                } else {
                    tile.special = 0;
                    tile.index = tile.rank;
                }
            } else
            if(tile.suit == 4) {
                tile.special = 1;
                // A suit-4 tile of any other rank keeps whatever index it already had.
                if(tile.rank == 15)  
                    tile.index = 80;
                else  
                if(tile.rank == 16)
                    tile.index = 100;
            }
        }

    }

    
    public void sortTiles(Vector tiles) {
        // Bubble sort by adjacent swaps puts special 0 tiles before special 1. Plain tiles are
        // ordered by suit then index, and special tiles by index then suit. Equal tiles are never
        // swapped, so their order is kept.
        int size = tiles.size();
        for(int i = size - 1; i > 0; i--) {
            for(int j = 0; j < i; j++) {
                Tile t1 = (Tile)tiles.elementAt(j);
                Tile t2 = (Tile)tiles.elementAt(j + 1);
                if(t1.special > t2.special || t1.special == t2.special && (t1.special == 0 ? t1.suit > t2.suit || t1.suit == t2.suit && t1.index > t2.index : t1.special == 1 && (t1.index > t2.index || t1.index == t2.index && t1.suit > t2.suit)))
                    moveElement(tiles, j);
            }

        }
    }

    private static void moveElement(Vector vector, int i) {
        // Swaps positions i and i + 1 by removing the element and inserting it one place later.
        Object obj = vector.elementAt(i);
        vector.removeElementAt(i);
        vector.insertElementAt(obj, i + 1);
    }
   
}
