/*
 * Rule over all the numbers on the grid: every number a square, all numbers different, an exact
 * count of different numbers, or a cap on how often any number repeats. doParse picks one of four
 * type codes from the upper-case rule text these patterns match and stores it as the first
 * operand, plus a count operand for the last two forms. doCheck reads that code from cellVals[0]
 * and scans, for every cell, the values looked up with each suffix H, L and D.
 */
package com.teltafen.hexfig.model;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AllNumRule extends Rule
{
	@Override
	public boolean doParse(String str)
	{
		Matcher matchSquare = Pattern.compile("ALLNUM.*SQU.*").matcher(str);
		if (matchSquare.matches())
		{
			m_ops = new String[] {"0C"};
			return true;
		}
		
		Matcher matchDiff = Pattern.compile("ALLNUM.*DIFF.*").matcher(str);
		if (matchDiff.matches())
		{
			m_ops = new String[] {"1C"};
			return true;
		}
		
		Matcher matchDiffNum = Pattern.compile("(\\d+[HLD]?).*DIFF.*NUM.*").matcher(str);
		if (matchDiffNum.matches())
		{
			m_ops = new String[2];
			m_ops[0] = "2C";
			m_ops[1] = parseOp(matchDiffNum.group(1), "0C");
			return true;
		}
		
		if (str.matches("NONUM.*MORETHAN.*"))
		{
			// All the digits in the text are joined, so "NONUMMORETHAN3TIMES" gives "3"; when
			// there are no digits, a limit of 2 is used.
			String num = str.replaceAll("\\D", ""); // remove all non-digits
			if (num.length() == 0)
			{
				num = "2";
			}
			
			m_ops = new String[2];
			m_ops[0] = "3C";
			m_ops[1] = num + "C";
			return true;
		}
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] cellVals)
	{
		int type = cellVals[0];
		Map<Integer,Integer> map = new HashMap<Integer,Integer>();
		
		int numCells = puzzle.getNumCells();
		for (int i = 0; i < numCells; ++i)
		{
			Puzzle.Cell cell = puzzle.getCell(i);
			
			int id = cell.getId();
			// Cells with no positive id or no positive value are skipped, so they add no numbers.
			if ((id <= 0) || (cell.getValue() <= 0))
			{
				continue;
			}
			
			for (int j = 0; j < 3; ++j)
			{
				int value = puzzle.getValue(String.valueOf(id) + "HLD".charAt(j));
				// A negative result means there is no number for that suffix, and it is ignored.
				if (value >= 0)
				{
					if (type == 0)
					{
						int[] squares = Tables.getTable(0);
						boolean valid = false;
						for (int k = 0; k < squares.length; ++k)
						{
							if (value == squares[k])
							{
								valid = true;
							}
						}
						if (!valid)
						{
							return State.BAD;
						}
					}
					
					// map counts how often each value occurs. Types 1 and 3 fail as soon as a
					// count breaks their limit, while type 2 compares the number of distinct keys
					// only after the whole scan.
					Integer prev = map.get(value);
					int prevnum = prev == null ? 0 : prev;
					++prevnum;
					map.put(value, prevnum);
					if ((type == 1) && (prevnum != 1))
					{
						return State.BAD;
					}
					if ((type == 3) && (prevnum > cellVals[1]))
					{
						return State.BAD;
					}
				}		
			}
		}
		
		if ((type == 2) && (map.keySet().size() != cellVals[1]))
		{
			return State.BAD;
		}
		
		return State.GOOD;
	}

	@Override
	public String toString()
	{
		int type = Integer.valueOf(formatOp(m_ops[0]));
		if (type == 0)
		{
			return "All numbers are squares";
		}
		if (type == 1)
		{
			return "All numbers are different";
		}
		if (type == 2)
		{
			return formatOp(m_ops[1]) + " different numbers used";
		}
		if (type == 3)
		{
			return "No number used more than " + formatOp(m_ops[1]) + " times";
		}
		return "Unknown";
	}

	@Override
	public String[] getSubFormats()
	{
		String[] formats =
		{
			"'All' 'num'bers are 'squ'ares",
			"'All' 'num'bers are 'diff'erent",
			"# 'diff'erent 'num'bers used,",
			"'No' 'num'ber used 'more' 'than' # times"
		};
		return formats;
	}
	
}
