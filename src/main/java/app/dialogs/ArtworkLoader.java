/*
 * Finds, extracts and caches cover images for songs, videos, albums and artists as files in the
 * app's external files directory, and hands the results to views or to a listener. There are two
 * request paths, and handleMessage serves both on a background HandlerThread and on the main
 * looper. In the first, requestImage sends message 1, its file lookup ends in message 2, and
 * message 2 calls the ArtworkListener. In the second, loadImageAsync sends message 3, its lookup
 * ends in message 4, and message 4 loads the file straight into the view. Embedded tag art is read
 * with jaudiotagger on a second thread under a timeout, and a read that times out or fails makes
 * that thread be quit and rebuilt. Missing art is recorded as empty marker files whose names end
 * in N, so later lookups can skip extraction.
 */
package app.dialogs;

import static app.helpers.AppUtils.logError;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.folder.PathUtils;
import app.helpers.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

/**
 * The three-argument constructor gives an instance two HandlerThreads, which it owns until
 * shutdown; the one-argument constructor creates neither.
 */
public class ArtworkLoader implements Handler.Callback {

    /**
     * Chooses the ALB or ART file-name prefixes and whether the MediaStore query matches ALBUM_ID
     * or ARTIST_ID.
     */
    public enum ArtworkType {imgAlbum, imgArtista}

    private Context context;
    private ImageLoader mImageLoader;
    /**
     * Maps each view to the requestId of its latest requestImage call. Writers and the message 1
     * reader synchronize on the map itself.
     */
    private HashMap latestRequestIds;
    /**
     * Runs messages 1 and 3, so every disk lookup and extraction for a request happens here and
     * never on the main thread.
     */
    private HandlerThread mBackGroundForImagem;
    private Handler mHandlerBackGroundForImagem;
    /**
     * Bound to the main looper, so messages 2 and 4, which touch views and the listener, run on
     * the UI thread.
     */
    private Handler mMainHandler;
    /**
     * Thread on which the tag reads actually run. It is replaced whenever a read times out, is
     * interrupted or fails inside the task.
     */
    private HandlerThread mThreadSearch;
    /**
     * Has no callback and only executes the AsyncTask runnables posted to it, on mThreadSearch's
     * looper.
     */
    private Handler mHandlerBackGroundForImagemFallBack;
    /**
     * Guards the replacement of mThreadSearch and its handler, so ensureThreads and restartThreads
     * never rebuild them at the same time.
     */
    private final Object threadLock = new Object();
    /**
     * At most five characters long. It is added to thread names and debug logs to tell screens
     * apart.
     */
    private String ScreenPrefix;
    private ArtworkListener callback;
    /**
     * Set by shutdown. Background steps test it between slow stages and return early, so work that
     * is under way stops delivering.
     */
    private boolean IsOnExitCaled = false;
    /**
     * Maps each view to the artistId of its latest loadImageAsync call. Messages 3 and 4 compare
     * against it to drop work for reused views.
     */
    private HashMap mMapaImagensForSetImageOnViewAsync = new HashMap();
    /**
     * When true, enables the Log.i traces tagged infonow.
     */
    private static boolean DebugLog = false;

    /**
     * Sets only the context. No threads, handlers, request maps or listener are created, so only
     * the methods that need just the context can be used on such an instance.
     */
    public ArtworkLoader(final Context context) {
        this.context = context;
    }

    /**
     * Runs at most one sweep every 22 days. A sweep deletes old top-level cache files, and only
     * when the directory holds at least 590 MB. Any exception is swallowed.
     */
    public static synchronized void cleanStaleFiles(final Context activeContext) {
        try {

            // The modification time of this control file records when the last sweep ran.
            File control = new File(activeContext.getExternalFilesDir(null), Integer.toString(-381216095));

            // Example: a control file written 23 days ago starts a sweep, while one written 10
            // days ago leaves everything untouched. A missing file skips the sweep here and is
            // created below.
            if (control.exists() && System.currentTimeMillis() - control.lastModified() >= AppUtils.dayInMillis * 22) {

                float tamanho = sizeInMb(activeContext.getExternalFilesDir(null));

                long date = System.currentTimeMillis();
                long InstallDate = -1;

                try {
                    InstallDate = activeContext.getPackageManager().getPackageInfo(activeContext.getPackageName(), 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    logError(true, e, activeContext);
                }

                // sizeInMb counts the whole tree under the directory. It returns -1 on error,
                // which stays below the threshold, so nothing is deleted then.
                if (tamanho >= 590) {
                    File teste = new File(activeContext.getExternalFilesDir(null).toString());
                    File[] d = teste.listFiles();
                    // Only direct children are examined, and the isFile test skips subdirectories.
                    // If listFiles yields null, the outer catch swallows the exception and the
                    // control file keeps its old time, so the next call tries again.
                    for (int i = 0; i < d.length; i++) {
                        if (System.currentTimeMillis() - d[i].lastModified() >= AppUtils.dayInMillis * 22) {
                            // HD images, names ending in eqcf and names ending in _backimgHD_
                            // survive the sweep whatever their age.
                            if (d[i].isFile() && !d[i].getName().startsWith("ART_HD_") && !d[i].getName().startsWith("ALB_HD_") && !d[i].getName().startsWith("MST_HD_") && !d[i].getName().startsWith("ALP_HD_") && !d[i].getName().endsWith("eqcf") && !d[i].getName().endsWith("_backimgHD_")) {
                                if (System.currentTimeMillis() - d[i].lastModified() >= AppUtils.dayInMillis * 21)
                                    d[i].delete();
                            }
                        }
                    }
                }
                // Deleting the file here and recreating it below resets its modification time to
                // now, which starts the next 22-day wait.
                control.delete();
            }

            // On a first run this creates the control file, so the first sweep can come 22 days
            // later at the earliest.
            if (!control.exists()) {
                FileOutputStream out = new FileOutputStream(control);
                out.write(0);
                out.flush();
                out.close();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Always tears down the search thread and its handler. With true, it then starts a new thread
     * and binds a fresh handler to its looper. shutdown is the only caller that passes false.
     */
    private void restartThreads(boolean RecyclerViewDestroyed) {
        synchronized (threadLock) {
        /*Fecha tudo*/

        try {
            if (mThreadSearch != null) {
                if (DebugLog) Log.i("infonow", "5 - Handle destroy " + ScreenPrefix + " " + mThreadSearch.getThreadId());
                // The thread is interrupted before its looper is quit, so that a task blocked
                // inside it can be woken.
                mThreadSearch.interrupt();
                mThreadSearch.quit();
                mThreadSearch.getLooper().quit();
                mThreadSearch = null;
            }
        } catch (Exception e) {
            mThreadSearch = null;
        }

        try {
            if (mHandlerBackGroundForImagemFallBack != null) {
                // Drops tag reads that are still queued, so none of them runs on the looper being
                // discarded.
                mHandlerBackGroundForImagemFallBack.removeCallbacksAndMessages(null);
                mHandlerBackGroundForImagemFallBack.getLooper().quit();
                mHandlerBackGroundForImagemFallBack = null;
            }
        } catch (Exception ignored) {
        }

        if (RecyclerViewDestroyed) {
            try {
                /*Recria tudo*/
                startBkThread();
                try {
                    // Each retry restarts the thread only when it is null, and then binds the
                    // handler again.
                    mHandlerBackGroundForImagemFallBack = new Handler(mThreadSearch.getLooper(), null);
                } catch (Exception ex) {
                    try {
                        if (mThreadSearch == null) startBkThread();
                        mHandlerBackGroundForImagemFallBack = new Handler(mThreadSearch.getLooper(), null);
                    } catch (Exception ex2) {
                        if (mThreadSearch == null) startBkThread();
                        mHandlerBackGroundForImagemFallBack = new Handler(mThreadSearch.getLooper(), null);
                    }
                }

                // This log line reads mThreadSearch, so a rebuild that left it null throws here
                // and ends in the catch below, which logs it.
                if (DebugLog) Log.i("infonow", "0 - Handle created " + ScreenPrefix + " " + mThreadSearch.getThreadId());
            } catch (Exception e) {
                logError(true, e, context);
            } catch (OutOfMemoryError e) {
                logError(true, e, context);
            }
        }
        }
    }

    /**
     * The thread exists once this returns, and its looper is ready for a Handler. Every caller
     * holds threadLock.
     */
    private void startBkThread() {
        mThreadSearch = new HandlerThread("BkThreadImcFI" + ScreenPrefix);
        mThreadSearch.setPriority(Thread.MIN_PRIORITY);
        mThreadSearch.start();
    }

    /**
     * Deletes the tag-art file, the no-art marker and the song HD image kept for this media path,
     * so the next request for the path looks them up again.
     */
    public static void deleteCachedFor(final Context context, String Externo) {
        try {
            File file = new File(context.getExternalFilesDir(null), Integer.toString(Externo.hashCode()) + "M");
            file.delete();
        } catch (Exception ignored) {
        }
        try {
            File file = new File(context.getExternalFilesDir(null), Integer.toString(Externo.hashCode()) + "MN");
            file.delete();
        } catch (Exception ignored) {
        }
        try {
            File file = new File(context.getExternalFilesDir(null), "MST_HD_" + Externo.hashCode());
            file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * handleMessage is the callback of both handlers. Messages 1 and 3 arrive on the background
     * thread and messages 2 and 4 on the main thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Runs on the background thread. It resolves the file for one requestImage call and
            // posts the result list to the main handler.
            case 1: {
                List result = new ArrayList();
                // Layout of the list from requestImage: 0 mediaPath, 1 small flag, 2 albumId, 3
                // musicId (a leading v marks a video), 4 view or nenhum, 5 requestId.
                List<Object> request = (List) msg.obj;

                // latestRequestIds holds the latest requestId for each view. A result whose
                // requestId no longer matches belongs to a view that was reused, so it is dropped.
                // When latestRequestIds is empty every request goes through.
                Object expectedId;
                int requestCount;
                synchronized (latestRequestIds) {
                    requestCount = latestRequestIds.size();
                    expectedId = latestRequestIds.get(request.get(4));
                }
                if (requestCount > 0 && !request.get(4).equals("nenhum") && (expectedId == null || !expectedId.equals(request.get(5)))) {
                    // A view missing from a non-empty map is logged and its result dropped.
                    if (expectedId == null)
                        logError(true, new Exception("My: Not expected null image"), context);

                } else {
                    // The shutdown flag is checked on both sides of the slow lookup, so a result
                    // is never posted after shutdown has begun.
                    if (IsOnExitCaled) return true;
                    File imageFile = resolveImageFile(context, (String) request.get(0), (Boolean) request.get(1), (String) request.get(2), true, (String) request.get(3));
                    if (IsOnExitCaled) return true;

                    if (imageFile == null) {
                        result.add(null);
                    } else result.add(imageFile.getPath());
                    result.add(request.get(0));
                    result.add(request.get(4));
                    result.add(request.get(5));
                    // A request without a view clears every pending main-thread delivery, message
                    // 4 included, before it posts its own result.
                    if (request.get(4).equals("nenhum")) {
                        mMainHandler.removeCallbacksAndMessages(null);
                    }
                    Message.obtain(mMainHandler, 2, result).sendToTarget();
                }
            }

            break;
            // Runs on the main thread. The requestId check is done again because a newer request
            // for the same view may have arrived while this result was queued.
            case 2: {
                List<Object> result = (List) msg.obj;
                SimpleDraweeView view = null;
                if (!result.get(2).equals("nenhum")) {
                    view = (SimpleDraweeView) result.get(2);
                    if (latestRequestIds.size() > 0 && !latestRequestIds.get(result.get(2)).equals(result.get(3))) {
                        return true;
                    }
                }

                // The path is null when nothing was found. The second argument is the media path
                // and the view is null for requests made without one.
                callback.onArtworkReady((String) result.get(0), (String) result.get(1), view, (Integer) result.get(3));
            }

            break;
            // Runs on the background thread. It starts the lookup only when the view still expects
            // this artistId.
            case 3: {
                List request = (List) msg.obj;

                SimpleDraweeView img = (SimpleDraweeView) request.get(2);
                if (img == null) {
                    logError(true, new Exception("Null Artist-Album ImageView"), context);
                    return true;
                }

                // A null artistId ends the request silently, with no error logged.
                if (request.get(1) == null) return true;
                String key = request.get(1).toString();

                if (mMapaImagensForSetImageOnViewAsync == null) {
                    logError(true, new Exception("Null Artist-Album mMapaImagensForSetImageOnViewAsync"), context);
                    return true;
                }


                String expectedKey;
                synchronized (mMapaImagensForSetImageOnViewAsync) {
                    expectedKey = (String) mMapaImagensForSetImageOnViewAsync.get(img);
                }
                if (expectedKey == null) {
                    logError(true, new Exception("Null Artist-Album mMapaImagensForSetImageOnViewAsync+imageview"), context);
                    return true;
                }


                // Example: if view V was asked for artist 7 and then artist 9 before this message
                // ran, the map holds 9, and the message for 7 stops here.
                if (!expectedKey.equals(key)) return true;
                if (IsOnExitCaled) return true;
                // Position 3 is passed as videoArtPath and position 5 as albumArtPath.
                loadAndDeliver((ArtworkType) request.get(4), request.get(0).toString(), request.get(1).toString(), (SimpleDraweeView) request.get(2), request.get(3).toString(), request.get(5).toString(), request.get(6).toString(), Integer.parseInt(request.get(7).toString()));
            }

            break;
            // Runs on the main thread. It stores the path for tagviewKey and, when the view still
            // expects this artistId, shows the image.
            case 4: {
                List<Object> delivery = (List) msg.obj;

                try {
                    String tagviewKey = (String) delivery.get(3);
                    // The database is updated even when the path is empty, and before the
                    // stale-view check below, so a dropped result still records its path.
                    if (tagviewKey != null && !tagviewKey.equals("")) {
                        MusicDatabase.getInstance(context).updateArtPath(tagviewKey, (String) delivery.get(0));
                    }
                } catch (Exception ignored) {
                }
                if (((String) mMapaImagensForSetImageOnViewAsync.get(delivery.get(1))).equals(delivery.get(2).toString())) {
                    ((SimpleDraweeView) delivery.get(1)).setTag(delivery.get(0));

                    // The square image size comes from a dimension resource. If it cannot be read,
                    // the error is logged and nothing is loaded.
                    float tamanhoVIewSimples = 0;
                    try {
                        tamanhoVIewSimples = context.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);
                    } catch (Exception ex) {
                        logError(true, ex, context);
                        return true;
                    }
                    int size = (int) tamanhoVIewSimples;

                    // An empty path or a no-art marker ending in N loads nothing, but the view's
                    // tag has already been set to that path.
                    if ((((String) delivery.get(0)) != null && !((String) delivery.get(0)).equals("")) && !((String) delivery.get(0)).endsWith("N")) {
                        mImageLoader.loadFileSquare((String) delivery.get(0), size, (SimpleDraweeView) delivery.get(1), 50, Integer.parseInt(delivery.get(4).toString()), -1, null, true);
                    }
                }
            }
            break;
        }
        return true;
    }

    /**
     * Adds up file lengths recursively and converts bytes to megabytes. For example, 3,145,728
     * bytes gives 3.0. Any exception makes it return -1.
     */
    public static float sizeInMb(File dir) {
        try {
            float isizeInMb = 0;

            if (dir.isDirectory()) {
                File[] subFiles = dir.listFiles();
                for (File file : subFiles)
                    if (file.isFile()) isizeInMb += file.length();
                    else isizeInMb += sizeInMb(file);
            } else if (dir.isFile()) isizeInMb += dir.length();

            return isizeInMb / 1024 / 1024;
        } catch (Exception ignored) {
        }
        return -1;
    }

    // ====================================================================
    // 🔹 Carregamento direto de imagens
    // ====================================================================

    private void loadAndDeliver(ArtworkType tipo, String albumId, String artistId,
                                ImageView imgView, String videoArtPath, String albumArtPath,
                                String tagviewKey, int placeholderResId) {
        // Runs on the background thread for message 3. The shutdown flag is checked between the
        // slow steps. The result list holds path or "", view, artistId, tagviewKey and
        // placeholderResId as text, and message 4 reads it in that order.
        if (IsOnExitCaled) return;

        if (DebugLog) Log.i("infonow", " 1 - getimage " + ScreenPrefix);

        // 1. Procura imagem já salva em disco (ALB_HD_ / ART_HD_ / cache EX)
        File file = findExistingFile(tipo, albumId, artistId, videoArtPath, albumArtPath);
        if (IsOnExitCaled) return;

        // 2. Se não achou, extrai art embutida na tag do áudio
        if (file == null && (videoArtPath == null || videoArtPath.equals(""))) {
            // The instance lock on extractEmbeddedArt means only one extraction per loader runs at
            // a time.
            file = extractEmbeddedArt(tipo, albumId, artistId);
        }
        if (IsOnExitCaled) return;
        if (DebugLog) Log.i("infonow", " 5 - image ok " + ScreenPrefix);

        if (file == null) {
            // With no artwork, saveArtwork writes or reuses the empty N marker. A later
            // findExistingFile returns that marker instead of extracting again. It returns null if
            // the write fails.
            file = saveArtwork(tipo, albumId, artistId, null);
        }

        ArrayList list = new ArrayList();
        if (file == null)
            list.add("");
        else
            list.add(file.getPath());

        list.add(imgView);
        list.add(artistId);
        list.add(tagviewKey);
        list.add(String.valueOf(placeholderResId));

        // The list is posted to the main handler, where message 4 checks whether the view is stale
        // and then displays the image.
        Message.obtain(mMainHandler, 4, list).sendToTarget();
    }

    /**
     * Prefers ALP_HD_ plus the hash of folderName, with null treated as empty, then the ART entry
     * stored for folderPath in the database. Returns null when neither is found or on error.
     */
    public static String findAlbumArtFromDatabase(final Context contv, String folderName, final String folderPath, MusicDatabase database) {
        try {
            String name = folderName;
            if (name == null) name = "";
            File file = new File(contv.getExternalFilesDir(null), "ALP_HD_" + name.hashCode());
            if (file.exists()) return file.getPath();

            // The database entry is looked up by folder path. Its ART value is returned as stored,
            // so it may itself be null.
            HashMap albumData = database.getAlbumData(folderPath);
            if (albumData != null && albumData.size() > 0)
                return (String) albumData.get("ART");

        } catch (Exception e) {
            logError(true, e, contv);
        } finally {
        }
        return null;
    }

    /**
     * Precisa picks a single lookup: 1 is the song HD image, 2 the album HD image and 3 the
     * tag-art cache. Any other value returns null, as does any failure.
     */
    private static File findCachedFile(int Precisa, final Context contv, String Caminho, String albumId, boolean isVideo) {
        try {
            // A. Arquivo HD dedicado da música
            if (Precisa == 1) {
                // A missing path means no song HD image, and the other lookups are not tried.
                if (Caminho == null || Caminho.equals("")) return null;
                File file = new File(contv.getExternalFilesDir(null), "MST_HD_" + Caminho.hashCode());
                if (file.exists()) return file;
            }

            // B. Arte HD do álbum em cache
            if (Precisa == 2) {
                // A missing album id maps to NO_MEDIA, and videos use a v-prefixed name, so
                // ALB_HD_v12 and ALB_HD_12 are separate files.
                if (albumId == null || albumId.equals("") || albumId.equals("0")) albumId = "NO_MEDIA";
                if (isVideo) albumId = "v" + albumId;
                File file = new File(contv.getExternalFilesDir(null), "ALB_HD_" + albumId);
                if (file.exists()) return file;

                // The folder of the media path is used both as the key for the database lookup
                // and, through its name, for the ALP_HD_ file.
                String caminho = findAlbumArtFromDatabase(contv, PathUtils.getFolderName(PathUtils.getFolderPath(Caminho)), PathUtils.getFolderPath(Caminho), MusicDatabase.getInstance(contv));
                if (caminho != null) file = new File(caminho);
                // When the database returns nothing, file still points at the missing ALB_HD_
                // file, so the test fails and the method returns null.
                if (file.exists() && file.getName() != null && file.getName().startsWith("ALP_HD_"))
                    return file;
            }

            // C. Cache da imagem extraída da tag
            if (Precisa == 3) {
                try {
                    // The M file holds image bytes extracted from the tag for this path, and the
                    // MN file is the empty marker for a path with no embedded art.
                    File file = new File(contv.getExternalFilesDir(null), Integer.toString(Caminho.hashCode()) + "M");
                    if (file.exists()) return file;
                } catch (Exception ignored) {
                }

                File file = new File(contv.getExternalFilesDir(null), Integer.toString(Caminho.hashCode()) + "MN");
                // For a video this returns the album HD image or the MN name even when neither
                // exists, so the caller can receive a File that is absent on disk.
                if (file.exists() || isVideo) {
                    // Tenta procurar o HD dedicado do álbum antes de devolver a versão N
                    File albumHdFile = findCachedFile(2, contv, Caminho, albumId, isVideo);
                    if (albumHdFile != null && albumHdFile.exists()) return albumHdFile;
                    return file;
                }
            }
        } catch (Exception e) {
            // Before logging, the path and album id are attached to the crash report as custom
            // keys.
            FirebaseCrashlytics.getInstance().setCustomKey("CaminhoFile", Caminho);
            FirebaseCrashlytics.getInstance().setCustomKey("AlbumID", albumId);

            logError(true, e, contv);
        } finally {
        }
        return null;
    }

    // ====================================================================
    // 🔹 Métodos internos de carregamento
    // ====================================================================

    private File resolveImageFile(final Context contv, String Caminho, Boolean MostrarImagensSmall, String albumId, Boolean extrairImagensMP3, String musicId) {
        // Runs on the background thread for message 1. The order is the song HD image, then the
        // tag cache, then, except for videos, extraction from the tag. Returns null when
        // nothing is found or when shutdown has begun.
        if (Caminho == null) Caminho = "";
        File imageFile = null;
        boolean isVideo = false;

        // Example: musicId v42 marks a video, while 42 or a null or empty id marks audio.
        if (musicId != null && !musicId.equals("") && musicId.startsWith("v")) isVideo = true;

        // A. Tenta ler o arquivo dedicado baseado no caminho
        imageFile = findCachedFile(1, contv, Caminho, albumId, isVideo);
        // A song HD image always wins over the tag-art cache.
        if (imageFile != null) return imageFile;

        // B. Tenta ler do cache genérico
        imageFile = findCachedFile(3, contv, Caminho, albumId, isVideo);
        if (imageFile != null) return imageFile;
        // For a video, case 3 of findCachedFile already returns a File whenever it reaches the MN
        // branch, so this return covers only lookups that failed with an error.
        if (isVideo) {// Vídeo não extrai da tag
            return null;
        }

        if (IsOnExitCaled) return null;
        // Depois de verificar o cache, extrai a imagem da tag do áudio
        if (extrairImagensMP3) {
            if (DebugLog)
                Log.i("infonow", "1 - Goingo to extract audio " + ScreenPrefix + " " + mThreadSearch.getThreadId());
            // The handler is passed in because the called method is static. The call blocks this
            // thread for up to 3200 ms while the tag is read.
            HashMap MapaExtras = extractArtworkToCache(contv, Caminho, albumId, ScreenPrefix, mHandlerBackGroundForImagemFallBack);
            // A null map means the fallback handler was null. That case is logged unless shutdown
            // is already under way.
            if (MapaExtras == null && !IsOnExitCaled) {
                FirebaseCrashlytics.getInstance().setCustomKey("handleNull", (mHandlerBackGroundForImagemFallBack == null));
                FirebaseCrashlytics.getInstance().setCustomKey("ScreenPrefix", ScreenPrefix);
                FirebaseCrashlytics.getInstance().setCustomKey("IsOnExitCaled", IsOnExitCaled);
                logError(true, new Exception("My: Null result, see notes"), contv);
            }
            if (!IsOnExitCaled && MapaExtras != null) {
                // The lookup works on a shallow copy of the returned map.
                HashMap<ResultKey, Object> MapaCache = (HashMap<ResultKey, Object>) MapaExtras.clone();
                if (IsOnExitCaled) {
                    return null;
                } else {
                    // A timed-out or failed read may leave mThreadSearch busy, so both the thread
                    // and its handler are replaced before the next extraction.
                    if ((boolean) MapaCache.get(ResultKey.RestartHandle)) {
                        restartThreads(true);
                    }
                    imageFile = (File) MapaCache.get(ResultKey.File);
                }
            }
        }

        return imageFile;
    }

    /**
     * Lookup order is the HD file, then, only when videoArtPath is empty, the path in albumArtPath
     * for albums, the extracted EX cache, and finally the empty N marker. Null means extraction is
     * needed.
     */
    private File findExistingFile(ArtworkType tipo, String albumId, String artistId, String videoArtPath, String albumArtPath) {
        // For artists only the HD check is wrapped in a try. For albums an exception here
        // propagates to loadAndDeliver.
        if (tipo.equals(ArtworkType.imgArtista)) {
            try {
                File file = new File(context.getExternalFilesDir(null), "ART_HD_" + artistId);
                if (file.exists()) return file;
            } catch (Exception e) {
                logError(true, e, context);
            }
        } else {
            // The album HD name also uses artistId, which in this path carries the album id.
            File file = new File(context.getExternalFilesDir(null), "ALB_HD_" + artistId);
            if (file.exists()) return file;
        }

        // A non-empty videoArtPath ends the search after the HD file, and loadAndDeliver then skips
        // tag extraction as well.
        if (videoArtPath != null && !videoArtPath.equals("")) return null;

        if (tipo.equals(ArtworkType.imgAlbum)) {
            File file = new File(albumArtPath);
            if (file.exists()) return file;
        }

        // Example: album id 12 gives combinedId ALB_EX12, and the file name is that string's
        // hashCode in decimal, with N added for the marker.
        String combinedId = tipo.equals(ArtworkType.imgAlbum) ? "ALB_EX" + artistId : "ART_EX" + artistId;
        File file = new File(context.getExternalFilesDir(null), Integer.toString(combinedId.hashCode()));

        if (file.exists()) {
            return file;
        }

        file = new File(context.getExternalFilesDir(null), Integer.toString(combinedId.hashCode()) + "N");
        if (file.exists()) {
            // The limit is 96 hours, or 345,600,000 ms. A marker 100 hours old returns null, so
            // extraction runs again. saveArtwork then returns the existing marker without
            // rewriting it, so its age is not reset.
            if (System.currentTimeMillis() - file.lastModified() > 96L * 60 * 60 * 1000) {
                return null;
            }
            else
                return file;
        }

        return null;
    }

    /**
     * Queries the audio files of the album or artist and returns the first embedded artwork, saved
     * through saveArtwork. It returns null when no file carries artwork or when shutdown is under
     * way.
     */
    private synchronized File extractEmbeddedArt(ArtworkType tipo, String albumId, String artistId) {
        Cursor cursor = null;
        String Resultado = "";
        File finalImageFile = null;

        if (tipo.equals(ArtworkType.imgArtista)) {
            final String[] colunas = {MediaStore.Audio.Media.DATA};
            final String[] selectionArgs = {artistId};
            try {
                // artistId is the value matched in both branches, and the rows are sorted by file
                // path, so the lowest path with art wins.
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, colunas, MediaStore.Audio.Media.ARTIST_ID + " = ?", selectionArgs, MediaStore.Audio.Media.DATA);
            } catch (Exception e) {
                cursor = null;
            }
        } else {
            final String[] colunas = {MediaStore.Audio.Media.DATA};
            final String[] selectionArgs = {artistId};
            try {
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, colunas, MediaStore.Audio.Media.ALBUM_ID + " = ?", selectionArgs, MediaStore.Audio.Media.DATA);
            } catch (Exception e) {
                cursor = null;
            }
        }

        if (cursor != null) {
            int i = 0;
            // Rows run from 0 to count - 1. An empty count skips the loop, and the cursor is still
            // closed below.
            while (i <= cursor.getCount() - 1) {
                try {
                    cursor.moveToPosition(i);
                    Resultado = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    if (Resultado == null || Resultado.equals("")) {
                        i++;
                        continue;
                    }
                    // A content URI is reduced to its path component, and the case is logged.
                    if (Resultado.startsWith("content://")) {
                        Resultado = Uri.parse(Resultado).getPath();
                        FirebaseCrashlytics.getInstance().setCustomKey("path", Resultado);
                        logError(true, new Exception("content on artist"), context);
                    }
                    if (DebugLog) Log.i("infonow", " 2 - loadinfile " + ScreenPrefix);

                    if (IsOnExitCaled) {
                        cursor.close();
                        return null;
                    }

                    // The AsyncTask runs on the fallback handler's thread, not on the AsyncTask
                    // pool. get blocks this background thread for at most 1200 ms for each file.
                    AudioFile f = new AsyncTask<String, AudioFile, AudioFile>() {
                        protected AudioFile readTag(String... args) {
                            try {
                                return AudioFileIO.read(new File(args[0]));
                            } catch (OutOfMemoryError | Exception ignored) {
                            }
                            return null;
                        }

                        @Override
                        protected AudioFile doInBackground(String... args) {
                            return readTag(args);

                        }
                    }.executeOnExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // If the fallback handler is missing, it is rebuilt once, and rebuilt
                            // again after logging if it is still null, before the task is posted.
                            if (mHandlerBackGroundForImagemFallBack == null) {
                                restartThreads(true);
                                if (mHandlerBackGroundForImagemFallBack == null) {
                                    FirebaseCrashlytics.getInstance().setCustomKey("IsOnExitCaled", String.valueOf(IsOnExitCaled));
                                    logError(true, new Exception("Null mHandlerBackGroundForImagem"), context);
                                    restartThreads(true);
                                }
                            }

                            if (command == null) logError(true, new Exception("Null command"), context);

                            mHandlerBackGroundForImagemFallBack.post(command);
                        }
                    }, Resultado)
                            .get(1200, TimeUnit.MILLISECONDS);


                    if (DebugLog) Log.i("infonow", " 4 - sucesso " + ScreenPrefix);

                    Tag tag = null;

                    if (f != null) tag = f.getTag();

                    if (tag != null) {
                        Artwork artwork = tag.getFirstArtwork();
                        if (artwork != null) {
                            finalImageFile = saveArtwork(tipo, albumId, artistId, artwork);
                            // The loop stops at the first artwork, so the skipped i++ does no
                            // harm, and the cursor is closed after the loop.
                            break;
                        }
                    }

                } catch (OutOfMemoryError | Exception e) {
                    // The exception is matched by its exact class name, so subclasses take the
                    // other branch. A timeout or failure replaces the reading thread, and the loop
                    // moves on to the next row.
                    if (e.getClass().getName().equals(InterruptedException.class.getName()) || e.getClass().getName().equals(TimeoutException.class.getName()) || e.getClass().getName().equals(ExecutionException.class.getName()))
                    {
                        if (DebugLog) Log.i("infonow", " 3 - error " + ScreenPrefix);
                        restartThreads(true);
                    } else {
                        if (app.dialogs.AppUtils.isReportableError(e)) {
                            FirebaseCrashlytics.getInstance().setCustomKey("path", Resultado);
                            logError(true, e, context);
                        }
                    }
                } finally {
                }
                i++;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return finalImageFile;
    }

    /**
     * Writes the artwork bytes to the EX file, or an empty N marker when artwork or its bytes are
     * missing. It returns the file, or null when writing fails.
     */
    private File saveArtwork(ArtworkType tipo, String albumId, String artistId, Artwork artwork) {
        byte[] byteImage = null;
        String combinedId = tipo.equals(ArtworkType.imgAlbum) ? "ALB_EX" + artistId : "ART_EX" + artistId;
        if (artwork != null) {
            try {
                byteImage = artwork.getBinaryData();
            } catch (Exception e) {
                logError(true, e, context);
            }
        }

        FileOutputStream out = null;

        try {
            File finalImageFile = null;
            if (byteImage != null) {
                finalImageFile = new File(context.getExternalFilesDir(null), Integer.toString(combinedId.hashCode()));
            } else {
                byteImage = new byte[]{};
                finalImageFile = new File(context.getExternalFilesDir(null), Integer.toString(combinedId.hashCode()) + "N");
            }
            // An existing file is returned unchanged, so an old marker or image is never
            // overwritten here.
            if (finalImageFile.exists()) {
                return finalImageFile;
            }

            out = new FileOutputStream(finalImageFile);
            out.write(byteImage);
            out.flush();

            return finalImageFile;

        } catch (Exception e) {
            // Falta de espaço em disco não é reportada
            if (app.dialogs.AppUtils.isReportableError(e)) if (!e.getMessage().contains("No space left on device"))
                logError(true, e, context);
        } finally {
            try {
                // out is still null after the early return, so close throws and the exception is
                // ignored.
                out.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Holds the class lock, so extraction through this path runs one at a time across all
     * instances. The returned map always holds both ResultKey entries, and the method returns null
     * only when the handler is missing.
     */
    private static synchronized HashMap extractArtworkToCache(final Context context, String Caminho, String albumId, String ScreenPrefix, Handler mHandlerBackGroundForImagemFallBack) {
        HashMap MapaCache = new HashMap();
        MapaCache.put(ResultKey.RestartHandle, false);
        MapaCache.put(ResultKey.File, null);

        // The cache is checked again inside the lock, because another caller may have written the
        // file while this one waited.
        File imageFile = findCachedFile(3, context, Caminho, albumId, false);
        if (imageFile != null) {
            MapaCache.put(ResultKey.File, imageFile);
            return MapaCache;
        }

        // Verifica se handler está válido
        if (mHandlerBackGroundForImagemFallBack == null) {
            return null;
        }
        byte[] byteImage = null;
        try {
            if (Caminho != null && Caminho.startsWith("content://")) {
                Caminho = Uri.parse(Caminho).getPath();
                FirebaseCrashlytics.getInstance().setCustomKey("path", Caminho);
                logError(true, new Exception("content on ImageCache"), context);
            }

            // The same handler-posting executor is used as in extractEmbeddedArt, but with a 3200
            // ms limit.
            AudioFile f = new AsyncTask<String, AudioFile, AudioFile>() {
                protected AudioFile readTag(String... args) {
                    try {
                        return AudioFileIO.read(new File(args[0]));
                    } catch (OutOfMemoryError | Exception ignored) {}
                    return null;
                }

                @Override
                protected AudioFile doInBackground(String... args) {
                    return readTag(args);
                }
            }.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    if (command == null) {
                        logError(true, new Exception("Null command"), context);
                    }
                    mHandlerBackGroundForImagemFallBack.post(command);
                }
            }, Caminho)
                    .get(3200, TimeUnit.MILLISECONDS);

            if (DebugLog) {
                Log.i("infonow", "3-use tag" + ScreenPrefix);
            }
            Tag tag = f != null ? f.getTag() : null;
            if (tag != null) {
                Artwork artwork = tag.getFirstArtwork();
                if (artwork != null) {
                    byteImage = artwork.getBinaryData();
                }
            }

        } catch (OutOfMemoryError | Exception e) {
            if (DebugLog) {
                Log.i("infonow", "4-some error " + ScreenPrefix + " " + e.getMessage());
            }
            // Timeouts, interruptions and failures inside the task ask the caller to restart the
            // reading thread. Only ExecutionException is also logged, together with the size of
            // the file.
            if (e.getClass().getName().equals(InterruptedException.class.getName()) || e.getClass().getName().equals(TimeoutException.class.getName()) || e.getClass().getName().equals(ExecutionException.class.getName())) {
                {
                    MapaCache.put(ResultKey.RestartHandle, true);
                }
                if (Caminho != null) {
                    try {
                        File file = new File(Caminho);
                        if (file.exists()) {
                            FirebaseCrashlytics.getInstance().setCustomKey("sizeFile", String.valueOf(file.length() / 1024) + "KB");
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (!e.getClass().getName().equals(TimeoutException.class.getName())) if (!e.getClass().getName().equals(InterruptedException.class.getName())) logError(true, e, context);
            } else {
                if (app.dialogs.AppUtils.isReportableError(e)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("path", Caminho);
                    FirebaseCrashlytics.getInstance().setCustomKey("ScreenPrefix", ScreenPrefix);
                    logError(true, e, context);
                }
            }
        }

        FileOutputStream out = null;
        File finalImageFile = null;
        try {
            // A timeout or any read error leaves byteImage null, so the MN marker is written for
            // this path.
            if (byteImage != null) {
                finalImageFile = new File(context.getExternalFilesDir(null), Integer.toString(Caminho.hashCode()) + "M");
            } else {
                byteImage = new byte[]{};
                finalImageFile = new File(context.getExternalFilesDir(null), Integer.toString(Caminho.hashCode()) + "MN");
            }
            out = new FileOutputStream(finalImageFile);
            out.write(byteImage);
            out.flush();
            // When there is no tag art, an existing album HD image is returned in place of the
            // marker, but the marker stays on disk.
            if (finalImageFile.getName().endsWith("MN")) {
                File albumHdFile = findCachedFile(2, context, Caminho, albumId, false);
                if (albumHdFile != null && albumHdFile.exists()) {
                    finalImageFile = albumHdFile;
                    MapaCache.put(ResultKey.File, finalImageFile);
                } else {
                    MapaCache.put(ResultKey.File, finalImageFile);
                }
            } else MapaCache.put(ResultKey.File, finalImageFile);

            return MapaCache;
        } catch (Exception e) {
            // Running out of space is reported only when the cache directory already holds more
            // than 20 MB.
            if (app.dialogs.AppUtils.isReportableError(e) && e.getMessage().contains("No space left on device") && finalImageFile != null) {
                File file = finalImageFile.getParentFile();
                float systemApp = sizeInMb(file);
                if (systemApp > 20) {
                    FirebaseCrashlytics.getInstance().setCustomKey("spaceUseByApp", String.valueOf(systemApp) + " MB");
                    logError(true, e, context);
                }
            }
            MapaCache.put(ResultKey.File, null);
            return MapaCache;
        } finally {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Recreates the search thread and its handler after shutdown or after a failed rebuild left
     * either of them null. It does not touch the main background thread.
     */
    private void ensureThreads() {
        synchronized (threadLock) {
            if (mThreadSearch == null || mHandlerBackGroundForImagemFallBack == null ||
                    mThreadSearch == null) {
                restartThreads(true);
            }
        }
    }

    // ====================================================================
    // 🔹 Cleanup / Cancelamento
    // ====================================================================

    public void shutdown() {
        // The flag is set first, so background work that is under way bails out at its next check.
        IsOnExitCaled = true;
        try {
            if (mBackGroundForImagem != null) {
                mBackGroundForImagem.interrupt();
                mBackGroundForImagem.quit();
                mBackGroundForImagem.getLooper().quit();
                mBackGroundForImagem = null;
            }
        } catch (Exception ignored) {
            mBackGroundForImagem = null;
        }
        try {

            if (mHandlerBackGroundForImagem != null) {
                mHandlerBackGroundForImagem.removeCallbacksAndMessages(null);
                mHandlerBackGroundForImagem.getLooper().quit();
                mHandlerBackGroundForImagem = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (mMainHandler != null) {
                // Pending deliveries are removed, so queued results produce no callback after
                // shutdown. Its looper is the main one, which is never quit.
                mMainHandler.removeCallbacksAndMessages(null);
                mMainHandler = null;
            }
        } catch (Exception ignored) {
        }

        // Passing false tears down the search thread without starting a new one.
        restartThreads(false);
    }

    /**
     * Called on the main thread from message 2, once for each result that is still current.
     */
    public interface ArtworkListener {
        void onArtworkReady(String path, String key, SimpleDraweeView view, int requestId);
    }

    /**
     * Keys of the map returned by extractArtworkToCache: the file to show, and whether the reading
     * thread must be restarted.
     */
    private enum ResultKey {RestartHandle, File}

    /**
     * Deletes the folder-based ALP_HD_ image, then deletes the database's ART file if its name
     * starts with ALP_HD_. A missing entry, a short name or any other error is ignored.
     */
    public void deleteCachedAlbumArt(String id, String albumID, MusicDatabase db) {
        File file = new File(this.context.getExternalFilesDir(null), "ALP_HD_" + id.hashCode());
        if (file.exists()) file.delete();
        try {
            HashMap albumData = db.getAlbumData(albumID);
            File art = new File((String) albumData.get("ART"));
            // A name shorter than seven characters throws here, and the catch ignores it.
            String prefix = art.getName().substring(0, 7);
            if (prefix.equals("ALP_HD_") && art.exists()) {
                art.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks the HD image first, then the given url path, then the EX cache, which videos (id
     * starting with v) skip. The empty N marker is never returned.
     */
    public String findAlbumArt(String id, String url) {
        if (id == null || id.equals("")) return null;
        try {
            Boolean isVideo = false;
            if (id.startsWith("v")) isVideo = true;
            File file = new File(this.context.getExternalFilesDir(null), "ALB_HD_" + id);
            if (file.exists()) return file.getPath();
            else {
                if (url == null || url.equals("")) {
                } else {
                    file = new File(url);
                    if (file.exists()) {
                        return file.getPath();
                    }
                }

                // Videos never use the EX cache, so a video without an HD image or an existing url
                // path returns null.
                if (isVideo) return null;

                String combinedId = "ALB_EX" + id;
                file = new File(this.context.getExternalFilesDir(null), Integer.toString(combinedId.hashCode()));

                if (file.exists()) {
                    return file.getPath();
                }

            }
        } catch (Exception e) {
            logError(true, e, context);
        } finally {
        }
        return null;
    }

    /**
     * Checks ART_HD_ plus id first. For ids that do not start with v, it then checks the ART_EX
     * hash file and finally a file named by the hash of artistID. It returns null when none exists
     * or on error.
     */
    public String findArtistArt(String id, String artistID, String url) {
        if (artistID == null) artistID = "";

        boolean isVideo = false;
        if (id != null && id.startsWith("v")) isVideo = true;

        try {

            File file = new File(this.context.getExternalFilesDir(null), "ART_HD_" + id);
            if (file.exists()) return file.getPath();
            else {
                String combinedId = "ART_EX" + id;
                if (!isVideo) {
                    file = new File(this.context.getExternalFilesDir(null), Integer.toString(combinedId.hashCode()));

                    if (file.exists()) {
                        return file.getPath();
                    }

                    file = new File(this.context.getExternalFilesDir(null), Integer.toString(artistID.hashCode()));

                    if (file.exists()) {
                        return file.getPath();
                    }
                }
            }
        } catch (Exception e) {
            logError(true, e, context);
        } finally {
        }

        return null;
    }

    /**
     * Request ASSÍNCRONO.
     * Delega toda a verificação de disco para a BackGroundForImage via Handler.
     * O resultado é entregue pela interface ArtworkListener.
     */
    public void requestImage(String mediaPath, Boolean mostrarImagensSmall, String albumId,
                             String musicId, SimpleDraweeView view, int requestId) {
        // This makes sure the search thread exists before any extraction is queued.
        ensureThreads();

        // A request without a view cancels every queued background message, those sent by
        // loadImageAsync included.
        if (view == null) mHandlerBackGroundForImagem.removeCallbacksAndMessages(null);
        List request = new ArrayList();
        request.add(mediaPath);
        request.add(mostrarImagensSmall);
        request.add(albumId);
        request.add(musicId);
        if (view == null) request.add("nenhum");
        else {
            request.add(view);
            // The requestId is recorded before the message is sent, so messages 1 and 2 can tell
            // whether this view has since been reused.
            synchronized (latestRequestIds) {
                latestRequestIds.put(view, requestId);
            }
        }
        request.add(requestId);
        Message.obtain(mHandlerBackGroundForImagem, 1, request).sendToTarget();
    }

    /**
     * Names files with the ALP_HD_ prefix, which the database lookups accept as album art and
     * which the stale-file sweep keeps.
     */
    public String newCachePath() {
        return this.context.getExternalFilesDir(null) + "/ALP_HD_" + System.currentTimeMillis();
    }

    /**
     * Builds the background thread with its handler, the main-thread handler and the search
     * thread, all ready before the first request.
     */
    public ArtworkLoader(final Context context, String prefix, ArtworkListener callback) {
        this.context = context;
        latestRequestIds = new HashMap();
        this.mImageLoader = ImageLoader.getInstance(context);
        this.callback = callback;
        if (prefix == null) prefix = "noset";
        // Example: prefix Albums becomes Album, and a null prefix becomes noset.
        if (prefix.length() > 5) {
            prefix = prefix.substring(0, 5);
        }
        ScreenPrefix = prefix;

        mBackGroundForImagem = new HandlerThread("BkThreadImc" + ScreenPrefix);
        mBackGroundForImagem.setPriority(Thread.MIN_PRIORITY);
        mBackGroundForImagem.start();
        // Both handlers use this object as their callback, so handleMessage tells the stages apart
        // by the what code alone.
        mHandlerBackGroundForImagem = new Handler(mBackGroundForImagem.getLooper(), this);

        mMainHandler = new Handler(context.getMainLooper(), this);
        // Creates the search thread and the fallback handler that the tag reads need.
        restartThreads(true);

    }

    /**
     * Queues a lookup for an album or artist image that goes straight into img. Null strings
     * become empty strings, so the toString calls in message 3 do not fail.
     */
    public void loadImageAsync(ArtworkType tipo, SimpleDraweeView img, String albumId,
                               String artistId, String videoArtPath, String albumArtPath, String tagviewKey, int placeholderResId) {

        ensureThreads();
        ArrayList list = new ArrayList();
        if (albumId == null) albumId = "";
        list.add(albumId);

        if (artistId == null) artistId = "";
        list.add(artistId);
        list.add(img);
        if (videoArtPath == null) videoArtPath = "";
        list.add(videoArtPath);
        list.add(tipo);
        if (albumArtPath == null) albumArtPath = "";
        list.add(albumArtPath);
        if (tagviewKey == null) tagviewKey = "";
        list.add(tagviewKey);
        // The resource id is passed as text, and messages 3 and 4 parse it back with
        // Integer.parseInt.
        list.add(String.valueOf(placeholderResId));
        synchronized (mMapaImagensForSetImageOnViewAsync) {
            // The latest artistId is recorded for the view before the message is sent, so earlier
            // queued requests for the same view are dropped.
            mMapaImagensForSetImageOnViewAsync.put(img, artistId);
        }

        // The background handler is rebuilt if a shutdown has cleared it. This uses
        // mBackGroundForImagem, which must still exist.
        if (mHandlerBackGroundForImagem == null)
            mHandlerBackGroundForImagem = new Handler(mBackGroundForImagem.getLooper(), this);
        Message.obtain(mHandlerBackGroundForImagem, 3, list).sendToTarget();
    }

}
