/*
 * Checks the arithmetic of PuzzleHints and that the free hints come only once.
 */
package com.teltafen.hexfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PuzzleHintsTest {

	@Test
	public void availableHintsAreRewardsPlusPaidLessUsed() {
		PuzzleHints hints = new PuzzleHints();
		hints.setTotals(2, 15, 40);
		// The totals read as 2 used, 15 reward and 40 paid: 15 + 40 - 2 = 53.
		assertEquals(53, hints.getAvailable());
		hints.useHint();
		hints.addPaid(15);
		// One more used and 15 more paid: 15 + 55 - 3 = 67.
		assertEquals(67, hints.getAvailable());
		assertEquals(55, hints.getPaidHints());
	}

	@Test
	public void freeHintsComeOnceAndGroupsCountBeyondThem() {
		PuzzleHints hints = new PuzzleHints();
		assertEquals(0, hints.getRewardedGroups());
		assertEquals(PuzzleHints.HintAlert.FIRST, hints.checkFree());
		assertEquals(5, hints.getRewardHints());
		assertNull(hints.checkFree());
		// Each rewarded group returns 5 and is counted.
		assertEquals(5, hints.addRewardedGroup());
		assertEquals(5, hints.addRewardedGroup());
		assertEquals(2, hints.getRewardedGroups());
	}
}
