package util2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
}
