/*
 * Starts the MIDlet on the device description passed to MicroEmulator and checks that its own
 * canvas class is used, that its soft-key menu runs the chosen command, and that media, SMS and
 * telephone steps report the services as missing.
 */
package app.client;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Nokia phone: its own soft-key bar and Options menu, and no phone services. */
public class NokiaTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("", new String[] {"--device", "org/microemu/device/default/nokia6610.xml"});
    }

    @Test
    public void optionsMenuSelectsAndCancels() throws Exception {
        assertEquals("app.client.NokiaUiCanvas", Main0.getCanvas().getClass().getName());
        Phone.show("<form name='f'><text n='r'>-</text><cmd label='A' run='a'/><cmd label='B' run='b'/><cmd label='C' run='c'/>"
                + "<do id='a' t='pie' p1='cat' url1='a' p2='r'/><do id='b' t='pie' p1='cat' url1='b' p2='r'/>"
                + "<do id='c' t='pie' p1='cat' url1='c' p2='r'/></form>");
        // The first key sequence ends by running command B, so r reads b; the second sequence,
        // which includes -7, runs no command and leaves b in place.
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-1);
        Phone.key(-5);
        assertEquals("b", Phone.value("r"));
        Phone.key(-6);
        Phone.key(-7);
        Phone.key(-5);
        assertEquals("b", Phone.value("r"));
    }

    @Test
    public void phoneServicesAreNotDetected() throws Exception {
        Phone.show("<form name='f'><v n='m'/><v n='w'/><v n='t'/><text n='go' run='1'>Go</text>"
                + "<do id='1' t='mma' p1='stop' p2='m' next='2'/><do id='2' t='wma' p1='sms' url1='1' url2='x' p2='w' next='3'/>"
                + "<do id='3' t='m20' p1='tel' url1='1' p2='t'/></form>");
        // Each step writes its failure message into its own variable and the chain goes on, so all
        // three variables are filled by one fire.
        Phone.fire("go");
        assertEquals("MMA support not detected", Phone.value("m"));
        assertEquals("WMA support not detected", Phone.value("w"));
        assertEquals("Request not supported", Phone.value("t"));
    }
}
