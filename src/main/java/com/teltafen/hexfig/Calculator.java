/*
 * Keeps the keyed entry as a string of digits and operator signs and works it out strictly left to
 * right on equals, adding each finished calculation to a history. Digits and operators edit
 * m_keys, equals replaces it with the rounded result and sets m_result, and toString formats it
 * for the display. While m_result is set, the next digit starts a new entry but an operator
 * continues from the result. saveStr and loadStr carry the entry, that flag and the history in one
 * semicolon-separated string.
 */
package com.teltafen.hexfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain calculator that works left to right as keyed. Actions are the indexes in the puzzle
 * screen's calculator keys: 0-9 digits, 10 delete, 11 equals, 12 plus, 13 minus, 14 times, 15
 * divide, 16 the display, which clears the entry.
 */
public class Calculator {

	private static final String OPS = "+-\u00D7\u00F7";
	/**
	 * A term is an optional operator and then a run of digits and dots; a leading minus on the
	 * first term comes from a negative result.
	 */
	private static final Pattern TERM = Pattern.compile("([+\\-\u00D7\u00F7]?)([\\d.]+)");
	private static final int DELETE = 10, EQUALS = 11, PLUS = 12, DISPLAY = 16;

	private String m_keys = "";
	private boolean m_result = false;
	private boolean m_error = false;
	private final StringBuilder m_history = new StringBuilder();

	public void action(int key) {
		m_error = false;
		if (key < DELETE) {
			// A result or a lone 0 gives way to the digit, so 30 then 7 gives 7, and 0 then 5
			// gives 5 rather than 05.
			if (m_result || m_keys.equals("0"))
				m_keys = "";
			m_keys += key;
		} else if (key == DELETE) {
			if (m_keys.length() > 0)
				m_keys = m_keys.substring(0, m_keys.length() - 1);
		} else if (key == EQUALS) {
			equals();
			return;
		} else if (key == DISPLAY) {
			m_keys = "";
		} else if (key >= PLUS) {
			char op = OPS.charAt(key - PLUS);
			// A second operator replaces the trailing one, so 4×÷ becomes 4÷; an operator on an
			// empty entry or a bare minus is dropped.
			if (endsWithOp())
				m_keys = m_keys.substring(0, m_keys.length() - 1) + op;
			else if (!m_keys.isEmpty() && !m_keys.equals("-"))
				m_keys += op;
		}
		m_result = false;
	}

	private boolean endsWithOp() {
		return (m_keys.length() > 1) && (OPS.indexOf(m_keys.charAt(m_keys.length() - 1)) >= 0);
	}

	private void equals() {
		if (endsWithOp())
			m_keys = m_keys.substring(0, m_keys.length() - 1);
		double value = 0;
		int terms = 0;
		Matcher term = TERM.matcher(m_keys);
		while (term.find()) {
			double num = Double.parseDouble(term.group(2));
			String op = term.group(1);
			if (term.start() == 0)
				value = op.isEmpty() ? num : -num;
			else if (op.equals("+"))
				value += num;
			else if (op.equals("-"))
				value -= num;
			else if (op.equals("\u00D7"))
				value *= num;
			else if (num == 0) {
				m_keys = "";
				m_error = true;
				return;
			} else
				value /= num;
			++terms;
		}
		// An entry of fewer than two terms, such as a lone number, stays as it is and is not added
		// to the history.
		if (terms < 2)
			return;
		// The result is rounded half up to six places and its trailing zeros are dropped: 4 ÷ 3
		// gives 1.333333, and 30.0 gives 30.
		String result = BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString();
		if (m_history.length() > 0)
			m_history.append("\n");
		// toString runs before m_keys is replaced, so the history line holds the spaced
		// calculation.
		m_history.append(toString()).append(" = ").append(result);
		m_keys = result;
		m_result = true;
	}

	/** What the display shows: the keys of the calculation, or its result. */
	@Override
	public String toString() {
		if (m_error)
			return "Error";
		if (m_keys.isEmpty())
			return "0";
		return m_keys.replaceAll("(?<=[\\d.])([+\\-\u00D7\u00F7])", " $1 ");
	}

	/** Each finished calculation, a line each. */
	public String getHistory() {
		return m_history.toString();
	}

	/** The display and the history, separated by ';' (no commas). */
	public String saveStr() {
		String history = m_history.toString().replace("\n", ";");
		return (m_result ? "=" : "") + m_keys + (history.isEmpty() ? "" : ";" + history);
	}

	public void loadStr(String str) {
		String[] parts = str.split(";", 2);
		m_result = parts[0].startsWith("=");
		m_keys = parts[0].substring(m_result ? 1 : 0);
		m_error = false;
		m_history.setLength(0);
		if (parts.length > 1)
			m_history.append(parts[1].replace(";", "\n"));
	}
}
