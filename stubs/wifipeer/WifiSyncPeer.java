// Stand-in for the desktop sync program that the app's Wi-Fi sync (wifi/SyncService) talks to.
package wifipeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on 127.0.0.1 and answers the Wi-Fi sync protocol: a welcome on every connection, the
 * last modification date, a sync that merges the app's types, groups and records into its own copy
 * by itemID and modifiedDate and answers with what the app lacks, and the exchange of attachment
 * and custom icon files (kept under its folder). errorReply, when set, answers every request.
 */
public class WifiSyncPeer {
    private static final String KEY = "mSecureSyncMessage";
    private static final String[] LISTS = {"typesList", "groupsList", "recordsList"};
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    private final ServerSocket server;
    private final File dir;
    private final JSONObject database = new JSONObject();
    private Date lastModificationDate = new Date();

    /** "unauthorized", "incorrectAccountKey", "locked", "desktopBusy" or "incorrectUser"; null answers normally. */
    public volatile String errorReply;

    public WifiSyncPeer(int port, File dir) throws Exception {
        this.dir = dir;
        for (String list : LISTS)
            database.put(list, new JSONArray());
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The peer's own item lists ("typesList", "groupsList", "recordsList"). */
    public synchronized JSONArray list(String name) throws JSONException {
        return database.getJSONArray(name);
    }

    /** Adds or replaces an item, as a change made on the desktop. */
    public synchronized void put(String list, JSONObject item) throws JSONException {
        merge(list, item);
    }

    public File attachment(String name) {
        return new File(dir, "attachments/" + new File(name).getName());
    }

    public File customIcon(String name) {
        return new File(dir, "custom_icons/" + new File(name).getName());
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            send(writer, new JSONObject().put(KEY, "welcome").put("version", 1));
            for (String line; (line = read(reader)) != null; ) {
                JSONObject request = new JSONObject(line);
                String error = errorReply;
                if (error != null) {
                    send(writer, new JSONObject().put(KEY, error));
                } else if (request.optString(KEY).equals("requestLastModificationDate")) {
                    String date;
                    synchronized (this) {
                        date = dateFormat.format(lastModificationDate);
                    }
                    send(writer, new JSONObject().put(KEY, "lastModificationDateResponse").put("lastModificationDate", date));
                } else if (request.optString(KEY).equals("syncPerformSync")) {
                    sync(request, reader, writer);
                }
            }
        } catch (Exception e) {
            // the app went away
        }
    }

    private void sync(JSONObject request, BufferedReader reader, Writer writer) throws Exception {
        JSONObject appData = request.getJSONObject("databaseData");
        JSONObject response = new JSONObject().put(KEY, "syncResponse");
        JSONObject out = new JSONObject();
        Set<String> outIcons = new HashSet<>(), outAttachments = new HashSet<>();
        synchronized (this) {
            for (String list : LISTS) {
                JSONArray theirs = appData.optJSONArray(list) == null ? new JSONArray() : appData.getJSONArray(list);
                JSONArray changes = new JSONArray();
                JSONArray mine = database.getJSONArray(list);
                for (int i = 0; i < mine.length(); i++) {
                    JSONObject item = mine.getJSONObject(i);
                    JSONObject their = find(theirs, item.getInt("itemID"));
                    if (their == null || modified(item).after(modified(their))) {
                        changes.put(item);
                        fileNames(item, outIcons, outAttachments);
                    }
                }
                for (int i = 0; i < theirs.length(); i++)
                    merge(list, theirs.getJSONObject(i));
                out.put(list, changes);
            }
        }
        response.put("databaseData", out);

        Set<String> appIcons = names(request.optJSONArray("customIcons"), true), appAttachments = names(request.optJSONArray("attachments"), false);
        JSONArray icons = new JSONArray(), attachments = new JSONArray();
        for (String name : outIcons)
            if (!appIcons.contains(name) && customIcon(name).exists())
                icons.put(new JSONObject().put("iconFileName", name).put("iconData", encode(customIcon(name))));
        for (String name : outAttachments)
            if (!appAttachments.contains(name) && attachment(name).exists())
                attachments.put(new JSONObject().put("attachmentFileName", name).put("attachmentData", encode(attachment(name))));
        response.put("customIconsData", icons).put("attachmentsData", attachments);

        JSONArray missingIcons = new JSONArray(), missingAttachments = new JSONArray();
        for (String name : appIcons)
            if (!customIcon(name).exists())
                missingIcons.put(name);
        for (String name : appAttachments)
            if (!attachment(name).exists())
                missingAttachments.put(name);
        if (missingIcons.length() > 0)
            response.put("missingCustomIcons", missingIcons);
        if (missingAttachments.length() > 0)
            response.put("missingAttachments", missingAttachments);
        send(writer, response);

        if (missingIcons.length() > 0 || missingAttachments.length() > 0) {
            JSONObject items = new JSONObject(read(reader));
            if (!items.optString(KEY).equals("syncMissingItems"))
                return;
            JSONArray sent = items.optJSONArray("customIconsData");
            for (int i = 0; sent != null && i < sent.length(); i++)
                save(customIcon(sent.getJSONObject(i).getString("iconFileName")), sent.getJSONObject(i).getString("iconData"));
            sent = items.optJSONArray("attachmentsData");
            for (int i = 0; sent != null && i < sent.length(); i++)
                save(attachment(sent.getJSONObject(i).getString("attachmentFileName")), sent.getJSONObject(i).getString("attachmentData"));
        }
        send(writer, new JSONObject().put(KEY, "syncComplete"));
    }

    /** Keeps the newer of the held and the given item (by modifiedDate); a new item is added. */
    private void merge(String list, JSONObject item) throws JSONException {
        JSONArray mine = database.getJSONArray(list);
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).getInt("itemID") == item.getInt("itemID")) {
                if (modified(item).after(modified(mine.getJSONObject(i)))) {
                    mine.put(i, item);
                    lastModificationDate = new Date();
                }
                return;
            }
        }
        mine.put(item);
        lastModificationDate = new Date();
    }

    private static JSONObject find(JSONArray items, int itemId) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("itemID") == itemId)
                return items.getJSONObject(i);
        return null;
    }

    private Date modified(JSONObject item) {
        try {
            return dateFormat.parse(item.getString("modifiedDate"));
        } catch (Exception e) {
            return new Date(0);
        }
    }

    /** The custom icon ("mc_" names) and attachment files an item refers to. */
    private static void fileNames(JSONObject item, Set<String> icons, Set<String> attachments) throws JSONException {
        String icon = item.optString("iconName");
        if (icon.startsWith("mc_") && icon.contains("."))
            icons.add(icon.endsWith(".png") ? icon : icon + ".png");
        JSONArray list = item.optJSONArray("attachments");
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.getJSONObject(i).has("attachmentFileName"))
                attachments.add(list.getJSONObject(i).getString("attachmentFileName"));
    }

    /** The names in the array; icon names end in ".png", as the app sends their files. */
    private static Set<String> names(JSONArray array, boolean icons) throws JSONException {
        Set<String> names = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++)
            names.add(icons && !array.getString(i).endsWith(".png") ? array.getString(i) + ".png" : array.getString(i));
        return names;
    }

    private static String encode(File file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    private static void save(File file, String data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Base64.getMimeDecoder().decode(data));
    }

    /** One message: the characters up to "\r\n"; null when the app has closed the connection. */
    private static String read(BufferedReader reader) throws IOException {
        StringBuilder message = new StringBuilder();
        for (int ch; (ch = reader.read()) != -1; ) {
            message.append((char) ch);
            if (message.length() >= 2 && message.charAt(message.length() - 2) == '\r' && ch == '\n')
                return message.substring(0, message.length() - 2);
        }
        return null;
    }

    private static void send(Writer writer, JSONObject message) throws IOException {
        writer.write(message.toString() + "\r\n");
        writer.flush();
    }

    /** Runs the peer on its own: port and data folder as arguments (the app's wifi_sync_port is 4040). */
    public static void main(String[] args) throws Exception {
        new WifiSyncPeer(args.length > 0 ? Integer.parseInt(args[0]) : 4040, new File(args.length > 1 ? args[1] : "wifi-peer"));
        Thread.currentThread().join();
    }
}
