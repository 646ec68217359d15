/*
 * Commands reach the service through onStartCommand and go straight to the player's
 * onMessageEvent. The player answers through the MediaServiceCallback methods, and notifyStatus
 * turns those answers into EventBus events, in-package broadcasts and notification updates. A
 * main-looper handler runs checkIdleStop after idleTimeoutMillis, and each run either reschedules,
 * stops the service, or, while playing, leaves no check pending. The destroyed, creationTime and
 * stopTime fields track the service's lifetime, and pendingRestore holds notification updates back
 * after a sticky restart until playback starts.
 */
package com.lorverix.musicplayer.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import app.helpers.AppUtils;
import org.greenrobot.eventbus.EventBus;
import toast.Toaster;

/**
 * Started service that owns the player and the playback notification. It relays player callbacks
 * as EventBus PlaybackCommands and as broadcasts restricted to this package, and it stops itself
 * through repeated idle checks.
 */
public class MusicService extends Service implements MediaServiceCallback{

    /**
     * Built in onCreate by PlaybackService.create with this service as its callback; onDestroy
     * releases it and sets it to null.
     */
    public PlaybackService player;
    /**
     * Created in onCreate and rebuilt by notifyStatus when missing; it is stopped by
     * scheduleIdleCheck when playackstop is true, and by onDestroy.
     */
    private PlaybackNotification notificationManager;
    /**
     * Main-looper handler that carries the pending idle check; every scheduling path clears all
     * its callbacks first, so at most one check waits at a time.
     */
    private Handler handler;
    /**
     * Set only just before checkIdleStop calls stopSelf, so a value of 0 in onDestroy means the
     * service ended by some other route.
     */
    private long stopTime = 0;
    /**
     * Last status bundle built by notifyStatus; onPlaylistEnded adds the shuffle state to it, so
     * shuffle broadcasts also carry the current track data.
     */
    private Bundle shuffleExtras = new Bundle();
    /**
     * Set in onCreate; while the player reports NONE or CONNECTING, checkIdleStop stops the
     * service only after 70 s (the 80 s timeout minus 10 s) have passed since this time.
     */
    public long creationTime;
    /**
     * Set in onDestroy and cleared in onCreate; while it is true, onStartCommand ignores commands
     * and only runs the database cleanup.
     */
    private boolean destroyed = false;
    /**
     * Set when the system restarts the service with a null intent and the last-playing setting is
     * not true; notifyStatus then skips notification updates until a PLAYING state arrives.
     */
    private boolean pendingRestore = false;
    /**
     * Delay in milliseconds before each idle check; it is also the base of the start-up grace
     * period in checkIdleStop.
     */
    private int idleTimeoutMillis = 80_000;


    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the handler after idleTimeoutMillis. For example, if the player is paused, the
     * service stops at once unless connectedItems is non-empty. If the state is NONE 50 s after
     * creation, 50000 is less than 70000, so the check reschedules; at 80 s the same state lets
     * the service stop.
     */
    private void checkIdleStop() {
        AppUtils.appendLog(this,"RD_1084",MusicService.class.getName(),"","","",null,null,null);

        // With no handler, no later check can be posted, so the method only logs and returns and
        // the service keeps running.
        if (handler == null) {
            AppUtils.logError(true,new Exception("RD_1081"), this);
            AppUtils.appendLog(this,"RD_1081",MusicService.class.getName(),"","","",null,null,null);
            return;
        }

        // Clearing the other pending checks makes this run the only idle decision currently in
        // flight.
        handler.removeCallbacksAndMessages(null);

        // Verifica se está tocando
        int state = player.getPlaybackState();

        // No new check is posted on this path; the timer starts again only when something calls
        // scheduleIdleCheck.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            AppUtils.logError(true,new Exception("RD_1082"), this);
            AppUtils.appendLog(this,"RD_1082",MusicService.class.getName(),"","","",null,null,null);
            return;
        }

        // Parado ou pausado encerra logo; sem estado ou conectando só após o tempo limite desde a criação
        if ((state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_CONNECTING)
                || (System.currentTimeMillis() >= (creationTime + idleTimeoutMillis) - 10000L)) { //80 - 10 segundo (sibtrai 10 segundos para não ser no limite)

            // While connectedItems holds entries, each one is logged and the stop is postponed by
            // one more full interval.
            if (app.dialogs.AppUtils.connectedItems.size() > 0) {

                for (String diferenteDOResume : app.dialogs.AppUtils.connectedItems) {

                    AppUtils.appendLog(this,"RD_1085",MusicService.class.getName(),"qtde","quem","",app.dialogs.AppUtils.connectedItems.size(),diferenteDOResume,null);

                }

                this.scheduleIdleCheck(true,false); //para não matar a notificacao

            } else {

                // The stop time is recorded before stopSelf, so onDestroy can log when the stop
                // was requested.
                stopTime = System.currentTimeMillis();

                stopSelf();

                AppUtils.appendLog(this,"RD_1083",MusicService.class.getName(),"time","","",AppUtils.formatTimestamp(stopTime),null,null);

                AppUtils.appendLog(this,"RD_1086",MusicService.class.getName(),"","","",null,null,null);
            }
        } else {
            // NONE or CONNECTING still inside the grace period: check again after another
            // interval.
            this.scheduleIdleCheck(true,false); //para não matar a notificacao
            AppUtils.appendLog(this,"RD_1079",MusicService.class.getName(),"","","",null,null,null);
        }
    }

    /**
     * Posts the given string under the LoopState key as a loop-change event on EventBus only; no
     * broadcast is sent and the notification is not updated.
     */
    @Override
    public void onTrackChanged(String androidApplication) {

        Bundle extras = new Bundle();

        extras.putString(BroadcastRegistry.ExtraKey.LoopState.toString(),androidApplication);

        EventBus.getDefault().post(new PlaybackCommand( BroadcastRegistry.IntentAction.Resposta_BroadCastLoopChange, extras));

    }


    /**
     * Posts the given string under the ShuffleState key as a shuffle-status event on EventBus
     * only.
     */
    @Override
    public void onPlaylistLoaded(String androidApplication) {

        Bundle extras = new Bundle();

        extras.putString(BroadcastRegistry.ExtraKey.ShuffleState.toString(),androidApplication);

        EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleGetStatus, extras));
    }


    /**
     * Called when the shuffle mode has been changed.
     *
     * @param shuffleMode new value
     */
    @Override
    public void onPlaylistEnded(String shuffleMode) {
        // A toast appears only for the exact values "Enabled" or "Disabled". Any other value, a
        // null that makes equals throw, or a toast failure still reaches the event and the
        // broadcast below.
        try {
            if (shuffleMode.equals("Enabled")) {
                Toaster.success(this, this.getString(R.string.Shuffleenabled), 0, true).show();
            } else if (shuffleMode.equals("Disabled")) {
                Toaster.success(this, this.getString(R.string.Shuffledisabled), 0, true).show();
            }
        } catch (Exception e) {
            AppUtils.logError(true,e, this);
        }

        // Writing into shuffleExtras means the event and the broadcast carry the latest status
        // bundle plus the new shuffle state.
        shuffleExtras.putString(BroadcastRegistry.ExtraKey.ShuffleState.toString(),shuffleMode);

        EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleChange,shuffleExtras));

        try {
            // setPackage limits the broadcast to this app. FLAG_CANCEL_CURRENT drops any earlier
            // PendingIntent for this action and request code 100 before the new one is sent.
            PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleChange.toString())
                    .setPackage(getPackageName())
                    .putExtras(shuffleExtras)
                    , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
        } catch (PendingIntent.CanceledException e) {
            AppUtils.logError(true,e,this);
        }

    }

    /**
     * Forwards the bundle unchanged as an equalizer-data event.
     */
    @Override
    public void onMetadataUpdated(Bundle equalizerParams) {
        EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastEqualizerData,equalizerParams));
    }

    /**
     * Posts the message under the LoopState key as a loop-status event.
     */
    @Override
    public void onErrorMessage(String errorMessage) {

        Bundle extras = new Bundle();

        extras.putString(BroadcastRegistry.ExtraKey.LoopState.toString(),errorMessage);

        EventBus.getDefault().post(new PlaybackCommand( BroadcastRegistry.IntentAction.Resposta_BroadCastLoopGetStatus, extras));

    }

    // Repassa o estado e os dados da música aos ouvintes e atualiza a notificação
    @Override
    public void notifyStatus(EventType messageType, PlaybackStateCompat newState, Bundle dadosMusica, String shuffleMode, String loopState) {

        AppUtils.appendLog(this,"RD_1049",MusicService.class.getName(),"messageType","newState","dadosMusica",messageType,newState,dadosMusica);

        // extrascopy starts as the caller's bundle and is replaced by a copy before any key is
        // added, so the additions below never change the caller's bundle.
        Bundle extrascopy = dadosMusica;

        // An image-only reload skips the copy, the enrichment and all event posting; it goes
        // straight to the pendingRestore gate and a notification reload that receives null.
        if (!messageType.equals(EventType.OnlyReloadNotificationForImageWithStatus)) {
            // Cloning is tried up to three times, 100 ms apart. After the third failure the first
            // exception is logged and the method returns before the notification is touched.
            try {
                if (dadosMusica != null) {
                    extrascopy = (Bundle)dadosMusica.clone();
                }
            } catch (Exception e) {
                try {
                    SystemClock.sleep(100);
                    extrascopy = (Bundle)dadosMusica.clone();
                } catch (Exception e1) {
                    try {
                        SystemClock.sleep(100);
                        extrascopy = (Bundle)dadosMusica.clone();
                    } catch (Exception e2) {
                        AppUtils.logError(true,e, this);
                        return; //se não conseguiu setar os dados, não segue para tentar carregar a notificacao, já que não as teve
                    }
                }
            }


            try {
                // Sem URL, ID e título e sem estado de reprodução: substitui por dados vazios
                if (extrascopy != null && (!AppUtils.isEmpty(extrascopy.getString(BroadcastRegistry.ExtraKey.MediaURL.name())) || !AppUtils.isEmpty(extrascopy.getString(BroadcastRegistry.ExtraKey.IDMusic.name())) ||
                        !AppUtils.isEmpty(extrascopy.getString(BroadcastRegistry.ExtraKey.Title.name())) || newState.getState() != PlaybackStateCompat.STATE_NONE)) {

                    // The bundle is kept whenever it exists and has a URL, ID or title, or
                    // whenever the state is not NONE.
                    extrascopy.putBoolean(BroadcastRegistry.ExtraKey.isNoMusicInService.name(), false);

                } else {
                    // Example: a bundle with an empty title, URL and ID is kept with STATE_PAUSED.
                    // The same bundle with STATE_NONE, or a null bundle, is replaced here by blank
                    // fields and isNoMusicInService set to true.
                    extrascopy = new Bundle();

                    extrascopy.putString(BroadcastRegistry.ExtraKey.Title.name(), "");
                    extrascopy.putString(BroadcastRegistry.ExtraKey.ArtistName.name(), "");
                    extrascopy.putString(BroadcastRegistry.ExtraKey.AlbumID.name(), "");
                    extrascopy.putString(BroadcastRegistry.ExtraKey.IDMusic.name(), "");
                    extrascopy.putString(BroadcastRegistry.ExtraKey.MediaURL.name(), "");

                    extrascopy.putBoolean(BroadcastRegistry.ExtraKey.isNoMusicInService.name(), true);
                }

                // Loop and shuffle states and four PlaybackStateCompat values are flattened into
                // plain keys, so receivers get the state without the object itself.
                extrascopy.putString(BroadcastRegistry.ExtraKey.LoopState.toString(), loopState);
                extrascopy.putString(BroadcastRegistry.ExtraKey.ShuffleState.toString(), shuffleMode);

                extrascopy.putInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.name(), newState.getState());
                extrascopy.putLong(BroadcastRegistry.ExtraKey.PlaybackObj_getPositionLong.name(), newState.getPosition());
                extrascopy.putLong(BroadcastRegistry.ExtraKey.PlaybackObj_getLastPositionUpdateTimeLong.name(), newState.getLastPositionUpdateTime());
                extrascopy.putFloat(BroadcastRegistry.ExtraKey.PlaybackObj_getPlaybackSpeedFloat.name(), newState.getPlaybackSpeed());

                // Each recognised message type is posted on EventBus and sent as an in-package
                // broadcast under its matching action, all carrying this same bundle; any other
                // type posts nothing.
                if (messageType.equals(EventType.UpdateMedataWithStatus)) {

                    AppUtils.appendLog(this,"RD_1050",MusicService.class.getName(),"messageType","newState",null,messageType,newState,null);

                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastMetadataUpdate, extrascopy));

                    try {
                        PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Resposta_BroadCastMetadataUpdate.toString())
                                .setPackage(getPackageName())
                                .putExtras(extrascopy)
                                , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
                    } catch (PendingIntent.CanceledException e) {
                        AppUtils.logError(true,e,this);
                    }
                } else if (messageType.equals(EventType.SeekToCompleted)) {

                    AppUtils.appendLog(this,"RD_1050",MusicService.class.getName(),"messageType","newState",null,messageType,newState,null);

                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastSeekToCompleted, extrascopy));

                    try {
                        PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Resposta_BroadCastSeekToCompleted.toString())
                                .setPackage(getPackageName())
                                .putExtras(extrascopy)
                                , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
                    } catch (PendingIntent.CanceledException e) {
                        AppUtils.logError(true,e,this);
                    }

                } else if (messageType.equals(EventType.InformPlaylistIniWithStatus)) {

                    AppUtils.appendLog(this,"RD_1050",MusicService.class.getName(),"messageType","newState",null,messageType,newState,null);

                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistIni, extrascopy));

                    try {
                        PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistIni.toString())
                                .setPackage(getPackageName())
                                .putExtras(extrascopy)
                                , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
                    } catch (PendingIntent.CanceledException e) {
                        AppUtils.logError(true,e,this);
                    }


                } else if (messageType.equals(EventType.InformPlaylistEndWithStatus)) {

                    AppUtils.appendLog(this,"RD_1050",MusicService.class.getName(),"messageType","newState",null,messageType,newState,null);

                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistEnd, extrascopy));

                    try {
                        PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Resposta_BroadCastInformaPlaylistEnd.toString())
                                .setPackage(getPackageName())
                                .putExtras(extrascopy)
                                , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
                    } catch (PendingIntent.CanceledException e) {
                        AppUtils.logError(true,e,this);
                    }

                } else if (messageType.equals(EventType.ErrorMessageWithStatus)) {

                    AppUtils.appendLog(this,"RD_1050",MusicService.class.getName(),"messageType","newState",null,messageType,newState,null);

                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage, extrascopy));

                    try {
                        PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage.toString())
                                .setPackage(getPackageName())
                                .putExtras(extrascopy)
                                , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
                    } catch (PendingIntent.CanceledException e) {
                        AppUtils.logError(true,e, this);
                    }

                } else if (messageType.equals(EventType.MusicMetadataWithStatus)) {

                    AppUtils.appendLog(this,"RD_1050",MusicService.class.getName(),"messageType","newState",null,messageType,newState,null);

                    EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData, extrascopy));

                    try {
                        PendingIntent.getBroadcast(this, 100, new Intent(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData.toString())
                                .setPackage(getPackageName())
                                .putExtras(extrascopy)
                                , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE).send();
                    } catch (PendingIntent.CanceledException e3) {
                        AppUtils.logError(true,e3, this);
                    }

                }

                // The saved copy feeds later onPlaylistEnded calls. If anything in this block
                // fails, shuffleExtras becomes empty, so a later shuffle broadcast carries only
                // the shuffle state.
                shuffleExtras = (Bundle)extrascopy.clone();
            } catch (Exception e) {
                AppUtils.logError(true,e, this);
                shuffleExtras = new Bundle();
            }
        }

        // This gate comes after the events above, so listeners still get every update and only the
        // notification is held back; the first PLAYING state clears the flag for good.
        if (pendingRestore) {

            if (newState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                pendingRestore = false;
            }else{
                AppUtils.appendLog(this,"RD_1090",MusicService.class.getName(),"messageType","newState",null,messageType,newState,null);
                return;
            }
        }


        // The notification holder is rebuilt on demand when missing; a RemoteException is logged.
        if (notificationManager == null) {
            try {
                notificationManager = new PlaybackNotification(this);
            } catch (RemoteException e) {
                AppUtils.logError(true,e, this);
            }
        }

        // Maps the message type to a notification event; InformPlaylistIni and InformPlaylistEnd
        // leave the notification unchanged.
        if (messageType.equals(EventType.UpdateMedataWithStatus)) {
            notificationManager.handleCommand(extrascopy, PlaybackNotification.NotificationEvent.MetadataUpdate);
        } else if (messageType.equals(EventType.SeekToCompleted)) {
            notificationManager.handleCommand(extrascopy, PlaybackNotification.NotificationEvent.SeekToCompleted);
        } else if (messageType.equals(EventType.MusicMetadataWithStatus)) {
            notificationManager.handleCommand(extrascopy, PlaybackNotification.NotificationEvent.ShowOrButtonUpdate);
        } else if (messageType.equals(EventType.ErrorMessageWithStatus)) {
            notificationManager.handleCommand(extrascopy, PlaybackNotification.NotificationEvent.ErrorMessage);
        }else if (messageType.equals(EventType.OnlyReloadNotificationForImageWithStatus)){
            notificationManager.handleCommand(null, PlaybackNotification.NotificationEvent.OnlyReloadNotificationForImage);
        }

    }

    /**
     * Forwards the extras unchanged as a playlist event.
     */
    @Override
    public void onSeekCompleted(Bundle extras) {
        AppUtils.appendLog(this,"RD_1091",MusicService.class.getName(),"extras","","",extras,null,null);
        EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Resposta_BroadCast_GetPlayList, extras));
    }


    /**
     * With onoff true, any pending check is replaced by one that runs checkIdleStop after
     * idleTimeoutMillis, and playackstop also removes the notification. With onoff false, pending
     * checks are only cancelled.
     */
    public void scheduleIdleCheck(boolean onoff,boolean playackstop) {
        if (onoff) {
            AppUtils.appendLog(this,"RD_1034",MusicService.class.getName(),"","","",null,null,null);

            // Without a handler, the method logs the player state, runs checkAndClearDatabase and
            // schedules nothing.
            if (handler == null) {
                AppUtils.appendLog(this,"RD_1038",MusicService.class.getName(),"playstate","","",player.getPlaybackState(),null,null);
                AppUtils.checkAndClearDatabase(this, false);
                AppUtils.logError(true,new Exception("RD_1038"), this);
                return;
            }

            // Clearing first keeps a single pending check, so repeated calls only push the stop
            // further back.
            handler.removeCallbacksAndMessages(null);

            // Agenda nova verificação
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkIdleStop();
                }
            }, idleTimeoutMillis);


            // The notification is removed only when the caller asks for it; the new check is
            // already posted either way.
            if(playackstop) {

                if (notificationManager != null) {
                    notificationManager.stopNotification();
                }
            }

            AppUtils.appendLog(this,"RD_1035",MusicService.class.getName(),"","","",null,null,null);

        } else {
            AppUtils.appendLog(this,"RD_1036",MusicService.class.getName(),"","","",null,null,null);
            // A missing handler also triggers the database cleanup when cancelling.
            if(handler == null){
                AppUtils.appendLog(this,"RD_1037",MusicService.class.getName(),"","","",null,null,null);
                AppUtils.checkAndClearDatabase(this, false);
            }

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        destroyed = false;

        // This must be set before the first idle check, which measures the start-up grace period
        // from it.
        creationTime = System.currentTimeMillis();


        app.dialogs.AppUtils.initialize(this, false);

        AppUtils.appendLog(this,"RD_1024",MusicService.class.getName(),null,null,null,null,null,null);

            // Cria o gerenciador de notificações
        try {
            notificationManager = new PlaybackNotification(this);
        } catch (RemoteException e) {
            // Without a notification holder the service cannot run, so creation is aborted with an
            // unchecked exception.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        // Cria o player usando sua implementação
        player = PlaybackService.create(this, this);

        // The handler must exist before the next call, or scheduleIdleCheck would take its
        // null-handler path and post no check.
        handler = new Handler(getMainLooper());

        // The first idle check runs 80 s after creation.
        this.scheduleIdleCheck(true,false);

        // Clears shared static fields so the new service instance starts with no recorded previous
        // action.
        app.dialogs.AppUtils.lastMusicActionTime = 0;

        app.dialogs.AppUtils.lastServiceAction = null;

        AppUtils.appendLog(this,"RD_1025",MusicService.class.getName(),"","","",null,null,null);
    }


    @Override
    public void onDestroy() {
        this.destroyed = true;

        AppUtils.appendLog(this,"RD_1088",MusicService.class.getName(),"time","","",AppUtils.formatTimestamp(stopTime),null,null);

        // A pause command goes through the player's normal command path before release, so
        // playback halts before its resources are freed.
        player.onMessageEvent(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComandOnlyPause, null));

        if(player != null) {
            player.release();
        }

        if (notificationManager != null) {
            notificationManager.stopNotification();
        }

        // The break means only the first connected item is logged.
        if (app.dialogs.AppUtils.connectedItems.size() >= 1) {

            for (String diferenteDOResume : app.dialogs.AppUtils.connectedItems) {
                AppUtils.appendLog(this,"RD_1073",MusicService.class.getName(),"timecalled","timeatual","tela",stopTime,System.currentTimeMillis(),diferenteDOResume);
                break;
            }

        }

        // stopTime is 0 only when checkIdleStop never reached stopSelf, so this entry marks a stop
        // that came from somewhere else.
        if(stopTime == 0){
            AppUtils.appendLog(this,"RD_1087",MusicService.class.getName(),"timecalled","timeatual",null,stopTime,System.currentTimeMillis(),null);
        }

        // Stops the handler's pending checks before the player reference is dropped.
        AppUtils.stopHandler(MusicService.this, handler, null);

        player = null;

        AppUtils.appendLog(this,"RD_1089",MusicService.class.getName(),null,null,null,null,null,null);

        AppUtils.checkAndClearDatabase(MusicService.this, false);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        AppUtils.appendLog(this,"RD_1009",MusicService.class.getName(),"intent null?","","",startIntent == null,null,null);

        // A start that arrives after onDestroy does nothing except log and run the database
        // cleanup.
        if (destroyed) {
            if(startIntent != null){
                AppUtils.appendLog(this,"RD_1075",MusicService.class.getName(),"intent null?","action","",false,startIntent.getAction(),null);
            }else{
                AppUtils.appendLog(this,"RD_1075",MusicService.class.getName(),"intent null?","","",startIntent == null,"",null);
            }
            AppUtils.checkAndClearDatabase(MusicService.this, false);
        } else {

            if (startIntent != null) {

                if (startIntent.getAction() != null) {

                    String action = startIntent.getAction();

                    try {

                        AppUtils.appendLog(this,"RD_1010",MusicService.class.getName(),"Action",null,null,action,null,null);

                        // The action is mapped through BroadcastRegistry.findByAction and handed
                        // to the player with the intent's extras; any exception is logged, so one
                        // bad command does not fail the start.
                        player.onMessageEvent(new PlaybackCommand(BroadcastRegistry.findByAction(action), startIntent.getExtras()));
                    } catch (Exception e) {
                        AppUtils.logError(true,e, this);
                    }
                }
            } else {
                // A null intent is how the system restarts a START_STICKY service after its
                // process was killed.
                try {
                    // Boolean.valueOf is true only for "true" in any case. For example, a missing
                    // setting gives false, so pendingRestore is set, the notification is removed
                    // and an idle check is scheduled.
                    if (!Boolean.valueOf(MusicDatabase.getInstance(this).getSetting(MusicDatabase.SettingKey.isLastPlaying))) {


                        AppUtils.appendLog(this,"RD_1011",MusicService.class.getName(),"not",null,null,false,null,null);

                        pendingRestore = true;

                        scheduleIdleCheck(true,true);
                    }else{
                        // If the last state was playing, nothing is scheduled here; the check
                        // posted by onCreate stays pending.
                        AppUtils.appendLog(this,"RD_1011",MusicService.class.getName(),"not",null,null,true,null,null);
                    }
                } catch (Exception e) {
                    AppUtils.logError(true,e, this);
                }
            }
        }
        return START_STICKY;//isso faz com que se excluir o processo, ele reinicie ele
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Above SDK 23 this only logs. On 23 and below it also starts PlaceHolderForDimiss in a new
     * task and logs any failure to launch it.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if (android.os.Build.VERSION.SDK_INT > 23) {
            AppUtils.appendLog(this,"Service TR No Ac",MusicService.class.getName(),null,null,null,null,null,null);
        } else {
            AppUtils.appendLog(this,"Service TR com Ac",MusicService.class.getName(),null,null,null,null,null,null);
            Intent refresh = new Intent(this, PlaceHolderForDimiss.class);
            refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {

                this.startActivity(refresh);

            } catch (Exception e) {
                AppUtils.logError(true,e, this);
            }
        }

    }
}
