/*
 * Rule on the digits of one number: all the same, rising or falling by a step, the reverse of
 * another number, symmetric, summing to a value, or only odd or only even. doParse maps the
 * keyword to a type code from 0 to 7 in the middle operand, with an optional third operand.
 * doCheck walks the digits once from the units end, testing each neighbouring pair as it goes,
 * then tests the reverse, the sum and the units-digit parity afterwards.
 */
package com.teltafen.hexfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitsRule extends Rule
{
	@Override
	public boolean doParse(String str)
	{
		if (!str.contains("DIG"))
		{
			return false;
		}

		// Because the gap before the keyword is greedy, the last keyword in the text is the one
		// taken. A missing third operand falls back to "0C".
		Matcher matchDig = Pattern.compile("(\\d+[HLD]?).*(SAME|INC|DEC|REV|SYM|SUM|ODD|EVEN)\\D*(\\d+[HLD]?)?.*").matcher(str);
		if (matchDig.matches())
		{
			m_ops = new String[3];
			m_ops[0] = parseOp(matchDig.group(1), null);
			m_ops[1] = matchDig.group(2).equals("INC") ? "1C" : (matchDig.group(2).equals("DEC") ? "2C" : (matchDig.group(2).equals("REV") ? "3C" :
					(matchDig.group(2).equals("SYM") ? "4C" : (matchDig.group(2).equals("SUM") ? "5C" : (matchDig.group(2).equals("ODD") ? "6C" :
					(matchDig.group(2).equals("EVEN") ? "7C" : "0C"))))));
			m_ops[2] = parseOp(matchDig.group(3), "0C");
			return true;
		}
		
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] cellVals)
	{
		int orig = cellVals[0];
		int last = orig % 10;
		orig /= 10;
		int sum = last;
		int rev = last;
		
		// On each step dig is the next digit to the left of last, and rev gains it on the right,
		// so 123 gives rev 321 and sum 6. A single-digit number skips the loop entirely, so SAME,
		// INC and DEC pass and rev is that digit.
		while (orig > 0)
		{
			int dig = orig % 10;
			orig /= 10;
			
			rev = rev * 10 + dig;
			sum += dig;
			
			switch (cellVals[1])
			{
				case 0:
				{
					if (last != dig)
					{
						return State.BAD;
					}
					break;
				}
				
				// Read left to right, each digit must exceed its left neighbour by exactly the
				// step. For 135 with step 2, both 5 = 3 + 2 and 3 = 1 + 2 hold, so it passes.
				case 1:
				{
					if (last <= dig)
						return State.BAD;
					if (last != dig + cellVals[2])
						return State.BAD;
					break;
				}
				
				case 2:
				{
					if (last >= dig)
						return State.BAD;
					if (last != dig - cellVals[2])
						return State.BAD;
					break;
				}
				
				case 6:
				{
					if (dig % 2 != 1)
					{
						return State.BAD;
					}
					break;
				}
				
				case 7:
				{
					if (dig % 2 != 0)
					{
						return State.BAD;
					}
					break;
				}
			}
			
			last = dig;
		}
		
		// The loop never takes the units digit as dig, so odd and even test it here.
		if (((cellVals[1] == 6) && (cellVals[0] % 2 != 1)) || ((cellVals[1] == 7) && (cellVals[0] % 2 != 0)))
		{
			return State.BAD;
		}
		
		if ((cellVals[1] == 3) && (rev != cellVals[2]))
		{
			return State.BAD;
		}
		
		// A symmetric number is one whose reversed digits equal the original, as with 121.
		if ((cellVals[1] == 4) && (rev != cellVals[0]))
		{
			return State.BAD;
		}
		
		if ((cellVals[1] == 5) && (sum != cellVals[2]))
		{
			return State.BAD;
		}

		return State.GOOD;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(formatOp(m_ops[0])).append(" ");
		switch (Integer.valueOf(formatOp(m_ops[1])))
		{
			case 0:
			{
				builder.append("has all the same digits");
				break;
			}
			
			case 1:
			{
				builder.append("digits increase by ").append(formatOp(m_ops[2]));
				break;
			}
			
			case 2:
			{
				builder.append("digits decrease by ").append(formatOp(m_ops[2]));
				break;
			}
			
			case 3:
			{
				builder.append("has reverse digits of ").append(formatOp(m_ops[2]));
				break;
			}
			
			case 4:
			{
				builder.append("has symmetric digits");
				break;
			}
			
			case 5:
			{
				builder.append("digits sum up to ").append(formatOp(m_ops[2]));
				break;
			}
			
			case 6:
			{
				builder.append("has only odd digits");
				break;
			}
			
			case 7:
			{
				builder.append("has only even digits");
				break;
			}
			
			default:
			{
				builder.append("unknown");
				break;
			}
		}
		
		return builder.toString();
	}

	@Override
	public String[] getSubFormats()
	{
		String[] formats =
		{
			"# has all the 'same' 'dig'its",
			"# 'dig'its 'inc'rease by #",
			"# 'dig'its 'dec'rease by #",
			"# has 'rev'erse 'dig'its of #",
			"# has 'sym'metric 'dig'its",
			"# 'dig'its 'sum' up to #",
			"# has only 'odd' 'dig'its",
			"# has only 'even' 'dig'its"
		};
		return formats;
	}
	
}
