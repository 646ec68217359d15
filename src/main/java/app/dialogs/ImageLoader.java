/*
 * Singleton that sets up Fresco and either loads images into SimpleDraweeView widgets or hands
 * them back as bitmaps through ImageCallback, with optional resizing and blur. Most view loaders
 * route into loadImageInternal, which builds an ImageRequest, configures the view's hierarchy and
 * installs a new controller. queueBlur instead posts a message that handleMessage turns into a
 * blurred request on the main thread, and any blur still pending is dropped. applyBackgrounds
 * reads the chosen background from the settings database and loads it, plus a blurred or matching
 * copy into an optional top view, then calls applyTheme, which writes color and alpha values into
 * static fields of app.dialogs.AppUtils. The constructor runs on the first getInstance call and
 * initializes Fresco, which every loading method relies on.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.nativecode.NativeBlurFilter;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.AppUtils.ThemeStyle;
import app.helpers.AppUtils;

/**
 * Implements Handler.Callback so that messages sent through both of its handlers reach
 * handleMessage.
 */
public class ImageLoader implements Handler.Callback {

    /**
     * Created lazily by getInstance and never reset by this class.
     */
    private static ImageLoader instance;
    /**
     * Context from the first getInstance call. It supplies resources, settings access and screen
     * size to the loading and theme methods.
     */
    private Context context;
    /**
     * Main-looper handler. queueBlur sends blur requests here so that handleMessage changes views
     * on the UI thread.
     */
    private Handler mainHandler;
    /**
     * Handler on the minimum-priority HandlerThread created in the constructor. Its messages are
     * also routed to handleMessage.
     */
    private Handler backgroundHandler;
    /**
     * When true, queueBlur, setDrawable and the loaders return early. applyBackgrounds and
     * loadImageInternal still report onDone(true), so callers continue as if the work succeeded.
     */
    private boolean disabled = false;

    /**
     * Clears the placeholder, failure and retry drawables, then swaps in a new controller that has
     * tap-to-retry off. A null view is ignored, and any exception is logged instead of thrown.
     */
    public static void resetView(SimpleDraweeView simpleDraweeView, Context context) {
        if (simpleDraweeView == null) return;

        try {
            SimpleDraweeView imageView = simpleDraweeView;
            GenericDraweeHierarchy hier = imageView.getHierarchy();
            hier.setPlaceholderImage(null);
            hier.setFailureImage(null);
            hier.setRetryImage(null);

            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(""))
                    .build();

            // setOldController lets Fresco reuse the view's existing controller rather than
            // building a fresh one.
            imageView.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(imageView.getController())
                    .setImageRequest(imageRequest)
                    .setTapToRetryEnabled(false)
                    .build());
        } catch (Exception e) {
            // Unqualified AppUtils here is app.helpers.AppUtils, because a single-type import
            // takes precedence over the same-package app.dialogs.AppUtils. That is why the theme
            // fields are always written with the fully qualified name.
            AppUtils.logError(true, e, context);
        }
    }

    /**
     * Sets up Fresco with RGB_565 bitmaps, which use 2 bytes per pixel instead of 4 for ARGB_8888.
     * Downsampling is enabled so decoders can shrink images toward the requested ResizeOptions.
     */
    private ImageLoader(Context ctx) {
        this.context = ctx;
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(ctx)
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .setDownsampleEnabled(true)
                .build();

        // Fresco gets the application context. this.context still keeps whatever ctx the caller
        // passed.
        Fresco.initialize(ctx.getApplicationContext(), config);

        // The background thread runs at minimum priority, and its looper drives backgroundHandler.
        HandlerThread thread = new HandlerThread("BackThreadFresco");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        this.backgroundHandler = new Handler(thread.getLooper(), this);

        // Built on the context's main looper, so messages sent through mainHandler reach
        // handleMessage on the UI thread.
        this.mainHandler = new Handler(context.getMainLooper(), this);
    }


    /**
     * Creates the single instance on first use. The context given on that first call is the one
     * kept, and contexts passed later are ignored.
     */
    public static ImageLoader getInstance(Context ctx) {
        if (instance == null) {
            instance = new ImageLoader(ctx);
        }
        return instance;
    }

    /**
     * Drops Fresco's in-memory caches for any event value and leaves the disk cache alone.
     * handleMessage calls this after each blurred controller it installs.
     */
    public void trimMemory(ImageEvent event) {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * Copies the encoded image that Fresco's main disk cache holds for webUrl into outFilename
     * under the activity's external files directory, and returns that file's path. It only reads
     * the cache and never fetches. A cache miss or a missing resource shows msg_img_not_get and
     * returns null. Any exception is logged with the URL attached and also yields null.
     */
    public String copyImageToFile(Activity context, String webUrl, String outFilename, boolean reduceSize) {
        // Declared outside the try so finally can close them. A stream that never opened is still
        // null, and its close throws into an empty catch.
        FileInputStream is = null;
        OutputStream os = null;
        FileChannel src = null;
        FileChannel dst = null;
        try {
            ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(webUrl));
            // The disk cache is indexed by this encoded key, so webUrl must be the same URI the
            // image was originally fetched with.
            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, context);

            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
                if (resource == null) {
                    // The toast appears only while the activity is not finishing. Null is returned
                    // either way.
                    if (context != null && !context.isFinishing()) {
                        toast.Toaster.error(context, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
                    }
                    return null;
                }

                // The cast expects a file-backed resource. Any other type raises
                // ClassCastException, which the catch below turns into a null result.
                File source = ((FileBinaryResource) resource).getFile();
                is = new FileInputStream(source);
                // An existing file with this name is deleted before the copy starts.
                File arquivo = new File(context.getExternalFilesDir(null), outFilename);
                if (arquivo.exists()) {
                    arquivo.delete();
                }

                os = new FileOutputStream(arquivo);
                src = is.getChannel();
                dst = ((FileOutputStream) os).getChannel();
                // Copies the cached encoded bytes unchanged, so the output keeps the cached file's
                // format.
                src.transferTo(0, src.size(), dst);

                //reduce file size
                if (reduceSize && arquivo.length() / 1024 > 200) {//bigger than 200kb
                    // The size check uses integer division: 205,824 bytes counts as 201 KB and is
                    // shrunk, while 205,823 bytes counts as 200 and is kept. The target square
                    // side is screen width minus four times the side-margin dimen. For example,
                    // 1080 px wide with a 24 px dimen gives 1080 - 96 = 984.
                    int tamanho = context.getResources().getDisplayMetrics().widthPixels
                            - ((int) context.getResources().getDimension(R.dimen.full_player_espaco_lateral_capa) * 4);

                    // compressImageToFile writes a separate file with the _RESIZE_TEMP suffix and
                    // returns its path, or null. On null, the full-size copy is kept.
                    String arquivoFinal = AppUtils.compressImageToFile(arquivo.getPath(), tamanho, tamanho, "_RESIZE_TEMP", context);
                    // The original is deleted first so the resized file can take its name. If
                    // renameTo fails, arquivo no longer exists and the error branch below reports
                    // it.
                    if (arquivoFinal != null) {
                        if (arquivo.exists()) {
                            arquivo.delete();
                        }
                        File novoArquivo = new File(arquivoFinal);
                        novoArquivo.renameTo(arquivo);
                    }

                }

                // Success requires the file to exist after the copy and the optional resize.
                // Otherwise the user sees dialog_Impossible_Edit_Metadata and the failure is
                // logged.
                if (arquivo.exists() && arquivo.getPath() != null) {
                    return arquivo.getPath();
                } else {
                    toast.Toaster.error(context, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                    // Crashlytics keys attach the URL and the resulting file length to the logged
                    // exception.
                    FirebaseCrashlytics.getInstance().setCustomKey("UrlFileWeb", String.valueOf(webUrl));
                    FirebaseCrashlytics.getInstance().setCustomKey("arquivolength-bytes", String.valueOf(arquivo.length()));
                    AppUtils.logError(true, new Exception("Null setImageInFile"), context);
                }
            } else {
                if (context != null && !context.isFinishing()) {
                    toast.Toaster.error(context, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex2) {
            // Nothing is rethrown. The URL is attached as a Crashlytics key before logging.
            FirebaseCrashlytics.getInstance().setCustomKey("UrlFileWeb", String.valueOf(webUrl));
            AppUtils.logError(true, ex2, context);
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
            try {
                os.close();
            } catch (Exception ex) {
            }
            try {
                src.close();
            } catch (Exception ex) {
            }
            try {
                dst.close();
            } catch (Exception ex) {
            }
        }

        // Failure paths that have not already returned end here with null.
        return null;
    }
      public void fetchImage(String url, int cropAt, final ImageCallback callback, String path) {
        Uri uri = Uri.parse("file://" + url);
        ImageRequest request = null;
        // A cropAt of -1 decodes at full size. Any other value requests a square cropAt x cropAt
        // resize with progressive rendering, and it must be positive because ResizeOptions rejects
        // non-positive sizes.
        if (cropAt == -1) {
            request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        } else {
            request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .setResizeOptions(new ResizeOptions(cropAt, cropAt))
                    .build();
        }
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this.context);
        // CallerThreadExecutor runs the subscriber on whichever thread the pipeline delivers on.
        // ImageSubscriber itself moves to the main thread before calling back.
        dataSource.subscribe(new ImageSubscriber(this, callback, path), CallerThreadExecutor.getInstance());
    }

    /**
     * Schedules a blurred load of url, or of drawableRes, into imageView on the main thread.
     * Synchronized with handleMessage.
     */
    public synchronized void queueBlur(String url, SimpleDraweeView imageView, int cropAt, int fadeDuration, int drawableRes) {
        if (this.disabled) return;
        // A null view is logged and the request dropped.
        if (imageView == null) {
            AppUtils.logError(true, new Exception("My: Null Drawee"), this.context);
            return;
        }

        // A null url becomes an empty string, which handleMessage's length check sends to resource
        // mode, loading drawableRes.
        if (url == null)
            url = "";

        // Arguments are packed by position: 0 url, 1 view, 2 cropAt, 3 fadeDuration, 4
        // drawableRes. handleMessage reads them back by these indices, so any reordering must be
        // mirrored there.
        List list = new ArrayList();
        list.add(url);
        list.add(imageView);
        list.add(cropAt);
        list.add(fadeDuration);
        list.add(drawableRes);
        // Removes every pending callback and message on mainHandler, so rapid calls collapse to
        // the last one. Anything else queued on that handler is dropped too.
        this.mainHandler.removeCallbacksAndMessages(null);

        // what = 20 is the only code handleMessage acts on.
        Message msg = Message.obtain(this.mainHandler, 20, list);
        msg.sendToTarget();
    }

    /**
     * Decodes a local file resized to width x height, optionally blurred. On the main thread it
     * sets the result on imageView and gives a copy to callback.onSuccess. A failure clears the
     * view and passes null.
     */
    public void loadBitmap(String url, final SimpleDraweeView imageView, int width, int height, final ImageCallback callback, int blurRadius) {

        BlurPostprocessor postprocessor = null;
        // Blur is applied only when a nonzero radius is given. The other two BlurPostprocessor
        // arguments are fixed at 3 here.
        if (blurRadius != 0) {
            postprocessor = new BlurPostprocessor(3, blurRadius, 3);
        }
        Uri uri = Uri.parse("file://" + url);
        ImageRequest request;
        // -1 is the full-screen value, and the given height is then replaced by the screen height
        // as well. Any other width needs a positive height, because ResizeOptions rejects
        // non-positive sizes.
        if (width == -1) {
            width = this.context.getResources().getDisplayMetrics().widthPixels;
            height = this.context.getResources().getDisplayMetrics().heightPixels;
        }

        request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .setPostprocessor(postprocessor)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();

        BaseBitmapDataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {

            @Override
            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Pipeline callbacks may arrive off the UI thread, so view updates are posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions from the view are swallowed so the callback below still
                            // runs.
                            imageView.setImageBitmap(null);
                        } catch (Exception ex1) {
                        }

                        // A null callback is allowed. The view is still cleared on failure.
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                });
            }

            @Override
            public void onNewResultImpl(final Bitmap bitmap) {
                // The pipeline's bitmap is valid only during this method, so an immutable
                // ARGB_8888 copy is made before posting.
                final Bitmap bmAux = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            imageView.setImageBitmap(bmAux);
                        } catch (Exception ex1) {
                        }

                        // The callback gets its own second copy, independent of the bitmap shown
                        // in the view.
                        if (callback != null)
                            callback.onSuccess(bmAux.copy(Bitmap.Config.ARGB_8888, false));
                    }
                });
            }
        };

        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this.context);
        // The subscriber runs on the pipeline's delivery thread, and only the bitmap copy happens
        // there.
        dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());

    }

    /**
     * Runs on the looper of whichever handler sent the message. queueBlur uses mainHandler, so
     * view work happens on the UI thread. Only what == 20 is acted on, but every message is
     * reported as handled by returning true.
     */
    @Override
    public synchronized boolean handleMessage(Message msg) {
        if (msg.what == 20) {
            List data = (List) msg.obj;

            // Blurs the decoded bitmap in place with Fresco's native box blur, using 2 iterations
            // at radius 20.
            BasePostprocessor myPostProc = new BasePostprocessor() {
                @Override
                public String getName() {
                    return "blurringPostprocessor";
                }

                @Override
                public void process(Bitmap bitmap) {
                    try {
                        NativeBlurFilter.iterativeBoxBlur(bitmap, 2, 20);
                    } catch (Exception ex) {
                        // Blur failures are logged rather than thrown, so the image is still
                        // delivered.
                        if (!ex.getClass().getName().equals(UnsatisfiedLinkError.class.getName())) {
                            AppUtils.logError(true, ex, context);
                        }
                    }
                }
            };

            // Chooses between file and resource source from the url's last two characters. Fewer
            // than two characters, or an ending of MN, means resource mode. For example,
            // /music/cover.jpg loads the file, while abcMN or a null url loads drawableRes.
            Boolean fileMode = true;
            try {
                String auxStr = data.get(0).toString();
                if (auxStr.length() >= 2) {
                    auxStr = auxStr.substring(auxStr.length() - 2, auxStr.length());
                } else {
                    fileMode = false;
                }
                if (fileMode && auxStr.equals("MN")) {
                    fileMode = false;
                }
            } catch (Exception ex) {
                // Any failure while reading the url falls back to resource mode.
                fileMode = false;
            }

            ImageRequest request = null;
            if (fileMode) {
                request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + data.get(0)))
                        .setPostprocessor(myPostProc)
                        .setResizeOptions(new ResizeOptions(Integer.parseInt(data.get(2).toString()), Integer.parseInt(data.get(2).toString())))
                        .build();
            } else {
                // The resource id at index 4 is parsed back from the string form of its boxed
                // Integer.
                request = ImageRequestBuilder.newBuilderWithResourceId(Integer.parseInt(data.get(4).toString()))
                        .setPostprocessor(myPostProc)
                        .setResizeOptions(new ResizeOptions(Integer.parseInt(data.get(2).toString()), Integer.parseInt(data.get(2).toString())))
                        .build();
            }

            // Placeholder, failure and retry drawables are cleared, and the fade is set from index
            // 3, before the new controller is installed.
            GenericDraweeHierarchy hier = ((SimpleDraweeView) data.get(1)).getHierarchy();
            hier.setRetryImage(null);
            hier.setPlaceholderImage(null);
            hier.setFailureImage(null);
            hier.setFadeDuration(Integer.parseInt(data.get(3).toString()));

            // Reuses the view's previous controller, with tap-to-retry off.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(((SimpleDraweeView) data.get(1)).getController())
                    .setImageRequest(request)
                    .setTapToRetryEnabled(false)
                    .build();

            ((SimpleDraweeView) data.get(1)).setController(controller);
            // Memory caches are cleared right after the blurred controller is installed.
            trimMemory(ImageEvent.BlurImage);
        }

        return true;
    }

    /**
     * Writes the theme for style into static fields of app.dialogs.AppUtils. Fields named
     * ...Color, and adCountA in the toolbar styles, receive resource ids. selectedIndex, adCountB
     * and listOffset receive resolved ARGB color ints.
     */
    private void applyTheme(ThemeStyle style) {
        float value = 0;
        TypedValue outValue = new TypedValue();
        // Both alpha factors are read first because the toolbar styles below compute alpha from
        // alphaFactor. A style not matched below changes only these two fields.
        this.context.getResources().getValue(R.dimen.MaterialPrimaryText, outValue, true);
        value = outValue.getFloat();
        app.dialogs.AppUtils.alphaHigh = value;
        outValue = new TypedValue();
        this.context.getResources().getValue(R.dimen.MaterialSecundaryText, outValue, true);
        value = outValue.getFloat();
        app.dialogs.AppUtils.alphaFactor = value;

        // UserColor turns the user's chosen text and icon color names from settings into resource
        // ids.
        if (style.equals(ThemeStyle.UserColor)) {
            MusicDatabase database = MusicDatabase.getInstance(this.context.getApplicationContext());
            String userTextColor = database.getSetting(MusicDatabase.SettingKey.UserTextColorName);
            // With no stored setting, the text color defaults to white_android.
            if (userTextColor == null) {
                userTextColor = "white_android";
            }
            app.dialogs.AppUtils.whiteColor = this.context.getResources().getIdentifier(userTextColor, "color", this.context.getPackageName());
            // getIdentifier returns 0 for an unknown name, and getColor(0) throws. This probe
            // therefore swaps in the default id for an unknown name.
            try {
                this.context.getResources().getColor(app.dialogs.AppUtils.whiteColor);
            } catch (Exception ex) {
                app.dialogs.AppUtils.whiteColor = R.color.white_android;
            }

            String iconsColor = database.getSetting(MusicDatabase.SettingKey.UserIconColorName);
            if (iconsColor == null) {
                iconsColor = "colorAccent";
            }
            app.dialogs.AppUtils.accentColor = this.context.getResources().getIdentifier(iconsColor, "color", this.context.getPackageName());
            try {
                this.context.getResources().getColor(app.dialogs.AppUtils.accentColor);
            } catch (Exception ex) {
                app.dialogs.AppUtils.accentColor = R.color.colorAccent;
            }

            // The light accent follows whichever accent the user picked.
            app.dialogs.AppUtils.accentLightColor = app.dialogs.AppUtils.accentColor;
            app.dialogs.AppUtils.transparentColor = R.color.transparent;
            app.dialogs.AppUtils.lightTextColor = R.color.white_android;
            app.dialogs.AppUtils.primaryColor = R.color.colorAccent;
            // Alpha 94 of 255 is about 37% opacity. The 178 used below is about 70%.
            app.dialogs.AppUtils.selectedIndex = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.backgroundCards), 94);
            app.dialogs.AppUtils.theme = style;
            app.dialogs.AppUtils.adCountA = 0;
            app.dialogs.AppUtils.adCountB = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.white_android), 178);
            app.dialogs.AppUtils.listOffset = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.white_android), 178);

            // UserColor and White then replace alphaHigh with the white-on-dark opacity dimen.
            // Black and the toolbar styles keep the MaterialPrimaryText value.
            outValue = new TypedValue();
            this.context.getResources().getValue(R.dimen.opacityWhitePrimaryTextAndEnabledIconsBlackBackGround, outValue, true);
            app.dialogs.AppUtils.alphaHigh = outValue.getFloat();
        } else if (style.equals(ThemeStyle.Black)) {
            // Black uses global_black for the text ids and a fully transparent selectedIndex.
            app.dialogs.AppUtils.whiteColor = R.color.global_black;
            app.dialogs.AppUtils.accentColor = R.color.colorAccent;
            app.dialogs.AppUtils.accentLightColor = R.color.colorAccentClara;
            app.dialogs.AppUtils.transparentColor = R.color.transparent;
            app.dialogs.AppUtils.lightTextColor = R.color.global_black;
            app.dialogs.AppUtils.primaryColor = R.color.colorAccent;
            app.dialogs.AppUtils.selectedIndex = this.context.getResources().getColor(R.color.transparent);
            app.dialogs.AppUtils.theme = style;
            app.dialogs.AppUtils.adCountA = 0;
            app.dialogs.AppUtils.adCountB = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.white_android), 178);
            app.dialogs.AppUtils.listOffset = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.white_android), 178);
        } else if (style.equals(ThemeStyle.White)) {
            app.dialogs.AppUtils.whiteColor = R.color.white_android;
            app.dialogs.AppUtils.accentColor = R.color.colorAccent;
            app.dialogs.AppUtils.accentLightColor = R.color.colorAccentClara;
            app.dialogs.AppUtils.transparentColor = R.color.transparent;
            app.dialogs.AppUtils.lightTextColor = R.color.white_android;
            app.dialogs.AppUtils.primaryColor = R.color.colorAccent;
            app.dialogs.AppUtils.selectedIndex = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.backgroundCards), 94);
            app.dialogs.AppUtils.theme = style;
            app.dialogs.AppUtils.adCountA = 0;
            app.dialogs.AppUtils.adCountB = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.white_android), 178);
            app.dialogs.AppUtils.listOffset = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.white_android), 178);

            outValue = new TypedValue();
            this.context.getResources().getValue(R.dimen.opacityWhitePrimaryTextAndEnabledIconsBlackBackGround, outValue, true);
            app.dialogs.AppUtils.alphaHigh = outValue.getFloat();
        }

        else if (style.equals(ThemeStyle.BlueToolbar)) {
            // Toolbar styles derive the alpha of adCountB and listOffset from alphaFactor. For
            // example, a factor of 0.54 gives (int)(255 * 0.54) = 137.
            app.dialogs.AppUtils.whiteColor = R.color.global_black;
            app.dialogs.AppUtils.accentColor = R.color.accent_gradient_blue_bar;
            app.dialogs.AppUtils.accentLightColor = R.color.accent_gradient_blue_bar;
            app.dialogs.AppUtils.transparentColor = R.color.accent_gradient_blue_bar;
            app.dialogs.AppUtils.lightTextColor = R.color.white_android;
            app.dialogs.AppUtils.primaryColor = R.color.white_android;
            app.dialogs.AppUtils.selectedIndex = this.context.getResources().getColor(R.color.white_android);
            app.dialogs.AppUtils.theme = style;
            app.dialogs.AppUtils.adCountA = R.color.branco_claro;
            app.dialogs.AppUtils.adCountB = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.global_black),(int)(255*app.dialogs.AppUtils.alphaFactor));
            app.dialogs.AppUtils.listOffset = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.global_black), (int) (255 * app.dialogs.AppUtils.alphaFactor));
        }
        else if (style.equals(ThemeStyle.BlackToolbar))
        {
            // BlackToolbar uses blue_dark for the text, accent and transparent ids, and as the
            // base color for the alpha values.
            app.dialogs.AppUtils.whiteColor = R.color.blue_dark;
            app.dialogs.AppUtils.accentColor = R.color.blue_dark;
            app.dialogs.AppUtils.accentLightColor = R.color.blue_dark;
            app.dialogs.AppUtils.transparentColor = R.color.blue_dark;
            app.dialogs.AppUtils.lightTextColor = R.color.white_android;
            app.dialogs.AppUtils.primaryColor = R.color.white_android;
            app.dialogs.AppUtils.selectedIndex = this.context.getResources().getColor(R.color.white_android);
            app.dialogs.AppUtils.theme = style;
            app.dialogs.AppUtils.adCountA = R.color.branco_claro;
            app.dialogs.AppUtils.adCountB = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.blue_dark), (int) (255 * app.dialogs.AppUtils.alphaFactor));
            app.dialogs.AppUtils.listOffset = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.blue_dark), (int) (255 * app.dialogs.AppUtils.alphaFactor));
        }
        else if (style.equals(ThemeStyle.AquaToolbar))
        {
            // AquaToolbar follows BlueToolbar, with aqua as the accent.
            app.dialogs.AppUtils.whiteColor = R.color.global_black;
            app.dialogs.AppUtils.accentColor = R.color.aqua;
            app.dialogs.AppUtils.accentLightColor = R.color.aqua;
            app.dialogs.AppUtils.transparentColor = R.color.aqua;
            app.dialogs.AppUtils.lightTextColor = R.color.white_android;
            app.dialogs.AppUtils.primaryColor = R.color.white_android;
            app.dialogs.AppUtils.selectedIndex = this.context.getResources().getColor(R.color.white_android);
            app.dialogs.AppUtils.theme = style;
            app.dialogs.AppUtils.adCountA = R.color.branco_claro;
            app.dialogs.AppUtils.adCountB = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.global_black), (int) (255 * app.dialogs.AppUtils.alphaFactor));
            app.dialogs.AppUtils.listOffset = ColorUtils.setAlphaComponent(this.context.getResources().getColor(R.color.global_black), (int) (255 * app.dialogs.AppUtils.alphaFactor));
        }
    }

    /**
     * Same as applyBackgrounds, with no top view.
     */
    public void applyBackground(final SimpleDraweeView imageView, final ImageCallback callback) {

        applyBackgrounds(imageView, callback, null);

    }

    /**
     * Loads the background chosen in settings into imageView, and a blurred or matching variant
     * into topImageView when one is given, then applies the fitting theme. callback.onDone(true)
     * fires once everything is queued, not when the images finish, since the loaders here get a
     * null callback. Any exception, such as a bad setting or a missing resource, yields
     * onDone(false).
     */
    public void applyBackgrounds(final SimpleDraweeView imageView, final ImageCallback callback, final SimpleDraweeView topImageView) {

        if (this.disabled) {
            if (callback != null)
                callback.onDone(true);
            return;
        }

        // Holds the resolved drawable id of the background, or -1 for a user image. The theme
        // chain below compares against it.
        int aux = 0;
        try {
            MusicDatabase database = MusicDatabase.getInstance(this.context.getApplicationContext());

            String userImagePath = null;
            String value = database.getSetting(MusicDatabase.SettingKey.PathBackGroundImage);
            Boolean userImage = false;
            Boolean blackFont = false;
            // A missing or empty setting defaults to img_bkg1.
            if (value == null || value.equals(""))
                value = "img_bkg1";

            // Image-backed choices use the stored file path. A path whose file is gone reverts to
            // img_bkg1. A null or empty path leaves value unchanged, so it is then treated as a
            // drawable name below.
            if (value.equals("img_user") || value.equals("img_dlc") || value.equals("img_on")) {
                //verifica se o arquivo ainda existe, se nao existe volta para bg1
                userImagePath = database.getSetting(MusicDatabase.SettingKey.ImageUserURL);

                if (userImagePath != null && !userImagePath.equals("")) {
                    if (!(new File(userImagePath).exists())) {
                        value = "img_bkg1";
                    } else {
                        userImage = true;
                        try {
                            String auxFont = database.getSetting(MusicDatabase.SettingKey.ForceBlackFont);
                            // Boolean.valueOf gives true only for "true" in any letter case. null
                            // or any other text gives false.
                            blackFont = Boolean.valueOf(auxFont);
                        } catch (Exception ex) {
                            blackFont = false;
                        }
                    }
                }
            }

            if (userImage) {
                if (value.equals("img_user")) {
                    //find alpha
                    String userAlphaStr = MusicDatabase.getInstance(this.context).getSetting(MusicDatabase.SettingKey.UserImageTransparenciaValue);
                    if (userAlphaStr == null || userAlphaStr.equals("")) {
                        // Missing transparency means fully opaque. Text that cannot be parsed
                        // throws NumberFormatException and ends in onDone(false).
                        userAlphaStr = "1";
                    }
                    imageView.setAlpha(Float.parseFloat(userAlphaStr));
                    // Full-screen load. R.drawable.img_bkg1 goes into loadFile's loadImage slot,
                    // which loadFile passes on as the failure image.
                    loadFile(userImagePath, this.context.getResources().getDisplayMetrics().widthPixels, this.context.getResources().getDisplayMetrics().heightPixels, imageView, 0, -1, R.drawable.img_bkg1, null, false, -1);
                } else {
                    loadFile(userImagePath, this.context.getResources().getDisplayMetrics().widthPixels, this.context.getResources().getDisplayMetrics().heightPixels, imageView, 0, -1, R.drawable.img_bkg1, null, false, -1);
                }
                // -1 matches no drawable id, so for user images only the earlier checks or the
                // path-text check can choose a theme other than White.
                aux = -1;

            } else {

                // Built-in names starting with img load as full-screen resources. substring throws
                // for values shorter than three characters, which ends in onDone(false).
                String prefixo = value.substring(0, 3);
                if (prefixo.equals("img")) {
                    aux = this.context.getResources().getIdentifier(value, "drawable", this.context.getPackageName());
                    loadResourceSquare(aux, -1, imageView, 0, -1, -1, null, false);
                } else {
                    aux = this.context.getResources().getIdentifier(value, "drawable", this.context.getPackageName());

                    //application gradient feature
                    if (value.equals("background_gradient_blue_bar")) {
                        this.context.getResources().getDrawable(R.drawable.back_theme_write_geral);
                        setDrawable("back_theme_write_geral", imageView);
                    } else if (value.equals("background_gradient_dark_bar")) {
                        this.context.getResources().getDrawable(R.drawable.back_theme_write_geral);
                        setDrawable("back_theme_write_geral", imageView);
                    } else if (value.equals("background_gradient_aqua")) {
                        this.context.getResources().getDrawable(R.drawable.back_theme_write_geral);
                        setDrawable("back_theme_write_geral", imageView);
                    } else
                        setDrawable(value, imageView);
                }
            }

            if (topImageView != null) {
                if (userImage) {
                    // The top view gets the same user image blurred at degree 100 and scale 5,
                    // with back_theme_img7 as its failure image.
                    loadFileWithBlur(userImagePath, this.context.getResources().getDisplayMetrics().widthPixels, this.context.getResources().getDisplayMetrics().heightPixels, topImageView, 0, -1, R.drawable.back_theme_img7, null, false, -1, 100, 5);
                } else {
                    String prefixo = value.substring(0, 3);
                    if (prefixo.equals("img")) {
                        // Built-in img backgrounds reuse the same resource id for the top view,
                        // blurred the same way.
                        loadResourceWithBlur(aux, -1, topImageView, 0, -1, R.drawable.back_theme_img7, null, false, 100, 5);
                    } else {
                        // Gradients map to a matching back_theme drawable for the top view,
                        // defaulting to back_theme_img7. dark_bar shares back_theme_black.
                        String newResource = "back_theme_img7";

                        if (value.equals("background_gradient_pink")) {
                            newResource = "back_theme_pink";
                            this.context.getResources().getDrawable(R.drawable.back_theme_pink);
                        } else if (value.equals("background_gradient_purple")) {
                            newResource = "back_theme_purple";
                            this.context.getResources().getDrawable(R.drawable.back_theme_purple);
                        } else if (value.equals("background_gradient_black") || value.equals("background_gradient_dark_bar")) {
                            newResource = "back_theme_black";
                            this.context.getResources().getDrawable(R.drawable.back_theme_black);
                        } else if (value.equals("background_gradient_aqua")) {
                            newResource = "back_theme_aqua";
                            this.context.getResources().getDrawable(R.drawable.back_theme_aqua);
                        } else {
                            this.context.getResources().getDrawable(R.drawable.back_theme_img7);
                        }
                        setDrawable(newResource, topImageView);
                    }
                }

            }

            // Order matters: img_user wins first, then a user image with forced black font, then
            // the id matches. Anything unmatched gets White.
            if (value.equals("img_user")) {
                applyTheme(ThemeStyle.UserColor);
            } else if (userImage && blackFont) {
                applyTheme(ThemeStyle.Black);
            } else if (aux == R.drawable.background_gradient_blue) {
                applyTheme(ThemeStyle.White);
            } else if (aux == R.drawable.background_gradient_purple) {
                applyTheme(ThemeStyle.White);
            } else if (aux == R.drawable.background_gradient_black || aux == R.drawable.img_bkg7 || aux == R.drawable.img_bkg6) {
                applyTheme(ThemeStyle.White);
            } else if (aux == R.drawable.background_gradient_green || aux == R.drawable.img_bkg5) {
                applyTheme(ThemeStyle.White);
            } else if (aux == R.drawable.background_gradient_pink) {
                applyTheme(ThemeStyle.White);
            } else if (aux == R.drawable.background_gradient_red) {
                applyTheme(ThemeStyle.White);
            } else if (aux == R.drawable.img_bkg3 || (userImagePath != null && userImagePath.contains("-311710404"))) {
                applyTheme(ThemeStyle.Black);
            } else if (aux == R.drawable.background_gradient_blue_bar) {
                applyTheme(ThemeStyle.BlueToolbar);
            } else if (aux == R.drawable.background_gradient_dark_bar) {
                applyTheme(ThemeStyle.BlackToolbar);
            } else if (aux == R.drawable.background_gradient_aqua) {
                applyTheme(ThemeStyle.AquaToolbar);
            } else {
                applyTheme(ThemeStyle.White);
            }

            // Reached only after the theme fields are written, so callers can read them from
            // onDone.
            if (callback != null)
                callback.onDone(true);

        } catch (Exception ex) {
            if (callback != null)
                callback.onDone(false);
        }
    }

    /**
     * Shows a drawable, looked up by resource name, as the placeholder of view and installs a
     * fresh controller with retry off. The name must exist: an unknown name resolves to id 0, and
     * ContextCompat.getDrawable then throws. A null view is logged and ignored.
     */
    public void setDrawable(String res, SimpleDraweeView view) {
        if (this.disabled)
            return;
        if (view == null) {
            AppUtils.logError(true, new Exception("Null drawee, how?"), null);
            return;
        }
        int aux = this.context.getResources().getIdentifier(res, "drawable", this.context.getPackageName());
        SimpleDraweeView imageView = view;
        GenericDraweeHierarchy hier = imageView.getHierarchy();

        hier.setPlaceholderImage(ContextCompat.getDrawable(this.context,aux));
        hier.setFailureImage(null);
        hier.setRetryImage(null);

        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(""))
                .build();

        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.getController())
                .setTapToRetryEnabled(false)
                .setImageRequest(imageRequest)
                .build());
    }

    /**
     * Shared loader behind the loadResource and loadFile methods. It builds the request from
     * filePath, or from resourceId when filePath is null, then resizes, optionally blurs and
     * configures the hierarchy. It then installs a controller whose listener calls onDone(true) on
     * the final image or onDone(false) on failure, asynchronously.
     */
    private void loadImageInternal(final String filePath, final int resourceId, int cropAt, int cropAt2, final SimpleDraweeView imageView,
                                   int fadeDuration, int placeHolder, int failureImage, final ImageCallback callback, final boolean noFadeAfterLoad,
                                   int loadImage, final int blurDegree, final int scaleFactor) {
        if (this.disabled) {
            if (callback != null)
                callback.onDone(true);
            return;
        }

        BlurPostprocessor postprocessorBlur = null;
        // A blurDegree of 0 means no postprocessor, and scaleFactor is then unused.
        if (blurDegree != 0) {
            postprocessorBlur = new BlurPostprocessor(3, blurDegree, scaleFactor);
        }
        ImageRequest request = null;
        if (cropAt == -1) {
            // A cropAt of -1 means fit to the screen, and cropAt2 is then ignored.
            int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
            // ResizeOptions rejects non-positive sizes, so a bad display metric is logged and
            // clamped to 1 instead of failing the request.
            if (screenWidth <= 0) {
                FirebaseCrashlytics.getInstance().setCustomKey("fullScreenWidht", screenWidth);
                AppUtils.logError(true,new Exception("Invalid Resize Option"),this.context);
                screenWidth = 1;
            }
            if (screenHeight <= 0) {
                FirebaseCrashlytics.getInstance().setCustomKey("fullScreenHeight", screenHeight);
                AppUtils.logError(true,new Exception("Invalid Resize Option"),this.context);
                screenHeight = 1;
            }

            if (filePath != null) {
                // Strings starting with http, which includes https, are used as URIs. Anything
                // else is treated as a filesystem path.
                request = ImageRequestBuilder.newBuilderWithSource((filePath.startsWith("http") ? Uri.parse(filePath) : Uri.parse("file://" + filePath)))
                        .setPostprocessor(postprocessorBlur)
                        .setResizeOptions(new ResizeOptions(screenWidth, screenHeight))
                        .build();
            } else {
                request = ImageRequestBuilder.newBuilderWithResourceId(resourceId)
                        .setPostprocessor(postprocessorBlur)
                        .setResizeOptions(new ResizeOptions(screenWidth, screenHeight))
                        .build();
            }
        } else {
            // Any other cropAt must come with a positive cropAt2.
            if (filePath != null) {
                request = ImageRequestBuilder.newBuilderWithSource(filePath.startsWith("http") ? Uri.parse(filePath) : Uri.parse("file://" + filePath))
                        .setPostprocessor(postprocessorBlur)
                        .setResizeOptions(new ResizeOptions(cropAt, cropAt2))
                        .build();
            } else {
                request = ImageRequestBuilder.newBuilderWithResourceId(resourceId)
                        .setPostprocessor(postprocessorBlur)
                        .setResizeOptions(new ResizeOptions(cropAt, cropAt2))
                        .build();
            }
        }
        GenericDraweeHierarchy hier = imageView.getHierarchy();
        // CENTER_CROP fills the view. The placeholder, failure and retry drawables below use the
        // same scale type.
        hier.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

        // -1 turns off each optional drawable. Any other value must be a drawable resource id.
        if (placeHolder != -1) {
            hier.setPlaceholderImage(ContextCompat.getDrawable(this.context,placeHolder), ScalingUtils.ScaleType.CENTER_CROP);
        } else {
            hier.setPlaceholderImage(null);
        }
        hier.setFadeDuration(fadeDuration);
        if (failureImage != -1) {
            // A failure drawable that cannot be loaded, even from running out of memory, is
            // skipped, and the load continues without one.
            try {
                hier.setFailureImage(ContextCompat.getDrawable(this.context,failureImage), ScalingUtils.ScaleType.CENTER_CROP);
            } catch (Exception ex) {
            } catch (OutOfMemoryError ex) {
            }
        } else {
            hier.setFailureImage(null);
        }
        if (loadImage != -1) {
            hier.setRetryImage(ContextCompat.getDrawable(this.context,loadImage), ScalingUtils.ScaleType.CENTER_CROP);
        } else {
            hier.setRetryImage(null);
        }

        // noFadeAfterLoad forces the view's alpha to 1 once the final image is set.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object info, Animatable anim) {
                onFinalImage(id, (ImageInfo) info, anim);
            }
            @Override
            public void onIntermediateImageSet(String id, Object info) {
                onIntermediateImage(id, (ImageInfo) info);
            }
            // Intermediate progressive images are ignored. Only the final image or a failure
            // reaches the callback.
            public void onIntermediateImage(String id, ImageInfo info) {}
            public void onFinalImage(String id, ImageInfo info, Animatable animatable) {
                if (noFadeAfterLoad)
                    imageView.setAlpha(1f);

                if (callback != null)
                    callback.onDone(true);
            }
            @Override
            public void onFailure(String str, Throwable throwable) {
                if (callback != null)
                    callback.onDone(false);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
             imageView.onVisibilityAggregated(true);
        }

        // The listener must be attached here for onDone to fire. The previous controller is
        // reused.
        AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setOldController(imageView.getController())
                .setImageRequest(request);
        // Tap-to-retry is on only when a retry drawable was given.
        if (loadImage != -1 ) {
            builder.setTapToRetryEnabled(true);
        } else {
            builder.setTapToRetryEnabled(false);
        }

        imageView.setController(builder.build());
    }

    /**
     * Loads a resource without blur. Its loadImage argument becomes loadImageInternal's failure
     * image, and no retry drawable is set, so tap-to-retry stays off.
     */
    public void loadResource(int resourceId, int cropAt, int cropAt2, SimpleDraweeView imageView, int fadeDuration, int placeHolder, int loadImage,
                             ImageCallback callback, boolean noFadeAfterLoad) {
        this.loadImageInternal(null, resourceId, cropAt, cropAt2, imageView, fadeDuration, placeHolder, loadImage, callback, noFadeAfterLoad, -1, 0, 5);
    }

    /**
     * Square variant: cropAt is used for both sides, and loadImage again becomes the failure
     * image.
     */
    public void loadResourceSquare(int resourceId, int cropAt, SimpleDraweeView imageView, int fadeDuration, int placeHolder, int loadImage,
                                   ImageCallback callback, boolean noFadeAfterLoad) {
        this.loadImageInternal(null, resourceId, cropAt, cropAt, imageView, fadeDuration, placeHolder, loadImage, callback, noFadeAfterLoad, -1, 0, 5);
    }

    /**
     * Square resource load with blur. A blurDegree of 0 turns the blur off.
     */
    public void loadResourceWithBlur(int resourceId, int cropAt, SimpleDraweeView imageView, int fadeDuration, int placeHolder, int loadImage,
                                     ImageCallback callback, boolean noFadeAfterLoad, int blurDegree, int scaleFactor) {
        this.loadImageInternal(null, resourceId, cropAt, cropAt, imageView, fadeDuration, placeHolder, loadImage, callback, noFadeAfterLoad, -1, blurDegree, scaleFactor);
    }


    /**
     * Loads a file path or http URL without blur, with swapped routing. loadImage becomes
     * loadImageInternal's failure image, and failureImage becomes its retry drawable. Tap-to-retry
     * therefore turns on only when failureImage is not -1.
     */
    public void loadFile(String filePath, int cropAt, int cropAt2, SimpleDraweeView imageView, int fadeDuration, int placeHolder, int loadImage,
                         ImageCallback callback, boolean noFadeAfterLoad, int failureImage) {
        this.loadImageInternal(filePath, -1, cropAt, cropAt2, imageView, fadeDuration, placeHolder, loadImage, callback, noFadeAfterLoad, failureImage, 0, 5);
    }

    /**
     * Blurred variant of loadFile, with the same routing of loadImage and failureImage.
     */
    public void loadFileWithBlur(String filePath, int cropAt, int cropAt2, SimpleDraweeView imageView, int fadeDuration, int placeHolder, int loadImage,
                                 ImageCallback callback, boolean noFadeAfterLoad, int failureImage, int blurDegree, int scaleFactor) {
        this.loadImageInternal(filePath, -1, cropAt, cropAt2, imageView, fadeDuration, placeHolder, loadImage, callback, noFadeAfterLoad, failureImage, blurDegree, scaleFactor);
    }

    /**
     * Square file load with no blur and no retry. loadImage becomes the failure image.
     */
    public void loadFileSquare(String filePath, int cropAt, SimpleDraweeView imageView, int fadeDuration, int placeHolder, int loadImage,
                               ImageCallback callback, boolean noFadeAfterLoad) {
        this.loadImageInternal(filePath, -1, cropAt, cropAt, imageView, fadeDuration, placeHolder, loadImage, callback, noFadeAfterLoad, -1, 0, 5);
    }

    /**
     * Receives results for three delivery styles. onSuccess gets loadBitmap's bitmap copy or null,
     * on the main thread. onDone reports whether a view load or applyBackgrounds finished without
     * failure. onSuccessWithPath gets fetchImage's bitmap or null, together with the caller's
     * path, on the main thread.
     */
    public interface ImageCallback {
        public abstract void onSuccess(Bitmap bitmap);
        public abstract void onDone(Boolean sucess);
        public abstract void onSuccessWithPath(Bitmap bmp,String path);
    }

    /**
     * Passed to trimMemory, which clears the memory caches whatever the value. handleMessage
     * passes BlurImage.
     */
    public enum ImageEvent {
        GiWork,
        ChangeImage,
        MainExit,

        FullPExit,
        SkinMExit,
        SkinMChangeBack,
        ViewScroll,
        BlurImage
    }

}
