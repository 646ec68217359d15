/*
 * Rescans the device's media by comparing paths known to the MediaStore with media files found by
 * walking storage directories, then handing the chosen paths to MediaScannerConnection. A call to
 * scan records state, shows optional UI and posts a message to a new low-priority HandlerThread,
 * whose callback calls runScan; runScan runs an AsyncTask on a separate thread and blocks for up
 * to scanTimeoutMinutes. Rebuild modes rescan the union of both sources, while update modes rescan
 * only paths present in just one of them. The static isScanning flag refuses overlapping runs, and
 * finishScan, on the UI thread, clears it, hides the progress bar and notifies the callback.
 */
package mediascan;

import app.billing.AppPreferences;

import app.dialogs.ArtworkLoader;

import app.helpers.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.FileUtils;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

// Singleton de scanner de mídia: orquestra a atualização completa/parcial da biblioteca.
public class MediaLibraryScanner {

    /**
     * Rebuild modes resend every known path and Update modes only the paths that differ between
     * sources. The Show variants register scanCompletedListener and wait for it, while the Silence
     * variants pass no listener and set silent, so the scan ends as soon as the paths are handed
     * over.
     */
    public enum ScanMode {
        RebuildAndShow, UpdateAndShow, SilenceUpdate, SilenceRebuild
    }

    // Extensões usadas como filtro de mídia durante o scan.
    static String[] mediaExtensions = new String[]{".MP3", ".3GP", ".MP4", ".WMA", ".M4A", ".AAC", ".MKV", ".FLAC", ".WAV", ".OGG", 
            ".TS", ".WEBM", ".IMY", ".OTA", ".RTTTL", ".RTX", ".MID", ".XMF", ".MXMF"};
    /**
     * Minutes runScan waits for the task; startScan also treats a set flag older than this plus
     * five minutes as stale. Example: 15 gives (15 + 5) * 60 * 1000 = 1,200,000 ms, a 20-minute
     * limit.
     */
    private static int scanTimeoutMinutes = 15;
    /**
     * Static and shared by every caller; set by startScan and runScan, cleared by finishScan, by
     * scan when it fails, or by the stale-flag check in startScan, and read by reportError.
     */
    public static boolean isScanning;
    
    /**
     * Set only by scan when no scan is flagged, so a call made during a run does not push back the
     * stale-flag limit or change the elapsed time reportError sends.
     */
    private long scanStartTime; // Usado para medir o tempo de execução do scan

    /**
     * Held weakly so the scanner singleton does not keep the activity or the callback alive; get()
     * can return null once they are collected.
     */
    private WeakReference activityRef;
    private WeakReference listenerRef;
    /**
     * silent is set by scan from the mode and suppresses the success snackbar in finishScan.
     */
    private boolean debug = false, skipCallback = false, silent = false;
    /**
     * Number of paths handed to the media scanner, -1 until a scan reaches that step; sent to
     * Crashlytics by reportError.
     */
    private long itemCount = -1;
    /**
     * Name of the current step in runScan, sent with error reports to show where a scan stopped.
     */
    private String stage = "";
    /**
     * Last path, in case-insensitive sorted order, of the set handed to the scanner;
     * scanCompletedListener ends the scan when the scanner reports this exact path.
     */
    private String lastFile;
    private int dialogId;
    private String scanOperation;
    private ProgressBar progressBar;
    private static MediaLibraryScanner instance;
    /**
     * Static handler and thread for the current scan; startScan replaces them and stopScanThread
     * quits and nulls them.
     */
    private static Handler scanHandler;
    private static HandlerThread scanThread;
    private AsyncTask scanTask;
    /**
     * Storage-only paths of an update scan, saved as the last-scan set once lastFile completes;
     * runScan resets it to null, so rebuild scans save nothing.
     */
    private ArrayList pendingFiles = null;

    private MediaLibraryScanner() {

    }

    /**
     * Called on the UI thread from finishScan once a scan ends, as long as the listener is still
     * reachable.
     */
    public interface ScanCallback {
        void onScanFinished();
    }

    /**
     * Attaches scan context (item count, stage, elapsed ms, mode name and the flag) as Crashlytics
     * keys before logging, and does nothing when no scan is flagged. If getting the activity
     * context throws, the error is logged with a null context instead.
     */
    private void reportError(Exception e) {
        if (!isScanning) return;
        FirebaseCrashlytics.getInstance().setCustomKey("qtdeItens", String.valueOf(itemCount));
        FirebaseCrashlytics.getInstance().setCustomKey("EtapaStatistica", String.valueOf(stage));
        FirebaseCrashlytics.getInstance().setCustomKey("tempo ms", String.valueOf(System.currentTimeMillis() - scanStartTime));
        FirebaseCrashlytics.getInstance().setCustomKey("operation", scanOperation);
        FirebaseCrashlytics.getInstance().setCustomKey("mIsScanRunning", String.valueOf(isScanning));

        try {
            AppUtils.logError(true, e, (Context) activityRef.get());
        } catch (Exception err) {
            AppUtils.logError(true, e, null);
        }
    }

    /**
     * Case-insensitive suffix test against the same extensions listed in mediaExtensions; a null
     * name returns false. Example: "song.Mp3" uppercases to "SONG.MP3" and matches ".MP3".
     */
    private boolean isMediaFile(String file) {
        return (file != null && (file.toUpperCase().endsWith(".MP3")
                || file.toUpperCase().endsWith(".3GP")
                || file.toUpperCase().endsWith(".MP4")
                || file.toUpperCase().endsWith(".WMA") //Windows Media Audio
                || file.toUpperCase().endsWith(".M4A")
                || file.toUpperCase().endsWith(".AAC")
                || file.toUpperCase().endsWith(".FLAC")
                || file.toUpperCase().endsWith(".MKV")
                || file.toUpperCase().endsWith(".WAV")
                || file.toUpperCase().endsWith(".OGG")
                || file.toUpperCase().endsWith(".TS")
                || file.toUpperCase().endsWith(".WEBM")
                || file.toUpperCase().endsWith(".IMY")
                || file.toUpperCase().endsWith(".OTA")
                || file.toUpperCase().endsWith(".RTTTL")
                || file.toUpperCase().endsWith(".RTX")
                || file.toUpperCase().endsWith(".MID")
                || file.toUpperCase().endsWith(".XMF")
                || file.toUpperCase().endsWith(".MXMF"))
        );
    }

    /**
     * Recursively collects media file paths under a directory. Hidden directories (name starting
     * with a dot) and directories holding a .nomedia file are skipped with their whole subtree.
     * Any error in one call, including OutOfMemoryError or StackOverflowError from deep nesting,
     * is logged and gives an empty list for that directory, so the parent's loop goes on with its
     * other entries.
     */
    private ArrayList findMediaFiles(String directoryName) {
        try {
            File directory = new File(directoryName);
            boolean noMedia = new File(directory, ".nomedia").exists();
            if (directory.exists() && directory.isDirectory() && !directory.getName().startsWith(".") && !noMedia) {
                if (debug) {
                    Log.i("MediaLibraryScanner", directoryName);
                }
                ArrayList musics = new ArrayList();
                File[] list = directory.listFiles();

                // An unreadable directory gives null from listFiles and, like an empty one, falls
                // through to the empty result.
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        if (list[i] != null) {
                            if (list[i].isDirectory()) {
                                musics.addAll(findMediaFiles(list[i].getPath()));
                            } else if (isMediaFile(list[i].getPath())) {
                                musics.add(list[i].getPath());
                                if (debug) {
                                    Log.i("MediaLibraryScanner", list[i].getPath());
                                }
                            }
                        }
                    }
                    return musics;
                }
            }
        } catch (Exception | OutOfMemoryError | StackOverflowError e) {
            try {
                AppUtils.logError(true, e, (Context) activityRef.get());
            } catch (Exception err) {
                AppUtils.logError(true, e, null);
            }
        }
        return new ArrayList();
    }

    /**
     * Claims the scan flag and hands the work to a fresh background HandlerThread. A set flag is
     * first cleared when scanStartTime is more than scanTimeoutMinutes + 5 minutes old, so a run
     * that never reached finishScan cannot block scans for good.
     */
    private void startScan(Context context, ScanMode mode) {

        // fallback para destravar se estiver preso
        if (System.currentTimeMillis() > scanStartTime + ((scanTimeoutMinutes + 5) * 60 * 1000)) {
            isScanning = false;
        }

        if (isScanning) {
            if (debug) {
                Log.i(MediaLibraryScanner.class.getName(), "Já rodando 2");
            }
            return;
        }

        isScanning = true;

        // The previous thread and handler live in static fields, so they are torn down before new
        // ones replace them.
        stopScanThread();

        scanThread = new HandlerThread("BkThreadScan");
        scanThread.setPriority(Thread.MIN_PRIORITY);
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper(), messageCallback);
        scanHandler.removeCallbacksAndMessages(null);
        List pars = new ArrayList();
        pars.add(context);
        pars.add(mode);
        // Message code 1 carries the context and mode as a two-element list; messageCallback
        // unpacks them in that order on the new thread and calls runScan.
        Message msg = Message.obtain(scanHandler, 1, pars);
        msg.sendToTarget();
    }

    /**
     * Runs on the scan HandlerThread. Builds an AsyncTask whose doInBackground returns true only
     * when a Show mode handed paths to the scanner with scanCompletedListener, in which case the
     * listener ends the scan; any false result ends it at once through handleResult.
     */
    private void runScan(Context context, ScanMode mode) {

        scanTask = new AsyncTask() {
            @Override
            protected Boolean doInBackground(Object[] objects) {
                try {
                    String log = "";
                    long start = System.currentTimeMillis();
                    long startBase = start, duration = start;

                    Context context = (Context) objects[0];
                    ScanMode mode = (ScanMode) objects[1];

                    pendingFiles = null; // Limpa lista de arquivos recentes para a nova análise

                    if (mode.equals(ScanMode.RebuildAndShow) || mode.equals(ScanMode.SilenceRebuild)) {

                        // Rebuild: union of MediaStore and storage paths in a case-insensitive
                        // sorted set, so the same path written with different letter case counts
                        // once.
                        Set libraryStorageCache = new TreeSet(String.CASE_INSENSITIVE_ORDER);

                        stage = "getAllItensFromMediaLibrary";
                        libraryStorageCache.addAll(queryMediaStore(context));

                        if (isCancelled()) return false;

                        stage = "getAllFilesFromStorage";
                        // The size passed here is the MediaStore count, used only in the
                        // diagnostic report of collectStorageFiles.
                        libraryStorageCache.addAll(collectStorageFiles(context, libraryStorageCache.size()));

                        // With nothing to scan the task returns false, which ends the scan through
                        // finishScan.
                        if (libraryStorageCache.size() <= 0) return false;
                        // Copying the sorted set into a list gives its last element in
                        // case-insensitive order, the path the listener waits for.
                        lastFile = (String) new ArrayList(libraryStorageCache).get(libraryStorageCache.size() - 1);

                        if (isCancelled()) return false;

                        ArtworkLoader.cleanStaleFiles(context);

                        stage = "MediaScannerConnection";
                        itemCount = libraryStorageCache.size();

                        String[] musics = (String[]) libraryStorageCache.toArray(new String[0]);

                        if (mode.equals(ScanMode.RebuildAndShow)) {
                            // Returns true so handleResult does not end the scan; the listener
                            // does when it sees lastFile.
                            MediaScannerConnection.scanFile(context, musics, null, scanCompletedListener);
                            return true;
                        } else {
                            // No listener is passed and false is returned, so finishScan runs
                            // right after the paths are handed over, without waiting for the media
                            // scanner.
                            MediaScannerConnection.scanFile(context, musics, null, null);
                            return false;
                        }

                    } else if (mode.equals(ScanMode.UpdateAndShow) || mode.equals(ScanMode.SilenceUpdate)) {

                        // Update: find paths present only in storage and only in the MediaStore,
                        // and rescan both groups.
                        Set resultStorage = new TreeSet(String.CASE_INSENSITIVE_ORDER);
                        Set resultMedialLibrary = new TreeSet(String.CASE_INSENSITIVE_ORDER);

                        stage = "getAllItensFromMediaLibrary";
                        ArrayList itensNaMedialibrary = queryMediaStore(context);

                        if (debug) {
                            duration = System.currentTimeMillis() - startBase;
                            log = "1 Tempo Scan, somente library " + duration + " ms" + ". Arquivos " + itensNaMedialibrary.size();
                            Log.i(MediaLibraryScanner.class.getName(), log);
                            startBase = System.currentTimeMillis();
                        }

                        if (isCancelled()) return false;
                        stage = "getAllFilesFromStorage";
                        ArrayList arquivosNoStorage = collectStorageFiles(context, itensNaMedialibrary.size());

                        if (isCancelled()) return false;
                        if (debug) {
                            duration = System.currentTimeMillis() - startBase;
                            log = "2 Tempo Scan, somente SDCard " + duration + " ms" + ". Arquivos " + arquivosNoStorage.size();
                            Log.i("MediaLibraryScanner", log);
                            startBase = System.currentTimeMillis();
                        }

                        // Example: storage {a, b, c} and library {b, c, d} give storage-only {a}
                        // and library-only {d}, so {a, d} are rescanned. removeAll compares with
                        // equals, so this step is case-sensitive, unlike the sets.
                        ArrayList itensSomenteNoStorage = (ArrayList) arquivosNoStorage.clone();
                        itensSomenteNoStorage.removeAll(itensNaMedialibrary);

                        ArrayList itensSomenteNaMediaLibrary = (ArrayList) itensNaMedialibrary.clone();
                        itensSomenteNaMediaLibrary.removeAll(arquivosNoStorage);

                        resultStorage.addAll(itensSomenteNoStorage);
                        resultMedialLibrary.addAll(itensSomenteNaMediaLibrary);

                        // resultStorage now holds both difference groups; resultMedialLibrary only
                        // serves to merge the library-only paths.
                        resultStorage.addAll(resultMedialLibrary);

                        String[] musicsToScan = (String[])resultStorage.toArray(new String[0]);

                        // Nothing differs between the sources, so there is nothing to rescan and
                        // the scan ends.
                        if (resultStorage.size() <= 0) return false;
                        lastFile = (String) new ArrayList(resultStorage).get(resultStorage.size() - 1);

                        if (isCancelled()) return false;

                        stage = "getItensDifLastScan";

                        // The rescan is skipped when the storage-only paths equal the saved set
                        // from the last run (same size and containsAll), but only when no paths
                        // are found only in the library.
                        Set conjuntoItenslastScan = AppPreferences.getInstance(context).getLastScanItems(context);
                        if (conjuntoItenslastScan != null) {

                            //É provável que se já executou o scan um vez e os arquivos são os mesmos, essa condição será verdadeira.
                            if (itensSomenteNaMediaLibrary.isEmpty() && itensSomenteNoStorage.size() == conjuntoItenslastScan.size() && itensSomenteNoStorage.containsAll(conjuntoItenslastScan)) {
                                // Ending here leaves pendingFiles null, so the saved last-scan set
                                // stays as it was.
                                return false;
                            }
                        }

                        // Salvo no cache somente quando "lastFile" for processado pelo listener do scanner.
                        pendingFiles = itensSomenteNoStorage;

                        if (debug) {
                            duration = System.currentTimeMillis() - startBase;
                            log = "3 Tempo Scan, somente ajustes finais " + duration + " ms" + ". Arquivos " + arquivosNoStorage.size();
                            Log.i("MediaLibraryScanner", log);
                        }

                        // Counts both difference groups, matching the paths handed to the scanner.
                        itemCount = resultStorage.size();
                        stage = "MediaScannerConnection";
                        if (mode.equals(ScanMode.UpdateAndShow)) {
                            MediaScannerConnection.scanFile(context, musicsToScan, null, scanCompletedListener);
                            return true;
                        } else {
                            // Without a listener the silent update never saves pendingFiles as the
                            // last-scan set.
                            MediaScannerConnection.scanFile(context, musicsToScan, null, null);
                            return false;
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    // Exceptions with no message, or whose message contains this media-mount
                    // broadcast denial, are not logged; every exception makes the task return
                    // false.
                    if (e != null && e.getMessage() != null && !e.getMessage().contains("Permission Denial: not allowed " +
                            "to send broadcast android.intent.action.MEDIA_MOUNTED")) {
                        try {
                            AppUtils.logError(true, e, (Context) activityRef.get());
                        } catch (Exception err) {
                            AppUtils.logError(true, e, null);
                        }
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((Boolean) o);
            }

            // A false result ends the scan now; true leaves the ending to scanCompletedListener.
            protected void handleResult(Boolean result) {

                if (!result) {
                    finishScan(false, null);
                }

                super.onPostExecute(result);
            }
        };

        try {
            isScanning = true;
            // The task runs on a new plain thread, and get blocks this HandlerThread until it
            // finishes or scanTimeoutMinutes pass. A timeout, interruption or task exception lands
            // in the catch, which reports it and calls finishScan.
            scanTask.executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    new Thread(runnable).start();
                }
            }, new Object[]{context, mode}).get(scanTimeoutMinutes, TimeUnit.MINUTES);
        } catch (Exception e) {
            reportError(e);
            finishScan(false, e);
        }
    }

    /**
     * Posts the end-of-scan work to the activity's UI thread: hide the progress bar, clear
     * Main.scanRunning, show the success snackbar unless silent, clear isScanning, stop the scan
     * thread, then call the listener. If the activity is gone, the cast or runOnUiThread throws
     * and the outer catch still clears the flag and stops the thread, without the UI steps or the
     * callback.
     */
    private void finishScan(boolean mediaScannerRunning, Exception e) {

        try {
            ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Main.scanRunning = false;

                        if (!skipCallback && !silent) {
                            app.dialogs.AppUtils.showSnackbar((Activity) activityRef.get(), dialogId, R.string.msg_success_rescan);
                        }
                        isScanning = false;

                        stopScanThread();

                        // The listener is called only while its weak reference still holds it.
                        if (listenerRef != null && listenerRef.get() != null && !skipCallback) {
                            ((ScanCallback) listenerRef.get()).onScanFinished();
                        }

                    } catch (Exception error) {
                        try {
                            AppUtils.logError(true, error, (Context) activityRef.get());
                        } catch (Exception err) {
                            AppUtils.logError(true, error, null);
                        }
                        isScanning = false;
                        stopScanThread();
                    }
                }
            });
        } catch (Exception error) {
            try {
                AppUtils.logError(true, error, (Context) activityRef.get());
            } catch (Exception err) {
                AppUtils.logError(true, error, null);
            }

            isScanning = false;
            stopScanThread();
        }
    }

    /**
     * Quits the static HandlerThread and its handler's looper and nulls both fields. The thread
     * and handler are handled in separate try blocks, so a failure on one still clears the other.
     * Called from startScan before a new thread starts and from finishScan.
     */
    private void stopScanThread() {

        try {
            if (scanThread != null){
                scanThread.interrupt();
                scanThread.quit();
                scanThread.getLooper().quit();
                scanThread = null;
            }
        } catch (Exception error) {
            scanThread = null;
        }

        try{
            if (scanHandler != null){
                // Pending messages are dropped so a queued scan request cannot start after the
                // stop.
                scanHandler.removeCallbacksAndMessages(null);
                scanHandler.getLooper().quit();
                scanHandler = null;
            }
        } catch (Exception error){
        }
    }

    /**
     * Method 1 walks every root with findMediaFiles. Only when that finds nothing does method 2
     * search again with FileUtils.listFiles. If both come up empty, diagnostics are logged. librarySize is
     * used only in that report. The result is deduplicated ignoring case and sorted.
     */
    private ArrayList collectStorageFiles(Context context, int librarySize) {
        Set arquivosUriStorage = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        ArrayList diretorios = getStorageDirectories();
        String log = "";
        String item = null;
        if (diretorios != null && diretorios.size() != 0) {
            for (int i = 0; i < diretorios.size(); i++) {
                // Null or empty root entries are skipped.
                if (diretorios.get(i) != null && !diretorios.get(i).equals("")) {
                    item = (String) diretorios.get(i);
                    long startTime = System.currentTimeMillis();
                    if (debug) {
                        Log.i(MediaLibraryScanner.class.getName(), "Método 1");
                    }
                    ArrayList filesArray1 = findMediaFiles(item);

                    arquivosUriStorage.addAll(filesArray1);
                    if (debug) {
                        log = "Tempo gasto método 1: " + (System.currentTimeMillis() - startTime);
                        Log.i(MediaLibraryScanner.class.getName(), log);
                        Log.i(MediaLibraryScanner.class.getName(), "Files found " + arquivosUriStorage.size());
                    }
                }
            }

            // The fallback uses commons-io listFiles with a case-insensitive suffix filter over
            // mediaExtensions and descends into every subdirectory, so unlike method 1 it does not
            // skip hidden or .nomedia directories.
            if (arquivosUriStorage.size() <= 0) {
                arquivosUriStorage = new TreeSet(String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < diretorios.size(); i++) {
                    if (diretorios.get(i) != null && !diretorios.get(i).equals("")) {
                        item = (String) diretorios.get(i);
                        long startTime = System.currentTimeMillis();
                        if (debug) {
                            Log.i(MediaLibraryScanner.class.getName(), "Método 2");
                        }
                        Iterator iterator = FileUtils.listFiles(new File(item), new SuffixFileFilter(mediaExtensions, IOCase.INSENSITIVE), TrueFileFilter.INSTANCE).iterator();
                        while (iterator.hasNext()) {
                            arquivosUriStorage.add(((File) iterator.next()).getPath());
                        }
                        if (debug) {
                            log = "Tempo gasto método 2: " + (System.currentTimeMillis() - startTime);
                            Log.i(MediaLibraryScanner.class.getName(), log);
                            Log.i(MediaLibraryScanner.class.getName(), "Files found " + arquivosUriStorage.size());
                        }
                    }
                }
                // A success of the fallback is reported through logError so it can be seen in
                // crash reports.
                if (arquivosUriStorage.size() > 0) {
                    log = "My: Scanning storage 2 success, qtde files " + arquivosUriStorage.size();
                    AppUtils.logError(true, new Exception(log), context);
                }
            }

            try {
                // When both methods found nothing, Crashlytics keys record up to three roots and
                // the entry count of the last root visited, then the empty result is reported.
                // Sample paths are recorded only when that root has at least three entries;
                // otherwise the inner catch skips them.
                if (!(arquivosUriStorage.size() > 0)){
                    try {
                        if (diretorios != null) {
                            if (diretorios.size() >= 1) {
                                FirebaseCrashlytics.getInstance().setCustomKey("sd1", (String) diretorios.get(0));
                            }
                            if (diretorios.size() >= 2) {
                                FirebaseCrashlytics.getInstance().setCustomKey("sd2", (String) diretorios.get(1));
                            }
                            if (diretorios.size() >= 3) {
                                FirebaseCrashlytics.getInstance().setCustomKey("sd3", (String) diretorios.get(2));
                            }
                        }
                        File[] folders = new File(item).listFiles();
                        try {

                            if (folders == null) {
                                log = "null";
                                FirebaseCrashlytics.getInstance().setCustomKey("QtdefoldersUrlLast", log);
                            } else {
                                log = String.valueOf(folders.length);
                                FirebaseCrashlytics.getInstance().setCustomKey("QtdefoldersUrlLast", log);
                            }
                            log = folders[0].getPath() + ", " + folders[1].getPath() + ", " + folders[2].getPath();
                            FirebaseCrashlytics.getInstance().setCustomKey("foldersExampleUrlLast", log);
                        } catch (Exception err){
                        }
                    }catch (Exception err){
                    }

                    FirebaseCrashlytics.getInstance().setCustomKey("qtdeInMediaStore", String.valueOf(librarySize));
                    String msg = "No music found on scan storage";
                    AppUtils.logError(true, new Exception(msg), context);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("itens", diretorios.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("item", item);
                AppUtils.logError(true, e, context);
            }
        } else {
            // With no roots at all, the gap is logged and an empty list is returned.
            FirebaseCrashlytics.getInstance().setCustomKey("directory_Array_null", diretorios == null);
            AppUtils.logError(true, new Exception("Null directory_Array"), context);
        }
        // The TreeSet gives a case-insensitively sorted list with no duplicates that differ only
        // by case.
        return new ArrayList(arquivosUriStorage);
    }

    /**
     * Reads DATA paths from the MediaStore: audio rows flagged as music with at least the
     * configured minimum duration, plus video rows of that duration when showing video files is
     * enabled. Null or empty paths are dropped, and the result is sorted and deduplicated ignoring
     * case.
     */
    private ArrayList queryMediaStore(Context context){

        AppPreferences _appPreferences = AppPreferences.getInstance(context);
        String minSecsMusic = _appPreferences.getMinSecsMusic(context);

        Cursor musicsCursor;
        Set arquivosUriMediaLibrary = new TreeSet(String.CASE_INSENSITIVE_ORDER);

        String[] projection = {AudioColumns.DATA};
        // Example: a minimum of "30000" gives the selection is_music AND duration >= 30000, where
        // is_music alone keeps rows whose value is non-zero.
        String selection = AudioColumns.IS_MUSIC + " AND " + AudioColumns.DURATION + " >= " + minSecsMusic;
        musicsCursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        if (musicsCursor != null && musicsCursor.getCount() > 0) {
            for (int i = 0; i < musicsCursor.getCount(); i++) {
                musicsCursor.moveToPosition(i);
                String itemURI = musicsCursor.getString(musicsCursor.getColumnIndex(AudioColumns.DATA));
                if (itemURI != null && !itemURI.equals("")) {
                    arquivosUriMediaLibrary.add(itemURI);
                }
            }
        }
        if (musicsCursor != null) {
            musicsCursor.close();
        }

        if (_appPreferences.isShowVideoFiles()) {

            projection = new String[]{VideoColumns.DATA};
            selection = VideoColumns.DURATION + " >= " + minSecsMusic;
            musicsCursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
            if (musicsCursor != null && musicsCursor.getCount() > 0) {
                for (int i = 0; i < musicsCursor.getCount(); i++) {
                    musicsCursor.moveToPosition(i);
                    // AudioColumns.DATA and VideoColumns.DATA name the same _data column, so this
                    // finds the projected video column.
                    String itemURI = musicsCursor.getString(musicsCursor.getColumnIndex(AudioColumns.DATA));
                    if (itemURI != null && !itemURI.equals("")) {
                        arquivosUriMediaLibrary.add(itemURI);
                    }
                }
            }
            if (musicsCursor != null) {
                musicsCursor.close();
            }
        }

        try {
            int qtdeMusics = arquivosUriMediaLibrary.size();
        } catch (Exception ee){
            try {
                AppUtils.logError(true, ee, (Context) activityRef.get());
            } catch (Exception err) {
                AppUtils.logError(true, ee, null);
            }
        }

        return new ArrayList(arquivosUriMediaLibrary);
    }

    /**
     * Creates the shared scanner on the first call and returns the same instance afterwards.
     */
    public static MediaLibraryScanner getInstance() {
        if (instance == null) {
            instance = new MediaLibraryScanner();
        }

        return instance;
    }

    /**
     * Gathers candidate storage roots: the primary external storage, each directory under
     * /storage, the volume root of each external cache directory, and any of a fixed list of mount
     * points that exist. The TreeSet drops exact duplicates and sorts the paths; when one root
     * lies under another, files found twice collapse in the set of collectStorageFiles.
     */
    private ArrayList getStorageDirectories() {

        Set pathSet = new TreeSet();

        pathSet.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] files = new File("/storage").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.exists() && file.isDirectory()) {
                    pathSet.add(file.getPath());
                }
            }
        }

        File[] caches = new File[0];

        try {
            // On failure the error is logged and caches stays an empty array, so only the other
            // sources are used.
            caches = ((Activity) activityRef.get()).getExternalCacheDirs();
        } catch (Exception e){
            AppUtils.logError(true, e, (Context) activityRef.get());
        }

        if(caches != null){
            for (File f : caches) {
                if (f != null && f.getPath().contains("Android")) {
                    // Cutting before "Android" and the slash in front of it maps a cache directory
                    // to its volume root. Example: /storage/sd1/Android/data/app/cache gives
                    // /storage/sd1.
                    int index = f.getPath().indexOf("Android");
                    File file = new File(f.getPath().substring(0, index - 1));
                    if (file.exists() && file.isDirectory()) {
                        pathSet.add(file.getPath());
                    }
                }
            }
        }

        List<String> predefinedPaths = Arrays.asList("/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4"
        );

        for (int i = 0; i < predefinedPaths.size(); i++) {
            File file = new File(predefinedPaths.get(i));
            if (file.exists() && file.isDirectory()) {
                pathSet.add(file.getPath());
            }
        }

        return  new ArrayList(pathSet);
    }

    /**
     * Public entry point. A silent request while a scan is flagged returns at once; a Show request
     * still stores timestamps, refs and UI, but startScan then refuses it unless the flag is
     * stale. Both rebuild modes store a CompleteScan timestamp and every mode that gets past the
     * early return stores UpdateScan before startScan.
     */
    public void scan(Activity context, ScanMode mode, ScanCallback listenerResult, int updatingDialog, int progressBarId) {

        if (!isScanning) { // Só vai atualizar o tempo e a operação se o scan estiver limpo
            scanStartTime = System.currentTimeMillis();
            scanOperation = mode.name();
        }

        if(isScanning && (mode.equals(ScanMode.SilenceRebuild) || mode.equals(ScanMode.SilenceUpdate))){
            if(debug) {
                Log.i(MediaLibraryScanner.class.getName(), "Já rodando 1");
            }
            return;
        }

        activityRef = new WeakReference(context);
        listenerRef = new WeakReference(listenerResult);

        try {
            if (mode.equals(ScanMode.SilenceRebuild) || mode.equals(ScanMode.RebuildAndShow)) {
                MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.CompleteScan,
                        String.valueOf(System.currentTimeMillis()));
            }
            MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.UpdateScan,
                    String.valueOf(System.currentTimeMillis()));

            if (mode.equals(ScanMode.SilenceUpdate) || mode.equals(ScanMode.SilenceRebuild)) {
                silent = true;

                startScan(context, mode);

            } else {

                // -1 means no snackbar; otherwise the id is kept for the success snackbar shown by
                // finishScan.
                if (updatingDialog != -1) {
                    dialogId = updatingDialog;
                    app.dialogs.AppUtils.showSnackbar((Activity) activityRef.get(), updatingDialog, R.string.dialog_Updating);
                }

                // -1 means no progress bar; the bar found here is hidden again by finishScan.
                if (progressBarId != -1) {
                    progressBar = ((Activity) activityRef.get()).findViewById(progressBarId);
                    progressBar.setVisibility(View.VISIBLE);
                    Main.scanRunning = true;
                }

                silent = false;

                startScan(context, mode);
            }
        } catch (Exception e) {
            try {
                AppUtils.logError(true, e, (Context) activityRef.get());
            } catch (Exception err) {
                AppUtils.logError(true, e, null);
            }
            // Clearing the flag after a failure lets the next call start a scan.
            isScanning = false;
        }
    }

    /**
     * Called by the media scanner for each path of a Show scan. Only the callback for lastFile
     * ends the scan and, for update scans, saves the storage-only paths so the next update can be
     * skipped when they are unchanged.
     */
    MediaScannerConnection.OnScanCompletedListener scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
            if (path.equals(lastFile)) {
                finishScan(false, null);

                // Salva a lista de músicas escaneadas no cache
                try {
                    if(pendingFiles != null) {
                        AppPreferences.getInstance((Context) activityRef.get()).saveLastScanItems((Context) activityRef.get(), pendingFiles);
                    }
                } catch (Exception e){
                    try {
                        AppUtils.logError(true, e, (Context) activityRef.get());
                    } catch (Exception err) {
                        AppUtils.logError(true, e, null);
                    }
                }
            }
        }
    };

    /**
     * Handles the code 1 message posted by startScan, on the scan HandlerThread; other codes do
     * nothing but are still reported as handled.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    List pars = (List) message.obj;
                    Context context = (Context) pars.get(0);
                    ScanMode mode = (ScanMode) pars.get(1);
                    runScan(context, mode);
                    break;
            }
            return true;
        }
    };

}
