/*
 * Runs the app end to end under Robolectric and prints the main screen. The server from
 * WebServiceStandIn serves the sample catalogs file directly, and Main starts and runs its
 * start-up sync. Then the header line and each row's date, title and preview go to standard
 * output.
 */
package com.daldania.elas;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServiceStandIn;

/**
 * The start example, not a test: does the host's part for Main under Robolectric. It starts the
 * web service stand-in with the sample data, starts Main, lets the start-up sync finish and prints
 * what the main screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		HttpServer server = WebServiceStandIn.start(0, new File("stubs/webservice/data/catalogs.json"));
		try {
			Main main = Fixtures.startMain();
			ListView list = main.findViewById(R.id.listView1);
			StringBuilder screen = new StringBuilder(((TextView) main.findViewById(R.id.main_txtLastSync)).getText() + "\n");
			// Starts after the header views, so only item rows are printed.
			for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
				View row = Fixtures.row(list, i);
				screen.append(Fixtures.text(row, R.id.listItem_txtDate)).append(" | ")
						.append(Fixtures.text(row, R.id.listItem_txtTitle)).append(" | ")
						.append(Fixtures.text(row, R.id.listItem_txtPreview)).append("\n");
			}
			System.out.print(screen);
		} finally {
			// In finally, so the server stops even when Main fails.
			server.stop(0);
		}
	}
}
