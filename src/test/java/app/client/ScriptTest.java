/*
 * Checks the script step types one form at a time: run shows a form whose item go starts step 1
 * and fires it, stored reads a record-store value as UTF-8, and fails expects the error screen and
 * a return to form t. Results are read from form variables, the two stores behind getVars1 and
 * getVars2, or the properties table, and one MIDlet serves every test, so these persist between
 * tests.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


import org.junit.BeforeClass;
import org.junit.Test;

/** The script commands, each run from a form item as a user fires it. */
public class ScriptTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("", new String[0]);
    }

    /** Shows a form with an item "go" that runs step 1, and fires it. */
    private static void run(final String body) throws Exception {
        Phone.show("<form name='t'><text n='go' run='1'>Go</text>" + body + "</form>");
        Phone.fire("go");
    }

    private static String stored(final Object[] vars, final String key) throws Exception {
        return new String(Main0.readValue(vars, key), "UTF-8");
    }

    /** Runs a form that must fail: the error screen shows, and its command returns to the form. */
    private static void fails(final String body) throws Exception {
        run(body);
        Phone.backFromError();
        assertEquals("t", Main0.formName);
    }

    @Test
    public void cacheCopiesStoresAndClears() throws Exception {
        // ca steps write to the first store and ca2 steps to the second; rms:k1 copies the value
        // just stored under k1, and wrapone wraps variable a as a data element, escaping its
        // ampersand again.
        run("<v n='a'>x&amp;y</v><do id='1' t='ca' p1='copy' url1='txt:hello' url2='k1' next='2'/>"
                + "<do id='2' t='ca2' p1='copy' url1='txt:two' url2='k2' next='3'/>"
                + "<do id='3' t='ca' p1='copy' url1='rms:k1' url2='k3' next='4'/>"
                + "<do id='4' t='pie' p1='wrapone' url1='a' next='5'/><do id='5' t='ca' p1='store' url1='k4'/>");
        assertEquals("hello", stored(ScriptError.getVars1(), "k1"));
        assertEquals("two", stored(ScriptError.getVars2(), "k2"));
        assertEquals("hello", stored(ScriptError.getVars1(), "k3"));
        assertEquals("<data><v n=\"a\">x&amp;y</v></data>", stored(ScriptError.getVars1(), "k4"));
        run("<do id='1' t='ca2' p1='clear'/>");
        assertFalse(Main0.hasKey(ScriptError.getVars2(), "k2"));
        // A missing source key, a copy with no target key and an unknown operation each end on the
        // error screen.
        fails("<do id='1' t='ca' p1='copy' url1='rms:missing' url2='k'/>");
        fails("<do id='1' t='ca' p1='copy' url1='txt:x'/>");
        fails("<do id='1' t='ca' p1='move'/>");
    }

    @Test
    public void cacheBatchStoresEntriesAndRejectsBadLength() throws Exception {
        // Batch layout is an entry count, then per entry a UTF key, an int length and that many
        // bytes. The second entry claims 99 bytes that are absent, so the batch fails after b1 is
        // written, and b1 stays while b2 never appears.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeUTF("b1");
        out.writeInt(2);
        out.write("ok".getBytes());
        out.writeUTF("b2");
        out.writeInt(99);
        Main0.setBytesValue(ScriptError.getVars1(), "batch", bytes.toByteArray());
        fails("<do id='1' t='ca2' p1='batch' url1='rms:batch'/>");
        assertEquals("ok", stored(ScriptError.getVars2(), "b1"));
        assertFalse(Main0.hasKey(ScriptError.getVars2(), "b2"));
    }

    @Test
    public void ifBranchesOnEachKindOfCompare() throws Exception {
        // True compares jump to p2 and false ones to p3, and any wrong turn ends on step bad:
        // contains matches ELL in Hello regardless of case, 1.5 is not less than 1.25 so step 4
        // takes p3, and an empty url1 counts as less than 3.
        run("<v n='r'/><v n='x'>Hello</v><do id='1' t='if' p1='eq' url1='a' url2='a' p2='2' p3='bad'/>"
                + "<do id='2' t='if' p1='begins' var1='x' url2='He' p2='3' p3='bad'/>"
                + "<do id='3' t='if' p1='contains' var1='x' url2='ELL' p2='4' p3='bad'/>"
                + "<do id='4' t='if' p1='nlt' url1='1.5' url2='1.25' p4='2' p2='bad' p3='5'/>"
                + "<do id='5' t='if' p1='nlt' url1='' url2='3' p2='6' p3='bad'/>"
                + "<do id='6' t='if' p1='slt' url1='abc' url2='abd' p2='7' p3='bad'/>"
                + "<do id='7' t='pie' p1='cat' url1='ok' p2='r'/><do id='bad' t='pie' p1='cat' url1='bad' p2='r'/>");
        assertEquals("ok", Phone.value("r"));
        // An unknown compare, a non-numeric p4, a non-numeric operand and a missing first operand
        // each fail.
        fails("<do id='1' t='if' p1='xx' url1='a' url2='b'/>");
        fails("<do id='1' t='if' p1='nlt' url1='1' url2='2' p4='z'/>");
        fails("<do id='1' t='if' p1='nlt' url1='1' url2='y'/>");
        fails("<do id='1' t='if' p1='eq' url2='b'/>");
    }

    @Test
    public void navigationOpensGoesBackPopsAndReplaces() throws Exception {
        Phone.serve("o.xml", "<form name='o'><v n='v'/><do id='s' t='pie' p1='cat' url1='in o' p2='v'/>"
                + "<do id='soft1' t='mai' p1='back' url3='after'/></form>");
        // open pushes o.xml, merges the url2 data into it and runs its step s; the soft1 back in o
        // returns here and runs the url3 step after, which writes back into r.
        run("<v n='r'/><do id='1' t='mai' p1='open' url1='o.xml' url2='txt:<data><v n=\"w\">data</v></data>' url3='s'/>"
                + "<do id='after' t='pie' p1='cat' url1='back' p2='r'/>"
                + "<do id='2' t='mai' p1='repl' url1='o.xml' next='3'/><do id='3' t='mai' p1='bug'/>");
        final int depth = Main0.viewDepth();
        assertEquals("o", Main0.formName);
        assertEquals("data", Phone.value("w"));
        assertEquals("in o", Phone.value("v"));
        Phone.key(-6);
        assertEquals("t", Main0.formName);
        assertEquals("back", Phone.value("r"));
        assertEquals(depth - 1, Main0.viewDepth());
        // repl swaps the top view for o.xml, so the depth matches the one measured while o was
        // open.
        run("<do id='1' t='mai' p1='repl' url1='o.xml'/>");
        assertEquals("o", Main0.formName);
        assertEquals(depth, Main0.viewDepth());
        run("<do id='1' t='mai' p1='pop'/>");
        assertEquals(depth, Main0.viewDepth());
        final long before = System.currentTimeMillis();
        // wait1 holds the script for at least a second before run returns.
        run("<do id='1' t='mai' p1='wait1'/>");
        assertTrue(System.currentTimeMillis() - before >= 1000);
    }

    @Test
    public void statsGrowLineByLineUntilTheBudgetIsFull() throws Exception {
        // Two statadd steps append time, event and value lines to entry st0; statcheck with budget
        // 1000 leaves full empty, while budget 10 in the second form writes full into it.
        run("<v n='full'/><do id='1' t='mai' p1='statadd' p2='st' p3='|' url1='ev' url2='x' p4=';' next='2'/>"
                + "<do id='2' t='mai' p1='statadd' p2='st' p3='|' url1='ev2' url2='y' p4=';' next='3'/>"
                + "<do id='3' t='mai' p1='statcheck' url1='1000' p2='st' p3='full' next='4'/>"
                + "<do id='4' t='pie' p1='cat' url1='-' p2='before'/>"
                + "<do id='5' t='mai' p1='statcheck' url1='10' p2='st' p3='full'/>");
        final String entry = stored(ScriptError.getVars1(), "st0");
        assertTrue(entry, entry.matches("<stat>\\d+\\|ev\\|x;\\d+\\|ev2\\|y;</stat>"));
        assertEquals("", Phone.value("full"));
        Phone.show("<form name='t'><v n='full'/><text n='go' run='5'>Go</text>"
                + "<do id='5' t='mai' p1='statcheck' url1='10' p2='st' p3='full'/></form>");
        Phone.fire("go");
        assertEquals("full", Phone.value("full"));
    }

    @Test
    public void mathWritesDecimals() throws Exception {
        // mat writes p2 with p3 decimals: 7 becomes 7.00, -12.345 is cut to -12.34 instead of
        // rounded, and the non-number x leaves b empty.
        run("<v n='a'/><v n='b'>x</v><v n='c'/><do id='1' t='mat' p1='a' p2='7' p3='2' next='2'/>"
                + "<do id='2' t='mat' p1='b' p2='x' p3='2' next='3'/><do id='3' t='mat' p1='c' p2='-12.345' p3='2'/>");
        assertEquals("7.00", Phone.value("a"));
        assertEquals("", Phone.value("b"));
        assertEquals("-12.34", Phone.value("c"));
    }

    @Test
    public void dataCommandsSelectWrapLoadAndFire() throws Exception {
        final long now = System.currentTimeMillis();
        // sel focuses b, so the later fire runs b's step fb and writes fired into a; multiwrap
        // follows p2 to step 7, where w2m adds variable c to the wrap that step 8 stores, and load
        // then sets c and gives e the value E.
        run("<text n='a'>A</text><text n='b' run='fb'>B</text><v n='n'/><v n='c'/><v n='d'/>"
                + "<do id='1' t='pie' p1='sel' url1='b' next='2'/><do id='2' t='pie' p1='now' url1='n' next='3'/>"
                + "<do id='3' t='pie' p1='cat' url1='x' url2='y' p2='c' next='4'/>"
                + "<do id='4' t='pie' p1='todate' url1='1234567890123' p2='d' p3='yyyy-MM-dd HH:mm:ss.SSS yy a hh kk' next='5'/>"
                + "<do id='5' t='pie' p1='fire' next='6'/><do id='6' t='pie' p1='multiwrap' p2='7' next='bad'/>"
                + "<do id='7' t='pie' p1='w2m' url1='c' next='8'/><do id='8' t='ca' p1='store' url1='mw' next='9'/>"
                + "<do id='9' t='pie' p1='load' url1='txt:&lt;data>&lt;v n=\"c\">loaded&lt;/v>&lt;text n=\"e\">E&lt;/text>&lt;/data>'/>"
                + "<do id='fb' t='pie' p1='cat' url1='fired' p2='a'/>");
        assertTrue(Long.parseLong(Phone.value("n")) >= now);
        // todate must match SimpleDateFormat with the same pattern in the US locale, including the
        // 12- and 24-hour fields and the AM/PM marker.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS yy a hh kk", Locale.US).format(new Date(1234567890123L)), Phone.value("d"));
        assertEquals("fired", Phone.value("a"));
        assertEquals("<data form='t'></data><v n=\"c\">xy</v>", stored(ScriptError.getVars1(), "mw"));
        assertEquals("loaded", Phone.value("c"));
        assertEquals("E", Phone.value("e"));
        run("<text n='a'>A</text><do id='1' t='pie' p1='fire' p2='a'/>");
        // Selecting a missing item and an unknown pie operation both fail.
        fails("<do id='1' t='pie' p1='sel' url1='nothing'/>");
        fails("<do id='1' t='pie' p1='jump'/>");
    }

    @Test
    public void valuesReadAndWriteVariablesItemsAndProperties() throws Exception {
        // A p2 starting with $ writes a property, and var1 p reads that property back; h2 is not a
        // form variable, so the copy lands in properties under h2.
        run("<v n='h'/><text n='t'>T</text><do id='1' t='pie' p1='cat' url1='hidden' p2='h' next='2'/>"
                + "<do id='2' t='pie' p1='cat' url1='shown' p2='t' next='3'/>"
                + "<do id='3' t='pie' p1='cat' url1='prop' p2='$p' next='4'/><do id='4' t='pie' p1='cat' var1='p' p2='h2'/>");
        assertEquals("hidden", Phone.value("h"));
        assertEquals("shown", Phone.value("t"));
        assertEquals("prop", ScriptError.properties.get("p"));
        assertEquals("prop", ScriptError.properties.get("h2"));
        run("<do id='1' t='pie' p1='cat' url1='' p2='$p'/>");
        assertEquals("", Phone.value("$p"));
    }
}
