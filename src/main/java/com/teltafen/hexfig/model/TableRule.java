/*
 * Checks whether a number belongs to a table chosen by keyword, or equals the entry at a given
 * position in that table. doParse stores three operators: the value checked, the position (0C
 * meaning membership) and the table index as a constant. Rule.check turns these into numbers for
 * doCheck, and toString turns them back into text.
 */
package com.teltafen.hexfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableRule extends Rule {
	@Override
	/** Parse text in the format 0 IS A SQUARE NUMBER. */
	public boolean doParse(String str) {
		// When several keywords appear, the last one in this order wins.
		String tables[] = { "SQU", "CUB", "PRIME" };
		int index = -1;
		
		for (int i=0; i<tables.length; i++) {
			if (str.contains(tables[i])) {
				index = i;
			}
		}
		
		if (index < 0) {
			return false;
		}
		
		Pattern opPattern = Pattern.compile("(\\d+[HLD]?)(?:IS|=)[A-Z]*(\\d+[HLD]?)?[A-Z]*");
		Matcher opMatch = opPattern.matcher(str);
		if (opMatch.matches()) {
			m_ops = new String[3];
			// E.g. "12HISASQUARENUMBER" gives 12H, 0C, 0C and "5=3CUBED" gives 5C, 3C, 1C.
			m_ops[0] = parseOp(opMatch.group(1), null);
			m_ops[1] = parseOp(opMatch.group(2), "0C");
			m_ops[2] = String.valueOf(index) + "C";
			return true;
		}
		
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int vals[]) {
		int val0 = vals[0];
		int val1 = vals[1];
		int val2 = vals[2];
		
		int table[] = Tables.getTable(val2);
		
		if (val1 == 0) {
			for (int i=0; i<table.length; i++) {
				if (val0 == table[i]) {
					return Rule.State.GOOD;
				}
			}
		}
		
		else {
			// A nonzero val1 is a 1-based table position; with the square table, val0 = val1
			// squared is also accepted, e.g. 3 and 9.
			if (val1-1 >= 0 && val1-1 < table.length && val0 == table[val1-1]) {
				return Rule.State.GOOD;
			}
			
			if (val2 == 0 && val0 == val1*val1) {
				return Rule.State.GOOD;
			}
		}
		
		return Rule.State.BAD;
	}
	
	public String toString() {
		StringBuilder str = new StringBuilder();
		String suffix[] = { "square", "cubic", "prime" };
		String suffix2[] = { "squared", "cubed", "primed" };
		
		int val = Integer.valueOf(formatOp(m_ops[2]));
		str.append(formatOp(m_ops[0]));
		
		if (m_ops[1].equals("0C")) {
			str.append(" is a ");
			str.append(suffix[val]);
			str.append(" number");
		}
		
		else {
			str.append(" = ");
			str.append(formatOp(m_ops[1]));
			str.append(" ");
			str.append(suffix2[val]);
		}
		
		return str.toString();
	}
	
	@Override
	public String[] getSubFormats() {
		String formats[] = { 
			"# 'is' a 'squ'are number", 
			"# 'is' a 'cub'ic number", 
			"# 'is' a 'prime' number",
			"# '=' # 'squ'ared",
			"# '=' # 'cub'ed" 
			};
		
		return formats;
	}
	
}
