/*
 * Shows one issue's cover at full size. The intent's data URI is looked up in the ContentCatalog,
 * and the cover file name from the issue is resolved under the external cache directory. If the
 * issue is unknown, names no cover, or its file is not on disk, the catalog's no-cover drawable is
 * shown instead.
 */
package us.pelberen.android.classic.app.activities.issues;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Issue;

/** The issue's cached cover, full size */
public class CoverActivity extends Activity {
	@Override
	public boolean onSearchRequested() {
		return getParent().onSearchRequested();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover);

		ContentCatalog catalog = ContentCatalog.getInstance(this);
		Issue issue = catalog.fetchIssue(getIntent().getData());
		ImageView cover = (ImageView) findViewById(R.id.FullCoverView);

		File file = (issue == null || issue.coverFile() == null) ? null : new File(getExternalCacheDir(), issue.coverFile());

		if (file != null && file.exists()) {
			cover.setImageURI(Uri.fromFile(file));
		} else {
			cover.setImageDrawable(catalog.noCoverDrawable(this));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so this screen reports none of them as handled.
		return false;
	}
}
