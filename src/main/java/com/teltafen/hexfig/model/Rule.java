package com.teltafen.hexfig.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Position in s_classes is the rule number written by save() and read by load(), and parse() tries
 * the classes in that order. Reordering or inserting entries breaks stored rules and changes which
 * class claims a text.
 */
public abstract class Rule {

	//============================================================================================
	// Constants

	@SuppressWarnings("unchecked")
	private static final Class<? extends Rule>[] s_classes = new Class[] { 
		ExprRule.class, TableRule.class, CellsRule.class, DigitsRule.class,
		AllNumRule.class, NumberRule.class, DiffDigRule.class 
		};

	public enum State { NONE, GOOD, BAD };

	//============================================================================================
	// Attributes

	protected int m_ruleNum = -1;
	protected String m_ops[] = null;
	private State m_state = State.NONE;


	//============================================================================================
	// Operations

	/** Get a list of the accepted formats. */
	static public ArrayList<String> getFormats() {
		ArrayList<String> formats = new ArrayList<String>();
		
		for (int i=0; i<s_classes.length; i++) {
			try {
				// Each class needs a public no-arg constructor. These instances exist only to
				// report their formats.
				String[] fs = s_classes[i].newInstance().getSubFormats();
				for (int j=0; j<fs.length; j++) {
					formats.add(fs[j]);
				}
			} catch (Exception ex) {
				// Shouldn't happen
			}
		}
		
		return formats;
	}

	/** Parse a helpful text format into a rule. */
	static public Rule parse(String str) {
		// Case and whitespace are normalised here, so doParse patterns see uppercase text without
		// spaces.
		str = str.toUpperCase();
		str = str.replaceAll("\\s+", "");

		for (int i=0; i<s_classes.length; i++) {
			try {
				Rule r = s_classes[i].newInstance();
				if (r.doParse(str)) {
					// The index becomes the rule number used by save(). When no class accepts the
					// text, null is returned.
					r.m_ruleNum = i;
					return r;
				}
			} catch (Exception ex) {
				// Should not reach here
			}
		}

		return null;
	}

	/** Check the rule against the puzzle. */
	public void check(Puzzle puzzle) {
		int vals[] = new int[m_ops.length];
		for (int i=0; i<m_ops.length; i++) {
			vals[i] = puzzle.getValue(m_ops[i]);
			// A BLOCK operand makes the rule BAD at once, while an EMPTY one leaves it NONE.
			// doCheck therefore only sees non-negative values.
			if (vals[i] < 0) {
				m_state = (vals[i] == Puzzle.Cell.BLOCK) ? State.BAD : State.NONE;
				return;
			}
		}

		m_state = doCheck(puzzle, vals);
	}

	/** Get the state of the rule. */
	public State getState() {
		return m_state;
	}

	/** Convert a sub-match to an operator. */
	protected String parseOp(String str, String defaultStr) {
		if (str == null || str.length() == 0) {
			return defaultStr;
		}

		// Bare digits become a constant operand, so "12" turns into "12C".
		if (str.matches("\\d+")) {
			str += "C";
		} else {
			str = str.toUpperCase();
		}
		
		return str;
	}

	/** Convert an operator back to a readable format. */
	protected String formatOp(String str) {
		return str.replaceAll("C", "");
	}

	/** Load the rule from stored text. */
	static public Rule load(String str) {
		try {
			int pos = 0;
			// Stored form is a letter for the rule number, a letter for the operand count, then
			// operands such as "12C3H". Missing operands default to "0C", and any bad input
			// returns null.
			int ruleNum = str.charAt(pos++) - 'A';
			int numOps = str.charAt(pos++) - 'A';
			
			Rule rule = s_classes[ruleNum].newInstance();
			rule.m_ruleNum = ruleNum;
			rule.m_ops = new String[numOps];
			
			Pattern opPattern = Pattern.compile("\\d+[CDHL]");
			Matcher opMatch = opPattern.matcher(str.substring(pos));
			for (int i=0; i<numOps; i++) {
				if (opMatch.find()) {
					rule.m_ops[i] = opMatch.group(0);
				} else {
					rule.m_ops[i] = "0C";
				}
			}
			
			return rule;
		} catch (Exception ex) {
			return null;
		}
	}

	/** Write the rule as a string for storage. */
	public String save() {
		StringBuilder str = new StringBuilder();
		str.append((char)('A' + m_ruleNum));
		str.append((char)('A' + m_ops.length));
		for (int i=0; i<m_ops.length; i++) {
			str.append(m_ops[i].toUpperCase());
		}
		return str.toString();
	}

	// -------------------------------------------
	// Methods to override

	public abstract String[] getSubFormats();
	public abstract boolean doParse(String str);
	public abstract State doCheck(Puzzle puzzle, int[] vals);

}
