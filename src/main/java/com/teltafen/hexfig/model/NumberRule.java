/*
 * Rule relating whole numbers: one is a multiple of another, one is larger than another, A + B =
 * C, or A = B + C + D. doParse tries the four patterns in that order and stores the matching type
 * code, 0 to 3, as the first operand with the numbers after it. doCheck switches on that code and
 * returns GOOD only when its test holds.
 */
package com.teltafen.hexfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberRule extends Rule
{
	@Override
	public boolean doParse(String str)
	{
		// [A-Z]* after MULT absorbs the rest of the word, so "12ISAMULTIPLEOF4" leaves 4 as the
		// second number.
		Matcher matchMult = Pattern.compile("(\\d+[HLD]?)(?:IS|=).*MULT[A-Z]*(\\d+[HLD]?)").matcher(str);
		if (matchMult.matches())
		{
			m_ops = new String[3];
			m_ops[0] = "0C";
			m_ops[1] = parseOp(matchMult.group(1), null);
			m_ops[2] = parseOp(matchMult.group(2), null);
			return true;
		}
		
		Matcher matchLarg = Pattern.compile("(\\d+[HLD]?).*LARG[A-Z]*(\\d+[HLD]?)").matcher(str);
		if (matchLarg.matches())
		{
			m_ops = new String[3];
			m_ops[0] = "1C";
			m_ops[1] = parseOp(matchLarg.group(1), null);
			m_ops[2] = parseOp(matchLarg.group(2), null);
			return true;
		}
		
		// The sum forms need the exact text with no spaces, such as "3+4=7" or "9=2+3+4"; any
		// other text falls through to false.
		Matcher matchSumSum = Pattern.compile("(\\d+[HLD]?)\\+(\\d+[HLD]?)=(\\d+[HLD]?)").matcher(str);
		if (matchSumSum.matches())
		{
			m_ops = new String[4];
			m_ops[0] = "2C";
			m_ops[1] = parseOp(matchSumSum.group(1), null);
			m_ops[2] = parseOp(matchSumSum.group(2), null);
			m_ops[3] = parseOp(matchSumSum.group(3), null);
			return true;
		}
		
		Matcher matchSum = Pattern.compile("(\\d+[HLD]?)=(\\d+[HLD]?)\\+(\\d+[HLD]?)\\+(\\d+[HLD]?)").matcher(str);
		if (matchSum.matches())
		{
			m_ops = new String[5];
			m_ops[0] = "3C";
			m_ops[1] = parseOp(matchSum.group(1), null);
			m_ops[2] = parseOp(matchSum.group(2), null);
			m_ops[3] = parseOp(matchSum.group(3), null);
			m_ops[4] = parseOp(matchSum.group(4), null);
			return true;
		}
		
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] cellVals)
	{
		// A type code outside 0 to 3 matches no case and ends as BAD.
		switch (cellVals[0])
		{
			case 0:
			{
				// For example, 12 with 4 is good because 12 % 4 == 0. Only 0 is a multiple of 0.
				if ((cellVals[2] == 0) ? (cellVals[1] == 0) : (cellVals[1] % cellVals[2] == 0))
					return State.GOOD;
				break;
			}
			case 1:
			{
				// The comparison is strict, so equal values give BAD.
				if (cellVals[1] > cellVals[2])
					return State.GOOD;
				break;
			}
			case 2:
			{
				if (cellVals[1] + cellVals[2] == cellVals[3])
					return State.GOOD;
				break;
			}
			case 3:
			{
				if (cellVals[1] == cellVals[2] + cellVals[3] + cellVals[4])
					return State.GOOD;
				break;
			}
		}

		return State.BAD;
	}

	@Override
	public String toString()
	{
		int type = Integer.valueOf(formatOp(m_ops[0]));
		switch (type)
		{
			case 0:
			{
				return formatOp(m_ops[1]) + " is a multiple of " + formatOp(m_ops[2]);
			}
			case 1:
			{
				return formatOp(m_ops[1]) + " is larger than " + formatOp(m_ops[2]);
			}
			case 2:
			{
				return formatOp(m_ops[1]) + " + " + formatOp(m_ops[2]) + " = " + formatOp(m_ops[3]);
			}
			case 3:
			{
				return formatOp(m_ops[1]) + " = " + formatOp(m_ops[2]) + " + " + formatOp(m_ops[3]) + " + " + formatOp(m_ops[4]);
			}
		}
		return "Unknown";
	}

	@Override
	public String[] getSubFormats()
	{
		String[] formats =
		{
			"# 'is' a 'mult'iple of #",
			"# is 'larg'er than #",
			"# '+' # '=' #",
			"# '=' # '+' # '+' #"
		};
		return formats;
	}
	
}
