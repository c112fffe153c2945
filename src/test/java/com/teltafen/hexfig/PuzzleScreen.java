/*
 * Launches PuzzleActivity under Robolectric with a puzzle number and group name in its intent, and
 * lets tests act on it as a player would. Touches are dispatched to views, buttons are clicked and
 * dialogs are answered, with the main looper idled after each action so that posted work has run
 * before the test looks. Cells are found by their G-prefixed tags and the open popup by reading
 * the activity's private m_popup field. solve enters answers taken from a freshly loaded copy of
 * the same shipped puzzle.
 */
package com.teltafen.hexfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.teltafen.hexfig.model.Puzzle;
import com.teltafen.hexfig.model.Rule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: launches the puzzle screen and taps it as a player would. */
public class PuzzleScreen {

	public final ActivityController<PuzzleActivity> controller;
	public final PuzzleActivity activity;

	public PuzzleScreen(int puzzle, String groupName) {
		// Background work runs at once, and its results arrive when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("puzzle", puzzle)
				.putExtra("groupname", groupName);
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void touch(View view, int action, float x, float y) {
		// Down and event times are 0 and no modifier keys are held; the coordinates are in the
		// view's own space.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	public static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 0, 0);
		touch(view, MotionEvent.ACTION_UP, 0, 0);
	}

	public View cell(int index) {
		return activity.getWindow().getDecorView().findViewWithTag("G" + index);
	}

	public PuzzleActivity.CellView cellView(int index) {
		return (PuzzleActivity.CellView)cell(index);
	}

	/** The digit a cell shows, "" when empty. */
	public String digit(int index) {
		ViewGroup cell = (ViewGroup)cell(index);
		// The digit is the cell's last child view.
		return ((TextView)cell.getChildAt(cell.getChildCount() - 1)).getText().toString();
	}

	public List<Rule.State> ruleStates() {
		List<Rule.State> states = new ArrayList<Rule.State>();
		for (int i = 0; i < activity.getListAdapter().getCount(); ++i)
			states.add(((Rule)activity.getListAdapter().getItem(i)).getState());
		return states;
	}

	public PopupWindow popup() throws Exception {
		Field field = PuzzleActivity.class.getDeclaredField("m_popup");
		field.setAccessible(true);
		// Null when no popup is open, which tests assert after closing one.
		return (PopupWindow)field.get(activity);
	}

	public View popupView(int id) throws Exception {
		return popup().getContentView().findViewById(id);
	}

	public String popupText(int id) throws Exception {
		return text(popupView(id));
	}

	/** The text of one of the tables popup's columns. */
	public String tableColumn(int index) throws Exception {
		// Each child of table_cols is one column's TextView.
		return text(((ViewGroup)popupView(R.id.table_cols)).getChildAt(index));
	}

	public static String text(View view) {
		return ((TextView)view).getText().toString();
	}

	public void tapPopup(int id) throws Exception {
		tap(popupView(id));
	}

	public void tool(int id) {
		// Clicks the activity's own button directly rather than through touch events.
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The index is the digit, mapped to its key in the digit popup.
	 */
	private static final int DIGITS[] = {
			R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
			R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9
	};

	/** Taps the cell, then the digit. */
	public void enter(int cell, int digit) throws Exception {
		tap(cell(cell));
		tapPopup(DIGITS[digit]);
	}

	/** Enters every open cell's answer, from the shipped puzzle. */
	public void solve() throws Exception {
		Puzzle puzzle = new PuzzleFactory(activity).getPuzzle(
				activity.getIntent().getIntExtra("puzzle", 0));
		for (int i = 0; i < puzzle.getNumCells(); ++i) {
			// Cells with no tagged view are skipped.
			if (cell(i) != null)
				enter(i, puzzle.getCell(i).getAns());
		}
	}

	/** Answers the latest dialog and returns its title. */
	public static String answerDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is read before the click, since answering may dismiss the dialog.
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(button).performClick();
		idle();
		return title;
	}

	public static String answerDialog() {
		return answerDialog(DialogInterface.BUTTON_POSITIVE);
	}
}
