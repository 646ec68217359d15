/*
 * Tests the sleep-timer dialog by registering a Service object on the default EventBus before each
 * test and unregistering it after, so every PlaybackCommand the dialog posts lands in its list.
 * open builds the dialog, drains the main looper and takes the latest dialog shown. OK must post
 * exactly one SetCountDownTimer command carrying the picker's value as its "timer" extra. Cancel
 * must post nothing and close the dialog.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The sleep timer, from Main's drawer or the full player's menu: the chosen minutes go to the service on the bus. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerDialogTest {
    private AppCompatActivity activity;
    /**
     * Unregistered in tearDown so the default bus, shared across tests, stops delivering to an
     * earlier test's list.
     */
    private final Service service = new Service();

    /** What the playback service hears. */
    public static class Service {
        final List<PlaybackCommand> heard = new ArrayList<>();

        @Subscribe
        public void onCommand(PlaybackCommand command) {
            heard.add(command);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EventBus.getDefault().register(service);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(service);
    }

    private AlertDialog open() {
        // The constructor shows the dialog itself; idling the main looper lets it appear before
        // ShadowDialog returns the latest one.
        new CountdownTimerDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okPostsTheChosenTimer() {
        AlertDialog dialog = open();
        NumberPicker picker = dialog.findViewById(R.id.dialog_number_picker_numberpicker);
        // 15 is the picker's starting value; changing it to 42 checks that the chosen value is
        // sent rather than the default.
        assertEquals(15, picker.getValue());
        picker.setValue(42);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, service.heard.size());
        PlaybackCommand command = service.heard.get(0);
        assertEquals(BroadcastRegistry.IntentAction.Entrada_BroadComand_SetCountDownTimer, command.action);
        assertEquals(42, command.intent.getIntExtra("timer", -1));
    }

    @Test
    public void cancelPostsNothing() {
        AlertDialog dialog = open();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.heard.isEmpty());
        assertTrue(!dialog.isShowing());
    }
}
