/*
 * Checks GameState against a Robolectric application database: reads of unsaved rows, whole-row
 * replacement and the sums over rows.
 */
package com.teltafen.hexfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

	@Test
	public void statesAreReplacedAndSummedApartFromTheHintTotals() {
		GameState state = new GameState(RuntimeEnvironment.getApplication());
		GameState.State fresh = state.loadState(3);
		assertFalse(fresh.isDone());
		assertEquals("", fresh.getInfo());
		assertEquals(0, state.loadState(-1).getPaidHints());

		state.saveState(new GameState.State(3, false, 1, "AB,"));
		// Replaces the earlier row 3, so its info and its used count of 1 are gone.
		state.saveState(new GameState.State(3, true, 2, "CD,5"));
		state.saveState(new GameState.State(4, false, 3, ""));
		state.saveState(new GameState.State(-1, 10, 40));
		assertEquals("CD,5", state.loadState(3).getInfo());
		// Row 4 is not done, and the totals row never is.
		assertEquals(Arrays.asList(3), state.getDone());
		// 2 from row 3 plus 3 from row 4, with the totals row adding 0.
		assertEquals(5, state.getUsedHints());
		assertEquals(10, state.loadState(-1).getRewardHints());
		assertEquals(40, state.loadState(-1).getPaidHints());
	}
}
