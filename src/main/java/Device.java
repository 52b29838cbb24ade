import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's online community and party world: the account and its session, stats, friends,
 * contacts, suggestions, messages, rooms, news, the friends' avatars of the hub and the names of
 * the catalog items the server names, kept from the replies of the community server (requests
 * go one at a time through ServiceRequest to the base URL of setting 20). The activities of
 * front-end states 97-111 wait here for the requests made before them: update returns 5 when all
 * were done and 4 when one was refused or failed.
 */
public class Device {
    private static final int SERVER_SETTING = 20;
    /** Texts: language code sent to the server, online, offline, room row, connecting. */
    private static final int TEXT_LANGUAGE = 655616;
    private static final int TEXT_ONLINE = 655617;
    private static final int TEXT_OFFLINE = 655618;
    private static final int TEXT_ROOM = 655619;
    private static final int TEXT_WAIT = 655620;
    private static String[] texts;
    /**
     * The last Device constructed; setLoadStep reaches it statically.
     */
    private static Device current;
    private static String newsTitle = "";
    private static String newsText = "";
    private static String newsUrl = "";
    private static AnimatedSprite hudSprite;
    /** The catalog items the server names: Integer tag to {name, description}. */
    private static final Hashtable catalog = new Hashtable();

    private final GameController controller;
    private Avatar profile = new Avatar();
    private String language;
    private String accountName = "";
    private String accountId = "";
    private String nickname;
    private boolean loggedIn;
    private boolean connected;
    private int points;
    private int level;
    private int rank;
    private int wins;
    private int losses;
    private Vector friends = new Vector();
    private Vector contacts = new Vector();
    private String[][] suggestions = new String[0][];
    private String[] messageTitles = new String[0];
    private String[] messages = new String[0];
    private Vector rooms = new Vector();
    private Avatar[] avatars = new Avatar[0];
    private boolean avatarsChanged;
    /** Requests waiting: path and body pairs. */
    private final Vector queue = new Vector();
    private ServiceRequest request;
    private String requestPath;
    private Hashtable requestBody;
    /** 5 while every request since the activity began was done, 4 after a refusal or failure. */
    private int outcome = 5;

    public Device(final GameController controller) {
        this.controller = controller;
        current = this;
    }

    public static boolean isTouchScreen() {
        return AppBase.surface != null && AppBase.surface.hasPointerEvents();
    }

    /** The server's name of a catalog item; "" for one it did not name, so callers use their own. */
    public static String getCatalogName(final int tag) {
        final String[] item = (String[]) catalog.get(new Integer(tag));
        return item == null ? "" : item[0];
    }

    /** The server's description of a catalog item; "" as for getCatalogName. */
    public static String getCatalogDescription(final int tag) {
        final String[] item = (String[]) catalog.get(new Integer(tag));
        return item == null ? "" : item[1];
    }

    /** The sprite index of a catalog item the server supplies, or -1 for a local one. */
    public static int getCatalogSpriteIndex(final int tag) {
        // Always -1 here, so every item uses its local sprite.
        return -1;
    }

    public static boolean hasNews() {
        return newsTitle.length() > 0;
    }

    /** The ticker banner: the latest news headline. */
    public static String getNewsTitle() {
        return newsTitle;
    }

    public static String getNewsText() {
        return newsText;
    }

    public static String getNewsUrl() {
        return newsUrl;
    }

    public static void reloadTexts() {
        texts = new String[5];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = Platform.getText(TEXT_LANGUAGE + i);
        }
    }

    private static String text(final int id) {
        if (texts == null) {
            reloadTexts();
        }
        // Text ids are TEXT_LANGUAGE plus the index, 0 to 4.
        return texts[id - TEXT_LANGUAGE];
    }

    /** Loading starts a refresh of a logged-in player, and each step collects the replies. */
    public static void setLoadStep(final int step) {
        if (current != null) {
            // A refresh starts at step 0 only, and only when no request is running. Every step
            // collects the replies that are in.
            if (step == 0 && current.loggedIn && current.request == null) {
                current.refresh();
            }
            current.poll();
        }
    }

    public static void setHudSprite(final AnimatedSprite sprite) {
        hudSprite = sprite;
    }

    public final Avatar getProfile() {
        return profile;
    }

    public final void setProfile(final Avatar profile) {
        this.profile = profile;
    }

    // ------------------------------------------------------------------ requests

    private void send(final String path, final Hashtable body) {
        if (request == null && queue.isEmpty()) {
            // Reset only when idle, so a failure earlier in a chain of queued requests still
            // reports 4.
            outcome = 5;
            // A new run of the game has no session cookie yet: the saved account logs in first.
            if (!connected && accountName.length() > 0 && !path.equals("/login") && !path.equals("/register")) {
                queue.addElement("/login");
                queue.addElement(credentials(accountName, accountId));
            }
        }
        queue.addElement(path);
        // The queue alternates path and body; poll takes both at once.
        queue.addElement(body);
        poll();
    }

    private static Hashtable credentials(final String name, final String password) {
        final Hashtable body = new Hashtable();
        body.put("name", name);
        body.put("password", password);
        return body;
    }

    /** Takes the reply of the running request and starts the next one. */
    private void poll() {
        if (request != null) {
            final int state = request.getState();
            // States below 2 mean the reply is not in yet.
            if (state < 2) {
                return;
            }
            final Hashtable reply = request.getResponse();
            request = null;
            final Object status = reply == null ? null : reply.get("status");
            // Only an Integer status of 0 counts as done. Anything else, a missing reply included,
            // drops the rest of the queue and clears connected, so the next send logs in again
            // first.
            if (status instanceof Integer && ((Integer) status).intValue() == 0) {
                apply(reply);
            } else {
                outcome = 4;
                connected = false;
                queue.removeAllElements();
            }
        }
        if (!queue.isEmpty()) {
            requestPath = (String) queue.elementAt(0);
            requestBody = (Hashtable) queue.elementAt(1);
            queue.removeElementAt(0);
            queue.removeElementAt(0);
            // Read once; reloadLanguage replaces it after a change of language.
            if (language == null) {
                reloadLanguage();
            }
            request = new ServiceRequest(language);
            request.start(Platform.getSetting(SERVER_SETTING), requestPath, requestBody);
        }
    }

    private void apply(final Hashtable reply) {
        if (requestPath.equals("/login") || requestPath.equals("/register")) {
            accountName = (String) requestBody.get("name");
            // A login keeps the password it sent as the id. A registration takes the id the server
            // returns, which then serves as the password.
            accountId = requestPath.equals("/login") ? (String) requestBody.get("password") : (String) reply.get("id");
            loggedIn = true;
            connected = true;
        }
        if (reply.get("nickname") != null) {
            nickname = (String) reply.get("nickname");
            // A reply with a nickname must also carry rank, wins and losses as Integers, or the
            // cast or unboxing throws.
            rank = ((Integer) reply.get("rank")).intValue();
            wins = ((Integer) reply.get("wins")).intValue();
            losses = ((Integer) reply.get("losses")).intValue();
        }
        if (reply.get("friends") != null) {
            // A reply with friends must also carry contacts and suggestions.
            friends = pairs((Vector) reply.get("friends"));
            contacts = pairs((Vector) reply.get("contacts"));
            final Vector list = (Vector) reply.get("suggestions");
            suggestions = new String[list.size()][];
            for (int i = 0; i < suggestions.length; i++) {
                final String name = (String) ((Hashtable) list.elementAt(i)).get("name");
                // Label and name to add are both the server's name.
                suggestions[i] = new String[] {name, name};
            }
        }
        // A reply with messages must also carry rooms and avatars. Catalog and news are optional.
        if (reply.get("messages") != null) {
            final Vector list = (Vector) reply.get("messages");
            messageTitles = new String[list.size()];
            messages = new String[list.size()];
            for (int i = 0; i < messages.length; i++) {
                final Hashtable message = (Hashtable) list.elementAt(i);
                messageTitles[i] = (String) message.get("name");
                messages[i] = (String) message.get("text");
            }
            rooms = new Vector();
            final Vector roomList = (Vector) reply.get("rooms");
            for (int i = 0; i < roomList.size(); i++) {
                final Hashtable room = (Hashtable) roomList.elementAt(i);
                rooms.addElement(Platform.format(text(TEXT_ROOM), new String[] {(String) room.get("name"), "" + room.get("count")}));
            }
            final Vector looks = (Vector) reply.get("avatars");
            avatars = new Avatar[looks.size()];
            for (int i = 0; i < avatars.length; i++) {
                // Each look holds the bytes Avatar.save wrote, as boxed Bytes; they are unboxed to
                // be loaded.
                final Byte[] look = (Byte[]) ((Hashtable) looks.elementAt(i)).get("look");
                final byte[] data = new byte[look.length];
                for (int k = 0; k < data.length; k++) {
                    data[k] = look[k].byteValue();
                }
                avatars[i] = new Avatar();
                try {
                    avatars[i].load(new DataInputStream(new ByteArrayInputStream(data)));
                } catch (IOException e) {
                }
            }
            avatarsChanged = true;
            final Vector items = (Vector) reply.get("catalog");
            for (int i = 0; items != null && i < items.size(); i++) {
                final Hashtable item = (Hashtable) items.elementAt(i);
                catalog.put(item.get("tag"), new String[] {(String) item.get("name"), (String) item.get("description")});
            }
            final Hashtable news = (Hashtable) reply.get("news");
            if (news != null) {
                // A news entry replaces title, text and URL together.
                newsTitle = (String) news.get("title");
                newsText = (String) news.get("text");
                newsUrl = (String) news.get("url");
            }
        }
    }

    /** Server entries as the flat name, Integer status (0 offline, 1 online) pairs the lists show. */
    private static Vector pairs(final Vector entries) {
        final Vector pairs = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            final Hashtable entry = (Hashtable) entries.elementAt(i);
            pairs.addElement(entry.get("name"));
            pairs.addElement(entry.get("online"));
        }
        return pairs;
    }

    /** The player's stats and look, sent with every refresh. */
    private Hashtable stats() {
        final Hashtable body = new Hashtable();
        // Device's own points are sent, not the profile score.
        body.put("points", new Integer(points));
        body.put("level", new Integer(profile.getLevel()));
        body.put("won", new Integer(profile.getGamesWon()));
        body.put("played", new Integer(profile.getGamesPlayed()));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Writing to memory; the same bytes apply later loads for other players' looks.
            profile.save(new DataOutputStream(bytes));
        } catch (IOException e) {
        }
        final byte[] data = bytes.toByteArray();
        final Byte[] look = new Byte[data.length];
        // Boxed byte by byte, the form apply reads looks back in.
        for (int i = 0; i < data.length; i++) {
            look[i] = new Byte(data[i]);
        }
        body.put("look", look);
        return body;
    }

    public final void login(final String user, final String password) {
        send("/login", credentials(user, password));
    }

    public final void register(final String name) {
        final Hashtable body = new Hashtable();
        body.put("name", name);
        send("/register", body);
    }

    public final void setUser(final String name) {
        final Hashtable body = new Hashtable();
        body.put("name", name);
        send("/user", body);
    }

    public final void refresh() {
        send("/refresh", stats());
    }

    public final void refreshFriends() {
        send("/friends", new Hashtable());
    }

    public final void refreshStats() {
        send("/stats", stats());
    }

    public final void addFriend(final String name) {
        final Hashtable body = new Hashtable();
        body.put("name", name);
        send("/friend", body);
    }

    public final void sendMessage(final String text) {
        final Hashtable body = new Hashtable();
        body.put("text", text);
        send("/message", body);
    }

    // ------------------------------------------------------------------ activities 97-111

    /** 0 while requests run, then 5 when all were done or 4 when one failed. */
    public final int update(final int delta) {
        if (hudSprite != null) {
            hudSprite.advance(delta);
        }
        poll();
        if (request != null) {
            // poll starts the next queued request whenever one is waiting, so a null request here
            // means the queue is empty too.
            return 0;
        }
        final int result = outcome;
        // Reported once; the next activity starts from 5 again.
        outcome = 5;
        return result;
    }

    /** A soft key gives the requests up: the activity ends with 4. */
    public final void handleKey(final int key, final int type) {
        if (type == 3) {
            // The running request is dropped and its reply is never read. connected is left as it
            // was.
            queue.removeAllElements();
            request = null;
            outcome = 4;
        }
    }

    public final void paint(final Graphics graphics) {
        final int x = Platform.getWidth() >> 1;
        final int y = Platform.getHeight() >> 1;
        if (hudSprite != null) {
            hudSprite.paintFrame(graphics, x, y);
        }
        controller.getFonts()[0].drawString(graphics, text(TEXT_WAIT), x, y + 8, Graphics.TOP | Graphics.HCENTER);
    }

    // ------------------------------------------------------------------ values

    public final String getNickname() {
        return nickname;
    }

    public final boolean isOnline() {
        return loggedIn;
    }

    public final void setLoggedIn(final boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public final boolean isRegistered() {
        return accountName.length() > 0;
    }

    public final String getStatusName() {
        return text(loggedIn ? TEXT_ONLINE : TEXT_OFFLINE);
    }

    public final String getAccountName() {
        return accountName;
    }

    /** Given by the server at registration; it is also the password to log in with. */
    public final String getAccountId() {
        return accountId;
    }

    public final int getRank() {
        return rank;
    }

    public final int getWins() {
        return wins;
    }

    public final int getLosses() {
        return losses;
    }

    public final int getPoints() {
        return points;
    }

    public final void addPoints(final int points) {
        this.points += points;
    }

    /** The party level: one per task finished in the activities. */
    public final int getLevel() {
        return level;
    }

    public final void completeTask() {
        level++;
    }

    /** Name and Integer status (0 offline, 1 online) pairs. */
    public final Vector getFriends() {
        // The list getters poll first, so they return the newest reply that is in.
        poll();
        return friends;
    }

    /** The players who have added this one, as getFriends. */
    public final Vector getContacts() {
        return contacts;
    }

    /** Rows of {label, name to add}. */
    public final String[][] getSuggestions() {
        poll();
        return suggestions;
    }

    public final Vector getRooms() {
        poll();
        return rooms;
    }

    /** The senders of the messages of the player and the friends, newest first. */
    public final String[] getMessageTitles() {
        poll();
        return messageTitles;
    }

    public final String getMessage(final int index) {
        // index must be below the length of getMessageTitles; both arrays are filled together.
        return messages[index];
    }

    /** The friends' avatars for the hub. */
    public final Avatar[] getAvatars() {
        poll();
        return avatars;
    }

    /** True once after new avatars came. */
    public final boolean needsRefresh() {
        // Reading clears the flag.
        final boolean changed = avatarsChanged;
        avatarsChanged = false;
        return changed;
    }

    /** After a change of language: requests carry the new language. */
    public final void reloadLanguage() {
        language = Platform.getText(TEXT_LANGUAGE);
    }

    public final void clearData() {
        // The catalog, news, texts and language are kept.
        profile = new Avatar();
        accountName = "";
        accountId = "";
        nickname = null;
        loggedIn = false;
        connected = false;
        points = 0;
        level = 0;
        rank = 0;
        wins = 0;
        losses = 0;
        friends = new Vector();
        contacts = new Vector();
        suggestions = new String[0][];
        messageTitles = new String[0];
        messages = new String[0];
        rooms = new Vector();
        avatars = new Avatar[0];
        queue.removeAllElements();
        // A running request is dropped and its reply is never read.
        request = null;
    }

    public final void save(final DataOutputStream out) throws IOException {
        out.writeUTF(accountName);
        out.writeUTF(accountId);
        // A null nickname is saved as "" and load turns "" back into null, so an empty nickname
        // reads back as none.
        out.writeUTF(nickname == null ? "" : nickname);
        out.writeBoolean(loggedIn);
        out.writeInt(points);
        out.writeInt(level);
        out.writeInt(rank);
        out.writeInt(wins);
        out.writeInt(losses);
        // The profile goes last; load reads it after the same fields in the same order.
        profile.save(out);
    }

    /** Reads what save wrote. */
    public final void load(final DataInputStream in) throws IOException {
        accountName = in.readUTF();
        accountId = in.readUTF();
        nickname = in.readUTF();
        if (nickname.length() == 0) {
            nickname = null;
        }
        loggedIn = in.readBoolean();
        points = in.readInt();
        level = in.readInt();
        rank = in.readInt();
        wins = in.readInt();
        losses = in.readInt();
        profile.load(in);
    }
}
