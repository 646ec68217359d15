// Stand-in for an online image search, which can't be reached here: a small HTTP server on this
// machine that searches a folder of images by their file names. GET /search?q=WORDS answers a page
// listing, as <img class="cover" src="...">, each image whose name holds one of the words (case
// ignored), those with more of the words first; GET /images/NAME serves an image. The app's cover
// search reaches it through remote switch P3 (stubs/host/remote-config.properties). See README:
//   java host.ImageSearchServer PORT FOLDER      (port 0: any free port)
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ImageSearchServer {
    private final File folder;
    private final HttpServer server;

    public ImageSearchServer(int port, File folder) throws IOException {
        if (!folder.isDirectory()) throw new FileNotFoundException(folder.getPath());
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", this::search);
        server.createContext("/images/", this::image);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ImageSearchServer search = new ImageSearchServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Image search over " + search.folder + " on http://127.0.0.1:" + search.port() + "/search?q=");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static int matches(Set<String> query, File image) {
        String name = image.getName();
        Set<String> words = words(name.substring(0, Math.max(name.lastIndexOf('.'), 0)));
        words.retainAll(query);
        return words.size();
    }

    private void search(HttpExchange exchange) throws IOException {
        String q = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        }
        Set<String> query = words(q);
        Map<File, Integer> matched = new HashMap<>();
        File[] images = folder.listFiles(File::isFile);
        for (File image : images == null ? new File[0] : images) {
            int words = matches(query, image);
            if (words > 0) matched.put(image, words);
        }
        List<File> found = new ArrayList<>(matched.keySet());
        found.sort(Comparator.comparingInt((File image) -> -matched.get(image)).thenComparing(File::getName));
        StringBuilder page = new StringBuilder("<html><body>\n");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        for (File image : found) {
            page.append("<img class=\"cover\" src=\"").append(base)
                    .append(URLEncoder.encode(image.getName(), StandardCharsets.UTF_8).replace("+", "%20")).append("\">\n");
        }
        System.out.println("image search: \"" + q + "\" -> " + found.size() + " images");
        send(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        File image = new File(folder, exchange.getRequestURI().getPath().substring("/images/".length()));
        if (!image.isFile() || !image.getParentFile().equals(folder)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(image.toPath());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(image.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
