package com.teltafen.hexfig;

import android.content.Context;

import com.teltafen.hexfig.model.Puzzle;
import com.teltafen.hexfig.model.Rule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the shipped puzzles from res/raw/puzzles.txt. Puzzles are numbered from 0 across all the
 * groups, in the order the file lists them.
 */
public class PuzzleFactory {

	private final List<String> m_puzzles = new ArrayList<String>();
	private final List<Group> m_groups = new ArrayList<Group>();

	public PuzzleFactory(Context context) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.puzzles), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				if (line.startsWith("group ")) {
					String[] parts = line.split(" ", 3);
					m_groups.add(new Group(parts[2], Integer.parseInt(parts[1])));
				} else {
					m_groups.get(m_groups.size() - 1).m_puzzleNums.add(m_puzzles.size());
					m_puzzles.add(line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the puzzles", e);
		}
	}

	/** Builds the puzzle from its stored form: the grid, then its rules. */
	public Puzzle getPuzzle(int puzzleNum) {
		String[] parts = m_puzzles.get(puzzleNum).split("\\s+");
		Puzzle puzzle = new Puzzle();
		puzzle.load(parts[0]);
		for (int i = 1; i < parts.length; ++i)
			puzzle.getRules().add(Rule.load(parts[i]));
		return puzzle;
	}

	public List<Group> getGroups() {
		return m_groups;
	}

	/** The picture shown for a completed puzzle. */
	public static int getDrawId(int puzzleNum) {
		return R.drawable.icon;
	}

	public static class Group {
		private final String m_name;
		private final int m_unlockNum;
		private final List<Integer> m_puzzleNums = new ArrayList<Integer>();

		Group(String name, int unlockNum) {
			m_name = name;
			m_unlockNum = unlockNum;
		}

		public String getName() {
			return m_name;
		}

		/** How many solved puzzles open this group. */
		public int getUnlockNum() {
			return m_unlockNum;
		}

		public List<Integer> getPuzzleNums() {
			return m_puzzleNums;
		}
	}
}
