/*
 * Builds a three-song library in a temporary Music folder, installs it with HostMedia and opens
 * the search screen. Queries are typed into the EditText inside the SearchView, and the visible
 * texts of the result list are read back. On each poll, type() lays out the RecyclerView at a
 * fixed size so rows for the current results exist. It polls until an expected text appears or,
 * with a null expectation, until the adapter is empty. tearDown has FreshDatabase forget its state
 * between tests.
 */
package com.lorverix.musicplayer.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static host.Lists.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lapism.searchview.SearchView;
import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.MakeAudio;

/** The search screen: typing lists the matching songs, albums and artists of the library. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        // Two songs share the artist The Sines and the album First Light. The third, by Square
        // Root on Basement, is the one a "sines" query must leave out.
        File dir = tmp.newFolder("Music");
        MakeAudio.write(new File(dir, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        MakeAudio.write(new File(dir, "b.wav"), "Second Wave", "The Sines", "First Light", "Ambient", 2, 2);
        MakeAudio.write(new File(dir, "c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        HostMedia.install(dir);
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // type() looks up the search box and lays out the list, so both must exist before any test
        // types.
        waitFor(() -> search.findViewById(R.id.activity_search_searchView) != null
                && ((RecyclerView) search.findViewById(R.id.search_activity_recyclerViewLayout)).getLayoutManager() != null);
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /**
     * Collects the text of every visible TextView under v, depth-first in child order. Only the
     * TextView's own visibility is checked, so a hidden parent does not exclude its children.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Types the query into the search box and returns the texts the result list then shows. */
    private List<String> type(String query, String expected) {
        SearchView box = search.findViewById(R.id.activity_search_searchView);
        // The query goes into the EditText nested inside the library's SearchView, found by
        // walking its children.
        EditText edit = findEdit(box);
        edit.setText(query);
        RecyclerView list = search.findViewById(R.id.search_activity_recyclerViewLayout);
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            if (list.getAdapter() == null) return false;
            // Each poll measures and lays out the list at exactly 1080 by 4000, so rows for the
            // latest results are created as children before their texts are read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            shown.clear();
            shown.addAll(texts(list));
            // With a null expectation the wait ends on an empty adapter; otherwise it ends once
            // the expected text is shown. shown holds the texts of that last poll.
            return expected == null ? list.getAdapter().getItemCount() == 0 : shown.contains(expected);
        });
        return shown;
    }

    private static EditText findEdit(View v) {
        // Depth-first search that returns the first EditText found, or null when the subtree has
        // none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void typingListsTheMatchingSongsAlbumsAndArtists() {
        List<String> shown = type("sines", "The Sines");
        assertTrue(shown.toString(), shown.contains("First Light")); // the album by that artist
        assertFalse(shown.toString(), shown.contains("Basement"));
        assertFalse(shown.toString(), shown.contains("Square Root"));

        shown = type("  hum ", "Low Hum"); // a song title, spaces trimmed
        assertFalse(shown.toString(), shown.contains("Morning Tone"));
    }

    @Test
    public void aQueryMatchingNothingListsNothing() {
        // A matching query runs first, so the empty result for "zzz" replaces a list that had
        // rows.
        type("sines", "The Sines");
        type("zzz", null);
    }

    @Test
    public void theBackIconClosesTheScreen() {
        SearchView box = search.findViewById(R.id.activity_search_searchView);
        // The back icon is reached as the first child of the first child of the SearchView's first
        // child, which ties this test to the library's view layout.
        ViewGroup row = (ViewGroup) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
        row.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
    }
}
