// Stand-in for Dropbox's API service: the endpoints the app's SDK calls, with the account's files kept in a folder.
package com.jalrator.barolo.dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One account on 127.0.0.1:port. The sign-in stand-in asks /oauth2/token for a token; the other
 * calls need one of the tokens handed out and not revoked. Paths match case-insensitively, as
 * Dropbox's do; names keep the case they were uploaded with.
 */
final class DropboxStandIn {
    private final HttpServer server;
    private final File root;
    private final String email;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    DropboxStandIn(int port, File root, String email) throws IOException {
        this.root = root;
        this.email = email;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    /** Whether the token was handed out and not revoked. */
    boolean accepts(String token) {
        return token != null && tokens.contains(token);
    }

    /** The stored file at a Dropbox path, or null. */
    File file(String path) {
        File file = resolve(path);
        return file.isFile() ? file : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String endpoint = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (endpoint.equals("/oauth2/token")) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                        .put("uid", "1").put("account_id", accountId()));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
            if (!tokens.contains(token)) {
                send(exchange, 401, error("invalid_access_token", new JSONObject().put(".tag", "invalid_access_token")));
                return;
            }
            String argument = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JSONObject arg = argument != null ? new JSONObject(argument)
                    : body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            File file = arg.has("path") ? resolve(arg.getString("path")) : null;
            switch (endpoint) {
                case "/2/auth/token/revoke":
                    tokens.remove(token);
                    send(exchange, 200, null);
                    break;
                case "/2/users/get_current_account":
                    JSONObject name = new JSONObject().put("given_name", email).put("surname", "").put("familiar_name", email)
                            .put("display_name", email).put("abbreviated_name", email.substring(0, 1));
                    send(exchange, 200, new JSONObject().put("account_id", accountId()).put("name", name).put("email", email)
                            .put("email_verified", true).put("disabled", false).put("locale", "en").put("referral_link", "")
                            .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic")));
                    break;
                case "/2/files/list_folder":
                    if (!file.isDirectory()) {
                        send(exchange, 409, notFound());
                        break;
                    }
                    JSONArray entries = new JSONArray();
                    for (File child : file.listFiles())
                        entries.put(child.isFile() ? metadata(child) : new JSONObject().put(".tag", "folder").put("name", child.getName())
                                .put("id", id(child)).put("path_lower", path(child).toLowerCase()).put("path_display", path(child)));
                    send(exchange, 200, new JSONObject().put("entries", entries).put("cursor", "0").put("has_more", false));
                    break;
                case "/2/files/upload":
                    // The app uploads with mode overwrite only
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), body);
                    send(exchange, 200, metadata(file));
                    break;
                case "/2/files/download":
                    // Only the current revision is kept
                    if (!file.isFile() || arg.has("rev") && !arg.getString("rev").equals(rev(file))) {
                        send(exchange, 409, notFound());
                        break;
                    }
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file).toString());
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, data.length);
                    exchange.getResponseBody().write(data);
                    exchange.close();
                    break;
                default:
                    send(exchange, 404, error("unknown_endpoint", new JSONObject().put(".tag", "other")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /** The folder's file for a Dropbox path, each name matched without case. */
    private File resolve(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty())
                continue;
            File next = new File(file, name);
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++)
                if (children[i].getName().equalsIgnoreCase(name))
                    next = children[i];
            file = next;
        }
        return file;
    }

    private String path(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length());
    }

    private String id(File file) {
        return "id:" + Integer.toHexString(path(file).toLowerCase().hashCode());
    }

    private static String rev(File file) {
        return String.format("%012x", file.lastModified());
    }

    private String accountId() {
        return String.format("dbid:%-35s", Integer.toHexString(email.hashCode())).replace(' ', '0');
    }

    private JSONObject metadata(File file) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(file.lastModified()));
        return new JSONObject().put(".tag", "file").put("name", file.getName()).put("id", id(file))
                .put("client_modified", modified).put("server_modified", modified).put("rev", rev(file))
                .put("size", file.length()).put("path_lower", path(file).toLowerCase()).put("path_display", path(file));
    }

    private static JSONObject notFound() throws Exception {
        return error("path/not_found/", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found")));
    }

    private static JSONObject error(String summary, JSONObject error) throws Exception {
        return new JSONObject().put("error_summary", summary).put("error", error);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] data = (json == null ? "null" : json.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
