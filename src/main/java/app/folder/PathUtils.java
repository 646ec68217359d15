package app.folder;

import android.os.Environment;

/**
 * Folder names taken from file paths. A folder is known by the path of its directory, without a
 * trailing slash ("/storage/emulated/0/Music"), and shown by its last segment ("Music").
 */
public class PathUtils {

    /** The directory part of a path: "/a/b/x.mp3" gives "/a/b", "/a/b" gives "/a". */
    public static String getFolderPath(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash > 0) return path.substring(0, slash);
        return slash == 0 ? "/" : "";
    }

    /** The last segment of a path: "/a/b" gives "b". */
    public static String getFolderName(String path) {
        if (path == null) return "";
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The path as shown to the user: relative to the shared storage root, if it lies there. */
    public static String getDisplayPath(String path) {
        if (path == null) return "";
        String root = Environment.getExternalStorageDirectory().getPath();
        if (path.equals(root)) return "/";
        if (path.startsWith(root + "/")) return path.substring(root.length());
        return path;
    }
}
