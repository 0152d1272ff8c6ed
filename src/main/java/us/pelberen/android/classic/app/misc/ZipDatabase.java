/*
 * Looks up latitude and longitude for a postal code in an SQLite database shipped as an app asset.
 * The constructor copies the asset into the app's private files directory unless a file there
 * already opens as a database. openDataBase must be called before any lookup; until then both
 * lookups return fixed default coordinates. Each lookup tries an exact code, then the newest row
 * sharing the code's first three characters, then the greatest code not above the given one.
 */
package us.pelberen.android.classic.app.misc;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZipDatabase extends SQLiteOpenHelper {
    /**
     * Serves as the asset name, the file name in the private files directory and the helper's
     * database name.
     */
    private static String DB_NAME = "zipcodes.mp3";

    /**
     * Null until openDataBase succeeds; the lookups return defaults while it is null.
     */
    private SQLiteDatabase _database;

    private Context _context = null;

    public ZipDatabase(Context context) {
        super(context, DB_NAME, null, 1);

        _context = context;
        
        try {
            // Copies the asset on first use. An IOException is printed and the partial copy
            // removed, which leaves the lookups to fall back to defaults.
            createDatabase();
        }
        catch (IOException e) {
            e.printStackTrace();
            // A partial copy would pass the existence check and be used as the database.
            _context.deleteFile(DB_NAME);
        }
    }

    /**
     * Reports whether a readable database file already exists in the private files directory.
     */
    private boolean checkDatabase() {
        SQLiteDatabase checkDB = null;

        try {
            File f = _context.getFileStreamPath(DB_NAME);

            // Opened without the create flag, so a missing or unreadable file throws instead of
            // producing an empty database.
            checkDB = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch (SQLiteException e) {

            // database doesn't exist yet.

        }

        // The handle is only a probe and is closed immediately.
        if (checkDB != null) checkDB.close();

        return checkDB != null;
    }

    public void createDatabase() throws IOException {
        boolean dbExist = checkDatabase();

        if (!dbExist) {
            copyDatabase();
        }
    }

    /**
     * Streams the asset into the private file, overwriting any previous file with the same name.
     */
    private void copyDatabase() throws IOException {
        InputStream myInput = _context.getAssets().open(DB_NAME);

        OutputStream myOutput = null;

        try {
            myOutput = _context.openFileOutput(DB_NAME, Context.MODE_PRIVATE);

            // Copies in 1024-byte chunks; the loop ends when read returns 0 or -1.
            byte[] buffer = new byte[1024];

            int length;

            while ((length = myInput.read(buffer)) > 0) myOutput.write(buffer, 0, length);

            myOutput.flush();
        } finally {
            // Closes the output before the input; the input is closed even when opening the output
            // fails.
            if (myOutput != null) myOutput.close();
            myInput.close();
        }
    }

    /**
     * Throws if the file cannot be opened, leaving _database unchanged.
     */
    public void openDataBase() throws SQLException {
        File f = _context.getFileStreamPath(DB_NAME);

        _database = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public synchronized void close() {
        // Closes the handle opened by openDataBase as well as any database the helper itself
        // opened.
        if (_database != null) _database.close();

        super.close();
    }

    /**
     * Empty because the schema and data come from the copied asset, not from the helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    
    public double getLatitude(String zipcode) {
        // Default returned when no database is open or all three queries find no row.
        double lat = 41.881192;
        
        if (_database != null) {
            String query = "select _id, latitude from zipcodes where zipcode=? limit 1";

            String[] args = new String[] { zipcode };

            // Step one: exact match on the given code.
            Cursor cursor = _database.rawQuery(query, args);

            if (cursor.getCount() == 0) {
                cursor.close();

                query = "select _id, latitude from zipcodes where zipcode LIKE ? ORDER BY _id DESC LIMIT 1";

                try {
                    // Step two uses the first three characters, upper-cased, as a LIKE prefix,
                    // e.g. "606xx" becomes "606%", and takes the row with the highest _id.
                    args[0] = zipcode.toUpperCase().substring(0, 3) + "%";
                }
                catch (StringIndexOutOfBoundsException e) {
                    // Codes shorter than three characters make substring throw, so the whole code
                    // becomes the prefix, e.g. "60" becomes "60%".
                    args[0] = zipcode.toUpperCase() + "%";
                }
                
                cursor = _database.rawQuery(query, args);

                if (cursor.getCount() == 0) {
                    cursor.close();

                    // Step three takes the greatest stored code that sorts at or below the given
                    // code as strings.
                    query = "select _id, latitude from zipcodes WHERE ? >= zipcode ORDER BY zipcode DESC LIMIT 1";

                    args[0] = zipcode.toUpperCase();

                    cursor = _database.rawQuery(query, args);
                }
            }

            // Column 1 is latitude; if the last query returned nothing, the default stays.
            if (cursor.moveToFirst()) lat = cursor.getDouble(1);

            cursor.close();
        }

        return lat;
    }

    /**
     * Uses the same three-step fallback as getLatitude, reading the longitude column instead.
     */
    public double getLongitude(String zipcode) {
        // Default returned when no database is open or no query finds a row.
        double lon = -87.631137;

        if (_database != null) {
            String query = "select _id, longitude from zipcodes where zipcode=? limit 1";

            String[] args = new String[] { zipcode };

            Cursor cursor = _database.rawQuery(query, args);

            if (cursor.getCount() == 0) {
                cursor.close();

                query = "select _id, longitude from zipcodes where zipcode LIKE ? ORDER BY _id DESC LIMIT 1";

                try {
                    args[0] = zipcode.toUpperCase().substring(0, 3) + "%";
                }
                catch (StringIndexOutOfBoundsException e) {
                    args[0] = zipcode.toUpperCase() + "%";
                }

                cursor = _database.rawQuery(query, args);

                if (cursor.getCount() == 0) {
                    cursor.close();

                    query = "select _id, longitude from zipcodes WHERE ? >= zipcode ORDER BY zipcode DESC LIMIT 1";

                    args[0] = zipcode.toUpperCase();

                    cursor = _database.rawQuery(query, args);
                }
            }

            if (cursor.moveToFirst()) lon = cursor.getDouble(1);

            cursor.close();
        }

        return lon;
    }
    
}
