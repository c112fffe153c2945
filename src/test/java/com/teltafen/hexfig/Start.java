/*
 * Launches a puzzle screen chosen by system properties, renders its window to a PNG and prints
 * what it shows, so a puzzle can be inspected without a device.
 */
package com.teltafen.hexfig;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the puzzle screen: mvn -q test -Dtest=Start -Dpuzzle=N -Dgroupname=NAME. Draws it to
 * target/hexfig-N.png and prints the picture's path, the dialog shown over it, if any, and the
 * rules as the screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Falls back to puzzle 0 and group Easy when the properties are not set.
		int puzzle = Integer.getInteger("puzzle", 0);
		PuzzleScreen screen = new PuzzleScreen(puzzle, System.getProperty("groupname", "Easy"));

		View window = screen.activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size as laid out for the 360×640 dp xhdpi
		// configuration, and native graphics mode makes the drawing real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/hexfig-" + puzzle + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is null when none has been shown.
		if ((dialog != null) && dialog.isShowing())
			System.out.println("Dialog: " + Shadows.shadowOf(dialog).getTitle());

		ListAdapter rules = screen.activity.getListAdapter();
		System.out.println("Rules of puzzle " + puzzle + ":");
		for (int i = 0; i < rules.getCount(); ++i) {
			// A null convertView makes the adapter build each row, so its text is the rule as the
			// screen displays it.
			View item = rules.getView(i, null, screen.activity.getListView());
			System.out.println("  " + ((TextView)item.findViewById(R.id.rule_text)).getText());
		}
	}
}
