package app.client;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless device, with the stand-in server on a
 * free port serving a temporary folder, and presses keys and commands as a user would.
 */
final class Phone {

    static File forms;
    static String base;
    static com.sun.net.httpserver.HttpServer server;

    /** Starts the server and the MIDlet, with more JAD lines and MicroEmulator arguments. */
    static void start(final String jadExtra, final String[] emulatorArgs) throws Exception {
        forms = File.createTempFile("forms", "");
        forms.delete();
        forms.mkdirs();
        server = (com.sun.net.httpserver.HttpServer) Class.forName("Server").getMethod("start", String.class, int.class).invoke(null, forms.getPath(), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        serve("start.xml", "<form name=\"start\"><text>Hello</text></form>");
        final File jad = new File(forms, "client.jad");
        write(jad, "MIDlet-1: Client, , app.client.Main0\nMIDlet-Name: Client\nMIDlet-Vendor: app\nMIDlet-Version: 1.0\n"
                + "base: " + base + "\nmidc-start: start.xml\n" + jadExtra);
        final Vector args = new Vector();
        args.add("--appclassloader");
        args.add("system");
        args.add("--propertiesjad");
        args.add(jad.getPath());
        for (int i = 0; i < emulatorArgs.length; i++) args.add(emulatorArgs[i]);
        args.add("app.client.Main0");
        Headless.main((String[]) args.toArray(new String[0]));
        until("start form", new Check() { public boolean ok() { return "start".equals(Main0.formName) && current() == Main0.currentCanvas; } });
    }

    static void serve(final String name, final String text) throws Exception {
        write(new File(forms, name), text);
    }

    private static void write(final File file, final String text) throws Exception {
        final FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(final String what, final Check check) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (check.ok()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Shows a form given as markup and waits for it. */
    static void show(final String markup) throws Exception {
        Main0.openForm("txt:" + markup);
        Main0.showView();
        until("form", new Check() { public boolean ok() { return current() == Main0.currentCanvas; } });
    }

    static void idle() throws Exception {
        Thread.sleep(100);
        until("script end", new Check() { public boolean ok() { return !Main0.running; } });
        Thread.sleep(100);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases the key of a game action, then waits for any script it started. */
    static void press(final int action) throws Exception {
        key(((Canvas) current()).getKeyCode(action));
    }

    static void key(final int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        idle();
    }

    /** Focuses the item of variable name and presses FIRE. */
    static void fire(final String name) throws Exception {
        Main0.setFocus((Object[]) Main0.getVariables(Main0.currentForm).get(name));
        press(Canvas.FIRE);
    }

    /** Waits for the error screen and leaves it through its command. */
    static void backFromError() throws Exception {
        until("error screen", new Check() { public boolean ok() { return current() instanceof javax.microedition.lcdui.Form; } });
        command("Back");
    }

    /** Chooses the command with this label on the screen shown, as the soft keys do. */
    static void command(final String label) throws Exception {
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        final Vector list = (Vector) commands.invoke(current());
        for (int i = 0; i < list.size(); i++)
            if (((Command) list.elementAt(i)).getLabel().equals(label)) {
                display().commandAction((Command) list.elementAt(i), current());
                idle();
                return;
            }
        throw new AssertionError("No command " + label + " on " + current());
    }

    static String value(final String name) {
        return ScriptError.getValue(name);
    }

}
