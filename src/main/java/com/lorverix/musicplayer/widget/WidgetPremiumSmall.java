/*
 * Drives a small home-screen player widget that shows the current track's title, artist,
 * play/pause and shuffle state, favorite heart and cover art. Player status broadcasts reach
 * onReceive, which builds fresh RemoteViews and asks ArtworkLoader for the cover; artLoadListener
 * hands the result to ImageLoader, and imageListener sets the bitmap or a default drawable before
 * pushing the views through updateWidgets. Button taps come back to this class as broadcasts and
 * are forwarded as command broadcasts limited to the app's package. The callbacks rely on the
 * context, remoteViews and mediaUrl fields, which onReceive sets before the loaders run.
 */
package com.lorverix.musicplayer.widget;

import app.billing.AppPreferences;
import app.helpers.CrashReporter;
import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WidgetPremiumSmall extends AppWidgetProvider {

    /**
     * Set on every onReceive; the loader callbacks read it because their signatures carry no
     * Context.
     */
    private Context context;
    /**
     * Views pushed to every placed widget; replaced on each status broadcast and then changed in
     * place by the artwork callbacks.
     */
    RemoteViews remoteViews;

    // Copy of the views taken before the cover bitmap is added, used when the bitmap update fails
    private RemoteViews viewsWithoutCover;
    /**
     * Media URL of the latest status broadcast; loader results are compared against it so that art
     * for an earlier track is dropped.
     */
    private String mediaUrl;
    /**
     * Created once per status broadcast, then shut down and cleared after its result is handled or
     * its construction fails.
     */
    private ArtworkLoader artLoadTask;
    private ImageLoader imageLoader;
    /**
     * Only reported as a crash key; it turns false at the first artwork request.
     */
    private boolean firstLoad = true;

    /**
     * Receives the artwork URL for a request. A non-null URL whose id matches mediaUrl goes on to
     * ImageLoader, and a null URL sets the default cover at once. A non-null URL with a mismatched
     * id does nothing and pushes no update.
     */
    ArtworkLoader.ArtworkListener artLoadListener = new ArtworkLoader.ArtworkListener() {
        @Override
        public void onArtworkReady(String url, String id, SimpleDraweeView artV, int i) {
            try {
                if (url != null) {
                    // Only load the artwork if it still belongs to the current item
                    if (mediaUrl != null) {
                        if (mediaUrl.equals(id)) {
                            int resId = R.dimen.widget_premium_small_dimen_largura;
                            int tamanhoOnDPS = (int) context.getResources().getDimension(resId);
                            // Fetches at 70% of the widget width dimension, so a width of 100 px
                            // gives a 70 px request. The id goes along with it, and
                            // onSuccessWithPath compares the string it receives against mediaUrl.
                            imageLoader.fetchImage(url, (int) (tamanhoOnDPS * .7), imageListener, id);
                        }
                    }
                } else {
                    remoteViews.setImageViewResource(R.id.widget_layout_small_img_musica, R.drawable.musictop135dp);
                    updateWidgets(context);
                    if (artLoadTask != null) artLoadTask.shutdown(); artLoadTask = null;
                }
            }catch (Exception e){
                updateWidgets(context);
                FirebaseCrashlytics.getInstance().setCustomKey("isInitiadNow", firstLoad);
                FirebaseCrashlytics.getInstance().setCustomKey("mContext_Null", context == null);
                app.helpers.AppUtils.logError(true, e, context);
            } finally {
                // Runs on success and on failure, so the loader is released after every result; in
                // the null-URL branch it is already null by this point.
                if (artLoadTask != null) artLoadTask.shutdown(); artLoadTask = null;
            }
        }
    };

    ImageLoader.ImageCallback imageListener = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap loadedImage) {
        }

        @Override
        public void onSuccessWithPath(Bitmap loadedImage, String url) {
            // Three cases: the current item with no bitmap gets the default cover; the current
            // item with a bitmap gets that bitmap; a result for any other item resets the cover to
            // the default.
            if (mediaUrl.equals(url) && loadedImage == null) {
                remoteViews.setImageViewResource(R.id.widget_layout_small_img_musica, R.drawable.musictop135dp);
                updateWidgets(context);
            } else if (mediaUrl.equals(url) && loadedImage != null) {
                // The snapshot is taken before the bitmap is set, so updateWidgets can fall back
                // to it. It is cleared right after because updateWidgets has finished by then.
                viewsWithoutCover = remoteViews.clone();
                remoteViews.setImageViewBitmap(R.id.widget_layout_small_img_musica, loadedImage);
                updateWidgets(context);
                viewsWithoutCover = null;
            } else {
                remoteViews.setImageViewResource(R.id.widget_layout_small_img_musica, R.drawable.musictop135dp);
                updateWidgets(context);
            }
        }

        @Override
        public void onDone(Boolean result) {
        }
    };

    /**
     * Reuses remoteViews when it exists, otherwise inflates the layout, and attaches the same
     * click intents in both branches. Title, artist and cover open the full-screen player; each
     * button broadcasts its own internal action. All use request code 0, but the broadcast intents
     * differ by action, so each button gets a distinct PendingIntent.
     */
    private RemoteViews buildRemoteViews(Context context) {
        Intent trackActivity = new Intent(context, FullScreenPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("iscallfromNotification", true);
        trackActivity.putExtras(bundle);
        // SINGLE_TOP reuses the player activity if it is already on top instead of stacking a new
        // one.
        trackActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, trackActivity, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews updateViews;
        if (remoteViews != null) {
            updateViews = remoteViews;
        } else {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_small);
            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_titulo_musica, pending);
            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_artista_musica, pending);
            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_img_musica, pending);

            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_play_pause, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString()));
            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_anterior, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString()));
            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_proximo, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Next.toString()));
            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_shuffle, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString()));
            updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_favorite, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString()));
            return updateViews;
        }

        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_titulo_musica, pending);
        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_artista_musica, pending);
        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_img_musica, pending);

        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_play_pause, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString()));
        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_anterior, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString()));
        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_proximo, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Next.toString()));
        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_shuffle, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString()));
        updateViews.setOnClickPendingIntent(R.id.widget_layout_small_btn_favorite, createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString()));

        return updateViews;
    }

    /**
     * Re-attaches click intents and then pushes the views to each placed instance. updateAppWidget
     * throws IllegalArgumentException when the views are too large, for example a bitmap over the
     * RemoteViews memory limit. In that case it retries that instance with the cover cleared and
     * the default drawable set.
     */
    private void updateWidgets(Context context) {
        remoteViews = buildRemoteViews(context);
        AppWidgetManager appWidgetManager;
        appWidgetManager = AppWidgetManager.getInstance(context);
        // Only instances of this provider class are updated; with none placed the loop does
        // nothing.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WidgetPremiumSmall.class.getName()));
        for (int AppWidgetId : appWidgetIds) {
            try {
                appWidgetManager.updateAppWidget(AppWidgetId, remoteViews);
            } catch (IllegalArgumentException ar) {
                try {
                    // Retry with the default artwork instead of the loaded bitmap
                    if (viewsWithoutCover != null) {
                        remoteViews = viewsWithoutCover;
                        viewsWithoutCover = null;
                        remoteViews = buildRemoteViews(context);
                    }
                    remoteViews.setImageViewBitmap(R.id.widget_layout_small_img_musica, null);
                    remoteViews.setImageViewResource(R.id.widget_layout_small_img_musica, R.drawable.musictop135dp);
                    appWidgetManager.updateAppWidget(AppWidgetId, remoteViews);
                } catch (Exception e) {
                    app.helpers.AppUtils.logError(true, e, context);
                }
            }
        }
    }

    /**
     * Explicit intent to this provider's own class, so a tap comes back into onReceive with the
     * internal action set.
     */
    protected PendingIntent createActionIntent(Context context, String actionStr) {
        Intent i = new Intent(context, getClass());
        i.setAction(actionStr);
        PendingIntent p = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        return p;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Only defers to the base class; a size change does not alter the layout.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Crash reporting is set up on each broadcast; its failures are swallowed so the
            // widget keeps working.
            CrashReporter.init(context.getApplicationContext(), false);
            FirebaseCrashlytics.getInstance().setCustomKey("WidgetNameForCrash", getClass().getName());
        } catch (Exception e) {}

        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        this.context = context;
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context.getPackageName(), WidgetPremiumSmall.class.getName());
        int[] ids = gm.getAppWidgetIds(cn);

        // With no widget placed, every broadcast is ignored, including the standard update actions
        // that would reach onUpdate.
        if (ids.length == 0) {
            return;
        }

        String actionStr = intent.getAction();

        // The four player status actions share one handler that redraws the whole widget.
        if (actionStr.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData.toString())
                || actionStr.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleChange.toString())
                || actionStr.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastMetadataUpdate.toString())
                || actionStr.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage.toString())) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            extras = (Bundle) extras.clone();

            String mediaURL = extras.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
            // Fresh views on each status so nothing carries over from the previous track. Click
            // intents are added later by updateWidgets, and the cover stays at the layout default
            // until the artwork path sets it.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_small);
            mediaUrl = mediaURL;

            remoteViews.setTextViewText(R.id.widget_layout_small_titulo_musica, extras.getString(BroadcastRegistry.ExtraKey.Title.name()));
            remoteViews.setTextViewText(R.id.widget_layout_small_artista_musica, extras.getString(BroadcastRegistry.ExtraKey.ArtistName.name()));
            // Only a value of 3 shows the pause icon; any other value, including a missing key
            // read as 0, shows play.
            if (intent.getExtras().getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.toString()) == 3) {
                remoteViews.setImageViewResource(R.id.widget_layout_small_btn_play_pause, R.drawable.pause55dpborda);
            } else {
                remoteViews.setImageViewResource(R.id.widget_layout_small_btn_play_pause, R.drawable.play55dpborda);
            }

            // A missing or empty state, or any value other than the two handled, leaves the
            // shuffle icon at the layout default.
            String shuffleState = intent.getExtras().getString(BroadcastRegistry.ExtraKey.ShuffleState.toString(), "");
            if (!shuffleState.equals("")) {
                if (shuffleState.equals("Enabled")) {
                    remoteViews.setImageViewResource(R.id.widget_layout_small_btn_shuffle, R.drawable.shunfle30dp_enabled);
                } else if (shuffleState.equals("Disabled")) {
                    remoteViews.setImageViewResource(R.id.widget_layout_small_btn_shuffle, R.drawable.shunfle30dp_disabled);
                }
            }

            String idMusica = extras.getString(BroadcastRegistry.ExtraKey.IDMusic.name());
            boolean isFavorited = MusicDatabase.getInstance(context).isFavorite(idMusica, false);
            if (isFavorited) {
                remoteViews.setImageViewResource(R.id.widget_layout_small_btn_favorite, R.drawable.coracao_cheio30dp);
            } else {
                remoteViews.setImageViewResource(R.id.widget_layout_small_btn_favorite, R.drawable.coracao_vazio30dp);
            }

            // Stores the item id so a later tap on the favorite button knows which item to toggle.
            AppPreferences.getInstance(context).setItemIdWidget(idMusica, context);

            try {
                firstLoad = false;
                artLoadTask = new ArtworkLoader(context, "WidgS", artLoadListener);
            } catch (Exception | OutOfMemoryError e) {
                remoteViews.setImageViewResource(R.id.widget_layout_small_img_musica, R.drawable.musictop135dp);
                updateWidgets(context);
                if (artLoadTask != null) artLoadTask.shutdown(); artLoadTask = null;
                return;
            }
            // The views built above reach the screen only when artLoadListener or imageListener
            // calls updateWidgets.
            artLoadTask.requestImage(mediaURL, Boolean.FALSE, extras.getString(BroadcastRegistry.ExtraKey.AlbumID.name()), extras.getString(BroadcastRegistry.ExtraKey.IDMusic.name()), null, -1);

        } else if (actionStr.equals(BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString())) {
            // Button taps are translated into player commands; setPackage keeps each command
            // broadcast inside this app.
            Intent it = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPrevious.toString());
            it.setPackage(context.getPackageName());
            context.sendBroadcast(it);

        } else if (actionStr.equals(BroadcastRegistry.IntentAction.Widget_Internal_Next.toString())) {
            Intent it = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext.toString());
            it.setPackage(context.getPackageName());
            context.sendBroadcast(it);
        } else if (actionStr.equals(BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString())) {
            Intent it = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandPlayPause.toString());
            it.setPackage(context.getPackageName());
            context.sendBroadcast(it);
        } else if (actionStr.equals(BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString())) {
            Intent it = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComand_UpdateShuffle.toString());
            it.setPackage(context.getPackageName());
            context.sendBroadcast(it);

        } else if (actionStr.equals(BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString())) {
            // Uses the id stored by the last status broadcast; without one, the tap is ignored.
            String itemId = AppPreferences.getInstance(context).getItemIdWidget();

            if (itemId == null || itemId.equals("")) {
                return;
            }

            AppUtils.toggleFavorite(itemId, MusicDatabase.getInstance(context), context);

            // After toggling, asks for the current item again so the status broadcast that follows
            // redraws the heart.
            Intent it = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem.toString());
            it.setPackage(context.getPackageName());
            context.sendBroadcast(it);

        } else {
            // Other actions go to AppWidgetProvider, which dispatches the standard widget
            // broadcasts such as update to onUpdate.
            super.onReceive(context, intent);
        }

    }

    /**
     * Pushes whatever views exist at once, which may be the bare layout with click intents only.
     * If storage permission is granted, it then requests the current item so a status broadcast
     * fills in the content.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            CrashReporter.init(context.getApplicationContext(), false);
            FirebaseCrashlytics.getInstance().setCustomKey("WidgetNameForCrash", getClass().getName());
        } catch (Exception e) {}

        updateWidgets(context);
        if (!AppUtils.checkStoragePermission(context, false)) {
            return;
        }
        Intent it = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem.toString());
        it.setPackage(context.getPackageName());
        context.sendBroadcast(it);
    }

}
