package com.lorverix.musicplayer.tabNewFiles;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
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
import java.lang.reflect.Field;
import java.util.List;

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
        resetDatabase();
        File music = tmp.newFolder("Music");
        long now = System.currentTimeMillis();
        MakeAudio.write(new File(music, "a.wav"), "Alpha", "Ann", "First", "Jazz", 1, 2).setLastModified(now - 300_000);
        MakeAudio.write(new File(music, "b.wav"), "Beta", "Bob", "Second", "Rock", 1, 2).setLastModified(now - 100_000);
        MakeAudio.write(new File(music, "c.wav"), "Gamma", "Bob", "Second", "Rock", 2, 2).setLastModified(now - 200_000);
        HostMedia.install(music);
    }

    @After
    public void tearDown() throws Exception {
        resetDatabase();
    }

    private static void resetDatabase() throws Exception {
        Field instance = MusicDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        MusicDatabase old = (MusicDatabase) instance.get(null);
        if (old != null) old.close();
        instance.set(null, null);
    }

    @Test
    public void newestFilesComeFirstAndATapPlaysThatList() {
        tabNewFilesAsActivity a = Lists.start(tabNewFilesAsActivity.class, new Intent(context, tabNewFilesAsActivity.class));
        RecyclerView rv = Lists.list(a, R.id.activity_main_recycler_view_base_recyclerViewLayout, 3);
        assertEquals(List.of("Beta", "Gamma", "Alpha"), Lists.column(rv, R.id.fragment_tab_musicas_nome_musica));

        Lists.row(rv, R.id.fragment_tab_musicas_nome_musica, "Gamma").performClick();
        Intent player = Lists.nextStarted(a);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        assertEquals(1, player.getIntExtra("position_clicked", -1));
    }

    @Test
    public void searchButtonOpensTheSearch() {
        tabNewFilesAsActivity a = Lists.start(tabNewFilesAsActivity.class, new Intent(context, tabNewFilesAsActivity.class));
        Lists.list(a, R.id.activity_main_recycler_view_base_recyclerViewLayout, 3);
        a.findViewById(R.id.activity_newFiles_btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), Lists.nextStarted(a).getComponent().getClassName());
    }
}
