/*
 * Plays PuzzleActivity through the PuzzleScreen helper under Robolectric. Each test launches a
 * puzzle screen and taps cells, popups, tool buttons and dialogs. It then checks what the screen
 * shows, how the activity ends and what GameState has stored. played seeds the database as earlier
 * sessions would, and some tests launch a second screen to check what a new visit restores.
 */
package com.teltafen.hexfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.teltafen.hexfig.model.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

	/** Saves puzzles as done, and the hint totals, as earlier play would have. */
	private static void played(int reward, int... done) {
		// Marks each given puzzle done with no hints and no grid, then writes the totals row with
		// the given reward hints; the totals row is replaced whole, so its paid count goes back to
		// 0.
		GameState state = new GameState(RuntimeEnvironment.getApplication());
		for (int num : done)
			state.saveState(new GameState.State(num, true, 0, ""));
		state.saveState(new GameState.State(-1, reward, 0));
	}

	private static String[] solveAndFinish(PuzzleScreen screen) throws Exception {
		screen.solve();
		return new String[] {
				screen.popupText(R.id.completed_status), screen.popupText(R.id.completed_info)
		};
	}

	@Test
	public void enteringTheAnswerCompletesThePuzzleAndLocksIt() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		// A first launch offers the free hints before anything else.
		assertEquals("Free Hints", PuzzleScreen.answerDialog());
		screen.enter(5, 3);
		screen.enter(6, 8);
		// The test expects these two entries to leave at least one rule broken.
		assertTrue(screen.ruleStates().contains(Rule.State.BAD));
		String[] status = solveAndFinish(screen);
		// Entering every answer turns all eight rules of puzzle 0 good.
		assertEquals(Collections.nCopies(8, Rule.State.GOOD), screen.ruleStates());
		assertEquals("Puzzle completed", status[0]);
		assertEquals("1 to go for Medium level", status[1]);
		assertEquals("Return to\nEasy", screen.popupText(R.id.return_to_level));

		// Back closes the finish popup, and tapping a cell afterwards opens nothing, as the
		// completed puzzle takes no more entries.
		screen.activity.onBackPressed();
		PuzzleScreen.tap(screen.cell(0));
		assertNull(screen.popup());
		assertEquals(Collections.singletonList(0), new GameState(screen.activity).getDone());
	}

	@Test
	public void finishingShowsTheLevelStatus() throws Exception {
		played(5, 0);
		PuzzleScreen screen = new PuzzleScreen(1, "Easy");
		String[] status = solveAndFinish(screen);
		assertEquals("Medium level unlocked", status[0]);
		assertEquals("You get 5 free hints", status[1]);
		// The 5 seeded reward hints plus the 5 granted when the level unlocks.
		assertEquals(10, new GameState(screen.activity).loadState(-1).getRewardHints());

		// The same database is seeded again, so the puzzles finished above stay recorded alongside
		// the new ones.
		played(15, 1, 2, 3, 4);
		screen = new PuzzleScreen(0, "Easy");
		status = solveAndFinish(screen);
		assertEquals("Puzzle completed", status[0]);
		assertEquals("1 more left in game", status[1]);

		played(15, 0, 2, 3, 4, 5);
		screen = new PuzzleScreen(1, "Easy");
		// With every other puzzle recorded as done, finishing puzzle 1 finishes the game.
		assertEquals("Game completed", solveAndFinish(screen)[0]);
	}

	@Test
	public void finishButtonsEndWithTheirResult() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		screen.solve();
		screen.tapPopup(R.id.return_to_level);
		assertTrue(screen.activity.isFinishing());
		// Return to level ends the activity with result code 3; the case below ends with 2 from
		// return to main.
		assertEquals(3, Shadows.shadowOf(screen.activity).getResultCode());

		screen = new PuzzleScreen(1, "Easy");
		screen.solve();
		screen.tapPopup(R.id.return_to_main);
		assertEquals(2, Shadows.shadowOf(screen.activity).getResultCode());
	}

	@Test
	public void aNewVisitRestoresDigitsHintsAndCalculator() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(2, "Medium");
		screen.enter(4, 7);
		PuzzleScreen.tap(screen.cell(5));
		screen.tapPopup(R.id.digit_hint);
		// Answers the newest dialog, the hint confirmation, with yes.
		PuzzleScreen.answerDialog();
		screen.tool(R.id.calc_button);
		screen.tapPopup(R.id.calc_4);
		screen.tapPopup(R.id.calc_plus);
		screen.tapPopup(R.id.calc_5);
		// Taking the activity through pause, stop and destroy makes the next screen a new visit
		// that must restore from storage.
		screen.controller.pause().stop().destroy();

		screen = new PuzzleScreen(2, "Medium");
		assertEquals("7", screen.digit(4));
		// The hint revealed cell 5's answer, 9, and marked the cell as both shown and used.
		assertEquals("9", screen.digit(5));
		assertTrue(screen.cellView(5).getHintShow());
		assertTrue(screen.cellView(5).getHintUsed());
		screen.tool(R.id.calc_button);
		// The unfinished calculation comes back as it was keyed.
		assertEquals("4 + 5", screen.popupText(R.id.calc_text));
	}

	@Test
	public void hintsAreUsedAndThenBought() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		assertEquals("Free Hints", PuzzleScreen.answerDialog());
		PuzzleScreen.tap(screen.cell(3));
		screen.tapPopup(R.id.digit_hint);
		// Declining the hint leaves the cell empty and spends nothing.
		assertEquals("Use Hint?", PuzzleScreen.answerDialog(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("", screen.digit(3));

		// Spends all five free hints, one on each of cells 0 to 4.
		for (int cell = 0; cell < 5; ++cell) {
			PuzzleScreen.tap(screen.cell(cell));
			screen.tapPopup(R.id.digit_hint);
			assertEquals("Use Hint?", PuzzleScreen.answerDialog());
		}
		assertEquals("4", screen.digit(3));
		assertTrue(screen.cellView(3).getHintUsed());
		assertEquals(5, new GameState(screen.activity).getUsedHints());

		PuzzleScreen.tap(screen.cell(5));
		screen.tapPopup(R.id.digit_hint);
		// With no hints left, a hint request turns into the offer to buy.
		assertEquals("Buy Hints?", PuzzleScreen.answerDialog());
		assertEquals("\u00D70 current hints", screen.popupText(R.id.unused_hints));
	}

	@Test
	public void theStoreSellsOnlyWhenThePurchaseGoesThrough() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		PuzzleScreen.answerDialog();
		screen.tool(R.id.hint_button);
		assertEquals("\u00D75 current hints", screen.popupText(R.id.unused_hints));
		View entry = screen.popupView(R.id.store_entry_2);
		assertEquals("(40 hints)", PuzzleScreen.text(entry.findViewById(R.id.buy_text)));
		// There is no store price in the test, so tapping the entry buys nothing and the count
		// stays at 5.
		assertEquals("no store", PuzzleScreen.text(entry.findViewById(R.id.buy_price)));
		PuzzleScreen.tap(entry);
		screen.tool(R.id.hint_button);
		assertEquals("\u00D75 current hints", screen.popupText(R.id.unused_hints));

		// Lets the next purchase go through, so entry 4 adds 250 paid hints and the advert view is
		// hidden, both on this screen and on the next launch.
		com.teltafen.iap.Purchase.letNextPurchaseThrough();
		screen.tapPopup(R.id.store_entry_4);
		assertEquals("Paid Hints", PuzzleScreen.answerDialog());
		assertEquals(250, new GameState(screen.activity).loadState(-1).getPaidHints());
		assertEquals(View.GONE, screen.activity.findViewById(R.id.adView).getVisibility());

		screen = new PuzzleScreen(0, "Easy");
		assertEquals(View.GONE, screen.activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void calculatorAndTables() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		screen.tool(R.id.tables_button);
		screen.tapPopup(R.id.tables_calchist);
		// With no calculations yet, the history column starts with its heading.
		assertTrue(screen.tableColumn(0).startsWith("Calculator\n"));

		screen.tool(R.id.calc_button);
		for (int key : new int[] { R.id.calc_1, R.id.calc_2, R.id.calc_times, R.id.calc_3,
				R.id.calc_equals })
			screen.tapPopup(key);
		assertEquals("36", screen.popupText(R.id.calc_text));

		screen.tool(R.id.tables_button);
		screen.tapPopup(R.id.tables_calchist);
		// After 12 × 3 = 36, the history column holds that single line.
		assertEquals("12 \u00D7 3 = 36", screen.tableColumn(0));

		screen.tool(R.id.tables_button);
		screen.tapPopup(R.id.tables_squares);
		// Choosing a table hides the selector.
		assertEquals(View.GONE, screen.popupView(R.id.tables_select).getVisibility());
		// Squares are dealt across the columns in turn: column 0 holds 1, 16, 49 (1², 4², 7²) and
		// column 1 holds 4, 25 (2², 5²), which fits three columns.
		assertTrue(screen.tableColumn(0).startsWith("1\n16\n49\n"));
		assertTrue(screen.tableColumn(1).startsWith("4\n25\n"));
	}

	@Test
	public void helpShowsItsPages() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		screen.tool(R.id.help_button);
		screen.tapPopup(R.id.help_hints);
		assertEquals("Hints", screen.popupText(R.id.popup_title));
		assertEquals(View.VISIBLE, screen.popupView(R.id.help_buy_hints).getVisibility());
		// A tap on the help page itself closes the popup.
		PuzzleScreen.tap(screen.popup().getContentView());
		assertNull(screen.popup());
	}

	@Test
	public void clearEmptiesAllButHintsAndIsKept() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		PuzzleScreen.answerDialog();
		screen.enter(0, 1);
		PuzzleScreen.tap(screen.cell(1));
		screen.tapPopup(R.id.digit_hint);
		PuzzleScreen.answerDialog();

		screen.tool(R.id.clear_button);
		assertEquals("Clear Puzzle?", PuzzleScreen.answerDialog(DialogInterface.BUTTON_NEGATIVE));
		// Declining the clear keeps the entered 1.
		assertEquals("1", screen.digit(0));
		screen.tool(R.id.clear_button);
		PuzzleScreen.answerDialog();
		assertEquals("", screen.digit(0));
		// Accepting empties the entered digit but keeps the hinted 6, and a new visit shows the
		// same.
		assertEquals("6", screen.digit(1));

		screen = new PuzzleScreen(0, "Easy");
		assertEquals("", screen.digit(0));
		assertEquals("6", screen.digit(1));
	}

	@Test
	public void backClosesThePopupFirst() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		PuzzleScreen.tap(screen.cell(0));
		assertTrue(screen.popup().isShowing());
		// The first back only dismisses the cell popup; the second finishes the activity.
		screen.activity.onBackPressed();
		assertNull(screen.popup());
		assertFalse(screen.activity.isFinishing());
		screen.activity.onBackPressed();
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void draggingMovesThePopupAndPressesNothing() throws Exception {
		PuzzleScreen screen = new PuzzleScreen(0, "Easy");
		PuzzleScreen.tap(screen.cell(0));
		View key = screen.popupView(R.id.digit_5);
		WindowManager.LayoutParams where =
				(WindowManager.LayoutParams)key.getRootView().getLayoutParams();
		int x = where.x;
		PuzzleScreen.touch(key, MotionEvent.ACTION_DOWN, 0, 0);
		// A 100-pixel move between down and up drags the popup window 100 in x, enters no digit
		// and leaves the popup open.
		PuzzleScreen.touch(key, MotionEvent.ACTION_MOVE, 100, 0);
		PuzzleScreen.touch(key, MotionEvent.ACTION_UP, 100, 0);
		assertEquals(x + 100, ((WindowManager.LayoutParams)key.getRootView().getLayoutParams()).x);
		assertEquals("", screen.digit(0));
		assertTrue(screen.popup().isShowing());
	}
}
