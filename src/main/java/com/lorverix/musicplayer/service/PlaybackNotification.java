/*
 * Builds and updates the playback notification from status bundles, and turns its button taps back
 * into engine commands. MusicService feeds handleCommand, which remembers the last bundle, moves
 * the service into or out of the foreground according to the play state, and registers this
 * receiver the first time it shows. The button PendingIntents are made once in the constructor and
 * reused by every build. Each one sends a broadcast limited to this package, which onReceive maps
 * back through BroadcastRegistry and reposts on EventBus as a PlaybackCommand. stopNotification
 * clears the started flag, and image reloads are then ignored until a fresh bundle arrives.
 */
package com.lorverix.musicplayer.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;

import org.greenrobot.eventbus.EventBus;

import app.dialogs.AppUtils;
import app.fullplayer.ui.NotificationChannelUtils;

/**
 * The media-style playback notification of MusicService: cover, title, artist and the previous,
 * play/pause and next buttons, tied to the engine's media session. While playing it keeps the
 * service in the foreground; paused, it stays as a plain notification. Its buttons come back here
 * as the *OnlyNotification broadcasts and go on to the engine as commands; the skin screens'
 * colour change and the remove request also arrive here.
 */
public class PlaybackNotification extends BroadcastReceiver {

    /**
     * Of these events, only OnlyReloadNotificationForImage changes what handleCommand does: it
     * forces a rebuild from the last stored bundle instead of the one passed in.
     */
    public enum NotificationEvent {
        MetadataUpdate,
        SeekToCompleted,
        ShowOrButtonUpdate,
        ErrorMessage,
        OnlyReloadNotificationForImage
    }

    /**
     * Set when the service was started with startForegroundService, which obliges it to call
     * startForeground at once.
     */
    public static boolean pendingInitialOpening = false;

    /** Channel of the app's information notifications. */
    public static String infoTag = "musicplayer_info";

    private static final String CHANNEL_ID = "musicplayer_playback";
    /**
     * One id serves startForeground, notify and cancel, so each call replaces or removes the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_CODE = 100;

    private final MusicService service;
    private final NotificationManagerCompat notificationManager;
    private final PendingIntent previousIntent;
    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent closeIntent;
    /**
     * The last status bundle shown. A colour change or image reload rebuilds the notification from
     * it.
     */
    private Bundle lastItem;
    /**
     * True while this receiver is registered. It is set in registerReceiver and cleared in
     * stopNotification.
     */
    private boolean started = false;

    public PlaybackNotification(MusicService service) throws RemoteException {
        this.service = service;
        notificationManager = NotificationManagerCompat.from(service);

        // All buttons share request code 100, but their intents differ by action, so each
        // PendingIntent stays distinct. FLAG_CANCEL_CURRENT only replaces an earlier one with the
        // same action.
        previousIntent = buttonIntent(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPreviousOnlyNotification);
        pauseIntent = buttonIntent(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPauseOnlyNotification);
        playIntent = buttonIntent(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPlayOnlyNotification);
        nextIntent = buttonIntent(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNextOnlyNotification);
        closeIntent = buttonIntent(BroadcastRegistry.IntentAction.Entrada_BroadComandRemoveNotification);

        // IMPORTANCE_LOW keeps the channel silent, so track changes do not sound or peek.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelUtils.createChannel(CHANNEL_ID,
                    service.getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // A service started with startForegroundService must be in the foreground within seconds,
        // before any track data exists.
        if (pendingInitialOpening) {
            pendingInitialOpening = false;
            // The placeholder is built from an empty bundle, so it has no title or artist and
            // shows the play button.
            service.startForeground(NOTIFICATION_ID, build(new Bundle(), false));
            registerReceiver();
        }
    }

    private PendingIntent buttonIntent(BroadcastRegistry.IntentAction action) {
        // setPackage keeps the broadcast inside the app, matching the not-exported registration on
        // newer Android.
        Intent intent = new Intent(action.toString()).setPackage(service.getPackageName());
        return PendingIntent.getBroadcast(service, REQUEST_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows or refreshes the notification from a status bundle of MusicService.notifyStatus. A
     * null bundle (image reload) rebuilds it from the last one.
     */
    public void handleCommand(Bundle bundle, NotificationEvent event) {
        // A reload before anything has been shown, or after stopNotification, does nothing. This
        // keeps a colour change from bringing back a removed notification.
        if (bundle == null || event == NotificationEvent.OnlyReloadNotificationForImage) {
            if (lastItem == null || !started) {
                return;
            }
            bundle = lastItem;
        }
        lastItem = bundle;

        // The service reports that it has nothing to play, so the notification is removed instead
        // of showing an empty one.
        if (bundle.getBoolean(BroadcastRegistry.ExtraKey.isNoMusicInService.name(), false)) {
            stopNotification();
            return;
        }

        // Only STATE_PLAYING counts as playing. Buffering, paused and stopped all get the paused
        // layout with the close button.
        boolean playing = bundle.getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.name()) == PlaybackStateCompat.STATE_PLAYING;
        android.app.Notification notification = build(bundle, playing);

        if (playing) {
            pendingInitialOpening = false;
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            if (pendingInitialOpening) {
                // A start through startForegroundService must reach the foreground even when
                // nothing plays; it leaves it again at once below.
                pendingInitialOpening = false;
                service.startForeground(NOTIFICATION_ID, notification);
            }
            // DETACH leaves the notification on screen but no longer bound to the service. The
            // notify that follows then updates it under the same id.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        // This call does nothing once the receiver is registered, so refreshing on every status
        // change is harmless.
        registerReceiver();
    }

    /**
     * Leaves the foreground and removes the notification.
     */
    public void stopNotification() {
        if (started) {
            started = false;
            // A receiver that is already unregistered throws IllegalArgumentException, which is
            // swallowed here so removal can go on.
            try {
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
            }
        }
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // The cancel is needed too, because a notification detached while paused is no longer
        // removed by stopForeground.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void registerReceiver() {
        if (started) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPreviousOnlyNotification.toString());
        filter.addAction(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPauseOnlyNotification.toString());
        filter.addAction(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPlayOnlyNotification.toString());
        filter.addAction(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNextOnlyNotification.toString());
        filter.addAction(BroadcastRegistry.IntentAction.Entrada_BroadComandChangeColorNotification.toString());
        filter.addAction(BroadcastRegistry.IntentAction.Entrada_BroadComandRemoveNotification.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(this, filter);
        }
        started = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // findByAction maps the action string back to its enum. Strings it does not know end here
        // as null and are dropped.
        BroadcastRegistry.IntentAction action = intent.getAction() == null ? null : BroadcastRegistry.findByAction(intent.getAction());
        if (action == null) {
            return;
        }
        switch (action) {
            // Each notification button is translated into the general command of the same meaning
            // and posted without extras. The engine therefore treats it like the same command sent
            // from a screen.
            case Entrada_BroadComandSkipToPreviousOnlyNotification:
                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPrevious, null));
                break;
            case Entrada_BroadComandOnlyPauseOnlyNotification:
                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPause, null));
                break;
            case Entrada_BroadComandOnlyPlayOnlyNotification:
                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPlay, null));
                break;
            case Entrada_BroadComandSkipToNextOnlyNotification:
                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext, null));
                break;
            case Entrada_BroadComandChangeColorNotification:
                // The rebuild reads AppUtils.notificationColor again in build, which is how a new
                // skin colour reaches the notification.
                handleCommand(null, NotificationEvent.OnlyReloadNotificationForImage);
                break;
            case Entrada_BroadComandRemoveNotification:
                stopNotification();
                break;
            default:
                break;
        }
    }

    private android.app.Notification build(Bundle item, boolean playing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);

        // The action order matters: 0 previous, 1 play or pause, 2 next, and 3 close only when
        // paused. The compact view below shows indices 0 to 2, so close appears only when the
        // notification is expanded.
        builder.addAction(R.drawable.previus_branco_30dp_notification_v2, service.getString(R.string.notification_previous), previousIntent);
        if (playing) {
            builder.addAction(R.drawable.pause30dp_notification, service.getString(R.string.notification_pause), pauseIntent);
        } else {
            builder.addAction(R.drawable.play30dp_notification, service.getString(R.string.notification_play), playIntent);
        }
        builder.addAction(R.drawable.next_branco30dp_notification_v2, service.getString(R.string.notification_next), nextIntent);
        // Paused, the notification can be closed by its button or swiped away: both remove it here.
        if (!playing) {
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, service.getString(R.string.notification_close), closeIntent);
        }

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        Bitmap art = null;
        // The cover comes from the media session's current metadata, not from the bundle. Without
        // a session, the notification has no large icon and is not linked to media controls.
        if (service.player != null && service.player.mediaSession != null) {
            style.setMediaSession(service.player.mediaSession.getSessionToken());
            MediaMetadataCompat metadata = service.player.mediaSession.getController().getMetadata();
            if (metadata != null) {
                art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            }
        }

        Intent open = new Intent(service, FullScreenPlayerActivity.class);
        open.putExtra("iscallfromNotification", true);
        // SINGLE_TOP makes an already open player screen receive the intent rather than start a
        // second copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.setStyle(style)
                .setColor(AppUtils.notificationColor)
                .setSmallIcon(R.drawable.launcher24dpsobordas_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .setDeleteIntent(closeIntent)
                .setContentIntent(PendingIntent.getActivity(service, REQUEST_CODE, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(item.getString(BroadcastRegistry.ExtraKey.Title.name()))
                .setContentText(item.getString(BroadcastRegistry.ExtraKey.ArtistName.name()));
        // A recycled bitmap cannot be drawn, so it is skipped and the notification is shown
        // without a cover.
        if (art != null && !art.isRecycled()) {
            builder.setLargeIcon(art);
        }
        return builder.build();
    }
}
