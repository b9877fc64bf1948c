/*
 * Keeps a queue of request URLs in memory and mirrors it in a one-column SQLite table named
 * requests. The constructor loads every stored row into the list in query order. Later adds append
 * to both the list and the table, and each removal takes one matching entry from each, so the two
 * hold the same URLs with the same counts. getFirst pops the list head and deletes one row with
 * that URL.
 */
package mobile.gprs.gprs_tracker.Services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;

public class SaveHttpRequest extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String REQUESTS_TABLE_CREATE =
            "CREATE TABLE requests (url TEXT);";

    private static final String REQUESTS_TABLE_NAME = "requests";
    /**
     * Holds URL strings, from the table at construction and from addGetRequestData afterwards.
     */
    private LinkedList requestsList = new LinkedList();


    public SaveHttpRequest(Context context) {
        super(context, "gprs", null, DATABASE_VERSION);
        this.initializeLinkedList();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(REQUESTS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void initializeLinkedList(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT url from requests", null);
        if (c.getCount() > 0) {
            // moveToNext starts before the first row, so every row is read, including the first.
            while (c.moveToNext()) {
                this.requestsList.addLast(c.getString(0));
            }
        }
        c.close();
        db.close();
    }

    public LinkedList getRequests() {
        return requestsList;
    }

    public String getFirst() {
        // Throws NoSuchElementException when the list is empty.
        String front = this.requestsList.removeFirst().toString();
        removeFromDatabase(front);
        return front;
    }

    public void addGetRequestData(String url) {
        this.requestsList.addLast(url);
        this.saveToDatabase(url);
    }

    public void saveToDatabase(String url) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", url);

        database.insert("requests", null, values);
        database.close();
    }

    public void removeFromDatabase(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes one row with this url, as the list drops only one entry.
        db.delete("requests", "rowid = (SELECT rowid FROM requests WHERE url = ? LIMIT 1)", new String[]{url});
    }

    public void removeGetRequest(String url) {
        // Only URLs present in the list are removed, and only their first occurrence in both the
        // list and the table.
        int index = this.requestsList.indexOf(url);
        if (index >= 0) {
            this.requestsList.removeFirstOccurrence(url);
            this.removeFromDatabase(url);
        }
    }
}
