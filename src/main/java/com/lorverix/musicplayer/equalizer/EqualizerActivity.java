/*
 * Runs the equalizer screen: up to five band sliders, bass boost and surround knobs, an optional
 * volume slider, a reverb spinner and a preset spinner, all switched by a power button. onCreate
 * builds what needs no effect data. onStart subscribes to EventBus and a settings observer, loads
 * the background, then asks the music service for equalizer data, and onMessageEvent builds the
 * sliders and spinners once from stored MusicDatabase values. Later user changes go to
 * EqualizerController and are stored as settings. presetNames holds user presets first and
 * built-in ones after, split at userPresetOffset, which the save-dialog listeners also read.
 */
package com.lorverix.musicplayer.equalizer;

import static app.dialogs.AppUtils.accentColor;
import static app.dialogs.AppUtils.alphaHigh;
import static app.dialogs.AppUtils.lightTextColor;
import static app.dialogs.AppUtils.mode;
import static app.dialogs.AppUtils.removeConnectedItem;
import static app.dialogs.AppUtils.setScreenName;
import static app.dialogs.AppUtils.theme;
import static app.dialogs.AppUtils.transparentColor;
import static app.dialogs.AppUtils.whiteColor;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import audio.EqualizerController;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.global.database.MusicDatabase.SettingKey;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.AudioPlayer;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.utils.Knob;
import com.lorverix.musicplayer.utils.SeekBarRotator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialogs.AppUtils.ThemeStyle;
import app.dialogs.ImageLoader;
import app.dialogs.ImageLoader.ImageCallback;

import app.billing.AppPreferences;
import app.billing.RemoteConfig;

import app.helpers.AppUtils;
import app.helpers.CrashReporter;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import toast.Toaster;

@SuppressWarnings("deprecation")
public class EqualizerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, VolumeObserver.VolumeCallback {
    /**
     * One row per band index: column 0 is the frequency label and column 1 the slider, and
     * applyBandLevel finds a band by matching column 1. Controller band indexes are used as rows
     * directly, so only the first five bands have views here.
     */
    private final static int[][] bandViewIds = {
            {R.id.equalizer_bands_fragment_EQBand0TextView, R.id.equalizer_bands_fragment_EQBand0SeekBar},
            {R.id.equalizer_bands_fragment_EQBand1TextView, R.id.equalizer_bands_fragment_EQBand1SeekBar},
            {R.id.equalizer_bands_fragment_EQBand2TextView, R.id.equalizer_bands_fragment_EQBand2SeekBar},
            {R.id.equalizer_bands_fragment_EQBand3TextView, R.id.equalizer_bands_fragment_EQBand3SeekBar},
            {R.id.equalizer_bands_fragment_EQBand4TextView, R.id.equalizer_bands_fragment_EQBand4SeekBar}
    };
    /**
     * Static, so they outlive an instance; registerSettingsObserver releases whatever an earlier
     * registration left before making new ones, and onStop releases them too.
     */
    private static VolumeObserver volumeObserver = null;
    private static Handler observerHandler = null;
    /**
     * Raw list of names: user presets from MusicDatabase first, then the equalizer's built-in
     * presets; rebuilt by reloadPresetNames and read by SavePresetConfirmListener.
     */
    ArrayList presetNames;
    /**
     * Number of user presets, which is also the index of the first built-in preset in presetNames;
     * e.g. 2 user presets put built-in preset 0 at index 2.
     */
    public int userPresetOffset;
    ImageLoader imageLoader;
    /**
     * Wall-clock start in ms, set by onStart; the data reply resets it to 0, so onStop only
     * measures it when no reply came.
     */
    private long sessionStartTime = 0;
    private ImageView saveButton;
    private ViewGroup equalizerContainer;
    private ImageView powerButton;
    private SimpleDraweeView backgroundView;
    private Knob bassBoostKnob, surroundKnob;
    private SeekBar volumeSeekBar;
    /**
     * Side length in pixels of both knobs, chosen in onCreate and shrunk to fit the screen width.
     */
    private int knobSize = 0;
    /**
     * Filled in onMessageEvent for the bands that exist; entries past the band count stay null.
     */
    private final SeekBar[] bandSeekBars = new SeekBar[5];
    /**
     * Taken from the CallFromMain extra; when true, back only closes this screen.
     */
    private boolean callFromMain = false;
    /**
     * Starts at -1 so the first selection applies a preset whatever its position; after that,
     * picking the same position again applies nothing.
     */
    private int lastPresetPosition = -1;
    private Spinner presetSpinner;
    private Spinner presetReverbSpinner;
    /**
     * Time in ms of the last band write, used by the throttle in applyBandLevel; 0 lets the next
     * write through.
     */
    private long lastSeekTime;
    /**
     * The volume last set from or shown on the slider. onVolumeChanged uses it to skip echoing that
     * same value back onto the slider.
     */
    private int lastVolume;
    /**
     * formatter writes into formatBuilder using the default locale, and formatText empties the
     * builder before each use.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Only onDone acts, whatever ok is: once the background load ends the data request is sent, so
     * the band controls wait for the background.
     */
    ImageCallback imageCallback = new ImageCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) { }
        @Override
        public void onSuccessWithPath(Bitmap bitmap, String path) { }
        @Override
        public void onDone(Boolean ok) {
            backgroundView = null;
            requestEqualizerData("onFrescoFinish");
        }
    };
    /**
     * Set once the first data reply has built the views; later replies return early, and the power
     * button applies effect values only after this is true.
     */
    private Boolean dataLoaded = false;

    /**
     * Keeps the volume slider in step with the levels VolumeObserver reports.
     */
    @Override
    public void onVolumeChanged(int newVolumeLevel) {
        if (volumeSeekBar.getVisibility() != View.VISIBLE) {
            return;
        }

        // The slider already shows this level.
        if (lastVolume == newVolumeLevel) return;

        try {
            // A negative level is shown as 0, e.g. -1 becomes 0 and is stored as lastVolume.
            if (newVolumeLevel < 0)
                newVolumeLevel = 0;
            lastVolume = newVolumeLevel;

            volumeSeekBar.setProgress(newVolumeLevel);
        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }
    }

    /**
     * Unregisters the settings observer and empties the handler, then clears both static references.
     * Errors are ignored, and it does nothing when nothing is registered.
     */
    private void releaseObserverAndHandler() {
        if (null != volumeObserver) {
            try { getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver); }
            catch (Exception ignored) { }
            volumeObserver = null;
        }
        try {
            if (null != observerHandler) {
                // Its looper is the main one (made in onStart), which is never quit.
                observerHandler.removeCallbacksAndMessages(null);
                observerHandler = null;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Releasing first means at most one observer is registered; the Handler binds to the calling
     * thread's looper, and the observer watches Settings.System with all descendant URIs, with
     * this activity as its VolumeCallback.
     */
    private void registerSettingsObserver() {
        releaseObserverAndHandler();
        try {
            observerHandler = new Handler();
            volumeObserver = new VolumeObserver(this, observerHandler, this);
            getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }
    }

    /**
     * Closes with the exit transition; unless opened from the main screen, it also resets mode to
     * 0 and opens FullScreenPlayerActivity with CLEAR_TOP, which reuses an existing instance in
     * the task and closes anything above it, without animation.
     */
    @Override
    public void onBackPressed() {
        finishAfterTransition();

        if (callFromMain) return;

        mode = 0;
        Intent i = new Intent(this, FullScreenPlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /**
     * Builds the parts that need no effect data: container enabled state, knob sizes and
     * listeners, the volume slider, the power button handler, the toolbar and label styles. Band
     * sliders, spinners and the save button are wired later in onMessageEvent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashReporter.init(getApplicationContext(), false);
        setScreenName(getLocalClassName());

        callFromMain = false;
        try {
            // Any failure while reading the extra leaves callFromMain false.
            if (getIntent() != null && getIntent().getExtras() != null) {
                callFromMain = getIntent().getExtras().getBoolean("CallFromMain", false);
            }
        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }

        imageLoader = ImageLoader.getInstance(getApplicationContext());
        setContentView(R.layout.equalizer_activity);
        equalizerContainer = (ViewGroup) findViewById(R.id.equalizer_activity_container_for_enabled_disabled);
        // Boolean.valueOf is true only for "true" ignoring case, so an unset setting starts the
        // controls disabled.
        setContainerEnabled(equalizerContainer, Boolean.valueOf(MusicDatabase.getInstance(this).getSetting(SettingKey.IsEqualizerEnabled)));

        AppPreferences appPref = AppPreferences.getInstance(this);
        // With neither the volume nor the reverb row shown there is more room, so the larger knob
        // size is used.
        if (!appPref.isEqualizerVolume() && !appPref.isEqualizerReverb()) {
            knobSize = (int)getResources().getDimension(R.dimen.eq_knob_size_mais_espaco);
        } else {
            knobSize = (int)getResources().getDimension(R.dimen.eq_knob_size);
        }

        // Three knob gaps; if two knobs plus the gaps overflow the screen, each knob gets half of
        // what is left. E.g. width 720, gaps 120 and knobs 320: 720 - 120 - 640 = -40, so knobSize
        // becomes 300.
        int diferenca = (int)(getResources().getDimension(R.dimen.eq_knob_espacing) * 3);
        int widthScreen = getResources().getDisplayMetrics().widthPixels;
        if (widthScreen - diferenca - knobSize * 2 < 0) {
            knobSize = (widthScreen - diferenca) / 2;
        }
        surroundKnob = (Knob) findViewById(R.id.equalizer_activity_SurroundSeekBar);
        RelativeLayout.LayoutParams svg = new RelativeLayout.LayoutParams(knobSize, knobSize);
        surroundKnob.setLayoutParams(svg);
        // Range 0 to 1000; applySurround passes the progress unchanged to setVirtualizerStrength
        // and stores it.
        surroundKnob.setMax(1000);
        surroundKnob.setOnKnobChangeListener(new Knob.KnobChangeListener() {
            @Override
            public void onStateChanged(boolean on) { }
            @Override
            public boolean onToggleRequested(Knob knob, boolean on) { return false; }
            @Override
            public void onProgressChanged(Knob knob, int progress, boolean fromUser) {
                applySurround(progress, fromUser);
            }
        });

        // If the check throws, the volume counts as not fixed.
        boolean isVolumeFixed = false;
        try {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            isVolumeFixed = audio.isVolumeFixed();
        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }
        volumeSeekBar = (SeekBar) findViewById(R.id.equalizer_activity_VolumeSeekBar);
        // The volume row appears only when the option is on and the device volume isn't fixed.
        if (!isVolumeFixed && AppPreferences.getInstance(this).isEqualizerVolume()) {
            findViewById(R.id.equalizer_activity_container_volume).setVisibility(View.VISIBLE);
            // Fallbacks if reading the stream fails: level 6 and, through the catch, a maximum of
            // 15.
            int i = 6, max_negative;
            try {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                i = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                max_negative = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            } catch (Exception ex) {
                AppUtils.logError(true, ex, this);
                max_negative = 15;
            }

            // A zero maximum would leave the slider with no range, so 15 is used and the case is
            // logged.
            if (max_negative == 0) {
                AppUtils.logError(true, new Exception("My: Invalid VOLUME_MAX_STRENGTH"), this);
                max_negative = 15;
            }
            volumeSeekBar.setMax(max_negative);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags change the stream, so setProgress from onVolumeChanged
                    // doesn't write the volume back.
                    if (!fromUser) return;
                    try {
                        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // The flag asks the system to drop any sound or vibration queued for the
                        // volume change.
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    } catch (Exception ex) {
                        AppUtils.logError(true, ex, EqualizerActivity.this);
                    } finally {
                        // Recorded even when setting the volume fails, so the observer's report of
                        // this level is skipped.
                        lastVolume = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // Shows the current level and records it, so an observer report of the same level is
            // ignored.
            volumeSeekBar.setProgress(i);
            lastVolume = i;
        } else {
            // Logged only when the option is on but the device volume is fixed.
            if (AppPreferences.getInstance(this).isEqualizerVolume()) AppUtils.logError(true, new Exception("My: This device has volume fixed"), this);
        }

        bassBoostKnob = (Knob) findViewById(R.id.equalizer_activity_BassBoostSeekBar);
        svg = new RelativeLayout.LayoutParams(knobSize, knobSize);
        bassBoostKnob.setLayoutParams(svg);
        // Same 0 to 1000 range as surround; applyBassBoost sends and stores the value.
        bassBoostKnob.setMax(1000);
        bassBoostKnob.setOnKnobChangeListener(new Knob.KnobChangeListener() {
            @Override
            public void onStateChanged(boolean on) { }
            @Override
            public boolean onToggleRequested(Knob knob, boolean on) { return false; }
            @Override
            public void onProgressChanged(Knob knob, int progress, boolean fromUser) {
                applyBassBoost(progress, fromUser);
            }
        });

        powerButton = (ImageView) findViewById(R.id.equalizer_toolbar_btn_liga_desliga);
        // The tag holds the current on state as a Boolean and must be set before the first touch,
        // which onMessageEvent does. Each ACTION_DOWN flips it, and returning false lets the view
        // handle the touch as usual.
        powerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Boolean isChecked = !(Boolean) v.getTag();
                    setContainerEnabled(equalizerContainer, isChecked);
                    // Turning off leaves the knob values alone, so turning on again can send them;
                    // the effects are zeroed, the equalizer disabled and the off state stored.
                    if (!isChecked) {
                        powerButton.setTag(isChecked);
                        powerButton.setImageDrawable(ContextCompat.getDrawable(EqualizerActivity.this, R.drawable.equalizer_liga_desliga2));
                        bassBoostKnob.setOn(false, false);
                        surroundKnob.setOn(false, false);
                        saveButton.clearColorFilter();
                        setBandsEnabled(false);

                        // Each effect is reset in its own try so one failure doesn't stop the
                        // others, and only errors the controller marks reportable are logged.
                        try { EqualizerController.getInstance(EqualizerActivity.this).setVirtualizerStrength(0); } catch (Exception ex) { if (EqualizerController.isReportableError(ex)) AppUtils.logError(true, ex, EqualizerActivity.this); }
                        try { EqualizerController.getInstance(EqualizerActivity.this).setBassBoostStrength(0); } catch (Exception ex) { if (EqualizerController.isReportableError(ex)) AppUtils.logError(true, ex, EqualizerActivity.this); }
                        try { EqualizerController.getInstance(EqualizerActivity.this).setPresetReverb(0); } catch (Exception ex) { if (EqualizerController.isReportableError(ex)) AppUtils.logError(true, ex, EqualizerActivity.this); }
                        MusicDatabase.getInstance(EqualizerActivity.this).saveSetting(SettingKey.IsEqualizerEnabled, "false");
                    } else {
                        // Applying effect values needs presetReverbSpinner and the restored knob
                        // values, which exist only once dataLoaded is true.
                        if (isChecked && dataLoaded) {
                            powerButton.setTag(isChecked);
                            powerButton.setImageDrawable(ContextCompat.getDrawable(EqualizerActivity.this, R.drawable.equalizer_liga_desliga));
                            saveButton.setColorFilter(getResources().getColor(accentColor), android.graphics.PorterDuff.Mode.SRC_IN);
                            // The knobs' kept values and the reverb selection are sent to the
                            // controller, then the on state is stored.
                            int value = bassBoostKnob.getValue();
                            int valueVirtualizer = surroundKnob.getValue();
                            bassBoostKnob.setOn(true, true);
                            surroundKnob.setOn(true, true);
                            setBandsEnabled(true);
                            try { EqualizerController.getInstance(EqualizerActivity.this).setBassBoostStrength(value); } catch (Exception ex) { if (EqualizerController.isReportableError(ex)) AppUtils.logError(true, ex, EqualizerActivity.this); }
                            try { EqualizerController.getInstance(EqualizerActivity.this).setVirtualizerStrength(valueVirtualizer); } catch (Exception ex) { if (EqualizerController.isReportableError(ex)) AppUtils.logError(true, ex, EqualizerActivity.this); }
                            try { EqualizerController.getInstance(EqualizerActivity.this).setPresetReverb(presetReverbSpinner.getSelectedItemPosition()); } catch (Exception ex) { if (EqualizerController.isReportableError(ex)) AppUtils.logError(true, ex, EqualizerActivity.this); }
                            MusicDatabase.getInstance(EqualizerActivity.this).saveSetting(SettingKey.IsEqualizerEnabled,"true");
                        } else if (isChecked) {
                            powerButton.setTag(isChecked);
                            powerButton.setImageDrawable(ContextCompat.getDrawable(EqualizerActivity.this, R.drawable.equalizer_liga_desliga));
                            saveButton.setColorFilter(getResources().getColor(accentColor), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                        // On every switch-on the footer shows a notice when the controller reports
                        // its control locked, otherwise the headphone hint in the accent color.
                        try {
                            TextView mgs_rodape = (TextView) findViewById(R.id.equalizer_activity_mgs_rodape);
                            if (EqualizerController.getInstance(EqualizerActivity.this).isControlLocked()) {
                                mgs_rodape.setText(R.string.msg_no_control);
                                mgs_rodape.setTypeface(mgs_rodape.getTypeface(), Typeface.BOLD);
                                mgs_rodape.setBackgroundColor(ContextCompat.getColor(EqualizerActivity.this, R.color.dark_grey));
                            } else {
                                mgs_rodape.setText(R.string.msg_headphone);
                                mgs_rodape.setTextColor(getResources().getColor(accentColor));
                                mgs_rodape.setTypeface(mgs_rodape.getTypeface(), Typeface.BOLD_ITALIC);
                                mgs_rodape.setBackgroundResource(ResourcesCompat.ID_NULL);
                            }
                        } catch (Exception ex) {
                            AppUtils.logError(true, ex, EqualizerActivity.this);
                        }
                    }
                }
                return false;
            }
        });

        Toolbar myToolbar = (Toolbar) findViewById(R.id.equalizer_toolbar);
        TextView toolbar_title = (TextView) findViewById(R.id.equalizer_toolbar_title);
        toolbar_title.setTextColor(getResources().getColor(whiteColor));
        toolbar_title.setAlpha(alphaHigh);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(getResources().getColor(whiteColor));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Capturar layout de textviews dos knobs.
        TextView preset_text = (TextView) findViewById(R.id.equalizer_activity_preset_text);
        TextView preset_reverb_text = (TextView) findViewById(R.id.equalizer_activity_preset_reverb_text);
        TextView bass_boost_text = (TextView) findViewById(R.id.equalizer_activity_BassBoost_text);
        // Each label under a knob gets the knob's width so the two line up.
        svg = new RelativeLayout.LayoutParams(knobSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        svg.addRule(RelativeLayout.BELOW, R.id.equalizer_activity_BassBoostSeekBar);
        svg.setMargins(0, (int) getResources().getDimension(R.dimen.eq_knob_margintop), 0, 0);
        bass_boost_text.setLayoutParams(svg);
        TextView surround_text = (TextView) findViewById(R.id.equalizer_activity_Surround_text);
        svg = new RelativeLayout.LayoutParams(knobSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        svg.addRule(RelativeLayout.BELOW, R.id.equalizer_activity_SurroundSeekBar);
        svg.setMargins(0, (int)getResources().getDimension(R.dimen.eq_knob_margintop), 0, 0);
        surround_text.setLayoutParams(svg);
        TextView volume_text = (TextView) findViewById(R.id.equalizer_activity_Volume_text);
        preset_text.setTextColor(getResources().getColor(whiteColor));
        preset_text.setAlpha(alphaHigh);
        // The preset label is larger under the same condition that enlarges the knobs.
        if ((!appPref.isEqualizerVolume() && !appPref.isEqualizerReverb())) {
            preset_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fonte_destaque_maior));
        } else {
            preset_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fonte_destaque));
        }
        preset_reverb_text.setTextColor(getResources().getColor(whiteColor));
        preset_reverb_text.setAlpha(alphaHigh);
        bass_boost_text.setTextColor(getResources().getColor(whiteColor));
        bass_boost_text.setAlpha(alphaHigh);
        surround_text.setTextColor(getResources().getColor(whiteColor));
        surround_text.setAlpha(alphaHigh);
        volume_text.setTextColor(getResources().getColor(whiteColor));
        volume_text.setAlpha(alphaHigh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread in posting order; only the equalizer-data reply is handled, and it
     * builds the data-dependent views once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final PlaybackCommand event) {
        Bundle bundle = event.intent.getExtras();

        if (event.action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastEqualizerData)) {
            // A reply arrived, so onStop won't record a delay for this session.
            sessionStartTime = 0;
            // Later replies, such as after returning to the screen, leave the built views as they
            // are.
            if (dataLoaded) return;

            // Inicializa o botão de salvar aqui.
            saveButton = (ImageView) findViewById(R.id.equalizer_activity_btn_Salvar);
            Boolean isEEnabled = Boolean.valueOf(MusicDatabase.getInstance(EqualizerActivity.this).getSetting(SettingKey.IsEqualizerEnabled));
            // When the stored state is on, the tag is set to false and a synthetic ACTION_DOWN
            // goes through the power button, whose handler flips it to true and enables the
            // container.
            if (isEEnabled) {
                powerButton.setImageDrawable(ContextCompat.getDrawable(EqualizerActivity.this, R.drawable.equalizer_liga_desliga));
                powerButton.setTag(false);
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0f, 0f, 0);
                powerButton.dispatchTouchEvent(motionEvent);
                saveButton.setColorFilter(getResources().getColor(accentColor), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                // Stored state off: the tag is set to false with no synthetic touch.
                powerButton.setImageDrawable(ContextCompat.getDrawable(EqualizerActivity.this, R.drawable.equalizer_liga_desliga2));
                powerButton.setTag(false);
                saveButton.clearColorFilter();
            }

            try {
                // presetNames is rebuilt here; dataLoaded is set only when that succeeds, so a
                // failed attempt lets the next reply start over.
                presetNames = null;
                reloadPresetNames();
                dataLoaded = true;
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().setCustomKey("Error ", "Possible updateNomesPresetsEQtdeUserPreset");
                AppUtils.logError(true, ex, this);
            }

            AppPreferences appPref = AppPreferences.getInstance(this);
            // Same item layout choice as in savePreset: the larger font when neither extra row is
            // shown.
            int layout_of_item = R.layout.spinner_item_black;
            if (appPref.isEqualizerVolume() || appPref.isEqualizerReverb()) {
                layout_of_item = theme == ThemeStyle.Black ? R.layout.spinner_item_black : R.layout.spinner_item;
            } else {
                layout_of_item = theme == ThemeStyle.Black ? R.layout.spinner_item_black_maior_fonte : R.layout.spinner_item_maior_fonte;
            }

            ArrayAdapter adapter = new ArrayAdapter<String>(EqualizerActivity.this, layout_of_item, presetNames);
            presetSpinner = (Spinner) findViewById(R.id.equalizer_activity_eq_opcoes);
            presetSpinner.setAdapter(adapter);
            // A preset is applied only when the position changed; the position is recorded either
            // way.
            presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    if (position != lastPresetPosition)
                        applyPreset(position);

                    lastPresetPosition = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) { }
            });

            // With the extra rows hidden, the save button is enlarged and placed to the right of
            // the preset spinner.
            if (!appPref.isEqualizerReverb() && !appPref.isEqualizerVolume()) {
                int dimen = (int) getResources().getDimension(R.dimen.eq_btn_salvar_maior);
                RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(dimen, dimen);
                slp.addRule(RelativeLayout.CENTER_VERTICAL);
                slp.setMargins((int) getResources().getDimension(R.dimen.eq_btn_salvar_margin), 0, 0, 0);
                slp.addRule(RelativeLayout.RIGHT_OF, R.id.equalizer_activity_eq_opcoes);
                saveButton.setLayoutParams(slp);
            }

            if (saveButton != null) {
                saveButton.setOnClickListener(new SavePresetClickListener(EqualizerActivity.this));
            }

            View Equalizer_bands_fragment_container = findViewById(R.id.equalizer_bands_fragment_container);
            int i;
            // Each band's label comes from its center frequency: the entry is divided by 1000, and
            // results of 1000 or more are divided again with a k prefix. E.g. 14000000 gives
            // 14000, then 14, shown as "14 kHz"; 60000 gives "60 Hz".
            for (i = 0; i < EqualizerController.getInstance(this).getBandCount(); i++) {
                String baixo = "";
                float val = EqualizerController.getInstance(this).getCenterFrequencies()[i] / 1000;
                if (val >= 1000) {
                    val = val / 1000;
                    baixo = "k";
                }
                TextView text = (TextView) Equalizer_bands_fragment_container.findViewById(bandViewIds[i][0]);
                text.setText(formatText("%.0f ", val) + baixo + "Hz");
                text.setTextColor(getResources().getColor(R.color.global_white));
                text.setVisibility(View.VISIBLE);
                text.setTextColor(getResources().getColor(whiteColor));
                text.setAlpha(alphaHigh);
                bandSeekBars[i] = (SeekBar) Equalizer_bands_fragment_container.findViewById(bandViewIds[i][1]);
                // Slider range is the maximum minus the minimum band level, so progress 0 is the
                // lowest level; e.g. a range of -1500 to 1500 gives max 3000, and progress 1500
                // means level 0.
                bandSeekBars[i].setMax(EqualizerController.getInstance(this).getBandRange()[1]-EqualizerController.getInstance(this).getBandRange()[0]);
                bandSeekBars[i].setOnSeekBarChangeListener(this);
                bandSeekBars[i].setProgressTintList(ColorStateList.valueOf(getResources().getColor(accentColor)));
                bandSeekBars[i].setVisibility(View.VISIBLE);
                // While touched, the parent may not intercept the gesture, so an enclosing scroll
                // can't take it over; the event is forwarded to the bar and the listener always
                // consumes it.
                bandSeekBars[i].setOnTouchListener(new SeekBar.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }

                        v.onTouchEvent(event);
                        return true;
                    }
                });
            }

            // Rows past the band count are removed from the layout.
            for (i = EqualizerController.getInstance(this).getBandCount(); i < 5; i++) {
                Equalizer_bands_fragment_container.findViewById(bandViewIds[i][0]).setVisibility(View.GONE);
                Equalizer_bands_fragment_container.findViewById(bandViewIds[i][1]).setVisibility(View.GONE);
            }

            TextView maxLevelText = (TextView) findViewById(R.id.equalizer_bands_fragment_maxLevelText);
            maxLevelText.setText(getString(R.string.EQmax));
            maxLevelText.setTextColor(getResources().getColor(whiteColor));
            maxLevelText.setAlpha(alphaHigh);
            TextView centerLevelText = (TextView) findViewById(R.id.equalizer_bands_fragment_centerLevelText);
            centerLevelText.setText("0 dB");
            centerLevelText.setTextColor(getResources().getColor(whiteColor));
            centerLevelText.setAlpha(alphaHigh);
            TextView minLevelText = (TextView) findViewById(R.id.equalizer_bands_fragment_minLevelText);
            minLevelText.setText(getString(R.string.EQmin));
            minLevelText.setTextColor(getResources().getColor(whiteColor));
            minLevelText.setAlpha(alphaHigh);

            // Restores the last preset: empty means 0, and an index past the list end falls back
            // to 0 and is logged. The selection reaches onItemSelected, which applies it since
            // lastPresetPosition starts at -1.
            String lastPresetUsedPosition = MusicDatabase.getInstance(EqualizerActivity.this).getSetting(SettingKey.LastPresetUsed);
            if (lastPresetUsedPosition == null || lastPresetUsedPosition.equals("")) lastPresetUsedPosition = "0";
            if (Integer.parseInt(lastPresetUsedPosition) >= presetNames.size()) {
                AppUtils.logError(true, new Exception("My: Invalid Preset Position"), this);
                lastPresetUsedPosition = "0";
            }
            presetSpinner.setSelection(Integer.parseInt(lastPresetUsedPosition));

            // The stored value is shown on the knob, which is switched on only when the equalizer
            // is enabled.
            String surroundSetting = MusicDatabase.getInstance(EqualizerActivity.this).getSetting(SettingKey.SurroundLastValue);
            if (surroundSetting == null || surroundSetting.equals("")) surroundSetting = "0";
            surroundKnob.setValue(Integer.parseInt(surroundSetting));
            if (isEEnabled) {
                surroundKnob.setOn(true, true);
                surroundKnob.setEnabled(true);
            } else {
                surroundKnob.setOn(false, false);
            }

            // Same restore as for surround, for the bass boost knob.
            String bassBoostSetting = MusicDatabase.getInstance(EqualizerActivity.this).getSetting(SettingKey.BassBostLastValue);
            if (bassBoostSetting == null || bassBoostSetting.equals("")) bassBoostSetting = "0";
            bassBoostKnob.setValue(Integer.parseInt(bassBoostSetting));
            if (isEEnabled) {
                bassBoostKnob.setOn(true, true);
                bassBoostKnob.setEnabled(true);
            } else {
                bassBoostKnob.setOn(false, false);
            }

            // The reverb spinner is always configured; its row becomes visible only with the
            // reverb option on.
            presetReverbSpinner = (Spinner) findViewById(R.id.equalizer_activity_eq_opcoes_preset_reverb);
            if (AppPreferences.getInstance(this).isEqualizerReverb()) {
                findViewById(R.id.equalizer_activity_container_preset_reverb).setVisibility(View.VISIBLE);
            }
            // Seven names, so positions 0 to 6 are passed straight to setPresetReverb.
            ArrayList reverbNames = new ArrayList();
            reverbNames.add(getString(R.string.equalizer_reverb0));
            reverbNames.add(getString(R.string.equalizer_reverb1));
            reverbNames.add(getString(R.string.equalizer_reverb2));
            reverbNames.add(getString(R.string.equalizer_reverb3));
            reverbNames.add(getString(R.string.equalizer_reverb4));
            reverbNames.add(getString(R.string.equalizer_reverb5));
            reverbNames.add(getString(R.string.equalizer_reverb6));
            layout_of_item = theme == ThemeStyle.Black ? R.layout.spinner_item_black : R.layout.spinner_item;
            ArrayAdapter adapter_reverb = new ArrayAdapter<String>(EqualizerActivity.this, layout_of_item, reverbNames);
            presetReverbSpinner.setAdapter(adapter_reverb);
            presetReverbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    try {
                        // The reverb is applied only while the power tag is TRUE, but the position
                        // is stored every time.
                        if (Boolean.TRUE.equals(powerButton.getTag()))
                            EqualizerController.getInstance(EqualizerActivity.this).setPresetReverb(position);
                    } catch (Exception ex) {
                        if (EqualizerController.isReportableError(ex))
                            AppUtils.logError(true, ex, EqualizerActivity.this);
                    }

                    MusicDatabase.getInstance(EqualizerActivity.this).saveSetting(SettingKey.PresetReverb, String.valueOf(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) { }
            });

            String lastPresetReverbUsed = MusicDatabase.getInstance(EqualizerActivity.this).getSetting(SettingKey.PresetReverb);
            if (lastPresetReverbUsed == null || lastPresetReverbUsed.equals("")) lastPresetReverbUsed = "0";
            // Stored positions above 6 fall back to 0.
            if (Integer.parseInt(lastPresetReverbUsed) > 6) {
                lastPresetReverbUsed = "0";
            }
            // The selection reaches the reverb listener, which applies it while the equalizer is
            // on and stores it again.
            presetReverbSpinner.setSelection(Integer.parseInt(lastPresetReverbUsed));
            // The controls are shown only after everything above is set up.
            equalizerContainer.setVisibility(View.VISIBLE);
            powerButton.setVisibility(View.VISIBLE);

            try {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                boolean iIsVolumeFixed = audio.isVolumeFixed();
            } catch (Exception ex) {
                AppUtils.logError(true, ex, this);
            }
        }
    }

    /**
     * Band drags go through the throttle; programmatic changes, such as applyPreset setting
     * progress, write nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;

        applyBandLevel(seekBar, false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    /**
     * On release the band level is written unthrottled, every band's progress is stored under the
     * first user preset's name, and the spinner moves there. If that preset is already selected,
     * onItemSelected doesn't reapply it, so the dragged values stay.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        applyBandLevel(seekBar, true);
        // Save the settings.
        for (int i = 0; i < EqualizerController.getInstance(this).getBandCount(); i++) {
            // Progress is stored raw; applyPreset adds the band range minimum back when loading.
            MusicDatabase.getInstance(EqualizerActivity.this).savePresetBand(getString(R.string.equalizer_user_preset1), (short) i, bandSeekBars[i].getProgress());
        }
        // Predefinir como selecao no user preset 1.
        presetSpinner.setSelection(findPresetIndex(getString(R.string.equalizer_user_preset1)));
    }

    /**
     * The global flagOne flag is consumed once and closes this screen. Otherwise the
     * background loads first, and the data request follows from imageCallback. Without a
     * background view, the request is made immediately.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (app.dialogs.AppUtils.flagOne) {
            app.dialogs.AppUtils.flagOne = false;
            finish();
            return;
        }

        imageLoader = ImageLoader.getInstance(getApplicationContext());
        backgroundView = (SimpleDraweeView) findViewById(R.id.equalizer_activity_background);

        // Registered here and released in onStop, so the observer only runs while the screen is
        // started.
        registerSettingsObserver();

        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        sessionStartTime = System.currentTimeMillis();
        if (null != backgroundView) {
            imageLoader.applyBackground(backgroundView, imageCallback);
            applyToolbarTheme();
        } else {
            requestEqualizerData("RD_1003");
        }
    }

    /**
     * Undoes onStart: unregisters from EventBus, records a slow data reply to Crashlytics,
     * releases the observer and calls removeConnectedItem for this class.
     */
    @Override
    public void onStop() {
        super.onStop();

        AppUtils.appendLog(this, "RD_1005", EqualizerActivity.class.getName(), null,null, null, null, null, null);

        EventBus.getDefault().unregister(this);

        // Measured only when no reply reset the start time and the remote context token contains
        // "Session".
        if (sessionStartTime > 0 && RemoteConfig.contextToken != null && !RemoteConfig.contextToken.equals("") && RemoteConfig.contextToken.contains("Session")) {
            sessionStartTime = System.currentTimeMillis() - sessionStartTime;
            // Over 1300 ms with player info present sets two Crashlytics keys; e.g. a start at
            // 10000 and a stop at 12000 give 2000. The time is cleared afterwards.
            if (sessionStartTime > 1300 && !AudioPlayer.playerInfo.equals("")) {
                FirebaseCrashlytics.getInstance().setCustomKey("mLastPlayerInfos", AudioPlayer.playerInfo);
                FirebaseCrashlytics.getInstance().setCustomKey("mDebugTimerForSessionEventFailed", sessionStartTime);
            }
            sessionStartTime = 0;
        }

        releaseObserverAndHandler();

        removeConnectedItem(this, EqualizerActivity.class.getName());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Called from onStart once the background load begins: transparent app bar and light title
     * text.
     */
    private void applyToolbarTheme() {
        findViewById(R.id.equalizer_toolbar_appbar).setBackground(new ColorDrawable(getResources().getColor(transparentColor)));
        ((TextView) findViewById(R.id.equalizer_toolbar_title)).setTextColor(getResources().getColor(lightTextColor));
    }

    /**
     * Walks the tree depth first, setting the enabled state on every descendant except
     * SeekBarRotator views. SeekBars get the disabled tint when turned off and lose it when on,
     * except those with the EQBand5 to EQBand9 ids.
     */
    private void setContainerEnabled(ViewGroup layout, boolean isEnabled) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                setContainerEnabled((ViewGroup) child, isEnabled);
            }

            if (!(child instanceof SeekBarRotator)) {
                child.setEnabled(isEnabled);
            }

            if (child instanceof SeekBar) {
                int idChild = child.getId();
                if (idChild != R.id.equalizer_bands_fragment_EQBand5SeekBar && idChild != R.id.equalizer_bands_fragment_EQBand6SeekBar && idChild != R.id.equalizer_bands_fragment_EQBand7SeekBar && idChild != R.id.equalizer_bands_fragment_EQBand8SeekBar && idChild != R.id.equalizer_bands_fragment_EQBand9SeekBar) {
                    if (isEnabled) {
                        ((SeekBar) child).getProgressDrawable().clearColorFilter();
                    } else {
                        ((SeekBar) child).getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.knob_disabled), PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }

    /**
     * Starts from the stored user names, records their count as userPresetOffset, then appends the
     * equalizer's built-in names when an equalizer exists. E.g. 2 user and 10 built-in presets
     * give offset 2 and 12 names; with no equalizer only the 2 user names remain.
     */
    private void reloadPresetNames() {
        presetNames = new ArrayList<String>();
        presetNames = MusicDatabase.getInstance(EqualizerActivity.this).getPresetNames();
        userPresetOffset = presetNames.size();
        // The short is the user count plus the built-in count, so the loop runs once per built-in
        // preset.
        short nome = (short) (EqualizerController.getInstance(this).getPresetCount() + userPresetOffset);
        if (EqualizerController.getInstance(this).getEqualizer() != null) {
            for (short m_i = 0; m_i < nome - userPresetOffset; m_i++) {
                presetNames.add(EqualizerController.getInstance(this).getEqualizer().getPresetName(m_i));
            }
        }
    }

    /**
     * Called from the save dialogs with a trimmed name: each band's raw progress is stored under
     * that name, the names are reloaded, a new adapter is set and the spinner moves to the saved
     * name before a success toast.
     */
    final void savePreset(String nome) {
        // Save the settings.
        short i = 0;
        for (i = 0; i < EqualizerController.getInstance(this).getBandCount(); i++) {
            MusicDatabase.getInstance(EqualizerActivity.this).savePresetBand(nome, (short) i, bandSeekBars[i].getProgress());
        }
        reloadPresetNames();

        // Must match the item layout chosen in onMessageEvent.
        int layout_of_item = R.layout.spinner_item_black;
            AppPreferences appPref = AppPreferences.getInstance(this);
            if (appPref.isEqualizerVolume() || appPref.isEqualizerReverb()) {
                layout_of_item = theme == ThemeStyle.Black ? R.layout.spinner_item_black : R.layout.spinner_item;
            } else {
                layout_of_item = theme == ThemeStyle.Black ? R.layout.spinner_item_black_maior_fonte : R.layout.spinner_item_maior_fonte;
            }

        // Preset
        ArrayAdapter adapter = new ArrayAdapter<String>(EqualizerActivity.this, layout_of_item, presetNames);
        presetSpinner.setAdapter(adapter);

        // findPresetIndex falls back to 0 if the name isn't found.
        presetSpinner.setSelection(findPresetIndex(nome));
        Toaster.makeText(EqualizerActivity.this, EqualizerActivity.this.getString(R.string.equalizer_save_preset_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Match ignoring case, as the overwrite check compares names. Returns the first index found,
     * or 0 when the name is null or missing.
     */
    private int findPresetIndex(String presetName) {
        if (presetName == null) return 0;

        for (int i = 0; i < presetNames.size(); i++) {
            if (presetName.equalsIgnoreCase((String) presetNames.get(i))) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Stores the position first, then applies it: positions below userPresetOffset load stored
     * values, and the rest select the built-in preset at the position minus the offset.
     */
    private void applyPreset(int position) {
        MusicDatabase.getInstance(EqualizerActivity.this).saveSetting(SettingKey.LastPresetUsed, String.valueOf(position));

        if (position < userPresetOffset) {
            // Array de usuario
            HashMap<Integer, String> values = MusicDatabase.getInstance(this).getPresetValues((String) presetNames.get(position));
            // An absent preset, or one stored as a single "0" for band 0, resets every band to
            // level 0 and each slider to half its max.
            if (values == null || (values.size() == 1 && values.get(0).equals("0"))) {
                // Clear values
                for (int i = 0; i < EqualizerController.getInstance(this).getBandCount(); i++) {
                    if (EqualizerController.getInstance(this).getEqualizer() != null) {
                        try {
                            EqualizerController.getInstance(this).getEqualizer().setBandLevel((short) i, (short) 0);
                        } catch (Exception ex) {
                        }
                    }
                    bandSeekBars[i].setProgress(bandSeekBars[i].getMax() / 2);
                }
                return;
            }
            for (int i = 0; i < EqualizerController.getInstance(this).getBandCount(); i++) {
                String curValue = values.get(i);
                // An absent band value is logged and read as 0, which becomes the lowest level
                // once the range minimum is added.
                if (curValue == null || curValue.equals("")) {
                    AppUtils.logError(true, new Exception("My: Analisys"), this);
                    curValue = "0";
                }
                // Stored values are progress, and the level adds the range minimum; e.g. 1800 with
                // a minimum of -1500 gives level 300.
                short value = (short) (Integer.parseInt(curValue) + EqualizerController.getInstance(this).getBandRange()[0]);
                bandSeekBars[i].setProgress(Integer.parseInt(curValue));
                if (EqualizerController.getInstance(EqualizerActivity.this).getEqualizer() != null) {
                    try {
                        EqualizerController.getInstance(EqualizerActivity.this).getEqualizer().setBandLevel((short) i, value);
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            // Array de sistema
            position -= userPresetOffset;
            if (EqualizerController.getInstance(EqualizerActivity.this).getEqualizer() == null) {
                AppUtils.logError(true, new Exception("My: Set preset android, null"), this);
                return;
            }
            try {
                // position is now the built-in index; e.g. with 2 user presets, spinner position 5
                // is built-in preset 3.
                if (position < EqualizerController.getInstance(this).getPresetCount()) {
                    EqualizerController.getInstance(EqualizerActivity.this).getEqualizer().usePreset((short) position);
                    // After usePreset the levels are read back so the sliders show the preset,
                    // with progress being the level minus the range minimum.
                    for (int i = 0; i < EqualizerController.getInstance(this).getBandCount(); i++) {
                        int iValue = EqualizerController.getInstance(EqualizerActivity.this).getEqualizer().getBandLevel((short) i);
                        bandSeekBars[i].setProgress(iValue - EqualizerController.getInstance(this).getBandRange()[0]);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Empties the shared builder first so each call returns only its own output.
     */
    private String formatText(String pattern, Object... row) {
        formatBuilder.setLength(0);
        formatter.format(pattern, row);
        return formatBuilder.toString();
    }

    /**
     * Sends the get-equalizer command to the music service with this class as the source;
     * onMessageEvent builds the screen when a PlaybackCommand with the equalizer-data action
     * arrives.
     */
    private synchronized void requestEqualizerData(String infos) {
        try {
            app.dialogs.AppUtils.startMusicService(this, null, BroadcastRegistry.IntentAction.Entrada_BroadComand_GetEqualizer, EqualizerActivity.class.getName(), app.dialogs.AppUtils.SetAction.Add);
        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }
    }

    /**
     * Only user turns are sent; the value is stored even if the controller call fails, and
     * onMessageEvent restores it into the knob.
     */
    private void applyBassBoost(int progress, boolean fromUser) {
        if (!fromUser) return;

        try {
            EqualizerController.getInstance(this).setBassBoostStrength(progress);
        } catch (Exception ex) {
            if (EqualizerController.isReportableError(ex))
                AppUtils.logError(true, ex, this);
        }

        MusicDatabase.getInstance(EqualizerActivity.this).saveSetting(SettingKey.BassBostLastValue, String.valueOf(progress));
    }

    /**
     * Writes at most one band level per 73 ms while dragging, and force clears the timer so the
     * release value goes through. E.g. after a write at 1000 ms, a move at 1050 ms is skipped and
     * one at 1080 ms is written.
     */
    private void applyBandLevel(SeekBar seekedBand, boolean force) {
        int id = seekedBand.getId();
        if (force) lastSeekTime = 0;
        // Throttle band updates while the user is dragging
        if (System.currentTimeMillis() - lastSeekTime < 73) return;

        lastSeekTime = System.currentTimeMillis();
        short i;
        short b = 0;
        // The band is the row whose slider id matches, b + 1 being column 1; its level is the
        // progress plus the range minimum.
        for (i = 0; i < EqualizerController.getInstance(this).getBandCount(); i++) {
            if (id != bandViewIds[i][b + 1]) continue;

            short value = (short) (((SeekBar) findViewById(id)).getProgress() + EqualizerController.getInstance(this).getBandRange()[0]);
            try {
                if (EqualizerController.getInstance(this).getEqualizer() != null) {
                    EqualizerController.getInstance(this).getEqualizer().setBandLevel((short) i, value);
                }
            } catch (Exception ignored) { }
            break;
        }
    }

    /**
     * Same flow as applyBassBoost, for the virtualizer strength and its stored setting.
     */
    private void applySurround(int progress, boolean fromUser) {
        if (!fromUser) return;

        try {
            EqualizerController.getInstance(this).setVirtualizerStrength(progress);
        } catch (Exception ex) {
            if (EqualizerController.isReportableError(ex))
                AppUtils.logError(true, ex, this);
        }

        MusicDatabase.getInstance(EqualizerActivity.this).saveSetting(SettingKey.SurroundLastValue, String.valueOf(progress));
    }

    /**
     * Switches the equalizer itself, apart from bass boost and virtualizer; with no equalizer
     * nothing happens, and errors are ignored.
     */
    private void setBandsEnabled(Boolean isEnabled) {
        if (EqualizerController.getInstance(this).getEqualizer() == null)
            return;

        try {
            if (isEnabled) {
                // Only change the state when it differs
                if (!EqualizerController.getInstance(this).getEqualizer().getEnabled())
                    EqualizerController.getInstance(this).getEqualizer().setEnabled(true);
            } else {
                if (EqualizerController.getInstance(this).getEqualizer().getEnabled())
                    EqualizerController.getInstance(this).getEqualizer().setEnabled(false);
            }
        } catch (Exception ignored) { }
    }
}
