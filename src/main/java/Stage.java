import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;


/**
 * Screen-flow engine over one flow table (text resource /res/&lt;id&gt;.txt). A node has a resource
 * group, maybe a menu, and exits: by the result its handler's update returns ("on"), by the
 * command a menu action carries ("cmd", or the target of the chosen item) and by the end of an
 * auto-scrolling text ("end"). A target is a node id, "&lt;" (back to the node it was entered
 * from), "-" (stay) or "?c(a,b)": a if the handler answers condition c, else b. A node the
 * handler says is not selectable is passed over through its own "on -2" exit. Entering a node of
 * another group releases the loaded group (unless the handler keeps it) and runs the new group's
 * loading steps, one after the other while inTransition is set; selected is then still the node being
 * left and targetIndex the node being entered. The table also gives the labels of the soft-key
 * commands ("command"), set again on entering each node, and the soft keys of a node without a
 * menu ("keys").
 */
public final class Stage {
    ScreenHandler handler;
    MenuList menu;
    int selected = -1;
    int targetIndex = -1;
    boolean inTransition;
    /**
     * Holds the group of each node id. It is sized for the largest id and only ever grown.
     */
    byte[] nodeGroups;

    private final int resourceId;
    private Hashtable nodes;
    private int firstNode = -1;
    private Vector commands;
    /**
     * Ids of the nodes left going forward, the last on top; "<" leads to the top one.
     */
    private final Vector history = new Vector();
    private int loadedGroup = -1;
    /**
     * init raises this. Any handler call may run init, so the code after a handler call checks
     * this and stops when it changed.
     */
    private int generation;
    /**
     * A result exit of a node with the hold flag waits here. It is followed on the next update,
     * after that update's handler call.
     */
    private String heldTarget;
    /**
     * Set by evaluate when a "<" is taken, so startTransition pops the history instead of pushing
     * onto it.
     */
    private boolean wentBack;
    // transition in progress
    private MenuList nextMenu;
    private int loadGroup;
    private int loadSteps;
    private int buildSteps;
    private int step;
    private int progress;
    private long startTime;
    private int minTime;

    public Stage(final int resourceId, final ScreenHandler handler) {
        this.resourceId = resourceId;
        this.handler = handler;
        readTable();
    }

    /** Starts the flow again from its first node. */
    public final void init() {
        generation++;
        // During a transition the loaded group is not released here.
        if (loadedGroup != -1 && !inTransition) {
            handler.releaseResources(loadedGroup);
        }
        loadedGroup = -1;
        readTable();
        menu = null;
        nextMenu = null;
        selected = -1;
        targetIndex = -1;
        inTransition = false;
        heldTarget = null;
        history.removeAllElements();
    }

    public final void onSuspend() {
        handler.onSuspend();
    }

    /** Progress of the running transition in percent, -1 when none runs. */
    public final int getProgress() {
        return inTransition ? progress : -1;
    }

    public final void update(final int delta) {
        if (inTransition) {
            advanceTransition();
            return;
        }
        if (selected == -1) {
            // With no selectable first node nothing starts, and it is tried again on every update.
            final int first = resolveNode(firstNode);
            if (first != -1) {
                startTransition(first, false);
            }
            return;
        }
        final int gen = generation;
        final Object[] node = node(selected);
        final int result = handler.update(selected, menu, delta);
        // The handler may have restarted the flow or started a transition, and either one ends
        // this update.
        if (gen != generation || inTransition) {
            return;
        }
        if (heldTarget != null) {
            final String target = heldTarget;
            heldTarget = null;
            follow(target);
            return;
        }
        final String exit = node == null ? null : (String) ((Hashtable) node[3]).get(new Integer(result));
        if (exit != null) {
            // A result of -1 is never held.
            if (result != -1 && node[1] != null) {
                heldTarget = exit;
                return;
            }
            follow(exit);
            if (gen != generation || inTransition) {
                return;
            }
        }
        if (menu == null) {
            return;
        }
        final MenuList current = menu;
        final int[] action = current.updateAnimation(delta);
        if (action == null || gen != generation || menu != current) {
            return;
        }
        // Action type 2 is the end of an auto-scrolling text.
        if (action[0] == 2) {
            final String end = (String) node[5];
            if (end != null) {
                follow(end);
            }
            return;
        }
        // A chosen entry (1) carries its command to the handler; a soft key or a text menu's
        // select (0) carries a command that only leads somewhere.
        final int command = action[1];
        String target = null;
        if (action[0] == 1) {
            handler.onCommand(selected, command);
            if (gen != generation || inTransition || menu != current) {
                return;
            }
            final Vector items = (Vector) node[2];
            // The chosen entry's own target wins. An entry without one, or an index out of range,
            // falls back to the "cmd" exit of the command.
            if (current.selectedIndex >= 0 && current.selectedIndex < items.size()) {
                target = ((String[]) items.elementAt(current.selectedIndex))[0];
            }
        }
        if (target == null) {
            target = (String) ((Hashtable) node[4]).get(new Integer(command));
        }
        if (target != null) {
            follow(target);
        }
    }

    private void follow(final String target) {
        wentBack = false;
        // A target that gives -1 ("-", or "<" with an empty history) keeps the current node.
        final int next = resolveNode(evaluate(target, new int[] { 0 }));
        if (next != -1) {
            startTransition(next, wentBack);
        }
    }

    /** Evaluates a target; conditions are asked once each. */
    private int evaluate(final String target, final int[] pos) {
        // For example, "?3(12,<)" asks condition 3 and gives 12 when it holds, otherwise the node
        // before.
        final char c = target.charAt(pos[0]);
        if (c == '<') {
            pos[0]++;
            wentBack = true;
            return history.isEmpty() ? -1 : ((Integer) history.lastElement()).intValue();
        }
        // A "-" followed by a digit is a negative number such as "-2".
        if (c == '-' && (pos[0] + 1 >= target.length() || !Character.isDigit(target.charAt(pos[0] + 1)))) {
            pos[0]++;
            return -1;
        }
        if (c == '?') {
            pos[0]++;
            final int condition = readNumber(target, pos);
            pos[0]++; // (
            final boolean holds = handler.checkCondition(condition);
            // The branch not taken is only skipped, so its conditions are not asked and a "<" in
            // it does not set wentBack.
            final int whenTrue = holds ? evaluate(target, pos) : skipTarget(target, pos);
            pos[0]++; // ,
            final int whenFalse = holds ? skipTarget(target, pos) : evaluate(target, pos);
            pos[0]++; // )
            return holds ? whenTrue : whenFalse;
        }
        return readNumber(target, pos);
    }

    /**
     * Moves pos to the ',' or ')' that closes the current branch, stepping over nested brackets.
     * The result is unused.
     */
    private static int skipTarget(final String target, final int[] pos) {
        int depth = 0;
        while (pos[0] < target.length()) {
            final char c = target.charAt(pos[0]);
            if (depth == 0 && (c == ',' || c == ')')) {
                break;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            pos[0]++;
        }
        return -1;
    }

    private static int readNumber(final String s, final int[] pos) {
        final int start = pos[0];
        if (pos[0] < s.length() && s.charAt(pos[0]) == '-') {
            pos[0]++;
        }
        while (pos[0] < s.length() && Character.isDigit(s.charAt(pos[0]))) {
            pos[0]++;
        }
        // With no digits at pos, parseInt throws NumberFormatException.
        return Integer.parseInt(s.substring(start, pos[0]));
    }

    /** Passes over the nodes the handler does not want now. */
    private int resolveNode(int id) {
        // Allows at most 16 skips, so a loop of unselectable nodes ends in -1.
        for (int guard = 0; id != -1 && guard < 16; guard++) {
            final Object[] node = node(id);
            if (node == null) {
                return -1;
            }
            if (handler.isSelectable(id)) {
                return id;
            }
            final String skip = (String) ((Hashtable) node[3]).get(new Integer(-2));
            if (skip == null) {
                return -1;
            }
            // When reached through follow, a "<" in a skip exit makes the whole transition count
            // as going back.
            id = evaluate(skip, new int[] { 0 });
        }
        return -1;
    }

    private void startTransition(final int next, final boolean back) {
        // Going back drops the top history entry, whatever node next is.
        if (back) {
            if (!history.isEmpty()) {
                history.removeElementAt(history.size() - 1);
            }
        } else if (selected != -1) {
            // Coming back to a node passed on the way forgets the way from it.
            final int at = history.indexOf(new Integer(next));
            if (at >= 0) {
                history.setSize(at);
            } else {
                history.addElement(new Integer(selected));
            }
        }
        targetIndex = next;
        inTransition = true;
        progress = 0;
        step = 0;
        nextMenu = null;
        heldTarget = null;
        startTime = System.currentTimeMillis();
        // No node is exited before the first one.
        if (selected != -1) {
            handler.onScreenExit(selected, next);
        }
        final int group = nodeGroups[next];
        handler.setPanelVisible(next, group, true);
        loadGroup = group;
        loadSteps = 0;
        // A compatible group stays loaded and stays the loaded group, but the new group's load
        // steps still run.
        if (group != loadedGroup) {
            if (loadedGroup == -1 || !handler.groupsCompatible(loadedGroup, group)) {
                if (loadedGroup != -1) {
                    handler.releaseResources(loadedGroup);
                }
                loadedGroup = group;
            }
            loadSteps = handler.getLoadSteps(group);
        }
        buildSteps = handler.getBuildSteps(next);
        minTime = handler.getMinTransitionTime(next);
    }

    /** Runs loading and build steps for about one frame, then enters the node when all are done. */
    private void advanceTransition() {
        final int gen = generation;
        // The last step builds the menu.
        final int total = loadSteps + buildSteps + 1;
        final long start = System.currentTimeMillis();
        while (step < total) {
            if (step < loadSteps) {
                handler.loadStep(loadGroup, step);
            } else if (step < loadSteps + buildSteps) {
                handler.onScreenStep(targetIndex, step - loadSteps);
            } else {
                nextMenu = buildMenu(targetIndex);
            }
            if (gen != generation) {
                return;
            }
            step++;
            // For example, 3 load steps and 1 build step make 5 in all, and after 2 steps progress
            // is 40.
            progress = step * 100 / total;
            // Runs for about 25 ms per call, with at least one step each time.
            if (System.currentTimeMillis() - start > 25) {
                return;
            }
        }
        // The node is not entered before the handler's minimum time since the start has passed,
        // even when all steps are done.
        if (System.currentTimeMillis() - startTime < minTime) {
            return;
        }
        final int previous = selected;
        final int next = targetIndex;
        handler.setPanelVisible(next, loadGroup, false);
        menu = nextMenu;
        nextMenu = null;
        selected = next;
        inTransition = false;
        progress = 100;
        final Object[] node = node(next);
        // The table's soft-key commands are set again for every node entered.
        for (int i = 0; i < commands.size(); i++) {
            final int[] c = (int[]) commands.elementAt(i);
            Platform.showDialog(c[0], c[1], c[2]);
        }
        // Without a menu, the input is cleared and the node's soft keys are sent, each with its
        // index.
        if (menu == null) {
            Platform.clearInput();
            final int[] keys = (int[]) node[6];
            for (int i = 0; i < keys.length; i++) {
                Platform.sendEvent(keys[i], i);
            }
        }
        handler.onScreenChanged(previous, next, menu);
        if (gen != generation) {
            return;
        }
        if (menu != null) {
            handler.populateList(next, menu, 2);
            handler.populateList(next, menu, 3);
            menu.update();
        }
    }

    private MenuList buildMenu(final int id) {
        final Object[] node = node(id);
        final int[] spec = (int[]) node[7];
        // A node without a "menu" line has no menu.
        if (spec == null) {
            return null;
        }
        final Vector items = (Vector) node[2];
        final MenuList m = new MenuList();
        handler.initMenu(id, m, spec[0], items.size(), spec[2]);
        if (spec[3] != -1) {
            handler.setTitle(id, m, handler.getLabel(id, spec[3], -1), null, spec[2]);
        }
        for (int i = 0; i < items.size(); i++) {
            final String[] item = (String[]) items.elementAt(i);
            final int kind = Integer.parseInt(item[1]);
            final int[] frames = (int[]) ((Hashtable) node[8]).get(new Integer(i));
            // Icon images are queued rather than loaded at once. A -1 among the ids repeats the
            // frame set before it.
            final AnimatedSprite icon = frames == null ? null : new AnimatedSprite(ResourceLoader.loadFrames(frames, false), true);
            handler.queryItemVisible(id, i);
            if (kind == 0) {
                handler.addItem(id, m, i, Integer.parseInt(item[2]), label(id, item[3], i), icon, null, Integer.parseInt(item[4]));
            } else if (kind == 1) {
                final Vector texts = split(item[5], ',');
                final String[] options = new String[texts.size()];
                for (int j = 0; j < options.length; j++) {
                    options[j] = label(id, (String) texts.elementAt(j), i);
                }
                handler.addOptionItem(id, m, i, label(id, item[3], i), icon, null, options, null, null, Integer.parseInt(item[4]));
            } else {
                handler.addEditItem(id, m, i, Integer.parseInt(item[2]), label(id, item[3], i), label(id, item[5], i), icon, null, Integer.parseInt(item[6]), Integer.parseInt(item[4]));
            }
        }
        if (handler.showsSoftKeys(id)) {
            handler.setColumnFlag(m, spec[4], 0);
            handler.setColumnFlag(m, spec[5], 1);
        }
        handler.applyStyle(id, m, spec[1]);
        handler.populateList(id, m, 1);
        handler.setupItems(id, m);
        if (spec[0] == 0 || spec[0] == 101) {
            // a list starts on its first entry that can be chosen
            m.scrollToItem(0);
        }
        return m;
    }

    private String label(final int id, final String textId, final int index) {
        final int text = Integer.parseInt(textId);
        // Text -1 gives an empty label without asking the handler, and a null label becomes empty
        // too.
        if (text == -1) {
            return "";
        }
        final String s = handler.getLabel(id, text, index);
        return s != null ? s : "";
    }

    private Object[] node(final int id) {
        return (Object[]) nodes.get(new Integer(id));
    }

    /**
     * Node: { group, hold flag, items (String[] target, kind, type, text, command, hint or options,
     * max length), exits by result, exits by command, end exit, soft keys, menu spec (list type,
     * style, title flag, title text, select command, back command), entry icons by index }.
     */
    private void readTable() {
        nodes = new Hashtable();
        commands = new Vector();
        firstNode = -1;
        int maxId = 0;
        Object[] node = null;
        final Vector lines = split(readText(), '\n');
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            // A '#' starts a comment that runs to the end of the line.
            final int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            final Vector t = split(line.trim(), ' ');
            if (t.isEmpty()) {
                continue;
            }
            final String key = (String) t.elementAt(0);
            if (key.equals("node")) {
                final int id = Integer.parseInt((String) t.elementAt(1));
                // Any fourth token on a node line sets the hold flag. The soft keys start as an
                // empty array.
                node = new Object[] { new Integer(Integer.parseInt((String) t.elementAt(2))), t.size() > 3 ? "hold" : null, new Vector(), new Hashtable(), new Hashtable(), null, new int[0], null, new Hashtable() };
                nodes.put(new Integer(id), node);
                // The flow starts at the first node in the file.
                if (firstNode == -1) {
                    firstNode = id;
                }
                maxId = Math.max(maxId, id);
            } else if (key.equals("menu")) {
                final int[] spec = new int[6];
                for (int i = 0; i < 6; i++) {
                    spec[i] = Integer.parseInt((String) t.elementAt(i + 1));
                }
                // Every line except "node" and "command" belongs to the node above it.
                node[7] = spec;
            } else if (key.equals("item")) {
                // item <type> <text> <command> [target]
                ((Vector) node[2]).addElement(new String[] { t.size() > 4 ? (String) t.elementAt(4) : null, "0", (String) t.elementAt(1), (String) t.elementAt(2), (String) t.elementAt(3) });
            } else if (key.equals("option")) {
                // option <text> <command> <option texts, comma separated> [target]
                ((Vector) node[2]).addElement(new String[] { t.size() > 4 ? (String) t.elementAt(4) : null, "1", "4", (String) t.elementAt(1), (String) t.elementAt(2), (String) t.elementAt(3) });
            } else if (key.equals("edit")) {
                // edit <type> <text> <hint text> <max length> <command> [target]
                ((Vector) node[2]).addElement(new String[] { t.size() > 6 ? (String) t.elementAt(6) : null, "2", (String) t.elementAt(1), (String) t.elementAt(2), (String) t.elementAt(5), (String) t.elementAt(3), (String) t.elementAt(4) });
            } else if (key.equals("icon")) {
                // icon <frame set ids, comma separated>: the icon of the entry before
                final Vector ids = split((String) t.elementAt(1), ',');
                final int[] frames = new int[ids.size()];
                for (int i = 0; i < frames.length; i++) {
                    frames[i] = Integer.parseInt((String) ids.elementAt(i));
                }
                ((Hashtable) node[8]).put(new Integer(((Vector) node[2]).size() - 1), frames);
            } else if (key.equals("on")) {
                ((Hashtable) node[3]).put(new Integer(Integer.parseInt((String) t.elementAt(1))), t.elementAt(2));
            } else if (key.equals("cmd")) {
                ((Hashtable) node[4]).put(new Integer(Integer.parseInt((String) t.elementAt(1))), t.elementAt(2));
            } else if (key.equals("end")) {
                node[5] = t.elementAt(1);
            } else if (key.equals("command")) {
                // A "command" line applies to the whole table, not to one node.
                commands.addElement(new int[] { Integer.parseInt((String) t.elementAt(1)), Integer.parseInt((String) t.elementAt(2)), Integer.parseInt((String) t.elementAt(3)) });
            } else if (key.equals("keys")) {
                final int[] keys = new int[t.size() - 1];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = Integer.parseInt((String) t.elementAt(i + 1));
                }
                node[6] = keys;
            }
        }
        // nodeGroups only grows, so ids no longer in the table keep their old group.
        if (nodeGroups == null || nodeGroups.length <= maxId) {
            nodeGroups = new byte[maxId + 1];
        }
        for (final Enumeration e = nodes.keys(); e.hasMoreElements();) {
            final Integer id = (Integer) e.nextElement();
            // Groups are kept as bytes and must lie in -128..127, since 200 would read back as
            // -56.
            nodeGroups[id.intValue()] = (byte) ((Integer) node(id.intValue())[0]).intValue();
        }
    }

    private String readText() {
        final byte[] data = Platform.readStream(Stage.class.getResourceAsStream("/res/" + resourceId + ".txt"));
        try {
            // UnsupportedEncodingException is an IOException. Like missing data, it gives an empty
            // table.
            return data != null ? new String(data, "UTF-8") : "";
        } catch (IOException ex) {
            return "";
        }
    }

    private static Vector split(final String s, final char separator) {
        final Vector parts = new Vector();
        int start = 0;
        // Using <= keeps the part after the last separator, or the whole string when there is no
        // separator.
        while (start <= s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            // Parts are trimmed and empty ones dropped, so "a,,b" gives a and b.
            final String part = s.substring(start, end).trim();
            if (part.length() > 0) {
                parts.addElement(part);
            }
            start = end + 1;
        }
        return parts;
    }
}
