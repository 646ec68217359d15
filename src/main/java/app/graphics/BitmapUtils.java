/*
 * Applies a BitmapTransformation in place to the bitmap inside a CloseableReference. applyToBitmap
 * returns false when either argument is null. Otherwise it marks the bitmap as having alpha if the
 * transformation changes transparency, then transforms it and returns true.
 */
package app.graphics;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.transformation.BitmapTransformation;

public final class BitmapUtils {
    public static final BitmapUtils INSTANCE = new BitmapUtils();

    public static final boolean applyToBitmap(BitmapTransformation bitmapTarget, CloseableReference bitmapReference) {
        if (bitmapTarget == null || bitmapReference == null) {
            return false;
        }
        Bitmap bitmap = (Bitmap) bitmapReference.get();
        if (bitmapTarget.modifiesTransparency()) {
            bitmap.setHasAlpha(true);
        }
        bitmapTarget.transform(bitmap);
        return true;
    }

    private BitmapUtils() {}
}
