/*
 * Drives the form UI on the default device through the test helper, which starts the MIDlet once
 * for the class. Each test shows its own form from markup, moves focus or presses keys and
 * commands, and reads item values back through the script variables. The last two tests call the
 * markup parser and the decimal parser directly, without the UI.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The form UI on a phone without full-screen commands (GameCanvas). */
public class FormTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("", new String[0]);
    }

    /**
     * The base property comes from the JAD line that Phone.start writes, and with no device
     * argument the plain GameCanvas is chosen.
     */
    @Test
    public void startUsesJadSettingsAndThePlainCanvas() throws Exception {
        // Phone.start has waited for the form that midc-start names.
        assertEquals(Phone.base, ScriptError.properties.get("base"));
        assertTrue(Main0.getCanvas() instanceof GameCanvas);
    }

    @Test
    public void arrowsMoveFocusAndFireRunsTheFocusedItem() throws Exception {
        // Each text item runs its own step, which writes into that item; the three arrow presses
        // end with focus on b, so only b changes and a keeps its markup text.
        Phone.show("<form name='f'><text n='a' run='s1'>A</text><text n='b' run='s2'>B</text>"
                + "<do id='s1' t='pie' p1='cat' url1='ran a' p2='a'/><do id='s2' t='pie' p1='cat' url1='ran b' p2='b'/></form>");
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals("A", Phone.value("a"));
        assertEquals("ran b", Phone.value("b"));
    }

    @Test
    public void fireOnInputEditsItsValue() throws Exception {
        // Fire opens a TextBox holding the current value; Select writes the edit back and returns
        // to the canvas, while Cancel drops it, so the later edit to eve leaves ann.
        Phone.show("<form name='f'><input n='user' label='User'>bob</input></form>");
        Phone.fire("user");
        final TextBox box = (TextBox) Phone.current();
        assertEquals("bob", box.getString());
        box.setString("ann");
        Phone.command("Select");
        assertEquals("ann", Phone.value("user"));
        assertTrue(Phone.current() == Main0.currentCanvas);
        Phone.fire("user");
        ((TextBox) Phone.current()).setString("eve");
        Phone.command("Cancel");
        assertEquals("ann", Phone.value("user"));
    }

    @Test
    public void commandsRunTheirScripts() throws Exception {
        Phone.show("<form name='f'><v n='r'/><cmd label='One' type='ok' run='c1'/><cmd label='Two' type='screen' run='c2'/>"
                + "<do id='c1' t='pie' p1='cat' url1='one' p2='r'/><do id='c2' t='pie' p1='cat' url1='two' p2='r'/></form>");
        Phone.command("Two");
        assertEquals("two", Phone.value("r"));
    }

    @Test
    public void softKeysRunSoft1AndSoft2WithoutCommands() throws Exception {
        Phone.show("<form name='f'><text n='r'>-</text><do id='soft1' t='pie' p1='cat' url1='left' p2='r'/>"
                + "<do id='soft2' t='pie' p1='cat' url1='right' p2='r'/></form>");
        // With no cmd elements, key -6 runs step soft1 and key -7 runs soft2, as the two values of
        // r show.
        Phone.key(-6);
        assertEquals("left", Phone.value("r"));
        Phone.key(-7);
        assertEquals("right", Phone.value("r"));
    }

    @Test
    public void failingStepShowsErrorScreenWhoseCommandReturns() throws Exception {
        // The wait step ends on the error screen here, and its Back command must return to the
        // same form f.
        Phone.show("<form name='f'><text n='go' run='w'>Go</text><do id='w' t='mai' p1='wait'/></form>");
        Phone.fire("go");
        Phone.backFromError();
        assertTrue(Phone.current() == Main0.currentCanvas);
        assertEquals("f", Main0.formName);
    }

    @Test
    public void markupRoundTripsEntitiesAndNesting() {
        // The XML declaration and comment are skipped and entities decode in attributes and text;
        // writing the tree out and parsing it again must keep the text and a's two children b and
        // c.
        final Object[] node = Main0.parseMarkup(ScriptError.toUtf8Bytes(
                "<?xml version='1.0'?><!-- c --><a x=\"1 &amp; 2\"><b>&lt;&quot;&apos;&gt; \u00e9</b><c/></a>"));
        assertEquals("1 & 2", Main0.getAttribute(node, "x"));
        final Object[] again = Main0.parseMarkup(Main0.toMarkupBytes(node));
        final Object[] b = (Object[]) ((java.util.Vector) again[4]).elementAt(0);
        assertEquals("<\"'> \u00e9", Main0.getText(b));
        assertEquals(2, ((java.util.Vector) again[4]).size());
    }

    @Test
    public void decimalsScaleTruncateAndReject() {
        // Scale 2 multiplies by 100: 12.5 gives 1250, 7 gives 700 and .05 gives 5, while -1.259
        // drops its third decimal to give -125 instead of rounding. Empty input, letters and a
        // sign after the point all throw NumberFormatException.
        assertEquals(1250L, Main0.parseLongValue(Main0.makeArgs("12.5", 2)));
        assertEquals(700L, Main0.parseLongValue(Main0.makeArgs("7", 2)));
        assertEquals(-125L, Main0.parseLongValue(Main0.makeArgs("-1.259", 2)));
        assertEquals(5L, Main0.parseLongValue(Main0.makeArgs(".05", 2)));
        for (final String bad : new String[] {"x", "", "1.x", "1.-2"}) {
            try {
                Main0.parseLongValue(Main0.makeArgs(bad, 2));
                throw new AssertionError(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
