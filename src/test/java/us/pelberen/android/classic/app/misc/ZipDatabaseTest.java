/*
 * Checks ZipDatabase's lookup order on its database opened from the application context. A code is
 * tried exactly, then by its first three characters upper-cased, then as the nearest lower code,
 * then with a fixed default. openDataBase comes before any lookup and close ends the test.
 */
package us.pelberen.android.classic.app.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipDatabaseTest {
    @Test
    public void lookupFallsBackFromExactToPrefixToLowerCodeToDefault() {
        ZipDatabase db = new ZipDatabase(RuntimeEnvironment.getApplication());
        db.openDataBase();
        // exact
        assertEquals(42.3576, db.getLatitude("02108"), 1e-6);
        assertEquals(-71.0684, db.getLongitude("02108"), 1e-6);
        // the first three characters, upper-cased: the last such code listed
        assertEquals(42.3647, db.getLatitude("02199"), 1e-6);
        assertEquals(43.6426, db.getLatitude("m5v 3l9"), 1e-6);
        // the nearest lower code
        assertEquals(47.6114, db.getLatitude("99999"), 1e-6);
        // "M5A 1A1" gets the nearest lower code's longitude, unlike "m5v 3l9", which matched by
        // its prefix.
        assertEquals(-79.3770, db.getLongitude("M5A 1A1"), 1e-6);
        // nothing at or below it
        assertEquals(41.881192, db.getLatitude("00000"), 1e-6);
        assertEquals(-87.631137, db.getLongitude("00000"), 1e-6);
        db.close();
    }
}
