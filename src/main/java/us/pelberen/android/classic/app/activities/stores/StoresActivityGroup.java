package us.pelberen.android.classic.app.activities.stores;

import android.content.Intent;
import android.os.Bundle;

import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;

/** The Stores tab: the stores list, then the store and event screens pushed from it */
public class StoresActivityGroup extends StatefulActivityGroup {
	public static StoresActivityGroup storesGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storesGroup = this;
		pushIntent(new Intent(this, StoresListActivity.class), "Local Stores", null);
	}
}
