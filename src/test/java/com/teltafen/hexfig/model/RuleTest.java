/*
 * Checks the model against a fixed size-2 grid: how cells get ids and numbers, how each kind of
 * rule is judged good, bad or open, that parsed rules keep their text through save and load, and
 * the first entries of the number tables.
 */
package com.teltafen.hexfig.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class RuleTest {

	/** Size 2 with a block in the middle: 1 2 3 # 4 5 6. */
	private static Puzzle grid() {
		Puzzle puzzle = new Puzzle();
		puzzle.load("BCDEFAGHI");
		return puzzle;
	}

	private static Rule.State judge(Puzzle puzzle, String text) {
		Rule rule = Rule.parse(text);
		rule.check(puzzle);
		return rule.getState();
	}

	@Test
	public void idsAndNumbersFollowTheRunsAndStopAtBlocks() {
		Puzzle puzzle = grid();
		// Cells 3 and 6 have no id, -1, while the others are numbered 1 to 5 in order.
		int ids[] = { 1, 2, 3, -1, 4, 5, -1 };
		for (int i = 0; i < ids.length; ++i)
			assertEquals(ids[i], puzzle.getCell(i).getId());
		// On the grid 1 2 3 # 4 5 6, 1H reads 12, 1D reads 13, 2L reads 24 and 4D reads 46, while
		// 1L and 2H read as BLOCK.
		assertEquals(12, puzzle.getValue("1H"));
		assertEquals(13, puzzle.getValue("1D"));
		assertEquals(24, puzzle.getValue("2L"));
		assertEquals(46, puzzle.getValue("4D"));
		assertEquals(Puzzle.Cell.BLOCK, puzzle.getValue("1L"));
		assertEquals(Puzzle.Cell.BLOCK, puzzle.getValue("2H"));
		assertEquals(7, puzzle.getValue("7C"));
		puzzle.getCell(0).setValue(0);
		// A cell set to 0 makes any number through it read as EMPTY.
		assertEquals(Puzzle.Cell.EMPTY, puzzle.getValue("1H"));
		assertEquals("BCCEFAGHI", puzzle.save());
	}

	@Test
	public void eachRuleIsBadWhenBrokenAndOpenWhileACellIsEmpty() {
		String broken[] = {
				"1H = 1D", "1H is a square number", "1H has symmetric digits",
				"1H is larger than 1D", "1H,2L contains 4 different digits",
				"1H has only odd digits", "1H is a multiple of 0"
		};
		for (String text : broken) {
			assertEquals(text, Rule.State.BAD, judge(grid(), text));
			Puzzle open = grid();
			open.getCell(1).setValue(Puzzle.Cell.EMPTY);
			// With cell 1 emptied, each rule stays NONE, neither good nor bad.
			assertEquals(text, Rule.State.NONE, judge(open, text));
		}
		assertEquals(Rule.State.BAD, judge(grid(), "All digits are odd"));
		assertEquals(Rule.State.BAD, judge(grid(), "All numbers are squares"));
		assertEquals(Rule.State.BAD, judge(grid(), "1L = 12"));
	}

	@Test
	public void rulesHoldOnTheirCases() {
		// Worked cases: 13 = 12 + 1, 56 = 46 + 10, 12 + 24 = 36, 12 + 13 + 21 = 46, and 6 × 2 + 1
		// taken left to right gives 13.
		String holding[] = {
				"1D = 1H + 1", "13 = 6 x 2 + 1", "5H = 4D + 10", "4 = 2 squared",
				"1H is a multiple of 4", "1H + 2L = 36", "4D = 1H + 1D + 21",
				"No digit occurs more than once", "No number starts with 0",
				"All numbers are different", "6 different numbers used",
				"No number used more than 1 times", "5H digits increase by 1",
				"3L digits sum up to 8", "5H has reverse digits of 65", "2L has only even digits",
				"1H,3L contains 4 different digits", "1H,2L contains 3 different digits",
				"3 = 2 primed"
		};
		for (String text : holding)
			assertEquals(text, Rule.State.GOOD, judge(grid(), text));
	}

	@Test
	public void parsedRulesKeepTheirTextThroughSaveAndLoad() {
		// Each row holds the input text, the expected rule class and the normalised text, such as
		// 1h=2d*3+4 becoming 1H = 2D × 3 + 4.
		String texts[][] = {
				{ "1h=2d*3+4", "ExprRule", "1H = 2D × 3 + 4" },
				{ "12 = 3 cubed", "TableRule", "12 = 3 cubed" },
				{ "No digit occurs more than twice", "CellsRule", "No digit occurs more than twice" },
				{ "3L digits decrease by 2", "DigitsRule", "3L digits decrease by 2" },
				{ "No number used more than 3 times", "AllNumRule", "No number used more than 3 times" },
				{ "2L different numbers used", "AllNumRule", "2L different numbers used" },
				{ "1H + 2L = 3D", "NumberRule", "1H + 2L = 3D" },
				{ "1H,2D,3L contains 6 different digits", "DiffDigRule",
						"1H,2D,3L contains 6 different digits" }
		};
		for (String[] text : texts) {
			Rule rule = Rule.parse(text[0]);
			assertEquals(text[1], rule.getClass().getSimpleName());
			Rule loaded = Rule.load(rule.save());
			assertNotNull(loaded);
			// A loaded rule saves to the same string as the rule it came from.
			assertEquals(rule.save(), loaded.save());
			assertEquals(text[2], loaded.toString());
		}
	}

	@Test
	public void tablesStartFromTheirSmallestMember() {
		// Index 6 of the squares is 7² = 49, index 2 of the cubes is 3³ = 27, and index 99, the
		// last prime in the table, is 541, the hundredth prime.
		assertEquals(49, Tables.getTable(0)[6]);
		assertEquals(27, Tables.getTable(1)[2]);
		assertEquals(541, Tables.getTable(2)[99]);
	}
}
