/*
 * Starts the Favorites tab on the issue list for the catalog's favorites group. It pushes an
 * ACTION_VIEW intent whose publisher URI ends in that group's identifier, typed
 * Publisher.MIME_TYPE, as the first screen.
 */
package us.pelberen.android.classic.app.activities.issues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Publisher;

/** The Favorites tab: the issues of the catalog's favorites group, then the issue screens */
public class FavoritesActivityGroup extends StatefulActivityGroup {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("content://us.pelberen.app/publisher/" + ContentCatalog.getInstance(this).favorites.identifier()), Publisher.MIME_TYPE);
		// A null state is enough here because the stack is empty, so there is no covered screen to
		// save state into.
		pushIntent(intent, "Favorite Issues", null);
	}
}
