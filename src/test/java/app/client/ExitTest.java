package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/** mai exit ends the MIDlet; the stores survive until it starts again. */
public class ExitTest {

    @Test
    public void exitEndsTheMidletAndStoresSurviveARestart() throws Exception {
        // File record stores under a new home, so that a second start finds them.
        final File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        final String[] fileStores = {"--rms", "file"};
        Phone.start("", fileStores);
        Phone.show("<form name='t'><text n='go' run='1'>Go</text><do id='1' t='ca' p1='copy' url1='txt:kept' url2='k' next='2'/>"
                + "<do id='2' t='ca2' p1='copy' url1='txt:kept2' url2='k' next='3'/><do id='3' t='mai' p1='exit'/></form>");
        Phone.fire("go");
        assertNull(Main0.midlet);
        assertEquals(0, Main0.viewDepth());
        Phone.start("", fileStores);
        assertEquals("kept", new String(Main0.readValue(ScriptError.getVars1(), "k"), "UTF-8"));
        assertEquals("kept2", new String(Main0.readValue(ScriptError.getVars2(), "k"), "UTF-8"));
    }
}
