/*
 * Backs content-URI queries, inserts and deletes for an "images" and a "video" table, kept in an
 * in-memory SQLite database that onCreate makes, so onCreate has to run before add or any query.
 * add writes a small real file, derives its row values from it and inserts through the provider's
 * own insert. Both query and delete take the table from the URI's second path segment, and when
 * the URI ends in an id they match only that row. call answers every method with an immutable
 * PendingIntent for a "confirm_delete" action.
 */
package com.briderio.blurimagevideo;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;

/**
 * The host's media provider (Robolectric has none): MediaStore's image and video tables in an
 * in-memory database over files the test makes, and the system's delete confirmation.
 */
public class FakeMediaProvider extends ContentProvider {
  private SQLiteDatabase db;
  /**
   * add pre-increments this value, so the first row gets 1_700_000_001 and the second
   * 1_700_000_002, which gives a strict order by date_modified.
   */
  private long clock = 1_700_000_000; // date_modified in seconds: each row added is newer

  @Override public boolean onCreate() {
    // A null path opens a database with no file, so its rows last only as long as this provider
    // instance.
    db = SQLiteDatabase.create(null);
    for (String table : new String[] {"images", "video"})
      db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
          + " date_modified INTEGER, _size INTEGER, width INTEGER, height INTEGER, duration INTEGER)");
    return true;
  }

  /** Makes the file and its row; returns the row id. */
  public long add(File file, Uri table) throws Exception {
    file.getParentFile().mkdirs();
    java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
    ContentValues v = new ContentValues();
    v.put("_data", file.getAbsolutePath());
    // Only the last extension is cut: "p3.jpg" gives "p3", "a.b.jpg" gives "a.b", and a name with
    // no dot is kept whole.
    v.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
    v.put("date_modified", ++clock);
    v.put("_size", file.length());
    v.put("width", 640);
    v.put("height", 480);
    v.put("duration", 5000);
    // insert hands the new id back inside the URI and parseId reads it from the last segment; if
    // db.insert fails it yields -1, and add then returns -1.
    return ContentUris.parseId(insert(table, v));
  }

  private static String table(Uri uri) {
    // For external/images/media segment 1 is "images", and for the video URI it is "video", which
    // are the two table names onCreate creates.
    return uri.getPathSegments().get(1); // external/images/media[/id]
  }

  private static boolean hasId(Uri uri) {
    // A collection URI has three segments (external, images, media); a fourth one is a row id, as
    // in external/images/media/5.
    return uri.getPathSegments().size() > 3;
  }

  @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
    // In the id form the caller's selection, arguments and sort order are ignored.
    if (hasId(uri)) return db.query(table(uri), projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
    return db.query(table(uri), projection, sel, args, null, null, order);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
  }

  @Override public int delete(Uri uri, String sel, String[] args) {
    if (hasId(uri)) return db.delete(table(uri), "_id=?", new String[] {uri.getLastPathSegment()});
    return db.delete(table(uri), sel, args);
  }

  @Override public int update(Uri uri, ContentValues values, String sel, String[] args) {
    return 0;
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  /** MediaStore.createDeleteRequest asks here for the PendingIntent of the system's confirmation. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    Bundle result = new Bundle();
    // The PendingIntent goes under the key "result", with request code 0, and method, arg and
    // extras are not read.
    result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent("confirm_delete"), PendingIntent.FLAG_IMMUTABLE));
    return result;
  }
}
