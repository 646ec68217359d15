package com.lapism.searchview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for lapism SearchView's search history (com.lapism:searchview, not served): submitted
 * queries kept in a small SQLite table, newest first, no duplicates.
 */
public class SearchHistoryTable {

    private final SQLiteOpenHelper helper;

    public SearchHistoryTable(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "SearchHistory.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, _text TEXT UNIQUE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void addItem(SearchItem item) {
        if (item == null || item.getText() == null || item.getText().toString().trim().isEmpty()) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("search_history", "_text = ?", new String[]{item.getText().toString()});
        ContentValues values = new ContentValues();
        values.put("_text", item.getText().toString());
        db.insert("search_history", null, values);
    }

    public List<SearchItem> getAllItems() {
        List<SearchItem> list = new ArrayList<SearchItem>();
        Cursor cursor = helper.getReadableDatabase().query("search_history", new String[]{"_text"}, null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(new SearchItem(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void clearDatabase() {
        helper.getWritableDatabase().delete("search_history", null, null);
    }
}
