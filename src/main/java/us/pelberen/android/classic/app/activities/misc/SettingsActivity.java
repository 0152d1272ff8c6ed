/*
 * Builds the settings screen in code: seven check boxes, each with a key and a default, plus a zip
 * code field. Entering a zip code looks up its latitude and longitude in ZipDatabase and stores
 * them as strings under default_latitude and default_longitude. Clearing the field removes both
 * keys.
 */
package us.pelberen.android.classic.app.activities.misc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.misc.ZipDatabase;

/**
 * The release filters, the networks to fetch on, and a zip code whose coordinates replace the
 * device location.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		addCheckBox(screen, "include_comics", "Include comic books", true);
		addCheckBox(screen, "include_trades", "Include trade paperbacks", true);
		addCheckBox(screen, "include_mature", "Include mature titles", true);
		addCheckBox(screen, "hide_reprints", "Hide reprints", false);
		addCheckBox(screen, "hide_variants", "Hide variant covers", false);
		addCheckBox(screen, "use_wifi", "Update over Wi-Fi", true);
		addCheckBox(screen, "use_mobile", "Update over mobile data", true);

		EditTextPreference zip = new EditTextPreference(this);
		zip.setKey("zip_code");
		zip.setTitle("Zip code");
		zip.setSummary("Find stores near this zip code instead of the device location");
		zip.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value is trimmed, so an entry of only spaces counts as empty and removes the
				// saved coordinates.
				String zipcode = newValue.toString().trim();
				// The coordinates are written straight to the preference's SharedPreferences. The
				// zip_code text itself is saved by the preference only after this listener returns
				// true.
				SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
				if (zipcode.equals("")) {
					editor.remove("default_latitude");
					editor.remove("default_longitude");
				} else {
					ZipDatabase db = new ZipDatabase(SettingsActivity.this);
					// The database is opened before both lookups and closed after them. Whatever
					// numbers getLatitude and getLongitude return are stored as their
					// String.valueOf text.
					db.openDataBase();
					editor.putString("default_latitude", String.valueOf(db.getLatitude(zipcode)));
					editor.putString("default_longitude", String.valueOf(db.getLongitude(zipcode)));
					db.close();
				}
				// commit writes synchronously, so the coordinates are stored before the listener
				// returns.
				editor.commit();
				return true;
			}
		});
		screen.addPreference(zip);

		setPreferenceScreen(screen);
	}

	private void addCheckBox(PreferenceScreen screen, String key, String title, boolean defaultValue) {
		CheckBoxPreference box = new CheckBoxPreference(this);
		box.setKey(key);
		box.setTitle(title);
		// This default is used while the key has no stored value yet.
		box.setDefaultValue(defaultValue);
		screen.addPreference(box);
	}
}
