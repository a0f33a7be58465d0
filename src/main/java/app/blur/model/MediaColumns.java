/*
 * Turns a media-type code into the MediaStore content URI to query, and supplies the MediaStore
 * column names to read from its rows. Only getContentUri depends on the code; the column getters
 * return the same names for either type.
 */
package app.blur.model;

import android.net.Uri;
import android.provider.MediaStore;

public class MediaColumns {

    /**
     * Fixed at construction and read only by getContentUri.
     */
    private final int mediaType;


    public MediaColumns(int mediaType) {
        this.mediaType = mediaType;
     }

    public String getDataColumn(){
        // These names come from MediaStore.MediaColumns, which image and video tables share, so
        // one set serves both URIs.
        return MediaStore.MediaColumns.DATA;
    }


    public String getDateModifiedColumn() {
        return MediaStore.MediaColumns.DATE_MODIFIED;
    }


    // media type 87 selects videos, anything else images
    public Uri getContentUri() {
        return mediaType== 87?MediaStore.Video.Media.EXTERNAL_CONTENT_URI: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    }



    public String getIdColumn(){
        return MediaStore.MediaColumns._ID;
    }


    public String getSizeColumn(){
        return MediaStore.MediaColumns.SIZE;
    }


    public String getTitleColumn(){
        return MediaStore.MediaColumns.TITLE;
    }



}
