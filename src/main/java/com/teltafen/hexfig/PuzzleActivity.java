/*
 * Runs one puzzle screen: a hexagonal grid of cells the player fills with digits, a list of rules
 * rechecked after each change, and popups for a digit pad, calculator, number tables, help, a hint
 * store and a finish message. Touches on cells and popup buttons all arrive in onTouch, which
 * hands them to the select methods; these update both the Puzzle model and the matching CellView,
 * then run checkRules and checkComplete and save. Progress is a compact string from
 * GridView.saveStr plus the calculator's string, written and read through GameState on AsyncTask
 * threads and reloaded on every resume. Hint counts live in PuzzleHints and grow when purchases
 * are consumed or new puzzle groups unlock. Only one popup is tracked at a time, in m_popup.
 */
package com.teltafen.hexfig;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.teltafen.hexfig.PuzzleFactory.Group;
import com.teltafen.hexfig.PuzzleHints.HintAlert;
import com.teltafen.hexfig.model.Puzzle;
import com.teltafen.hexfig.model.Rule;
import com.teltafen.hexfig.model.Tables;
import com.teltafen.iap.Purchase;
import com.teltafen.iap.Purchase.SKU;
import com.teltafen.iap.PurchaseFactory;

import java.util.List;

/**
 * Serves as the touch listener for every editable grid cell and every popup child, and as the
 * purchase listener whose consumed callback adds paid hints.
 */
public class PuzzleActivity extends ListActivity
		implements OnTouchListener, Purchase.PurchaseListener {

	private final static int RULE_BAD_COLOR = Color.parseColor("#FF3333");
	private final static int RULE_NONE_COLOR = Color.parseColor("#FFFFCC");
	private final static int CLUE_COLOR = Color.parseColor("#220044");

	/**
	 * Order matters: selectDigit maps index i to digit i for 0-9 and index 10 to delete, and
	 * checks the hint id on its own.
	 */
	private final static int DIGIT_IDS[] = {
			R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
			R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9,
			R.id.digit_del, R.id.digit_hint
	};

	private final static int FINISHED_IDS[] = {
			R.id.return_to_main, R.id.return_to_level
	};

	/**
	 * A button's position here is passed to Calculator.action, so reordering changes what each
	 * button does; calc_text is listed so it also gets the touch listener.
	 */
	private final static int CALC_IDS[] = {
			R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
			R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9,
			R.id.calc_del, R.id.calc_equals,
			R.id.calc_plus, R.id.calc_minus, R.id.calc_times, R.id.calc_divide,
			R.id.calc_text
	};

	/**
	 * Only indexes 0-2 are passed to Tables.getTable; the last entry shows the calculator history
	 * instead.
	 */
	private final static int TABLES_IDS[] = {
			R.id.tables_squares, R.id.tables_cubes, R.id.tables_primes,
			R.id.tables_calchist
	};

	private final static int HELP_IDS[] = {
			R.id.help_puzzles, R.id.help_tools, R.id.help_hints
	};

	/**
	 * Matched by index with SKU_LIST, both when filling in prices in showStore and when starting a
	 * purchase in selectStoreItem.
	 */
	private final static int STORE_IDS[] = {
			R.id.store_entry_1, R.id.store_entry_2,
			R.id.store_entry_3, R.id.store_entry_4,
	};

	// ----------------------------------------------------------------------------------

	private final static Purchase.SKU SKU_LIST[] = {
			new Purchase.SKU("com.teltafen.hexfig.hint15",
					Purchase.SKUType.Consumable, 15),
			new Purchase.SKU("com.teltafen.hexfig.hint40",
					Purchase.SKUType.Consumable, 40),
			new Purchase.SKU("com.teltafen.hexfig.hint100",
					Purchase.SKUType.Consumable, 100),
			new Purchase.SKU("com.teltafen.hexfig.hint250",
					Purchase.SKUType.Consumable, 250),
	};

	/**
	 * Scaled by display density in onTouch; once a touch on a popup moves further than this, it
	 * becomes a drag of the whole popup rather than a button press.
	 */
	private int MAX_CLICK_DRIFT = 12; // in DPs

	private PuzzleFactory m_puzzleFactory = null;
	private DisplayMetrics m_metrics = null;
	/**
	 * True when the shorter screen side is at least 500 dp; it enlarges popup titles, digit pad
	 * text, rule text and table columns.
	 */
	private boolean m_largeScreen = false;

	private ToolHandler m_toolHandler = null;

	private String m_groupName = null;
	private int m_puzzleNum = -1;
	private Puzzle m_puzzle = null;
	private GridView m_grid = null;
	private List<Rule> m_ruleList = null;
	private RuleAdapter m_ruleAdapter = null;
	/**
	 * Index of the cell the digit popup edits, taken from the cell's tag in onTouch and reused by
	 * selectDigit and showHint.
	 */
	private int m_currCell = 0;
	/**
	 * Set from saved state or by showFinish and saved with the progress; getCompletedStatus reads
	 * it so this puzzle is not counted twice.
	 */
	private boolean m_done = false;
	/**
	 * Set by checkComplete on success and cleared by clearCells; while set, taps on cells no
	 * longer open the digit popup.
	 */
	private boolean m_locked = false;
	private Calculator m_calc = new Calculator();
	private PuzzleHints m_hints = new PuzzleHints();
	private Purchase m_purchase = null;
	private AdView m_adView = null;

	private PopupWindow m_popup = null;
	/**
	 * Top-left corner of the current popup in window pixels, set when it is shown and shifted by
	 * drags.
	 */
	private Point m_popupLocn = new Point();
	/**
	 * Last raw touch point of the current gesture; each drag step measures from here.
	 */
	private Point m_dragPoint = new Point();
	private boolean m_dragStarted = false;

	/**
	 * The grid must exist before the rule adapter and tool bar are set up, because later handlers
	 * reach it through m_grid; a missing puzzle extra gives puzzle 0.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle_activity);

		m_metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m_metrics);

		float minScreen = Math.min(m_metrics.heightPixels, m_metrics.widthPixels);
		// For example, 1080 by 1920 pixels at density 3 gives 360 dp and a normal screen, while
		// 1600 by 2560 at density 2 gives 800 dp and a large one.
		m_largeScreen = ((minScreen / m_metrics.density) >= 500.0f);

		Intent intent = getIntent();
		m_groupName = intent.getStringExtra("groupname");
		m_puzzleNum = intent.getIntExtra("puzzle", 0);

		m_puzzleFactory = new PuzzleFactory(this);
		m_puzzle = m_puzzleFactory.getPuzzle(m_puzzleNum);
		// Building the GridView resets every non-block cell to EMPTY; saved values come back later
		// in onResume through loadState.
		m_grid = new GridView(this, m_puzzle);
		ViewGroup gridLayout = findViewById(R.id.grid);
		gridLayout.addView(m_grid);

		m_ruleList = m_puzzle.getRules();
		m_ruleAdapter = new RuleAdapter(this, R.layout.rule_item, m_ruleList);
		setListAdapter(m_ruleAdapter);

		m_purchase = PurchaseFactory.getPurchase(this, SKU_LIST);
		m_toolHandler = new ToolHandler();
		// With billing off, the tool bar hides its hint button.
		m_toolHandler.init(m_purchase.billingEnabled());

		if (Privacy.allowAds) {
			m_adView = findViewById(R.id.adView);
			Privacy.ShowAdvert(m_adView);
		}
	}

	public void onStart() {
		super.onStart();
		// Registers with the purchase helper on each start; release happens only in onDestroy.
		m_purchase.register();
	}

	public void onResume() {
		super.onResume();
		m_hints.checkNoAds(this);
		// Runs on every resume, so saved progress always replaces whatever the grid currently
		// shows; loadHints also runs pending purchase checks when it finishes.
		loadState();
		loadHints();
		if (m_adView != null)
			m_adView.resume();
	}

	public void onPause() {
		if (m_adView != null)
			m_adView.pause();
		super.onPause();
	}

	/**
	 * The popup is dismissed and dropped so that none survives while the activity is stopped.
	 */
	public void onStop() {
		super.onStop();
		if (m_popup != null)
			m_popup.dismiss();
		m_popup = null;
	}

	public void onDestroy() {
		if (m_adView != null)
			m_adView.destroy();
		// Released and nulled so that CheckHints.onPostExecute, which tests for null, skips the
		// purchase check after destruction.
		if (m_purchase != null) {
			m_purchase.release();
			m_purchase = null;
		}
		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------------

	public void onBackPressed() {
		// Back first closes an open popup and unselects the current cell, and leaves the screen
		// only when no popup is open.
		if (m_popup != null) {
			m_popup.dismiss();
			m_popup = null;
			m_grid.getCell(m_currCell).setSelected(false);
		} else
			super.onBackPressed();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	// --------------------------------------------------------------------------------------------

	public void makeGridPopup(int layoutId, int children[],
			final View anchor, boolean largeText, boolean fullScreen) {

		// Only one popup is kept: the old one is closed before m_popup is replaced below.
		if (m_popup != null)
			m_popup.dismiss();

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ViewGroup layout =(ViewGroup)inflater.inflate(layoutId, null, false);

		// Both the layout and each listed child send touches to onTouch, which handles dragging
		// and turns a finger lift on a child into an action by view id.
		layout.setOnTouchListener(this);
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				final View view = layout.findViewById(children[i]);
				view.setOnTouchListener(this);
				// largeText raises every listed TextView child to 32 sp, used for the digit pad
				// and other popups on large screens.
				if (largeText && (view instanceof TextView))
					((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
			}
		}

		if (m_largeScreen) {
			View title = layout.findViewById(R.id.popup_title);
			if ((title != null) && (title instanceof TextView))
				((TextView)title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0f);
			title = layout.findViewById(R.id.popup_close);
			if ((title != null) && (title instanceof TextView))
				((TextView)title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0f);
		}

		// When billing is off, the help layout's buy-hints entry and its divider are hidden.
		if (!m_purchase.billingEnabled()) {
			View tv = layout.findViewById(R.id.help_buy_hints);
			if (tv != null)
				tv.setVisibility(View.GONE);
			tv = layout.findViewById(R.id.help_buy_hints_line);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		m_popup = new PopupWindow(layout);
		m_popup.setOutsideTouchable(true);

		// Full-screen popups take 7/8 of the width and 3/4 of the height and are centred: on 1080
		// by 1920 that is 945 by 1440 placed at 67, 240.
		if (fullScreen) {
			m_popup.setWidth(m_metrics.widthPixels * 7 / 8);
			m_popup.setHeight(m_metrics.heightPixels * 3 / 4);
			m_popupLocn.x = m_metrics.widthPixels / 16;
			m_popupLocn.y = m_metrics.heightPixels / 8;
			m_popup.showAtLocation(layout, Gravity.TOP | Gravity.LEFT,
					m_popupLocn.x, m_popupLocn.y);
			m_popup.update();
		} else {
			// Other popups are measured at their natural size so they can be centred on the
			// anchor.
			layout.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);
			m_popup.setWidth(layout.getMeasuredWidth());
			m_popup.setHeight(layout.getMeasuredHeight());

			int[] anchorLocn = new int[2];
			anchor.getLocationInWindow(anchorLocn);
			// Desired corner that centres the popup over the anchor view.
			final int xWant = anchorLocn[0] + anchor.getWidth()/2 - layout.getMeasuredWidth()/2;
			final int yWant = anchorLocn[1] + anchor.getHeight()/2 - layout.getMeasuredHeight()/2;

			View grid = findViewById(R.id.grid);
			grid.getLocationInWindow(anchorLocn);
			// Clamps the popup inside the grid: with the grid at x 0 and 1000 wide, a 400-wide
			// popup wanting x -50 is placed at 0, and one wanting 700 is placed at 600.
			m_popupLocn.x = Math.max(Math.min(xWant,
					anchorLocn[0] + grid.getMeasuredWidth() - layout.getMeasuredWidth()),
					anchorLocn[0]);
			m_popupLocn.y = Math.max(Math.min(yWant,
					anchorLocn[1] + grid.getMeasuredHeight() - layout.getMeasuredHeight()),
					anchorLocn[1]);
			m_popup.showAtLocation(layout, Gravity.TOP | Gravity.LEFT,
					m_popupLocn.x, m_popupLocn.y);
			m_popup.update();
		}
	}

	// --------------------------------------------------------------------------------------------

	private void checkRules() {
		// Each rule rechecks itself against the model; the adapter is then notified so rule
		// colours are redrawn.
		for (Rule rule : m_ruleList)
			rule.check(m_puzzle);
		m_ruleAdapter.notifyDataSetChanged();
	}

	private boolean checkComplete() {
		int num = m_puzzle.getNumCells();
		boolean ok = true;
		// Any EMPTY cell fails the check, while BLOCK cells do not. Success locks the grid
		// against further edits.
		for (int i = 0; ok && (i < num); ++i) {
			if (m_puzzle.getCell(i).getValue() == Puzzle.Cell.EMPTY)
				ok = false;
		}
		// A rule in any state other than GOOD also fails the check.
		for (Rule rule : m_ruleList) {
			if (rule.getState() != Rule.State.GOOD) {
				ok = false;
				break;
			}
		}
		if (ok) {
			m_locked = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Masking drops the pointer index bits, so multi-touch actions compare against the plain
		// constants.
		int op = event.getAction() & MotionEvent.ACTION_MASK;

		// While a popup is open, touches on it are first checked for dragging, using raw screen
		// coordinates so the popup's own movement does not skew them.
		if (m_popup != null) {
			if (op == MotionEvent.ACTION_DOWN) {
				m_dragPoint = new Point((int)event.getRawX(), (int)event.getRawY());
				m_dragStarted = false;
			} else if (op == MotionEvent.ACTION_UP) {
				// A lift that ends a drag is consumed here, so the button under the finger does
				// not fire.
				if (m_dragStarted)
					return true;
			} else if (op == MotionEvent.ACTION_MOVE) {
				Point loc = new Point((int)event.getRawX(), (int)event.getRawY());
				// The drag starts once the finger moves more than MAX_CLICK_DRIFT dp on either
				// axis: 36 pixels at density 3.
				if (m_dragStarted
						|| (Math.max(Math.abs(loc.x - m_dragPoint.x),
									 Math.abs(loc.y - m_dragPoint.y))
								> (MAX_CLICK_DRIFT * m_metrics.density))) {
					// Moves the popup by the step since the last point, then resets the reference
					// point so each later move adds only its own step.
					m_popupLocn.x += loc.x - m_dragPoint.x;
					m_popupLocn.y += loc.y - m_dragPoint.y;
					m_popup.update(m_popupLocn.x, m_popupLocn.y, -1, -1);
					m_dragPoint = loc;
					m_dragStarted = true;
				}
			}
		}

		// Actions are chosen on finger lift or on a touch outside the popup; the select methods
		// are tried in order, and the first to claim the view id wins.
		if ((op == MotionEvent.ACTION_UP) || (op == MotionEvent.ACTION_OUTSIDE)) {

			final int id = view.getId();
			// A digit or delete changes the cell, so the rules, completion and saved state are all
			// updated.
			if (selectDigit(id)) {
				m_grid.getCell(m_currCell).setSelected(false);
				checkRules();
				if (checkComplete())
					showFinish();
				saveState();
				return true;
			}

			// The calculator display is refreshed, and state is saved because the calculator
			// string is part of the saved progress.
			if (selectCalc(id)) {
				View layout = m_popup.getContentView();
				TextView tv = layout.findViewById(R.id.calc_text);
				tv.setText(m_calc.toString());
				saveState();
				return true;
			}

			if (selectTable(id)) {
				return true;
			}

			if (selectStoreItem(id)) {
				return true;
			}

			if (selectHelp(id)) {
				return true;
			}

			if (selectFinish(id))
				return true;

			// Editable cells carry tags of the form G and an index, set in the GridView
			// constructor: G12 selects cell 12.
			String tag = (String)view.getTag();
			if ((tag != null) && (tag.length() >= 2) && (tag.charAt(0) == 'G') && !m_locked) {
				m_currCell = Integer.valueOf(tag.substring(1));
				CellView cell = m_grid.getCell(m_currCell);
				// Cells showing a hinted answer cannot be edited, but the tap is still consumed.
				if (!cell.getHintShow()) {
					cell.setSelected(true);
					makeGridPopup(R.layout.digit_popup, DIGIT_IDS, view, m_largeScreen, false);
				}
				return true;
			}
			// A lift anywhere else, such as on a popup's background or outside it, closes the
			// popup and unselects the cell.
			if (m_popup != null) {
				m_popup.dismiss();
				m_popup = null;
				m_grid.getCell(m_currCell).setSelected(false);
				return true;
			}
			return false;
		}
		// Down and move events are consumed so the lift later reaches this listener.
		return true;
	}

	// --------------------------------------------------------------------------------------------

	private boolean selectDigit(int id) {
		// Indexes 0-9 are digits and index 10 is delete, which stores EMPTY. The hint button
		// at index 11 is handled below.
		for (int i = 0; i <= 10; ++i) {
			if (id == DIGIT_IDS[i]) {
				if (m_popup != null)
					m_popup.dismiss();
				m_popup = null;
				// Digit button 7 stores 7; the delete button at index 10 stores EMPTY in both the
				// model and the view.
				int value = (i >= 10) ? Puzzle.Cell.EMPTY : i;
				m_puzzle.getCell(m_currCell).setValue(value);
				m_grid.getCell(m_currCell).setValue(value);
				// A typed value replaces a shown hint, though the cell stays marked as hint-used
				// for its background and the saved hint count.
				m_grid.getCell(m_currCell).setHintShow(false);
				return true;
			}
		}

		if (id == R.id.digit_hint) {

			if (m_popup != null)
				m_popup.dismiss();
			m_popup = null;

			// A cell whose hint was already paid for shows the answer again without spending
			// another hint.
			if (m_grid.getCell(m_currCell).getHintUsed()) {
				showHint();
				return true;
			}

			// With no hints left the dialog offers to buy; otherwise it asks to spend one.
			final boolean buy = (m_hints.getAvailable() <= 0);
			DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which != DialogInterface.BUTTON_POSITIVE)
						return;
					if (buy) {
						if (m_purchase.billingEnabled())
							showStore();
					} else {
						m_hints.useHint();
						m_grid.getCell(m_currCell).setHintUsed(true);
						showHint();
					}
				}
			};

			// Alert kind: BUY when hints are gone and billing works, NONE when hints are gone and
			// billing is off, USE otherwise.
			HintAlert what = (buy ? (m_purchase.billingEnabled() ? HintAlert.BUY : HintAlert.NONE)
									: HintAlert.USE);
			m_hints.showAlert(this, what, handler);

			return true;
		}

		return false;
	}

	private void showHint() {
		// Copies the stored answer into the model and the view and marks it as shown, then runs
		// the same checks and save as a typed digit.
		int value = m_puzzle.getCell(m_currCell).getAns();
		m_puzzle.getCell(m_currCell).setValue(value);
		m_grid.getCell(m_currCell).setValue(value);
		m_grid.getCell(m_currCell).setHintShow(true);

		checkRules();
		if (checkComplete())
			showFinish();
		saveState();
	}

	// --------------------------------------------------------------------------------------------

	private boolean selectCalc(int id) {
		// Any calculator button, including the display text, is handled by position in CALC_IDS.
		for (int i = 0; i < CALC_IDS.length; ++i) {
			if (id == CALC_IDS[i]) {
				m_calc.action(i);
				return true;
			}
		}
		return false;
	}

	// --------------------------------------------------------------------------------------------

	private boolean selectTable(int id) {
		StringBuilder cols[] = null;
		// Only the first three table buttons load a number table.
		for (int i = 0; i <= 2; ++i) {
			if (id == TABLES_IDS[i]) {
				int tab[] = Tables.getTable(i);
				// Numbers are dealt into three columns in turn, entry j going to column j % 3:
				// seven entries give column 0 entries 0, 3, 6, column 1 entries 1, 4 and column 2
				// entries 2, 5.
				cols = new StringBuilder[3];
				for (int j = 0; j < tab.length; ++j) {
					int col = j % cols.length;
					if (cols[col] == null)
						cols[col] = new StringBuilder();
					else
						cols[col].append("\n");
					cols[col].append(tab[j]);
				}
			}
		}

		if (id == R.id.tables_calchist) {
			StringBuilder sb = new StringBuilder();
			sb.append(m_calc.getHistory());
			// An empty history is replaced by a short message so the column is never blank.
			if (sb.length() == 0)
				sb.append("Calculator\nnot yet used with\nthis puzzle");
			cols = new StringBuilder[1];
			cols[0] = sb;
		}

		// Within the same popup, the table chooser is swapped for the scrolling columns rather
		// than opening a new popup.
		if (cols != null) {
			View layout = m_popup.getContentView();
			layout.findViewById(R.id.tables_select).setVisibility(View.GONE);
			layout.findViewById(R.id.table_scroller).setVisibility(View.VISIBLE);
			ViewGroup tabCols = layout.findViewById(R.id.table_cols);
			// Stops at the first empty column, so a table of two numbers fills only two columns.
			for (int i = 0; (i < cols.length) && (cols[i] != null); ++i) {
				TextView column = (TextView)tabCols.getChildAt(i);
				column.setText(cols[i].toString());
				column.setVisibility(View.VISIBLE);
				if (m_largeScreen)
					column.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
			}
			return true;
		}

		return false;
	}

	// --------------------------------------------------------------------------------------------

	private boolean selectStoreItem(int id) {
		// Bounded by both arrays, so a button with no matching SKU does nothing.
		for (int i = 0; (i < STORE_IDS.length) && (i < SKU_LIST.length); ++i) {
			if (id == STORE_IDS[i]) {

				if (m_popup != null)
					m_popup.dismiss();
				m_popup = null;

				// The popup is closed before the purchase flow starts; hints are added later, when
				// consumed is called.
				m_purchase.requestPurchase(this, SKU_LIST[i].getId());

				return true;
			}
		}
		return false;
	}

	private void showStore() {
		// Store popup anchored on the grid, with the four entries wired to onTouch.
		makeGridPopup(R.layout.store_popup, STORE_IDS, m_grid, false, false);
		View layout = m_popup.getContentView();

		TextView tv = layout.findViewById(R.id.unused_hints);
		tv.setText("\u00D7" + m_hints.getAvailable() + " current hints");

		// Price i is shown on the entry for SKU_LIST item i.
		String[] priceList = m_purchase.getPrices();

		for (int i = 0; (i < STORE_IDS.length) && (i < SKU_LIST.length); ++i) {
			final int val = SKU_LIST[i].getValue();
			View butn = layout.findViewById(STORE_IDS[i]);
			tv = butn.findViewById(R.id.buy_hints);
			tv.setText("\u00D7" + val);
			tv = butn.findViewById(R.id.buy_text);
			tv.setText("(" + val + " hints)");
			tv = butn.findViewById(R.id.buy_price);
			tv.setText(priceList[i]);
		}
	}

	// --------------------------------------------------------------------------------------------

	private boolean selectHelp(int id) {
		// Help pages open full screen with no child listeners, so any lift on the page falls
		// through onTouch to the branch that closes it.
		if (id == R.id.help_puzzles) {
			makeGridPopup(R.layout.help_puzzle, null, m_grid, m_largeScreen, true);
			return true;
		}
		if (id == R.id.help_tools) {
			makeGridPopup(R.layout.help_tools, null, m_grid, m_largeScreen, true);
			return true;
		}
		if (id == R.id.help_hints) {
			makeGridPopup(R.layout.help_hints, null, m_grid, m_largeScreen, true);
			return true;
		}
		return false;
	}

	// --------------------------------------------------------------------------------------------

	private class ToolHandler implements OnClickListener {

		public ToolHandler() {
		}

		/**
		 * Wires the tool bar buttons to this handler; buyHints controls whether the hint-store
		 * button is shown at all.
		 */
		public void init(boolean buyHints) {
			ViewGroup toolBar = findViewById(R.id.tool_bar);

			ImageButton calcButn = toolBar.findViewById(R.id.calc_button);
			ImageButton tables = toolBar.findViewById(R.id.tables_button);
			ImageButton clear = toolBar.findViewById(R.id.clear_button);
			ImageButton hint = toolBar.findViewById(R.id.hint_button);
			ImageButton help = toolBar.findViewById(R.id.help_button);

			calcButn.setOnClickListener(this);
			tables.setOnClickListener(this);
			clear.setOnClickListener(this);
			if (buyHints)
				hint.setOnClickListener(this);
			else
				hint.setVisibility(View.GONE);
			help.setOnClickListener(this);
		}

		public void onClick(View button) {
			switch (button.getId()) {
				// The calculator popup opens showing the calculator's current text.
				case R.id.calc_button:
					makeGridPopup(R.layout.calc_popup, CALC_IDS, m_grid, m_largeScreen, false);
					TextView tv = m_popup.getContentView().findViewById(R.id.calc_text);
					tv.setText(m_calc.toString());
					break;
				case R.id.tables_button:
					makeGridPopup(R.layout.tables_popup, TABLES_IDS, m_grid, m_largeScreen, false);
					break;
				case R.id.clear_button:
					// On an emulator the advert view is hidden before the dialog appears.
					if (GameState.isRunningEmulator()) {
						View adView = findViewById(R.id.adView);
						if (adView != null)
							adView.setVisibility(View.GONE);
					}
					// Cells are cleared only when the Yes button is pressed.
					DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener()	{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
								clearCells();
						}
					};
					new AlertDialog.Builder(PuzzleActivity.this)
							.setIcon(R.drawable.warning)
							.setTitle("Clear Puzzle?")
							.setMessage("This will delete all the\nnumbers and start again!")
							.setPositiveButton("Yes", listen)
							.setNegativeButton("No", listen)
							.show();
					break;
				// The hint button opens the store directly, without first checking billing.
				case R.id.hint_button:
					showStore();
					break;
				case R.id.help_button:
					makeGridPopup(R.layout.help_popup, HELP_IDS, m_grid, m_largeScreen, false);
					break;
				default:
					return;
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	private class RuleAdapter extends ArrayAdapter<Rule> {

		List<Rule> m_list = null;
		int m_layoutId;
		Context m_context;

		public RuleAdapter(Context context, int layoutId, List<Rule> list) {
			super(context, layoutId, list);
			m_layoutId = layoutId;
			m_context = context;
			m_list = list;
		}

		/**
		 * Reuses convertView when the list supplies one, so every field set below must be set on
		 * every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(m_layoutId, parent, false);
			}

			Rule rule = m_list.get(position);

			TextView text = view.findViewById(R.id.rule_text);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_largeScreen ? 24.0f : 18.0f);
			String ruleStr = rule.toString();
			ruleStr = ruleStr.replaceAll("(\\d+)D", "$1 \u21D3 "); // Two down
			ruleStr = ruleStr.replaceAll("(\\d+)H", "$1\u21D7"); // Higher Diag
			ruleStr = ruleStr.replaceAll("(\\d+)L", "$1\u21D8"); // Lower Diag
			text.setText(ruleStr);

			// BAD rules get RULE_BAD_COLOR; every other state gets RULE_NONE_COLOR.
			int color = ((rule.getState() == Rule.State.BAD) ? RULE_BAD_COLOR : RULE_NONE_COLOR);
			text.setBackgroundColor(color);

			return view;
		}
	}

	// --------------------------------------------------------------------------------------------

	public class CellView extends FrameLayout {

		/**
		 * Clue number label, created only for non-block cells with an id above zero; null
		 * otherwise.
		 */
		private TextView m_idView = null;
		private TextView m_textView = null;

		private boolean m_hintUsed = false;
		private boolean m_hintShow = false;
		private boolean m_block = false;
		private boolean m_selected = false;
		/**
		 * Hexagon background view; it lives as a sibling in GridView, not as a child of this cell.
		 */
		private View m_hexBack = null;

		public CellView(Context context, boolean block, int id, View hexBack) {
			super(context);
			m_block = block;
			m_hexBack = hexBack;
			setBack();

			if (!block) {
				if (id > 0) {
					m_idView = new TextView(context);
					m_idView.setText(String.valueOf(id));
					m_idView.setTextColor(CLUE_COLOR);
					FrameLayout.LayoutParams lp
							= new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL | Gravity.TOP;
					addView(m_idView, lp);
				}

				m_textView = new TextView(context);
				FrameLayout.LayoutParams lp
						= new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				addView(m_textView, lp);
			}
		}

		/**
		 * Background priority: block, then selected, then hint-used, then plain.
		 */
		private void setBack() {
			if (m_block)
				m_hexBack.setBackgroundResource(R.drawable.hex_block);
			else if (m_selected)
				m_hexBack.setBackgroundResource(R.drawable.hex_select);
			else if (m_hintUsed)
				m_hexBack.setBackgroundResource(R.drawable.hex_hint);
			else
				m_hexBack.setBackgroundResource(R.drawable.hex_space);

			// m_grid is still null while the GridView constructor builds the cells, so the redraw
			// is skipped then.
			if (m_grid != null)
				m_grid.invalidate();

			if (m_textView != null) {
				// Hinted answers use a separate colour from typed digits.
				m_textView.setTextColor(m_hintShow ?
						Color.parseColor("#6600CC") : Color.BLACK);
			}
		}

		/**
		 * With a cell width of 96 pixels, the clue font is 24 px with 16 px left padding and the
		 * digit font is 64 px.
		 */
		public void setCellSize(int width) {
			if (m_idView != null) {
				float fontSize = width / 4;
				m_idView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				m_idView.setPadding(width / 6, 0, 0, 0);
			}
			if (m_textView != null) {
				m_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 2 / 3);
			}
		}

		public void setValue(int value) {
			if (m_textView != null) {
				// Any value outside 0-9 is shown as blank.
				String text = ((value < 0) || (value > 9)) ? "" : String.valueOf(value);
				m_textView.setText(text);
			}
		}

		public void setHintUsed(boolean used) {
			m_hintUsed = used;
			setBack();
		}

		public boolean getHintUsed() {
			return m_hintUsed;
		}

		public void setHintShow(boolean show) {
			m_hintShow = show;
			setBack();
		}

		public boolean getHintShow() {
			return m_hintShow;
		}

		@Override
		public void setSelected(boolean select) {
			m_selected = select;
			setBack();
		}
	}

	// --------------------------------------------------------------------------------------------

	public class GridView extends ViewGroup {

		private Paint m_linePaint = null;
		private Paint m_fillPaint = null;

		private Context m_context;
		private int m_cellWidth;
		private int m_cellHeight;
		private int m_hexWidth;
		private int m_size;
		private int m_numCells;

		public GridView(Context context, Puzzle puzzle) {
			super(context);

			m_context = context;
			m_linePaint = new Paint();
			m_linePaint.setColor(Color.parseColor("#444444"));
			m_linePaint.setStyle(Style.STROKE);
			m_linePaint.setStrokeJoin(Paint.Join.ROUND);
			m_linePaint.setStrokeCap(Paint.Cap.ROUND);
			m_linePaint.setAntiAlias(true);
			m_fillPaint = new Paint();
			m_fillPaint.setStyle(Style.FILL);

			m_size = m_puzzle.getSize();
			m_numCells = m_puzzle.getNumCells();

			// The first m_numCells children are the hexagon backs, and cell i's CellView is child
			// m_numCells + i; getCell and onMeasure rely on this order.
			for (int i = 0; i < m_numCells; ++i)
				addView(new View(m_context));

			for (int i = 0; i < m_numCells; ++i) {
				// A BLOCK value marks a block cell. Every other cell is reset to EMPTY, and
				// saved progress is put back later by loadStr.
				final boolean block = (m_puzzle.getCell(i).getValue() == Puzzle.Cell.BLOCK);
				CellView cellView
						= new CellView(m_context, block, m_puzzle.getCell(i).getId(), getChildAt(i));
				if (!block) {
					m_puzzle.getCell(i).setValue(Puzzle.Cell.EMPTY);
					// Block cells get no tag and no listener, so they cannot be selected.
					cellView.setTag("G" + i);
					cellView.setOnTouchListener(PuzzleActivity.this);
				}
				addView(cellView);
			}
		}

		/**
		 * Sizes the hexagons to fit the grid's space. For size 4 in a 1000 by 1000 area: 1000 /
		 * 5.55 is about 180 and 1000 / 6.11 is about 163, so the width is 163, which rounds down
		 * to 160.
		 */
		protected void onMeasure(int wSpec, int hSpec) {
			int width = MeasureSpec.getSize(wSpec);
			int height = MeasureSpec.getSize(hSpec);
			double ratio = Math.sqrt(3.0) / 2.0;

			setMeasuredDimension(width, height);

			m_hexWidth = (int)Math.min(
					width / ((m_size * 2 - 1) * 0.75 + 0.3),
					height / ((m_size * 2 - 1) * ratio + 0.05)
			);

			// Round down to a multiple of 4.
			m_hexWidth = m_hexWidth / 4 * 4;

			// Continuing the example, the cell height is 138 and the cell width 120; the height is
			// kept even so half-height row steps in onLayout are whole pixels.
			m_cellHeight = (int)(ratio * m_hexWidth) / 2 * 2;
			m_cellWidth = m_hexWidth * 3 / 4;

			int mHexW = MeasureSpec.makeMeasureSpec(m_hexWidth, MeasureSpec.EXACTLY);
			int mCellW = MeasureSpec.makeMeasureSpec(m_cellWidth, MeasureSpec.EXACTLY);
			int mCellH = MeasureSpec.makeMeasureSpec(m_cellHeight, MeasureSpec.EXACTLY);

			for (int i = 0; i < m_numCells; ++i) {
				CellView cell = getCell(i);
				if (cell != null) {
					cell.setCellSize(m_cellWidth);
					cell.measure(mCellW, mCellH);
					// Backs are a full hexagon wide while cells are three quarters wide, so
					// neighbouring hexagons overlap the way the columns interlock.
					getChildAt(i).measure(mHexW, mCellH);
				}
			}
		}

		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			int width = r - l;
			int height = b - t;

			for (int i = 0; i < m_numCells; ++i) {
				CellView cell = getCell(i);
				if (cell != null) {
					// Centres the board across the width: with width 1000, size 4 and cell width
					// 120, the left margin is 80, and column 2 starts at 320.
					int left = (width - (m_size * 2 - 1) * m_cellWidth) / 2;
					left += m_puzzle.getCell(i).getCol() * m_cellWidth;
					int top = (height - (m_size * 2 - 1) * m_cellHeight) / 2;
					// Rows advance by half a cell height, which staggers neighbouring columns.
					top += m_puzzle.getCell(i).getRow() * m_cellHeight / 2;

					cell.layout(left, top, left + m_cellWidth, top + m_cellHeight);

					View back = getChildAt(i);
					// The back is shifted left by an eighth of the hexagon width so that the cell
					// sits centred on it: with a hexagon 160 wide, it spans from 20 left of the
					// cell to 140 right of it.
					back.layout(left - (m_hexWidth / 8), top,
							left - (m_hexWidth / 8) + m_hexWidth, top + m_cellHeight);
				}
			}

			// Requests a redraw after the children are placed.
			invalidate();
		}

		/**
		 * Takes the index modulo the cell count and adds the offset past the backs; any exception,
		 * such as a failed cast, gives null, which onMeasure and onLayout check for.
		 */
		public CellView getCell(int id) {
			try {
				return (CellView)getChildAt(m_numCells + (id % m_numCells));
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Counts cells marked hint-used, including ones later overwritten by a typed digit;
		 * saveState stores this total.
		 */
		public int countHints() {
			int total = 0;
			for (int i = 0; i < m_numCells; ++i) {
				if (getCell(i).getHintUsed())
					++total;
			}
			return total;
		}

		/**
		 * Each character minus 'A' packs one cell: bit 0x10 means hint used, and the low four bits
		 * hold the value plus one. 'H' gives 7, so value 6 with no hint; 'Q' gives 16, so a hinted
		 * cell whose value comes from the answer.
		 */
		public void loadStr(String s) {
			int j = 0;
			// Stops at whichever ends first, the cells or the string, so an empty string leaves
			// the grid unchanged.
			for (int i = 0; (i < m_numCells) && (j < s.length()); ++i) {

				int v = m_puzzle.getCell(i).getValue();
				// BLOCK cells have no character in the string, so they are skipped without
				// advancing j.
				if (v <= Puzzle.Cell.BLOCK)
					continue;

				int c = s.charAt(j) - 'A';
				++j;
				CellView cell = getCell(i);

				cell.setHintUsed((c & 0x10) != 0);
				cell.setHintShow(false);

				v = ((c & 15) - 1);

				// Hinted cells always show the stored answer, whatever value the string holds.
				if (cell.getHintUsed()) {
					v = m_puzzle.getCell(i).getAns();
					cell.setHintShow(true);
				}

				m_puzzle.getCell(i).setValue(v);
				cell.setValue(v);
			}
		}

		/**
		 * Produces the format loadStr reads, one letter per non-block cell: a plain 5 becomes 'G'.
		 * A shown hint is saved as 10 so that loading takes the answer from the model.
		 */
		public String saveStr() {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < m_numCells; ++i) {
				int v = m_puzzle.getCell(i).getValue();
				if (v <= Puzzle.Cell.BLOCK)
					continue;
				CellView cell = getCell(i);
				if (cell.getHintShow())
					v = 10;
				++v; // from 0-9,-1 to 1-10,0
				if (cell.getHintUsed())
					v |= 0x10;
				// All codes are 'A' or above, so they never include the comma that saveState uses
				// to join this with the calculator string.
				sb.append((char)('A' + v));
			}

			return sb.toString();
		}
	}

	// ----------------------------------------------------------------------------------

	private class CheckState extends AsyncTask<Void, Void, GameState.State> {
		GameState m_gameState;
		CheckState(GameState gameState) { m_gameState = gameState; }
		/**
		 * Reads the saved record off the UI thread; onPostExecute then applies it on the UI
		 * thread.
		 */
		protected GameState.State doInBackground(Void... params) {
			return m_gameState.loadState(m_puzzleNum);
		}
		protected void onPostExecute(GameState.State state) {
			m_done = state.isDone();
			// The saved info is the grid string, a comma, then the calculator string; missing
			// parts become empty strings.
			String[] parts = state.getInfo().split(",");
			m_grid.loadStr((parts.length > 0) ? parts[0] : "");
			m_calc.loadStr((parts.length > 1) ? parts[1] : "");
			checkRules();
			// A solved puzzle is locked again on load, but the finish popup is not shown.
			checkComplete();
		}
	}

	public void loadState() {
		// A negative puzzle number skips both loading and saving.
		if (m_puzzleNum < 0)
			return;
		CheckState loader = new CheckState(new GameState(this));
		loader.execute();
	}

	// ----------------------------------------------------------------------------------

	private class SaveState extends AsyncTask<Void, Void, Void> {
		GameState m_gameState;
		GameState.State m_state;
		SaveState(GameState gameState, GameState.State state) {
			m_gameState = gameState;
			m_state = state;
		}
		protected Void doInBackground(Void... params) {
			m_gameState.saveState(m_state);
			return null;
		}
	}

	/**
	 * The snapshot is built on the UI thread, and only the write runs in the background.
	 */
	public void saveState() {
		if (m_puzzleNum < 0)
			return;
		int used = m_grid.countHints();
		String result = m_grid.saveStr() + "," + m_calc.saveStr();
		GameState.State updated = new GameState.State(m_puzzleNum, m_done, used, result);
		SaveState saver = new SaveState(new GameState(this), updated);
		saver.execute((Void)null);
	}

	// ----------------------------------------------------------------------------------

	private class CheckHints extends AsyncTask<Void, Void, HintAlert> {
		GameState m_gameState;
		CheckHints(GameState gameState) { m_gameState = gameState; }
		protected HintAlert doInBackground(Void... params) {
			// Record -1 holds the hint totals rather than a puzzle.
			GameState.State state = m_gameState.loadState(-1);
			final int paid    = state.getPaidHints();
			final int rewards = state.getRewardHints();
			final int used    = m_gameState.getUsedHints();

			// PuzzleHints is filled with the used, reward and paid totals before checkFree is
			// asked for an alert.
			m_hints.setTotals(used, rewards, paid);
			HintAlert msgType = m_hints.checkFree();
			// When checkFree returns an alert type, the reward and paid totals are written back to
			// the hint record.
			if (msgType != null) {
				state = new GameState.State(-1, m_hints.getRewardHints(), m_hints.getPaidHints());
				m_gameState.saveState(state);
			}

			return msgType;
		}
		protected void onPostExecute(HintAlert msgType) {
			if (msgType != null)
				m_hints.showAlert(PuzzleActivity.this, msgType, null);
			// Pending purchases are checked only after the hint totals are loaded, so consumed
			// adds to current counts.
			if (m_purchase != null)
				m_purchase.checkItems(PuzzleActivity.this);
		}
	}

	public void loadHints() {
		CheckHints loader = new CheckHints(new GameState(this));
		loader.execute();
	}

	// ----------------------------------------------------------------------------------

	private class UpdateHints extends AsyncTask<Void, Void, Void> {
		GameState m_gameState;
		UpdateHints(GameState gameState) { m_gameState = gameState; }
		protected Void doInBackground(Void... params) {
			GameState.State state = new GameState.State(
					-1, m_hints.getRewardHints(), m_hints.getPaidHints());
			m_gameState.saveState(state);
			return null;
		}
		protected void onPostExecute(Void result) {
			m_hints.showAlert(PuzzleActivity.this, HintAlert.PAID, null);
			m_hints.checkNoAds(PuzzleActivity.this);
		}
	}

	/**
	 * Adds the SKU's hint value, for example 40 for the hint40 item, then saves totals and shows
	 * the paid-hint alert in the background task.
	 */
	public void consumed(SKU item) {
		m_hints.addPaid(item.getValue());
		UpdateHints saver = new UpdateHints(new GameState(this));
		saver.execute((Void)null);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void have(Purchase.SKU[] items) { /* No-op */ }

	// ----------------------------------------------------------------------------------

	private String[] getCompletedStatus() {

		GameState gameState = new GameState(this);
		// showFinish calls this before it sets m_done, so a first solve is not yet in the done
		// list and is counted here by adding one.
		int numDone = gameState.getDone().size() + (m_done ? 0 : 1);

		int numDoneGroup = 0;
		List<Group> groups = m_puzzleFactory.getGroups();
		// Groups are in unlock order; each group with a nonzero threshold already reached is
		// counted. With thresholds 0, 10 and 25 and 12 done, the count is 1.
		for (Group group : groups) {
			int needed = group.getUnlockNum();
			if (numDone < needed)
				break;
			if (needed > 0)
				++numDoneGroup;
		}

		// A newly reached group awards bonus hints, saves the hint totals and names the group at
		// that index as unlocked.
		if (numDoneGroup > m_hints.getRewardedGroups()) {
			final int bonus = m_hints.addRewardedGroup();
			GameState.State state = new GameState.State(-1,
					m_hints.getRewardHints(), m_hints.getPaidHints());
			gameState.saveState(state);
			return new String[] {
					groups.get(numDoneGroup).getName() + " level unlocked",
					"You get " + bonus + " free hints"
			};
		}

		// Otherwise the next group's distance is reported: in the example, 25 - 12 = 13 to go.
		if (numDoneGroup + 1 < groups.size()) {
			Group next = groups.get(numDoneGroup + 1);
			return new String[] {
					"Puzzle completed",
					(next.getUnlockNum() - numDone) + " to go for " + next.getName() + " level"
			};
		}

		// Once all groups are unlocked, the remaining count is taken from the total number of
		// puzzles.
		int total = 0;
		for (Group group : groups)
			total += group.getPuzzleNums().size();

		if (numDone < total) {
			return new String[] {
					"Puzzle completed",
					(total - numDone) + " more left in game"
			};
		}
		return new String[] {
				"Game completed",
				"All puzzles solved"
		};
	}

	/**
	 * The status is worked out before m_done is set below, which the count in getCompletedStatus
	 * depends on.
	 */
	private void showFinish() {
		String[] status = getCompletedStatus();
		makeGridPopup(R.layout.finish_popup, FINISHED_IDS, m_grid, false, false);
		View layout = m_popup.getContentView();
		int icon = PuzzleFactory.getDrawId(m_puzzleNum);
		ImageView image = layout.findViewById(R.id.puzzle_icon);
		image.setImageDrawable(getResources().getDrawable(icon));
		TextView text = layout.findViewById(R.id.completed_status);
		text.setText(status[0]);
		text = layout.findViewById(R.id.completed_info);
		text.setText(status[1]);
		text = layout.findViewById(R.id.return_to_main);
		text.setText("Return to\nStart menu");
		text = layout.findViewById(R.id.return_to_level);
		text.setText("Return to\n" + m_groupName);
		m_done = true;
	}

	/**
	 * Each button sets a distinct result code for the caller before finishing the activity.
	 */
	private boolean selectFinish(int id) {
		if (id == R.id.return_to_main) {
			setResult(2);
			finish();
		}
		if (id == R.id.return_to_level) {
			setResult(3);
			finish();
		}
		return false;
	}

	// --------------------------------------------------------------------------------------------

	private void clearCells() {
		int numCells = m_puzzle.getNumCells();
		for (int i = 0; i < numCells; ++i) {
			// Only non-block cells are considered, and cells showing a hint keep their answers.
			if (m_puzzle.getCell(i).getValue() >= 0) {
				CellView cell = m_grid.getCell(i);
				if (!cell.getHintShow()) {
					m_puzzle.getCell(i).setValue(Puzzle.Cell.EMPTY);
					cell.setValue(Puzzle.Cell.EMPTY);
					cell.setHintShow(false);
				}
			}
		}
		checkRules();
		// Clearing unlocks the grid again, since the puzzle can no longer be complete.
		m_locked = false;
		saveState();
	}
}
