/*
 * Tests that an image shown from the web can be copied out of the image cache into the app's
 * files. setUp serves a 16x16 PNG from a local HttpServer on a free port, and the server is
 * stopped after the test. copyImageToFile returns null before the URL has been loaded. After
 * loadFileSquare reports success through its callback, the same call writes the cached bytes to a
 * file under getExternalFilesDir and returns that file's path.
 */
package app.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The online image search's choice: the picture shown from the web is kept as a file from the image cache. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private AppCompatActivity activity;
    private HttpServer server;
    private byte[] png;
    /**
     * Null until onDone runs, and the test polls on that, so a Boolean rather than a boolean tells
     * "not yet" apart from false.
     */
    private Boolean done;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0x00ff00);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        png = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // Sends the body length up front so the client reads exactly the PNG's bytes.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void shownWebImageIsCopiedFromTheCache() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
        ImageLoader loader = ImageLoader.getInstance(activity.getApplicationContext());
        assertNull(loader.copyImageToFile(activity, url, "_EqHDIMc1_", true)); // not shown yet: nothing to keep

        SimpleDraweeView view = new SimpleDraweeView(activity);
        activity.setContentView(view);
        // as the search dialog shows each result
        loader.loadFileSquare(url, 200, view, 50, -1, -1, new ImageLoader.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
            }

            @Override
            public void onDone(Boolean success) {
                done = success;
            }

            @Override
            public void onSuccessWithPath(Bitmap bmp, String path) {
            }
        }, true);
        // Up to 100 waits of 50 ms, draining the main looper each time so a callback posted there
        // can run.
        for (int i = 0; i < 100 && done == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, done);

        String kept = loader.copyImageToFile(activity, url, "_EqHDIMc1_", true);
        // The copy takes the given file name, placed directly under the external files directory.
        assertEquals(new File(activity.getExternalFilesDir(null), "_EqHDIMc1_").getPath(), kept);
        assertArrayEquals(png, Files.readAllBytes(new File(kept).toPath()));
    }
}
