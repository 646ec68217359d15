package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.skinManager.SkinManagerAsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tabs.TabPagerAdapter;

/**
 * The start: the program run from its launcher intent, as a user would, over the audio files of
 * the folder given as -Dmusic.dir (HostApp registers the MediaStore stand-in on it). It answers
 * the permission requests, makes the first-run skin choice, reaches Main, goes through its seven
 * tabs printing what each screen shows, and writes screenshots (main.png, songs.png) into the
 * folder named by -Dstart.dir (default BUILDDIR/start). See README:
 * mvn -q -B test -Dtest=Start -Dmusic.dir=DIR -Dsurefire.failIfNoSpecifiedTests=false
 * Not a *Test class, so the normal suite leaves it out; StartTest takes the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.SCREEN)
public class Start {
    /** A phone screen: 360 x 640 dp at 2x, so 720 x 1280 pixels. */
    static final String SCREEN = "w360dp-h640dp-port-xhdpi";

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("start.dir", System.getProperty("buildDir", "target") + "/start"));
        Main main = launch(true);
        SimpleDraweeView background = main.findViewById(com.lorverix.musicplayer.R.id.activity_main_layout_restante_background);
        try {
            Lists.waitFor(() -> background.getHierarchy().hasImage(), "the skin's background");
        } catch (AssertionError e) {
            System.out.println("  (the skin's background is not drawn)");
        }
        snapshot(main, new File(out, "main.png"));
        for (int i = 0; i < 7; i++) {
            List<String> rows = showTab(main, i);
            System.out.println("[Main] tab " + i + " \"" + main.viewPager.getAdapter().getPageTitle(i) + "\": "
                    + (rows.isEmpty() ? "(nothing listed)" : ""));
            for (String row : rows) System.out.println("    " + row);
            if (i == 1) snapshot(main, new File(out, "songs.png"));
        }
    }

    /**
     * Starts the activity the manifest names for MAIN/LAUNCHER and follows the screens it opens
     * until Main shows its tabs, acting as the user on the way: a rationale dialog is confirmed, a
     * permission request granted, a skin chosen on the first run. print: tell of each screen.
     */
    public static Main launch(boolean print) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        ActivityInfo info = found.get(0).activityInfo;
        launcher.setClassName(info.packageName, info.name);
        Activity current = start(launcher, print);
        for (int steps = 0; steps < 20; steps++) {
            if (current instanceof Main && !current.isFinishing()) {
                Main main = (Main) current;
                Lists.waitFor(() -> main.viewPager != null && main.viewPager.getAdapter() != null, "Main's tabs");
                if (print) {
                    java.util.Map<String, Integer> services = new java.util.TreeMap<>();
                    for (Intent service; (service = shadowOf(main).getNextStartedService()) != null; ) {
                        services.merge(service.getComponent().getShortClassName(), 1, Integer::sum);
                    }
                    services.forEach((name, times) -> System.out.println("  service started: " + name + " (" + times + " calls)"));
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing() && ownerOf(dialog) == main) {
                        System.out.println("  dialog over Main: " + texts(dialog.getWindow().getDecorView()));
                    }
                }
                return main;
            }
            actAsUser(current, print);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                throw new AssertionError(current.getClass().getSimpleName() + " opened nothing; it shows: " + texts(current.getWindow().getDecorView()));
            }
            if (print) System.out.println("  -> " + next.getComponent().getShortClassName() + (current.isFinishing() ? " (" + current.getClass().getSimpleName() + " finished)" : ""));
            current = start(next, print);
        }
        throw new AssertionError("Main not reached");
    }

    private static Activity start(Intent intent, boolean print) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (print) {
            Lists.layout(activity);
            System.out.println("[" + type.getSimpleName() + "] " + texts(activity.getWindow().getDecorView()));
        }
        return activity;
    }

    /** What a user does on a screen that stops the way to Main: confirms, grants, chooses a skin. */
    private static void actAsUser(Activity activity, boolean print) {
        for (int i = 0; i < 5 && !activity.isFinishing(); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // the system's permission dialog, answered "Allow", its answer delivered as the system does
                shadowOf(activity).getNextStartedActivity();
                String[] asked = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] granted = new int[asked.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                shadowOf(activity.getApplication()).grantPermissions(asked);
                if (print) System.out.println("  permission asked: " + String.join(", ", asked) + " -> Allow");
                Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                        ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                        ClassParameter.from(Intent.class, answer));
            } else if (next != null) {
                return;
            } else if (dialog != null && dialog.isShowing() && ownerOf(dialog) == activity && dialog.findViewById(android.R.id.button1) != null) {
                if (print) System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()) + " -> OK");
                dialog.findViewById(android.R.id.button1).performClick();
            } else if (activity instanceof SkinManagerAsActivity) {
                chooseSkin((SkinManagerAsActivity) activity, print);
            } else {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Activity ownerOf(Dialog dialog) {
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The first run's skin screen: a built-in background is tapped, then Back leads to Main. */
    private static void chooseSkin(SkinManagerAsActivity activity, boolean print) {
        RecyclerView grid = activity.findViewById(com.lorverix.musicplayer.R.id.activity_skin_manager_view_itens);
        Lists.waitFor(() -> {
            Lists.layout(activity);
            return grid.getAdapter() != null && grid.getChildCount() > 1;
        }, "the skins");
        // the first built-in background (the cloud's cards before it name hidden images)
        List<java.util.HashMap<String, String>> cards = ((com.chad.library.adapter.base.BaseQuickAdapter<java.util.HashMap<String, String>, ?>) grid.getAdapter()).getData();
        int card = 0;
        while (!cards.get(card).get("TYPE").equals(String.valueOf(SkinManagerAsActivity.ImageType.AppImageOrDrawableXML.ordinal()))) card++;
        if (print) System.out.println("  skins: " + cards.size() + " cards -> tapped card " + (card + 1) + " (" + cards.get(card).get("VALUE") + "), then Back");
        grid.getLayoutManager().findViewByPosition(card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (print) System.out.println("  skin chosen: " + MusicDatabase.getInstance(activity).getSetting(MusicDatabase.SettingKey.PathBackGroundImage));
        activity.onBackPressed();
    }

    /**
     * Switches Main to tab index and returns the texts of the rows its list shows once they are
     * drawn (an empty list when the tab lists nothing).
     */
    public static List<String> showTab(Main main, int index) {
        main.viewPager.setCurrentItem(index);
        List<String> rows = new ArrayList<>();
        long settle = System.currentTimeMillis() + 1500;
        Lists.waitFor(() -> {
            Lists.layout(main);
            Fragment page = page(main, index);
            RecyclerView list = page == null || page.getView() == null ? null : Lists.findRecycler(page.getView());
            rows.clear();
            if (list != null) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    List<String> t = texts(list.getChildAt(i));
                    if (!t.isEmpty()) rows.add(String.join(" | ", t));
                }
            }
            // rows come from background loads: wait for some, or a while for an empty tab
            return !rows.isEmpty() || (page != null && System.currentTimeMillis() > settle);
        }, "tab " + index);
        return rows;
    }

    private static Fragment page(Main main, int index) {
        TabPagerAdapter tabs = (TabPagerAdapter) main.viewPager.getAdapter();
        switch (index) {
            case 0: return tabs.getFavoritesTab(main, false);
            case 1: return tabs.getSongsTab(main, false, false);
            case 2: return tabs.getAlbumsTab(main, false);
            case 3: return tabs.getArtistsTab(main, false);
            case 4: return tabs.getFoldersTab(main, false);
            case 5: return tabs.getGenresTab(main, false);
            default: return tabs.getPlaylistsTab(main, false);
        }
    }

    /** The activity's window drawn into a PNG file. */
    public static void snapshot(Activity activity, File file) throws Exception {
        Lists.layout(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }

    /** The texts a view shows, in drawing order: visible views only, none laid out of sight. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        if (v.getWidth() > 0 && (v.getBottom() <= 0 || v.getRight() <= 0)) return out; // laid out above or left of its parent
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
