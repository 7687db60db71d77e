package com.fenvitec.armedcam_main.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fenvitec.armedcam_gpac.GunsRegistrator;

/**
 * # Class Base
 * Stand-in for the main app's content provider (authority com.fenvitec.armedcam_main.providers.Base):
 * tables gpac and guns in an in-memory SQLite database. The URI's last segment names the table;
 * cursors watch their URI and every insert and delete notifies it, as a provider does.
 */
public class Base extends ContentProvider{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE gpac (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, activity TEXT)");
		String columns = String.join(", ", GunsRegistrator.GUN_COLUMNS).replace("_id", "_id INTEGER PRIMARY KEY AUTOINCREMENT");
		db.execSQL("CREATE TABLE guns (" + columns + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(uri.getLastPathSegment(), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(uri.getLastPathSegment(), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the pack never updates");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
