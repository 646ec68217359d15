/*
 * Fills a RecyclerView with ten fixed sample songs, built in the constructor as HashMaps of
 * strings. Each song is bound to a card showing its title, artist, duration and cover image.
 * Colors arrive as color resource IDs and are resolved at bind time. The first row is shown as
 * playing, and binding it also writes its title, artist and cover into player views that belong to
 * the hosting activity rather than to the row. SongsTabFragment creates this adapter and attaches
 * it to its list.
 */
package app.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import app.dialogs.AppUtils;
import app.dialogs.ImageLoader;
import app.dialogs.TimeFormatter;

public class SongAdapter extends RecyclerView.Adapter {

    /**
     * Pixel size read from a dimension resource and truncated to int. It is used as both the width
     * and the height of every image load.
     */
    private int imageSize;
    private ImageLoader imageLoader;
    /**
     * Set on both constructor paths: the song count on success, or 0 after an exception. So
     * getItemCount never unboxes null.
     */
    private Integer itemCount;
    private android.app.Activity activity;
    private ArrayList songs;
    /**
     * The three colors are color resource IDs, not color values; they are resolved with
     * getResources().getColor in the holder and in bindSong.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * A value of 0 means no card background is applied.
     */
    private int backgroundColor;
    /**
     * Alpha for the title only; the artist and duration use AppUtils.alphaFactor.
     */
    private float textAlpha;


    public class SongViewHolder extends RecyclerView.ViewHolder {

        private final TextView artistView;
        private final TextView durationView;
        private final TextView titleView;
        private final ImageView optionsIcon;
        private final SimpleDraweeView coverView;
        private AVLoadingIndicatorView loadingIndicator;
        private final CardView cardView;

        public SongViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.fragment_tab_musicas_nome_musica);
            artistView = (TextView) view.findViewById(R.id.fragment_tab_musicas_artista_musica);
            durationView = (TextView) view.findViewById(R.id.fragment_tab_musicas_duracao_musica);
            coverView = (SimpleDraweeView) view.findViewById(R.id.fragment_tab_musicas_img_musica);
            cardView = (CardView) view.findViewById(R.id.fragment_tab_musicas_card_view);
            // Reads the outer adapter's backgroundColor and activity, which the constructor sets
            // before any holder can be created.
            if (backgroundColor != 0){
                cardView.setAlpha(1.0f);
                cardView.setBackgroundColor(activity.getResources().getColor(backgroundColor));
            }
            loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.fragment_tab_musicas_playing_indicator);
            optionsIcon = (ImageView) view.findViewById(R.id.fragment_tab_musicas_options_icon);
        }

        public SimpleDraweeView getCoverView() {
            return coverView;
        }

        public AVLoadingIndicatorView getLoadingIndicator() {
            return loadingIndicator;
        }

        public TextView getArtistView() {
            return artistView;
        }

        public TextView getDurationView() {
            return durationView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getOptionsIcon() {
            return optionsIcon;
        }
    }


    public SongAdapter(FragmentActivity activity, int primary_color, int accent_color, int background_color, float text_alpha){
        try {
            this.activity = activity;
            this.imageSize = (int) activity.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);
            // Obtained once and reused for every cover load in bindSong.
            imageLoader = ImageLoader.getInstance(this.activity);
            primaryColor = primary_color;
            accentColor = accent_color;
            backgroundColor = background_color;
            textAlpha = text_alpha;
            // Construindo listagem
            songs = new ArrayList();
            HashMap song;
            // i runs from 0 to 9 inclusive, giving ten entries, and i equal to 9 falls through to
            // the final else.
            for (int i = 0; i <= 9; i++){
                song = new HashMap();
                // SEM ID
                if (i == 0) {
                    song.put("title", "Happy");
                    song.put("artist", "Mary Markop");
                    // Durations are kept as numeric strings and parsed with Long.parseLong in
                    // bindSong.
                    song.put("duration", "310000");
                    // The drawable resource ID is stored as a string and turned back into an int
                    // with Integer.parseInt when the cover is loaded.
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_002));
                } else if (i == 1) {
                    song.put("title", "Party");
                    song.put("artist", "DJ Joel");
                    song.put("duration", "350000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_001));
                } else if (i == 2) {
                    song.put("title", "Enjoy now");
                    song.put("artist", "Marcos C");
                    song.put("duration", "210000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_003));
                } else if (i == 3) {
                    song.put("title", "Workout");
                    song.put("artist", "Selected DJ");
                    song.put("duration", "320000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_004));
                } else if (i == 4) {
                    song.put("title", "This is my City Remix");
                    song.put("artist", "Jonas Curt");
                    song.put("duration", "210000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_005));
                } else if (i == 5) {
                    song.put("title", "Party Today");
                    song.put("artist", "Mary Hancoop");
                    song.put("duration", "312000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_006));
                } else if (i == 6) {
                    song.put("title", "Great City");
                    song.put("artist", "Jorg T.");
                    song.put("duration", "302000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_007));
                } else if (i == 7) {
                    song.put("title", "Great Sound");
                    song.put("artist", "Marcy C.");
                    song.put("duration", "102000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_008));
                } else if (i == 8) {
                    song.put("title", "Flying");
                    song.put("artist", "Rodrigues R.");
                    song.put("duration", "160000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_009));
                } else {
                    song.put("title", "Disco Mix");
                    song.put("artist", "Luna B.");
                    song.put("duration", "301000");
                    song.put("Drawee_Int", String.valueOf(R.drawable.music_example_010));
                }
                songs.add(song);
            }
            itemCount = songs.size();
        } catch (Exception e) {
            // Any failure while building the list leaves an empty adapter instead of a crash, and
            // the error is logged.
            itemCount = 0;
            app.helpers.AppUtils.logError(true, e, this.activity);
        }
    }

    public void bindSong(SongViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        String name = (String) ((HashMap) this.songs.get(position)).get("title");
        String artist = (String) ((HashMap) this.songs.get(position)).get("artist");
        String duration = (String) ((HashMap) this.songs.get(position)).get("duration");
        String id = (String) ((HashMap) this.songs.get(position)).get("_id");
        holder.getTitleView().setText(name);
        holder.getTitleView().setTag(id);
        // Every bind resets the title color to primary. Without this, a recycled holder that last
        // showed row 0 would keep the accent color.
        holder.getTitleView().setTextColor(activity.getResources().getColor(primaryColor));
        holder.getTitleView().setAlpha(textAlpha);
        holder.getArtistView().setText(artist);
        holder.getArtistView().setTextColor(activity.getResources().getColor(primaryColor));
        holder.getArtistView().setAlpha(AppUtils.alphaFactor);
        holder.getDurationView().setTextColor(activity.getResources().getColor(primaryColor));
        holder.getDurationView().setAlpha(AppUtils.alphaFactor);
        try {
            // For example, the first song's "310000" is parsed to 310000L and passed to
            // TimeFormatter.formatMillis. A missing or non-numeric value throws, the exception is
            // swallowed, and the duration view keeps its previous text.
            holder.getDurationView().setText(TimeFormatter.formatMillis(Long.parseLong(duration)));
        }catch (Exception e){

        }
        // Esconde o botão de menu
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.getOptionsIcon().getLayoutParams();
        // Setting the width and height to zero collapses the options icon without removing it. The
        // cast requires the icon's parent in the row layout to be a RelativeLayout.
        params.width = 0;
        params.height = 0;
        holder.getOptionsIcon().setLayoutParams(params);
        // Marca a primeira musica como TOCANDO
        if (position == 0){
            // Row 0 is marked as playing and gets the accent color, which overrides the title
            // color set above. It also pushes its title, artist and cover into activity views
            // found by ID, so those views must exist whenever this row is bound.
            holder.getLoadingIndicator().show();
            holder.getLoadingIndicator().setIndicatorColor(activity.getResources().getColor(accentColor));
            holder.getTitleView().setTextColor(activity.getResources().getColor(accentColor));
            (((android.widget.TextView) (activity.findViewById(R.id.main_screen_example_for_theme_player_titulo)))).setText(name);
            (((android.widget.TextView) (activity.findViewById(R.id.main_screen_example_for_theme_player_artist)))).setText(artist);
            // The same drawable is loaded twice: here into the activity's album view, and again
            // below into the row's own cover.
            imageLoader.loadResource(Integer.parseInt(((String) ((HashMap) this.songs.get(position)).get("Drawee_Int"))), imageSize, imageSize, (SimpleDraweeView) (activity.findViewById(R.id.main_screen_example_for_theme_img_album)), 50, -1, -1, null, true);
        } else {
            // Hiding is needed because holders are recycled; otherwise a holder that showed row 0
            // would keep its indicator visible at another position.
            holder.getLoadingIndicator().hide();
        }
        imageLoader.loadResource(Integer.parseInt(((String) ((HashMap) this.songs.get(position)).get("Drawee_Int"))), imageSize, imageSize, holder.getCoverView(), 50, -1, -1, null, true);
    }

    /**
     * The second parameter is the view type. This adapter has a single row type, so the parameter
     * is ignored.
     */
    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int skip) {
        View view = null;
        try {
            // Inflating with a null root means the layout parameters on the row's root element are
            // not applied. If this throws, View.inflate with the activity is tried; if that also
            // fails, the error is logged and null is returned.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tab_musicas, null);
        } catch (Exception e) {
            try{
                view = (View) View.inflate(activity, R.layout.fragment_tab_musicas, (ViewGroup) null);
            } catch (Exception e2) {
                app.helpers.AppUtils.logError(true, e2, activity);
                return null;
            }
        }
        return new SongViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // Unboxes the Integer set in the constructor, which is 10 after a normal build.
        return itemCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from onCreateViewHolder as a SongViewHolder, so the cast holds.
        bindSong((SongAdapter.SongViewHolder) viewHolder, position);
    }

}
