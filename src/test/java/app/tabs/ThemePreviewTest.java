/*
 * Checks, under Robolectric with native graphics, that the image tuning screen builds a seven-page
 * pager, lists ten sample songs in its songs fragment, and marks the first one as playing by title
 * and accent colour. It also checks that picking red in the colour dialog recolours that first
 * song. setUp writes a solid blue JPEG into the app's external files directory before any activity
 * is built, and tearDown clears the database state through FreshDatabase. The samples helper and
 * the final colour check both poll through Lists.waitFor and re-run layout each round, because the
 * fragment's list fills after the activity is set up.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.skinManagerNew.CustomImageCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.dialogs.FreshDatabase;
import host.Lists;

/** The theme preview on the image tuning screen: seven titled tabs, sample songs, the first drawn playing in the chosen colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemePreviewTest {

    @Before
    public void setUp() throws Exception {
        // the user's cropped image the screen tunes
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with opaque blue, so the file holds a whole decodable
        // image.
        image.eraseColor(0xff0000ff);
        // Try-with-resources closes the stream, so the JPEG is complete on disk before the test
        // builds the activity that reads it.
        try (OutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "_TempImgHD2_"))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /**
     * Depth-first search of the view tree that returns the first GridView it meets, or null if the
     * tree has none.
     */
    private static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = findGrid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }

    /** The sample song list of the first preview tab. */
    private static RecyclerView samples(CustomImageCaptureActivity a) {
        RecyclerView[] rv = new RecyclerView[1];
        Lists.waitFor(() -> {
            Lists.layout(a);
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // Only a SongsTabFragment whose view already exists counts; one still without a
                // view is skipped until a later poll. If several match, the last one in the list
                // wins.
                if (f instanceof SongsTabFragment && f.getView() != null) rv[0] = f.getView().findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);
            }
            // Ready only once the list has laid out at least one row, so
            // findViewHolderForAdapterPosition(0) in the test does not return null.
            return rv[0] != null && rv[0].getChildCount() > 0;
        }, "the sample songs");
        return rv[0];
    }

    @Test
    public void samplesShowTheFirstSongPlayingInThePickedIconColour() {
        CustomImageCaptureActivity a = Robolectric.buildActivity(CustomImageCaptureActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.main_screen_example_for_theme_layout_restante_host_tabs);
        assertEquals(7, pager.getAdapter().getCount());
        // Page index 1, the second page, carries the songs tab title.
        assertEquals(a.getString(R.string.tabMusicasName), pager.getAdapter().getPageTitle(1));
        RecyclerView rv = samples(a);
        assertEquals(10, rv.getAdapter().getItemCount());
        TextView first = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fragment_tab_musicas_nome_musica);
        assertEquals(first.getText(), ((TextView) a.findViewById(R.id.main_screen_example_for_theme_player_titulo)).getText());
        // Before any pick, the playing row shows the accent light colour.
        assertEquals(a.getColor(app.dialogs.AppUtils.accentLightColor), first.getCurrentTextColor());

        a.findViewById(R.id.activity_custom_image_capture_container_btn_iconColor).performClick();
        // Runs the work posted by the click, so the dialog fragment is added and its dialog exists
        // before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("colorPicker")).getDialog();
        GridView grid = findGrid(dialog.getWindow().getDecorView());
        int red = -1;
        // Adapter items are colour resource ids, compared by value; the index holding red1 is the
        // one clicked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) if ((Integer) grid.getAdapter().getItem(i) == R.color.red1) red = i;
        grid.performItemClick(null, red, red);
        // The recolour reaches the list only after more main-thread work, so the check polls.
        // samples is called again each round because the fragment's list can be replaced.
        Lists.waitFor(() -> {
            Lists.layout(a);
            RecyclerView.ViewHolder h = samples(a).findViewHolderForAdapterPosition(0);
            return h != null && ((TextView) h.itemView.findViewById(R.id.fragment_tab_musicas_nome_musica)).getCurrentTextColor() == a.getColor(R.color.red1);
        }, "the first song in red");
    }
}
