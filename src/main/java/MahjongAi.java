/*
 * Chooses and checks plays for four seats in rounds made of a lead (phase 0) and three responses
 * (phases 1 to 3). Tiles are reduced to 20-slot tallies in the layout built by tallyHand. Helper
 * scans pick singles, pairs or runs of consecutive pairs from those tallies, often reading the
 * other seats' tallies to see whether a play can be topped. playTurn chooses tiles for the seat in
 * turn, and evaluateDiscard checks tiles already marked in a hand; both mark Tile objects and pass
 * the hand to finishPlay, which records, scores and removes the tiles and advances seat and phase.
 * The lead's shape (meldType, suit, score, runLength, requiredCount and the single, pair and run
 * counts) and the winning play so far (bestScore, bestSeat) are shared fields that a phase-0 play
 * must set before phases 1 to 3 read them.
 */
import java.util.Vector;

public final class MahjongAi {

	/**
	 * Shape of the current lead: 0 a single tile, 1 a pair, 2 a run of consecutive pairs, 3 a
	 * mixed set of singles, pairs and runs. It is set by the phase-0 play, and each following
	 * phase branches on it.
	 */
	public int meldType = 0;
	/**
	 * Number of tiles in the lead, which each follower must match. For a run lead it is twice
	 * runLength, and for a mixed lead it is all tiles of all parts.
	 */
	public int score = 0;
	/**
	 * Tally row of the lead. evaluateDiscard maps a lead of Tile.special tiles to honorSuit rather
	 * than to the tile's own suit.
	 */
	public int suit = 0;
	/**
	 * Pairs in a run lead. For a mixed lead built by tryMeldsOnSuits it holds the length of the
	 * longest run found there.
	 */
	public int runLength = 0;
	/**
	 * Seat whose turn it is. finishPlay moves it on by one modulo 4, and markTriplet and
	 * markSequence always mark tiles in players[seat].
	 */
	public int seat = 0;
	/**
	 * Position in the round: 0 leads and 1 to 3 follow. finishPlay increments it without wrapping,
	 * so once it reaches 4 playTurn returns without playing.
	 */
	public int phase = 0;
	/**
	 * Strength of the winning play so far, on the tileIndex scale (evaluateDiscard also stores
	 * Tile.index, which markTriplet matches against that scale). A follower takes the lead only by
	 * exceeding it.
	 */
	public int bestScore = 0;
	/**
	 * Seat that holds bestScore. Followers compare it with seat + 2 (the opposite seat) and with
	 * seat + 1 and seat + 3 (the neighbours) to choose how to play.
	 */
	public int bestSeat = 0;
	/**
	 * Running total of scoreTiles over every play passed to finishPlay.
	 */
	public int points = 0;
	/**
	 * Set to 4 by finishPlay after each play.
	 */
	public int stepCode = 0;
	/**
	 * This field and discardCount are both reset to zero by finishPlay after each play.
	 */
	public int drawCount = 0;
	public int discardCount = 0;
	/**
	 * Loose singles in a mixed lead. tryMeldsOnSuits adds to it and countTileKinds sets it, and
	 * classifyHand and the meldType 3 branches read it.
	 */
	public int singleCount = 0;
	/**
	 * Loose pairs in a mixed lead, meaning pairs that are not part of any run.
	 */
	public int pairCount = 0;
	/**
	 * sequenceCounts[i] counts runs of i + 2 pairs in the lead, so index 10 stands for a run of 12
	 * pairs. Followers of a mixed lead replay runs from this table, longest first. It is only ever
	 * added to, so the methods that fill it expect it to start at zero.
	 */
	public int[] sequenceCounts = new int[11];
	/**
	 * Total pairs in a mixed lead, pairs inside runs included. A follower owes at least this many
	 * pairs when its hand holds them.
	 */
	public int requiredCount = 0;
	/**
	 * Seat read by adjustPivot, selectDiscard and tryShortSuitMelds. It starts at -1, and the
	 * latter two index players with it, so it must hold a seat from 0 to 3 before they run.
	 */
	public int dealer = -1;
	/**
	 * Candidate pivot ranks for seats 0 and 2 (levelA) and seats 1 and 3 (levelB), copied into
	 * pivotTile by adjustPivot.
	 */
	public int levelA = 2;
	public int levelB = 2;
	/**
	 * Rank taken out of the ordinary tally slots. Tiles of this rank are tallied in slots 13 to
	 * 17, and run searches step over its empty ordinary slot, pivotTile - 2.
	 */
	public int pivotTile = 2;
	/**
	 * Row whose tally also holds suit-4 tiles and pivot-rank tiles. Searches usually try it after
	 * the ordinary rows, and tileIndex rates all its slots above every ordinary row. With the
	 * default 4 it is the suit-4 row itself.
	 */
	public int honorSuit = 4;
	/**
	 * Per seat, the tiles of that seat's latest finished play. finishPlay replaces the vector
	 * rather than appending to it.
	 */
	public Vector[] discards = new Vector[4];
	/**
	 * Hands indexed by seat. Every seat loop here runs from 0 to 3, so the array needs four
	 * entries.
	 */
	public PlayerHand[] players;

	/**
	 * Stores the caller's array itself, not a copy, so later changes to those hands are seen here.
	 * Each seat's discard vector starts empty.
	 */
	public MahjongAi(PlayerHand[] hands) {
		this.players = hands;
		for (int i = 0; i < 4; i++)
			discards[i] = new Vector();
	}

	/**
	 * Seats 0 and 2 share levelA, seats 1 and 3 share levelB.
	 */
	public final void adjustPivot() {
		// With dealer still -1 neither branch runs, and pivotTile keeps its previous value.
		// Example: dealer 3 sets pivotTile to levelB.
		if (dealer == 0 || dealer == 2) {
			pivotTile = levelA;
		} else if (dealer == 1 || dealer == 3) {
			pivotTile = levelB;
		}
	}

	/**
	 * Marks up to eight tiles of dealer's hand, shortest suits first, and stops as soon as
	 * eight are counted. Fewer are marked when the hand has fewer, and suit 4 is never marked.
	 */
	public final void selectDiscard() {
		// Marks are set directly on dealer's Tile objects and are not cleared first, so any
		// earlier marks stay and are not counted toward the eight.
		Vector[] suits = players[dealer].suits;
		// Each entry is {size, suit index}, so the suits can be visited from fewest tiles to most.
		Vector v = new Vector();
		for (int j = 0; j < 5; j++) {
			int tmp[] = { suits[j].size(), j };
			v.addElement(tmp);
		}
		// Bubble sort with a strict comparison, so suits of equal size keep their index order.
		// Example: sizes 3, 1, 4, 1, 0 for suits 0 to 4 sort to suits 4, 1, 3, 0, 2.
		for (int i = 4; i > 0; i--)
			for (int m = 0; m < i; m++)
				if (((int[]) v.elementAt(m))[0] > ((int[]) v.elementAt(m + 1))[0]) {
					int tmp[] = (int[]) v.elementAt(m);
					v.removeElementAt(m);
					v.insertElementAt(tmp, m + 1);
				}
		// cards counts the marks made across all passes, and the method ends as soon as it reaches
		// eight.
		int cards = 0;
		// Pass k = 0 covers the ordinary suits, k = 1 covers the honorSuit row, and k = 2 marks
		// whole suits in size order as a last resort. Suit 4 is skipped in every pass.
		for (int k = 0; k < 3; k++) {
			for (int l = 0; l < 5; l++) {
				int tmp[] = (int[]) v.elementAt(l);
				if ((tmp[1] != 4 && tmp[1] != honorSuit && k == 0)
						|| (tmp[1] != 4 && tmp[1] == honorSuit && k == 1)) {
					Vector cardPile = suits[tmp[1]];
					int num = cardPile.size();
					// Within one suit, h orders the choices. h = 0 takes lone tiles below rank 13
					// other than ranks 5 and 10, h = 1 takes lone 5s, h = 2 takes pairs, and h = 3
					// takes lone 10s and lone 13s, the 13s only when slot 12 (rank 14) is not a
					// pair. counts[row][rank - 2] is the tile's own tally slot.
					for (int h = 0; h < 4; h++) {
						for (int i = 0; i < num; i++) {
							Tile card = (Tile) cardPile.elementAt(i);
							if ((h == 0
									&& card.rank != 5
									&& card.rank != 10
									&& card.rank < 13
									&& players[dealer].counts[tmp[1]][card.rank - 2] == 1)
									|| (h == 1
											&& card.rank == 5 && 
											players[dealer].counts[tmp[1]][card.rank - 2] == 1)) {
								card.marked = true;
								cards++;
							} else if (h == 2 && card.rank != 10
									&& card.rank < 13) {
								if (players[dealer].counts[tmp[1]][card.rank - 1] != 2
										&& players[dealer].counts[tmp[1]][card.rank - 2] == 2) {
									card.marked = true;
									cards++;
								} else if (players[dealer].counts[tmp[1]][card.rank - 1] == 2
										&& players[dealer].counts[tmp[1]][card.rank - 2] == 2) {
									i++;
								} else if (players[dealer].counts[tmp[1]][card.rank] == 2
										&& players[dealer].counts[tmp[1]][card.rank - 2] == 2
										&& card.rank + 1 == pivotTile) {
									i += 2;
								}
							} else if (h == 3
									&& players[dealer].counts[tmp[1]][card.rank - 2] == 1
									&& ((card.rank == 13 && players[dealer].counts[tmp[1]][12] != 2) || 
											card.rank == 10)) {
								card.marked = true;
								cards++;
							}
							// Checked after every tile, so cards stops at exactly eight.
							if (cards == 8)
								return;
						}
					}
				} else if (k == 2 && tmp[1] != 4) {
					Vector cardPile = suits[tmp[1]];
					int num = cardPile.size();
					for (int i = 0; i < num; i++) {
						Tile card = (Tile) cardPile.elementAt(i);
						card.marked = true;
						cards++;
						if (cards == 8)
							return;
					}
				}
			}
		}
	}

	/**
	 * Unmarks every tile in all five vectors of hand. Used before marking a different selection
	 * and at the end of evaluateDiscard.
	 */
	private static void clearMarks(PlayerHand hand) {
		for (int j = 0; j < 5; j++) {
			int num = hand.suits[j].size();
			for (int i = 0; i < num; i++) {
				Tile tmp = (Tile) hand.suits[j].elementAt(i);
				tmp.marked = false;
			}
		}
	}

	/**
	 * Builds a 20-slot count of the given tiles. An ordinary tile goes to slot rank - 2, so ranks
	 * 2 to 14 fill slots 0 to 12. A pivot-rank tile goes to slot 13 + suit, or to 17 when its suit
	 * is honorSuit. Suit-4 tiles of rank 15 and 16 go to slots 18 and 19, and other suit-4 tiles
	 * are not counted. Example: with pivotTile 7, a rank-7 tile of suit 1 lands in slot 14 and
	 * slot 5 stays empty. Slots 3, 8 and 11 hold ranks 5, 10 and 13, the tiles scoreTiles rewards.
	 */
	private int[] tallyHand(Vector cards) {
		int[] tally = new int[20];
		int num = cards.size();
		for (int i = 0; i < num; i++) {
			Tile tmp = (Tile) cards.elementAt(i);
			if (tmp.suit == 4 || tmp.rank == pivotTile) {
				if (tmp.suit == 4) {
					if (tmp.rank == 15) {
						tally[18]++;
					} else if (tmp.rank == 16) {
						tally[19]++;
					}
				} else if (tmp.rank == pivotTile) {
					if (tmp.suit == honorSuit) {
						tally[17]++;
					} else {
						tally[13 + tmp.suit]++;
					}
				}
				continue;
			} else {
				tally[tmp.rank - 2]++;
			}
		}
		return tally;
	}

	/**
	 * Counts slots holding exactly 2. A slot with three or more tiles does not count as a pair.
	 */
	private static int countPairs(int[] tiles) {
		int count = 0;
		for (int i = 0; i < 20; i++)
			if (tiles[i] == 2)
				count++;
		return count;
	}

	/**
	 * Clears the first single at or after idx. Callers pass the slot they just found, so that slot
	 * is the one cleared. Nothing changes when there is no single at or after idx.
	 */
	private static void removeSingle(int[] tiles, int idx) {
		for (int i = idx; i < 20; i++)
			if (tiles[i] == 1) {
				tiles[i]--;
				break;
			}
	}

	/**
	 * Pair version of removeSingle: takes two from the first slot at or after idx that holds
	 * exactly 2.
	 */
	private static void removePair(int[] tiles, int idx) {
		for (int i = idx; i < 20; i++)
			if (tiles[i] == 2) {
				tiles[i] -= 2;
				break;
			}
	}

	/**
	 * Takes n pairs off the tally from idx upward, matching a run that findSequenceStart reported
	 * by its lowest slot. Non-pair slots are passed over rather than ending the scan, and slots 13
	 * to 16 count as one step: the first pair found there counts once and the scan jumps past the
	 * group. Example: pairs at 2, 3 and 7 with idx 2 and n 2 remove slots 2 and 3.
	 */
	private static void removePairs(int[] tiles, int idx, int n) {
		int found = 0;
		for (int j = idx; j < 20; j++) {
			if (j >= 13 && j <= 16) {
				if (tiles[j] == 2) {
					j = 16;
					found++;
					tiles[16] -= 2;
					if (n == found) {
						break;
					}
				}
				continue;
			}
			if (j >= 13 && j <= 16) {
				continue;
			}
			if (tiles[j] == 2) {
				found++;
				tiles[j] -= 2;
				if (n == found) {
					break;
				}
			}
		}
	}

	/**
	 * Highest slot holding any tile, or -1 for an empty tally. The callers use it as the highest
	 * tile a seat holds in a row.
	 */
	private static int lastNonZero(int[] tiles) {
		for (int i = 19; i >= 0; i--)
			if (tiles[i] > 0)
				return i;
		return -1;
	}

	/**
	 * This scan and the three after it return the highest or lowest slot holding exactly 1
	 * (single) or exactly 2 (pair), or -1 when there is none.
	 */
	private static int lastSingle(int[] tiles) {
		for (int i = 19; i >= 0; i--)
			if (tiles[i] == 1)
				return i;
		return -1;
	}

	private static int firstSingle(int[] tiles) {
		for (int i = 0; i < 20; i++)
			if (tiles[i] == 1)
				return i;
		return -1;
	}

	private static int lastPair(int[] tiles) {
		for (int i = 19; i >= 0; i--)
			if (tiles[i] == 2)
				return i;
		return -1;
	}

	private static int firstPair(int[] tiles) {
		for (int i = 0; i < 20; i++)
			if (tiles[i] == 2)
				return i;
		return -1;
	}

	/**
	 * Finds the highest run of runLen consecutive pairs and returns its lowest slot, or -1.
	 * Scanning down from slot 19, a pair can open a run when the slot below it is a pair, when it
	 * sits just above the empty pivot slot with a pair two below, or through the special slots
	 * handled below. The run is then counted downward. Example: pairs at slots 5, 6 and 7 with
	 * runLen 2 open at 7 and return 6.
	 */
	private static int findSequenceStart(int[] tiles, int pivot, int runLen) {
		int found = 0;
		boolean highPair = false;
		// highPair is set when any pivot-rank slot from 13 to 16 holds a pair. Those four slots
		// act together as one step of a run.
		for (int j = 13; j <= 16; j++) {
			if (tiles[j] == 2) {
				highPair = true;
				break;
			}
		}
		for (int i = 19; i >= 1; i--) {
			int start = -1;
			if (tiles[i] == 2) {
				if (i <= 12) {
					if (tiles[i - 1] == 2) {
						start = i;
					} else if (i == (pivot - 2 + 1) && i != 1 && tiles[i - 2] == 2) {
						start = i;
					}
				} else if ((i == 18 || i == 19) && tiles[i - 1] == 2) {
					start = i;
				} else if (i == 17 && highPair) {
					start = i;
				} else if (i >= 13 && i <= 16 && tiles[12] == 2) {
					start = 16;
				}
			}
			found = 0;
			if (start != -1) {
				for (int j = start; j >= 0; j--) {
					// Reaching slot 16 counts the whole 13 to 16 group as one pair and jumps to
					// 13, so the next step is slot 12. A run that completes in the group returns
					// 13.
					if (j == 16) {
						if (highPair) {
							found++;
							j = 13;
						} else
							break;
						if (found != 0 && found == runLen)
							return 13;
						continue;
					}
					if (j != 16 && tiles[j] == 2 && j != (pivot - 2)) {
						found++;
						if (found != 0 && found == runLen)
							return j;
						continue;
					}
					// Any non-pair slot other than the pivot slot ends this candidate, and the
					// outer scan moves to the next lower opening.
					if (j != (pivot - 2))
						break;
				}
			}
		}
		return -1;
	}

	/**
	 * Mirror of findSequenceStart that finds the lowest run of runLen consecutive pairs and
	 * returns its lowest slot, or -1. Example: pairs at slots 5, 6 and 7 with runLen 2 return 5
	 * here, where findSequenceStart returns 6.
	 */
	private static int findSequenceStartForward(int[] tiles, int pivot,
			int runLen) {
		int found = 0;
		boolean highPair = false;
		for (int j = 13; j <= 16; j++) {
			if (tiles[j] == 2) {
				highPair = true;
				break;
			}
		}
		for (int j = 0; j < 19; j++) {
			int start = -1;
			if (tiles[j] == 2) {
				// Below slot 12 a pair opens a run when the next slot is a pair. At j == pivot -
				// 3, just under the empty pivot slot, it opens a run with the pair at j + 2
				// instead.
				if (j < 12) {
					if (tiles[j + 1] == 2)
						start = j;
					else if (j == (pivot - 2 - 1) && tiles[j + 2] == 2)
						start = j;
				} else if (j >= 17 && tiles[j + 1] == 2) {
					start = j;
				} else if (j >= 13 && j <= 16 && tiles[17] == 2) {
					start = 13;
				} else if (j == 12 && highPair) {
					start = j;
				}
				found = 0;
				if (start != -1)
					for (int i = start; i <= 19; i++)
						if (i == 13) {
							if (highPair) {
								i = 16;
								found++;
								if (found != 0 && found == runLen)
									return start;
								continue;
							} else
								break;
						}
						else if (i != 13 && tiles[i] == 2 && i != pivot - 2) {
							found++;
							if (found != 0 && found == runLen)
								return start;
						} else if (i != pivot - 2)
							break;
			}
		}
		return -1;
	}

	/**
	 * Converts a tally slot, whatever the parameter name says, into a strength value that orders
	 * plays across rows. Ordinary slots give 2 + slot, or 22 + slot in honorSuit, so every
	 * honorSuit slot outranks every other ordinary slot. Slots 13 to 16 give 40 + pivotTile, slot
	 * 17 gives 60 + pivotTile, and slots 18 and 19 give 80 and 100. Example: slot 5 is worth 7 in
	 * suit 0 and 27 in honorSuit.
	 */
	private int tileIndex(int rank, int suit) {
		if (rank <= 12) {
			if (suit != honorSuit)
				return 2 + rank;
			if (suit == honorSuit)
				return 20 + 2 + rank;
		} else {
			if (rank >= 13 && rank <= 16)
				return 40 + pivotTile;
			if (rank == 17)
				return 60 + pivotTile;
			if (rank == 18)
				return 80;
			if (rank == 19)
				return 100;
		}
		return 0;
	}

	/**
	 * Tests a single (count 0) or a pair (count 1) at slot rank against the other three seats'
	 * tallies in the same row, the honorSuit row when special is 1. It returns true when no other
	 * seat holds a higher tile, or a higher pair for count 1. Equal slots pass. Example: a single
	 * at slot 9 fails if another seat's highest tile in that row is at slot 10.
	 */
	private boolean isSafeTriplet(PlayerHand self, int rank, int suit,
			int special, int count) {
		int most = -1;
		boolean safe = true;
		for (int p = 0; p < 4; p++) {
			if (p == self.seat)
				continue;
			int hit = 0;
			if (special == 1 && count == 0)
				hit = lastNonZero(players[p].counts[honorSuit]);
			else if (special == 0 && count == 0)
				hit = lastNonZero(players[p].counts[suit]);
			else if (special == 1 && count == 1)
				hit = lastPair(players[p].counts[honorSuit]);
			else if (special == 0 && count == 1)
				hit = lastPair(players[p].counts[suit]);
			if (hit > most)
				most = hit;
		}
		if (rank < most)
			safe = false;
		return safe;
	}

	/**
	 * Run version of isSafeTriplet: it fails when another seat can form a run of count pairs whose
	 * lowest slot, as found by findSequenceStart, is above rank.
	 */
	private boolean isSafeSequence(PlayerHand self, int rank, int count,
			int suit, int special) {
		int most = -1;
		boolean safe = true;
		for (int p = 0; p < 4; p++) {
			if (p == self.seat)
				continue;
			int hit = 0;
			if (special == 1)
				hit = findSequenceStart(players[p].counts[honorSuit],
						pivotTile, count);
			else if (special == 0)
				hit = findSequenceStart(players[p].counts[suit], pivotTile,
						count);
			if (hit > most)
				most = hit;
		}
		if (rank < most)
			safe = false;
		return safe;
	}

	/**
	 * Highest single slot (zero 0) or pair slot (zero 1) in the row over every seat except the one
	 * opposite the seat in turn, so the seat in turn is itself included. It returns -1 only when
	 * none of those seats holds anything there.
	 */
	private int maxOtherCount(int suit, int special, int zero) {
		int most = -1;
		for (int p = 0; p < 4; p++) {
			if (p == (seat + 2) % 4)
				continue;
			int hit = 0;
			if (special == 1 && zero == 0)
				hit = lastNonZero(players[p].counts[honorSuit]);
			else if (special == 0 && zero == 0)
				hit = lastNonZero(players[p].counts[suit]);
			else if (special == 1 && zero == 1)
				hit = lastPair(players[p].counts[honorSuit]);
			else if (special == 0 && zero == 1)
				hit = lastPair(players[p].counts[suit]);
			if (hit > most)
				most = hit;
		}
		return most;
	}

	/**
	 * Highest run opening for runLen pairs over all four seats, the seat in turn and its opposite
	 * included, or -1 when no seat has such a run.
	 */
	private int maxThreat(int suit, int pivot, int runLen, int special) {
		int most = -1;
		for (int p = 0; p < 4; p++) {
			int hit = 0;
			if (special == 0)
				hit = findSequenceStart(players[p].counts[suit], pivot, runLen);
			else if (special == 1)
				hit = findSequenceStart(players[p].counts[honorSuit], pivot,
						runLen);
			if (hit > most)
				most = hit;
		}
		return most;
	}

	/**
	 * Removes one tile from players[seat].counts with the same slot mapping as tallyHand, which
	 * keeps those counts matching a tally of the hand's vectors. Tiles that tallyHand puts in
	 * slots 13 to 19 always come off the honorSuit row. Other tiles come off row suit, the vector
	 * the caller took them from.
	 */
	public final void uncountTile(Tile tile, int suit, int seat) 
	{
		if (tile.suit == 4 || tile.rank == pivotTile) {
			if (tile.suit == 4) {
				if (tile.rank == 15) {
					players[seat].counts[honorSuit][18]--;
				} else if (tile.rank == 16) {
					players[seat].counts[honorSuit][19]--;
				}
			} else if (tile.rank == pivotTile) {
				if (tile.suit == honorSuit) {
					players[seat].counts[honorSuit][17]--;
				} else {
					players[seat].counts[honorSuit][tile.suit + 13]--;
				}
			}
		} else {
			players[seat].counts[suit][tile.rank - 2]--;
		}
	}

	private void removeMarked(PlayerHand hand) {
		for (int j = 0; j < 5; j++) {
			int num = hand.suits[j].size();
			// Walks each vector backwards, so removeElementAt never shifts a tile that has not
			// been visited yet. Each removed tile is also taken out of the hand's counts.
			for (int i = num - 1; i >= 0; i--) {
				Tile card = (Tile) hand.suits[j].elementAt(i);
				if (card.marked) {
					uncountTile(card, j, hand.seat);
					hand.suits[j].removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Marks up to size unmarked tiles in players[seat]'s row whose Tile.index equals
	 * tileIndex(rank, suit), where rank is a tally slot. It always works on the seat in turn, not
	 * on a hand passed in. Fewer tiles are marked when fewer match.
	 */
	private void markTriplet(int suit, int rank, int size)
	{
		int id = tileIndex(rank, suit);
		Vector cards = players[seat].suits[suit];
		int count = 0;
		int num = cards.size();
		for (int i = 0; i < num; i++) {
			Tile card = (Tile) cards.elementAt(i);
			if (card.index == id) {
				// Slots 13 to 16 share one strength value, so there the tile's own suit must also
				// equal slot - 13 to pick out the right tile.
				if (rank >= 13 && rank <= 16 && !card.marked) {
					if (!card.marked && card.suit == rank - 13) {
						count++;
						card.marked = true;
						if (count == size)
							return;
					}
				} else if (!card.marked) {
					count++;
					card.marked = true;
					if (count == size)
						return;
				}
			}
		}
	}

	/**
	 * Marks pairs in players[seat]'s row, starting at the first tile whose index matches the start
	 * slot, until length pairs are marked. This relies on the row being ordered by index with
	 * equal tiles side by side. Pairs are taken as they come rather than checked for
	 * consecutiveness, and fewer than length may be marked.
	 */
	private void markSequence(int suit, int start, int length) {
		int startID = tileIndex(start, suit);
		Vector cards = players[seat].suits[suit];
		int lastID = 0;
		int count = 0;
		int num = cards.size();
		for (int i = 0; i < (num - 1); i++) {
			Tile cardA = (Tile) cards.elementAt(i);
			if (cardA.index == startID || count > 0) {
				Tile cardB = (Tile) cards.elementAt(i + 1);
				if ((cardA.suit == cardB.suit) 
						&& (cardA.rank == cardB.rank)) {
					// The index test keeps the second tile of a pair just marked from pairing
					// again with the tile after it, since its index equals lastID.
					if (cardA.index > lastID) {
						cardA.marked = true;
						cardB.marked = true;
						lastID = cardA.index;
						count++;
						if (count == length)
							return;
					}
				}
			}
		}
	}

	/**
	 * Gathers marked tiles in row order, row 0 first. The tiles stay marked and in the hand.
	 */
	private static Vector collectMarked(PlayerHand hand) {
		Vector v = new Vector();
		Vector[] suits = hand.suits;
		for (int j = 0; j < 5; j++) {
			int num = suits[j].size();
			for (int i = 0; i < num; i++) {
				Tile tile = (Tile) suits[j].elementAt(i);
				if (tile.marked)
					v.addElement(tile);
			}
		}
		return v;
	}

	/**
	 * Order matters here: the marked tiles are collected for discards and for points before
	 * removeMarked takes them out of the hand and its counts. seat advances and phase is
	 * incremented whether or not anything was marked.
	 */
	private void finishPlay(PlayerHand hand) 
	{
		discards[hand.seat] = collectMarked(hand);
		drawCount = 0;
		discardCount = 0;
		phase++; 
		stepCode = 4; 
		points += scoreTiles(collectMarked(hand));
		seat = (seat + 1) % 4;
		removeMarked(hand);
	}

	/**
	 * Sums the points of a play: 5 for each rank-5 tile, 10 for each rank 10 or rank 13, and
	 * nothing for other ranks. Example: ranks 5, 10, 13 and 7 give 25.
	 */
	public static int scoreTiles(Vector cards) {
		int score = 0;
		int num = cards.size();
		for (int i = 0; i < num; i++) {
			Tile card = (Tile) cards.elementAt(i);
			if (card.rank == 5)
				score += 5;
			else if (card.rank == 10 || card.rank == 13)
				score += 10;
		}
		return score;
	}

	/**
	 * Picks the cheapest tile to give up, lowest slot first within each pass: a non-scoring
	 * single, then a non-scoring pair slot, then any single, then any pair. The scoring slots 3, 8
	 * and 11 are held back until the later passes. Returns -1 when the row has no single or pair.
	 */
	private static int findFirstLoose(int[] tallies) {
		for (int j = 0; j < 4; j++)
			for (int i = 0; i < 20; i++) {
				if (j == 0 && tallies[i] == 1 && (i != 3 && i != 8 && i != 11))
					return i;
				if (j == 1 && tallies[i] == 2 && (i != 3 && i != 8 && i != 11))
					return i;
				if (j == 2 && tallies[i] == 1)
					return i;
				if (j == 3 && tallies[i] == 2)
					return i;
			}
		return -1;
	}

	/**
	 * Picks needed single slots, non-scoring ones before scoring ones and lowest first. Returns
	 * null when the row holds fewer singles than needed.
	 */
	private static int[] pickSingles(int[] tallies, int needed) 
	{
		int[] chosen = new int[needed];
		int k = 0;
		for (int phase = 0; phase < 2; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tallies[i] == 1
						&& (i != 3 && i != 8 && i != 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				} else if (phase == 1
						&& tallies[i] == 1
						&& (i == 3 || i == 8 || i == 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				}
			}
		return null;
	}

	/**
	 * Picks needed tiles in findFirstLoose's order, and a pair fills two entries with the same
	 * slot. Returns null when there are too few. Example: singles at slots 0 and 3 and a pair at 5
	 * with needed 3 give 0, 5, 5.
	 */
	private static int[] pickTiles(int[] tallies, int needed) {
		int[] chosen = new int[needed];
		int k = 0;
		for (int phase = 0; phase < 4; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tallies[i] == 1
						&& (i != 3 && i != 8 && i != 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				} else if (phase == 1 && tallies[i] == 2
						&& (i != 3 && i != 8 && i != 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				} else if (phase == 2 && tallies[i] == 1
						&& (i == 3 || i == 8 || i == 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				} else if (phase == 3 && tallies[i] == 2
						&& (i == 3 || i == 8 || i == 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				}
			}
		return null;
	}

	/**
	 * Lowest non-scoring pair slot, else the lowest scoring pair slot, else -1.
	 */
	private static int firstPairSafe(int[] tallies) {
		for (int phase = 0; phase < 2; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tallies[i] == 2
						&& (i != 3 && i != 8 && i != 11))
					return i;
				if (phase == 1 && tallies[i] == 2
						&& (i == 3 || i == 8 || i == 11))
					return i;
			}
		return -1;
	}

	/**
	 * Picks needed pair slots, non-scoring ones first and lowest first. Each entry stands for both
	 * tiles, so callers mark two tiles per entry. Returns null when there are too few pairs.
	 */
	private static int[] pickPairs(int[] tallies, int needed) {
		int[] chosen = new int[needed];
		int k = 0;
		for (int phase = 0; phase < 2; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tallies[i] == 2
						&& (i != 3 && i != 8 && i != 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				} else if (phase == 1
						&& tallies[i] == 2
						&& (i == 3 || i == 8 || i == 11)) {
					chosen[k] = i;
					k++;
					if (k == needed)
						return chosen;
				}
			}
		return null;
	}

	/**
	 * Prefers scoring tiles: a scoring single, then any single, then a scoring pair, then any
	 * pair. Returns -1 for an empty row, and some callers use it only to test that the row holds
	 * anything.
	 */
	private static int findTileForMeld(int[] tallies) {
		for (int phase = 0; phase < 4; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tallies[i] == 1
						&& (i == 3 || i == 8 || i == 11))
					return i;
				if (phase == 1 && tallies[i] == 1)
					return i;
				if (phase == 2 && tallies[i] == 2
						&& (i == 3 || i == 8 || i == 11))
					return i;
				if (phase == 3 && tallies[i] == 2)
					return i;
			}
		return -1;
	}

	/**
	 * Lowest scoring pair slot, else the lowest pair slot, else -1.
	 */
	private static int findPairSpecial(int[] tallies) {
		for (int phase = 0; phase < 2; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tallies[i] == 2
						&& (i == 3 || i == 8 || i == 11))
					return i;
				if (phase == 1 && tallies[i] == 2)
					return i;
			}
		return -1;
	}

	/**
	 * Accepts only slots whose tileIndex in this row exceeds maxID, so any hit beats bestScore.
	 * Slots 8 and 11 (worth 10 points) come before slot 3 (worth 5), singles before pairs, and
	 * then any single or pair. Example: with maxID 24 in honorSuit, slot 2 (value 24) is never
	 * chosen, while slot 3 (value 25) can be.
	 */
	private int findDiscardSingle(int[] tallies, int suit, int maxID) {
		for (int phase = 0; phase < 6; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tileIndex(i, suit) > maxID && tallies[i] == 1
						&& (i == 8 || i == 11))
					return i;
				if (phase == 1 && tileIndex(i, suit) > maxID && tallies[i] == 1
						&& i == 3)
					return i;
				if (phase == 2 && tileIndex(i, suit) > maxID && tallies[i] == 2
						&& (i == 8 || i == 11))
					return i;
				if (phase == 3 && tileIndex(i, suit) > maxID && tallies[i] == 2
						&& i == 3)
					return i;
				if (phase == 4 && tileIndex(i, suit) > maxID && tallies[i] == 1)
					return i;
				if (phase == 5 && tileIndex(i, suit) > maxID && tallies[i] == 2)
					return i;
			}
		return -1;
	}

	/**
	 * Pair-only version of findDiscardSingle: a pair at 8 or 11, then a pair at 3, then any pair,
	 * each above maxID.
	 */
	private int findDiscardPair(int[] tallies, int suit, int maxID) {
		for (int phase = 0; phase < 3; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tileIndex(i, suit) > maxID && tallies[i] == 2
						&& (i == 8 || i == 11))
					return i;
				if (phase == 1 && tileIndex(i, suit) > maxID && tallies[i] == 2
						&& i == 3)
					return i;
				if (phase == 2 && tileIndex(i, suit) > maxID && tallies[i] == 2)
					return i;
			}
		return -1;
	}

	/**
	 * Puts points first: singles at 8 or 11, a single at 3, pairs at 8 or 11, a pair at 3, then
	 * any single and any pair. The callers use it when the opposite seat holds the lead.
	 */
	private static int findScoringTile(int[] tallies) {
		for (int phase = 0; phase < 6; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tallies[i] == 1 && (i == 8 || i == 11))
					return i;
				if (phase == 1 && tallies[i] == 1 && i == 3)
					return i;
				if (phase == 2 && tallies[i] == 2 && (i == 8 || i == 11))
					return i;
				if (phase == 3 && tallies[i] == 2 && i == 3)
					return i;
				if (phase == 4 && tallies[i] == 1)
					return i;
				if (phase == 5 && tallies[i] == 2)
					return i;
			}
		return -1;
	}

	/**
	 * Several picks in findScoringTile's order. Pairs fill two entries, and the result is null
	 * when too few tiles exist.
	 */
	private static int[] pickScoringTiles(int[] tiles, int needed) {
		int ix = 0;
		int[] picks = new int[needed];
		// Example: a single at slot 8 and a pair at slot 3 with needed 3 give 8, 3, 3.
		for (int phase = 0; phase < 6; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tiles[i] == 1 && (i == 8 || i == 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 1 && tiles[i] == 1 && i == 3) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 2 && tiles[i] == 2 && (i == 8 || i == 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 3 && tiles[i] == 2 && i == 3) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 4 && tiles[i] == 1
						&& (i != 3 && i != 8 && i != 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 5 && tiles[i] == 2
						&& (i != 3 && i != 8 && i != 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				}
			}
		return null;
	}

	/**
	 * Scoring-first counterpart of pickSingles: singles at 8 or 11, then at 3, then the rest.
	 * Returns null when there are too few.
	 */
	private static int[] pickSinglesSpecial(int[] tiles, int needed) {
		int ix = 0;
		int[] picks = new int[needed];
		for (int phase = 0; phase < 3; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tiles[i] == 1 && (i == 8 || i == 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 1 && tiles[i] == 1 && i == 3) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 2 && tiles[i] == 1
						&& (i != 3 && i != 8 && i != 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				}
			}
		return null;
	}

	/**
	 * Lowest pair by point order: a pair at 8 or 11, then at 3, then any pair, else -1.
	 */
	private static int findPairNonHonor(int[] tiles) {
		for (int phase = 0; phase < 3; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tiles[i] == 2 && (i == 8 || i == 11))
					return i;
				if (phase == 1 && tiles[i] == 2 && i == 3)
					return i;
				if (phase == 2 && tiles[i] == 2)
					return i;
			}
		return -1;
	}

	/**
	 * Scoring-first counterpart of pickPairs, using findPairNonHonor's order.
	 */
	private static int[] pickPairsNonHonor(int[] tiles, int needed) 
	{
		int ix = 0;
		int[] picks = new int[needed];
		for (int phase = 0; phase < 3; phase++)
			for (int i = 0; i < 20; i++) {
				if (phase == 0 && tiles[i] == 2 && (i == 8 || i == 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 1 && tiles[i] == 2 && i == 3) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				} else if (phase == 2 && tiles[i] == 2
						&& (i != 3 && i != 8 && i != 11)) {
					picks[ix] = i;
					ix++;
					if (ix == needed)
						return picks;
				}
			}
		return null;
	}

	/**
	 * Searches hand.counts over every row except forbid (-1 allows all) for a tile to give up,
	 * trying the ordinary rows through all four preferences before the honorSuit row. The
	 * preferences are a non-scoring single, a non-scoring pair slot, any single and any pair.
	 * Within a preference lower slots come first, and for equal slots the lower row wins. Returns
	 * {row, slot}, or {-1, -1} when nothing qualifies.
	 */
	private int[] findSafeTile(PlayerHand hand, int forbid) 
	{
		int[] safe = new int[2];
		for (int phase = 0; phase < 2; phase++)
			for (int phase2 = 0; phase2 < 4; phase2++)
				for (int i = 0; i < 20; i++)
					for (int s = 0; s < 5; s++) {
						if ((forbid != -1 && s != forbid) || forbid == -1) {
							if ((s != honorSuit && phase == 0) || (s == honorSuit && phase == 1)) {
								if (phase2 == 0
										&& hand.counts[s][i] == 1
										&& (i != 3 && i != 8 && i != 11)) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 1
										&& hand.counts[s][i] == 2
										&& (i != 3 && i != 8 && i != 11)) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 2) {
									if (hand.counts[s][i] == 1) {
										safe[0] = s;
										safe[1] = i;
										return safe;
									}
								}
								if (phase2 == 3 && hand.counts[s][i] == 2) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
							}
						}
					}
		safe[0] = -1;
		safe[1] = -1;
		return safe;
	}

	/**
	 * Pair-only search in findSafeTile's row order: a non-scoring pair, then any pair.
	 */
	private int[] findSafeTilePair(PlayerHand hand, int forbid) 
	{
		int[] safe = new int[2];
		for (int phase = 0; phase < 2; phase++)
			for (int phase2 = 0; phase2 < 2; phase2++)
				for (int i = 0; i < 20; i++)
					for (int s = 0; s < 5; s++) {
						if ((forbid != -1 && s != forbid) || forbid == -1) {
							if ((s != honorSuit && phase == 0)
									|| (s == honorSuit && phase == 1)) {
								if (phase2 == 0 && hand.counts[s][i] == 2
										&& (i != 3 && i != 8 && i != 11)) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 1 && hand.counts[s][i] == 2) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
							}
						}
					}
		safe[0] = -1;
		safe[1] = -1;
		return safe;
	}

	/**
	 * Collects needed tiles in findSafeTile's order, with a pair filling two entries of the same
	 * {row, slot}. Returns null when the allowed rows lack enough tiles. Example: with needed 3, a
	 * non-scoring single at row 0, slot 1 and a pair at row 2, slot 4 give {0,1}, {2,4}, {2,4}.
	 */
	private int[][] pickSafeTiles(PlayerHand hand, int needed, int forbid) {
		int ix = 0;
		int[][] picks = new int[needed][2];
		for (int phase = 0; phase < 2; phase++)
			for (int phase2 = 0; phase2 < 4; phase2++)
				for (int i = 0; i < 20; i++)
					for (int s = 0; s < 5; s++) {
						if ((forbid != -1 && s != forbid) || forbid == -1) {
							if ((s != honorSuit && phase == 0)
									|| (s == honorSuit && phase == 1)) {
								if (phase2 == 0
										&& hand.counts[s][i] == 1
										&& (i != 3 && i != 8 && i != 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 1
										&& hand.counts[s][i] == 2
										&& (i != 3 && i != 8 && i != 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 2
										&& hand.counts[s][i] == 1
										&& (i == 3 || i == 8 || i == 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 3
										&& hand.counts[s][i] == 2
										&& (i == 3 || i == 8 || i == 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								}
							}
						}
					}
		return null;
	}

	/**
	 * findSafeTile's suit and slot scan with findScoringTile's scoring-first order.
	 */
	private int[] findSafeSingle(PlayerHand hand, int forbid) 
	{
		int[] safe = new int[2];
		for (int phase = 0; phase < 2; phase++)
			for (int phase2 = 0; phase2 < 6; phase2++)
				for (int i = 0; i < 20; i++)
					for (int s = 0; s < 5; s++) {
						if ((forbid != -1 && s != forbid) || forbid == -1) {
							if ((s != honorSuit && phase == 0) || (s == honorSuit && phase == 1)) {
								if (phase2 == 0 && hand.counts[s][i] == 1 && (i == 8 || i == 11)) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 1 && hand.counts[s][i] == 1 && i == 3) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 2 && hand.counts[s][i] == 2 && (i == 8 || i == 11)) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 3 && hand.counts[s][i] == 2 && i == 3) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 4 && hand.counts[s][i] == 1) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
								if (phase2 == 5 && hand.counts[s][i] == 2) {
									safe[0] = s;
									safe[1] = i;
									return safe;
								}
							}
						}
					}
		safe[0] = -1;
		safe[1] = -1;
		return safe;
	}

	/**
	 * Scoring-first counterpart of pickSafeTiles, following findSafeSingle's order, with pairs
	 * again filling two entries.
	 */
	private int[][] pickSafeTilesAlt(PlayerHand hand, int needed, int forbid) {
		int ix = 0;
		int[][] picks = new int[needed][2];
		for (int phase = 0; phase < 2; phase++)
			for (int phase2 = 0; phase2 < 6; phase2++)
				for (int i = 0; i < 20; i++)
					for (int s = 0; s < 5; s++) {
						if ((forbid != -1 && s != forbid) || forbid == -1) {
							if ((s != honorSuit && phase == 0)
									|| (s == honorSuit && phase == 1)) {
								if (phase2 == 0 && hand.counts[s][i] == 1
										&& (i == 8 || i == 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 1
										&& hand.counts[s][i] == 1 && i == 3) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 2
										&& hand.counts[s][i] == 2
										&& (i == 8 || i == 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 3
										&& hand.counts[s][i] == 2 && i == 3) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 4
										&& hand.counts[s][i] == 1
										&& (i != 3 && i != 8 && i != 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								} else if (phase2 == 5
										&& hand.counts[s][i] == 2
										&& (i != 3 && i != 8 && i != 11)) {
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
									picks[ix][0] = s;
									picks[ix][1] = i;
									ix++;
									if (ix == needed)
										return picks;
								}
							}
						}
					}
		return null;
	}

	/**
	 * Turns the collected counts into a meldType: 0 for exactly one single, 1 for one pair, 2 for
	 * one run, 3 for two or more parts of any kind, and -1 when nothing was collected. Example:
	 * two singles give 3.
	 */
	private int classifyHand() {
		int type = -1;
		int sum = 0;
		int collected = 0;
		for (int i = 0; i < 11; i++)
			sum += sequenceCounts[i];
		collected = singleCount + pairCount + sum;
		if (singleCount == 1 && collected == 1)
			type = 0;
		else if (pairCount == 1 && collected == 1)
			type = 1;
		else if (sum == 1 && collected == 1)
			type = 2;
		else if (collected > 1)
			type = 3;
		return type;
	}

	/**
	 * First choice for a lead, tried row by row except honorSuit. It peels off the hand's highest
	 * singles while isSafeTriplet passes, then runs of 12 pairs down to 2 that pass
	 * isSafeSequence, then pairs that pass, marking each part as it goes. The first row that
	 * yields anything becomes the lead. A row that yields nothing leaves the counts and the marks
	 * as they were.
	 */
	private boolean tryMeldsOnSuits(PlayerHand hand) {
		for (int ss = 0; ss < 5; ss++) {
			int tileIdx = -1;
			int needed = 0;
			int gain = 0;
			if (ss == honorSuit)
				continue;
			int[] tally = tallyHand(hand.suits[ss]);
			int tileId = 1;
			// tileId is a repeat flag. The loop stops at the first highest single that fails the
			// test, so a lower single behind it is not considered.
			while (tileId != 0) {
				tileId = 0;
				int pos = lastSingle(tally);
				if (pos != -1) {
					boolean checkSafe = isSafeTriplet(hand, pos, ss, 0, 0);
					if (checkSafe) {
						needed++;
						singleCount++;
						tileId = 1;
						removeSingle(tally, pos);
						markTriplet(ss, pos, 1);
					}
				}
			}
			// i + 2 is the run length in pairs. gain counts pairs and needed counts tiles, and
			// tileIdx keeps the length of the first, and so longest, run accepted.
			for (int i = 10; i >= 0; i--) {
				tileId = 1;
				while (tileId != 0) {
					tileId = 0;
					int start = findSequenceStart(tally, pivotTile, i + 2);
					if (start != -1) {
						boolean checkSafe = isSafeSequence(hand, start, i + 2,
								ss, 0);
						if (checkSafe) {
							gain += i + 2;
							needed += 2 * (i + 2);
							sequenceCounts[i]++;
							tileId = 1;
							removePairs(tally, start, i + 2);
							markSequence(ss, start, i + 2);
							if (tileIdx == -1)
								tileIdx = i + 2;
						}
					}
				}
			}
			// Pairs are taken last, from the leftover tally, while the highest one passes
			// isSafeTriplet.
			tileId = 1;
			while (tileId != 0) {
				tileId = 0;
				int pos = lastPair(tally);
				if (pos != -1) {
					boolean checkSafe = isSafeTriplet(hand, pos, ss, 0, 1);
					if (checkSafe) {
						gain++;
						needed += 2;
						pairCount++;
						tileId = 1;
						removePair(tally, pos);
						markTriplet(ss, pos, 2);
					}
				}
			}
			int formID = classifyHand();
			if (formID != -1) {
				suit = ss;
				bestScore = 14;
				bestSeat = hand.seat;
				if (formID == 0) {
					score = 1;
					meldType = 0;
				} else if (formID == 1) {
					score = 2;
					meldType = 1;
				} else if (formID == 2) {
					// For a lone run, score counts tiles: a run of 3 pairs gives 6.
					score = tileIdx * 2;
					meldType = 2;
					runLength = tileIdx;
				} else if (formID == 3) {
					// Example: a lone tile plus a run of 3 pairs gives score 7, requiredCount 3
					// and runLength 3.
					score = needed; 
					meldType = 3;
					runLength = tileIdx;
					requiredCount = gain;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Second choice for a lead, in the honorSuit row only. It tries the lowest run of 12 pairs
	 * down to 2 that passes isSafeSequence, else the lowest single, else the lowest pair. Singles
	 * and pairs skip the scoring slots and anything above slot 14, and unlike runs they are not
	 * tested against other seats.
	 */
	private boolean tryHonorMelds(PlayerHand hand) {
		int[] tally = tallyHand(hand.suits[honorSuit]);
		for (int j = 10; j >= 0; j--) {
			int runStart = findSequenceStartForward(tally, pivotTile, j + 2);
			if (runStart != -1) {
				boolean checkSafe = isSafeSequence(hand, runStart, j + 2,
						honorSuit, 1);
				if (checkSafe) {
					suit = honorSuit;
					// bestScore is the run's lowest slot on the tileIndex scale, and score is its
					// tile count.
					bestScore = tileIndex(runStart, honorSuit);
					bestSeat = hand.seat;
					score = 2 * (j + 2);
					meldType = 2;
					runLength = j + 2;
					markSequence(honorSuit, runStart, j + 2);
					return true;
				}
			}
		}
		int d = firstSingle(tally);
		if (d != -1 && d != 3 && d != 8 && d != 11 && d <= 14) {
			suit = honorSuit;
			bestScore = tileIndex(d, honorSuit);
			bestSeat = hand.seat;
			score = 1;
			meldType = 0;
			markTriplet(honorSuit, d, 1);
			return true;
		}
		d = firstPair(tally);
		if (d != -1 && d != 3 && d != 8 && d != 11 && d <= 14) {
			suit = honorSuit;
			bestScore = tileIndex(d, honorSuit);
			bestSeat = hand.seat;
			score = 2;
			meldType = 1;
			markTriplet(honorSuit, d, 2);
			return true;
		}
		return false;
	}

	/**
	 * Third choice for a lead: in the ordinary row with the fewest tiles that holds any (suit 4
	 * and honorSuit are skipped), lead its lowest pair, else its lowest single. Rows of equal size
	 * keep index order.
	 */
	private boolean tryShortSuitMelds(PlayerHand hand) {
		Vector v = new Vector();
		// Sizes come from dealer, tiles from hand; playTurn passes players[seat], so the
		// two agree only when dealer equals seat.
		Vector allSuits[] = players[dealer].suits;
		for (int j = 0; j < 5; j++) {
			int tmp[] = { allSuits[j].size(), j };
			v.addElement(tmp);
		}
		// Same stable bubble sort by size as in selectDiscard.
		for (int i = 4; i > 0; i--)
			for (int m = 0; m < i; m++) {
				int tmp[] = (int[]) v.elementAt(m);
				if (tmp[0] > ((int[]) v.elementAt(m + 1))[0]) {
					v.removeElementAt(m);
					v.insertElementAt(tmp, m + 1);
				}
			}
		for (int i = 0; i < 5; i++) {
			int[] u = (int[]) v.elementAt(i);
			if (u[1] != 4 && u[1] != honorSuit) {
				int[] tallies = tallyHand(hand.suits[u[1]]);
				int bestID = firstPair(tallies);
				if (bestID != -1) {
					suit = u[1];
					bestScore = tileIndex(bestID, u[1]);
					bestSeat = hand.seat;
					score = 2;
					meldType = 1;
					markTriplet(u[1], bestID, 2);
					return true;
				}
				bestID = firstSingle(tallies);
				if (bestID != -1) {
					suit = u[1];
					bestScore = tileIndex(bestID, u[1]);
					bestSeat = hand.seat;
					score = 1;
					meldType = 0;
					markTriplet(u[1], bestID, 1);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Last choice for a lead: a single tile in findSafeTile's order, marked alone, else a pair
	 * from findSafeTilePair.
	 */
	private boolean tryAnyMeld(PlayerHand hand) {
		int[] choose = findSafeTile(hand, -1);
		if (choose[1] != -1) {
			suit = choose[0];
			bestScore = tileIndex(choose[1], choose[0]);
			bestSeat = hand.seat;
			score = 1;
			meldType = 0;
			markTriplet(choose[0], choose[1], 1);
			return true;
		}
		int[] choose2 = findSafeTilePair(hand, -1);
		if (choose2[1] != -1) {
			suit = choose2[0];
			bestScore = tileIndex(choose2[1], choose2[0]);
			bestSeat = hand.seat;
			score = 2;
			meldType = 1;
			markTriplet(choose2[0], choose2[1], 2);
			return true;
		}
		return false;
	}

	/**
	 * Plays one turn for seat. Phase 0 leads, and phases 1 to 3 follow the lead described by
	 * meldType, suit, score (tiles owed), runLength and requiredCount. The marked tiles are played
	 * through finishPlay. Branches that return early play nothing and leave phase and seat
	 * unchanged.
	 */
	public final void playTurn() {
		// Phase 0 tries the four lead builders in order until one of them marks tiles.
		if (phase == 0) {
			if (!tryMeldsOnSuits(players[seat])) {
				if (!tryHonorMelds(players[seat])) {
					boolean flag = tryShortSuitMelds(players[seat]);
					System.out.println(flag);
					if (!flag) {
						// If this fails too, a message is printed and the turn still ends through
						// finishPlay with nothing marked, which advances seat and phase.
						if (!tryAnyMeld(players[seat]))
							System.out.println("游戏出错"); 
					}
				}
			}
		} else if (phase == 1) {
			// Single lead. otherValue is the highest tile in the row among all seats but the
			// opposite one. The seat's own highest tile is played and takes the lead only when it
			// beats bestScore and no counted seat holds higher. Otherwise the cheapest tile goes,
			// and it takes the lead only if it still beats bestScore.
			if (meldType == 0) {
				int voidInSuit = 0;
				int otherValue = maxOtherCount(suit == honorSuit ? honorSuit : suit, suit == honorSuit ? 1 : 0, 0);
				int tileID = lastNonZero(players[seat].counts[suit]);
				if (tileID == -1)
					voidInSuit = 1;
				if (voidInSuit == 0) {
					int valuation = tileIndex(tileID, suit);
					if (bestScore < valuation && otherValue <= tileID) {
						bestScore = valuation;
						bestSeat = seat;
						markTriplet(suit, tileID, 1);
					} else {
						int other2 = findFirstLoose(players[seat].counts[suit]);
						if (tileIndex(other2, suit) > bestScore) {
							bestScore = tileIndex(other2, suit);
							bestSeat = seat;
						}
						markTriplet(suit, other2, 1);
					}
				} else {
					// Void in the led row: a honorSuit tile is played, scoring singles first, and
					// is recorded as the lead. With no honorSuit tile, any tile in findSafeTile's
					// order is played.
					int candidate = findTileForMeld(players[seat].counts[honorSuit]);
					if (candidate != -1) {
						bestScore = tileIndex(candidate, honorSuit);
						bestSeat = seat;
						markTriplet(honorSuit, candidate, 1);
					} else {
						int[] choice = findSafeTile(players[seat], -1);
						markTriplet(choice[0], choice[1], 1);
					}
				}
			} else if (meldType == 1) {
				// Pair lead. count is the number of tiles this seat holds in the led row, which
				// decides the case below.
				int count = players[seat].suits[suit].size();
				int otherValue = maxOtherCount(suit, suit == honorSuit ? 1 : 0, 1);
				int tileID = lastPair(players[seat].counts[suit]);
				// With two or more tiles: the highest pair leads when it beats bestScore and no
				// counted seat holds a higher pair. Otherwise the lowest pair goes, non-scoring
				// first. With no pair, two loose tiles come from pickTiles.
				if (count > 1) {
					if (tileID != -1) {
						int candidate = tileIndex(tileID, suit);
						if (bestScore < candidate && otherValue <= tileID) {
							bestScore = candidate;
							bestSeat = seat;
							markTriplet(suit, tileID, 2);
						} else {
							int bestID = firstPairSafe(players[seat].counts[suit]);
							if (tileIndex(bestID, suit) > bestScore) {
								bestScore = tileIndex(bestID, suit);
								bestSeat = seat;
							}
							markTriplet(suit, bestID, 2);
						}
					} else {
						int[] candidates = pickTiles(players[seat].counts[suit], 2);
						for (int j = 0; j < 2; j++) {
							markTriplet(suit, candidates[j], 1);
						}
					}
				} else if (count == 1) {
					// One tile in the row: it is played together with one tile from another row.
					int bestID = firstSingle(players[seat].counts[suit]);
					markTriplet(suit, bestID, 1);
					int[] choice = findSafeTile(players[seat], suit);
					markTriplet(choice[0], choice[1], 1);
				} else {
					// Void in the row: a honorSuit pair, scoring pairs first, becomes the lead.
					// Otherwise two tiles come from pickSafeTiles.
					int bestID = findPairSpecial(players[seat].counts[honorSuit]);
					if (bestID != -1) {
						bestScore = tileIndex(bestID, honorSuit);
						bestSeat = seat;
						markTriplet(honorSuit, bestID, 2);
					} else {
						int[][] candidates = pickSafeTiles(players[seat], 2, -1);
						for (int j = 0; j < 2; j++) {
							markTriplet(candidates[j][0], candidates[j][1], 1);
						}
					}
				}
			} else if (meldType == 2) {
				int count = players[seat].suits[suit].size();
				// worstID is the lowest slot of this seat's highest run of runLength pairs.
				int worstID = findSequenceStart(players[seat].counts[suit], pivotTile, runLength);
				// The row holds at least as many tiles as the lead, so the whole play can come
				// from it.
				if (count >= score) {
					if (worstID != -1) {
						if (tileIndex(worstID, suit) > bestScore) {
							bestScore = tileIndex(worstID, suit);
							bestSeat = seat;
						}
						markSequence(suit, worstID, runLength);
					} else {
						// No full run: shorter runs from runLength-1 pairs down, then loose pairs,
						// fill the owed pair count.
						int candidates = countPairs(players[seat].counts[suit]);
						if (candidates >= runLength) {
							int[] tallies = tallyHand(players[seat].suits[suit]);
							// pickup counts pairs still owed. Example: runLength 4, with pairs at
							// slots 0, 1, 5 and 9 and none at the pivot slot, has no 3-pair run.
							// The 2-pair run 0 to 1 leaves pickup 2, and pickPairs then adds 5 and
							// 9.
							int pickup = runLength;
							// Run lengths j+2 go from runLength-1 down to 2.
							for (int j = runLength - 3; j >= 0; j--) {
								boolean repeat = true;
								while (repeat) {
									repeat = false;
									int y = findSequenceStart(tallies, pivotTile, j + 2);
									if (y != -1) {
										pickup -= j + 2;
										markSequence(suit, y, j + 2);
										removePairs(tallies, y, j + 2);
										repeat = true;
									}
									// Stops repeating once fewer pairs are owed than this run
									// length.
									if (pickup < j + 2)
										repeat = false;
								}
								if (pickup < 2) {
									break;
								}
							}
							int[] tmp2 = pickPairs(tallies, pickup);
							for (int j = 0; j < pickup; j++)
								markTriplet(suit, tmp2[j], 2);
						} else {
							// Fewer pairs than the run needs: every pair is played, and singles
							// make up the rest, score - candidates * 2 tiles. Example: score 6
							// with one pair leaves 4 singles.
							if (candidates > 0) {
								int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
								for (int j = 0; j < candidates; j++)
									markTriplet(suit, tmp2[j], 2);
							}
							int[] tmp2 = pickSingles(players[seat].counts[suit], score - candidates * 2);
							for (int j = 0; j < score - candidates * 2; j++) {
								markTriplet(suit, tmp2[j], 1);
							}
						}
					}
				} else if (count < score && count > 0) {
					// Short in the row: all of its tiles go, and the rest come from other rows
					// through pickSafeTiles with the led row forbidden.
					int[] tmp2 = pickTiles(players[seat].counts[suit], count);
					for (int j = 0; j < count; j++)
						markTriplet(suit, tmp2[j], 1);
					int remaining2 = score - count;
					int[][] others = pickSafeTiles(players[seat], remaining2, suit);
					for (int j = 0; j < remaining2; j++)
						markTriplet(others[j][0], others[j][1], 1);
				} else {
					// Void in the row: a run of the same length in honorSuit is played and leads
					// if it beats bestScore. Otherwise score tiles come from pickSafeTiles.
					worstID = findSequenceStart(players[seat].counts[honorSuit], pivotTile, runLength);
					if (worstID != -1) {
						if (tileIndex(worstID, honorSuit) > bestScore) {
							bestScore = tileIndex(worstID, honorSuit);
							bestSeat = seat;
						}
						markSequence(honorSuit, worstID, runLength);
					} else {
						int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
						for (int j = 0; j < score; j++)
							markTriplet(tmp2[j][0], tmp2[j][1], 1);
					}
				}
			} else if (meldType == 3) {
				// Mixed lead: the follower owes score tiles and, when its hand allows, the same
				// runs, then pairCount pairs, then singles.
				int count = players[seat].suits[suit].size();
				if (count >= score) {
					int candidates = countPairs(players[seat].counts[suit]);
					// With enough pairs, the lead's runs are replayed longest first from
					// sequenceCounts. needed counts pairs placed in runs, and pickup counts the
					// tiles still owed.
					if (candidates >= requiredCount) {
						if (requiredCount <= candidates) {
							int needed = 0;
							int[] tallies = tallyHand(players[seat].suits[suit]);
							int pickup = score;
							boolean ok = true;
							for (int j = 10; j >= 0; j--) {
								if (sequenceCounts[j] > 0) {
									for (int k = 0; k < sequenceCounts[j]; k++) {
										int y = findSequenceStart(tallies, pivotTile, j + 2);
										if (y != -1) {
											needed += j + 2;
											pickup -= 2 * (j + 2);
											markSequence(suit, y, j + 2);
											removePairs(tallies, y, j + 2);
										} else {
											// A run the hand cannot form clears ok, but the loop
											// goes on placing the remaining runs.
											ok = false;
										}
									}
								}
							}
							// All runs matched: pairCount loose pairs follow, then singles from
							// what is left.
							if (ok) {
								if (pairCount > 0) {
									int[] pairsPicked = pickPairs(tallies, pairCount);
									for (int j = 0; j < pairCount; j++) {
										pickup -= 2;
										markTriplet(suit, pairsPicked[j], 2);
										removePair(tallies, pairsPicked[j]);
									}
								}
								if (pickup > 0) {
									int[] tmp2 = pickTiles(tallies, pickup);
									for (int j = 0; j < pickup; j++)
										markTriplet(suit, tmp2[j], 1);
								}
							} else {
								// Some run was missing. The pairs still owed, requiredCount -
								// needed, are filled with shorter runs from remaining2 - 1 pairs
								// down to 2, then loose pairs, then singles.
								int remaining2 = requiredCount - needed;
								for (int j = remaining2 - 3; j >= 0; j--) {
									boolean repeat2 = true;
									while (repeat2) {
										repeat2 = false;
										int y = findSequenceStart(tallies, pivotTile, j + 2);
										if (y != -1) {
											pickup -= 2 * (j + 2);
											remaining2 -= j + 2;
											markSequence(suit, y, j + 2);
											removePairs(tallies, y, j + 2);
											repeat2 = true;
										}
										if (remaining2 < j + 2)
											repeat2 = false;
									}
									if (remaining2 < 2) {
										break;
									}
								}
								if (remaining2 > 0) {
									int[] tmp2 = pickPairs(tallies, remaining2);
									for (int j = 0; j < remaining2; j++) {
										pickup -= 2;
										markTriplet(suit, tmp2[j], 2);
										removePair(tallies, tmp2[j]);
									}
								}
								if (pickup > 0) {
									int[] tmp2 = pickTiles(tallies, pickup);
									for (int j = 0; j < pickup; j++)
										markTriplet(suit, tmp2[j], 1);
								}
							}
						}
					} else {
						// Fewer pairs than requiredCount: every pair is played, then singles up to
						// score.
						int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
						for (int j = 0; j < candidates; j++)
							markTriplet(suit, tmp2[j], 2);
						int remaining3 = score - candidates * 2;
						tmp2 = pickSingles(players[seat].counts[suit], remaining3);
						for (int j = 0; j < remaining3; j++)
							markTriplet(suit, tmp2[j], 1);
					}
				} else if (count < score && count > 0) {
					int[] tmp2 = pickTiles(players[seat].counts[suit], count);
					for (int j = 0; j < count; j++)
						markTriplet(suit, tmp2[j], 1);
					int remaining2 = score - count;
					int[][] others = pickSafeTiles(players[seat], remaining2, suit);
					for (int j = 0; j < remaining2; j++)
						markTriplet(others[j][0], others[j][1], 1);
				} else {
					// Void in the row: honorSuit is used only when it holds at least score tiles
					// and requiredCount pairs. Otherwise score tiles come from pickSafeTiles.
					int honorCount = players[seat].suits[honorSuit].size();
					int candidates = countPairs(players[seat].counts[honorSuit]);
					if (honorCount < score || candidates < requiredCount) {
						int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
						for (int j = 0; j < score; j++)
							markTriplet(tmp2[j][0], tmp2[j][1], 1);
					} else {
						int[] tallies = tallyHand(players[seat].suits[honorSuit]);
						int worstID2 = -1;
						int pickup = score;
						boolean ok = true;
						// The lead's runs are replayed in honorSuit. ok ends false when a run is
						// missing, or when the first run found, whose lowest slot becomes
						// worstID2, is below bestScore.
						for (int j = 10; j >= 0; j--) {
							if (sequenceCounts[j] > 0) {
								for (int k = 0; k < sequenceCounts[j]; k++) {
									int y = findSequenceStart(tallies, pivotTile, j + 2);
									if (y != -1) {
										pickup -= 2 * (j + 2);
										markSequence(honorSuit, y, j + 2);
										removePairs(tallies, y, j + 2);
										if (worstID2 != -1)
											continue;
										worstID2 = y;
										if (tileIndex(worstID2, honorSuit) >= bestScore)
											continue;
									}
									ok = false;
								}
							}
						}
						if (ok) {
							if (pairCount > 0) {
								int highestPair = -1;
								int[] pairsPicked = pickPairs(tallies, pairCount);
								for (int j = 0; j < pairCount; j++) {
									pickup -= 2;
									markTriplet(honorSuit, pairsPicked[j], 2);
									removePair(tallies, pairsPicked[j]);
									if (highestPair < pairsPicked[j])
										highestPair = pairsPicked[j];
								}
								// When no runs were placed, the highest loose pair, or else the
								// highest single, sets the strength of the play.
								if (worstID2 == -1)
									worstID2 = highestPair;
							}
							if (pickup > 0) {
								int[] tmp2 = pickTiles(tallies, pickup);
								int testID = -1;
								for (int j = 0; j < pickup; j++) {
									markTriplet(honorSuit, tmp2[j], 1);
									if (testID < tmp2[j])
										testID = tmp2[j];
								}
								if (worstID2 == -1)
									worstID2 = testID;
							}
							// The replayed play is recorded as the lead with no comparison to
							// bestScore.
							bestScore = tileIndex(worstID2, honorSuit);
							bestSeat = seat;
						} else {
							// Failed replay: the marks made above are cleared, and score tiles
							// from pickSafeTiles go instead.
							clearMarks(players[seat]);
							int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
							for (int k = 0; k < score; k++) {
								markTriplet(tmp2[k][0], tmp2[k][1], 1);
							}
						}
					}
				}
			} else
				return;
		} else if (phase == 2) {
			if (meldType == 0) {
				int voidInSuit = 0;
				// otherValue leaves out only the opposite seat, so it includes this seat's own
				// highest tile.
				int otherValue = (suit == honorSuit) ? maxOtherCount(honorSuit, 1, 0) : maxOtherCount(suit, 0, 0);
				int playerTile = lastNonZero(players[seat].counts[suit]);
				if (playerTile == -1)
					voidInSuit = 1;
				int partnerWinning = 0;
				int opponentWinning = 0;
				int neitherWinning = 0;
				// partnerWinning: the opposite seat is winning with bestScore at least the highest
				// slot any counted seat holds. opponentWinning: the previous seat (seat+3) is winning
				// in the same way. neitherWinning covers the rest.
				if (bestSeat == (seat + 2) % 4 && bestScore >= tileIndex(otherValue, suit)) 
				{
					partnerWinning = 1;
				} else if (bestSeat == (seat + 3) % 4 && bestScore >= tileIndex(otherValue, suit))
				{
					opponentWinning = 1;
				} else 
				{
					neitherWinning = 1;
				}
				// Opposite seat winning: findScoringTile puts scoring slots first. Previous seat
				// winning: the cheapest tile. Otherwise it tries to take the lead as in phase 1.
				if (voidInSuit == 0) {
					if (partnerWinning != 0) {
						int bestID = findScoringTile(players[seat].counts[suit]);
						if (tileIndex(bestID, suit) > bestScore) {
							bestScore = tileIndex(bestID, suit);
							bestSeat = seat;
						}
						markTriplet(suit, bestID, 1);
					} else if (opponentWinning != 0) {
						int bestID = findFirstLoose(players[seat].counts[suit]);
						markTriplet(suit, bestID, 1);
					} else if (neitherWinning != 0) {
						int playerTileHere = tileIndex(playerTile, suit);
						if (bestScore < playerTileHere && otherValue <= playerTile) {
							bestScore = playerTileHere;
							bestSeat = seat;
							markTriplet(suit, playerTile, 1);
						} else {
							int bestID = findFirstLoose(players[seat].counts[suit]);
							if (tileIndex(bestID, suit) > bestScore) {
								bestScore = tileIndex(bestID, suit);
								bestSeat = seat;
							}
							markTriplet(suit, bestID, 1);
						}
					}
				} else {
					// No tile in the suit. honorTile only tests whether honorSuit holds anything; its
					// slot is not used.
					int honorTile = findTileForMeld(players[seat].counts[honorSuit]);
					if (honorTile != -1) {
						if (partnerWinning != 0) {
							int[] choice = findSafeSingle(players[seat], -1);
							markTriplet(choice[0], choice[1], 1);
							if (tileIndex(choice[1], choice[0]) > bestScore) {
								bestScore = tileIndex(choice[1], choice[0]);
								bestSeat = seat;
							}
						} else {
							// A honorSuit tile that beats bestScore is played and takes the lead,
							// scoring slots first. Otherwise any tile is played in findSafeTile's
							// order.
							int discardID = findDiscardSingle(players[seat].counts[honorSuit], honorSuit, bestScore);
							if (discardID != -1) {
								bestScore = tileIndex(discardID, honorSuit);
								bestSeat = seat;
								markTriplet(honorSuit, discardID, 1);
							} else {
								int[] choice = findSafeTile(players[seat], -1);
								markTriplet(choice[0], choice[1], 1);
							}
						}
					} else if (partnerWinning != 0) {
						int[] choice = findSafeSingle(players[seat], -1);
						markTriplet(choice[0], choice[1], 1);
					} else
					{
						int[] choice = findSafeTile(players[seat], -1);
						markTriplet(choice[0], choice[1], 1);
					}
				}
			} else if (meldType == 1) {
				// Pair lead at the second follower. It plays as in phase 1, except that scoring
				// pairs are fed to the opposite seat when it is winning, and the cheapest pair or
				// two loose tiles are thrown when the previous seat is winning.
				int count = players[seat].suits[suit].size();
				int enemyValue = maxOtherCount(suit, suit == honorSuit ? 1 : 0, 1);
				int playerTile = lastPair(players[seat].counts[suit]);
				int partnerWinning = 0;
				int opponentWinning = 0;
				if (bestSeat == (seat + 2) % 4 && bestScore >= tileIndex(enemyValue, suit)) {
					partnerWinning = 1;
				} else if (bestSeat == (seat + 3) % 4 && bestScore >= tileIndex(enemyValue, suit)) {
					opponentWinning = 1;
				}
				if (count > 1) {
					if (partnerWinning != 0) {
						int bestID = findPairNonHonor(players[seat].counts[suit]);
						int pairValue = tileIndex(bestID, suit);
						if (bestID != -1) {
							if (pairValue > bestScore) {
								bestScore = pairValue;
								bestSeat = seat;
							}
							markTriplet(suit, bestID, 2);
						} else {
							int[] picks = pickScoringTiles(players[seat].counts[suit], 2);
							for (int k = 0; k < 2; k++) {
								markTriplet(suit, picks[k], 1);
							}
						}
					} else if (opponentWinning != 0) 
					{
						int bestID = firstPairSafe(players[seat].counts[suit]);
						if (bestID != -1) {
							markTriplet(suit, bestID, 2);
						} else {
							int[] picks = pickTiles(players[seat].counts[suit], 2);
							for (int j = 0; j < 2; j++) {
								markTriplet(suit, picks[j], 1);
							}
						}
					} else {
						if (playerTile != -1) {
							int tmp = tileIndex(playerTile, suit);
							if (bestScore < tmp && enemyValue <= playerTile) {
								bestScore = tmp;
								bestSeat = seat;
								markTriplet(suit, playerTile, 2);
							} else {
								int bestID = firstPairSafe(players[seat].counts[suit]);
								if (tileIndex(bestID, suit) > bestScore) {
									bestScore = tileIndex(bestID, suit);
									bestSeat = seat;
								}
								markTriplet(suit, bestID, 2);
							}
						} else {
							int[] picks = pickTiles(players[seat].counts[suit], 2);
							for (int k = 0; k < 2; k++) {
								markTriplet(suit, picks[k], 1);
							}
						}
					}
				} else if (count == 1) {
					int bestID = firstSingle(players[seat].counts[suit]);
					markTriplet(suit, bestID, 1);
					if (partnerWinning != 0) {
						int[] choice = findSafeSingle(players[seat], suit);
						markTriplet(choice[0], choice[1], 1);
					} else {
						int[] choice = findSafeTile(players[seat], suit);
						markTriplet(choice[0], choice[1], 1);
					}
				} else 
				{
					// Void in the row with a honorSuit pair available. When the opposite seat is
					// winning, two scoring-first tiles go. Otherwise a honorSuit pair above
					// bestScore is played and leads, or failing that two tiles from pickSafeTiles.
					int bestID = findPairSpecial(players[seat].counts[honorSuit]);
					if (bestID != -1) {
						if (partnerWinning != 0) {
							int[][] tmp2 = pickSafeTilesAlt(players[seat], 2, -1);
							for (int k = 0; k < 2; k++) {
								markTriplet(tmp2[k][0], tmp2[k][1], 1);
							}
							// The same row and slot twice means pickSafeTilesAlt returned both
							// tiles of one pair, which may then take the lead.
							if (tmp2[0][0] == tmp2[1][0] && tmp2[0][1] == tmp2[1][1]) {
								if (tileIndex(tmp2[0][1], tmp2[0][0]) > bestScore) {
									bestScore = tileIndex(tmp2[0][1], tmp2[0][0]);
									bestSeat = seat;
								}
							}
						} else {
							int discardID = findDiscardPair(players[seat].counts[honorSuit], honorSuit, bestScore);
							if (discardID != -1) {
								bestScore = tileIndex(discardID, honorSuit);
								bestSeat = seat;
								markTriplet(honorSuit, discardID, 2);
							} else {
								int[][] tmp2 = pickSafeTiles(players[seat], 2, -1);
								for (int k = 0; k < 2; k++) {
									markTriplet(tmp2[k][0], tmp2[k][1], 1);
								}
							}
						}
					} else if (partnerWinning != 0) {
						int[][] tmp2 = pickSafeTilesAlt(players[seat], 2, -1);
						for (int k = 0; k < 2; k++) {
							markTriplet(tmp2[k][0], tmp2[k][1], 1);
						}
					} else {
						int[][] tmp2 = pickSafeTiles(players[seat], 2, -1);
						for (int k = 0; k < 2; k++) {
							markTriplet(tmp2[k][0], tmp2[k][1], 1);
						}
					}
				}
			} else if (meldType == 2) {
				int count = players[seat].suits[suit].size();
				// enemyValue is the highest run opening for this length that any seat, this one
				// included, can form.
				int enemyValue = (suit == honorSuit) ? maxThreat(honorSuit,pivotTile, runLength, 1) : maxThreat(suit, pivotTile, runLength, 0);
				int playerStart = findSequenceStart(players[seat].counts[suit], pivotTile, runLength);
				boolean partnerWinning = false;
				// partnerWinning: the opposite seat is winning and no seat shows a higher run. The
				// picks below then put scoring slots first.
				if (bestSeat == (seat + 2) % 4 && bestScore >= tileIndex(enemyValue, suit))
					partnerWinning = true;
				if (count >= score) {
					if (playerStart != -1) {
						if (tileIndex(playerStart, suit) > bestScore) {
							bestScore = tileIndex(playerStart, suit);
							bestSeat = seat;
						}
						markSequence(suit, playerStart, runLength);
					} else {
						int candidates = countPairs(players[seat].counts[suit]);
						if (candidates >= runLength) {
							int[] tallies = tallyHand(players[seat].suits[suit]);
							int pickup = runLength;
							for (int j = runLength - 3; j >= 0; j--) {
								boolean repeat = true;
								while (repeat) {
									repeat = false;
									int y = findSequenceStart(tallies, pivotTile, j + 2);
									if (y != -1) {
										pickup -= j + 2;
										markSequence(suit, y, j + 2);
										removePairs(tallies, y, j + 2);
										repeat = true;
									}
									if (pickup < j + 2)
										repeat = false;
								}
								if (pickup < 2) {
									break;
								}
							}
							// When the opposite seat is winning, the scoring-first pickers replace
							// pickPairs and pickSingles.
							int[] tmp2;
							if (partnerWinning)
								tmp2 = pickPairsNonHonor(tallies, pickup);
							else
								tmp2 = pickPairs(tallies, pickup);
							for (int j = 0; j < pickup; j++)
								markTriplet(suit, tmp2[j], 2);
						} else {
							if (candidates > 0) {
								int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
								for (int j = 0; j < candidates; j++)
									markTriplet(suit, tmp2[j], 2);
							}
							int[] tmp2;
							if (partnerWinning)
								tmp2 = pickSinglesSpecial( players[seat].counts[suit], score - candidates * 2);
							else
								tmp2 = pickSingles(players[seat].counts[suit],score - candidates * 2);
							for (int j = 0; j < score - candidates * 2; j++) {
								markTriplet(suit, tmp2[j], 1);
							}
						}
					}
				} else if (count < score && count > 0) {
					int[] tmp2 = pickTiles(players[seat].counts[suit], count);
					for (int j = 0; j < count; j++)
						markTriplet(suit, tmp2[j], 1);
					int remaining2 = score - count;
					int[][] others;
					if (partnerWinning)
						others = pickSafeTilesAlt(players[seat], remaining2, suit);
					else
						others = pickSafeTiles(players[seat], remaining2, suit);
					for (int j = 0; j < remaining2; j++)
						markTriplet(others[j][0], others[j][1], 1);
				} else {
					playerStart = findSequenceStart(players[seat].counts[honorSuit], pivotTile, runLength);
					if (playerStart != -1) {
						// With the opposite seat winning, the scoring-first picks are tested
						// first: counts tallies only their honorSuit part. Only when those picks
						// contain a run of score / 2 pairs, the lead's run length, is the
						// honorSuit run played instead. Otherwise the picks are played as loose
						// tiles.
						if (partnerWinning) {
							boolean isOk = true;
							int[][] tmp2 = pickSafeTilesAlt(players[seat], score, -1);
							int[] counts = new int[20];
							for (int j = 0; j < score; j++) {
								if (tmp2[j][0] == honorSuit)
									counts[tmp2[j][1]]++;
							}
							int possible = findSequenceStart(counts, pivotTile, score / 2);
							if (possible == -1)
								isOk = false;
							if (isOk == false) {
								for (int j = 0; j < score; j++) {
									markTriplet(tmp2[j][0], tmp2[j][1], 1);
								}
							} else {
								if (tileIndex(playerStart, honorSuit) > bestScore) {
									bestScore = tileIndex(playerStart, honorSuit);
									bestSeat = seat;
								}
								markSequence(honorSuit, playerStart, runLength);
							}
						} else {
							if (tileIndex(playerStart, honorSuit) > bestScore) {
								bestScore = tileIndex(playerStart, honorSuit);
								bestSeat = seat;
							}
							markSequence(honorSuit, playerStart, runLength);
						}
					} else {
						int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
						for (int j = 0; j < score; j++)
							markTriplet(tmp2[j][0], tmp2[j][1], 1);
					}
				}
			} else if (meldType == 3) {
				boolean partnerWinning = false;
				int count = players[seat].suits[suit].size();
				// partnerWinning: the opposite seat holds bestSeat; unlike for a run lead, strength is
				// not tested.
				if (bestSeat == (seat + 2) % 4)
					partnerWinning = true;
				if (count >= score) {
					int candidates = countPairs(players[seat].counts[suit]);
					if (candidates >= requiredCount) {
						if (candidates >= requiredCount) {
							int needed = 0;
							int[] tallies = tallyHand(players[seat].suits[suit]);
							int pickup = score;
							boolean ok = true;
							for (int j = 10; j >= 0; j--) {
								if (sequenceCounts[j] > 0) {
									for (int k = 0; k < sequenceCounts[j]; k++) {
										int y = findSequenceStart(tallies, pivotTile, j + 2);
										if (y != -1) {
											needed += j + 2;
											pickup -= 2 * (j + 2);
											markSequence(suit, y, j + 2);
											removePairs(tallies, y, j + 2);
										} else {
											ok = false;
										}
									}
								}
							}
							if (ok) {
								if (pairCount > 0) {
									int[] pairsPicked;
									if (partnerWinning)
										pairsPicked = pickPairsNonHonor( tallies, pairCount);
									else
										pairsPicked = pickPairs(tallies, pairCount);
									for (int j = 0; j < pairCount; j++) {
										pickup -= 2;
										markTriplet(suit, pairsPicked[j], 2);
										removePair(tallies, pairsPicked[j]);
									}
								}
								if (pickup > 0) {
									int[] tmp2;
									if (partnerWinning)
										tmp2 = pickScoringTiles( tallies, pickup);
									else
										tmp2 = pickTiles(tallies, pickup);
									for (int j = 0; j < pickup; j++)
										markTriplet(suit, tmp2[j], 1);
								}
							} else {
								int remaining2 = requiredCount - needed;
								for (int j = remaining2 - 3; j >= 0; j--) {
									boolean repeat2 = true;
									while (repeat2) {
										repeat2 = false;
										int y = findSequenceStart(tallies, pivotTile, j + 2);
										if (y != -1) {
											pickup -= 2 * (j + 2);
											remaining2 -= j + 2;
											markSequence(suit, y, j + 2);
											removePairs(tallies, y, j + 2);
											repeat2 = true;
										}
										if (remaining2 < j + 2)
											repeat2 = false;
									}
									if (remaining2 < 2) {
										break;
									}
								}
								if (remaining2 > 0) {
									int[] tmp2;
									if (partnerWinning)
										tmp2 = pickPairsNonHonor( tallies, remaining2);
									else
										tmp2 = pickPairs(tallies, remaining2);
									for (int j = 0; j < remaining2; j++) {
										pickup -= 2;
										markTriplet(suit, tmp2[j], 2);
										removePair(tallies, tmp2[j]);
									}
								}
								if (pickup > 0) {
									int[] tmp2;
									if (partnerWinning)
										tmp2 = pickScoringTiles(tallies, pickup);
									else
										tmp2 = pickTiles(tallies, pickup);
									for (int j = 0; j < pickup; j++)
										markTriplet(suit, tmp2[j], 1);
								}
							}
						}
					} else {
						if (partnerWinning) {
							int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
							for (int j = 0; j < candidates; j++)
								markTriplet(suit, tmp2[j], 2);
							int remaining2 = score - candidates * 2;
							tmp2 = pickSinglesSpecial(players[seat].counts[suit], remaining2);
							for (int j = 0; j < remaining2; j++)
								markTriplet(suit, tmp2[j], 1);
						} else {
							int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
							for (int j = 0; j < candidates; j++)
								markTriplet(suit, tmp2[j], 2);
							int remaining2 = score - candidates * 2;
							tmp2 = pickSingles(players[seat].counts[suit], remaining2);
							for (int j = 0; j < remaining2; j++)
								markTriplet(suit, tmp2[j], 1);
						}
					}
				} else if (count < score && count > 0) {
					int[] tmp2 = pickTiles(players[seat].counts[suit], count);
					for (int j = 0; j < count; j++)
						markTriplet(suit, tmp2[j], 1);
					int remaining2 = score - count;
					int[][] others;
					if (partnerWinning)
						others = pickSafeTilesAlt(players[seat], remaining2, suit);
					else
						others = pickSafeTiles(players[seat], remaining2, suit);
					for (int j = 0; j < remaining2; j++)
						markTriplet(others[j][0], others[j][1], 1);
				} else {
					// Void in the row. Plain tiles are picked when honorSuit cannot cover the lead
					// or the opposite seat is winning. The tiles are marked first, and the block
					// after that only decides whether those picks, read as honorSuit tallies,
					// reproduce the lead's runs and pairs and so take the lead.
					int honorCount = players[seat].suits[honorSuit].size();
					int candidates = countPairs(players[seat].counts[honorSuit]);
					if (honorCount < score || candidates < requiredCount || partnerWinning) {
						int[][] tmp2;
						int[] counts = new int[20];
						if (partnerWinning == false)
							tmp2 = pickSafeTilesAlt(players[seat], score, -1);
						else
							tmp2 = pickSafeTiles(players[seat], score, -1);
						for (int j = 0; j < score; j++) {
							if (tmp2[j][0] == honorSuit)
								counts[tmp2[j][1]]++;
							markTriplet(tmp2[j][0], tmp2[j][1], 1);
						}
						candidates = countPairs(counts);
						if (candidates >= requiredCount) {
							boolean ok = true;
							int maxID = -1;
							for (int j = 10; j >= 0; j--) {
								if (sequenceCounts[j] > 0) {
									for (int k = 0; k < sequenceCounts[j]; k++) {
										int y = findSequenceStart(counts, pivotTile, j + 2);
										if (y != -1) {
											removePairs(counts, y, j + 2);
											if (maxID != -1)
												continue;
											maxID = y;
											if (tileIndex(maxID, honorSuit) >= bestScore)
												continue;
										}
										ok = false;
									}
									if (ok == false)
										break;
								}
							}
							if (ok) {
								// lastID and lastID2 are the tileIndex values of the highest pair
								// and of the highest tile among the honorSuit picks.
								int lastID = tileIndex(lastPair(counts), honorSuit);
								int lastID2 = tileIndex(lastNonZero(counts), honorSuit);
								boolean ok2 = false;
								int remainingPairs = 0;
								for (int j = 0; j < 20; j++) {
									if (counts[j] == 2)
										remainingPairs++;
								}
								// With loose pairs in the lead, the picks must still hold that
								// many pairs. With none, lastID2 counts only when score equals
								// singleCount, meaning the lead was all singles.
								if (pairCount > 0 && remainingPairs >= pairCount) {
									if (maxID == -1 && lastID > bestScore)
										maxID = lastID;
									ok2 = true;
								} else if (pairCount == 0) {
									if (maxID == -1 && lastID2 > bestScore && score == singleCount) {
										maxID = lastID2;
									}
									ok2 = true;
								}
								if (maxID != -1 && ok2 && maxID > bestScore) {
									bestScore = maxID;
									bestSeat = seat;
								}
							}
						}
					} else {
						int[] tallies = tallyHand(players[seat].suits[honorSuit]);
						int worstID2 = -1;
						int pickup = score;
						boolean ok = true;
						for (int j = 10; j >= 0; j--) {
							if (sequenceCounts[j] > 0) {
								for (int k = 0; k < sequenceCounts[j]; k++) {
									int y = findSequenceStart(tallies, pivotTile, j + 2);
									if (y != -1) {
										pickup -= 2 * (j + 2);
										markSequence(honorSuit, y, j + 2);
										removePairs(tallies, y, j + 2);
										if (worstID2 != -1)
											continue;
										worstID2 = y;
										if (tileIndex(worstID2, honorSuit) >= bestScore)
											continue;
									}
									ok = false;
								}
							}
						}
						if (ok) {
							if (pairCount > 0) {
								int highestPair = -1;
								int[] pairsPicked = pickPairs(tallies, pairCount);
								for (int j = 0; j < pairCount; j++) {
									pickup -= 2;
									markTriplet(honorSuit, pairsPicked[j], 2);
									removePair(tallies, pairsPicked[j]);
									if (highestPair < pairsPicked[j])
										highestPair = pairsPicked[j];
								}
								if (worstID2 == -1)
									worstID2 = highestPair;
							}
							if (pickup > 0) {
								int[] tmp2 = pickTiles(tallies, pickup);
								int testID = -1;
								for (int j = 0; j < pickup; j++) {
									markTriplet(honorSuit, tmp2[j], 1);
									if (testID < tmp2[j])
										testID = tmp2[j];
								}
								if (worstID2 == -1)
									worstID2 = testID;
							}
							// Unlike phase 1, the replayed honorSuit play is kept only when it
							// beats bestScore. Otherwise the marks are cleared and plain tiles go
							// instead.
							if (tileIndex(worstID2, honorSuit) <= bestScore) {
								clearMarks(players[seat]);
								int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
								for (int k = 0; k < score; k++) {
									markTriplet(tmp2[k][0], tmp2[k][1], 1);
								}
							} else {
								bestScore = tileIndex(worstID2, honorSuit);
								bestSeat = seat;
							}
						} else {
							clearMarks(players[seat]);
							int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
							for (int k = 0; k < score; k++) {
								markTriplet(tmp2[k][0], tmp2[k][1], 1);
							}
						}
					}
				}
			} else
				return;
		} else if (phase == 3) {
			if (meldType == 0) {
				int voidInSuit = 0;
				int playerTile = lastNonZero(players[seat].counts[suit]);
				if (playerTile == -1)
					voidInSuit = 1;
				int partnerWinning = 0;
				int opponentWinning = 0;
				// partnerWinning: the opposite seat is winning. opponentWinning: either neighbour is.
				if (bestSeat == (seat + 2) % 4) 
				{
					partnerWinning = 1;
				} else if (bestSeat == (seat + 1) % 4 || bestSeat == (seat + 3) % 4) 
				{
					opponentWinning = 1;
				}
				// Last seat. Against a neighbour it plays a tile that beats bestScore if there is
				// one, scoring slots first, else its cheapest tile. For the opposite seat it plays
				// scoring tiles first.
				if (voidInSuit == 0) {
					if (opponentWinning != 0) {
						int bestID = findDiscardSingle(players[seat].counts[suit], suit, bestScore);
						if (bestID == -1) {
							bestID = findFirstLoose(players[seat].counts[suit]);
							markTriplet(suit, bestID, 1);
						} else {
							bestScore = tileIndex(bestID, suit);
							bestSeat = seat;
							markTriplet(suit, bestID, 1);
						}
					} else if (partnerWinning != 0) {
						int bestID = findScoringTile(players[seat].counts[suit]);
						int tileValue = tileIndex(bestID, suit);
						if (tileValue > bestScore) {
							bestScore = tileValue;
							bestSeat = seat;
						}
						markTriplet(suit, bestID, 1);
					} else
						// the lead came from this seat itself; nothing is played
						return;
				} else {
					int bestID = findTileForMeld(players[seat].counts[honorSuit]);
					if (bestID != -1) {
						if (partnerWinning != 0) {
							int[] choice = findSafeSingle(players[seat], -1);
							if (tileIndex(choice[1], choice[0]) > bestScore) {
								bestScore = tileIndex(choice[1], choice[0]);
								bestSeat = seat;
							}
							markTriplet(choice[0], choice[1], 1);
						} else
						{
							int discardID = findDiscardSingle(players[seat].counts[honorSuit], honorSuit, bestScore);
							if (discardID != -1) {
								bestScore = tileIndex(discardID, honorSuit);
								bestSeat = seat;
								markTriplet(honorSuit, discardID, 1);
							} else {
								int[] choice = findSafeTile(players[seat], -1);
								markTriplet(choice[0], choice[1], 1);
							}
						}
					} else if (partnerWinning != 0) {
						int[] choice = findSafeSingle(players[seat], -1);
						markTriplet(choice[0], choice[1], 1);
					} else
					{
						int[] choice = findSafeTile(players[seat], -1);
						markTriplet(choice[0], choice[1], 1);
					}
				}
			} else if (meldType == 1) {
				// Same split as for a single: against a neighbour, a pair above bestScore, else
				// the lowest pair, else two loose tiles; for the opposite seat, scoring pairs or
				// scoring tiles.
				int count = players[seat].suits[suit].size();
				int partnerWinning = 0;
				int opponentWinning = 0;
				if (bestSeat == (seat + 2) % 4) 
				{
					partnerWinning = 1;
				} else if (bestSeat == (seat + 1) % 4 || bestSeat == (seat + 3) % 4) 
				{
					opponentWinning = 1;
				}
				if (count > 1) {
					if (opponentWinning != 0) {
						int bestID = findDiscardPair(players[seat].counts[suit], suit, bestScore);
						if (bestID != -1) {
							bestScore = tileIndex(bestID, suit);
							bestSeat = seat;
							markTriplet(suit, bestID, 2);
						} else {
							bestID = firstPairSafe(players[seat].counts[suit]);
							if (bestID != -1) {
								markTriplet(suit, bestID, 2);
							} else {
								int[] picks = pickTiles(players[seat].counts[suit], 2);
								for (int j = 0; j < 2; j++) {
									markTriplet(suit, picks[j], 1);
								}
							}
						}
					} else if (partnerWinning != 0) {
						int bestID = findPairNonHonor(players[seat].counts[suit]);
						if (bestID != -1) {
							int otherValue = tileIndex(bestID, suit);
							if (otherValue > bestScore) {
								bestScore = otherValue;
								bestSeat = seat;
							}
							markTriplet(suit, bestID, 2);
						} else {
							int[] picks = pickScoringTiles(players[seat].counts[suit], 2);
							for (int k = 0; k < 2; k++) {
								markTriplet(suit, picks[k], 1);
							}
						}
					} else
						// the lead came from this seat itself; nothing is played
						return;
				} else if (count == 1) {
					int bestID = firstSingle(players[seat].counts[suit]);
					markTriplet(suit, bestID, 1);
					if (partnerWinning != 0) {
						int[] choice = findSafeSingle(players[seat], suit);
						markTriplet(choice[0], choice[1], 1);
					} else {
						int[] choice = findSafeTile(players[seat], suit);
						markTriplet(choice[0], choice[1], 1);
					}
				} else 
				{
					// Void in the row: findTileForMeld only tests whether honorSuit holds any
					// tile. Unlike phase 2, one honorSuit tile is enough to enter the pair
					// branches below.
					int bestID = findTileForMeld(players[seat].counts[honorSuit]);
					if (bestID != -1) {
						if (partnerWinning != 0) {
							int[][] tmp2 = pickSafeTilesAlt(players[seat], 2, -1);
							for (int k = 0; k < 2; k++) {
								markTriplet(tmp2[k][0], tmp2[k][1], 1);
							}
							if (tmp2[0][0] == tmp2[1][0] && tmp2[0][1] == tmp2[1][1]) {
								if (tileIndex(tmp2[0][1], tmp2[0][0]) > bestScore) {
									bestScore = tileIndex(tmp2[0][1], tmp2[0][0]);
									bestSeat = seat;
								}
							}
						} else {
							int discardID = findDiscardPair(players[seat].counts[honorSuit], honorSuit, bestScore);
							if (discardID != -1) {
								bestScore = tileIndex(discardID, honorSuit);
								bestSeat = seat;
								markTriplet(honorSuit, discardID, 2);
							} else {
								int[][] tmp2 = pickSafeTiles(players[seat], 2, -1);
								for (int k = 0; k < 2; k++) {
									markTriplet(tmp2[k][0], tmp2[k][1], 1);
								}
							}
						}
					} else if (partnerWinning != 0) {
						int[][] tmp2 = pickSafeTilesAlt(players[seat], 2, -1);
						for (int k = 0; k < 2; k++) {
							markTriplet(tmp2[k][0], tmp2[k][1], 1);
						}
					} else {
						int[][] tmp2 = pickSafeTiles(players[seat], 2, -1);
						for (int k = 0; k < 2; k++) {
							markTriplet(tmp2[k][0], tmp2[k][1], 1);
						}
					}
				}
			} else if (meldType == 2) {
				// Run lead at the last seat, handled the same way as in phase 2.
				int count = players[seat].suits[suit].size();
				int otherValue = (suit == honorSuit) ? maxThreat(honorSuit, pivotTile, runLength, 1) : maxThreat(suit, pivotTile, runLength, 0);
				int playerStart = findSequenceStart(players[seat].counts[suit],pivotTile, runLength);
				boolean partnerWinning = false;
				if (bestSeat == (seat + 2) % 4 && bestScore >= tileIndex(otherValue, suit))
					partnerWinning = true;
				if (count >= score) {
					if (playerStart != -1) {
						if (tileIndex(playerStart, suit) > bestScore) {
							bestScore = tileIndex(playerStart, suit);
							bestSeat = seat;
						}
						markSequence(suit, playerStart, runLength);
					} else {
						int candidates = countPairs(players[seat].counts[suit]);
						if (candidates >= runLength) {
							int[] tallies = tallyHand(players[seat].suits[suit]);
							int pickup = runLength;
							for (int j = runLength - 3; j >= 0; j--) {
								boolean repeat = true;
								while (repeat) {
									repeat = false;
									int y = findSequenceStart(tallies, pivotTile, j + 2);
									if (y != -1) {
										pickup -= j + 2;
										markSequence(suit, y, j + 2);
										removePairs(tallies, y, j + 2);
										repeat = true;
									}
									if (pickup < j + 2)
										repeat = false;
								}
								if (pickup < 2) {
									break;
								}
							}
							int[] tmp2;
							if (partnerWinning)
								tmp2 = pickPairsNonHonor( tallies, pickup);
							else
								tmp2 = pickPairs(tallies, pickup);
							for (int j = 0; j < pickup; j++)
								markTriplet(suit, tmp2[j], 2);
						} else {
							if (candidates > 0) {
								int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
								for (int j = 0; j < candidates; j++)
									markTriplet(suit, tmp2[j], 2);
							}
							int[] tmp2;
							if (partnerWinning)
								tmp2 = pickSinglesSpecial( players[seat].counts[suit], score - candidates * 2);
							else
								tmp2 = pickSingles(players[seat].counts[suit], score - candidates * 2);
							for (int j = 0; j < score - candidates * 2; j++) {
								markTriplet(suit, tmp2[j], 1);
							}
						}
					}
				} else if (count < score && count > 0) {
					int[] tmp2 = pickTiles(players[seat].counts[suit], count);
					for (int j = 0; j < count; j++)
						markTriplet(suit, tmp2[j], 1);
					int remaining2 = score - count;
					int[][] others;
					if (partnerWinning)
						others = pickSafeTilesAlt(players[seat], remaining2, suit);
					else
						others = pickSafeTiles(players[seat], remaining2, suit);
					for (int j = 0; j < remaining2; j++)
						markTriplet(others[j][0], others[j][1], 1);
				} else {
					playerStart = findSequenceStart(players[seat].counts[honorSuit], pivotTile, runLength);
					if (playerStart != -1) {
						if (partnerWinning) {
							boolean isOk = true;
							int[][] tmp2 = pickSafeTilesAlt(players[seat], score, -1);
							int[] counts = new int[20];
							for (int j = 0; j < score; j++) {
								if (tmp2[j][0] == honorSuit)
									counts[tmp2[j][1]]++;
							}
							int possible = findSequenceStart(counts, pivotTile, score / 2);
							if (possible == -1)
								isOk = false;
							if (isOk == false) {
								for (int j = 0; j < score; j++) {
									markTriplet(tmp2[j][0], tmp2[j][1], 1);
								}
							} else {
								if (tileIndex(playerStart, honorSuit) > bestScore) {
									bestScore = tileIndex(playerStart, honorSuit);
									bestSeat = seat;
								}
								markSequence(honorSuit, playerStart, runLength);
							}
						} else {
							if (tileIndex(playerStart, honorSuit) > bestScore) {
								bestScore = tileIndex(playerStart, honorSuit);
								bestSeat = seat;
							}
							markSequence(honorSuit, playerStart, runLength);
						}
					} else {
						int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
						for (int j = 0; j < score; j++)
							markTriplet(tmp2[j][0], tmp2[j][1], 1);
					}
				}
			} else if (meldType == 3) {
				// Mixed lead at the last seat, handled the same way as in phase 2.
				boolean partnerWinning = false;
				int count = players[seat].suits[suit].size();
				if (bestSeat == (seat + 2) % 4)
					partnerWinning = true;
				if (count >= score) {
					int candidates = countPairs(players[seat].counts[suit]);
					if (candidates >= requiredCount) {
						if (candidates >= requiredCount) {
							int needed = 0;
							int[] tallies = tallyHand(players[seat].suits[suit]);
							int pickup = score;
							boolean ok = true;
							for (int j = 10; j >= 0; j--) {
								if (sequenceCounts[j] > 0) {
									for (int k = 0; k < sequenceCounts[j]; k++) {
										int y = findSequenceStart(tallies, pivotTile, j + 2);
										if (y != -1) {
											needed += j + 2;
											pickup -= 2 * (j + 2);
											markSequence(suit, y, j + 2);
											removePairs(tallies, y, j + 2);
										} else {
											ok = false;
										}
									}
								}
							}
							if (ok) {
								if (pairCount > 0) {
									int[] pairsPicked;
									if (partnerWinning)
										pairsPicked = pickPairsNonHonor( tallies, pairCount);
									else
										pairsPicked = pickPairs(tallies, pairCount);
									for (int j = 0; j < pairCount; j++) {
										pickup -= 2;
										markTriplet(suit, pairsPicked[j], 2);
										removePair(tallies, pairsPicked[j]);
									}
								}
								if (pickup > 0) {
									int[] tmp2;
									if (partnerWinning)
										tmp2 = pickScoringTiles( tallies, pickup);
									else
										tmp2 = pickTiles(tallies, pickup);
									for (int j = 0; j < pickup; j++)
										markTriplet(suit, tmp2[j], 1);
								}
							} else {
								int remaining2 = requiredCount - needed;
								for (int j = remaining2 - 3; j >= 0; j--) {
									boolean repeat2 = true;
									while (repeat2) {
										repeat2 = false;
										int y = findSequenceStart(tallies, pivotTile, j + 2);
										if (y != -1) {
											pickup -= 2 * (j + 2);
											remaining2 -= j + 2;
											markSequence(suit, y, j + 2);
											removePairs(tallies, y, j + 2);
											repeat2 = true;
										}
										if (remaining2 < j + 2)
											repeat2 = false;
									}
									if (remaining2 < 2) {
										break;
									}
								}
								if (remaining2 > 0) {
									int[] tmp2;
									if (partnerWinning)
										tmp2 = pickPairsNonHonor( tallies, remaining2);
									else
										tmp2 = pickPairs(tallies, remaining2);
									for (int j = 0; j < remaining2; j++) {
										pickup -= 2;
										markTriplet(suit, tmp2[j], 2);
										removePair(tallies, tmp2[j]);
									}
								}
								if (pickup > 0) {
									int[] tmp2;
									if (partnerWinning)
										tmp2 = pickScoringTiles(tallies, pickup);
									else
										tmp2 = pickTiles(tallies, pickup);
									for (int j = 0; j < pickup; j++)
										markTriplet(suit, tmp2[j], 1);
								}
							}
						}
					} else {
						if (partnerWinning) {
							int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
							for (int j = 0; j < candidates; j++)
								markTriplet(suit, tmp2[j], 2);
							int remaining2 = score - candidates * 2;
							tmp2 = pickSinglesSpecial(players[seat].counts[suit], remaining2);
							for (int j = 0; j < remaining2; j++)
								markTriplet(suit, tmp2[j], 1);
						} else {
							int[] tmp2 = pickPairs(players[seat].counts[suit], candidates);
							for (int j = 0; j < candidates; j++)
								markTriplet(suit, tmp2[j], 2);
							int remaining2 = score - candidates * 2;
							tmp2 = pickSingles(players[seat].counts[suit],	remaining2);
							for (int j = 0; j < remaining2; j++)
								markTriplet(suit, tmp2[j], 1);
						}
					}
				} else if (count < score && count > 0) {
					int[] tmp2 = pickTiles(players[seat].counts[suit], count);
					for (int j = 0; j < count; j++)
						markTriplet(suit, tmp2[j], 1);
					int remaining2 = score - count;
					int[][] others;
					if (partnerWinning)
						others = pickSafeTilesAlt(players[seat], remaining2, suit);
					else
						others = pickSafeTiles(players[seat], remaining2, suit);
					for (int j = 0; j < remaining2; j++)
						markTriplet(others[j][0], others[j][1], 1);
				} else {
					int honorCount = players[seat].suits[honorSuit].size();
					int candidates = countPairs(players[seat].counts[honorSuit]);
					if (honorCount < score || candidates < requiredCount || partnerWinning) {
						int[][] tmp2;
						int[] counts = new int[20];
						if (partnerWinning == false)
							tmp2 = pickSafeTilesAlt(players[seat], score, -1);
						else
							tmp2 = pickSafeTiles(players[seat], score, -1);
						for (int j = 0; j < score; j++) {
							if (tmp2[j][0] == honorSuit)
								counts[tmp2[j][1]]++;
							markTriplet(tmp2[j][0], tmp2[j][1], 1);
						}
						candidates = countPairs(counts);
						if (candidates >= requiredCount) {
							boolean ok = true;
							int maxID = -1;
							for (int j = 10; j >= 0; j--) {
								if (sequenceCounts[j] > 0) {
									for (int k = 0; k < sequenceCounts[j]; k++) {
										int y = findSequenceStart(counts, pivotTile, j + 2);
										if (y != -1) {
											removePairs(counts, y, j + 2);
											if (maxID != -1)
												continue;
											maxID = y;
											if (tileIndex(maxID, honorSuit) >= bestScore)
												continue;
										}
										ok = false;
									}
									if (ok == false)
										break;
								}
							}
							if (ok) {
								int lastID = tileIndex(lastPair(counts), honorSuit);
								int lastID2 = tileIndex(lastNonZero(counts), honorSuit);
								boolean ok2 = false;
								int remainingPairs = 0;
								for (int j = 0; j < 20; j++) {
									if (counts[j] == 2)
										remainingPairs++;
								}
								if (pairCount > 0 && remainingPairs >= pairCount) {
									if (maxID == -1 && lastID > bestScore)
										maxID = lastID;
									ok2 = true;
								} else if (pairCount == 0) {
									if (maxID == -1 && lastID2 > bestScore && score == singleCount)
										maxID = lastID2;
									ok2 = true;
								}
								if (maxID != -1 && ok2 && maxID > bestScore) {
									bestScore = maxID;
									bestSeat = seat;
								}
							}
						}
					} else {
						int[] tallies = tallyHand(players[seat].suits[honorSuit]);
						int worstID2 = -1;
						int pickup = score;
						boolean ok = true;
						for (int j = 10; j >= 0; j--) {
							if (sequenceCounts[j] > 0) {
								for (int k = 0; k < sequenceCounts[j]; k++) {
									int y = findSequenceStart(tallies, pivotTile,
											j + 2);
									if (y != -1) {
										pickup -= 2 * (j + 2);
										markSequence(honorSuit, y, j + 2);
										removePairs(tallies, y, j + 2);
										if (worstID2 != -1)
											continue;
										worstID2 = y;
										if (tileIndex(worstID2, honorSuit) >= bestScore)
											continue;
									}
									ok = false;
								}
							}
						}
						if (ok) {
							if (pairCount > 0) {
								int highestPair = -1;
								int[] pairsPicked = pickPairs(tallies,
										pairCount);
								for (int j = 0; j < pairCount; j++) {
									pickup -= 2;
									markTriplet(honorSuit, pairsPicked[j], 2);
									removePair(tallies, pairsPicked[j]);
									if (highestPair < pairsPicked[j])
										highestPair = pairsPicked[j];
								}
								if (worstID2 == -1)
									worstID2 = highestPair;
							}
							if (pickup > 0) {
								int[] tmp2 = pickTiles(tallies, pickup);
								int testID = -1;
								for (int j = 0; j < pickup; j++) {
									markTriplet(honorSuit, tmp2[j], 1);
									if (testID < tmp2[j])
										testID = tmp2[j];
								}
								if (worstID2 == -1)
									worstID2 = testID;
							}
							if (tileIndex(worstID2, honorSuit) <= bestScore) {
								clearMarks(players[seat]);
								int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
								for (int k = 0; k < score; k++) {
									markTriplet(tmp2[k][0], tmp2[k][1], 1);
								}
							} else {
								bestScore = tileIndex(worstID2, honorSuit);
								bestSeat = seat;
							}
						} else {
							clearMarks(players[seat]);
							int[][] tmp2 = pickSafeTiles(players[seat], score, -1);
							for (int k = 0; k < score; k++) {
								markTriplet(tmp2[k][0], tmp2[k][1], 1);
							}
						}
					}
				}
			} else
				return;
		} else
			return;

		// Every branch that did not return ends here, including any that marked nothing.
		finishPlay(players[seat]);
	}

	/**
	 * Replaces hand's marks with a single run. markSequence works on players[seat], so the marks
	 * land in hand only when hand is players[seat].
	 */
	private void resetAndMark(PlayerHand hand, int suit, int start, int length) {
		clearMarks(hand);
		markSequence(suit, start, length);
	}

	/**
	 * Counts the singles and pairs left in a tally after its runs were cut out, giving the loose
	 * parts of a mixed lead.
	 */
	private void countTileKinds(int[] tallies) {
		singleCount = 0;
		pairCount = 0;
		for (int j = 0; j < 20; j++) {
			if (tallies[j] == 1)
				singleCount++;
			else if (tallies[j] == 2)
				pairCount++;
		}
	}

	/**
	 * Returns true when the tiles come from more than one group. Every tile with special == 1
	 * falls in group 4, together with ordinary suit-4 tiles. Example: a special tile and a suit-2
	 * tile give true, while two special tiles of different suits give false.
	 */
	private static boolean spansMultipleSuits(Vector v) {
		int n = v.size();
		boolean flags[] = new boolean[5];
		for (int i = 0; i < 5; i++)
			flags[i] = false;
		for (int i = 0; i < n; i++) {
			Tile tmp = (Tile) v.elementAt(i);
			if (tmp.special == 1)
				flags[4] = true;
			else if (tmp.special == 1)
				continue;
			else
				flags[tmp.suit] = true;
		}
		int distinct = 0;
		for (int i = 0; i < 5; i++) {
			if (flags[i]) {
				distinct++;
				if (distinct > 1)
					return true;
			}
		}
		return false;
	}

	/**
	 * True when every tile of the led row in hand is marked, or when the row is empty.
	 */
	private boolean isCurrentSuitEmpty(PlayerHand hand) {
		int curr = 0;
		int numTiles = hand.suits[suit].size();
		if (numTiles > 0) {
			for (int i = 0; i < numTiles; i++) {
				Tile tmp = (Tile) hand.suits[suit].elementAt(i);
				if (tmp.marked == false)
					curr++;
			}
			if (curr == 0)
				return true;
			else
				return false;
		} else
			return true;
	}

	/**
	 * Clears hand's marks, then marks length tiles in order, starting at the first tile whose
	 * index matches slot id. For length 2 this relies on the pair sitting side by side.
	 */
	private void markRun(PlayerHand hand, int id, int suit, int length) {
		clearMarks(hand);
		int tileID = tileIndex(id, suit);
		Vector activeSuit = hand.suits[suit];
		int num = activeSuit.size();
		for (int i = 0; i < num; i++) {
			Tile tmp = (Tile) activeSuit.elementAt(i);
			if (tmp.index == tileID) {
				for (int j = 0; j < length; j++) {
					tmp = (Tile) activeSuit.elementAt(i + j);
					tmp.marked = true;
				}
				break;
			}
		}
	}

	/**
	 * Checks the tiles marked in hand as a play. Phase 0 works out the lead's shape, and later
	 * phases test the play against the lead. An accepted play goes through finishPlay. Marks are
	 * always cleared afterwards, so a rejected play leaves hand and counts unchanged.
	 */
	public final void evaluateDiscard(PlayerHand hand)
	{
		// With nothing marked the method returns at once, so there is nothing to play or clear.
		Vector kept = collectMarked(hand);
		int keptCount = kept.size();
		if (keptCount == 0)
			return;
		boolean terminate = false;
		// Phase 0 reads a lead from the play: one tile, two equal tiles, or an even number forming
		// one run. Any other play of two or more tiles from one group is treated as a mixed lead.
		// A play drawing on several groups is rejected.
		if (phase == 0) {
			if (spansMultipleSuits(kept))
				terminate = false;
			else {
				if (keptCount == 1) {
					Tile tmp = (Tile) kept.firstElement();
					suit = tmp.special == 1 ? honorSuit : tmp.suit;
					// bestScore takes the tile's own Tile.index, which markTriplet matches against
					// tileIndex values.
					bestScore = tmp.index;
					score = 1;
					bestSeat = hand.seat;
					meldType = 0; 
					terminate = true;
				} 
				else if (keptCount == 2)
				{
					Tile a = (Tile) kept.elementAt(0);
					Tile b = (Tile) kept.elementAt(1);
					if ((a.rank == b.rank) && (a.suit == b.suit)) {
						suit = a.special == 1 ? honorSuit : a.suit;
						bestScore = a.index;
						score = 2;
						bestSeat = hand.seat;
						meldType = 1; 
						terminate = true;
					}
				} 
				else if (keptCount % 2 == 0) {
					if (keptCount >= 4) {
						int tallies[] = tallyHand(kept);
						int half = keptCount / 2;
						// The play has exactly 2 * half tiles, so a run of half pairs uses all of
						// them. Example: six tiles making pairs at slots 4, 5 and 6 give runLength
						// 3 and bestScore tileIndex(4, suit).
						int forwardStart = findSequenceStartForward(tallies,pivotTile, half);
						if (forwardStart != -1) {
							Tile tmp = (Tile) kept.firstElement();
							suit = tmp.special == 1 ? honorSuit : tmp.suit;
							bestScore = tileIndex(forwardStart, suit);
							score = keptCount;
							bestSeat = hand.seat;
							meldType = 2; 
							runLength = half;
							terminate = true;
						}
					}
				}
				// Mixed lead: runs are cut out from longest to shortest and counted in
				// sequenceCounts. The lowest remaining pair and the lowest remaining single are
				// then tested against the other seats.
				if (keptCount >= 2 && terminate == false) {
					int tallies[] = tallyHand(kept);
					Tile tile = (Tile) kept.firstElement();
					boolean recoverPair = true;
					boolean recoverSingle = true;
					boolean runSafe[] = new boolean[11];
					int runStarts[] = new int[11];
					requiredCount = countPairs(tallies);
					for (int i = 10; i >= 0; i--) {
						runSafe[i] = true;
						for (;;) {
							int entry;
							if ((entry = findSequenceStart(tallies, pivotTile,i + 2)) == -1)
								break;
							runStarts[i] = entry;
							// Tested with the first kept tile's suit and special. runSafe[i] and
							// runStarts[i] keep only the last run found of each length.
							runSafe[i] = isSafeSequence(hand, runStarts[i], i + 2,tile.suit, tile.special);
							removePairs(tallies, runStarts[i], i + 2);
							sequenceCounts[i]++;
						}
					}

					int p = firstPair(tallies);

					if (p != -1)
						recoverPair = isSafeTriplet(hand, p, tile.suit,tile.special, 1);
					int s = firstSingle(tallies);
					if (s != -1)
						recoverSingle = isSafeTriplet(hand, s, tile.suit, tile.special, 0);
					// A single that fails isSafeTriplet shrinks the play to that tile alone, as a
					// single lead. markRun replaces the marks so finishPlay takes only this tile.
					// s is not -1 here, because recoverSingle can only be false after a single was
					// found.
					if (recoverSingle == false) {
						if (tile.special == 1) {
							suit = honorSuit;
							bestScore = tileIndex(s, honorSuit);
						} else {
							suit = tile.suit;
							bestScore = tileIndex(s, tile.suit);
						}
						score = 1;
						bestSeat = hand.seat;
						meldType = 0;
						if (tile.special == 1)
							markRun(hand, s, honorSuit, 1);
						else if (tile.special != 1)
							markRun(hand, s, tile.suit, 1);
						terminate = true;
					} 
					else if (recoverPair) {
						// The single and the pair passed, or were absent. The shortest run that
						// failed isSafeSequence, if any, becomes a run lead on its own. m stays 1
						// only when every run passed.
						int m = 1;
						for (int i = 0; i < 11; i++) {
							if (runSafe[i] == true)
								continue;
							else
								m = 0; 
							if (tile.special == 1) {
								suit = honorSuit;
								bestScore = tileIndex(runStarts[i], honorSuit);
							} else {
								suit = tile.suit;
								bestScore = tileIndex(runStarts[i], tile.suit);
							}
							score = 2 * (i + 2);
							bestSeat = hand.seat;
							meldType = 2; 
							runLength = i + 2;
							if (tile.special == 1) {
								resetAndMark(hand, honorSuit, runStarts[i],i + 2);
							} else if (tile.special != 1) {
								resetAndMark(hand, tile.suit, runStarts[i], i + 2);
							}
							terminate = true;
							break;
						}
						// Every part passed: the whole play stands as a mixed lead, and
						// countTileKinds fills singleCount and pairCount from the leftover tally.
						if (m != 0) {
							countTileKinds(tallies);
							if (tile.special == 1)
								suit = honorSuit;
							else
								suit = tile.suit;
							score = keptCount;
							meldType = 3;
							terminate = true;
							bestSeat = hand.seat;
						}
					} else {
						// The lowest pair failed isSafeTriplet, so the play shrinks to that pair
						// as a pair lead.
						if (tile.special == 1) {
							suit = honorSuit;
							bestScore = tileIndex(p, honorSuit);
						} else {
							suit = tile.suit;
							bestScore = tileIndex(p, tile.suit);
						}
						score = 2;
						bestSeat = hand.seat;
						meldType = 1;
						if (tile.special == 1)
							markRun(hand, p, honorSuit, 2);
						else if (tile.special != 1)
							markRun(hand, p, tile.suit, 2);
						terminate = true;
					}
				}
			}
		} 
		else if (phase != 0) {
			if ((meldType == 0) && (keptCount == 1)) {
				Tile tile = (Tile) kept.firstElement();
				// Marked tiles stay in hand.suits until finishPlay, so this size includes the
				// tile being played.
				int currentTiles = hand.suits[suit].size();

				// A seat holding the led row must play from it, and takes the lead with a higher
				// Tile.index.
				if (currentTiles > 0) {
					if (((tile.special == 1) && (suit == honorSuit))
							|| ((tile.special == 0) && (suit == tile.suit))) {
						if (tile.index > bestScore) {
							bestScore = tile.index;
							bestSeat = hand.seat;
						}
						terminate = true;
					}
				}
				else if (currentTiles == 0) {
					// Void in the led row: a special tile is accepted and may take the lead, and
					// an ordinary tile is accepted as a throw.
					if (tile.special == 1) {
						if (tile.index > bestScore) {
							bestScore = tile.index;
							bestSeat = hand.seat;
						}
						terminate = true;
					}
					else if (tile.special == 0)
						terminate = true;
				}
			} 
			else if (meldType == 1 && (keptCount == 2)) {
				// Pair follow. currentTiles here is read from players[seat], not from hand.
				Tile tile = (Tile) kept.elementAt(0);
				Tile tileB = (Tile) kept.elementAt(1);
				int currentTiles = players[seat].suits[suit].size();
				// With one tile in the row, it must be one of the two played. With none, any two
				// tiles pass, and only two equal special tiles can take the lead.
				if (currentTiles <= 1) {
					if (currentTiles == 1) {
						Tile onlyTile = (Tile) players[seat].suits[suit]
								.firstElement();
						if (onlyTile.equals(tile) || onlyTile.equals(tileB))
							terminate = true;
					} 
					else if (currentTiles == 0) {
						if ((tile.suit == tileB.suit) && (tile.special == 1)
								&& (tileB.special == 1)
								&& (tile.rank == tileB.rank)) {
							if (tile.index > bestScore) {
								bestScore = tile.index;
								bestSeat = hand.seat;
							}
						}
						terminate = true;
					}
				} 
				else if (((tile.rank == tileB.rank) && (tile.suit == tileB.suit))) {
					// An equal pair from the led row is accepted and may take the lead.
					if ((tile.special == 1 && (suit == honorSuit))
							|| ((tile.special == 0) && (suit == tile.suit))) {
						if (tile.index > bestScore) {
							bestScore = tile.index;
							bestSeat = hand.seat;
						}
						terminate = true;
					}
				} 
				else if ((tile.special == 1) && (tileB.special == 1)) {
					// Two unequal special tiles are accepted only when the led row is honorSuit
					// and hand holds no pair there. In any other row identifier stays 0 and the
					// play is refused.
					int identifier = 0;
					if (suit == honorSuit)
						identifier = lastPair(hand.counts[honorSuit]);
					if (identifier == -1)
						terminate = true;
				} 
				else if ((tile.special == 0) && (tileB.special == 0)
						&& (tile.suit == tileB.suit)) {
					// Two unequal tiles of one ordinary suit are accepted only when that suit was
					// led and hand holds no pair in it.
					int identifier = 0;
					if (suit == tile.suit)
						identifier = lastPair(hand.counts[tile.suit]);
					if (identifier == -1)
						terminate = true;
				}
			} 
			else if ((meldType == 2) && ((keptCount % 2 == 0))
					&& (keptCount == score)) {
				// Run follow, entered only when the play has exactly score tiles.
				int currentTiles = players[seat].suits[suit].size();
				if (currentTiles < keptCount) {
					// Inside currentTiles < keptCount, this test holds only when currentTiles is
					// 0.
					if ((currentTiles < 1) || (currentTiles >= keptCount)) {
						// Void in the row: any play is accepted, and a one-group play of special
						// tiles that holds a run of runLength may take the lead.
						if (currentTiles == 0) {
							Tile tile;
							int startingPoint;
							if (spansMultipleSuits(kept) == false) {
								tile = (Tile) kept.firstElement();
								if (tile.special == 1) {
									startingPoint = findSequenceStart(tallyHand(kept), pivotTile,runLength);
									if (startingPoint != -1) {
										if (tileIndex(startingPoint, honorSuit) > bestScore) {
											bestScore = tileIndex(startingPoint, honorSuit);
											bestSeat = hand.seat;
										}
									}
								}
							}
							terminate = true;
						}
					} 
					else if (currentTiles >= 1 && currentTiles < keptCount) {
						// Short in the row: the play is accepted only when it contains every row
						// tile held.
						int tally = 0;
						for (int i = 0; i < keptCount; i++) {
							Tile tile = (Tile) kept.elementAt(i);
							if (((suit == honorSuit) && (tile.special == 1))
									|| ((suit != honorSuit) && (tile.suit == suit))) {
								tally++;
							}
						}
						if (tally == currentTiles)
							terminate = true;
					}
				} 
				else {
					// Enough suit tiles: a matching run is accepted, and takes the lead when it beats
					// bestScore.
					if (spansMultipleSuits(kept) == false) {
						int tallies[] = tallyHand(kept);
						int identifier = findSequenceStart(tallies, pivotTile,runLength);
						if (identifier != -1) {
							if (tileIndex(identifier, suit) > bestScore) {
								bestScore = tileIndex(identifier, suit);
								bestSeat = hand.seat;
							}
							terminate = true;
						}
						else if (identifier == -1) {
							// No run in the play and none in hand. With fewer pairs than
							// runLength, all pairs must be played. Otherwise the shorter runs the
							// hand can form must also appear in the play.
							int handStart = findSequenceStart(hand.counts[suit],pivotTile, runLength);
							// When the hand can form a full run but the play has none, the play is
							// refused.
							if (handStart == -1) {
								System.out.println("Here");
								int keptPairs = countPairs(tallyHand(kept));
								int myPairs = countPairs(hand.counts[suit]);
								// With fewer pairs than runLength, every pair held in the row must
								// be in the play.
								if ((runLength > myPairs) && (keptPairs == myPairs))
									terminate = true;
								else if ((runLength <= myPairs)	&& (keptPairs == runLength)) {
									// Otherwise the play must have exactly runLength pairs and
									// follow the same shorter-run filling that playTurn uses. A
									// mismatch fails the play only when the hand has no other run
									// of that length and fewer pairs remain owed than the run's
									// length.
									boolean terminateB = true;
									int tally[] = tallyHand(players[seat].suits[suit]);
									int toPick = runLength;
									for (int i = runLength - 3; i >= 0; i--) {
										boolean success = true;
										while (success) {
											success = false;
											int handRun, playedRun;
											if ((handRun = findSequenceStart(tally, pivotTile,i + 2)) != -1) {
												playedRun = findSequenceStart(tallyHand(kept),pivotTile, i + 2);
												toPick -= i + 2;
												removePairs(tally, handRun,i + 2);
												success = true;
												int nextHandRun = findSequenceStart(tally, pivotTile, i + 2);
												if ((handRun != playedRun)
														&& (toPick < i + 2) && (nextHandRun == -1)) {
													terminateB = false;
												}
											}
											if ((toPick < i + 2) || (terminateB == false))
												break;
										}

										if (toPick < 2 || terminateB == false)
											break;
									}
									if (terminateB)
										terminate = true;
								}
							}
						}
					}
				}
			}
			else if ((meldType == 3) && (keptCount == score)) 
			{
				// Mixed follow, entered only when the play has exactly score tiles.
				Tile tile = (Tile) kept.firstElement();
				int tallies[] = tallyHand(kept);
				int currentTiles = hand.suits[suit].size();

				// A play drawing on several groups is accepted only once no unmarked tile of the
				// led row remains.
				if (spansMultipleSuits(kept)&& isCurrentSuitEmpty(hand)) {
					terminate = true;
				} 
				else if ((spansMultipleSuits(kept) == false) && currentTiles == 0) {
					// No tiles in the led row and a one-group play. Ordinary tiles are accepted as
					// a throw. Special tiles are accepted and then checked, as in playTurn's void
					// branch, for whether they reproduce the lead's runs and pairs and so take the
					// lead.
					if (tile.special == 0) {
						terminate = true;
					} 
					else if (tile.special == 1) {
						int identifier = countPairs(tallies);
						if (identifier >= requiredCount) {
							boolean success = true;
							int identifier2 = -1;
							for (int i = 10; i >= 0; i--) {
								if (sequenceCounts[i] > 0) {
									for (int k = 0; k < sequenceCounts[i]; k++) {
										int start = findSequenceStart(tallies,pivotTile, i + 2);
										if (start != -1) {
											removePairs(tallies, start, i + 2);
											if (identifier2 != -1)
												continue;
											identifier2 = tileIndex(start, honorSuit);
											if (identifier2 >= bestScore)
												continue;
										}
										success = false;
									}
									if (success == false)
										break;
								}
							}

							if (success) {
								int lastID = tileIndex(lastPair(tallies), honorSuit);
								// lastID2 is the Tile.index of the last tile in the play.
								int lastID2 = ((Tile) kept.lastElement()).index;
								boolean success2 = false;
								int remainingPairs = 0;
								for (int i = 0; i < 20; i++) {
									if (tallies[i] == 2)
										remainingPairs++;
								}
								if ((pairCount > 0)	&& (remainingPairs >= pairCount)) {
									if ((identifier2 == -1)&& (lastID > bestScore))
										identifier2 = lastID;
									success2 = true;
								} else if (pairCount == 0) {
									if ((identifier2 == -1)&& (lastID2 > bestScore) && (kept.size() == singleCount))
										identifier2 = lastID2;
									success2 = true;
								}
								if (identifier2 != -1 && success2	&& identifier2 > bestScore) {
									bestScore = identifier2;
									bestSeat = hand.seat;
								}
							}
						}
						terminate = true;
					}
				}
				else if (spansMultipleSuits(kept) == false
						&& (tile.suit == suit)) {
					// Play from the led row. tallies2 counts the whole row held, played tiles
					// included, since marks are removed only by finishPlay. A play with fewer than
					// requiredCount pairs is accepted only when the hand has no pair in the row
					// outside it.
					int tallies2[] = tallyHand(hand.suits[suit]);
					int keptSequences[] = new int[11];
					int totalSequences[] = new int[11];

					int loosePairs = countPairs(tallies);
					if ((countPairs(tallies) >= requiredCount)
							|| (countPairs(tallies2) != countPairs(tallies))) {
						if (requiredCount <= loosePairs) {
							// totalSequences counts the lead-length runs the hand could form, and
							// keptSequences counts those found in the play. A run missing from the
							// play fails it only when the hand could have formed that run.
							for (int i = 10; i >= 0; i--) {
								if (sequenceCounts[i] > 0) {
									for (int k = 0; k < sequenceCounts[i]; k++) {
										int identifier;
										if ((identifier = findSequenceStart(tallies2, pivotTile,i + 2)) != -1) {
											totalSequences[i]++;
											removePairs(tallies2,identifier, i + 2);
										}
									}
								}
							}

							boolean success = true;
							for (int i = 10; i >= 0; i--) {
								if (sequenceCounts[i] > 0) {
									for (int k = 0; k < sequenceCounts[i]; k++) {
										int identifier;
										if ((identifier = findSequenceStart(
												tallies, pivotTile,
												i + 2)) != -1) {
											loosePairs -= i + 2;
											keptSequences[i]++;
											removePairs(tallies,
													identifier,i + 2);
										} else if (totalSequences[i] > keptSequences[i]) {
											success = false;
										}
									}
								}
							}
							if (success) {
								boolean success2 = true;
								int[] handTally = tallyHand(players[seat].suits[suit]);
								// loosePairs now counts the play's pairs outside the lead's runs.
								// They must pass the same shorter-run check as a run follow.
								int myPickUp = loosePairs;
								for (int k = loosePairs - 3; k >= 0; k--) {
									boolean repeat = true;
									while (repeat) {
										repeat = false;
										int handRun, playedRun, nextHandRun;
										if ((handRun = findSequenceStart(
												handTally, pivotTile, k + 2)) != -1) {
											playedRun = findSequenceStart(
													tallyHand(kept), pivotTile, k + 2);
											myPickUp -= k + 2;
											removePairs(handTally,handRun, k + 2);
											repeat = true;
											nextHandRun = findSequenceStart(
													handTally, pivotTile, k + 2);
											if ((handRun != playedRun)
													&& (myPickUp < k + 2)
													&& (nextHandRun == -1)) {
												success2 = false;
											}
										}
										if ((myPickUp < k + 2)
												|| (success2 == false)) {
											break;
										}
									}
									if (myPickUp < 2 || success2 == false)
										break;
								}
								if (success2) {
									terminate = true;
								}
							}
						}
					} else {
						terminate = true;
					}
				}
			}
		}

		// Runs on both outcomes, after finishPlay has removed any accepted tiles.
		if (terminate)
			finishPlay(hand);
		clearMarks(hand);
	}
}
