package host;

import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/** Hears the commands the screens send the playback service: all, or those of one action. */
public class Commands {
    public final List<PlaybackCommand> commands = new ArrayList<>();
    private final BroadcastRegistry.IntentAction action;

    public Commands() {
        this(null);
    }

    public Commands(BroadcastRegistry.IntentAction action) {
        this.action = action;
    }

    @Subscribe
    public void onCommand(PlaybackCommand c) {
        if (action == null || c.action == action) commands.add(c);
    }
}
