package us.pelberen.android.classic.app.activities.misc;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.issues.FavoritesActivityGroup;
import us.pelberen.android.classic.app.activities.issues.IssuesActivityGroup;
import us.pelberen.android.classic.app.activities.stores.StoresActivityGroup;
import us.pelberen.android.classic.app.misc.Mixpanel;
import us.pelberen.android.classic.app.tasks.ContentService;

/**
 * The launcher: one tab per activity group. An issue to open arrives as ACTION_LOAD_ISSUE (from
 * the widget) or as an ACTION_VIEW of an issue URI (from a search suggestion) and is shown in the
 * Issues tab.
 */
public class RootTabActivity extends TabActivity {
	public static final String ACTION_LOAD_ISSUE = "us.pelberen.android.app.ACTION_LOAD_ISSUE";
	/**
	 * The issue waiting to be opened, or 0. The Issues tab's group picks it up when it is created
	 * or told to.
	 */
	public static long pendingIssueId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_tabs);

		TabHost tabs = getTabHost();
		tabs.addTab(tabs.newTabSpec("issues").setIndicator("Issues").setContent(new Intent(this, IssuesActivityGroup.class)));
		tabs.addTab(tabs.newTabSpec("favorites").setIndicator("Favorites").setContent(new Intent(this, FavoritesActivityGroup.class)));
		tabs.addTab(tabs.newTabSpec("stores").setIndicator("Stores").setContent(new Intent(this, StoresActivityGroup.class)));

		Mixpanel.app_launched(this);
		loadIssue(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadIssue(intent);
	}

	private void loadIssue(Intent intent) {
		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && data.getPathSegments().size() > 1
				&& data.getPathSegments().get(0).equals("issue")) {
			pendingIssueId = Long.parseLong(data.getLastPathSegment());
		} else if (!ACTION_LOAD_ISSUE.equals(intent.getAction())) {
			return;
		}
		getTabHost().setCurrentTab(0);
		// A group left by an earlier launcher in this process is not this one's.
		if (IssuesActivityGroup.issuesGroup != null && IssuesActivityGroup.issuesGroup == getLocalActivityManager().getActivity("issues")) {
			IssuesActivityGroup.issuesGroup.openPendingIssue();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			ContentService.refresh(this);
		} else if (item.getItemId() == R.id.search) {
			onSearchRequested();
		} else if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
