/*
 * Acts as the media store provider for the tests. Rows live in a list, and a row's id is its
 * position counted from one, so the first insert returns id 1. insert stores a copy of the values,
 * update merges new values into an existing row, query answers one row with the asked columns, and
 * openFile opens the file named by the row's DATA column. PhotoTest registers it under the media
 * authority.
 */
package com.telrolix.photowrap;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for the tests: image rows whose DATA column names a file. */
public class MediaStoreProvider extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** A row for a photo that is already on the device, as the gallery picks it. */
	public Uri add(File photo) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, photo.getPath());
		return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The values are copied, so later changes by the caller do not reach the stored row.
		rows.add(new ContentValues(values));
		// The id is the new list size, for example 3 for the third row, which is why the lookups
		// subtract one.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/** The camera app writing its photo to the row it was given. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The id must name a row that was already inserted, or the list lookup throws.
		rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
		return 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
		long id = ContentUris.parseId(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// _ID is answered from the uri. Every other column comes from the row and is null when
			// the row lacks it.
			row[i] = MediaStore.Images.Media._ID.equals(projection[i]) ? id
			         : rows.get((int) id - 1).get(projection[i]);
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.Images.Media.DATA);
		// The file is always opened read-only, whatever mode is asked. When the row's file is
		// gone, open throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
