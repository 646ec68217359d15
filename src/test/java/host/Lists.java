package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.ActivityOpen_PD_Fragments;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the list tests share: open a section as the home screen does, lay a list out, read and tap its rows. */
public final class Lists {
    private Lists() {
    }

    /** The section screen the home page opens for a library section (Adapter_principal_pd_linha1.ViewType). */
    public static ActivityOpen_PD_Fragments section(Adapter_principal_pd_linha1.ViewType type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityOpen_PD_Fragments.class);
        i.putExtra(Adapter_principal_pd_linha1.ItemKey.ViewID.toString(), type.toString());
        i.putExtra(Adapter_principal_pd_linha1.ItemKey.Title.toString(), type.toString());
        return start(ActivityOpen_PD_Fragments.class, i);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The list of a screen built on activity_main_modelo_recycler_view, once it has rows drawn. */
    public static RecyclerView list(Activity a) {
        return list(a, 1);
    }

    /** The same, once it has at least min rows drawn. */
    public static RecyclerView list(Activity a, int min) {
        return list(a, R.id.activity_main_recycler_view_base_recyclerViewLayout, min);
    }

    public static RecyclerView list(Activity a, int id, int min) {
        RecyclerView[] rv = new RecyclerView[1];
        waitFor(() -> {
            layout(a);
            rv[0] = a.findViewById(id);
            return rv[0] != null && rv[0].getAdapter() != null && rv[0].getChildCount() >= min;
        }, "the list of " + a.getClass().getSimpleName());
        return rv[0];
    }

    /** The text of the view id in each drawn row. */
    public static List<String> column(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /** The drawn row whose view id shows the text, scrolling the list to it. */
    public static View row(RecyclerView rv, int id, String text) {
        View[] found = new View[1];
        int[] at = {0};
        try {
            waitFor(() -> {
                layout((Activity) rv.getContext());
                for (int i = 0; i < rv.getChildCount(); i++) {
                    TextView t = rv.getChildAt(i).findViewById(id);
                    if (t != null && text.equals(t.getText().toString())) found[0] = rv.getChildAt(i);
                }
                if (found[0] == null && at[0] < rv.getAdapter().getItemCount()) rv.scrollToPosition(at[0]++);
                return found[0] != null;
            }, "row " + text);
        } catch (AssertionError e) {
            throw new AssertionError("no row " + text + " in " + column(rv, id));
        }
        return found[0];
    }

    /** The activity the screen started last, waiting a little for work the tap handed to the looper. */
    public static Intent nextStarted(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, "an activity started by " + a.getClass().getSimpleName());
        return next[0];
    }

    /** The service command the app started last with this action (screens also start the service without one). */
    public static Intent serviceCommand(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        }, "service command " + action);
        return found[0];
    }

    /** The MediaStore id of the song with this title. */
    public static String idOf(String title) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The MediaStore id of the song file. */
    public static long idOf(File song) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{song.getPath()}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Lays the activity's window out at the screen's size, as the phone's next frame would. */
    public static void layout(Activity activity) {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, m.widthPixels, m.heightPixels);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first list in a view's tree. */
    public static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, "a condition");
    }

    /** Runs the main looper until the condition holds, for background loads; eight seconds at most. */
    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            SystemClock.sleep(20);
        }
    }
}
