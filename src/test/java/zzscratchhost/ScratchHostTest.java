package zzscratchhost;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.io.File;
import java.util.List;
@RunWith(RobolectricTestRunner.class)
public class ScratchHostTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    public static class A extends Activity {
        int got = -99;
        @Override protected void onActivityResult(int req, int res, Intent data) { got = req * 1000 + res; }
    }
    @Test public void deleteRequest() throws Exception {
        File dir = tmp.newFolder("Music");
        host.MakeAudio.main(new String[]{dir.getPath()});
        host.HostMedia.install(dir);
        A a = Robolectric.buildActivity(A.class).setup().get();
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        PendingIntent pi = MediaStore.createDeleteRequest(a.getContentResolver(), List.of(uri));
        a.startIntentSenderForResult(pi.getIntentSender(), 7, null, 0, 0, 0, null);
        host.HostMedia.answerLastRequest(a, true);
        Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null);
        System.out.println("result " + a.got + " rows " + c.getCount() + " files " + dir.list().length);
        PendingIntent w = MediaStore.createWriteRequest(a.getContentResolver(), List.of(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2)));
        a.startIntentSenderForResult(w.getIntentSender(), 8, null, 0, 0, 0, null);
        host.HostMedia.answerLastRequest(a, false);
        System.out.println("result " + a.got + " files " + dir.list().length);
    }
}
