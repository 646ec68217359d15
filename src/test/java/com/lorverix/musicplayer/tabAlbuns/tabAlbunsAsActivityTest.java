/*
 * Tests the album screen that the Artists and Genres sections open, under Robolectric. setUp
 * builds a four-song library: a, b and d with MakeAudio's default tags, and c written with
 * explicit tags. Each test walks the screens as a user would. It opens a section, taps a row, then
 * starts the next activity from the Intent the previous one fired, using Lists.nextStarted and
 * Lists.start, and checks the titles listed or the player Intent's extras.
 */
package com.lorverix.musicplayer.tabAlbuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ViewType;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The album screen of an artist or genre: its albums; a tap opens the album's songs; the shuffle button. */
@RunWith(RobolectricTestRunner.class)
public class tabAlbunsAsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        FreshDatabase.forget();
        File music = tmp.newFolder("Music");
        MakeAudio.songs(music, "a.wav", "b.wav");
        // c.wav is titled Gamma, by Bob, on album Second, in genre Pop, so Second mixes a Bob song
        // from the defaults with this one and mixes genres.
        MakeAudio.write(new File(music, "c.wav"), "Gamma", "Bob", "Second", "Pop", 2, 2);
        MakeAudio.songs(music, "d.wav");
        HostMedia.install(music);
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /** The album screen the Artists tab opens for Bob. */
    private tabAlbunsAsActivity bobsAlbums() {
        Activity artists = Lists.section(ViewType.Artistas);
        RecyclerView rv = Lists.list(artists, 2);
        Lists.row(rv, R.id.fragment_artistas_card_view_nome_artista, "Bob").performClick();
        return Lists.start(tabAlbunsAsActivity.class, Lists.nextStarted(artists));
    }

    @Test
    public void artistsAlbumsOpenTheirSongsAndATapPlaysTheAlbumFromThatSong() {
        tabAlbunsAsActivity albums = bobsAlbums();
        RecyclerView rv = Lists.list(albums, 2);
        // Only Bob's two albums are listed, in this order.
        assertEquals(List.of("Second", "Third"), Lists.column(rv, R.id.fragment_albuns_card_view_album_name));

        Lists.row(rv, R.id.fragment_albuns_card_view_album_name, "Second").performClick();
        Intent next = Lists.nextStarted(albums);
        assertEquals(tabMusicasAsActivity.class.getName(), next.getComponent().getClassName());
        tabMusicasAsActivity songs = Lists.start(tabMusicasAsActivity.class, next);
        rv = Lists.list(songs, 2);
        // Album Second lists Beta from the defaults and Gamma from c.wav.
        assertEquals(List.of("Beta", "Gamma"), Lists.column(rv, R.id.fragment_tab_musicas_nome_musica));

        Lists.row(rv, R.id.fragment_tab_musicas_nome_musica, "Gamma").performClick();
        Intent player = Lists.nextStarted(songs);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        ArrayList<String> ids = player.getStringArrayListExtra("lista_ids");
        // The player gets the whole album with the tapped song's index: Gamma is second in [Beta,
        // Gamma], so position_clicked is 1.
        assertEquals(List.of(Lists.idOf("Beta"), Lists.idOf("Gamma")), ids);
        assertEquals(1, player.getIntExtra("position_clicked", -1));
    }

    @Test
    public void shuffleButtonPlaysEveryAlbumOfTheArtistShuffled() {
        tabAlbunsAsActivity albums = bobsAlbums();
        Lists.list(albums, 2);
        albums.findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_btnPlayAll).performClick();
        Intent player = Lists.nextStarted(albums);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Three ids: Beta and Gamma from Second plus the one song on Third, which is every song by
        // Bob.
        assertEquals(3, player.getStringArrayListExtra("lista_ids").size());
        assertTrue(player.getBooleanExtra("LigarShuffleNovaLista", false));
    }

    @Test
    public void genresAlbumsOpenTheSongsOfThatGenreAndAlbum() {
        Activity genres = Lists.section(ViewType.Generos);
        RecyclerView rv = Lists.list(genres, 2);
        // Rock is the genre of the default songs; c.wav's Pop is left out.
        Lists.row(rv, R.id.fragment_tab_generos_nome_genero, "Rock").performClick();
        tabAlbunsAsActivity albums = Lists.start(tabAlbunsAsActivity.class, Lists.nextStarted(genres));
        rv = Lists.list(albums, 2);
        assertEquals(List.of("Second", "Third"), Lists.column(rv, R.id.fragment_albuns_card_view_album_name));

        Lists.row(rv, R.id.fragment_albuns_card_view_album_name, "Second").performClick();
        // The album's song list is opened from the genre screen's Intent, so the genre filter
        // still applies to the songs.
        tabMusicasAsActivity songs = Lists.start(tabMusicasAsActivity.class, Lists.nextStarted(albums));
        rv = Lists.list(songs, 1);
        // Gamma, on the same album, is Pop
        assertEquals(List.of("Beta"), Lists.column(rv, R.id.fragment_tab_musicas_nome_musica));
    }
}
