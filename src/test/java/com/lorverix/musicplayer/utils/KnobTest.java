package com.lorverix.musicplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lorverix.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnobTest {
    private Knob knob;
    private final List<Integer> values = new ArrayList<>();
    private final List<Boolean> states = new ArrayList<>();
    private boolean allowToggle = false; // the equalizer's listener refuses taps
    private int diameter;

    @Before
    public void inflateTheEqualizerKnob() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (!Fresco.hasBeenInitialized()) { // the screen has Drawee views; the app's Application does this itself
            Fresco.initialize(activity.getApplicationContext());
        }
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        View screen = LayoutInflater.from(activity).inflate(R.layout.equalizer_activity, host, true);
        knob = screen.findViewById(R.id.equalizer_activity_BassBoostSeekBar);
        shadowOf(Looper.getMainLooper()).idle(); // layout pass: the knob gets its size
        diameter = Math.min(knob.getWidth(), knob.getHeight());
        assertTrue(diameter > 0);
        // as EqualizerActivity sets them up
        knob.setMax(1000);
        knob.setOnKnobChangeListener(new Knob.KnobChangeListener() {
            @Override
            public boolean onToggleRequested(Knob k, boolean on) {
                return allowToggle;
            }

            @Override
            public void onStateChanged(boolean on) {
                states.add(on);
            }

            @Override
            public void onProgressChanged(Knob k, int progress, boolean fromUser) {
                if (fromUser) {
                    values.add(progress);
                }
            }
        });
    }

    /** Touches the point at this many degrees clockwise from the top, at 0.45 of the diameter from the centre. */
    private void touch(int action, double degrees) {
        double rad = Math.toRadians(degrees);
        touch(action, (float) (diameter / 2.0 + 0.45 * diameter * Math.sin(rad)),
                (float) (diameter / 2.0 - 0.45 * diameter * Math.cos(rad)));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        knob.dispatchTouchEvent(event);
        event.recycle();
    }

    /** As EqualizerActivity does when the equalizer is on. */
    private void switchOn() {
        knob.setOn(true, true);
        knob.setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, diameter / 2f, diameter / 2f);
        touch(MotionEvent.ACTION_UP, diameter / 2f, diameter / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the 500 ms switch-on animation
    }

    @Test
    public void aQuarterTurnGivesAQuarterOfMax() {
        switchOn();

        // from the top (12 o'clock) to the right (3 o'clock), clockwise
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 90);
        touch(MotionEvent.ACTION_UP, 90);

        assertEquals(List.of(250), values);
        assertEquals(250, knob.getValue());
    }

    @Test
    public void turningPastTheTopStopsAtMax() {
        switchOn();
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 90); // a quarter turn
        touch(MotionEvent.ACTION_MOVE, 180); // half a turn
        touch(MotionEvent.ACTION_MOVE, 270); // three quarters
        touch(MotionEvent.ACTION_MOVE, 354); // just left of the top
        touch(MotionEvent.ACTION_MOVE, 6); // across the top: it stops there, no wrap to 0
        assertTrue(values.get(values.size() - 1) > 990);
        touch(MotionEvent.ACTION_MOVE, 90); // on clockwise: stays at max
        touch(MotionEvent.ACTION_UP, 90);

        assertEquals(1000, (int) values.get(values.size() - 1));
        assertEquals(1000, knob.getValue());
    }

    @Test
    public void aTapSwitchesItOnOnlyWhenTheListenerAllows() {
        knob.setEnabled(true);
        states.clear(); // setEnabled reports the current (off) state again
        tap(); // refused
        assertTrue(states.isEmpty());
        touch(MotionEvent.ACTION_DOWN, 0); // an off knob does not turn
        touch(MotionEvent.ACTION_MOVE, 90);
        touch(MotionEvent.ACTION_UP, 90);
        assertTrue(values.isEmpty());
        assertEquals(0, knob.getValue());

        allowToggle = true;
        tap();
        assertEquals(List.of(true), states);
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 90);
        touch(MotionEvent.ACTION_UP, 90); // the end of a drag is no tap
        assertEquals(List.of(250), values);
        assertEquals(List.of(true), states);
    }
}
