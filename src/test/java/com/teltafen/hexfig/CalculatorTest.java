/*
 * Drives Calculator through key indexes alone and checks its display, its history and its saved
 * string.
 */
package com.teltafen.hexfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CalculatorTest {

	/**
	 * The same key indexes that Calculator.action takes.
	 */
	private static final int DEL = 10, EQUALS = 11, PLUS = 12, MINUS = 13, TIMES = 14,
			DIVIDE = 15, DISPLAY = 16;

	private static Calculator keys(Calculator calc, int... keys) {
		for (int key : keys)
			calc.action(key);
		return calc;
	}

	@Test
	public void chainsWorkLeftToRightAndGoToTheHistory() {
		Calculator calc = keys(new Calculator(), 1, 2, PLUS, 3, TIMES, 2);
		assertEquals("12 + 3 × 2", calc.toString());
		keys(calc, EQUALS);
		// The entry is worked left to right rather than by precedence: 12 + 3 is 15, and times 2
		// is 30, where precedence would give 18.
		assertEquals("30", calc.toString());
		// MINUS continues from the result 30, while the digit 7 starts a new entry.
		keys(calc, MINUS, 4, 0, EQUALS, 7, DIVIDE, 2, EQUALS);
		assertEquals("3.5", calc.toString());
		assertEquals("12 + 3 × 2 = 30\n30 - 40 = -10\n7 ÷ 2 = 3.5", calc.getHistory());
	}

	@Test
	public void deleteRemovesTheLastKeyAndTheDisplayClears() {
		Calculator calc = keys(new Calculator(), 4, 5, PLUS, DEL, DEL);
		assertEquals("4", calc.toString());
		// DIVIDE replaces the TIMES keyed just before it, and 4 ÷ 3 is cut to six places.
		keys(calc, TIMES, DIVIDE, 3, EQUALS);
		assertEquals("4 ÷ 3 = 1.333333", calc.getHistory());
		keys(calc, DISPLAY);
		assertEquals("0", calc.toString());
	}

	@Test
	public void dividingByZeroShowsAnErrorAndNoHistory() {
		Calculator calc = keys(new Calculator(), 8, DIVIDE, 0, EQUALS);
		assertEquals("Error", calc.toString());
		assertEquals("", calc.getHistory());
		// The error cleared the entry, so the next digit starts a fresh one.
		keys(calc, 5);
		assertEquals("5", calc.toString());
	}

	@Test
	public void savedStateLoadsBackWithoutCommas() {
		Calculator calc = keys(new Calculator(), 9, TIMES, 9, EQUALS, 1, PLUS, 2, EQUALS, MINUS, 3);
		String saved = calc.saveStr();
		assertFalse(saved.contains(","));
		Calculator loaded = new Calculator();
		loaded.loadStr(saved);
		// The unfinished 3 - 3 follows the result 3 from 1 + 2, and both earlier lines come back
		// in the history.
		assertEquals("3 - 3", loaded.toString());
		assertEquals(calc.getHistory(), loaded.getHistory());

		loaded.loadStr(keys(new Calculator(), 6, TIMES, 7, EQUALS).saveStr());
		keys(loaded, 2);
		assertEquals("2", loaded.toString());
		loaded.loadStr("");
		assertEquals("0", loaded.toString());
		assertEquals("", loaded.getHistory());
	}
}
