package app.dialogs;

import com.lorverix.global.database.MusicDatabase;

import java.lang.reflect.Field;

/**
 * MusicDatabase is a singleton that outlives a Robolectric test, still open on the file of an
 * earlier test's app: tests that read settings, playlists or purchases drop it first, so
 * getInstance opens their own app's database.
 */
public final class FreshDatabase {
    private FreshDatabase() {
    }

    public static void forget() throws Exception {
        MusicDatabase open = (MusicDatabase) instance().get(null);
        if (open != null) open.close();
        drop();
    }

    /** Drops the singleton without closing it (for tests that close it themselves, or leave it open). */
    public static void drop() throws Exception {
        instance().set(null, null);
    }

    private static Field instance() throws Exception {
        Field instance = MusicDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }
}
