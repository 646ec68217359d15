/*
 * Supplies the main screen's seven tabbed pages. Position 0 builds a SongsTabFragment and every
 * other position builds a DefaultTabFragment, with titles read from string resources through the
 * stored Context.
 */
package app.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.lorverix.musicplayer.R;

public class MainTabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    Context context;

    public MainTabsAdapter(androidx.fragment.app.FragmentManager fm, Context c) {
        super(fm);
        context = c;
    }

    /**
     * Seven pages; this must match the cases 0 to 6 in getPageTitle.
     */
    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public int getItemPosition(Object object){
        // Delegates to the base PagerAdapter, which reports every position as unchanged, so
        // existing page fragments are kept on notifyDataSetChanged.
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new SongsTabFragment();
        // Positions 1 to 6 all use this page type, and a new instance is returned whenever the
        // pager asks for one.
        return new DefaultTabFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.tabRecentsName);
            case 1:
                return context.getResources().getString(R.string.tabMusicasName);
            case 2:
                return context.getResources().getString(R.string.tabAlbunsName);
            case 3:
                return context.getResources().getString(R.string.tabArtistasName);
            case 4:
                return context.getResources().getString(R.string.tabPastasName);
            case 5:
                return context.getResources().getString(R.string.tabGenerosName);
            case 6:
                return context.getResources().getString(R.string.tabPlaylistName);
            default:
                // Positions outside 0 to 6 have no title.
                return null;
        }
    }

}
