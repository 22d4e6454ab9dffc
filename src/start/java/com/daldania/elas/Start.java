package com.daldania.elas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: does the host's part for Main under Robolectric. It starts Main,
 * lets the start-up sync finish and prints what the main screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView header = main.findViewById(R.id.main_txtLastSync);
		// The sync thread posts its outcome to Main's handler, on the main looper.
		for (int i = 0; i < 300 && header.getText().toString().equals(main.getString(R.string.main_updating)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = main.findViewById(R.id.listView1);
		StringBuilder screen = new StringBuilder(header.getText() + "\n");
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			screen.append(text(row, R.id.listItem_txtDate)).append(" | ").append(text(row, R.id.listItem_txtTitle))
					.append(" | ").append(text(row, R.id.listItem_txtPreview)).append("\n");
		}
		System.out.print(screen);
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
