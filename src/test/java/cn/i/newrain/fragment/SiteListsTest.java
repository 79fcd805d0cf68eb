/*
 * Drives the three site-backed lists of the main screen end to end. Each test starts the sample
 * school site, opens MainActivity, picks a drawer entry by index and waits for the list adapter to
 * fill. It then checks the first row's fields, clicks the row and builds the activity named by the
 * Intent that the click started. Learn-status rows open a class table that colours one row
 * differently. Home-work and medal rows pass a bean whose saved local page the next activity loads
 * into its WebView.
 */
package cn.i.newrain.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.i.newrain.AppTestBase;
import cn.i.newrain.R;
import cn.i.newrain.activity.HomeWorkActivity;
import cn.i.newrain.activity.LearnStatusActivity;
import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.activity.MedalActivity;
import cn.i.newrain.bean.HomeWork;
import cn.i.newrain.bean.Medal;
import cn.i.newrain.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SiteListsTest extends AppTestBase {

	@Test
	public void learnStatusListsOwnRowsAndOpensTheClassTable() throws Exception {
		startSite();
		MainActivity activity = startMain();
		openDrawerItem(activity, 1);
		// The list fills only after the site has been read, so the test polls. The count check
		// keeps it from asserting on an adapter that is set but still empty.
		waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() > 0);
		// The drawer list is expected to hold only the user's own row, while the class table
		// opened below shows two rows.
		assertEquals(1, list(activity).getAdapter().getCount());
		View row = row(activity, 0);
		assertEquals("Tom 汤姆", text(row, R.id.learn_status_user_name));
		assertEquals("20261210", text(row, R.id.learn_date));
		assertEquals("星期四", text(row, R.id.learn_week));
		assertEquals("5", text(row, R.id.lerarn_status_hdwt));
		// The check boxes mirror the row's data; they are not user input.
		assertTrue(((CheckBox) row.findViewById(R.id.lerarn_status_duty)).isChecked());
		assertFalse(((CheckBox) row.findViewById(R.id.lerarn_status_work)).isChecked());

		row.performClick();
		// getNextStartedActivity only records the Intent the click fired. Building the activity
		// from that Intent is what actually runs it under Robolectric.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		LearnStatusActivity table = Robolectric.buildActivity(LearnStatusActivity.class, opened).setup().get();
		// The table's adapter is filled by queued work, so idling first makes the count
		// meaningful.
		idle();
		assertEquals(2, list(table).getAdapter().getCount());
		View tomRow = row(table, 0);
		TextView name = (TextView) tomRow.findViewById(R.id.learn_status_user_name);
		assertEquals("Tom 汤姆", name.getText().toString());
		// The test expects the first row's name in red and the second in white.
		assertEquals(Color.RED, name.getCurrentTextColor());
		// Amy's row reuses Tom's view
		list(table).getAdapter().getView(1, tomRow, list(table));
		// name still points at the recycled view. These asserts therefore fail if getView sets red
		// for the highlighted row but never restores white on a reused one.
		assertEquals("Amy", name.getText().toString());
		assertEquals(Color.WHITE, name.getCurrentTextColor());
	}

	@Test
	public void homeWorkListsTheSavedPageAndOpensIt() throws Exception {
		startSite();
		MainActivity activity = startMain();
		openDrawerItem(activity, 2);
		// Only the adapter's presence is awaited, so row(activity, 0) assumes at least one entry
		// arrived with it.
		waitFor(() -> list(activity).getAdapter() != null);
		View row = row(activity, 0);
		assertEquals("Lucy老师", text(row, R.id.home_work_teacher));
		assertEquals("2026-12-10", text(row, R.id.home_work_date));
		assertEquals("星期四", text(row, R.id.home_work_week));

		row.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		// The bean travels as a Serializable extra under this key; reading it back gives the file
		// the download saved.
		HomeWork homeWork = (HomeWork) opened.getSerializableExtra("HomeWorkActivity.HOME_WORKS");
		// The saved page is expected to carry its image inline as a PNG data URI, so it shows
		// without the site.
		assertTrue(FileUtil.readFile(homeWork.getLocalPath()).contains("src=\"data:image/png;base64,UE5H"));
		HomeWorkActivity page = Robolectric.buildActivity(HomeWorkActivity.class, opened).setup().get();
		assertEquals("file://" + homeWork.getLocalPath(),
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void medalsComeFromTheBillboardAndOpenTheSavedPage() throws Exception {
		startSite();
		MainActivity activity = startMain();
		openDrawerItem(activity, 3);
		waitFor(() -> list(activity).getAdapter() != null);
		View row = row(activity, 0);
		assertEquals("金牌榜", text(row, R.id.medal_type));
		assertEquals("Tom", text(row, R.id.medal_username));
		assertEquals("2026-12-07", text(row, R.id.medal_date));
		assertEquals("星期一", text(row, R.id.medal_week));

		row.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		Medal medal = (Medal) opened.getSerializableExtra("MEDAL");
		// The saved medal page is expected to contain the billboard line naming the user.
		assertTrue(FileUtil.readFile(medal.getLocalPath()).contains("金牌榜：Tom"));
		MedalActivity page = Robolectric.buildActivity(MedalActivity.class, opened).setup().get();
		assertEquals("file://" + medal.getLocalPath(),
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/**
	 * Assumes the id names a TextView inside the row; any other id fails with a ClassCastException
	 * or NullPointerException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
