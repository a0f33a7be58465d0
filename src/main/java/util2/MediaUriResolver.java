package util2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import app.blur.model.MediaColumns;
import app.blur.model.MediaItem;

/**
 * Reads MediaStore rows into the MediaItems the gallery lists show.
 */
public class MediaUriResolver {

    /**
     * The row id goes to dateModified, which the gallery's share and delete append to the content
     * uri; the modification time in seconds goes to startPosition. Both callers pass false for the
     * last argument, and nothing in the code tells what true would change, so it is not read.
     */
    public static ArrayList<MediaItem> queryMediaList(Context context, Uri contentUri, int type, String selection, String[] selectionArgs, String sortOrder, boolean unusedFlag) {
        MediaColumns columns = new MediaColumns(type);
        // Images have no duration column before Android 10: they ask for the id again in its place.
        String[] projection = {columns.getIdColumn(), columns.getDataColumn(), columns.getTitleColumn(), columns.getDateModifiedColumn(),
                columns.getSizeColumn(), MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                type == 87 ? MediaStore.Video.VideoColumns.DURATION : columns.getIdColumn()};
        ArrayList<MediaItem> items = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder)) {
            while (c != null && c.moveToNext()) {
                MediaItem item = new MediaItem();
                item.dateModified = c.getLong(0);
                item.contentPath = c.getString(1);
                item.title = c.getString(2);
                item.startPosition = c.getLong(3);
                item.setSize(c.getLong(4));
                item.resolutionText = c.getInt(5) + "x" + c.getInt(6);
                item.setResolution(item.resolutionText);
                if (type == 87) item.setDuration(c.getLong(7));
                items.add(item);
            }
        }
        return items;
    }
}
