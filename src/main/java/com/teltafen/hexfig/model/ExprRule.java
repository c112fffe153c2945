/*
 * Rule of the form A = B × C + D over four operands, where the multiplier and the addend may be
 * left out of the text. doParse fills the missing parts with the constants 1 and 0, doCheck does
 * the integer arithmetic, and toString hides exactly those default operands again.
 */
package com.teltafen.hexfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExprRule extends Rule
{
	@Override
	public boolean doParse(String str)
	{
		// Multiplication may be written as *, × or X, so "20=3X6+2" gives 3 × 6 + 2 = 20 and
		// passes.
		Matcher matchExpr = Pattern.compile("(\\d+[HLD]?)=(\\d+[HLD]?)(?:[*×X](\\d+[HLD]?))?(?:[+](\\d+[HLD]?))?").matcher(str);
		if (matchExpr.matches())
		{
			// assemble operands
			m_ops = new String[4];
			m_ops[0] = parseOp(matchExpr.group(1), null);
			m_ops[1] = parseOp(matchExpr.group(2), null);
			m_ops[2] = parseOp(matchExpr.group(3), "1C");
			m_ops[3] = parseOp(matchExpr.group(4), "0C");
			return true;
		}
		
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] cellVals)
	{
		if (cellVals[0] != (cellVals[1] * cellVals[2]) + cellVals[3])
		{
			return State.BAD;
		}
		else
		{
			return State.GOOD;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		// assemble operands
		builder.append(formatOp(m_ops[0])).append(" = ").append(formatOp(m_ops[1]));
		if (!m_ops[2].equals("1C"))
		{
			builder.append(" \u00D7 ").append(formatOp(m_ops[2]));
		}
		if (!m_ops[3].equals("0C"))
		{
			builder.append(" + ").append(formatOp(m_ops[3]));
		}
		
		return builder.toString();
	}

	@Override
	public String[] getSubFormats()
	{
		String[] formats =
		{
			"# '=' # '+' #",
			"# '=' # 'x' #",
			"# '=' # 'x' # '+' #"
		};
		return formats;
	}
	
}
