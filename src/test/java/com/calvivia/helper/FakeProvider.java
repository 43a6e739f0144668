/*
 * Gives tests a content provider backed by an in-memory SQLite database. register installs it
 * under an authority, then chained table and row calls fill it before the code under test queries
 * it. query maps each URI to a table and, for an id URI, replaces the selection; getType answers
 * from the map that type fills; insert, delete and update throw.
 */
package com.calvivia.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device's content provider, played by the tests: a table for each URI path (segments joined by
 * "_"), where a numeric last segment picks the row by _id.
 */
public class FakeProvider extends ContentProvider
{
    /**
     * Created in onCreate, which setupContentProvider runs, so table and row work only on an
     * instance obtained from register.
     */
    private SQLiteDatabase db;
    private final Map<String, String> types = new HashMap<>();

    static FakeProvider register(String authority) {
        return Robolectric.setupContentProvider(FakeProvider.class, authority);
    }

    FakeProvider table(String name, String... columns) {
        // Columns are declared without types, so SQLite keeps whatever is put in them.
        db.execSQL("CREATE TABLE " + name + " (" + String.join(", ", columns) + ")");
        return this;
    }

    FakeProvider row(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // kept as text, which the selection arguments are compared with
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        // Pairs alternate column name and value; an odd count fails with an index error on the
        // last name.
        db.insert(table, null, values);
        return this;
    }

    FakeProvider type(Uri uri, String type) {
        types.put(uri.toString(), type);
        return this;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = new ArrayList<>(uri.getPathSegments());
        if (path.get(path.size() - 1).matches("\\d+")) {
            selection = "_id = ?";
            selectionArgs = new String[] {path.remove(path.size() - 1)};
        }
        // The caller's projection and sort order go straight to SQLite, with no grouping.
        return db.query(String.join("_", path), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null for any URI that was not given to type.
        return types.get(uri.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
