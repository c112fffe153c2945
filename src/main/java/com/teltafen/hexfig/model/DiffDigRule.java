/*
 * Parses a list of numbers followed by a wanted count of different digits, then checks that count
 * against the digits the numbers actually use. doParse keeps each listed operand in order and
 * appends the count last. doCheck relies on that order, treating only the final slot of cellVals
 * as the count.
 */
package com.teltafen.hexfig.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passes when the listed numbers together use exactly as many different digits as the final count
 * operand gives.
 */
public class DiffDigRule extends Rule
{
	@Override
	public boolean doParse(String str)
	{
		// The greedy first group runs up to the last CONT, and every number before it becomes a
		// listed operand. For example, "12,34CONTAINS4DIFF" lists 12 and 34, with a count of 4.
		Matcher matchDiff = Pattern.compile("(\\d.*)CONT[A-Z]*(\\d+[HLD]?).*DIFF.*").matcher(str);
		if (matchDiff.matches())
		{
			String inCells = matchDiff.group(1);
			String numCells = matchDiff.group(2);
			
			// parse listed operands
			ArrayList<String> list = new ArrayList<String>();
			Matcher matchCell = Pattern.compile("\\d+[HLD]?").matcher(inCells);
			while (matchCell.find())
			{
				list.add(parseOp(matchCell.group(0), null));
			}
			list.add(parseOp(numCells, null));
			
			m_ops = new String[list.size()];
			list.toArray(m_ops);
			return true;
		}
		
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] cellVals)
	{
		int[] digNums = new int[10];
		
		for (int i = 0; i < m_ops.length - 1; ++i)
		{
			int value = cellVals[i];
			// Digits are peeled off from the right. For 121 and 34 the tally marks 1, 2, 3 and 4,
			// so a count of 4 passes; a value of 0 adds no digit.
			while (value > 0)
			{
				++digNums[value % 10];
				value /= 10;
			}
		}
		
		int numDiff = 0;
		for (int i = 0; i < digNums.length; ++i)
		{
			if (digNums[i] > 0)
			{
				++numDiff;
			}
		}
		
		return (numDiff == cellVals[m_ops.length - 1]) ? State.GOOD : State.BAD;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < m_ops.length - 1; ++i)
		{
			if (i > 0)
			{
				builder.append(",");
			}
			builder.append(formatOp(m_ops[i]));
		}
		builder.append(" contains ").append(formatOp(m_ops[m_ops.length - 1])).append(" different digits");
		
		return builder.toString();
	}

	@Override
	public String[] getSubFormats()
	{
		String[] formats =
		{
			"#,# 'cont'ains # 'diff'erent digits",
			"#,#,# 'cont'ains # 'diff'erent digits",
			"#,#,#,# 'cont'ains # 'diff'erent digits",
		};
		return formats;
	}

	
}
