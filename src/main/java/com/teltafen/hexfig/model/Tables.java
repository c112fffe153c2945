package com.teltafen.hexfig.model;

/**
 * The number tables that rules and the tables tool use: 0 squares, 1 cubes, 2 primes, each
 * ascending from its smallest positive member.
 */
public class Tables {

	private static final int TABLE_LEN = 100;

	private static final int s_tables[][] = { makePowers(2), makePowers(3), makePrimes() };

	/** Get a table by its index: 0 squares, 1 cubes, 2 primes. */
	public static int[] getTable(int index) {
		return s_tables[index];
	}

	private static int[] makePowers(int power) {
		int table[] = new int[TABLE_LEN];
		for (int i=0; i<TABLE_LEN; i++) {
			table[i] = (int)Math.pow(i + 1, power);
		}
		return table;
	}

	private static int[] makePrimes() {
		int table[] = new int[TABLE_LEN];
		int count = 0;
		for (int n=2; count<TABLE_LEN; n++) {
			boolean prime = true;
			for (int i=0; i<count && table[i]*table[i] <= n; i++) {
				if (n % table[i] == 0) {
					prime = false;
					break;
				}
			}
			if (prime) {
				table[count++] = n;
			}
		}
		return table;
	}

}
