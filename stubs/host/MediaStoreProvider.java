/*
 * No caller identity, owner or permission is checked in this code, so any caller reads, changes
 * and deletes any row, unlike the phone's provider, which limits access to other apps' files by
 * storage permissions and ownership.
 */
package host;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks. It
 * indexes a folder of media files, reading their tags with jaudiotagger, into an in-memory SQLite
 * database and answers content://media/VOLUME/... with the app's own projection, selection and sort
 * order. Every volume name (external, external_primary, internal) reads the same index.
 * <p>
 * The folder comes from the system property {@value #FOLDER_PROPERTY}, read in onCreate. The media
 * scanner's part is {@link #call}: method {@value #METHOD_SCAN} with a file or folder path as arg
 * (re)indexes it, or drops its rows when it is gone, and answers the row's content URI under key
 * "uri". The user's confirmation of MediaStore's write, delete, trash and favourite requests is
 * {@link #call} too.
 * <p>
 * Served: audio/media[/ID[/genres]], audio/albums[/ID], audio/artists[/ID[/albums]],
 * audio/genres[/ID[/members]], video/media[/ID], images/media[/ID], file[/ID]; update and delete
 * on the media and file URIs; openFile on a row. Ids are stable per file path (a rescan keeps the row), and
 * album, artist and genre ids are one per name, the same in every table.
 */
public class MediaStoreProvider extends ContentProvider {

    /** System property naming the folder indexed at start. */
    public static final String FOLDER_PROPERTY = "music.dir";
    /** {@link #call} method that (re)indexes the path given as arg. */
    public static final String METHOD_SCAN = "scan_file";
    /** {@link #call} method that carries out the last user request, as the user's consent. */
    public static final String METHOD_GRANT = "grant_last_request";
    /** Action of the PendingIntent a MediaStore.create...Request answers with. */
    public static final String ACTION_USER_REQUEST = "host.media.action.USER_REQUEST";

    /**
     * Media type comes from these extensions alone, so a file in any other format is never
     * indexed, while the phone's scanner goes by MIME type and also knows formats such as HEIC.
     */
    private static final String[] AUDIO = {"mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "amr", "mid", "midi", "3ga", "mka"};
    private static final String[] VIDEO = {"mp4", "m4v", "3gp", "mkv", "webm", "avi", "mov"};
    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "webp", "bmp"};
    private static final Map<String, String> MIME = new HashMap<>();
    /** jaudiotagger logs every chunk it reads; held here so the level stays set. */
    private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        String[][] mimes = {{"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"flac", "audio/flac"},
                {"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/ogg"}, {"wav", "audio/x-wav"},
                {"wma", "audio/x-ms-wma"}, {"amr", "audio/amr"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
                {"3ga", "audio/3gpp"}, {"mka", "audio/x-matroska"}, {"mp4", "video/mp4"}, {"m4v", "video/mp4"},
                {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"}, {"webm", "video/webm"}, {"avi", "video/avi"},
                {"mov", "video/quicktime"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
                {"gif", "image/gif"}, {"webp", "image/webp"}, {"bmp", "image/bmp"}};
        for (String[] m : mimes) MIME.put(m[0], m[1]);
        TAG_LOG.setLevel(Level.OFF);
    }

    private static final Pattern YEAR = Pattern.compile("(\\d{4})");
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");
    private static final Pattern ID3_GENRE = Pattern.compile("^\\((\\d+)\\)");

    private SQLiteDatabase db;
    private Intent lastRequest;
    private int requests;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, media_type INTEGER, title TEXT, title_key TEXT, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, duration INTEGER, artist TEXT, artist_id INTEGER,"
                + " artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, album_artist TEXT, composer TEXT,"
                + " genre TEXT, genre_id INTEGER, genre_key TEXT, track INTEGER, cd_track_number TEXT,"
                + " disc_number TEXT, year INTEGER, bitrate INTEGER, is_music INTEGER DEFAULT 0,"
                + " is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_audiobook INTEGER DEFAULT 0, is_recording INTEGER DEFAULT 0,"
                + " is_drm INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0,"
                + " is_favorite INTEGER DEFAULT 0, bookmark INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " relative_path TEXT, volume_name TEXT DEFAULT 'external_primary', owner_package_name TEXT,"
                + " width INTEGER, height INTEGER, resolution TEXT, orientation INTEGER)");
        db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name_key TEXT, UNIQUE (kind, name_key))");
        // Pending and trashed rows are hidden from every query, while MediaStore lets a caller
        // include them with its match-pending and match-trashed query arguments, which no method
        // here reads.
        String visible = " WHERE is_pending = 0 AND is_trashed = 0";
        db.execSQL("CREATE VIEW audio AS SELECT * FROM files" + visible + " AND media_type = 2");
        db.execSQL("CREATE VIEW video AS SELECT * FROM files" + visible + " AND media_type = 3");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files" + visible + " AND media_type = 1");
        db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key,"
                + " COALESCE(MAX(album_artist), MAX(artist)) AS artist, MAX(artist_id) AS artist_id, MAX(artist_key) AS artist_key,"
                + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, NULL AS album_art"
                + " FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW artist_albums AS SELECT album_id AS _id, album_id, album, album_key, artist_id,"
                + " MAX(artist) AS artist, MAX(artist_key) AS artist_key, COUNT(*) AS numsongs_by_artist,"
                + " (SELECT COUNT(*) FROM audio a2 WHERE a2.album_id = audio.album_id) AS numsongs,"
                + " MIN(year) AS minyear, MAX(year) AS maxyear, NULL AS album_art FROM audio GROUP BY album_id, artist_id");
        db.execSQL("CREATE VIEW audio_genres AS SELECT genre_id AS _id, genre AS name, genre_key FROM audio"
                + " WHERE genre_id IS NOT NULL GROUP BY genre_id");
        db.execSQL("CREATE VIEW audio_genres_members AS SELECT *, _id AS audio_id FROM audio WHERE genre_id IS NOT NULL");
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder != null && !folder.isEmpty()) scan(new File(folder));
        return true;
    }

    /** Table or view, the condition the URI adds, and its argument. */
    private static final class Target {
        String table;
        String where;
        String arg;
        String kind;

        Target(String table, String where, String arg, String kind) {
            this.table = table;
            this.where = where;
            this.arg = arg;
            this.kind = kind;
        }
    }

    private Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        String a = n > 1 ? s.get(1) : "", b = n > 2 ? s.get(2) : "", id3 = n > 3 ? s.get(3) : null, more = n > 4 ? s.get(4) : null;
        // Only these URI shapes are served; playlists, downloads, thumbnails and album art give
        // null here, so a query on them throws, while the phone's provider answers them.
        if (n == 2 && a.equals("file")) return new Target("files", null, null, "file");
        if (n == 3 && a.equals("file")) return new Target("files", "_id = ?", b, "file");
        if (n >= 3 && n <= 4 && b.equals("media") && (a.equals("video") || a.equals("images")))
            return new Target(a, id3 == null ? null : "_id = ?", id3, a + "/media");
        if (n < 3 || !a.equals("audio")) return null;
        if (b.equals("media") && n <= 4) return new Target("audio", id3 == null ? null : "_id = ?", id3, "audio/media");
        if (b.equals("media") && n == 5 && more.equals("genres"))
            return new Target("audio_genres", "_id IN (SELECT genre_id FROM audio WHERE _id = ?)", id3, "audio/genres");
        if (b.equals("albums") && n <= 4) return new Target("album_info", id3 == null ? null : "_id = ?", id3, "audio/albums");
        if (b.equals("artists") && n <= 4) return new Target("artist_info", id3 == null ? null : "_id = ?", id3, "audio/artists");
        if (b.equals("artists") && n == 5 && more.equals("albums")) return new Target("artist_albums", "artist_id = ?", id3, "audio/albums");
        if (b.equals("genres") && n <= 4) return new Target("audio_genres", id3 == null ? null : "_id = ?", id3, "audio/genres");
        if (b.equals("genres") && n == 5 && more.equals("members")) return new Target("audio_genres_members", "genre_id = ?", id3, "audio/media");
        return null;
    }

    private Target require(Uri uri) {
        Target t = target(uri);
        if (t == null) throw new IllegalArgumentException("Unknown URL " + uri);
        return t;
    }

    private static String join(Target t, String selection) {
        if (t.where == null) return selection;
        return TextUtils.isEmpty(selection) ? t.where : "(" + t.where + ") AND (" + selection + ")";
    }

    private static String[] joinArgs(Target t, String[] args) {
        if (t.where == null) return args;
        List<String> all = new ArrayList<>();
        all.add(t.arg);
        if (args != null) all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] args, String sortOrder, String limit) {
        Target t = require(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t.table);
        Cursor c = qb.query(db, projection, join(t, selection), joinArgs(t, args), null, null, sortOrder, limit);
        if (getContext() != null) c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /** The query-arguments form, with its sort columns, limit and offset. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        // The cancellation signal is never consulted, so a cancelled query still runs to the end,
        // unlike the phone's provider.
        if (queryArgs == null) queryArgs = Bundle.EMPTY;
        String sort = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] columns = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (sort == null && columns != null && columns.length > 0) {
            boolean desc = queryArgs.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_ASCENDING)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            sort = TextUtils.join(", ", columns) + (desc ? " DESC" : "");
        }
        String limit = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
        if (limit == null && queryArgs.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = String.valueOf(queryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT));
            if (queryArgs.containsKey(ContentResolver.QUERY_ARG_OFFSET))
                limit = queryArgs.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + limit;
        }
        return select(uri, projection, queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sort, limit);
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        if (t == null) return null;
        if (t.arg != null && t.where != null && t.where.equals("_id = ?") && (t.table.equals("audio") || t.table.equals("video")
                || t.table.equals("images") || t.table.equals("files"))) {
            Cursor c = db.query("files", new String[]{"mime_type"}, "_id = ?", new String[]{t.arg}, null, null, null);
            try {
                if (c.moveToFirst()) return c.getString(0);
            } finally {
                c.close();
            }
        }
        // Directories get vnd.android.cursor.dir/ plus this kind, such as
        // vnd.android.cursor.dir/audio/media, and album, artist and genre entries get that same
        // directory type, while the phone's provider answers MediaStore's published types such as
        // vnd.android.cursor.dir/audio, with item types for entries.
        return "vnd.android.cursor.dir/" + t.kind;
    }

    /** Rows are made by the scanner; an insert with a path indexes that file. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        require(uri);
        String path = values == null ? null : values.getAsString("_data");
        // Without a _data path nothing is made and null is returned, while the phone's provider
        // makes a new file and row from the display name, MIME type and relative path alone.
        if (path == null) return null;
        Uri made = scan(new File(path));
        if (made != null && values.size() > 1) {
            ContentValues rest = new ContentValues(values);
            rest.remove("_data");
            update(made, rest, null, null);
        }
        return made;
    }

    /** The rows of files the URI and selection reach in its own view; albums, artists and genres are made by the scanner alone. */
    private static String rows(Target t, String selection) {
        if (!(t.table.equals("audio") || t.table.equals("video") || t.table.equals("images") || t.table.equals("files")))
            throw new UnsupportedOperationException("Writing " + t.kind + " is not supported");
        String where = join(t, selection);
        return "_id IN (SELECT _id FROM " + t.table + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = require(uri);
        // Only rows go and the files stay on disk, while deleting a MediaStore row also deletes
        // its file; the grant path in call deletes the files itself before calling this.
        int count = db.delete("files", rows(t, selection), joinArgs(t, selectionArgs));
        if (count > 0) changed();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = require(uri);
        // Only columns change: writing _display_name or relative_path neither renames nor moves
        // the file, as the same write does through MediaStore.
        int count = db.update("files", values, rows(t, selection), joinArgs(t, selectionArgs));
        if (count > 0) changed();
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = require(uri);
        Cursor c = select(uri, new String[]{"_data"}, null, null, null, null);
        try {
            if (t.arg == null || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    /**
     * The scanner's {@value #METHOD_SCAN}; MediaStore.createWriteRequest, createDeleteRequest,
     * createTrashRequest and createFavoriteRequest, answered with a PendingIntent for the user's
     * confirmation (action {@value #ACTION_USER_REQUEST}); and {@value #METHOD_GRANT}, which carries
     * out the last such request as the phone does once the user agrees: deletes the files and
     * their rows, or sets is_trashed or is_favorite (a write request only grants access).
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (METHOD_SCAN.equals(method) && arg != null) {
            result.putParcelable("uri", scan(new File(arg)));
            return result;
        }
        if (method != null && method.startsWith("create_") && method.endsWith("_request") && extras != null) {
            // Only the latest request is kept, so a second create call before a grant replaces the
            // first, while each PendingIntent from MediaStore confirms its own request.
            lastRequest = new Intent(ACTION_USER_REQUEST).putExtras(extras).putExtra("method", method);
            result.putParcelable("result", PendingIntent.getActivity(getContext(), ++requests, lastRequest,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }
        if (METHOD_GRANT.equals(method) && lastRequest != null) {
            Intent request = lastRequest;
            lastRequest = null;
            ClipData clip = request.getParcelableExtra("clip_data");
            ContentValues values = request.getParcelableExtra("content_values");
            String kind = request.getStringExtra("method");
            int count = 0;
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (kind.equals("create_delete_request")) {
                    Cursor c = select(uri, new String[]{"_data"}, null, null, null, null);
                    while (c.moveToNext()) new File(c.getString(0)).delete();
                    c.close();
                    count += delete(uri, null, null);
                } else if (values != null && !kind.equals("create_write_request")) {
                    count += update(uri, values, null, null);
                }
            }
            result.putInt("count", count);
            return result;
        }
        return null;
    }

    private void changed() {
        if (getContext() == null) return;
        for (String kind : new String[]{"audio/media", "audio/albums", "audio/artists", "audio/genres", "video/media", "images/media", "file"})
            getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/" + kind), null);
    }

    /**
     * Indexes a file, or every media file under a folder, and drops the rows of what is gone.
     * Returns the content URI of the file's row, or null.
     */
    public synchronized Uri scan(File file) {
        String path = file.getAbsolutePath();
        Uri made = null;
        if (file.isDirectory()) {
            List<File> found = new ArrayList<>();
            walk(file, found);
            for (File f : found) index(f);
            Cursor c = db.query("files", new String[]{"_data"}, "_data LIKE ? ESCAPE '\\'",
                    new String[]{path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%"}, null, null, null);
            List<String> gone = new ArrayList<>();
            while (c.moveToNext()) if (!new File(c.getString(0)).exists()) gone.add(c.getString(0));
            c.close();
            for (String g : gone) db.delete("files", "_data = ?", new String[]{g});
        } else if (file.isFile()) {
            made = index(file);
        } else {
            db.delete("files", "_data = ?", new String[]{path});
        }
        changed();
        return made;
    }

    private static void walk(File dir, List<File> out) {
        if (new File(dir, ".nomedia").exists()) return;
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) walk(f, out);
            else if (mediaType(f) != 0) out.add(f);
        }
    }

    private static String extension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static int mediaType(File f) {
        String ext = extension(f);
        if (Arrays.asList(AUDIO).contains(ext)) return 2;
        if (Arrays.asList(VIDEO).contains(ext)) return 3;
        if (Arrays.asList(IMAGE).contains(ext)) return 1;
        return 0;
    }

    private long nameId(String kind, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("name_key", key);
        db.insertWithOnConflict("names", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query("names", new String[]{"_id"}, "kind = ? AND name_key = ?", new String[]{kind, key}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** The tags of one file, read with jaudiotagger; empty where the file has none. */
    public static Map<String, String> readTags(File f) {
        Map<String, String> tags = new HashMap<>();
        try {
            AudioFile audio = AudioFileIO.read(f);
            tags.put("duration", String.valueOf(Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000)));
            try {
                tags.put("bitrate", String.valueOf(audio.getAudioHeader().getBitRateAsNumber() * 1000));
            } catch (Exception ignored) {
            }
            Tag tag = audio.getTag();
            if (tag != null) {
                FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.ALBUM_ARTIST, FieldKey.GENRE,
                        FieldKey.TRACK, FieldKey.DISC_NO, FieldKey.YEAR, FieldKey.COMPOSER};
                for (FieldKey key : keys) {
                    try {
                        String value = tag.getFirst(key);
                        if (value != null && !value.trim().isEmpty()) tags.put(key.name().toLowerCase(Locale.ROOT), value.trim());
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception | Error e) {
            // not a readable audio file: no tags, no length
        }
        return tags;
    }

    /** A file's real length in ms, read from its header, or 0. */
    public static int durationOf(File f) {
        String d = readTags(f).get("duration");
        return d == null ? 0 : Integer.parseInt(d);
    }

    private static Integer number(String s) {
        if (s == null) return null;
        Matcher m = NUMBER.matcher(s);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    private Uri index(File f) {
        int type = mediaType(f);
        if (type == 0) return null;
        String path = f.getAbsolutePath();
        String name = f.getName();
        String parent = f.getParentFile() == null ? "" : f.getParentFile().getName();
        // Images are read for no tags, so width, height, resolution and orientation stay null,
        // while the phone's scanner fills them from the image.
        Map<String, String> tags = type == 1 ? new HashMap<>() : readTags(f);
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("_size", f.length());
        v.put("mime_type", MIME.get(extension(f)));
        v.put("media_type", type);
        String title = tags.containsKey("title") ? tags.get("title") : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        v.put("title", title);
        // This key, and the artist, album and genre keys below, are plain lower case, while
        // MediaStore.Audio.keyFor also drops leading articles such as "the" and most punctuation,
        // so ordering by these keys can differ from a phone.
        v.put("title_key", title.toLowerCase(Locale.ROOT));
        long seconds = f.lastModified() / 1000;
        v.put("date_modified", seconds);
        v.put("datetaken", f.lastModified());
        v.put("bucket_id", f.getParent() == null ? 0 : f.getParent().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", parent);
        // Only the parent folder's name goes in, so /sdcard/Music/Album/song.mp3 gets Album/,
        // while MediaStore stores the whole path below the volume root, Music/Album/.
        v.put("relative_path", parent + "/");
        if (type != 1) {
            v.put("duration", tags.containsKey("duration") ? Long.parseLong(tags.get("duration")) : 0L);
            if (tags.containsKey("bitrate")) v.put("bitrate", Long.parseLong(tags.get("bitrate")));
            String artist = tags.containsKey("artist") ? tags.get("artist") : "<unknown>";
            String album = tags.containsKey("album") ? tags.get("album") : parent;
            v.put("artist", artist);
            v.put("artist_key", artist.toLowerCase(Locale.ROOT));
            v.put("artist_id", nameId("artist", artist));
            v.put("album", album);
            v.put("album_key", album.toLowerCase(Locale.ROOT));
            v.put("album_id", nameId("album", album));
            v.put("album_artist", tags.get("album_artist"));
            v.put("composer", tags.get("composer"));
            String genre = tags.get("genre");
            if (genre != null) {
                Matcher m = ID3_GENRE.matcher(genre);
                if (m.find()) {
                    String named = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(m.group(1)));
                    if (named != null) genre = named;
                }
                v.put("genre", genre);
                v.put("genre_key", genre.toLowerCase(Locale.ROOT));
                v.put("genre_id", nameId("genre", genre));
            } else {
                v.putNull("genre");
                v.putNull("genre_id");
                v.putNull("genre_key");
            }
            Integer track = number(tags.get("track")), disc = number(tags.get("disc_no"));
            v.put("cd_track_number", tags.get("track"));
            v.put("disc_number", tags.get("disc_no"));
            v.put("track", track == null ? 0 : (disc == null ? 0 : disc * 1000) + track);
            Matcher y = YEAR.matcher(tags.containsKey("year") ? tags.get("year") : "");
            if (y.find()) v.put("year", Integer.parseInt(y.group(1)));
            else v.putNull("year");
            if (type == 2) {
                String lower = path.toLowerCase(Locale.ROOT);
                boolean ringtone = lower.contains("/ringtones/"), alarm = lower.contains("/alarms/"),
                        notification = lower.contains("/notifications/"), podcast = lower.contains("/podcasts/"),
                        audiobook = lower.contains("/audiobooks/"), recording = lower.contains("/recordings/");
                v.put("is_ringtone", ringtone ? 1 : 0);
                v.put("is_alarm", alarm ? 1 : 0);
                v.put("is_notification", notification ? 1 : 0);
                v.put("is_podcast", podcast ? 1 : 0);
                v.put("is_audiobook", audiobook ? 1 : 0);
                v.put("is_recording", recording ? 1 : 0);
                v.put("is_music", ringtone || alarm || notification || podcast || audiobook || recording ? 0 : 1);
            }
        }
        long id;
        Cursor c = db.query("files", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null);
        try {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
        if (id >= 0) {
            db.update("files", v, "_id = ?", new String[]{String.valueOf(id)});
        } else {
            v.put("date_added", seconds);
            id = db.insert("files", null, v);
        }
        String kind = type == 2 ? "audio/media" : type == 3 ? "video/media" : "images/media";
        return Uri.parse("content://media/external/" + kind + "/" + id);
    }
}
