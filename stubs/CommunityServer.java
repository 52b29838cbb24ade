import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Stand-in for the game's community server, which cannot be had: the online service that
 * ServiceRequest posts to at base + "/services/adapter/" + operation. It keeps accounts,
 * sessions (a "session" cookie), friends, messages, rooms, news and stats in memory, all made
 * from what the game sends; nothing is canned but the small catalog that names the online
 * awards. Requests and replies are tables in ServiceRequest's format; every reply has "status":
 * 0 done, 1 refused, 2 not logged in, 3 unknown or taken name.
 *
 * Run beside the game: java stubs/CommunityServer.java 8642
 */
@SuppressWarnings("unchecked")
public final class CommunityServer implements HttpHandler {
    private static final long ONLINE_MS = 5 * 60 * 1000;
    /** The catalog items that only the server names (the online awards): tag, language, name, description. */
    private static final String[][] CATALOG = {
        {"21008", "en", "Party voice", "You sent your status to the whole party."},
        {"21008", "de", "Partystimme", "Du hast deinen Status an die ganze Party geschickt."},
        {"21009", "en", "Trial voice", "You sent your status to the party while trying the game."},
        {"21009", "de", "Probestimme", "Du hast deinen Status an die Party geschickt, als du das Spiel ausprobiert hast."},
    };

    private static final class Player {
        String name, id, nickname, language = "";
        int points, level, won, played;
        long seen;
        byte[] look;
        final List<Player> friends = new ArrayList<>();

        String shown() {
            return nickname != null ? nickname : name;
        }

        boolean online() {
            return System.currentTimeMillis() - seen < ONLINE_MS;
        }
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Player> sessions = new HashMap<>();
    private final List<Object[]> messages = new ArrayList<>();
    private final List<String[]> news = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer server;

    public static CommunityServer start(int port) throws IOException {
        CommunityServer community = new CommunityServer();
        community.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        community.server.createContext("/", community);
        community.server.start();
        return community;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Community server on http://localhost:" + port);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/octet-stream";
        if (path.startsWith("/news/")) {
            body = newsPage(path.substring(6)).getBytes("UTF-8");
            type = "text/html; charset=utf-8";
        } else {
            Hashtable request = read(new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())));
            Hashtable reply;
            synchronized (this) {
                reply = answer(path.substring(path.lastIndexOf('/') + 1), request, exchange);
            }
            body = write(reply);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Hashtable answer(String operation, Hashtable request, HttpExchange exchange) {
        Hashtable reply = new Hashtable();
        reply.put("status", 0);
        String name = string(request, "name");
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        Player player;
        if (operation.equals("register")) {
            if (name.length() == 0 || find(name) != null) {
                return status(reply, 3);
            }
            player = new Player();
            player.name = name;
            player.id = Integer.toString(100000 + random.nextInt(900000));
            players.put(name, player);
            addNews(name + " joined", name + " is new in the community. Add " + name + " as a friend!");
            reply.put("id", player.id);
        } else if (operation.equals("login")) {
            player = players.get(name);
            if (player == null || !player.id.equals(string(request, "password"))) {
                return status(reply, 1);
            }
        } else {
            player = sessions.get(session(exchange.getRequestHeaders().getFirst("Cookie")));
            if (player == null) {
                return status(reply, 2);
            }
        }
        if (operation.equals("register") || operation.equals("login")) {
            String session = Long.toHexString(random.nextLong());
            sessions.put(session, player);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        }
        player.seen = System.currentTimeMillis();
        player.language = language != null ? language : "";
        if (operation.equals("user")) {
            Player other = find(name);
            if (other != null && other != player) {
                return status(reply, 3);
            }
            player.nickname = name;
        } else if (operation.equals("friend")) {
            Player friend = find(name);
            if (friend == null || friend == player) {
                return status(reply, 3);
            }
            if (!player.friends.contains(friend)) {
                player.friends.add(friend);
            }
        } else if (operation.equals("message")) {
            messages.add(new Object[]{player, string(request, "text")});
        }
        if (request.containsKey("points")) {
            int level = integer(request, "level");
            if (level > player.level) {
                addNews(player.shown() + " reached level " + level, player.shown() + " is now on level " + level + ".");
            }
            player.points = integer(request, "points");
            player.level = level;
            player.won = integer(request, "won");
            player.played = integer(request, "played");
            if (request.get("look") instanceof Byte[]) {
                Byte[] look = (Byte[]) request.get("look");
                player.look = new byte[look.length];
                for (int i = 0; i < look.length; i++) {
                    player.look[i] = look[i];
                }
            }
        }
        if (!operation.equals("stats")) {
            putFriends(reply, player);
        }
        if (!operation.equals("friends")) {
            putStats(reply, player);
        }
        if (!operation.equals("stats") && !operation.equals("friends")) {
            putCommunity(reply, player, exchange);
        }
        return reply;
    }

    private void putStats(Hashtable reply, Player player) {
        int rank = 1;
        for (Player other : players.values()) {
            if (other.points > player.points) {
                rank++;
            }
        }
        reply.put("nickname", player.shown());
        reply.put("rank", rank);
        reply.put("wins", player.won);
        reply.put("losses", player.played - player.won);
    }

    private void putFriends(Hashtable reply, Player player) {
        Vector friends = new Vector(), contacts = new Vector(), suggestions = new Vector();
        for (Player friend : player.friends) {
            friends.addElement(entry(friend));
        }
        List<Player> newestFirst = new ArrayList<>(players.values());
        Collections.reverse(newestFirst);
        for (Player other : newestFirst) {
            if (other.friends.contains(player)) {
                contacts.addElement(entry(other));
            } else if (other != player && !player.friends.contains(other) && suggestions.size() < 10) {
                suggestions.addElement(entry(other));
            }
        }
        reply.put("friends", friends);
        reply.put("contacts", contacts);
        reply.put("suggestions", suggestions);
    }

    private void putCommunity(Hashtable reply, Player player, HttpExchange exchange) {
        Vector feed = new Vector(), avatars = new Vector(), rooms = new Vector();
        for (int i = messages.size() - 1; i >= 0 && feed.size() < 20; i--) {
            Player from = (Player) messages.get(i)[0];
            if (from == player || player.friends.contains(from)) {
                Hashtable message = new Hashtable();
                message.put("name", from.shown());
                message.put("text", messages.get(i)[1]);
                feed.addElement(message);
            }
        }
        for (Player friend : player.friends) {
            if (friend.look != null) {
                Hashtable avatar = entry(friend);
                Byte[] look = new Byte[friend.look.length];
                for (int i = 0; i < look.length; i++) {
                    look[i] = friend.look[i];
                }
                avatar.put("look", look);
                avatars.addElement(avatar);
            }
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Player other : players.values()) {
            if (other.online() && other.language.length() > 0) {
                counts.merge(other.language, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            Hashtable room = new Hashtable();
            room.put("name", count.getKey());
            room.put("count", count.getValue());
            rooms.addElement(room);
        }
        Vector catalog = new Vector();
        for (String[] row : CATALOG) {
            if (row[1].equals(player.language)) {
                Hashtable item = new Hashtable();
                item.put("tag", Integer.parseInt(row[0]));
                item.put("name", row[2]);
                item.put("description", row[3]);
                catalog.addElement(item);
            }
        }
        reply.put("messages", feed);
        reply.put("avatars", avatars);
        reply.put("rooms", rooms);
        reply.put("catalog", catalog);
        if (!news.isEmpty()) {
            String[] latest = news.get(news.size() - 1);
            Hashtable item = new Hashtable();
            item.put("title", latest[0]);
            item.put("text", latest[1]);
            item.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/news/" + (news.size() - 1));
            reply.put("news", item);
        }
    }

    private String newsPage(String number) {
        try {
            String[] item = news.get(Integer.parseInt(number));
            return "<html><body><h1>" + html(item[0]) + "</h1><p>" + html(item[1]) + "</p></body></html>";
        } catch (RuntimeException e) {
            return "<html><body>No such news.</body></html>";
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void addNews(String title, String text) {
        news.add(new String[]{title, text});
    }

    private Hashtable entry(Player player) {
        Hashtable entry = new Hashtable();
        entry.put("name", player.shown());
        entry.put("online", player.online() ? 1 : 0);
        return entry;
    }

    private Player find(String name) {
        for (Player player : players.values()) {
            if (name.equals(player.nickname)) {
                return player;
            }
        }
        return players.get(name);
    }

    private static Hashtable status(Hashtable reply, int status) {
        reply.put("status", status);
        return reply;
    }

    private static String session(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("session=")) {
                    return cookie.trim().substring(8);
                }
            }
        }
        return "";
    }

    private static String string(Hashtable table, String key) {
        Object value = table.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static int integer(Hashtable table, String key) {
        Object value = table.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Reads a table: version byte, int count, then per entry a UTF key, a type byte and a payload. */
    static Hashtable read(DataInputStream in) {
        Hashtable table = new Hashtable();
        try {
            in.readByte();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                int type = in.readByte();
                Object value;
                switch (type) {
                    case 1: value = in.readByte(); break;
                    case 2: value = in.readInt(); break;
                    case 3: value = in.readLong(); break;
                    case 4: value = in.readShort(); break;
                    case 5: value = in.readBoolean(); break;
                    case 6: value = in.readUTF(); break;
                    case 7: {
                        Byte[] bytes = new Byte[in.readInt()];
                        for (int k = 0; k < bytes.length; k++) {
                            bytes[k] = in.readByte();
                        }
                        value = bytes;
                        break;
                    }
                    case 12: {
                        String[] strings = new String[in.readInt()];
                        for (int k = 0; k < strings.length; k++) {
                            strings[k] = in.readUTF();
                        }
                        value = strings;
                        break;
                    }
                    case 14:
                        value = read(new DataInputStream(new ByteArrayInputStream(in.readNBytes(in.readInt()))));
                        break;
                    case 15: {
                        Vector vector = new Vector();
                        for (int k = in.readInt(); k > 0; k--) {
                            vector.addElement(read(new DataInputStream(new ByteArrayInputStream(in.readNBytes(in.readInt())))));
                        }
                        value = vector;
                        break;
                    }
                    default:
                        return table;
                }
                table.put(key, value);
            }
        } catch (IOException e) {
        }
        return table;
    }

    /** Writes a table in the same format; holds Integer, Boolean, String, Byte[], tables and Vectors of tables. */
    static byte[] write(Hashtable table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(table.size());
        for (Object key : table.keySet()) {
            out.writeUTF((String) key);
            Object value = table.get(key);
            if (value instanceof Integer) {
                out.writeByte(2);
                out.writeInt((Integer) value);
            } else if (value instanceof Boolean) {
                out.writeByte(5);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof String) {
                out.writeByte(6);
                out.writeUTF((String) value);
            } else if (value instanceof Byte[]) {
                Byte[] values = (Byte[]) value;
                out.writeByte(7);
                out.writeInt(values.length);
                for (Byte b : values) {
                    out.writeByte(b);
                }
            } else if (value instanceof Hashtable) {
                byte[] nested = write((Hashtable) value);
                out.writeByte(14);
                out.writeInt(nested.length);
                out.write(nested);
            } else {
                Vector vector = (Vector) value;
                out.writeByte(15);
                out.writeInt(vector.size());
                for (int k = 0; k < vector.size(); k++) {
                    byte[] element = write((Hashtable) vector.elementAt(k));
                    out.writeInt(element.length);
                    out.write(element);
                }
            }
        }
        out.close();
        return bytes.toByteArray();
    }
}
