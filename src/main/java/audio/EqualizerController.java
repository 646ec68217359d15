package audio;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

/**
 * The one set of audio effects (equalizer, bass boost, virtualizer/surround, preset reverb) bound
 * to the player's audio session. AudioPlayer attaches it to each new session and applies the saved
 * values; the equalizer screen changes them live. An effect the device lacks stays null and its
 * flag false.
 */
public class EqualizerController {

    private static EqualizerController instance;

    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;

    /** The equalizer exists on the current session. */
    public boolean available = false;
    /** The virtualizer (surround) exists on the current session. */
    public boolean enabled = false;
    public boolean bassBoostAvailable = false;
    public boolean reverbAvailable = false;

    private EqualizerController() {
    }

    public static synchronized EqualizerController getInstance(Context context) {
        if (instance == null) {
            instance = new EqualizerController();
        }
        return instance;
    }

    /**
     * Creates the effects on this audio session. Bass boost, virtualizer and reverb are enabled at
     * once (at strength 0 they do nothing); the equalizer is enabled by its callers.
     */
    public synchronized void attachSession(int audioSessionId) {
        reset();
        try {
            equalizer = new Equalizer(0, audioSessionId);
            available = true;
        } catch (Exception e) {
            equalizer = null;
        }
        try {
            bassBoost = new BassBoost(0, audioSessionId);
            bassBoost.setEnabled(true);
            bassBoostAvailable = bassBoost.getStrengthSupported();
        } catch (Exception e) {
            bassBoost = null;
        }
        try {
            virtualizer = new Virtualizer(0, audioSessionId);
            virtualizer.setEnabled(true);
            enabled = virtualizer.getStrengthSupported();
        } catch (Exception e) {
            virtualizer = null;
        }
        try {
            presetReverb = new PresetReverb(0, audioSessionId);
            presetReverb.setEnabled(true);
            reverbAvailable = true;
        } catch (Exception e) {
            presetReverb = null;
        }
    }

    /**
     * Releases every effect; a later attachSession creates them again.
     */
    public synchronized void reset() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (presetReverb != null) {
            presetReverb.release();
            presetReverb = null;
        }
        available = false;
        enabled = false;
        bassBoostAvailable = false;
        reverbAvailable = false;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public short getBandCount() {
        return equalizer == null ? 0 : equalizer.getNumberOfBands();
    }

    /** {min, max} band level in millibels. */
    public short[] getBandRange() {
        return equalizer == null ? new short[]{0, 0} : equalizer.getBandLevelRange();
    }

    /** Center frequency of each band, in milliHertz. */
    public int[] getCenterFrequencies() {
        int[] frequencies = new int[getBandCount()];
        for (short i = 0; i < frequencies.length; i++) {
            frequencies[i] = equalizer.getCenterFreq(i);
        }
        return frequencies;
    }

    public short getPresetCount() {
        return equalizer == null ? 0 : equalizer.getNumberOfPresets();
    }

    /** True when another app holds control of the effect, so changes here have no effect. */
    public boolean isControlLocked() {
        return equalizer != null && !equalizer.hasControl();
    }

    /** Virtualizer (surround) strength, 0..1000. */
    public void setVirtualizerStrength(int strength) {
        if (virtualizer != null) {
            virtualizer.setStrength((short) strength);
        }
    }

    /** Bass boost strength, 0..1000. */
    public void setBassBoostStrength(int strength) {
        if (bassBoost != null) {
            bassBoost.setStrength((short) strength);
        }
    }

    /** PresetReverb.PRESET_NONE (0) .. PRESET_PLATE (6). */
    public void setPresetReverb(int preset) {
        if (presetReverb != null) {
            presetReverb.setPreset((short) preset);
        }
    }

    /**
     * False for the effect parameter errors that devices raise routinely, which are not worth
     * reporting.
     */
    public static boolean isReportableError(Exception e) {
        return e.getMessage() != null && !e.getMessage().contains("AudioEffect: set/get parameter error");
    }
}
