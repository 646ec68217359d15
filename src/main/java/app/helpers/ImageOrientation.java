package app.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns a decoded photo upright using the EXIF orientation stored in its file.
 */
public abstract class ImageOrientation {

    /**
     * Returns the bitmap rotated by the file's EXIF orientation, or the same bitmap when the file
     * has none (or is not a JPEG). A null bitmap gives null.
     */
    public static Bitmap applyExifRotation(String imagePath, Bitmap bitmap) throws IOException {
        if (bitmap == null) return null;
        int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        else return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
