/*
 * Loads user settings once from the app's default SharedPreferences into a lazily created
 * singleton, and serves them from memory afterwards. The constructor reads each key and uses a
 * default where a value is missing, logging any failure. It reads the excluded-folder set in a
 * separate guarded step, so one failure does not stop the other. Most setters only change the
 * in-memory copy; setItemIdWidget and the minimum-length reset in getMinSecsMusic write to
 * storage. The last-scan item set is read and written straight from storage and is never cached.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class AppPreferences {

    //part of the singleton
    private static AppPreferences instance;

    //use the default values
    private Boolean showVideoFiles = false;

    private Boolean equalizerVolume = false;
    private Boolean equalizerReverb = false;

    /**
     * Minimum track length in seconds, kept as text; an empty stored value becomes "0".
     */
    private String minSecsMusic = "0";

    private boolean playButtonAllScreen = false;

    /**
     * Excluded folder paths; stays empty if reading the stored set fails in both attempts.
     */
    private ArrayList<String> excludeFolders = new ArrayList<>();

    private String itemIdWidget = "";

    /**
     * Build an instance of the Class
     * @note DONT CALL THIS METHOD. Use getInstance() instead
     *
     *
     */
    private AppPreferences(Context context){

        // Get the default shared preferences
        SharedPreferences prefs = null;

        try{

            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            setShowVideoFiles(prefs.getBoolean("ShowVideoFiles", false));

            setPlayButtonAllScreen(prefs.getBoolean("playbuttonAllScreen", false));

            setEqualizerVolume(prefs.getBoolean("equalizerVolume", false));
            setEqualizerReverb(prefs.getBoolean("equalizerReverb", false));

            itemIdWidget = prefs.getString("itemIdWidget", "");

            minSecsMusic = prefs.getString("minsecsmusic", "");
            // A missing or empty minimum length falls back to "0", so it parses as zero later.
            if(minSecsMusic == null || minSecsMusic.equals(""))
                minSecsMusic = "0";

        }
        catch(Exception err){

            // Register the error message
            AppUtils.logError(false, err, context);
        }

        // If the first block failed before prefs was assigned, prefs is still null here and this
        // call throws; the catch fetches the preferences again and retries.
        try{

            // excluded folders
            Set<String> excludedSet = prefs.getStringSet("ExcludeFolders", new TreeSet<String>());
            // Copied into a new list, so later edits to the list do not change the set returned by
            // SharedPreferences.
            excludeFolders = new ArrayList(excludedSet);
        }
        catch(Exception e){

            try{

                // excluded folders
                final SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Set<String> excludedSet = _prefs.getStringSet("ExcludeFolders", new TreeSet<String>());
                excludeFolders = new ArrayList(excludedSet);
            }
            catch(Exception error){

                AppUtils.logError(false, error, context);
            }
        }
    }

    /**
     * Get the AppPreferences instance
     * @return AppPreferences instance
     */
    public static AppPreferences getInstance(Context context){

        // Created on the first call only; later calls return the same object and ignore their
        // context.
        if (instance == null) {

            instance = new AppPreferences(context);
        }
        return instance;
    }

    public Set<String> getLastScanItems(Context context){

        // Read fresh from storage on each call; returns an empty set when nothing was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ItensDifLastScan", new TreeSet<String>());
    }

    public ArrayList<String> getExcludeFolders(Context context){

        // Returns the live list, so a caller's changes to it are seen by this singleton.
        return excludeFolders;
    }

    public String getItemIdWidget(){

        return itemIdWidget;
    }

    /**
     * Converts the stored seconds to milliseconds as text, e.g. "30" gives "30000"; text that does
     * not parse gives "0".
     */
    public String getMinSecsMusic(Context context){

        long value = 0;

        try{

            value = Long.valueOf(minSecsMusic) * 1000;
        }
        catch(Exception err){

            //Skip the exception
        }

        // 7200000 ms is two hours; a limit of two hours or more is reset to "0" in storage and
        // reported as "0".
        if(value >= 7200000){

            try {
                final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefs.putString("minsecsmusic", "0");
                prefs.apply();

                return "0";
            }
            catch (Exception err) {

                // Register the error message
                AppUtils.logError(false, err, context);
                return "0";
            }
        }

        return String.valueOf(value);
    }

    public boolean isEqualizerReverb(){

        return equalizerReverb;
    }

    public boolean isEqualizerVolume(){

        return equalizerVolume;
    }

    public boolean isPlayButtonAllScreen(){

        return playButtonAllScreen;
    }

    public boolean isShowVideoFiles(){

        return showVideoFiles;
    }

    public void saveLastScanItems(Context context, ArrayList files){

        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Saved as a sorted TreeSet copy of the list, so duplicates collapse and the caller's
        // order is lost.
        prefs.putStringSet("ItensDifLastScan", new TreeSet<String>(files));
        prefs.apply();
    }

    public void setExcludeFolders(ArrayList<String> excludeFolders){

        if(excludeFolders == null){
          return;
        }
        // Keeps a shallow copy, so later edits to the caller's list are not seen; a null argument
        // leaves the current list in place. Nothing is written to storage.
        this.excludeFolders = (ArrayList<String>)excludeFolders.clone();
    }

    public void setItemIdWidget(String itemIdWidget, Context context){

        // Saved to storage and to the field, so the id survives a restart and getItemIdWidget
        // returns it at once.
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("itemIdWidget", itemIdWidget);
        prefs.apply();

        this.itemIdWidget = itemIdWidget;
    }

    public void setPlayButtonAllScreen(boolean set){

        this.playButtonAllScreen = false;
    }

    public void setEqualizerReverb(Boolean equalizerReverb) {
        this.equalizerReverb = equalizerReverb;
    }

    public void setEqualizerVolume(Boolean equalizerVolume) {
        this.equalizerVolume = equalizerVolume;
    }

    public void setShowVideoFiles(Boolean showVideoFiles) {
        this.showVideoFiles = showVideoFiles;
    }

    public void setMinSecsMusic(String minsecsmusic) {
        this.minSecsMusic = minsecsmusic;
    }
}
