package util2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Decodes the image, turned by rotation degrees, scaled down to fit within width x height with
     * its aspect ratio kept. Returns null when the data is no image.
     */
    public static Bitmap loadScaledBitmap(Uri uri, Context context, int width, int height, int rotation) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        boolean turned = rotation % 180 != 0;
        int srcWidth = turned ? options.outHeight : options.outWidth;
        int srcHeight = turned ? options.outWidth : options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (srcWidth / (options.inSampleSize * 2) >= width && srcHeight / (options.inSampleSize * 2) >= height)
            options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null)
            return null;
        float scale = Math.min(1f, Math.min(width / (float) srcWidth, height / (float) srcHeight) * options.inSampleSize);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Like loadScaledBitmap, but scaled up as well as down, so the image fills width x height
     * along one side. Height comes before width here.
     */
    public static Bitmap loadFittedBitmap(Uri uri, Context context, int height, int width, int rotation) throws IOException {
        Bitmap bitmap = loadScaledBitmap(uri, context, width, height, rotation);
        if (bitmap == null)
            return null;
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        if (scale <= 1f)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * The width x height part of the bitmap centred on the point, moved inside the bitmap where
     * the point is near an edge.
     */
    public static Bitmap cropAroundPoint(Bitmap bitmap, Point center, int width, int height) {
        int left = Math.max(0, Math.min(center.x - width / 2, bitmap.getWidth() - width));
        int top = Math.max(0, Math.min(center.y - height / 2, bitmap.getHeight() - height));
        return Bitmap.createBitmap(bitmap, left, top, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
    }
}
