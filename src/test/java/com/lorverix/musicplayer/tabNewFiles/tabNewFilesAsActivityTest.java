/*
 * Checks the new-files screen on Robolectric. setUp writes three audio files with staggered
 * modification times and registers their folder as the phone's media, then each test starts the
 * screen and reads its list. One test checks the newest-first order, and that tapping a row starts
 * the full-screen player with the whole list and the tapped position. The other checks that the
 * search button starts the search screen.
 */
package com.lorverix.musicplayer.tabNewFiles;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The new-files screen: the newest files first; a tap plays; the search button. */
@RunWith(RobolectricTestRunner.class)
public class tabNewFilesAsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshDatabase.forget();
        // One timestamp for all three files keeps their gaps exact: b is 100 s old, c 200 s and a
        // 300 s, so newest first reads b, c, a.
        long now = System.currentTimeMillis();
        File music = MakeAudio.songs(tmp.newFolder("Music"), "a.wav", "b.wav", "c.wav");
        new File(music, "a.wav").setLastModified(now - 300_000);
        new File(music, "b.wav").setLastModified(now - 100_000);
        new File(music, "c.wav").setLastModified(now - 200_000);
        HostMedia.install(music);
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    @Test
    public void newestFilesComeFirstAndATapPlaysThatList() {
        tabNewFilesAsActivity a = Lists.start(tabNewFilesAsActivity.class, new Intent(context, tabNewFilesAsActivity.class));
        RecyclerView rv = Lists.list(a, 3);
        // The expected titles follow that b, c, a order of modification times.
        assertEquals(List.of("Beta", "Gamma", "Alpha"), Lists.column(rv, R.id.fragment_tab_musicas_nome_musica));

        Lists.row(rv, R.id.fragment_tab_musicas_nome_musica, "Gamma").performClick();
        Intent player = Lists.nextStarted(a);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        // Gamma is the second row of the newest-first list, hence position 1 counting from zero,
        // while lista_ids carries all three rows and not just the tapped one.
        assertEquals(1, player.getIntExtra("position_clicked", -1));
    }

    @Test
    public void searchButtonOpensTheSearch() {
        tabNewFilesAsActivity a = Lists.start(tabNewFilesAsActivity.class, new Intent(context, tabNewFilesAsActivity.class));
        Lists.list(a, 3);
        a.findViewById(R.id.activity_newFiles_btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), Lists.nextStarted(a).getComponent().getClassName());
    }
}
