package host;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.filter.IterativeBoxBlurFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco's native blur (NativeBlurFilter, a C library that never loads on the host) done by
 * Fresco's own Java version of the same iterative box blur, for every run (robolectric.properties).
 */
@Implements(className = "com.facebook.imagepipeline.nativecode.NativeBlurFilter", isInAndroidSdk = false)
public class HostBlurFilter {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static void iterativeBoxBlur(Bitmap bitmap, int iterations, int blurRadius) {
        IterativeBoxBlurFilter.boxBlurBitmapInPlace(bitmap, iterations, blurRadius);
    }
}
