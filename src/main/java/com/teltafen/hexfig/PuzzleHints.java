/*
 * Tracks used, rewarded and paid hint counts for a puzzle game and shows the dialog for each hint
 * event. Every counter change goes through a synchronized method. setTotals loads stored counts,
 * checkFree grants the first batch once, addRewardedGroup and addPaid raise the totals, and
 * useHint spends one. What remains available is rewarded plus paid minus used. checkNoAds turns a
 * large enough paid total into a stored flag that hides the ad view.
 */
package com.teltafen.hexfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

public class PuzzleHints
{
	private static final String GAME_OPTIONS = "GameOptions";
	private static final String NO_ADS_NAME = "no_ads";
	private static final int NO_ADS_PAID = 250;
	private static final int NO_ADS_VALUE = 21;

	private static final int FIRST_HINTS = 5;
	private static final int REWARD_HINTS = 5;

	public enum HintAlert
	{
		USE,
		BUY,
		NONE,
		FIRST,
		PAID
	}
	
	/**
	 * These fields are volatile so that showAlert and checkNoAds, which are not synchronized,
	 * still see the latest values written by the synchronized methods.
	 */
	private volatile int m_totalUsed = 0;
	private volatile int m_rewardTotal = 0;
	private volatile int m_paidTotal = 0;
	private volatile int m_lastPaid = 0;

	public synchronized void setTotals(int used, int reward, int paid)
	{
		m_totalUsed = used;
		m_rewardTotal = reward;
		m_paidTotal = paid;
	}

	public synchronized void addPaid(int count)
	{
		m_lastPaid = count;
		m_paidTotal += count;
	}

	public synchronized int getRewardHints()
	{
		return m_rewardTotal;
	}

	public synchronized int getRewardedGroups()
	{
		// The first free batch is counted in the reward total, so it is removed before dividing.
		// With 15 rewarded hints this gives (15 - 5) / 5 = 2 groups, while a total of 0 gives -1,
		// which is clamped to 0.
		int count = (m_rewardTotal - FIRST_HINTS) / REWARD_HINTS;
		return count >= 0 ? count : 0;
	}

	public synchronized int addRewardedGroup()
	{
		m_rewardTotal += REWARD_HINTS;
		return REWARD_HINTS;
	}

	public synchronized int getPaidHints()
	{
		return m_paidTotal;
	}

	public synchronized int getAvailable()
	{
		return m_rewardTotal + m_paidTotal - m_totalUsed;
	}

	public synchronized void useHint()
	{
		++m_totalUsed;
	}

	/**
	 * A reward total above zero marks the first batch as already granted, and the result is then
	 * null. Only a total of zero or less sets it to FIRST_HINTS and returns FIRST for the caller
	 * to show.
	 */
	public synchronized HintAlert checkFree()
	{
		if (m_rewardTotal > 0)
		{
			return null;
		}
		
		m_rewardTotal = FIRST_HINTS;
		return HintAlert.FIRST;
	}

	public void showAlert(Context context, HintAlert option, DialogInterface.OnClickListener listener)
	{
		StringBuilder builder = new StringBuilder();
		AlertDialog.Builder box = new AlertDialog.Builder(context);
		// The count is read once, so the USE, BUY and PAID texts show the counts at build time; 0
		// reads "no hints" and 1 reads "1 hint".
		int avail = getAvailable();
		
		switch (option)
		{
			case USE:
			case BUY:
			{
				box.setTitle(option == HintAlert.BUY ? "Buy Hints?" : "Use Hint?")
						.setIcon(R.drawable.hint)
						.setPositiveButton("Yes", listener)
						.setNegativeButton("No", listener);
				builder.append("You currently have ")
						.append(avail == 0 ? "no" : avail)
						.append(avail == 1 ? " hint" : " hints")
						.append(" available to use.");
				if (option == HintAlert.BUY)
				{
					builder.append(" Do you want to purchase hints in the store?");
				}
				break;
			}
			case NONE:
			{
				box.setTitle("No More Hints")
						.setIcon(R.drawable.hint)
						.setPositiveButton("OK", listener);
				builder.append("You currently have no more hints available to use.");
				break;
			}
			case FIRST:
			{
				box.setTitle("Free Hints")
						.setIcon(R.drawable.hint)
						.setPositiveButton("OK", listener);
				builder.append("You have been awarded ")
						.append(FIRST_HINTS)
						.append(" free hints.\n\n")
						.append("These can be used to reveal individual digits in the puzzle.");
				break;
			}
			case PAID:
			{
				box.setTitle("Paid Hints")
						.setIcon(R.drawable.hint)
						.setPositiveButton("OK", listener);
				builder.append("You have bought ")
						.append(m_lastPaid)
						.append(" hints, giving you a total of ")
						.append(avail)
						.append(" available hints.\n\n")
						.append("These can be used to reveal individual digits in the puzzle.");
				break;
			}
			default:
			{
				return;
			}
		}
		
		// Any exception from showing the dialog is dropped, so a display failure never reaches the
		// caller.
		try
		{
			box.setMessage(builder.toString())
					.show();
		}
		catch (Exception ignore)
		{}
	}

	public boolean checkNoAds(Activity activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences(GAME_OPTIONS, Context.MODE_PRIVATE);
		// Once the flag is stored, it alone hides the ads on later calls; until then the paid
		// total must reach NO_ADS_PAID.
		if (prefs.getInt(NO_ADS_NAME, 0) != NO_ADS_VALUE)
		{
			if (m_paidTotal < NO_ADS_PAID)
			{
				return false;
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(NO_ADS_NAME, NO_ADS_VALUE);
			editor.commit();
		}

		View view = activity.findViewById(R.id.adView);
		view.setVisibility(View.GONE);
		return true;
	}
}
