// Stand-in for the cloud tables service (Amazon DynamoDB), which can't be reached here: a small
// HTTP server on this machine that speaks DynamoDB's JSON protocol for what the app sends
// (AZ_DBManager through app.cloud.DynamoClientHolder): Scan of a whole table, or with one filter
// of the form "NAME = :value" (or "#name = :value" with ExpressionAttributeNames), and PutItem,
// which keeps the item for as long as the server runs. As DynamoDB does, it refuses a reserved word
// (of those, only "size" names an attribute here) written plainly in a filter.
// Its tables are read from a folder, one file a table, TABLE.json: a JSON array of items, each
// attribute in DynamoDB's typed form ({"Param_Index": {"S": "1"}}). See README:
//   java host.CloudTablesServer PORT FOLDER      (port 0: any free port)
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudTablesServer {
    private static final Pattern FILTER = Pattern.compile("\\s*(#?\\w+)\\s*=\\s*(:\\w+)\\s*");

    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final HttpServer server;

    public CloudTablesServer(int port, File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) throw new FileNotFoundException(folder.getPath());
        for (File file : files) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement item : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                items.add(item.getAsJsonObject());
            }
            tables.put(file.getName().substring(0, file.getName().length() - ".json".length()), items);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        CloudTablesServer tables = new CloudTablesServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Cloud tables " + tables.tables.keySet() + " on http://127.0.0.1:" + tables.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The items a table holds now. */
    public synchronized List<JsonObject> items(String table) {
        return new ArrayList<>(tables.get(table));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String operation = target == null ? "" : target.substring(target.indexOf('.') + 1);
        int status = 200;
        JsonObject answer;
        try {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            answer = carryOut(operation, request);
            System.out.println("cloud tables: " + operation + " " + request.get("TableName").getAsString() + " -> " + (answer.has("Count") ? answer.get("Count") + " items" : "kept"));
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("__type", "com.amazonaws.dynamodb.v20120810#" + (e instanceof NullPointerException ? "ResourceNotFoundException" : "ValidationException"));
            answer.addProperty("message", String.valueOf(e.getMessage()));
            System.out.println("cloud tables: " + operation + " refused: " + answer);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Scan and PutItem on the named table (NullPointerException: no such table). */
    private synchronized JsonObject carryOut(String operation, JsonObject request) {
        List<JsonObject> items = tables.get(request.get("TableName").getAsString());
        if (items == null) throw new NullPointerException("Requested resource not found");
        JsonObject answer = new JsonObject();
        if (operation.equals("PutItem")) {
            items.add(request.getAsJsonObject("Item"));
        } else if (operation.equals("Scan")) {
            JsonArray found = new JsonArray();
            String attribute = null;
            JsonElement value = null;
            if (request.has("FilterExpression")) {
                Matcher filter = FILTER.matcher(request.get("FilterExpression").getAsString());
                if (!filter.matches()) throw new IllegalArgumentException("Unsupported filter: " + request.get("FilterExpression"));
                if (filter.group(1).equalsIgnoreCase("size")) throw new IllegalArgumentException("Attribute name is a reserved keyword; reserved keyword: size");
                attribute = filter.group(1).startsWith("#") ? request.getAsJsonObject("ExpressionAttributeNames").get(filter.group(1)).getAsString() : filter.group(1);
                value = request.getAsJsonObject("ExpressionAttributeValues").get(filter.group(2));
            }
            for (JsonObject item : items) {
                if (attribute == null || (value != null && value.equals(item.get(attribute)))) found.add(item);
            }
            answer.addProperty("Count", found.size());
            answer.addProperty("ScannedCount", items.size());
            answer.add("Items", found);
        } else {
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        }
        return answer;
    }
}
