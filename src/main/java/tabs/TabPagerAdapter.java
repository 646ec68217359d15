package tabs;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.tabAlbuns.AlbumsFragment;
import com.lorverix.musicplayer.tabMusicas.MusicasFragment;

import altaria.PlaylistTabFragment;
import app.genres.GenreFragment;
import app.list.MusicListFragment;

/**
 * Main's seven tabs. Page N is the fragment whose onResume checks for page N: 0 recents and
 * favourites, 1 songs, 2 albums, 3 artists, 4 folders, 5 genres, 6 playlists. The getters return
 * the fragment the pager made for that page, or null while it has not been made. Main rebuilds the
 * tabs (after a scan or a sort change) by setting a new adapter: its pages are new fragments, which
 * load afresh.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final Activity activity;
    private final Fragment[] pages = new Fragment[7];

    public TabPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 7;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new app.recents.LibraryFragment();
            case 1:
                return new MusicasFragment();
            case 2:
                return new AlbumsFragment();
            case 3:
                return new MusicListFragment();
            case 4:
                return new app.folder.LibraryFragment();
            case 5:
                return new GenreFragment();
            default:
                return new PlaylistTabFragment();
        }
    }

    /**
     * The pager hands back a fragment it restored as well as one it made, so each page is kept here.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        pages[position] = (Fragment) item;
        return item;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        if (pages[position] == object) pages[position] = null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getResources().getString(R.string.tabRecentsName);
            case 1:
                return activity.getResources().getString(R.string.tabMusicasName);
            case 2:
                return activity.getResources().getString(R.string.tabAlbunsName);
            case 3:
                return activity.getResources().getString(R.string.tabArtistasName);
            case 4:
                return activity.getResources().getString(R.string.tabPastasName);
            case 5:
                return activity.getResources().getString(R.string.tabGenerosName);
            case 6:
                return activity.getResources().getString(R.string.tabPlaylistName);
            default:
                return null;
        }
    }

    // The Activity and flag arguments are Main's call shape; the page itself is all they select.

    public app.recents.LibraryFragment getFavoritesTab(Activity activity, boolean flag) {
        return (app.recents.LibraryFragment) pages[0];
    }

    public MusicasFragment getSongsTab(Activity activity, boolean flag, boolean hardReset) {
        return (MusicasFragment) pages[1];
    }

    public AlbumsFragment getAlbumsTab(Activity activity, boolean flag) {
        return (AlbumsFragment) pages[2];
    }

    public MusicListFragment getArtistsTab(Activity activity, boolean flag) {
        return (MusicListFragment) pages[3];
    }

    public app.folder.LibraryFragment getFoldersTab(Activity activity, boolean flag) {
        return (app.folder.LibraryFragment) pages[4];
    }

    public GenreFragment getGenresTab(Activity activity, boolean flag) {
        return (GenreFragment) pages[5];
    }

    public PlaylistTabFragment getPlaylistsTab(Activity activity, boolean flag) {
        return (PlaylistTabFragment) pages[6];
    }
}
