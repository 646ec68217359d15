package host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The phone's equalizer, for the tests that name it (@Config(shadows = HostEqualizer.class)):
 * Robolectric's own (five bands whose levels it keeps) with what it lacks, a level range of
 * -15..+15 dB, the bands' centre frequencies and three device presets that set the levels.
 */
@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
    private static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
    private static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};

    @RealObject
    private Equalizer real;

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        return CENTRES[band];
    }

    @Implementation
    protected short getNumberOfPresets() {
        return (short) PRESETS.length;
    }

    @Implementation
    protected String getPresetName(short preset) {
        return preset >= 0 && preset < PRESETS.length ? PRESETS[preset] : "";
    }

    /** Preset p puts the bands at p x 3 dB, alternately up and down. */
    @Implementation
    protected void usePreset(short preset) {
        for (short band = 0; band < CENTRES.length; band++) {
            real.setBandLevel(band, (short) (preset * 300 * (band % 2 == 0 ? 1 : -1)));
        }
    }
}
