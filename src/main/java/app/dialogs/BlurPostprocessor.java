/*
 * Produces a blurred, shrunken copy of a decoded image for the Fresco image pipeline. process
 * draws the source through a canvas into a new bitmap that is smaller by downscaleFactor, then
 * runs an in-place iterative box blur on that smaller bitmap. The blur radius is divided by the
 * same factor, so it is measured in the smaller bitmap's pixels.
 */
package app.dialogs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

import com.facebook.imagepipeline.nativecode.NativeBlurFilter;

/**
 * Postprocessor which blurs a given bitmap.
 */
public class BlurPostprocessor extends BasePostprocessor {
    private final int iterations;
    private final int blurRadius;
    private final Paint paint = new Paint();
    private final int downscaleFactor;

    /**
     * Instantiates the postprocessor.
     *
     * @param iterations      number of blur iterations
     * @param blurRadius      blur radius before downscaling
     * @param downscaleFactor factor by which the bitmap is shrunk before blurring, must be positive
     */
    public BlurPostprocessor(int iterations, int blurRadius, int downscaleFactor) {
        // Zero would make the divisions in process throw ArithmeticException.
        Preconditions.checkArgument(downscaleFactor > 0);
        this.iterations = iterations;
        this.blurRadius = blurRadius;
        this.downscaleFactor = downscaleFactor;
    }

    @Override
    public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
        int width = sourceBitmap.getWidth() / downscaleFactor;
        // Integer division floors, so a source smaller than the factor gives 0. For example, width
        // 3 with factor 4 gives 0 and falls back to 10, since a bitmap needs positive dimensions.
        if (width <= 0) width = 10;
        int height = sourceBitmap.getHeight() / downscaleFactor;
        if (height <= 0) height = 10;

        // The factory hands back a reference that this method owns and must close.
        CloseableReference<Bitmap> destBitmapRef = bitmapFactory.createBitmap(width, height);
        try {
            Bitmap destBitmap = (Bitmap) destBitmapRef.get();
            Canvas canvas = new Canvas(destBitmap);
            canvas.drawBitmap(
                    sourceBitmap, null, new Rect(0, 0, destBitmap.getWidth(), destBitmap.getHeight()), paint);
            // Radius 25 with factor 4 gives 6. Radius 2 with factor 4 gives 0, which is raised to
            // 1 so the blur always gets a positive radius.
            NativeBlurFilter.iterativeBoxBlur(destBitmap, iterations, Math.max(1, blurRadius / downscaleFactor));
            // The caller receives a second reference. The finally block then releases this
            // method's own reference, so the bitmap lives on only through the returned one.
            return CloseableReference.cloneOrNull(destBitmapRef);
        } finally {
            CloseableReference.closeSafely(destBitmapRef);
        }
    }
}
