/*
 * Rule over the single digits held in the cells: no number starting with 0, a cap on how often
 * each digit occurs, or all digits odd or all even. doParse stores a type code and, for the last
 * two forms, a limit or parity operand. doCheck tallies every non-negative cell value into ten
 * buckets and tests them by that type.
 */
package com.teltafen.hexfig.model;

public class CellsRule extends Rule
{
	@Override
	public boolean doParse(String str)
	{
		if (str.equals("0") || str.matches("NONUM.*START.*0"))
		{
			m_ops = new String[] {"0C"};
			return true;
		}
		if (str.matches("NODIG.*MORETHAN.*"))
		{
			String num = str.replaceAll("\\D", ""); // remove all non-digits
			if (num.length() == 0)
			{
				// When no number is written, "TWICE" means a limit of 2 and anything else a limit
				// of 1.
				num = str.matches(".*TWICE.*") ? "2" : "1";
			}
			
			m_ops = new String[2];
			m_ops[0] = "1C";
			m_ops[1] = num + "C";
			return true;
		}
		if (str.matches("ALLDIG.*(?:ODD|EVEN)"))
		{
			m_ops = new String[2];
			m_ops[0] = "2C";
			m_ops[1] = str.contains("ODD") ? "1C" : "0C";
			return true;
		}
		
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] cellVals)
	{
		int numCells = puzzle.getNumCells();
		int type = cellVals[0];
		int[] digNums = new int[10];
		
		for (int i = 0; i < numCells; ++i)
		{
			Puzzle.Cell cell = puzzle.getCell(i);
			int val = cell.getValue();
			if (val >= 0)
			{
				if ((type == 0) && (cell.getId() > 0) && (cell.getValue() == 0))
				{
					return State.BAD;
				}
				
				// Values are used directly as indexes into the ten buckets, so cell values must
				// lie in 0 to 9.
				++digNums[val];
			}
		}
		
		int maxDig = type > 0 ? cellVals[1] : 0;
		for (int i = 0; i < 10; ++i)
		{
			if ((type == 1) && (digNums[i] > maxDig))
			{
				return State.BAD;
			}
			// For type 2, cellVals[1] is the parity wanted, 1 for odd and 0 for even. A used digit
			// 7 under even gives 7 % 2 = 1 and fails.
			if ((type == 2) && (digNums[i] > 0) && (i % 2 != maxDig))
			{
				return State.BAD;
			}
		}
		
		return State.GOOD;
	}

	@Override
	public String toString()
	{
		int type = Integer.valueOf(formatOp(m_ops[0]));
		if (type == 0)
		{
			return "No number starts with 0";
		}
		if (type == 1)
		{
			int num = Integer.valueOf(formatOp(m_ops[1]));
			String times = String.valueOf(num) + " times";
			if (num == 1)
			{
				times = "once";
			}
			if (num == 2)
			{
				times = "twice";
			}
			return "No digit occurs more than " + times;
		}
		if (type == 2)
		{
			return "All digits are " + (m_ops[1].equals("1C") ? "odd" : "even");
		}
		return "Unknown";
	}

	@Override
	public String[] getSubFormats()
	{
		String[] formats =
		{
			"'No' 'num'ber 'start's with '0'",
			"'No' 'dig'it occurs 'more' 'than' # times",
			"'All' 'dig'its are 'odd'",
			"'All' 'dig'its are 'even'"
		};
		return formats;
	}
	
}
