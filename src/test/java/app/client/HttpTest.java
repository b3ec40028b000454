/*
 * Exercises the client's HTTP steps against the local server that Phone.start launches, with an
 * /echo context that records each request's X-Id header, cookie and body. Login forms post through
 * com steps to moved.xml, which holds a Location line naming login.xml, and the tests end on the
 * answer form that login.xml defines. Failure cases check that each failed request shows the error
 * screen and leaves the form usable.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** com send/rsend, the session cookie and headers, statsend and HTTP errors, against the stand-in server. */
public class HttpTest {

    /** What /echo received: the X-Id header, the cookie and the body of each request. */
    static final Vector received = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // midc-headers names X-Id, so the client sends the JAD value 42 as that header, which
        // /echo records.
        Phone.start("midc-headers: X-Id\nX-Id: 42\n", new String[0]);
        Phone.server.createContext("/echo", new HttpHandler() {
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                received.addElement(exchange.getRequestHeaders().getFirst("X-Id") + " " + exchange.getRequestHeaders().getFirst("Cookie")
                        + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                exchange.sendResponseHeaders(200, 7);
                exchange.getResponseBody().write("<data/>".getBytes());
                exchange.close();
            }
        });
        Phone.serve("login.xml", "<form name='answer'><text n='hello'>Hello {user}</text><v n='cookie'>{Cookie}</v>"
                + "<v n='screen'>{Screen}</v><do id='soft1' t='mai' p1='back'/></form>");
        Phone.serve("moved.xml", "Location: " + Phone.base + "login.xml");
    }

    private static void login(final String action, final String user) throws Exception {
        // Step 1 wraps the form values and step 2 sends them with the chosen com action; url2 adds
        // inline data whose v element becomes the variable extra on the answer form.
        Phone.show("<form name='login'><input n='user' label='User'>" + user + "</input><text n='go' run='1'>Go</text>"
                + "<do id='1' t='pie' p1='wrap' next='2'/><do id='2' t='com' p1='" + action + "' url1='moved.xml'"
                + " url2='txt:&lt;data>&lt;v n=\"extra\">x&lt;/v>&lt;/data>'/></form>");
        Phone.fire("go");
    }

    @Test
    public void sendPostsTheFormAndShowsTheAnswerWithTheSessionCookie() throws Exception {
        final int depth = Main0.viewDepth();
        login("send", "bob & co");
        assertEquals("answer", Main0.formName);
        assertEquals("Hello bob & co", Phone.value("hello"));
        assertEquals("x", Phone.value("extra"));
        // send leaves two more views than before login, one for the login form and one for the
        // answer; rsend below ends with only one more, since it replaces the login view.
        assertEquals(depth + 2, Main0.viewDepth());
        final String cookie = Phone.value("cookie");
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
        assertEquals(Main0.getCanvas().getWidth() + "*" + Main0.getCanvas().getHeight() + "*65536c", Phone.value("screen"));
        // Key -6 runs soft1, which goes back to the login form; logging in again must reuse the
        // same JSESSIONID cookie.
        Phone.key(-6);
        assertEquals("login", Main0.formName);
        login("send", "ann");
        assertEquals(cookie, Phone.value("cookie"));
    }

    @Test
    public void rsendReplacesTheSendingView() throws Exception {
        final int depth = Main0.viewDepth();
        login("rsend", "eve");
        assertEquals("Hello eve", Phone.value("hello"));
        assertEquals(depth + 1, Main0.viewDepth());
    }

    @Test
    public void statsendPostsEachEntryAndRemovesIt() throws Exception {
        Phone.show("<form name='s'><text n='go' run='1'>Go</text><do id='1' t='mai' p1='statadd' p2='ss' p3='|' url1='a' url2='b' p4=';' next='2'/>"
                + "<do id='2' t='mai' p1='statsend' p2='ss' url1='echo' next='3'/><do id='3' t='ca' p1='copy' url1='echo' url2='e'/></form>");
        // Cleared so the count below covers only this run: one POST for the single stat entry and
        // one request from the copy step that reads echo.
        received.removeAllElements();
        Phone.fire("go");
        assertFalse(Main0.hasKey(ScriptError.getVars1(), "ss0"));
        assertEquals(2, received.size());
        // The posted body is the stat entry: a time, then a and b joined by the p3 separator,
        // ended by p4.
        assertTrue((String) received.elementAt(0), ((String) received.elementAt(0)).matches("42 JSESSIONID=\\d+ <stat>\\d+\\|a\\|b;</stat>"));
        assertEquals("<data/>", new String(Main0.readValue(ScriptError.getVars1(), "e"), "UTF-8"));
    }

    @Test
    public void missingPageAndRefusedConnectionShowTheErrorScreen() throws Exception {
        // A server answering 500 with a body, which sees whether the client closes the connection.
        final ServerSocket failing = new ServerSocket(0);
        final boolean[] closed = new boolean[1];
        new Thread() {
            public void run() {
                try {
                    final Socket socket = failing.accept();
                    socket.getOutputStream().write("HTTP/1.1 500 Oops\r\nContent-Length: 4\r\n\r\nOops".getBytes());
                    // The read loop reaches end of stream only when the client closes the
                    // connection; the 3000 ms timeout throws instead and leaves closed false, so
                    // the final wait fails.
                    socket.setSoTimeout(3000);
                    while (socket.getInputStream().read() != -1);
                    closed[0] = true;
                } catch (final Exception e) {
                }
            }
        }.start();
        // The three URLs cover a missing page, a refused connection and the 500 answer above; each
        // time Back from the error screen must leave a form whose other steps still run.
        for (final String url : new String[] {"nothing.xml", "http://localhost:1/x", "http://localhost:" + failing.getLocalPort() + "/x"}) {
            Phone.show("<form name='e'><text n='r'>-</text><text n='go' run='1'>Go</text><text n='ok' run='2'>OK</text>"
                    + "<do id='1' t='com' p1='send' url1='" + url + "'/><do id='2' t='pie' p1='cat' url1='usable' p2='r'/></form>");
            Phone.fire("go");
            Phone.backFromError();
            Phone.fire("ok");
            assertEquals("usable", Phone.value("r"));
        }
        Phone.until("the failed connection closed", new Phone.Check() { public boolean ok() { return closed[0]; } });
    }
}
