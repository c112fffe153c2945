/*
 * Models a hexagonal grid of digit cells whose side length fixes the cell count. initGrid places
 * cells along diagonals of equal col+row, calcLinks joins adjacent non-block cells on three axes,
 * and calcIds numbers each cell that starts a run. getValue turns an operator string into a
 * constant or into the digits of a numbered run, for rules to test. load and save encode stars,
 * side and cell values as letters counted from 'A'. calcGrid or load must run before getCell,
 * getValue or save, since these read m_cells.
 */
package com.teltafen.hexfig.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Puzzle {
	
	//============================================================================================
	// Attributes
	
	private int m_numStars = 1;
	private int m_size = 3;
	private Cell[] m_cells = null;
	private ArrayList<Rule> m_rules = new ArrayList<Rule>();
	/**
	 * Matches a digit run followed by one word character, e.g. "12C" gives groups "12" and "C";
	 * getValue needs the whole string to match.
	 */
	private Pattern m_opPattern = Pattern.compile("^(\\d+)(\\w)");
	
	
	//============================================================================================
	// Operations

	/** Set the number of stars. */
	public void setNumStars(int numStars) {
		// Counts outside 1..5 fall back to 1.
		m_numStars = (numStars < 1 || numStars > 5) ? 1 : numStars;
	}

	/** Get the number of stars. */
	public int getNumStars() {
		return m_numStars;
	}

	/** Set the size of the grid. */
	public void setSize(int size) {
		// Sizes outside 1..10 fall back to 3, e.g. 11 becomes 3.
		m_size = (size < 1 || size > 10) ? 3 : size;
	}

	/** Get the size of the grid. */
	public int getSize() {
		return m_size;
	}

	/** Get the number of cells in the puzzle. */
	public int getNumCells() {
		// A hexagon of side n holds 3n(n-1)+1 cells: side 3 gives 19, side 2 gives 7, side 1 a
		// single cell.
		return m_size*3*(m_size-1) + 1;
	}

	/** Get the rules in the puzzle. */
	public ArrayList<Rule> getRules() {
		// Returns the list itself, so callers change the puzzle's rules directly.
		return m_rules;
	}

	/** Calculate the links and ids. */
	public void calcGrid() {
		// Cells are rebuilt only when missing or sized for another side, so existing values
		// survive; links are computed before ids because ids depend on them.
		if (m_cells == null || m_cells.length != getNumCells()) {
			initGrid();
		}
		calcLinks();
		calcIds();
	}
	
	/**
	 * Creates new cells, so earlier values are lost.
	 */
	private void initGrid() {
		int numCells = getNumCells();
		m_cells = new Cell[numCells];
		// span is the col+row of the current diagonal and row holds the span of the next one,
		// rising by 2. For side 2 this gives (0,1),(1,0),(0,3),(1,2),(2,1),(1,4),(2,3).
		int row = m_size + 1;
		int col = 0;
		int span = m_size - 1;

		for (int i=0; i<numCells; i++) {
			m_cells[i] = new Cell(col, span-col);
			// A diagonal ends once col passes the widest column 2n-2 or its row would fall above
			// the top edge.
			if (++col >= (2*m_size-1) || span-col <= col-m_size) {
				col = 0;
				span = row;
				row += 2;
			}
			// Skip positions that fall outside the hexagon
			while (span-col > (m_size-1)*3+col) {
				++col;
			}
		}
	}
	
	private void calcLinks() {

		for (int i=0; i<m_cells.length; i++) {
			// Clearing first means cells that became BLOCK lose their links and no neighbour keeps
			// pointing at them.
			m_cells[i].clearLinks();
		}
		
		for (int i=0; i<m_cells.length; i++) {
			Cell c1 = m_cells[i];
			if (c1.getValue() != Cell.BLOCK) {
				for (int j=i+1; j<m_cells.length; j++) {
					Cell c2 = m_cells[j];
					if (c2.getValue() != Cell.BLOCK) {
						int diffCol = c2.getCol() - c1.getCol();
						int diffRow = c2.getRow() - c1.getRow();
						// Adjacent cells differ in col+row by 0 or 2, so past 3 no later cell can
						// be a neighbour.
						if (diffCol + diffRow > 3)
							break;	// Cells are ordered by col+row - won't find any more links
						// Rows step in twos: NE is one column right and one row up, SE one right
						// and one down, S two rows down.
						if (diffRow == -1 && diffCol == 1) {	// Top right
							c1.setLink(Cell.Link.NE, j);
							c2.setLink(Cell.Link.SW, i);
						}
						if (diffRow == 1 && diffCol == 1) {		// Bottom right
							c1.setLink(Cell.Link.SE, j);
							c2.setLink(Cell.Link.NW, i);
						}
						if (diffRow == 2 && diffCol == 0) {		// Down
							c1.setLink(Cell.Link.S, j);
							c2.setLink(Cell.Link.N, i);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Ids run from 1 in cell order; every other cell, including every BLOCK cell, gets -1.
	 */
	private void calcIds() {
		int id = 1;
		
		for (int i=0; i<m_cells.length; i++) {
			boolean start = false;
			Cell c = m_cells[i];

			// A cell starts a run when it links forward on an axis but has no back link on that
			// axis.
			if (c.getLink(Cell.Link.NE) >= 0 && c.getLink(Cell.Link.SW) < 0)
				start = true;
			if (c.getLink(Cell.Link.SE) >= 0 && c.getLink(Cell.Link.NW) < 0)
				start = true;
			if (c.getLink(Cell.Link.S) >= 0 && c.getLink(Cell.Link.N) < 0)
				start = true;
			// A non-block cell with no links also gets an id, so it can be read as one digit.
			if (c.getValue() != Cell.BLOCK && c.getLink(Cell.Link.NE) < 0 && c.getLink(Cell.Link.SW) < 0 
					&& c.getLink(Cell.Link.SE) < 0 && c.getLink(Cell.Link.NW) < 0 
					&& c.getLink(Cell.Link.S) < 0 && c.getLink(Cell.Link.N) < 0)
				start = true;
			
			m_cells[i].setId(start ? id++ : -1);
		}
		
	}

	/** Get a cell by how they are ordered. */
	public Cell getCell(int index) {
		return m_cells[index];
	}

	/** Calculate the value for a formatted string. */
	public int getValue(String strOp) {
		int ans;
		
		Matcher match = m_opPattern.matcher(strOp);
		if (match.matches()) {
			// A digit run too long for int makes Integer.valueOf throw NumberFormatException.
			int n = Integer.valueOf(match.group(1));
			// H, L and D read the run starting at cell id n along NE, SE and S; C is the number
			// itself.
			switch (match.group(2).charAt(0)) {
				case 'C':
					ans = n;
					break;
					
				case 'H':
					ans = getGridValue(n, Cell.Link.NE, Cell.Link.SW);
					break;
				
				case 'L':
					ans = getGridValue(n, Cell.Link.SE, Cell.Link.NW);
					break;
				
				case 'D':
					ans = getGridValue(n, Cell.Link.S, Cell.Link.N);
					break;
				
				default:
					ans = Cell.BLOCK;
					break;
			}
		}
		
		else {
			ans = Cell.BLOCK;
		}
		
		return ans;
	}
	
	/**
	 * Gives BLOCK when no cell has this id or the cell is not a run start on this axis, EMPTY when
	 * the first digit is 0 or any run cell is unfilled, else the run's digits as a decimal number.
	 */
	private int getGridValue(int id, Cell.Link follow, Cell.Link notLink) {
		int index = -1;
		int ans = 0;
		int col = 0;
		
		for (int i=0; i<m_cells.length; i++) {
			if (m_cells[i].getId() == id) {
				index = i;
				break;
			}
		}
		
		if (index >= 0 && m_cells[index].getLink(notLink) < 0) {
			if (m_cells[index].getValue() <= 0)
				return Cell.EMPTY;
			else {
				// col counts digits. An isolated cell starts at 1 so its lone digit reaches the
				// required 2, while a single cell that belongs to a run on another axis stays at 1
				// and yields BLOCK.
				if (m_cells[index].getLink(Cell.Link.NE) < 0 && m_cells[index].getLink(Cell.Link.SE) < 0
					&& m_cells[index].getLink(Cell.Link.S) < 0)
					col = 1;
				
				while (index >= 0) {
					if (m_cells[index].getValue() < 0)
						return Cell.EMPTY;
					// E.g. cells 4 then 7 along the axis give 4*10+7 = 47.
					ans = ans*10 + m_cells[index].getValue();
					col++;
					index = m_cells[index].getLink(follow);
				}
				
				if (col < 2)
					ans = Cell.BLOCK;
			}
		}
		
		else {
			ans = Cell.BLOCK;
		}
		
		return ans;
	}

	/** Load the puzzle. */
	public void load(String raw) {
		if (raw.length() < 2) {
			return;
		}
		
		// E.g. "CD" gives 2 stars and side 3.
		setNumStars(raw.charAt(0) - 'A');
		setSize(raw.charAt(1) - 'A');
		
		initGrid();
		for (int i=0; i<m_cells.length; i++) {
			if (i+2 < raw.length()) {
				// 'A' is BLOCK, 'B' EMPTY, 'C'..'L' the digits 0..9; setValue ignores other
				// letters, and a short string leaves the remaining cells EMPTY.
				int val = raw.charAt(i+2) - 'A' - 2;
				m_cells[i].setValue(val);
				m_cells[i].setAns(val);
			}
		}
		
		// initGrid has already sized the array, so calcGrid only links and numbers the cells.
		calcGrid();
	}

	/** Save the puzzle. */
	public String save() {
		StringBuilder str = new StringBuilder();
		str.append((char)('A' + m_numStars));
		str.append((char)('A' + m_size));
		for (int i=0; i<m_cells.length; i++) {
			// Inverse of load: BLOCK becomes 'A' and digit 9 becomes 'L'.
			str.append((char)('A' + m_cells[i].getValue() + 2));
		}
		return str.toString();
	}

	//============================================================================================
	// Inner Classes
	
	static public class Cell {
		
		/**
		 * Cell values are digits 0..9, with these negatives marking unfilled and blocked cells.
		 */
		static public final int EMPTY = -1;
		static public final int BLOCK = -2; 
		
		public enum Link { N, NE, SE, S, SW, NW }
		
		//============================================================================================
		// Attributes
		
		private int m_links[] = new int[Link.values().length];
		private int m_value = EMPTY;
		private int m_id = -1;
		private int m_ans = EMPTY;
		private boolean m_hint = false;
		private int m_col = 0;
		private int m_row = 0;
		
		
		//============================================================================================
		// Operations
		
		public Cell(int col, int row) {
			m_col = col;
			m_row = row;
			clearLinks();
		}

		public int getCol() {
			return m_col;
		}
		
		public int getRow() {
			return m_row;
		}
		
		public void setValue(int val) {
			// Values outside BLOCK..9 are ignored, leaving the old value.
			if (val >= BLOCK && val <= 9)
				m_value = val;
		}
		
		public int getValue() {
			return m_value;
		}
		
		public void setId(int id) {
			m_id = id;
		}
		
		public int getId() {
			return m_id;
		}
		
		public void setAns(int ans) {
			if (ans >= BLOCK && ans <= 9)
				m_ans = ans;
		}
		
		public int getAns() {
			return m_ans;
		}

		public void setHint(boolean hint) {
			m_hint = hint;
		}
		
		public boolean getHint() {
			return m_hint;
		}
		
		public void clearLinks() {
			for (int i=0; i<m_links.length; i++) {
				m_links[i] = -1;
			}
		}
		
		public void setLink(Link link, int cell) {
			// -1 means no neighbour; other values index the puzzle's cell array.
			m_links[link.ordinal()] = cell;
		}
		
		public int getLink(Link link) {
			return m_links[link.ordinal()];
		}

	}
	
}
