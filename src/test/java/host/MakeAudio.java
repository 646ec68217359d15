package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Makes a few small tagged audio files (WAV: a sine tone, with title, artist, album, genre and track
 * tags, no year, in a LIST/INFO chunk) for the start and the tests:
 * mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.MakeAudio -Dexec.arguments=DIR
 */
public final class MakeAudio {
    private MakeAudio() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "music");
        String[][] songs = {
                {"Morning Tone", "The Sines", "First Light", "Ambient", "1", "3"},
                {"Second Wave", "The Sines", "First Light", "Ambient", "2", "4"},
                {"Low Hum", "Square Root", "Basement", "Electronic", "1", "5"},
        };
        for (String[] s : songs) {
            File f = new File(dir, s[0].toLowerCase().replace(' ', '_') + ".wav");
            write(f, s[0], s[1], s[2], s[3], Integer.parseInt(s[4]), Integer.parseInt(s[5]));
            System.out.println(f);
        }
    }

    /** The list tests' songs, two seconds each, by the letter of the file name. */
    private static final String[][] SONGS = {
            {"a", "Alpha", "Ann", "First", "Jazz", "1"},
            {"b", "Beta", "Bob", "Second", "Rock", "1"},
            {"c", "Gamma", "Bob", "Second", "Rock", "2"},
            {"d", "Delta", "Bob", "Third", "Rock", "1"},
    };

    /** Writes the list tests' songs at these paths in dir ("a.wav", "Rock/c.wav"); returns dir. */
    public static File songs(File dir, String... paths) throws Exception {
        for (String path : paths) {
            File f = new File(dir, path);
            for (String[] s : SONGS) {
                if (f.getName().equals(s[0] + ".wav")) write(f, s[1], s[2], s[3], s[4], Integer.parseInt(s[5]), 2);
            }
        }
        return dir;
    }

    /** A mono 8 kHz 16-bit WAV of the given length, tagged. */
    public static File write(File f, String title, String artist, String album, String genre, int track, int seconds) throws Exception {
        MediaStoreProvider.durationOf(f); // loads the provider class, which quiets jaudiotagger's log
        f.getParentFile().mkdirs();
        int rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < rate * seconds; i++) {
            short s = (short) (Math.sin(2 * Math.PI * (220 + 110 * track) * i / rate) * 8000);
            pcm.write(s & 0xff);
            pcm.write((s >> 8) & 0xff);
        }
        byte[] data = pcm.toByteArray();
        // the tags in a RIFF LIST/INFO chunk only, as many WAV taggers write them (each value ends in a NUL)
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes());
        String[][] fields = {{"INAM", title}, {"IART", artist}, {"IPRD", album}, {"IGNR", genre},
                {"ITRK", String.valueOf(track)}};
        for (String[] field : fields) {
            byte[] value = (field[1] + "\0").getBytes(StandardCharsets.UTF_8);
            info.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(field[0].getBytes()).putInt(value.length).array());
            info.write(value);
            if (value.length % 2 == 1) info.write(0);
        }
        byte[] list = info.toByteArray();
        ByteBuffer h = ByteBuffer.allocate(52 + list.length).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(44 + list.length + data.length).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        h.put("LIST".getBytes()).putInt(list.length).put(list);
        h.put("data".getBytes()).putInt(data.length);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(h.array());
            out.write(data);
        }
        return f;
    }
}
