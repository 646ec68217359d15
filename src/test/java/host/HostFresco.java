package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.common.references.ResourceReleaser;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;

import org.robolectric.util.ReflectionHelpers;

/**
 * Fresco set up for the JVM. Its native libraries (memory chunks, transcoder, decoder) are
 * Android builds that never load on the host, and Robolectric's BitmapFactory ignores inBitmap,
 * which Fresco's own decoder insists on: so Java memory chunks, the Java transcoder, a plain
 * BitmapFactory decoder and native code off. The app's own choices (RGB_565 bitmaps, downsampling,
 * from ImageLoader) are kept. Call it after the app's Application.onCreate: Fresco.initialize
 * replaces the pipeline the app set up there.
 */
public final class HostFresco {
    private HostFresco() {
    }

    public static void initialize(Context context) {
        ResourceReleaser<Bitmap> recycle = Bitmap::recycle;
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .setDownsampleEnabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setImageDecoder((encoded, length, quality, options) -> {
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    decode.inPreferredConfig = options.bitmapConfig;
                    Bitmap bitmap = BitmapFactory.decodeStream(encoded.getInputStream(), null, decode);
                    if (bitmap == null) throw new IllegalArgumentException("not an image");
                    return CloseableStaticBitmap.of(bitmap, recycle, quality, encoded.getRotationAngle(), encoded.getExifOrientation());
                });
        builder.experiment().setNativeCodeDisabled(true);
        if (Fresco.hasBeenInitialized()) Fresco.shutDown();
        // Fresco 3.2 keeps the first pipeline made in a static that shutDown leaves, so a fetch
        // made during the app's start (or an earlier test) would keep the native setup
        ReflectionHelpers.setStaticField(ImagePipelineFactory.class, "sImagePipeline", null);
        Fresco.initialize(context.getApplicationContext(), builder.build(), null, false);
    }
}
