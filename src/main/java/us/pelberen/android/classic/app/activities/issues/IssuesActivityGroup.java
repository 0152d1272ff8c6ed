/*
 * Runs the Issues tab as a stack of screens that starts at the publishers list. On top of that
 * list it opens any issue RootTabActivity left in pendingIssueId. The static issuesGroup lets
 * RootTabActivity reach the live group and trigger openPendingIssue later.
 */
package us.pelberen.android.classic.app.activities.issues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;
import us.pelberen.android.classic.app.model.Issue;

/** The Issues tab: the publishers list, then a publisher's issues and the issue screens */
public class IssuesActivityGroup extends StatefulActivityGroup {
	/**
	 * Reassigned on every onCreate. RootTabActivity calls into it only after checking that it is
	 * the group its tab host holds now.
	 */
	public static IssuesActivityGroup issuesGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		issuesGroup = this;
		pushIntent(new Intent(this, PublishersListActivity.class), "Publishers", null);
		openPendingIssue();
	}

	/** Opens RootTabActivity.pendingIssueId's issue on top, once. */
	public void openPendingIssue() {
		if (RootTabActivity.pendingIssueId != 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("content://us.pelberen.app/issue/" + RootTabActivity.pendingIssueId), Issue.MIME_TYPE);
			// Cleared before the push, so a repeated call has nothing left to open.
			RootTabActivity.pendingIssueId = 0;
			pushIntent(intent, "Issue View", null);
		}
	}
}
