/*
 * Loads every shipped puzzle, fills each cell with its own answer and expects every rule to check
 * good. It also checks the file's shape: numbers running from 0 in group order, at least two
 * puzzles per group and at least three groups. The first group must be open from the start, blocks
 * must occur, some grid must be above size 3, and all seven rule kinds must be in use.
 */
package com.teltafen.hexfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltafen.hexfig.model.Puzzle;
import com.teltafen.hexfig.model.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PuzzleFactoryTest {

	@Test
	public void everyShippedPuzzleIsSolvedByItsAnswer() {
		PuzzleFactory factory = new PuzzleFactory(RuntimeEnvironment.getApplication());
		Set<String> ruleKinds = new HashSet<String>();
		int num = 0, blocks = 0, maxSize = 0;
		for (PuzzleFactory.Group group : factory.getGroups()) {
			assertTrue(group.getPuzzleNums().size() >= 2);
			for (int puzzleNum : group.getPuzzleNums()) {
				// Numbers must run on across groups with no gaps.
				assertEquals(num++, puzzleNum);
				Puzzle puzzle = factory.getPuzzle(puzzleNum);
				maxSize = Math.max(maxSize, puzzle.getSize());
				for (int i = 0; i < puzzle.getNumCells(); ++i) {
					puzzle.getCell(i).setValue(puzzle.getCell(i).getAns());
					blocks += (puzzle.getCell(i).getAns() == Puzzle.Cell.BLOCK) ? 1 : 0;
				}
				for (Rule rule : puzzle.getRules()) {
					rule.check(puzzle);
					assertEquals(puzzleNum + ": " + rule, Rule.State.GOOD, rule.getState());
					ruleKinds.add(rule.getClass().getSimpleName());
				}
			}
		}
		assertEquals(0, factory.getGroups().get(0).getUnlockNum());
		assertTrue(factory.getGroups().size() >= 3);
		assertEquals(7, ruleKinds.size());
		assertTrue(blocks > 0);
		assertTrue(maxSize > 3);
	}
}
