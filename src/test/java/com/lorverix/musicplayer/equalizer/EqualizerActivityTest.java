/*
 * Runs EqualizerActivity against a music service started and playing through ServiceHost, with the
 * HostEqualizer shadow installed. setUp creates a Music folder in a temporary directory, starts
 * the service, plays from track 0, and enables the equalizer plus the volume and reverb rows in
 * settings. It then creates the activity and pumps the host until the screen has loaded its preset
 * names. Tests move controls directly or through their listeners and call ServiceHost.idle to run
 * the work that posts. They then check the EqualizerController's equalizer, MusicDatabase settings
 * and presets, toasts and dialogs. tearDown pauses and stops the activity, turns the two rows off,
 * destroys the host and resets its statics.
 */
package com.lorverix.musicplayer.equalizer;

import static com.lorverix.musicplayer.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.global.database.MusicDatabase.SettingKey;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.ServiceHost;
import com.lorverix.musicplayer.utils.Knob;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.AppPreferences;
import audio.EqualizerController;
import host.HostEqualizer;

/**
 * The equalizer screen over a playing service: bands, presets (saved, refused, overwritten),
 * bass, surround, reverb, volume and the power button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEqualizer.class)
public class EqualizerActivityTest {
    /**
     * JUnit deletes the folder and the service's music files after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceHost host;
    private ActivityController<EqualizerActivity> controller;
    private EqualizerActivity screen;
    private MusicDatabase db;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(tmp.newFolder("Music"));
        host.start();
        host.playFrom(0);
        db = MusicDatabase.getInstance(host.app);
        db.saveSetting(SettingKey.IsEqualizerEnabled, "true");
        app.dialogs.AppUtils.flagOne = false;
        // the settings that show the volume and reverb rows
        AppPreferences.getInstance(host.app).setEqualizerVolume(true);
        AppPreferences.getInstance(host.app).setEqualizerReverb(true);
        // setup() runs create, start and resume, but the preset data arrives later, hence the wait
        // below.
        controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        screen = controller.get();
        waitFor(() -> {
            host.pump();
            // presetNames being set is the sign that the screen has received the equalizer data.
            return screen.presetNames != null;
        }, "the equalizer data");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop();
        AppPreferences.getInstance(host.app).setEqualizerVolume(false);
        AppPreferences.getInstance(host.app).setEqualizerReverb(false);
        host.destroy();
        ServiceHost.resetStatics();
    }

    private SeekBar band(int i) {
        // Maps indices 0 to 4 to the five fixed band bars; any other index throws
        // ArrayIndexOutOfBoundsException.
        return screen.findViewById(new int[]{R.id.equalizer_bands_fragment_EQBand0SeekBar, R.id.equalizer_bands_fragment_EQBand1SeekBar,
                R.id.equalizer_bands_fragment_EQBand2SeekBar, R.id.equalizer_bands_fragment_EQBand3SeekBar, R.id.equalizer_bands_fragment_EQBand4SeekBar}[i]);
    }

    private Spinner presets() {
        return screen.findViewById(R.id.equalizer_activity_eq_opcoes);
    }

    @Test
    public void screenShowsTheDeviceBandsAndPresets() {
        EqualizerController eq = EqualizerController.getInstance(screen);
        assertNotNull(eq.getEqualizer());
        int bands = eq.getBandCount();
        assertTrue(bands > 0);
        // Bars past the device's band count are GONE; with 3 bands, bars 3 and 4 are hidden.
        for (int i = 0; i < 5; i++) assertEquals(i < bands ? View.VISIBLE : View.GONE, band(i).getVisibility());
        // The spinner lists the device presets plus userPresetOffset more entries.
        assertEquals(eq.getPresetCount() + screen.userPresetOffset, presets().getAdapter().getCount());
    }

    /** The user drags band 0 to progress and lets go. */
    private void drag(int progress) {
        SeekBar bar = band(0);
        bar.setProgress(progress);
        // Calls the screen's own callbacks with fromUser true, as a touch would, followed by the
        // release.
        screen.onProgressChanged(bar, progress, true);
        screen.onStopTrackingTouch(bar);
        ServiceHost.idle();
    }

    @Test
    public void movingABandAppliesItAndKeepsItAsUserPreset1() {
        EqualizerController eq = EqualizerController.getInstance(screen);
        // A band level is the bar's progress plus the range minimum: with a minimum of -1500,
        // progress 3000 gives level 1500.
        short min = eq.getBandRange()[0];
        drag(band(0).getMax());
        assertEquals((short) (band(0).getMax() + min), eq.getEqualizer().getBandLevel((short) 0));
        String user1 = screen.getString(R.string.equalizer_user_preset1);
        // The raw progress, not the level, is stored as the first value of user preset 1.
        assertEquals(String.valueOf(band(0).getMax()), db.getPresetValues(user1).get(0));
        assertEquals(user1, presets().getSelectedItem());
    }

    /**
     * Clicks Save, types the name and confirms, then returns the newest dialog. That is any
     * follow-up such as a refusal or an overwrite question, or otherwise the last dialog shown.
     */
    private AlertDialog saveAs(String name) {
        screen.findViewById(R.id.equalizer_activity_btn_Salvar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_templade_edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedPresetIsListedAndOverwrittenOnConfirm() {
        drag(100);
        saveAs("Mine");
        assertEquals(screen.getString(R.string.equalizer_save_preset_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Mine", presets().getSelectedItem());
        assertEquals("100", db.getPresetValues("Mine").get(0));

        drag(200);
        // " mine " differs from "Mine" only by case and spaces, yet it counts as the same name, so
        // the screen asks first; confirming stores 200 under "Mine".
        AlertDialog ask = saveAs(" mine ");
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        assertEquals("200", db.getPresetValues("Mine").get(0));
        assertEquals("Mine", presets().getSelectedItem());
    }

    @Test
    public void theChosenPresetIsAppliedToTheNextPlayerSession() throws Exception {
        drag(100);
        saveAs("Mine");
        // Destroys the service and resets the controller, so the next session can only get the
        // level from the saved choice.
        host.controller.destroy();
        EqualizerController.getInstance(screen).reset();
        // the service comes back (a new player, a new audio session) and plays
        host.start();
        host.playFrom(1);
        EqualizerController eq = EqualizerController.getInstance(host.app);
        // Expected level is the saved progress of 100 plus the band minimum.
        assertEquals((short) (100 + eq.getBandRange()[0]), eq.getEqualizer().getBandLevel((short) 0));
    }

    @Test
    public void blankOrDeviceNameIsRefused() {
        int before = db.getPresetNames().size();
        AlertDialog refusal = saveAs("   ");
        // A blank name leaves a dialog open instead of saving.
        assertTrue(refusal.isShowing());
        ServiceHost.idle();
        String device = EqualizerController.getInstance(screen).getEqualizer().getPresetName((short) 0);
        // The first device preset name, lower-cased, is refused as well, so the preset count stays
        // the same.
        saveAs(device.toLowerCase());
        assertEquals(before, db.getPresetNames().size());
    }

    @Test
    public void bassAndSurroundKnobsApplyAndAreSaved() {
        ((Knob) screen.findViewById(R.id.equalizer_activity_BassBoostSeekBar)).updateProgress(0.5f, true);
        ((Knob) screen.findViewById(R.id.equalizer_activity_SurroundSeekBar)).updateProgress(0.25f, true);
        // Knob fractions are saved times 1000: 0.5 becomes "500" and 0.25 becomes "250".
        assertEquals("500", db.getSetting(SettingKey.BassBostLastValue));
        assertEquals("250", db.getSetting(SettingKey.SurroundLastValue));
    }

    @Test
    public void reverbChoiceIsSaved() {
        Spinner reverb = screen.findViewById(R.id.equalizer_activity_eq_opcoes_preset_reverb);
        reverb.setSelection(3);
        ServiceHost.idle();
        // The spinner index is saved as its string, here "3".
        assertEquals("3", db.getSetting(SettingKey.PresetReverb));
    }

    @Test
    public void volumeSliderSetsTheMusicVolume() {
        SeekBar volume = screen.findViewById(R.id.equalizer_activity_VolumeSeekBar);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.equalizer_activity_container_volume).getVisibility());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Integer division: with a maximum of 15, the target is 5.
        int target = volume.getMax() / 3;
        volume.setProgress(target);
        // Calls the registered listener with fromUser true, the path the screen acts on.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, target, true);
        assertEquals(target, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void powerButtonSwitchesTheEqualizerOff() {
        View power = screen.findViewById(R.id.equalizer_toolbar_btn_liga_desliga);
        // A single ACTION_DOWN turns the equalizer off; no up event is sent.
        power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("false", db.getSetting(SettingKey.IsEqualizerEnabled));
        assertTrue(!EqualizerController.getInstance(screen).getEqualizer().getEnabled());
    }
}
