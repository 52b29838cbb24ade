import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives Device against the stand-in community server as GameController does. */
public class DeviceTest {
    /**
     * One server for all tests, started once and stopped after the last.
     */
    private static CommunityServer server;
    /**
     * Counts names handed out and keeps them distinct within the same millisecond.
     */
    private static int players;
    /** The device whose session cookie ServiceRequest holds: one jar per base URL, as on one phone. */
    private static Device active;

    @BeforeClass
    public static void startServer() throws IOException {
        Emulator.start();
        // The server takes the port of the service URL, setting 20.
        server = CommunityServer.start(new URL(Platform.getSetting(20)).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A name no other test has registered. */
    private static String name(final String base) {
        // Clock digits separate runs; the counter separates calls in one run.
        return base + System.currentTimeMillis() % 100000 + players++;
    }

    /** GameController.update in states 97-111: runs until Device ends the activity with 4 or 5. */
    private static int finish(final Device device) throws InterruptedException {
        // At most 1000 steps of 10 ms each before the test fails.
        for (int i = 0; i < 1000; i++) {
            final int outcome = device.update(10);
            // As the tests below show, 5 ends a successful activity and 4 a refused one.
            if (outcome == 4 || outcome == 5) {
                return outcome;
            }
            Thread.sleep(10);
        }
        fail("no outcome");
        // Never reached after fail; the compiler still needs a return.
        return 0;
    }

    /** Commands 53 and 54, then the activity. */
    private static Device registered(final String name) throws InterruptedException {
        final Device device = new Device(null);
        device.register(name);
        assertEquals(5, finish(device));
        // Registering logs this device in, so its session is now the held one.
        active = device;
        return device;
    }

    /** Another player takes the phone: command 36 with the account name and id. */
    private static void use(final Device device) throws InterruptedException {
        // A new login is needed only when another device's session is held.
        if (active != device) {
            device.login(device.getAccountName(), device.getAccountId());
            assertEquals(5, finish(device));
            active = device;
        }
    }

    private static int indexOf(final Vector pairs, final String name) {
        // Names sit at even indices, each followed by its value.
        for (int i = 0; i < pairs.size(); i += 2) {
            if (pairs.elementAt(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The front end as DCSoapFiesta joins it: GameController, Hud and the Stage on the real table. */
    private static Stage frontEnd() throws IOException {
        Emulator.menus();
        final Font2 font = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        final DCSoapFiesta midlet = new DCSoapFiesta();
        final GameController controller = new GameController(midlet, new Font2[] {font, font, font}, new AnimatedSprite[] {MenuList.defaultLeftArrow, MenuList.defaultRightArrow});
        final Hud hud = new Hud(midlet);
        controller.setListener(hud);
        hud.setDisplay(controller);
        // A new front end reads the saved record again, as a restart would.
        return new Stage(1245184, controller);
    }

    /** Lets the stage run until it shows the node. */
    private static void reach(final Stage stage, final int node) throws InterruptedException {
        // At most 1000 steps of 20 ms stage time; it stops early once the node is shown and still.
        for (int i = 0; i < 1000 && (stage.selected != node || stage.inTransition); i++) {
            stage.update(20);
            Thread.sleep(5);
        }
        assertEquals(node, stage.selected);
    }

    /** Goes to a node as an exit of the table does (the map's places return their node). */
    private static void enter(final Stage stage, final int node) throws Exception {
        // startTransition is private, so reflection calls it.
        final Method start = Stage.class.getDeclaredMethod("startTransition", int.class, boolean.class);
        start.setAccessible(true);
        start.invoke(stage, node, false);
        reach(stage, node);
    }

    /** The party map after the splash, whose group (7) loads the banner of the online screens. */
    private static void toMap(final Stage stage) throws Exception {
        // The splash first, then the map.
        enter(stage, 88);
        enter(stage, 96);
    }

    /** A registered player on a new install, on the party map. */
    private static Stage onTheMap(final String player) throws Exception {
        registered(name(player));
        // Clearing the saved record makes this a new install.
        Platform.saveRecord("FRAMEWORKDATA", null, 0);
        final Stage stage = frontEnd();
        toMap(stage);
        return stage;
    }

    /** Chooses an entry of the node's menu with the keypad, and waits for the node it leads to. */
    private static void choose(final Stage stage, final int row, final int next) throws InterruptedException {
        // Scroll to the row first; 5 then chooses it.
        stage.menu.scrollToItem(row);
        stage.menu.handleKey('5', 0);
        reach(stage, next);
    }

    private static Device device(final Stage stage) throws Exception {
        // The controller keeps its Device in the private field gameState.
        final Field field = GameController.class.getDeclaredField("gameState");
        field.setAccessible(true);
        return (Device) field.get(stage.handler);
    }

    @Test
    public void statusSentFromTheMapEarnsTheAwardWhichThePopupShowsAndTheRecordKeeps() throws Exception {
        final Stage stage = onTheMap("fay");
        enter(stage, 76);
        // Done refreshes (45) and waits in 97; its outcome 34 leads to 134
        choose(stage, 1, 134);
        // The refresh pays 100 points.
        assertEquals(100, device(stage).getPoints());
        // 34 grants the award and saves; condition 125 then shows the new-award popup
        choose(stage, 0, 27);
        assertEquals(1, stage.menu.itemCount);
        // The award depends on the navigator's menu type: type 4 earns 21009, any other 21008.
        final int award = Platform.getNavigator().getMenuType() == 4 ? 21009 : 21008;
        // A fresh front end proves the award and points were saved, not only held in memory.
        final Device saved = device(frontEnd());
        assertEquals(1, saved.getProfile().getAchievements().size());
        final CatalogEntry earned = (CatalogEntry) saved.getProfile().getAchievements().elementAt(0);
        assertEquals(award, earned.getTag());
        // The award's name and description come from the server's catalog, sent with the refresh
        assertEquals(award == 21009 ? "Trial voice" : "Party voice", earned.getName());
        assertTrue(earned.getDescription().startsWith("You sent your status"));
        assertEquals(100, saved.getPoints());
    }

    /** The look of a new profile leads to the tour; once the tour was seen, it leads back to the hub menu. */
    @Test
    public void lookLeadsToTheTourOnlyBeforeTheTourWasSeen() throws Exception {
        final Stage stage = frontEnd();
        toMap(stage);
        enter(stage, 10);
        choose(stage, 2, 106);
        // the tour ends in popup 139, whose Done (33) marks it seen
        enter(stage, 139);
        // Done marks the tour seen and returns to the map.
        choose(stage, 0, 96);
        enter(stage, 25);
        // The look now leads back to the hub menu (25) instead of the tour (106).
        choose(stage, 1, 10);
        choose(stage, 2, 25);
    }

    @Test
    public void renamedPlayerSendsTheNicknameInActivity101() throws Exception {
        final Stage stage = onTheMap("gus");
        enter(stage, 59);
        final String nickname = name("Gus");
        stage.menu.handleKey('5', 0);
        stage.menu.setEditText(nickname);
        stage.menu.handleKey(1, 3);
        // the edit's command 59 names the profile while the keypad slides out
        for (int i = 0; i < 25; i++) {
            stage.update(20);
        }
        // Done sends the name (32) and waits in 101; its outcome 55 leads to 155
        choose(stage, 1, 155);
        assertEquals(nickname, device(stage).getNickname());
        // 55 finishes a task and saves; back to the profile
        choose(stage, 0, 24);
        // A fresh front end shows the name and level came from the saved record.
        final Device saved = device(frontEnd());
        assertEquals(nickname, saved.getProfile().getName());
        assertEquals(1, saved.getLevel());
    }

    @Test
    public void registeredPlayerLogsInWithTheAccountId() throws InterruptedException {
        final String name = name("anna");
        final Device first = registered(name);
        assertTrue(first.isRegistered());
        assertTrue(first.isOnline());
        assertEquals(name, first.getAccountName());
        // The id handed out at registration is six characters and works as the password.
        assertEquals(6, first.getAccountId().length());

        final Device second = new Device(null);
        assertFalse(second.isRegistered());
        second.login(name, first.getAccountId());
        assertEquals(5, finish(second));
        active = second;
        assertTrue(second.isOnline());
        assertEquals(name, second.getAccountName());
        assertEquals(Platform.getText(655617), second.getStatusName());
    }

    @Test
    public void wrongPasswordIsRefused() throws InterruptedException {
        final String name = name("bert");
        registered(name);
        final Device device = new Device(null);
        device.login(name, "wrong");
        assertEquals(4, finish(device));
        // After a refused login no device's session is known to be held, so the next use logs in
        // again.
        active = null;
        // command 35 on outcome 4
        device.setLoggedIn(false);
        assertFalse(device.isOnline());
        assertFalse(device.isRegistered());
        assertEquals(Platform.getText(655618), device.getStatusName());
    }

    /** Two requests started one right after the other each go to their own address. */
    @Test
    public void requestsStartedTogetherKeepTheirOwnPaths() throws InterruptedException {
        final Hashtable body = new Hashtable();
        body.put("name", name("dora"));
        final ServiceRequest register = new ServiceRequest("en");
        final ServiceRequest login = new ServiceRequest("en");
        // Both start before either finishes, so each response must keep to its own path.
        register.start(Platform.getSetting(20), "/register", body);
        login.start(Platform.getSetting(20), "/login", body);
        // Waits until both requests reach state 2 or beyond.
        for (int i = 0; i < 500 && (register.getState() < 2 || login.getState() < 2); i++) {
            Thread.sleep(10);
        }
        active = null;
        // Status 0 for register and 1 for login show each response matched its own path.
        assertEquals(new Integer(0), register.getResponse().get("status"));
        assertEquals(new Integer(1), login.getResponse().get("status"));
    }

    @Test
    public void takenNameCannotRegister() throws InterruptedException {
        final String name = name("carl");
        registered(name);
        final Device device = new Device(null);
        device.register(name);
        assertEquals(4, finish(device));
        assertFalse(device.isRegistered());
        active = null;
    }

    @Test
    public void addedFriendIsListedAndSeesThePlayerAsContact() throws InterruptedException {
        final Device anna = registered(name("anna"));
        final String bertName = name("bert");
        final Device bert = registered(bertName);
        final String nickname = name("Nick");
        use(anna);
        // command 32: the profile name becomes the nickname
        anna.getProfile().setName(nickname);
        anna.setUser(anna.getProfile().getName());
        anna.addFriend(bertName);
        assertEquals(5, finish(anna));
        assertEquals(nickname, anna.getNickname());
        final int index = indexOf(anna.getFriends(), bertName);
        assertTrue(index >= 0);
        // The value after a friend's name is 1 once the friend is confirmed.
        assertEquals(new Integer(1), anna.getFriends().elementAt(index + 1));

        use(bert);
        bert.refreshFriends();
        assertEquals(5, finish(bert));
        assertTrue(indexOf(bert.getContacts(), nickname) >= 0);
        // The friendship is one-way: bert lists anna only as a contact.
        assertEquals(-1, indexOf(bert.getFriends(), nickname));

        use(anna);
        anna.addFriend(name("nobody"));
        assertEquals(4, finish(anna));
    }

    @Test
    public void suggestionIsAddedAsFriend() throws InterruptedException {
        final String carlName = name("carl");
        registered(carlName);
        final Device anna = registered(name("anna"));
        anna.refreshFriends();
        assertEquals(5, finish(anna));
        final String[][] suggestions = anna.getSuggestions();
        int row = -1;
        for (int i = 0; i < suggestions.length; i++) {
            if (suggestions[i][0].equals(carlName)) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // command 52
        anna.addFriend(anna.getSuggestions()[row][1]);
        assertEquals(5, finish(anna));
        assertTrue(indexOf(anna.getFriends(), carlName) >= 0);
    }

    @Test
    public void sentMessageIsReadBackByThePlayerAndTheFriends() throws InterruptedException {
        final String annaName = name("anna");
        final Device anna = registered(annaName);
        final Device bert = registered(name("bert"));
        bert.addFriend(annaName);
        assertEquals(5, finish(bert));
        use(anna);
        // command 42
        anna.getProfile().setStatusText("Party at nine!");
        anna.sendMessage("Party at nine!");
        anna.refresh();
        assertEquals(5, finish(anna));
        assertEquals(annaName, anna.getMessageTitles()[0]);
        assertEquals("Party at nine!", anna.getMessage(0));

        use(bert);
        bert.refresh();
        assertEquals(5, finish(bert));
        assertEquals(annaName, bert.getMessageTitles()[0]);
        assertEquals("Party at nine!", bert.getMessage(0));
    }

    @Test
    public void roomsAndNewsAreListed() throws InterruptedException, IOException {
        final String name = name("dora");
        final Device dora = registered(name);
        dora.refresh();
        assertEquals(5, finish(dora));
        final Vector rooms = dora.getRooms();
        assertTrue(rooms.size() > 0);
        assertTrue(((String) rooms.elementAt(0)).startsWith("en room: "));

        assertTrue(Device.hasNews());
        assertTrue(Device.getNewsTitle().length() > 0);
        final InputStream page = new URL(Device.getNewsUrl()).openStream();
        final String html = new String(page.readAllBytes(), "UTF-8");
        page.close();
        assertTrue(html.indexOf(Device.getNewsTitle()) >= 0);
    }

    @Test
    public void statsComeFromWhatThePlayerSent() throws InterruptedException {
        final Device dora = registered(name("dora"));
        dora.getProfile().addGame(true);
        dora.getProfile().addGame(false);
        dora.getProfile().addGame(false);
        // A total far above other players' puts dora at rank 1.
        dora.addPoints(1000000);
        dora.refreshStats();
        assertEquals(5, finish(dora));
        assertEquals(1, dora.getRank());
        assertEquals(1, dora.getWins());
        assertEquals(2, dora.getLosses());
    }

    @Test
    public void savedDeviceIsReadBack() throws InterruptedException, IOException {
        final String name = name("emil");
        final Device device = registered(name);
        device.getProfile().setName("Emil");
        // The counter keeps the user name unique across runs.
        device.setUser("Emil" + players++);
        device.addPoints(150);
        device.completeTask();
        device.refresh();
        assertEquals(5, finish(device));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        device.save(new DataOutputStream(bytes));

        final Device loaded = new Device(null);
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(name, loaded.getAccountName());
        assertEquals(device.getAccountId(), loaded.getAccountId());
        assertEquals(device.getNickname(), loaded.getNickname());
        assertTrue(loaded.isOnline());
        assertEquals(150, loaded.getPoints());
        assertEquals(1, loaded.getLevel());
        assertEquals(device.getRank(), loaded.getRank());
        assertEquals("Emil", loaded.getProfile().getName());
        use(loaded);
        loaded.refresh();
        assertEquals(5, finish(loaded));

        // command 103
        loaded.clearData();
        assertFalse(loaded.isRegistered());
        assertNull(loaded.getNickname());
        assertEquals(0, loaded.getPoints());
        assertNotNull(loaded.getProfile());
    }

    @Test
    public void activityWithoutRequestsEndsWith5AndMenuRequestsAreTakenWhenTheListIsRead() throws InterruptedException {
        final String carlName = name("carl");
        registered(carlName);
        final Device anna = registered(name("anna"));
        // state 99 after a challenge round: nothing was sent, nothing failed
        assertEquals(5, anna.update(10));
        // command 52 in state 68, with no activity after it
        anna.addFriend(carlName);
        // The friend list fills in the background with no update calls, so the test polls.
        for (int i = 0; i < 1000 && indexOf(anna.getFriends(), carlName) < 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(indexOf(anna.getFriends(), carlName) >= 0);
    }

    @Test
    public void refusedStatusTextLeavesTheChallengeRoundItsOwnOutcome() throws IOException, InterruptedException {
        // The stand-in starts anew and knows no session; a new install has no account.
        server.stop();
        server = CommunityServer.start(new URL(Platform.getSetting(20)).getPort());
        // The restarted server knows no session, so no device is logged in.
        active = null;
        Platform.saveRecord("FRAMEWORKDATA", null, 0);
        Emulator.menus();
        final Font2 font = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        final GameController controller = new GameController(null, new Font2[] {font, font, font}, new AnimatedSprite[] {MenuList.defaultLeftArrow, MenuList.defaultRightArrow});
        // node 76: the status text is sent (command 42) and refused while the screen stays open
        final MenuList status = new MenuList();
        controller.initMenu(76, status, 0, 1, 1);
        controller.addEditItem(76, status, 0, 0, "", "", null, null, 24, 42);
        controller.onScreenChanged(25, 76, status);
        status.setEditText("Party at nine!");
        controller.onCommand(76, 42);
        for (int i = 0; i < 100; i++) {
            // The controller stays in node 76 (-1) while the refused text is pending.
            assertEquals(-1, controller.update(76, status, 10));
            Thread.sleep(10);
        }
        // state 99 after a challenge round sent nothing: it goes on to 46 (task cleared), not 47
        int target = -1;
        // Up to 1000 updates until state 99 picks a target.
        for (int i = 0; i < 1000 && target == -1; i++) {
            target = controller.update(99, null, 10);
        }
        assertEquals(46, target);
    }
}
