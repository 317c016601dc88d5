/*
 * Starts MainActivity under Robolectric, waits for the first tab's list to fill, then prints the
 * title, discount price and the tv_chengji text of each goods row to standard output. It asserts
 * nothing beyond the list not being empty.
 */
package com.torritor.syshop;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts MainActivity; prints the rows of the first list.
 * mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.waitFor(() -> !MainActivityTest.titles(activity).isEmpty());
		XListView list = MainActivityTest.list(activity);
		ListAdapter adapter = list.getAdapter();
		// Starts at 1 and stops before the last position to skip the header and footer rows.
		for (int i = 1; i < adapter.getCount() - 1; i++) {
			View row = adapter.getView(i, null, list);
			System.out.println(text(row, R.id.good_Title) + "  " + text(row, R.id.goods_discount_price)
					+ "  " + text(row, R.id.tv_chengji));
		}
	}

	/**
	 * Each id must name a TextView in the row layout, or the cast fails.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
