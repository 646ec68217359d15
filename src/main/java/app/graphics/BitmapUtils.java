package app.graphics;

import android.graphics.Bitmap;

import h4.a_2;

public final class BitmapUtils {
    public static final BitmapUtils INSTANCE = new BitmapUtils();

    /**
     * Returns false if either argument is null. Alpha is set on the bitmap before apply when the
     * target requires it.
     */
    public static final boolean applyToBitmap(BitmapTarget bitmapTarget, a_2 bitmapReference) {
        if (bitmapTarget == null || bitmapReference == null) {
            return false;
        }
        Bitmap bitmap = (Bitmap) bitmapReference.W();
        if (bitmapTarget.requiresAlpha()) {
            bitmap.setHasAlpha(true);
        }
        bitmapTarget.apply(bitmap);
        return true;
    }

    private BitmapUtils() {}
}
