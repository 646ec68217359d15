/*
 * Holds app-wide switches as static fields and fills them from the parameter map that
 * MusicDatabase.getEqParams returns, keyed by index strings. getInstance runs the load once under
 * the class lock, or again on reload. update and fetch both make sure the stored values are loaded
 * before RemoteConfigManager.fetchParameters asks for newer ones. The singleton object carries no
 * state of its own: it only marks that a load has happened, and readers use the static fields
 * directly.
 */
package app.billing;

import android.content.Context;

import com.lorverix.global.database.MusicDatabase;

import java.util.HashMap;

/**
 * The remote switches as static fields. Their values are the remote parameters stored in
 * MusicDatabase (index to value, saved by RemoteConfigManager and AZ_DBManager); a parameter never
 * received keeps the default below. No default turns on premium, ad-free or rewarded use.
 */
public class RemoteConfig {

    public enum AdNetwork {AdmobPF, AdmobPJ, Amazon, Facebook, MobPub, NotSet}

    public enum AdProvider {AdmobPF, AdmobPJ, Unity}

    private static RemoteConfig instance = null;

    public static boolean debugMode = false;
    public static String contextToken = "";
    public static String adSelectors = "";
    public static boolean skipInterstitial = false;
    public static boolean regionFlag = false;
    public static long validityPeriod = 0;
    public static boolean showBanner = true;
    public static boolean verboseMode = false;
    public static String placeholderE = "";
    public static String placeholderF = "";
    public static String placeholderG = "";
    public static String placeholderH = "";
    public static boolean admobEnabled = false;
    public static int timeoutSeconds = 60;
    public static int appVolume = 10;
    public static boolean timedEnabled = false;
    public static boolean flag17 = false;
    public static boolean flag18 = false;
    public static int refreshSeconds = 60;
    public static int cantPlayFeedbackMode = 0;
    public static int mCMP328Volume = 6;
    public static int mFeedBackCMP388 = 0;
    public static boolean remoteLogFlag = false;
    public static boolean secondaryFlag = false;
    public static boolean timedOverride = false;
    public static int pageLimit = 120;
    public static AdProvider primaryProvider = AdProvider.AdmobPJ;
    public static boolean rewardedAdsEnabled = false;
    public static boolean flag29 = false;
    public static AdNetwork provider30 = AdNetwork.AdmobPF;
    public static AdNetwork provider31 = AdNetwork.AdmobPF;
    public static AdNetwork provider32 = AdNetwork.AdmobPF;
    public static String firstTestDeviceId = "";
    public static String secondTestDeviceId = "";
    public static String thirdTestDeviceId = "";
    public static boolean flag36 = true;
    public static String fourthTestDeviceId = "";
    public static int rule39 = 120;
    public static int rule42 = 0;
    public static int rule44 = 0;
    public static int rule45 = 0;
    public static int rule46 = 0;
    public static int rule47 = -1;
    public static boolean flag48 = false;
    public static int rule53 = 1;
    public static int rule54 = 1;
    public static int rule56 = 0;
    public static int rule59 = 0;

    /**
     * Private, so only getInstance creates the marker object.
     */
    private RemoteConfig() {
    }

    /** Reads the stored parameters on the first call, and again whenever reload is true. */
    public static synchronized RemoteConfig getInstance(Context context, boolean reload) {
        // A reload builds a fresh marker object but does not reset the fields. load starts from
        // their current values, so a parameter missing from the new map keeps what an earlier load
        // set, not its default. For example, after "14" loaded as "30", a reload without "14"
        // leaves timeoutSeconds at 30.
        if (instance == null || reload) {
            instance = new RemoteConfig();
            load(MusicDatabase.getInstance(context).getEqParams());
        }
        return instance;
    }

    /** Start-up: the stored values (reread when reload), then a fetch of newer ones. */
    public static void update(Context context, boolean reload) {
        getInstance(context, reload);
        // fetch gets reload false, so a reload asked for here happens once, in the line above, not
        // twice.
        fetch(context, false);
    }

    /**
     * Asks the remote config service for new parameters. When they arrive, RemoteConfigManager
     * stores them and reloads these fields.
     */
    public static void fetch(Context context, boolean reload) {
        // Loading first means the fields hold the stored values while the fetch is still under
        // way.
        getInstance(context, reload);
        RemoteConfigManager.getInstance(context).fetchParameters();
    }

    /**
     * A field whose name ends in a number reads the parameter of that index; the others read the
     * free indexes in the order below. Booleans are "true"/"false", the enums their constant name.
     */
    private static void load(HashMap<String, String> p) {
        // Indexes 38, 40, 41, 43, 49 to 52, 55, 57 and 58 are not read here, so values stored
        // under them change none of these fields.
        debugMode = bool(p, "1", debugMode);
        contextToken = text(p, "2", contextToken);
        adSelectors = text(p, "3", adSelectors);
        skipInterstitial = bool(p, "4", skipInterstitial);
        regionFlag = bool(p, "5", regionFlag);
        validityPeriod = number(p, "6", validityPeriod);
        showBanner = bool(p, "7", showBanner);
        verboseMode = bool(p, "8", verboseMode);
        placeholderE = text(p, "9", placeholderE);
        placeholderF = text(p, "10", placeholderF);
        placeholderG = text(p, "11", placeholderG);
        placeholderH = text(p, "12", placeholderH);
        admobEnabled = bool(p, "13", admobEnabled);
        // Int fields go through the long parser and are then cast, so a stored value outside the
        // int range wraps: "4294967297" becomes 1.
        timeoutSeconds = (int) number(p, "14", timeoutSeconds);
        appVolume = (int) number(p, "15", appVolume);
        timedEnabled = bool(p, "16", timedEnabled);
        flag17 = bool(p, "17", flag17);
        flag18 = bool(p, "18", flag18);
        refreshSeconds = (int) number(p, "19", refreshSeconds);
        cantPlayFeedbackMode = (int) number(p, "20", cantPlayFeedbackMode);
        mCMP328Volume = (int) number(p, "21", mCMP328Volume);
        mFeedBackCMP388 = (int) number(p, "22", mFeedBackCMP388);
        remoteLogFlag = bool(p, "23", remoteLogFlag);
        secondaryFlag = bool(p, "24", secondaryFlag);
        timedOverride = bool(p, "25", timedOverride);
        pageLimit = (int) number(p, "26", pageLimit);
        try {
            // Unlike network, this value is not trimmed, so "Unity " with a trailing space fails
            // valueOf and the current provider stays.
            if (p.get("27") != null) primaryProvider = AdProvider.valueOf(p.get("27"));
        } catch (IllegalArgumentException ignored) {
        }
        rewardedAdsEnabled = bool(p, "28", rewardedAdsEnabled);
        flag29 = bool(p, "29", flag29);
        provider30 = network(p, "30", provider30);
        provider31 = network(p, "31", provider31);
        provider32 = network(p, "32", provider32);
        firstTestDeviceId = text(p, "33", firstTestDeviceId);
        secondTestDeviceId = text(p, "34", secondTestDeviceId);
        thirdTestDeviceId = text(p, "35", thirdTestDeviceId);
        flag36 = bool(p, "36", flag36);
        fourthTestDeviceId = text(p, "37", fourthTestDeviceId);
        rule39 = (int) number(p, "39", rule39);
        rule42 = (int) number(p, "42", rule42);
        rule44 = (int) number(p, "44", rule44);
        rule45 = (int) number(p, "45", rule45);
        rule46 = (int) number(p, "46", rule46);
        rule47 = (int) number(p, "47", rule47);
        flag48 = bool(p, "48", flag48);
        rule53 = (int) number(p, "53", rule53);
        rule54 = (int) number(p, "54", rule54);
        rule56 = (int) number(p, "56", rule56);
        rule59 = (int) number(p, "59", rule59);
    }

    private static String text(HashMap<String, String> p, String index, String current) {
        // There is no trimming or emptiness check: a stored empty string replaces the current
        // text.
        return p.get(index) != null ? p.get(index) : current;
    }

    private static boolean bool(HashMap<String, String> p, String index, boolean current) {
        // A present value never keeps the current one. Boolean.parseBoolean gives true only for
        // "true" in any letter case, so "1" or "yes" turns the switch off, even for showBanner,
        // whose default is true.
        return p.get(index) != null ? Boolean.parseBoolean(p.get(index).trim()) : current;
    }

    /** An unreadable number keeps the current value. */
    private static long number(HashMap<String, String> p, String index, long current) {
        try {
            // Surrounding spaces are trimmed first: " 60 " gives 60, while "60s" or "" throws and
            // keeps the current value.
            return p.get(index) != null ? Long.parseLong(p.get(index).trim()) : current;
        } catch (NumberFormatException e) {
            return current;
        }
    }

    private static AdNetwork network(HashMap<String, String> p, String index, AdNetwork current) {
        try {
            // After trimming, the name must match a constant exactly, letter case included, so
            // "amazon" is refused and keeps the current network.
            return p.get(index) != null ? AdNetwork.valueOf(p.get(index).trim()) : current;
        } catch (IllegalArgumentException e) {
            return current;
        }
    }
}
