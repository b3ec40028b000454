/*
 * Runs a phone application that reads form markup from a record store, inline text, a resource or
 * the network, turns it into node arrays and keeps one view per opened form on a stack. startApp
 * picks a canvas, collects application properties and hands them to a task on a new thread;
 * applyProperties then opens the start form and shows it. Keys and commands reach the top view
 * only, and a FIRE or command can start a chain of script steps on a background thread. The shared
 * static fields (view stack, running flag, queued step, clip area) tie painting, input and scripts
 * together. A keyed byte store over RecordStore is also provided.
 */
package app.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet and its runtime: the view stack, the form markup, painting and keys for the canvases,
 * the script runner and the record stores.
 */
public class Main0 extends MIDlet {

    // Node slots. A node is an Object[]: tag, attributes, text, parent, children; a form node also
    // holds its variables, its action node, its view and its script steps.
    private static final int TAG = 0, ATTRS = 1, TEXT = 2, PARENT = 3, CHILDREN = 4;
    /**
     * These slots exist in every node, because newNode allocates nine entries, but only newView
     * fills them, and only for the form node it creates.
     */
    private static final int VARS = 5, ACTION = 6, VIEW = 7, STEPS = 8;

    // View slots: [0] is the form.
    private static final int COMMANDS = 1, RUNS = 2, FOCUS = 3, SCROLL = 4, PRESSED = 5, WIDTH = 6, HEIGHT = 7,
            EDITING = 8;

    // Application.
    static Main0 midlet;
    /**
     * Chosen once by newCanvas in startApp; showView moves the top view's commands onto it and
     * makes it current.
     */
    static Canvas currentCanvas;
    static Object threadLock;

    // Fonts and colours.
    static Font bodyFont;
    static Font titleFont;
    /**
     * Of these colours, paint uses the highlight, dark border, footer, header, link, shadow and
     * accent values.
     */
    static int titleColor = 0xffffff;
    static int subtitleColor = 0x204080;
    static int headerColor = 0x000000;
    /**
     * Text colour of the focused item; headerColor is used for every other item.
     */
    static int footerColor = 0xffffff;
    /**
     * Background of the focused item in paint; darkBorderColor replaces it while FIRE is held.
     */
    static int highlightColor = 0x3060c0;
    static int linkColor = 0x102050;
    static int shadowColor = 0x808080;
    static int darkBorderColor = 0x404040;
    static int accentColor = 0xc0c0c0;

    // Commands.
    static Command selectCommand;
    static Command cancelMenuCommand;
    static Command optionsCommand;
    /**
     * Set by showView to the number of commands the top view put on the canvas.
     */
    static int commandCount;

    // Views.
    private static final Vector views = new Vector();
    /**
     * Holds a copy of the commands last added to the canvas, so showView can remove exactly those
     * before adding the next view's.
     */
    private static Vector shownCommands = new Vector();
    /**
     * Both are refreshed from the top view each time showView runs.
     */
    static Object[] currentForm;
    static String formName;

    // Scripts.
    static int waitTicks;
    /**
     * True from startScript until runCommand's finally block. While it is set, keys, commands and
     * soft keys are ignored and a new start is queued instead. It is written under the lock on
     * views.
     */
    static boolean running;
    /**
     * At most one queued step: a later startScript during the same chain replaces an earlier one.
     * runCommand takes it when its chain has no next step.
     */
    private static Object[] pendingStep;

    // Painting area.
    private static int clipX, clipY, clipWidth, clipHeight;

    /**
     * parseLongValue splits the number at the first occurrence of this string.
     */
    static final String decimalSeparator = ".";

    /* MIDlet. */

    protected void startApp() {
        // A resume after pauseApp calls startApp again; a non-null midlet means setup already ran,
        // so nothing is rebuilt.
        if (midlet != null) return;
        midlet = this;
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        selectCommand = new Command("Select", Command.OK, 1);
        cancelMenuCommand = new Command("Cancel", Command.CANCEL, 1);
        optionsCommand = new Command("Options", Command.SCREEN, 1);
        threadLock = new Object();
        ScriptError.initCalendar();
        ScriptError.detectPlatform();
        currentCanvas = newCanvas();
        ScriptError.initState();
        // Collects base, midc-headers and midc-start, then every property named in the
        // comma-separated midc-headers list. For example, "a, b" copies a and b when they are
        // defined.
        final Hashtable properties = new Hashtable();
        copyProperty(properties, "base");
        copyProperty(properties, "midc-headers");
        copyProperty(properties, "midc-start");
        final String headers = (String) properties.get("midc-headers");
        if (headers != null) {
            final Vector names = splitToVector(headers);
            for (int i = 0; i < names.size(); i++) copyProperty(properties, (String) names.elementAt(i));
        }
        // The property table goes to a task on its own thread, so startApp returns without waiting
        // for it.
        new Thread(ScriptError.newPropertiesTask(properties)).start();
    }

    /**
     * Absent properties are left out, because a Hashtable cannot hold a null value.
     */
    private void copyProperty(final Hashtable properties, final String name) {
        final String value = getAppProperty(name);
        if (value != null) properties.put(name, value);
    }

    // The Nokia canvas is loaded by name, so a phone without the Nokia UI API never resolves it.
    private static Canvas newCanvas() {
        try {
            // This lookup is only a probe: if the class is missing, the throwable is swallowed and
            // the next choice is tried.
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return (Canvas) Class.forName("app.client.NokiaUiCanvas").newInstance();
        } catch (Throwable t) {
        }
        // Falls back to the MIDP 2.0 canvas when the profiles property mentions MIDP-2, and to
        // GameCanvas otherwise.
        final String profiles = System.getProperty("microedition.profiles");
        if (profiles != null && profiles.indexOf("MIDP-2") != -1) return new Midp20Canvas();
        return new GameCanvas();
    }

    protected void pauseApp() {
    }

    /**
     * Only the session is reset here; the view stack and midlet stay as they are.
     */
    protected void destroyApp(final boolean unconditional) {
        ScriptError.resetSession();
    }

    /**
     * midlet is cleared before notifyDestroyed, and runCommand checks it, so a chain that ends
     * after shutdown does not show a view again.
     */
    static final void shutdownApp() {
        ScriptError.resetSession();
        views.removeAllElements();
        final Main0 m = midlet;
        midlet = null;
        m.notifyDestroyed();
    }

    static final MIDlet getMidlet() {
        return midlet;
    }

    static final Canvas getCanvas() {
        return currentCanvas;
    }

    /**
     * Entries with the same key overwrite those already in ScriptError.properties. The start form
     * is then read with required set, so an unreadable midc-start throws ScriptError.
     */
    static final void applyProperties(final Hashtable properties) {
        for (final Enumeration e = properties.keys(); e.hasMoreElements();) {
            final Object key = e.nextElement();
            ScriptError.properties.put(key, properties.get(key));
        }
        openForm((String) properties.get("midc-start"));
        showView();
    }

    /* Views. */

    static final Object[] newView() {
        // View slots follow the constants above; FOCUS, PRESSED, WIDTH, HEIGHT and EDITING start
        // as null.
        final Object[] view = new Object[9];
        final Object[] form = newNode("form");
        form[VARS] = new Hashtable();
        form[ACTION] = newNode("action");
        form[VIEW] = view;
        form[STEPS] = new Hashtable();
        view[0] = form;
        view[COMMANDS] = new Vector();
        view[RUNS] = new Hashtable();
        // Must start as an Integer, because paint unboxes it without a null check.
        view[SCROLL] = new Integer(0);
        // The new view becomes the top of the stack at once, before any markup is loaded into it.
        views.addElement(view);
        return view;
    }

    static final Object[] peekView() {
        // Returns the top of the stack, or null when it is empty; showView treats null as the end
        // of the application.
        return views.size() == 0 ? null : (Object[]) views.lastElement();
    }

    static final void popView() {
        // Does nothing on an empty stack.
        if (views.size() > 0) views.removeElementAt(views.size() - 1);
    }

    static final int viewDepth() {
        return views.size();
    }

    /**
     * The view is pushed before the source is read, and the source is required, so a missing form
     * throws after the push.
     */
    static final void openForm(final String source) {
        final Object[] view = newView();
        pushBytes(readSource(source, true), view);
    }

    /**
     * Shows the view on top: its commands replace those on the canvas. With no view left the
     * MIDlet ends.
     */
    static final void showView() {
        final Object[] view = peekView();
        if (view == null) {
            shutdownApp();
            return;
        }
        final Canvas canvas = currentCanvas;
        // Removes the commands of whatever view was shown before, as recorded in shownCommands.
        for (int i = 0; i < shownCommands.size(); i++) canvas.removeCommand((Command) shownCommands.elementAt(i));
        final Vector commands = getCommands(view);
        commandCount = commands.size();
        for (int i = 0; i < commands.size(); i++) canvas.addCommand((Command) commands.elementAt(i));
        // A clone, so commands added to the view's vector later do not change what the next
        // showView removes.
        shownCommands = (Vector) commands.clone();
        currentForm = (Object[]) view[0];
        formName = getAttribute(currentForm, "name");
        // A new listener is bound to this view each time; the handlers compare their view with
        // peekView to drop events meant for a view that is no longer on top.
        canvas.setCommandListener(ScriptError.newCommandListener(view));
        Display.getDisplay(midlet).setCurrent(canvas);
        canvas.repaint();
    }

    static final Vector getCommands(final Object[] view) {
        return (Vector) view[COMMANDS];
    }

    static final Object[] getView(final Object[] form) {
        return (Object[]) form[VIEW];
    }

    static final Hashtable getVariables(final Object form) {
        return (Hashtable) ((Object[]) form)[VARS];
    }

    static final Object[] getActionNode(final Object form) {
        return (Object[]) ((Object[]) form)[ACTION];
    }

    /**
     * Prints the trace, then replaces the display with a plain Form holding the message and a Back
     * command. The listener is a ScriptError built with code 3.
     */
    static final void showError(final ScriptError error) {
        error.printStackTrace();
        final Form screen = new Form("Error");
        screen.append(error.getMessage());
        screen.addCommand(new Command("Back", Command.BACK, 1));
        screen.setCommandListener(new ScriptError(3, (Object) null));
        Display.getDisplay(midlet).setCurrent(screen);
    }

    /* Markup. */

    static final Object[] newNode(final String tag) {
        // Text starts as "" so parseMarkup can append to it, and PARENT stays null until a parser
        // or pushBytes sets it.
        final Object[] node = new Object[9];
        node[TAG] = tag;
        node[ATTRS] = new Hashtable();
        node[TEXT] = "";
        node[CHILDREN] = new Vector();
        return node;
    }

    static final String getAttribute(final Object[] node, final String name) {
        return (String) ((Hashtable) node[ATTRS]).get(name);
    }

    static final boolean hasAttribute(final Object[] node, final String name) {
        return ((Hashtable) node[ATTRS]).containsKey(name);
    }

    static final String getText(final Object[] node) {
        return (String) node[TEXT];
    }

    static final void setText(final Object[] node, final String text) {
        node[TEXT] = text;
    }

    static final Object[] getParent(final Object[] node) {
        return (Object[]) node[PARENT];
    }

    static final boolean isAlwaysTrue(final Object[] node) {
        return true;
    }

    /**
     * Reads markup into a view. A variable the form already has takes the new text; a cmd becomes a
     * Command, a do a script step, a v a hidden variable; other elements are visible items.
     */
    static final void pushBytes(final byte[] data, final Object[] view) {
        // A null source (an optional one that was not found) leaves the view unchanged.
        if (data == null) return;
        final Object[] root = parseMarkup(data);
        final Object[] form = (Object[]) view[0];
        // The form's name is copied only when the root element is a form; a missing name becomes
        // "".
        if ("form".equals(root[TAG])) ((Hashtable) form[ATTRS]).put("name", nonNull(getAttribute(root, "name")));
        final Vector children = (Vector) root[CHILDREN];
        for (int i = 0; i < children.size(); i++) {
            final Object[] node = (Object[]) children.elementAt(i);
            final String tag = (String) node[TAG];
            final String name = getAttribute(node, "n");
            // A named node whose name is already a variable only gives its text to the existing
            // node and is then discarded. Pushing <input n="x">2</input> after <v n="x">1</v> sets
            // the v node's text to "2" and adds no item.
            if (name != null && getVariables(form).containsKey(name)) {
                setText((Object[]) getVariables(form).get(name), getText(node));
            } else if ("cmd".equals(tag)) {
                // A missing label becomes "", an unknown or missing type becomes SCREEN, and a
                // missing or non-numeric priority becomes 1.
                final Command command = new Command(nonNull(getAttribute(node, "label")),
                        commandType(getAttribute(node, "type")), parseInt(getAttribute(node, "priority"), 1));
                // The Command object itself is the key in the RUNS table; a cmd without run maps
                // to "". A do element is stored as a step under its id and does not become an
                // item.
                getCommands(view).addElement(command);
                ((Hashtable) view[RUNS]).put(command, nonNull(getAttribute(node, "run")));
            } else if ("do".equals(tag)) {
                ((Hashtable) form[STEPS]).put(nonNull(getAttribute(node, "id")), node);
            } else {
                // A v element stays hidden, living only in the variables table. Every other
                // element becomes an item whose parent is the form, which setFocus and dispatchKey
                // rely on to find the view.
                if (!"v".equals(tag)) {
                    node[PARENT] = form;
                    ((Vector) form[CHILDREN]).addElement(node);
                }
                // A named visible item is also a variable, so later markup can update its text by
                // name.
                if (name != null) getVariables(form).put(name, node);
            }
        }
    }

    private static String nonNull(final String s) {
        return s == null ? "" : s;
    }

    /**
     * Both null and non-numeric text give otherwise, since Integer.parseInt throws
     * NumberFormatException, a RuntimeException, for both.
     */
    private static int parseInt(final String s, final int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /**
     * Any type not listed, including null, maps to SCREEN.
     */
    private static int commandType(final String type) {
        if ("back".equals(type)) return Command.BACK;
        if ("exit".equals(type)) return Command.EXIT;
        if ("ok".equals(type)) return Command.OK;
        if ("cancel".equals(type)) return Command.CANCEL;
        if ("stop".equals(type)) return Command.STOP;
        if ("help".equals(type)) return Command.HELP;
        if ("item".equals(type)) return Command.ITEM;
        return Command.SCREEN;
    }

    /**
     * Every element is written as an open and close pair. Attribute order follows Hashtable
     * enumeration, so the output order can differ from the input.
     */
    static final byte[] toMarkupBytes(final Object[] node) {
        final StringBuffer out = new StringBuffer();
        writeNode(out, node);
        return ScriptError.toUtf8Bytes(out.toString());
    }

    private static void writeNode(final StringBuffer out, final Object[] node) {
        // Only tag, attributes, text and children are written; parent and form slots are not.
        out.append('<').append(node[TAG]);
        for (final Enumeration e = ((Hashtable) node[ATTRS]).keys(); e.hasMoreElements();) {
            final String key = (String) e.nextElement();
            ScriptError.escapeXml(out.append(' ').append(key).append("=\""), getAttribute(node, key)).append('"');
        }
        // Text is written before any child, so reparsing gives the same text even where it sat
        // between children, because parseMarkup joins all chunks of an element.
        ScriptError.escapeXml(out.append('>'), getText(node));
        final Vector children = (Vector) node[CHILDREN];
        for (int i = 0; i < children.size(); i++) writeNode(out, (Object[]) children.elementAt(i));
        out.append("</").append(node[TAG]).append('>');
    }

    /**
     * Parses UTF-8 markup into its root node: elements, attributes, text and the five entities.
     */
    static final Object[] parseMarkup(final byte[] data) {
        final String text;
        try {
            // UnsupportedEncodingException is an IOException, so it is wrapped as ScriptError code
            // 2.
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            throw new ScriptError(2, e);
        }
        Object[] node = null;
        Object[] root = null;
        int i = 0;
        final int end = text.length();
        while (i < end) {
            // Text up to the next '<' is appended to the open element only when it holds
            // non-whitespace; a kept chunk keeps its spaces, and text outside any element is
            // dropped.
            final int lt = text.indexOf('<', i);
            final int stop = lt == -1 ? end : lt;
            if (node != null && stop > i) {
                final String chunk = text.substring(i, stop);
                if (chunk.trim().length() > 0) node[TEXT] = getText(node) + unescape(chunk);
            }
            if (lt == -1) break;
            // Declarations and comments become no nodes; an unterminated one ends parsing.
            if (text.startsWith("<?", lt) || text.startsWith("<!--", lt)) {
                final int close = text.indexOf(text.charAt(lt + 1) == '?' ? "?>" : "-->", lt);
                if (close == -1) break;
                i = close + 2;
                continue;
            }
            // The tag ends at the first '>' outside quotes.
            int gt = lt + 1;
            // A '>' inside quotes does not end the tag, so <a t="x>y"> ends at its last '>'.
            for (char quote = 0; gt < end && (quote != 0 || text.charAt(gt) != '>'); gt++) {
                final char c = text.charAt(gt);
                if (c == quote) quote = 0;
                else if (quote == 0 && (c == '"' || c == '\'')) quote = c;
            }
            if (gt == end) throw new ScriptError(3, "Unclosed tag");
            i = gt + 1;
            // Closing tags are not matched by name: any closing tag moves up one level.
            if (text.charAt(lt + 1) == '/') {
                // A closing tag with no element open is ignored.
                if (node != null) node = getParent(node);
                continue;
            }
            // A tag whose last character before '>' is '/' is self-closing, so it is added but not
            // entered.
            final boolean empty = text.charAt(gt - 1) == '/';
            final Object[] child = parseTag(text.substring(lt + 1, empty ? gt - 1 : gt));
            if (node != null) {
                child[PARENT] = node;
                ((Vector) node[CHILDREN]).addElement(child);
            } else if (root == null) {
                root = child;
            }
            if (!empty) node = child;
        }
        // Input with no element at all throws ScriptError code 3.
        if (root == null) throw new ScriptError(3, "No markup");
        // Parents are only needed while parsing; form items get theirs from pushBytes.
        clearParents(root);
        return root;
    }

    /**
     * Recursively nulls PARENT on this node and every descendant.
     */
    private static void clearParents(final Object[] node) {
        node[PARENT] = null;
        final Vector children = (Vector) node[CHILDREN];
        for (int i = 0; i < children.size(); i++) clearParents((Object[]) children.elementAt(i));
    }

    /**
     * The tag name runs up to the first character at or below space; each attribute after it has
     * the form key=quoted value.
     */
    private static Object[] parseTag(final String tag) {
        int i = 0;
        final int end = tag.length();
        while (i < end && tag.charAt(i) > ' ') i++;
        final Object[] node = newNode(tag.substring(0, i));
        while (true) {
            // The key is everything from the current position to '=', trimmed.
            final int eq = tag.indexOf('=', i);
            if (eq == -1) break;
            final String key = tag.substring(i, eq).trim();
            int q = eq + 1;
            while (q < end && tag.charAt(q) <= ' ') q++;
            // An '=' with nothing after it ends attribute parsing without an error.
            if (q >= end) break;
            // The closing quote is the same character as the opening one, whatever it is: a='x'
            // gives x. An unquoted value takes its first character as the quote.
            final int close = tag.indexOf(tag.charAt(q), q + 1);
            if (close == -1) throw new ScriptError(3, "Unclosed attribute " + key);
            ((Hashtable) node[ATTRS]).put(key, unescape(tag.substring(q + 1, close)));
            i = close + 1;
        }
        return node;
    }

    private static String unescape(final String s) {
        // Text without '&' is returned as it is.
        if (s.indexOf('&') == -1) return s;
        final StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            final int semi = s.indexOf(';', i);
            // Ordinary characters, and an '&' with no ';' after it, are copied as they are.
            if (c != '&' || semi == -1) {
                out.append(c);
                continue;
            }
            final String entity = s.substring(i + 1, semi);
            if (entity.equals("lt")) out.append('<');
            else if (entity.equals("gt")) out.append('>');
            else if (entity.equals("amp")) out.append('&');
            else if (entity.equals("quot")) out.append('"');
            else if (entity.equals("apos")) out.append('\'');
            else {
                out.append(c);
                continue;
            }
            // Jumps to the ';' so the loop's increment resumes after the entity; "a&lt;b" becomes
            // "a<b".
            i = semi;
        }
        return out.toString();
    }

    /**
     * Source references: rms:KEY, txt:TEXT, res:/PATH, else HTTP.
     */
    static final byte[] readSource(final String name, final boolean required) {
        // The type codes are 0 for rms, 1 for txt, 2 for res and 3 for anything else. "res:/f.xml"
        // gives type 2 with "/f.xml"; a name with no prefix keeps type 3 and is passed whole.
        int type = 3;
        String rest = name;
        if (name.startsWith("rms:")) type = 0;
        else if (name.startsWith("txt:")) type = 1;
        else if (name.startsWith("res:")) type = 2;
        if (type != 3) rest = name.substring(4);
        final byte[] data = ScriptError.fetchSource(type, rest);
        // Only required sources throw; an optional one returns null, which pushBytes ignores.
        if (data == null && required) throw new ScriptError(3, new StringBuffer().append("Source ").append(name).append(" not found").toString());
        return data;
    }

    /* Form UI. */

    static final void setClipArea(final int x, final int y, final int width, final int height) {
        // The single area that paint clips, clears and lays out in, shared by all views.
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Stores the size in the view and resets the painting area to the whole canvas.
     */
    static final void sizeChanged(final Object[] view, final int width, final int height) {
        view[WIDTH] = new Integer(width);
        view[HEIGHT] = new Integer(height);
        setClipArea(0, 0, width, height);
    }

    static final void repaintRegion(final Object[] view, final int x, final int y, final int width, final int height) {
        // Views below the top are not on screen, so their repaint requests are dropped.
        if (view == peekView()) currentCanvas.repaint(x, y, width, height);
    }

    static final void updateBounds(final Object[] node) {
        // Repaints the whole canvas, whichever node changed.
        final Canvas canvas = currentCanvas;
        if (canvas != null) canvas.repaint();
    }

    // The visible items of a form.
    private static Vector items(final Object[] view) {
        return (Vector) ((Object[]) view[0])[CHILDREN];
    }

    static final void setFocus(final Object[] node) {
        // Nodes without a parent, such as hidden v elements, are ignored.
        final Object[] form = getParent(node);
        if (form != null) getView(form)[FOCUS] = node;
    }

    private static Object[] focused(final Object[] view) {
        final Vector items = items(view);
        // Falls back to the first item when no focus is set or the focused node is no longer an
        // item. The fallback is stored, and with no items the focus is null.
        if (view[FOCUS] == null || !items.contains(view[FOCUS])) view[FOCUS] = items.size() == 0 ? null : items.elementAt(0);
        return (Object[]) view[FOCUS];
    }

    // Lines an item shows: an input's label, then its value.
    private static Vector lines(final Object[] node, final int width) {
        // An input shows its wrapped label, then its value as one unwrapped last line, which paint
        // draws as a box.
        final Vector lines = new Vector();
        if ("input".equals(node[TAG])) {
            if (hasAttribute(node, "label")) wrap(lines, getAttribute(node, "label"), width);
            lines.addElement(getText(node));
        } else wrap(lines, getText(node), width);
        return lines;
    }

    private static void wrap(final Vector lines, final String text, final int width) {
        int start = 0;
        // Uses <= so empty text still yields one empty line.
        while (start <= text.length()) {
            int end = text.length();
            final int newline = text.indexOf('\n', start);
            // Each line ends at the next newline at most.
            if (newline != -1) end = newline;
            // While the line is too wide, it is cut at the last space after start, or else one
            // character shorter, but never below one character.
            while (end > start + 1 && bodyFont.substringWidth(text, start, end - start) > width) {
                final int space = text.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            // Lines are trimmed, so leading and trailing spaces do not show.
            lines.addElement(text.substring(start, end).trim());
            if (end >= text.length()) break;
            // Skips the space or newline at the cut; a cut inside a word restarts at the same
            // index. For "ab\ncd" the lines are "ab" and "cd".
            start = text.charAt(end) == ' ' || text.charAt(end) == '\n' ? end + 1 : end;
        }
    }

    static final void paint(final Object[] view, final Graphics g) {
        // The painting area is copied once so every value in this pass is consistent.
        final int x0 = clipX, y0 = clipY, w = clipWidth, h = clipHeight;
        g.setClip(x0, y0, w, h);
        g.setColor(0xffffff);
        g.fillRect(x0, y0, w, h);
        g.setFont(bodyFont);
        final int lineHeight = bodyFont.getHeight();
        final Vector items = items(view);
        final Object[] focus = focused(view);
        // Keep the focused item in sight.
        int scroll = ((Integer) view[SCROLL]).intValue();
        // Each item is wrapped once, for both the scroll and the drawing.
        final Vector[] wrapped = new Vector[items.size()];
        // The first pass measures each item: its height is its line count times the font height
        // plus 4.
        int y = 0;
        for (int i = 0; i < items.size(); i++) {
            final Object[] node = (Object[]) items.elementAt(i);
            wrapped[i] = lines(node, w - 8);
            final int height = wrapped[i].size() * lineHeight + 4;
            if (node == focus) {
                // Scrolls up to an item above the top. For one below the bottom it aligns the
                // item's bottom edge, but never past its top. With h=100, y=150 and height 30,
                // scroll becomes min(150, 80) = 80; with height 130 it becomes 150, so the top
                // shows.
                if (y < scroll) scroll = y;
                if (y + height > scroll + h) scroll = Math.min(y, y + height - h);
            }
            y += height;
        }
        // The scroll is kept in the view so the next paint starts from it.
        view[SCROLL] = new Integer(scroll);
        // The second pass draws from the area's top, shifted up by the scroll.
        y = y0 - scroll;
        for (int i = 0; i < items.size(); i++) {
            final Object[] node = (Object[]) items.elementAt(i);
            final Vector lines = wrapped[i];
            final int height = lines.size() * lineHeight + 4;
            // The pressed look is only drawn on the focused item.
            final boolean pressed = node == focus && view[PRESSED] != null;
            if (node == focus) {
                g.setColor(pressed ? darkBorderColor : highlightColor);
                g.fillRect(x0 + 1, y, w - 2, height);
            }
            for (int l = 0; l < lines.size(); l++) {
                final int ly = y + 2 + l * lineHeight;
                // The last line of an input is its value, drawn in a white box with a linkColor
                // border; its text is then drawn in linkColor.
                final boolean value = "input".equals(node[TAG]) && l == lines.size() - 1;
                if (value) {
                    g.setColor(0xffffff);
                    g.fillRect(x0 + 3, ly, w - 6, lineHeight);
                    g.setColor(linkColor);
                    g.drawRect(x0 + 3, ly, w - 7, lineHeight - 1);
                } else g.setColor(node == focus ? footerColor : headerColor);
                // A pressed item's text shifts one pixel right.
                g.drawString((String) lines.elementAt(l), x0 + 4 + (pressed ? 1 : 0), ly, Graphics.LEFT | Graphics.TOP);
            }
            y += height;
        }
        // While a chain runs, a bar shows a dot at one of four places: waitTicks 6 gives 6 % 4 =
        // 2, so the dot is 2 + 16 = 18 pixels into the bar.
        if (running) {
            // Wait indicator: a bar of dots that moves with the ticks.
            final int bx = x0 + w - 40, by = y0 + h - 10;
            g.setColor(shadowColor);
            g.fillRect(bx, by, 36, 8);
            g.setColor(accentColor);
            g.fillRect(bx + 2 + (waitTicks % 4) * 8, by + 2, 8, 4);
        }
    }

    static final void keyPressed(final Object[] view, final int key, final int action) {
        // Keys are dropped while a chain runs or when the view is no longer on top.
        if (running || view != peekView()) return;
        view[PRESSED] = null;
        final Vector items = items(view);
        final int index = items.indexOf(focused(view));
        // UP and DOWN move focus one item and stop at the ends without wrapping.
        if (action == Canvas.UP && index > 0) view[FOCUS] = items.elementAt(index - 1);
        else if (action == Canvas.DOWN && index + 1 < items.size()) view[FOCUS] = items.elementAt(index + 1);
        else if (action == Canvas.FIRE) {
            // PRESSED is set before dispatching so the pressed look shows; dispatchKey clears it
            // again when it opens an editor.
            view[PRESSED] = Boolean.TRUE;
            dispatchKey(view, key, action);
        }
        currentCanvas.repaint();
    }

    /**
     * Only a key that left PRESSED set needs a repaint when released.
     */
    static final void keyReleased(final Object[] view, final int key) {
        if (view[PRESSED] == null) return;
        view[PRESSED] = null;
        currentCanvas.repaint();
    }

    /**
     * FIRE on an item, given itself or its view: runs the item's script, or opens the editor of an
     * input.
     */
    static final void dispatchKey(final Object[] target, final int key, final int action) {
        if (action != Canvas.FIRE) return;
        // A node's slot 0 holds its tag String, while a view's slot 0 holds its form array, so
        // this test tells an item from a view.
        final Object[] item = target[0] instanceof String ? target : focused(target);
        if (item == null) return;
        // An item without a parent form does nothing.
        final Object[] form = getParent(item);
        if (form == null) return;
        final Object[] view = getView(form);
        // A run attribute takes precedence, so an input that has one starts a script instead of
        // opening the editor.
        if (hasAttribute(item, "run")) startScript(view, getAttribute(item, "run"));
        else if ("input".equals(item[TAG])) {
            view[PRESSED] = null;
            view[EDITING] = item;
            final String text = getText(item);
            // The box holds at least 256 characters, or more if the current text is longer.
            final TextBox box = new TextBox(nonNull(getAttribute(item, "label")), text, Math.max(256, text.length()), TextField.ANY);
            box.addCommand(selectCommand);
            box.addCommand(cancelMenuCommand);
            box.setCommandListener(ScriptError.newEditorListener(view));
            Display.getDisplay(midlet).setCurrent(box);
        }
    }

    static final void onEditorCommand(final Object[] view, final Command command, final Displayable d) {
        // Does nothing unless an edit is in progress for this view.
        if (view == null || view[EDITING] == null) return;
        final Object[] item = (Object[]) view[EDITING];
        // Cleared first, so a second command from the same box does nothing.
        view[EDITING] = null;
        // Only Select stores the edited text; Cancel keeps the old value.
        if (command == selectCommand) {
            setText(item, ((TextBox) d).getString());
            updateBounds(item);
        }
        // The canvas comes back only if the view is still on top.
        if (view == peekView()) showView();
    }

    static final void onCommand(final Object[] view, final Command command, final Displayable d) {
        if (running || view != peekView()) return;
        // Commands with no RUNS entry are ignored.
        final String run = (String) ((Hashtable) view[RUNS]).get(command);
        if (run != null) startScript(view, run);
    }

    static final void softKeyPressed(final Object[] view, final String id) {
        if (running || view != peekView()) return;
        // Only an id that names a step of the top form starts a chain.
        if (((Hashtable) ((Object[]) view[0])[STEPS]).containsKey(id)) startScript(view, id);
    }

    /* Scripts. */

    // Starts a chain, or queues it behind the chain that runs now.
    private static void startScript(final Object[] view, final String id) {
        // The step is looked up before locking, so an unknown id throws even while a chain is
        // running.
        final Object[] step = findStep((Object[]) view[0], id);
        // The views vector is the lock for running and pendingStep, shared with runCommand.
        synchronized (views) {
            if (running) {
                // A later request replaces any step already queued.
                pendingStep = step;
                return;
            }
            running = true;
        }
        waitTicks = 0;
        // One thread gets a task built from the view and step; another gets a wait task for the
        // view.
        new Thread(ScriptError.newCommandTask(view, new Object[][] {view, step})).start();
        new Thread(ScriptError.newWaitTask(view)).start();
    }

    private static Object[] findStep(final Object[] form, final String id) {
        final Object[] step = (Object[]) ((Hashtable) form[STEPS]).get(id);
        if (step == null) throw new ScriptError(3, new StringBuffer().append("Step ").append(id).append(" not found").toString());
        return step;
    }

    /**
     * Runs a chain of steps: each step's next is set as the action text, the step runs, then the
     * action text of the view on top names the next step.
     */
    static final void runCommand(final Object[] view, final Object[][] command) {
        try {
            Object[] step = command[1];
            while (step != null) {
                // Before each step the top form's action text is set to the step's next attribute,
                // or "". After the step, whatever that text holds names the step to run next.
                setText(getActionNode((Object[]) peekView()[0]), nonNull(getAttribute(step, "next")));
                ScriptError.dispatchCommand(new Object[][] {view, step});
                step = null;
                // The top view after a step may not be the starting one, for example after a form
                // is opened, so the next step is looked up in that view's form.
                final Object[] top = peekView();
                if (top != null) {
                    final Object[] action = getActionNode((Object[]) top[0]);
                    final String next = nonNull(getText(action));
                    // The name is cleared after reading so it is not reused by a later chain.
                    setText(action, "");
                    // An unknown name throws ScriptError, which ends the chain through the finally
                    // block.
                    if (next.length() > 0) step = findStep((Object[]) top[0], next);
                }
                synchronized (views) {
                    // When the chain has no next step, the queued step, if any, continues it.
                    if (step == null) {
                        step = pendingStep;
                        pendingStep = null;
                    }
                }
            }
        } finally {
            // running is cleared and the queued step dropped even when a step throws.
            synchronized (views) {
                running = false;
                pendingStep = null;
            }
            view[PRESSED] = null;
        }
        // Reached only on normal completion, and skipped after shutdownApp has cleared midlet.
        if (midlet != null) showView();
    }

    /**
     * Ticks every 150 ms until running is cleared, then repaints once more so the indicator
     * disappears.
     */
    static final void waitForTask(final Object[] view) {
        while (running) {
            waitTicks++;
            currentCanvas.repaint();
            ScriptError.sleepMillis(150);
        }
        currentCanvas.repaint();
    }

    /* Numbers. */

    static final Object[] makeArgs(final String value, final int scale) {
        // Builds the value and scale pair that parseLongValue reads.
        return new Object[] {value, new Integer(scale)};
    }

    /**
     * The decimal value args[0] times 10 to the power args[1]; digits past the scale are dropped.
     */
    static final long parseLongValue(final Object[] args) {
        // Scales by digit shifting: "12.345" with scale 2 gives fraction "34", then 12, 121, 1234.
        // "-1.5" gives -1, -15, -150, since each digit takes the sign of the whole value.
        final String value = ((String) args[0]).trim();
        int scale = ((Integer) args[1]).intValue();
        final int point = value.indexOf(decimalSeparator);
        final String whole = point == -1 ? value : value.substring(0, point);
        String fraction = point == -1 ? "" : value.substring(point + 1);
        // Rejects empty input and a fraction starting with a sign.
        if (whole.length() + fraction.length() == 0 || fraction.startsWith("-") || fraction.startsWith("+"))
            throw new NumberFormatException(value);
        // Extra fraction digits are dropped, not rounded; a negative scale drops them all and the
        // loop does not run.
        if (fraction.length() > scale) fraction = fraction.substring(0, Math.max(scale, 0));
        // A missing whole part counts as 0, so ".5" and "-.5" with scale 1 give 5 and -5.
        long result = Long.parseLong(whole.length() == 0 || whole.equals("-") ? whole + "0" : whole);
        for (int i = 0; i < scale; i++) {
            final int digit = i < fraction.length() ? Character.digit(fraction.charAt(i), 10) : 0;
            // A non-digit in the fraction throws NumberFormatException, because Character.digit
            // returns -1.
            if (digit < 0) throw new NumberFormatException(value);
            result = result * 10 + (value.startsWith("-") ? -digit : digit);
        }
        return result;
    }

    /**
     * Splits at commas, trims each part and drops empty ones: " a,,b ," gives a and b.
     */
    static final Vector splitToVector(final String text) {
        final Vector parts = new Vector();
        int start = 0;
        // Uses <= so the text after the last comma is also taken.
        while (start <= text.length()) {
            int comma = text.indexOf(',', start);
            if (comma == -1) comma = text.length();
            final String part = text.substring(start, comma).trim();
            if (part.length() > 0) parts.addElement(part);
            start = comma + 1;
        }
        return parts;
    }

    /* Stores: a RecordStore whose records hold a UTF key then the value. */

    static final Object[] openStore(final String name) {
        try {
            // Creates the store if it does not exist.
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final Hashtable index = new Hashtable();
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                final int id = records.nextRecordId();
                // Builds the key-to-record-id index from each record's leading UTF key; when two
                // records hold the same key, the one enumerated last wins.
                index.put(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF(), new Integer(id));
            }
            records.destroy();
            return new Object[] {store, index};
        } catch (Exception e) {
            // Any failure, including a malformed record, becomes ScriptError code 2.
            throw new ScriptError(2, "Cannot open store " + name, e);
        }
    }

    private static int recordId(final Object[] vars, final String key) {
        // The key must be in the index; a missing one fails on unboxing null, which readValue
        // reports as ScriptError.
        return ((Integer) ((Hashtable) vars[1]).get(key)).intValue();
    }

    static final boolean hasKey(final Object[] vars, final String key) {
        return ((Hashtable) vars[1]).containsKey(key);
    }

    static final byte[] readValue(final Object[] vars, final String key) {
        try {
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(((RecordStore) vars[0]).getRecord(recordId(vars, key))));
            // Skips the key so only the value bytes remain.
            input.readUTF();
            // For a ByteArrayInputStream, available() is exactly the number of bytes left, so this
            // is the value's length.
            final byte[] value = new byte[input.available()];
            input.readFully(value);
            return value;
        } catch (Exception e) {
            throw new ScriptError(2, "Cannot read " + key, e);
        }
    }

    static final int getValueSize(final Object[] vars, final String key) {
        // Reads the whole record just to measure it.
        return readValue(vars, key).length;
    }

    static final void setBytesValue(final Object[] vars, final String key, final byte[] value) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: writeUTF's two-byte length and key, then the raw value bytes.
            out.writeUTF(key);
            out.write(value);
            final byte[] record = bytes.toByteArray();
            final RecordStore store = (RecordStore) vars[0];
            // An existing key is overwritten in place; a new key gets a new record whose id goes
            // into the index.
            if (hasKey(vars, key)) store.setRecord(recordId(vars, key), record, 0, record.length);
            else ((Hashtable) vars[1]).put(key, new Integer(store.addRecord(record, 0, record.length)));
        } catch (Exception e) {
            throw new ScriptError(2, "Cannot store " + key, e);
        }
    }

    static final void removeKey(final Object[] vars, final String key) {
        try {
            // A key that is not present is a no-op.
            if (hasKey(vars, key)) ((RecordStore) vars[0]).deleteRecord(recordId(vars, key));
            ((Hashtable) vars[1]).remove(key);
        } catch (RecordStoreException e) {
            throw new ScriptError(2, "Cannot remove " + key, e);
        }
    }

    static final void clearAll(final Object[] vars) {
        // Enumerates a clone, because removeKey changes the index during the loop.
        for (final Enumeration e = ((Hashtable) ((Hashtable) vars[1]).clone()).keys(); e.hasMoreElements();)
            removeKey(vars, (String) e.nextElement());
    }

    /**
     * Failures on close are ignored.
     */
    static final void closeStore(final Object[] vars) {
        try {
            ((RecordStore) vars[0]).closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /* HTTP helpers. */

    static final byte[] readAllWithProgress(final InputStream input, final int size, final Object waiter) throws IOException {
        // Reads until end of stream; size only sets the initial capacity, which is 1024 when size
        // is zero or negative.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 ? size : 1024);
        final byte[] buffer = new byte[1024];
        int n;
        while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static final void closeQuietly(final InputStream input) {
        try {
            // Accepts null and ignores close failures.
            if (input != null) input.close();
        } catch (IOException e) {
        }
    }

    static final void closeConnection(final HttpConnection connection) {
        try {
            // Accepts null and ignores close failures.
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
    }

}
