/*
 * Acts as the script runtime's exception type and also as a general helper object, with the
 * integer code choosing how an instance behaves: it can wrap an error, serve as a command listener
 * (codes 1 to 3) or run as a task (codes 4, 7 and 8). dispatchCommand picks a static handler from
 * the node's "t" attribute. Each handler reads its action from "p1" and its operands through
 * urlParam, which takes a literal "urlN" attribute or the value of the variable named by "varN".
 * Variables resolve against the top view's variable table; names starting with "$", or names
 * missing from that table, resolve against the shared properties table. Text built by the data
 * commands collects in sendBuffer and is flushed into pendingBytes. The communication command then
 * posts it through fetchBytes and openConnection, which add cookie and screen headers and follow
 * redirects; initState must run before the stores are used, and initCalendar must run before
 * formatDate.
 */
package app.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Extends RuntimeException so script failures unwind through the command handlers. The same class
 * implements Runnable and CommandListener, so one object per code can be queued or attached to a
 * screen. A plain instance also supplies the fixed media, messaging and platform answers that
 * detectPlatform falls back on when the worker classes cannot be loaded.
 */
public class ScriptError extends RuntimeException implements Runnable, CommandListener {

	/**
	 * For errors this is a category: 2 wraps an I/O failure, 3 reports a bad command or parameter,
	 * 0 covers task failures and invalid sources, and 8 covers a refused connection. For helper
	 * instances it is the listener or task kind that commandAction and run branch on.
	 */
	private int code;
	private String message;
	/**
	 * Holds the wrapped Exception for error instances, or the listener or task argument for helper
	 * instances. getCause and getParams cast it, so each instance must be built with a code that
	 * matches its payload.
	 */
	private Object payload;

	public ScriptError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * The parameter message is reused to hold the cause's own message after the caller's text has
	 * gone into s. For example, "p4 not numeric" becomes "p4 not numeric. The cause was class
	 * java.lang.NumberFormatException", followed by ": " and the cause's message when it has one.
	 */
	public ScriptError(int code, String message, final Exception cause) {
		this.code = code;
		this.payload = cause;
		String s = message + ". The cause was " + cause.getClass();
		if ((message = cause.getMessage()) != null) s = s + ": " + message;
		this.message = s;
	}

	/**
	 * Works like the three-argument constructor but has no leading caller text, so the message
	 * starts with "The cause was".
	 */
	public ScriptError(int code, final Exception cause) {
		this.code = code;
		this.payload = cause;
		String s = "The cause was " + cause.getClass();
		String message = cause.getMessage();
		if (message != null) s = s + ": " + message;
		this.message = s;
	}

	/**
	 * Returns null for instances built from a code and a plain message, because payload is never
	 * set in that case.
	 */
	public final Exception getCause() {
		return (Exception) payload;
	}

	public final String getMessage() {
		return message;
	}

	/**
	 * Lets callers add context after construction; getMessage then returns the extended text.
	 */
	public final void appendMessage(final String s) {
		message += s;
	}

	public final int getCode() {
		return code;
	}

	/**
	 * detectPlatform uses this as the fallback worker. Its code stays 0, so both run and
	 * commandAction do nothing with it.
	 */
	ScriptError() {
	}

	/**
	 * Constructor used by the factory methods below; message stays null on these helper instances.
	 */
	ScriptError(final int code, final Object payload) {
		this.code = code;
		this.payload = payload;
	}

	/**
	 * Creates a code 1 listener; commandAction forwards each command, together with this array, to
	 * Main0.onCommand.
	 */
	static final CommandListener newCommandListener(final Object[] value) {
		return new ScriptError(1, value);
	}

	/**
	 * Creates a code 2 listener that forwards to Main0.onEditorCommand. navCommand's repl action
	 * passes null here, so the handler then receives a null array.
	 */
	static final CommandListener newEditorListener(final Object[] value) {
		return new ScriptError(2, value);
	}

	/**
	 * Creates a code 4 task; run hands the table to Main0.applyProperties.
	 */
	static final Runnable newPropertiesTask(final Hashtable patches) {
		return new ScriptError(4, patches);
	}

	static final Runnable newWaitTask(final Object[] child) {
		return new ScriptError(7, child);
	}

	/**
	 * Packs both arguments into a two-element array, which run unpacks as element [0], the target,
	 * and element [1], the command rows.
	 */
	static final Runnable newCommandTask(final Object[] target, final Object[][] command) {
		return new ScriptError(8, new Object[]{target, command});
	}

	// The payload is consumed once; failures are reported through Main0.
	public final void run() {
		try {
			final Object payload = this.payload;
			this.payload = null;
			if (code == 4) Main0.applyProperties((Hashtable) payload);
			else if (code == 5);
			else if (code == 7) Main0.waitForTask((Object[]) payload);
			else if (code == 8) Main0.runCommand((Object[]) ((Object[]) payload)[0], (Object[][]) ((Object[]) payload)[1]);
		} catch (final RuntimeException throwable) {
			// Any RuntimeException is rewrapped with code 0 and shown instead of escaping the
			// thread, including a ScriptError thrown by a handler. The original code then survives
			// only through getCause.
			Main0.showError(new ScriptError(0, throwable));
		}
	}

	/**
	 * Code 3 ignores which command fired and simply redisplays the current view. Codes without a
	 * branch ignore the event.
	 */
	public final void commandAction(final Command cmd, final Displayable d) {
		if (code == 1) Main0.onCommand((Object[]) payload, cmd, d);
		else if (code == 2) Main0.onEditorCommand((Object[]) payload, cmd, d);
		else if (code == 3) Main0.showView();
	}

	/**
	 * Fallback answer used when no media worker was loaded; mediaCommand stores this string in the
	 * output variable.
	 */
	String mmaRequest(final String url, final String contentType) {
		return "MMA support not detected";
	}

	String mmaStop() {
		return "MMA support not detected";
	}

	/**
	 * Because this string is non-empty, smsCommand's loop stops after its first attempt when this
	 * fallback is in use.
	 */
	String wmaRequest(final String number, final String text) {
		return "WMA support not detected";
	}

	/**
	 * Fallback used by telCommand for both the tel and req actions.
	 */
	String platformRequest(final String req) {
		return "Request not supported";
	}

	public final Object[] getParams() {
		return (Object[]) payload;
	}
	/**
	 * Request body made by flushSendBuffer. sendCommand consumes it once and resets it to null in
	 * its finally block, even when the send fails, so a later send never reposts it.
	 */
	static byte[] pendingBytes;

	/**
	 * Only instance[1] is consulted. Any "t" value starting with "ca" goes to the cache handler,
	 * all other values must match exactly, and an unrecognised type is silently ignored.
	 */
	public static final void dispatchCommand(final Object[][] instance) {
		String type = Main0.getAttribute(instance[1], "t");

		if (type.startsWith("ca")) cacheCommand(instance[1]);
		else if ("com".equals(type)) sendCommand(instance[1]);
		else if ("if".equals(type)) ifCommand(instance[1]);
		else if ("mai".equals(type)) navCommand(instance[1]);
		else if ("mat".equals(type)) mathCommand(instance[1]);
		else if ("pie".equals(type)) dataCommand(instance[1]);
		else if ("mma".equals(type)) mediaCommand(instance[1]);
		else if ("wma".equals(type)) smsCommand(instance[1]);
		else if ("m20".equals(type)) telCommand(instance[1]);
	}

	static final void cacheCommand(Object[] cmd) {
		// "ca2" selects the second store; every other "ca"-prefixed type uses the first store.
		Object[] vars = "ca2".equals(Main0.getAttribute(cmd, "t")) ? getVars2() : getVars1();
		dataOp(vars, cmd);
	}

	/**
	 * Store operations. copy reads operand 1 through readSource and writes the bytes under operand
	 * 2; store moves the collected sendBuffer text into a key as UTF-8; batch imports many entries
	 * at once; clear empties the whole store.
	 */
	static final void dataOp(final Object[] vars, final Object[] config) {
		final String action = Main0.getAttribute(config, "p1");
		if (action.equals("copy")) {
			final String source = urlParam(config, 1);
			final String dest = urlParam(config, 2);
			final byte[] value = Main0.readSource(source, true);
			Main0.setBytesValue(vars, dest, value);
		} else if (action.equals("store")) {
			// The buffer is created here if no data command has made it yet, and it is emptied in
			// finally so a failed write does not leave stale text for the next send.
			if (sendBuffer == null) sendBuffer = new StringBuffer();
			final StringBuffer data = sendBuffer;
			try {
				Main0.setBytesValue(vars, urlParam(config, 1), toUtf8Bytes(data.toString()));
			} finally {
				data.setLength(0);
			}
		} else if ("batch".equals(action)) {
			try {
				// Batch layout: a big-endian int count, then for each entry a key read with
				// readUTF, an int length and that many raw bytes. For example, count 1, key "a"
				// and length 2 produce a single 2-byte value stored under "a".
				final DataInputStream input = decodeStream(urlParam(config, 1));

				for (int count = input.readInt(), i = 0; i < count; i++) {
					final String key = input.readUTF();

					final int length = input.readInt();
					// On this in-memory stream available() is the number of bytes left, so the
					// check rejects negative lengths and lengths that run past the data before any
					// array is allocated.
					if (length < 0 || length > input.available()) {
						throw new IOException(new StringBuffer().append("Invalid length ").append(length).append(" for ").append(key).toString());
					}
					final byte[] value = new byte[length];
					// The length check above ensures read() never reaches the end of the stream
					// inside this loop.
					for (int c = 0; c < length; c++) value[c] = (byte) input.read();
					Main0.setBytesValue(vars, key, value);
					// Yields between entries, so a long import gives other threads a turn.
					Thread.yield();
				}
			} catch (IOException e) {
				// A truncated stream (EOFException from readInt or readUTF) and the invalid-length
				// error both surface as a code 2 ScriptError.
				throw new ScriptError(2, e);
			}
		} else if ("clear".equals(action)) {
			Main0.clearAll(vars);
		} else {
			throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());
		}
	}

	/**
	 * Holds the whole source in memory, so available() reports exactly the bytes remaining, which
	 * dataOp's length check depends on.
	 */
	static final DataInputStream decodeStream(final String name) throws IOException {
		final byte[] value = Main0.readSource(name, true);
		return new DataInputStream(new ByteArrayInputStream(value));
	}

	static final void sendCommand(final Object[] config) {
		Main0.waitTicks = 0;
		final String action = Main0.getAttribute(config, "p1");
		// Text collected by the data commands becomes the POST body. With an empty buffer,
		// pendingBytes keeps its value, and a null body makes fetchBytes send a plain GET.
		flushSendBuffer();
		final byte[] body = pendingBytes;
		try {
			// Operand 1 is the address. The optional operand 2 names a source that is pushed onto
			// the new view as well.
			if ("send".equals(action) || "rsend".equals(action)) {
				// The action "rsend" starts with 'r' and calls popView before the response
				// is loaded.
				sendRequest(body, urlParam(config, 1), hasParam(config, 2) ? urlParam(config, 2) : null, (action.charAt(0) == 'r'));
			} else {
				throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());
			}
		} catch (IOException e) {
			throw new ScriptError(2, e);
		} finally {
			pendingBytes = null;
		}
	}
	/**
	 * Shared collector for the XML built by dataCommand's wrap, wrapone, multiwrap and w2m
	 * actions, emptied by flushSendBuffer or the store action. It stays null until one of those
	 * creates it.
	 */
	private static StringBuffer sendBuffer;

	static final void flushSendBuffer() {
		StringBuffer buffer = sendBuffer;
		if (buffer != null && buffer.length() > 0) {
			pendingBytes = toUtf8Bytes(buffer.toString());
			buffer.setLength(0);
		}
	}

	// Encodes to UTF-8, combining a surrogate pair into one code point.
	static final byte[] toUtf8Bytes(final String text) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (int i = 0, len = text.length(); i < len; ++i) {
			int unicode = text.charAt(i);

			// A high surrogate is joined with the following char. For example, U+1F600 is stored
			// as D83D DE00: 0x3D*1024 + 0x200 + 0x10000 gives 0x1F600, which is written as the
			// four bytes F0 9F 98 80.
			if (unicode >= 0xd800 && unicode <= 0xdbff) {
				final int last = unicode;
				try {
					// If the high surrogate is the last char, charAt throws and the exception is
					// swallowed. unicode then keeps the surrogate value, which is written as three
					// bytes, and the loop ends because i has reached len.
					unicode = ((last - 0xd800) * 1024 + (text.charAt(++i) - 0xdc00)) + 0x10000;
				} catch (final IndexOutOfBoundsException dummy) {
				}
			}

			// The code point's range decides the byte count: below 0x80 one byte, below 0x800 two,
			// below 0x10000 three, otherwise four. For example, 'é' (0xE9) becomes C3 A9.
			if (unicode < 0x80) {
				out.write((byte) unicode);
			} else if (unicode < 0x800) {
				out.write((byte) (unicode >> 6 | 0xc0));
				out.write((byte) (unicode & 0x3f | 0x80));
			} else if (unicode < 0x10000) {
				out.write((byte) (unicode >> 12 | 0xe0));
				out.write((byte) (unicode >> 6 & 0x3f | 0x80));
				out.write((byte) (unicode & 0x3f | 0x80));
			} else {
				out.write((byte) (unicode >> 18 | 0xf0));
				out.write((byte) (unicode >> 12 & 0x3f | 0x80));
				out.write((byte) (unicode >> 6 & 0x3f | 0x80));
				out.write((byte) (unicode & 0x3f | 0x80));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Returns null when neither urlN nor varN is present, instead of throwing the way urlParam
	 * does.
	 */
	static final String optVar(final Object[] config, final int index) {
		return hasParam(config, index) ? urlParam(config, index) : null;
	}

	/**
	 * The fetch happens first, so a failed request neither pops nor pushes any view. After it
	 * succeeds, the response goes onto a new view, the optional destination source is pushed onto
	 * that same view, the action node is cleared and the screen is redrawn.
	 */
	static final void sendRequest(final byte[] body, final String url, final String destination, final boolean pop) throws IOException {
		final byte[] out = fetchBytes(url, body);
		if (pop) Main0.popView();
		Main0.pushBytes(out, Main0.newView());
		if (destination != null) Main0.pushBytes(Main0.readSource(destination, false), Main0.peekView());
		Main0.setText(Main0.getActionNode(Main0.peekView()[0]), "");
		Main0.showView();
	}

	/**
	 * Evaluates a condition and writes the chosen branch into the top view's action node text: the
	 * value of attribute p2 when the condition holds, p3 when it does not.
	 */
	static final void ifCommand(final Object[] config) {
		final String varA = urlParam(config, 1);
		final String varB = urlParam(config, 2);
		final String action = Main0.getAttribute(config, "p1");

		String target = null;

		if (action.equals("eq")) {
			target = varA.equals(varB) ? "p2" : "p3";
		} else if ("begins".equals(action)) {
			target = varA.startsWith(varB) ? "p2" : "p3";
		} else if ("contains".equals(action)) {
			// contains ignores case by upper-casing both sides; eq and begins compare
			// case-sensitively.
			target = varA.toUpperCase().indexOf(varB.toUpperCase()) != -1 ? "p2" : "p3";
		} else {
			final String value = Main0.getAttribute(config, "p4");
			int scale;
			try {
				// An absent p4 gives scale 0; a non-numeric p4 is a code 3 error.
				scale = value == null ? 0 : Integer.parseInt(value);
			} catch (final NumberFormatException ex) {
				throw new ScriptError(3, "p4 not numeric", ex);
			}

			// The remaining actions must be exactly three characters long. One starting with 'n'
			// compares numerically; any other compares strings lexicographically, so "5" against
			// "10" takes p3 because '5' sorts after '1'. Any other length leaves target null and
			// ends in the unknown-command error.
			if (action.length() == 3) {
				if (action.charAt(0) == 'n') {
					// When either operand is empty nothing is parsed: an empty varA takes p2, even
					// if varB is also empty, and otherwise p3 is taken.
					if (!"".equals(varA) && !"".equals(varB)) {
						try {
							final long limit = Main0.parseLongValue(Main0.makeArgs(varB, scale));
							target = Main0.parseLongValue(Main0.makeArgs(varA, scale)) < limit ? "p2" : "p3";
						} catch (final RuntimeException ex) {
							throw new ScriptError(3, "Invalid value", ex);
						}
					} else target = "".equals(varA) ? "p2" : "p3";
				} else {
					target = varA.compareTo(varB) < 0 ? "p2" : "p3";
				}
			}
		}

		if (target != null) Main0.setText(Main0.getActionNode(Main0.peekView()[0]), Main0.getAttribute(config, target)); else throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());
	}

	/**
	 * Navigation and housekeeping actions. exit, open, back, pop and repl manage the view stack;
	 * waitN sleeps; statcheck, statadd and statsend manage up to 20 numbered record slots in the
	 * first store.
	 */
	static final void navCommand(final Object[] config) {
		final String action = Main0.getAttribute(config, "p1");
		if (action.equals("exit")) {
			Main0.shutdownApp();
		} else if (action.equals("open")) {
			final String source = urlParam(config, 1);
			final String destination = optVar(config, 2);
			// An empty source makes open do nothing instead of raising an error.
			if ("".equals(source)) return;
			Main0.openForm(source);
			if (destination != null) Main0.pushBytes(Main0.readSource(destination, false), Main0.peekView());
			setFormText(config);
			Main0.showView();
		} else if (action.equals("back")) {
			// back always keeps at least one view: at a depth of 1 or less it returns without
			// popping.
			if (Main0.viewDepth() <= 1) return;
			Main0.popView();
			if (hasParam(config, 3)) setFormText(config);
			Main0.showView();
		} else if (action.equals("pop")) {
			// pop can empty the stack completely, unlike back, and it does not redraw the screen.
			if (Main0.viewDepth() <= 0) return;
			Main0.popView();
		} else if (action.equals("repl")) {
			final String source = urlParam(config, 1);
			final String destination = optVar(config, 2);
			// destination comes from optVar and may be null, which passes this check and only
			// skips the extra load below; only an empty string aborts.
			if ("".equals(source) || "".equals(destination)) return;
			if (Main0.viewDepth() > 0) {
				Main0.popView();
				// After the pop, the canvas gets a code 2 listener with a null payload, so
				// commands on it reach onEditorCommand with a null array.
				Main0.currentCanvas.setCommandListener(newEditorListener(null));
			}
			Main0.openForm(source);
			if (destination != null) Main0.pushBytes(Main0.readSource(destination, false), Main0.peekView());
			setFormText(config);
			Main0.showView();
		} else if ("bug".equals(action)) {

		} else if (action.startsWith("wait")) {
			// The number of seconds follows the word "wait": "wait3" sleeps 3000 ms, and a
			// non-numeric suffix makes parseLong throw NumberFormatException.
			sleepMillis(Long.parseLong(action.substring(4)) * 1000L);
		} else if ("statcheck".equals(action)) {
			// Does nothing if the output variable named by p3 is already non-empty. Otherwise it
			// subtracts the sizes of slots p2+0 to p2+19 from the quota in operand 1 and sets the
			// variable to "full" once the quota is used up; for example, a quota of 8000 with
			// slots of 4100 and 3900 bytes leaves 0, so "full" is set.
			final String outputVar = Main0.getAttribute(config, "p3");
			if (!"".equals(getValue(outputVar))) return;
			int total = Integer.parseInt(urlParam(config, 1));

			final Object[] vars1 = getVars1();
			for (int i = 0; i < 20; ++i) {
				final String key = new StringBuffer().append(Main0.getAttribute(config, "p2")).append(i).toString();
				if (Main0.hasKey(vars1, key)) total -= Main0.getValueSize(vars1, key);
			}

			if (total <= 0) setValue(outputVar, "full");
		} else if ("statadd".equals(action)) {
			final Object[] vars = getVars1();
			int i = 0;
			String key;
			// Picks the first slot from p2+0 to p2+19 that is missing or holds fewer than 4000
			// bytes. If all 20 are at or above that size, the loop ends with key on slot 19, and
			// the record is appended there anyway.
			do {
				key = new StringBuffer().append(Main0.getAttribute(config, "p2")).append(i).toString();
				if (!Main0.hasKey(vars, key) || Main0.getValueSize(vars, key) < 4000) break;
			} while (++i < 20);

			final Object[] entry;
			if (Main0.hasKey(vars, key)) {
				entry = Main0.parseMarkup(Main0.readValue(vars, key));
			} else {
				entry = Main0.newNode("stat");
			}

			final String delim = Main0.getAttribute(config, "p3");
			// Appends to the entry's existing text, so records pile up in one node: the time in
			// milliseconds, the delimiter, operand 1, the delimiter, operand 2, then the p4
			// attribute. With delimiter "|", operands a and b give "<millis>|a|b" followed by p4.
			Main0.setText(entry, new StringBuffer().append(Main0.getText(entry)).
					append(System.currentTimeMillis()).append(delim).append(urlParam(config, 1)).
					append(delim).append(urlParam(config, 2)).append(Main0.getAttribute(config, "p4")).
					toString());
			Main0.setBytesValue(vars, key, Main0.toMarkupBytes(entry));
		} else if ("statsend".equals(action)) {
			final Object[] vars = getVars1();
			// Walks the slots from 19 down to 0, posting each existing one to operand 1 and
			// deleting it only after the post succeeds. An I/O error stops the walk and keeps the
			// failed slot and all lower ones.
			for (int i = 19; i >= 0; --i) {
				final String key = new StringBuffer().append(Main0.getAttribute(config, "p2")).append(i).toString();
				if (!Main0.hasKey(vars, key)) continue;

				try {
					fetchBytes(urlParam(config, 1), Main0.readValue(vars, key));
				} catch (final IOException e) {
					throw new ScriptError(2, e);
				}
				Main0.removeKey(vars, key);
			}
		} else {
			throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());
		}
	}

	/**
	 * Sets the action node to operand 3, or to "" when operand 3 is absent.
	 */
	private static void setFormText(final Object[] config) {
		Main0.setText(Main0.getActionNode(Main0.peekView()[0]), hasParam(config, 3) ? urlParam(config, 3) : "");
	}

	/**
	 * An interrupt just ends the sleep early and is not reported to the caller.
	 */
	static final void sleepMillis(final long duration) {
		try {
			Thread.sleep(duration);
		} catch (final InterruptedException dummy) {

		}
	}

	/**
	 * Formats p2 with p3 decimal places (0 when p3 is absent) into the variable named by p1. A
	 * non-numeric p3 throws NumberFormatException.
	 */
	static final void mathCommand(final Object[] config) {
		final String input = Main0.getAttribute(config, "p2");
		int width = 0;

		if (Main0.hasAttribute(config, "p3")) width = Integer.parseInt(Main0.getAttribute(config, "p3"));
		setValue(Main0.getAttribute(config, "p1"), formatDecimal(input, width));
	}

	/**
	 * Treats the parsed long as a fixed-point number with scale implied decimal digits and inserts
	 * Main0.decimalSeparator. With '.' as the separator: 12345 with scale 2 gives "123.45", 5 with
	 * scale 3 gives "0.005", and -7 with scale 0 gives "-7".
	 */
	static final String formatDecimal(final String value, final int scale) {
		try {
			final long result = Main0.parseLongValue(Main0.makeArgs(value, scale));
			String work = String.valueOf(result);
			final StringBuffer buffer = new StringBuffer(20);
			if (work.charAt(0) == '-') {
				buffer.append('-');
				work = work.substring(1);
			}

			// When there are no more digits than the scale, a leading "0" and zero padding are
			// added; for example, 123 with scale 3 gives "0.123".
			if (work.length() - scale <= 0) {
				buffer.append('0').append(Main0.decimalSeparator);
				for (int len = scale - work.length(), i = 0; i < len; ++i) {
					buffer.append("0");
				}
				buffer.append(work);
			} else if (scale != 0) {
				buffer.append(work.substring(0, work.length() - scale)).append(Main0.decimalSeparator).append(work.substring(work.length() - scale));
			} else {
				buffer.append(work);
			}
			return buffer.toString();
		} catch (final RuntimeException ex) {
			return "";
		}
	}

	/**
	 * Data actions: they select or fire on view variables, build XML into sendBuffer, load sources
	 * onto the top view, and join strings, timestamps or dates into variables.
	 */
	static final void dataCommand(final Object[] config) {
		if (sendBuffer == null) sendBuffer = new StringBuffer();
		final StringBuffer buffer = sendBuffer;
		final String action = Main0.getAttribute(config, "p1");
		if ("sel".equals(action)) {
			final Object[] selection = getVariable(urlParam(config, 1));
			if (Main0.isAlwaysTrue(selection)) {
				Main0.setFocus(selection);
				Main0.updateBounds(selection);
			}
		}

		else if (action.equals("wrap")) {
			buffer.append("<data>");
			// Writes every variable of the top view as a <v n="name">value</v> element inside
			// <data>. The order follows Hashtable enumeration, which has no defined order.
			for (final Enumeration cursor = Main0.getVariables(Main0.peekView()[0]).keys(); cursor.hasMoreElements();) {
				wrapVariable((String) cursor.nextElement());
			}
			buffer.append("</data>");
		} else if (action.equals("now")) {
			setValue(urlParam(config, 1), String.valueOf(System.currentTimeMillis()));
		} else if (action.equals("multiwrap")) {
			// Writes an opening and a closing data element carrying the form name, with no
			// variables between them in this call, and stores p2 in the action node.
			buffer.append("<data form='").append(Main0.formName).append("'>");
			Main0.setText(Main0.getActionNode(Main0.peekView()[0]), Main0.getAttribute(config, "p2"));
			buffer.append("</data>");
		} else if (action.equals("w2m")) {
			// Appends a single <v> element without any surrounding <data>, leaving the wrapping to
			// other calls.
			wrapVariable(urlParam(config, 1));
		} else if (action.equals("wrapone")) {
			buffer.append("<data>");
			wrapVariable(urlParam(config, 1));
			buffer.append("</data>");
		} else if (action.equals("load")) {
			final String value = urlParam(config, 1);
			if (value.equals("")) return;
			Main0.pushBytes(Main0.readSource(value, false), Main0.peekView());
		} else if (action.equals("cat")) {
			final String value = urlParam(config, 1);
			// Joins operand 1 with the optional operand 2 and stores the result in the variable
			// named by p2; for example, "ab" and "cd" give "abcd".
			final String merge = hasParam(config, 2) ? new StringBuffer().append(value).append(urlParam(config, 2)).toString() : value;
			setValue(Main0.getAttribute(config, "p2"), merge);
		} else if (action.equals("todate")) {
			// Turns the millisecond value in operand 1 into text using the p3 pattern and stores
			// it in the variable named by p2.
			final String value = formatDate(urlParam(config, 1), Main0.getAttribute(config, "p3"));
			setValue(Main0.getAttribute(config, "p2"), value);
		} else if (action.equals("fire")) {
			// With p2, the named variable receives a FIRE key with key code -1. Without it, the
			// current form's view receives the canvas's real key code for FIRE.
			if (Main0.hasAttribute(config, "p2")) {
				final Object[] selection = getVariable(Main0.getAttribute(config, "p2"));
				if (Main0.isAlwaysTrue(selection)) Main0.dispatchKey(selection, -1, Canvas.FIRE);
			} else Main0.dispatchKey(Main0.getView(Main0.currentForm), Main0.currentCanvas.getKeyCode(Canvas.FIRE), Canvas.FIRE);
		} else {
			throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());
		}
	}

	/**
	 * Relies on sendBuffer already existing; dataCommand creates it before any of its callers run.
	 */
	private static void wrapVariable(final String name) {
		sendBuffer.append("<v n=\"").append(name).append("\">");
		escapeXml(sendBuffer, getValue(name)).append("</v>");
	}

	/**
	 * Replaces ", &, ' and < with entities and copies all other chars unchanged; for example,
	 * a<b&c becomes a&lt;b&amp;c. It returns out so calls can be chained.
	 */
	static final StringBuffer escapeXml(final StringBuffer out, final String str) {
		for (int i = 0; i < str.length(); ++i) {
			final char c;

			switch (c = str.charAt(i)) {
				case '"': out.append("&quot;");
					break;
				case '&': out.append("&amp;");
					break;
				case '\'': out.append("&apos;");
					break;
				case '<': out.append("&lt;");
					break;

				default:
					out.append(c);
					break;
			}
		}

		return out;
	}
	/**
	 * Sent as the Screen header, in the form width*height*colours followed by c or nc, for example
	 * 176*208*65536c.
	 */
	static String screenInfo;
	/**
	 * Handle for the "pers" store, set by loadPersistent and null after clearPersistent;
	 * readStored checks it before vars2.
	 */
	static Object[] vars1;
	/**
	 * The last JSESSIONID=... pair seen in a Set-Cookie header, sent back on every later request;
	 * it stays null until a server sets one.
	 */
	static String cookie;
	/**
	 * Handle for the "pers2" store, used when the "ca2" type is given or when a name is missing
	 * from vars1.
	 */
	static Object[] vars2;
	/**
	 * Global string variables. "$" names and names not found in the view resolve here, "base" is
	 * prefixed to relative URLs, and "midc-headers" lists extra request headers. Storing an empty
	 * value removes the key, so a missing key and an empty string read the same.
	 */
	static Hashtable properties = new Hashtable();

	static final void initState() {
		loadPersistent();
		captureScreenInfo();
	}

	/**
	 * Closes both stores and nulls their fields, so a later loadPersistent opens them again.
	 */
	static final void resetSession() {
		clearPersistent();
	}

	/**
	 * Source type 0 reads the stores (null if neither holds the name), type 2 reads a bundled
	 * resource (null if it is absent), and type 3 fetches from the network. I/O failures become
	 * code 2 errors.
	 */
	static final byte[] fetchSource(final int type, final String name) {
		try {
			// Type 1 is the text itself; only unknown types throw.
			switch (type) {
				case 0:
					return readStored(name);
				case 1:
					return toUtf8Bytes(name);
				case 2:
					return readResource(name);
				case 3:
					return fetchBytes(name);
				default:
					throw new ScriptError(0, new StringBuffer().append("Invalid source ").append(type).toString());
			}
		} catch (final IOException e) {
			throw new ScriptError(2, e);
		}
	}

	static final void loadPersistent() {
		// Opens only the stores that are not already open, so repeated calls do not reopen them.
		if (getVars1() == null) setVars1(Main0.openStore("pers"));
		if (getVars2() == null) setVars2(Main0.openStore("pers2"));
	}

	static final void clearPersistent() {
		final Object[] vars1 = getVars1();
		final Object[] vars2 = getVars2();

		if (vars1 != null) {
			Main0.closeStore(vars1);
			setVars1(null);
		}

		if (vars2 != null) {
			Main0.closeStore(vars2);
			setVars2(null);
		}
	}

	/**
	 * When both stores hold the name, the first store wins; when neither does, the result is null.
	 */
	static final byte[] readStored(final String name) throws IOException {
		Object[] vars = getVars1();
		if (vars != null && Main0.hasKey(vars, name)) {
			return Main0.readValue(vars, name);
		} else {
			vars = getVars2();
			if (vars != null && Main0.hasKey(vars, name)) {
				return Main0.readValue(vars, name);
			} else {
				return null;
			}
		}
	}

	static final Object[] getVars1() {
		return vars1;
	}

	static final void setVars1(final Object[] value) {
		vars1 = value;
	}

	static final Object[] getVars2() {
		return vars2;
	}

	static final void setVars2(final Object[] value) {
		vars2 = value;
	}

	static final byte[] readResource(final String name) throws IOException {
		InputStream input;
		// The name is resolved through getResourceAsStream on the String class; a missing resource
		// yields null instead of an error.
		if ((input = name.getClass().getResourceAsStream(name)) == null) return null;
		try {
			return Main0.readAllWithProgress(input, 1024, null);
		} finally {
			Main0.closeQuietly(input);
		}
	}

	static final void captureScreenInfo() {
		final Canvas canvas = Main0.getCanvas();
		final Display display = Display.getDisplay(Main0.getMidlet());
		// Built from the canvas size and the display's colour count, for example a 176 by 208
		// colour screen with 65536 colours gives "176*208*65536c".
		screenInfo = new StringBuffer().append(canvas.getWidth()).append("*").append(canvas.getHeight()).
		append("*").append(display.numColors()).append(display.isColor() ? "c" : "nc").toString();
	}

	static final String resolveUrl(String name) {
		if (properties.containsKey("base") && !name.startsWith("http://")) {
			name = new StringBuffer().append(properties.get("base")).append(name).toString();
		}
		return name;
	}

	static final byte[] fetchBytes(final String name) throws IOException {
		return fetchBytes(name, null);
	}

	static final byte[] fetchBytes(final String name, final byte[] data) throws IOException {
		return fetchWithBody(name, data, null);
	}

	/**
	 * When waiter is non-null, it is notified once the body is written and is passed on to
	 * readAllWithProgress. The stream and the connection are closed in finally whatever the
	 * outcome.
	 */
	static final byte[] fetchWithBody(String name, final byte[] data, final Object waiter) throws IOException {
		HttpConnection connection = null;
		DataInputStream input = null;
		try {
			connection = openConnection(data, resolveUrl(name), waiter);
			input = connection.openDataInputStream();

			final int len;
			// A positive Content-Length is passed on as the expected size; an unknown length (-1)
			// or 0 falls back to 1024.
			if ((len = (int) connection.getLength()) > 0) {
				return Main0.readAllWithProgress(input, len, waiter);
			} else {
				return Main0.readAllWithProgress(input, 1024, waiter);
			}
		} finally {
			Main0.closeQuietly(input);
			Main0.closeConnection(connection);
		}
	}

	// Follows 302 redirects until a 200 response arrives.
	static final HttpConnection openConnection(final byte[] body, String name, final Object waiter) throws IOException {
		// Each pass opens the current URL, sends the headers and the optional body, and reads
		// cookies from every response, redirects included.
		for (;;) {
			HttpConnection connection;
			try {
				// A SecurityException from Connector.open becomes a code 8 ScriptError, so callers
				// can tell it apart from I/O failures (code 2).
				connection = (HttpConnection) Connector.open(name);
			} catch (final SecurityException cause) {
				throw new ScriptError(8, cause);
			}

			// A failed request closes its connection before the error goes on.
			try {
				applyHeaders(connection);
				if (body != null) postBody(connection, body, waiter);
				int responseCode = connection.getResponseCode();
				readCookies(connection);
				switch (responseCode) {
					case 200: return connection;

					// The Location value replaces name without going through resolveUrl; the old
					// connection is closed below before the next pass.
					case 302: name = connection.getHeaderField("Location"); break;

					default:
						// Every other status, including other 3xx codes, becomes an IOException
						// such as "HTTP 404 - " followed by the URL.
						throw new IOException(new StringBuffer().append("HTTP ").append(responseCode).append(" - ").append(name).toString());
				}
			} catch (final IOException failure) {
				Main0.closeConnection(connection);
				throw failure;
			}

			// Reached only after a 302; the redirected URL is opened on the next pass.
			Main0.closeConnection(connection);
		}
	}

	/**
	 * midc-headers holds a list of property names; each named property's value is sent under that
	 * name, and setHeader skips names that have no value.
	 */
	static final void applyHeaders(final HttpConnection connection) throws IOException {
		setHeader(connection, "Cookie", cookie);
		setHeader(connection, "Screen", screenInfo);

		if (properties.containsKey("midc-headers")) {
			final Vector headers = Main0.splitToVector((String) properties.get("midc-headers"));

			for (int i = 0, size = headers.size(); i < size; ++i) {
				setHeader(connection, (String) headers.elementAt(i), (String) properties.get(headers.elementAt(i)));
			}
		}
	}

	static final void setHeader(final HttpConnection connection, final String key, final String value) throws IOException {
		if (value != null) connection.setRequestProperty(key, value);
	}

	/**
	 * The stream is closed before waiter is notified, and out is then set to null so finally does
	 * not close it again. If write or close fails, finally makes one quiet close attempt and the
	 * IOException propagates.
	 */
	static final void postBody(final HttpConnection connection, final byte[] body, final Object waiter) throws IOException {
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Length", String.valueOf(body.length));
		OutputStream out = connection.openOutputStream();

		try {
			out.write(body);
			out.close();
			out = null;
			if (waiter != null) {
				synchronized (waiter) {
					waiter.notifyAll();
				}
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final IOException throwable) {
				}
			}
		}
	}

	/**
	 * Scans headers by index until getHeaderFieldKey returns null, lower-casing each key so
	 * Set-Cookie matches in any case. Each ';'-separated segment is checked, and the last one
	 * starting with JSESSIONID= becomes the cookie; for example, "JSESSIONID=abc; Path=/" stores
	 * "JSESSIONID=abc".
	 */
	static final void readCookies(final HttpConnection connection) throws IOException {
		for (int i = 0; ; ++i) {
			final String key;
			if ((key = connection.getHeaderFieldKey(i)) == null) break;
			final String name = key.toLowerCase();

			if (name.equals("set-cookie")) {
				for (String value = connection.getHeaderField(i); value != null;) {
					final String[] pair = splitPair(value, ';');
					value = pair[1];

					if (pair[0].startsWith("JSESSIONID=")) {
						cookie = pair[0];
					}
				}
			}
		}
	}

	/**
	 * Splits at the first sep and trims both parts; for example, "a=1; b=2" gives "a=1" and "b=2".
	 * Without sep, parts[1] stays null, which ends readCookies' inner loop.
	 */
	static final String[] splitPair(final String text, final char sep) {
		final String[] parts = new String[2];
		final int index;
		if ((index = text.indexOf(sep)) != -1) {
			parts[0] = text.substring(0, index).trim();
			parts[1] = text.substring(index + 1).trim();
		} else {
			parts[0] = text.trim();
		}
		return parts;
	}

	/**
	 * For index 1 this looks at url1 first and then var1.
	 */
	static final String urlParam(final Object[] config, final int index) {
		return resolveParam(config, new StringBuffer().append("url").append(index).toString(), new StringBuffer().append("var").append(index).toString());
	}

	/**
	 * A literal attribute wins over a variable reference. Having neither is a code 3 error such as
	 * "url2/var2 required".
	 */
	static final String resolveParam(final Object[] config, final String literalKey, final String varKey) {
		String url;
		if ((url = Main0.getAttribute(config, literalKey)) != null) {
			return url;
		} else if ((url = Main0.getAttribute(config, varKey)) != null) {
			return getValue(url);
		} else {
			throw new ScriptError(3, new StringBuffer().append(literalKey).append("/").append(varKey).append(" required").toString());
		}
	}

	static final boolean hasParam(final Object[] config, final int index) {
		return Main0.getAttribute(config, new StringBuffer().append("url").append(index).toString()) != null ||
				Main0.getAttribute(config, new StringBuffer().append("var").append(index).toString()) != null;
	}

	/**
	 * Looks only in the top view's variable table; a missing name is a code 3 error.
	 */
	static final Object[] getVariable(final String name) {
		Object[] value;
		if ((value = (Object[]) Main0.getVariables(Main0.peekView()[0]).get(name)) == null) {
			throw new ScriptError(3, new StringBuffer().append("Variable ").append(name).append(" not found").toString());
		}
		return value;
	}

	/**
	 * Plain names try the view variable first and then fall back to properties; "$name" skips the
	 * view and reads property name directly. A name found nowhere yields "" rather than an error.
	 */
	static final String getValue(String name) {
		if (name == null) throw new ScriptError(3, "Variable not specified");
		if (!name.startsWith("$")) {
			if (hasVariable(name)) return Main0.getText(getVariable(name));

		} else name = name.substring(1);
		if (properties.containsKey(name))
			return (String) properties.get(name);
		else
			return "";
	}

	/**
	 * A plain name that exists in the view updates that node's text, and calls updateBounds when
	 * the node has a parent. Otherwise, or for a "$name", the value goes into properties, where ""
	 * deletes the key.
	 */
	static final void setValue(String name, final String value) {
		if (name == null) throw new ScriptError(3, "Variable not specified");
		if (value == null) throw new NullPointerException("value null");
		if (!name.startsWith("$")) {
			if (hasVariable(name)) {
				final Object[] node = getVariable(name);
				Main0.setText(node, value);
				if (Main0.getParent(node) != null) Main0.updateBounds(node);
				return;
			}
		} else name = name.substring(1);

		if (value.length() == 0) properties.remove(name); else properties.put(name, value);
	}

	static final boolean hasVariable(final String name) {
		return Main0.getVariables(Main0.peekView()[0]).containsKey(name);
	}
	/**
	 * Shared by every formatDate call and null until initCalendar runs.
	 */
	static Calendar calendar;

	/**
	 * A non-numeric posix value counts as 0 milliseconds. In the pattern, runs of H/k, h/K, m, s,
	 * S, d, M and y become fields zero-padded to at least the run length, a becomes AM or PM, and
	 * every other char is copied as is.
	 */
	static final String formatDate(final String posix, final String pattern) {
		long time;
		try {
			time = Long.parseLong(posix);
		} catch (final NumberFormatException ne) {
			time = 0L;
		}

		calendar.setTime(new Date(time));
		final StringBuffer buffer = new StringBuffer(pattern.length() + 5);
		for (int end = pattern.length(), index = 0; index < end; ++index) {
			final char c;
			int field;

			switch (c = pattern.charAt(index)) {
				case 'k':
				case 'H': field = Calendar.HOUR_OF_DAY; break;
				case 'h':
				case 'K': field = Calendar.HOUR; break;
				case 'm': field = Calendar.MINUTE; break;
				case 's': field = Calendar.SECOND; break;
				case 'S': field = Calendar.MILLISECOND; break;
				case 'd': field = Calendar.DAY_OF_MONTH; break;
				case 'M': field = Calendar.MONTH; break;
				case 'y': field = Calendar.YEAR; break;
				case 'a': buffer.append(calendar.get(Calendar.HOUR_OF_DAY) < 12 ? "AM" : "PM"); continue;
				default: buffer.append(c); continue;
			}

			// A whole run is consumed in one step, because index skips len-1 extra chars; for
			// example, "HH:mm" at 9:05 gives "09:05".
			int len = countRun(pattern, c, index);
			int value = calendar.get(field);
			// Only "yy" keeps the last two digits; other runs of y print the full year. h counts
			// hours 1-12 and k 1-24, so hour 0 prints as 12 or 24. M adds one because Calendar
			// counts months from zero, so March with "MM" prints "03".
			if (c == 'y' && len == 2) {
				value %= 100;
			} else if ((c == 'h' || c == 'k') && value == 0) {
				value = c == 'h' ? 12 : 24;
			} else if (c == 'M') {
				++value;
			}

			String number = String.valueOf(value);
			final int pad = len - number.length();
			for (int i = 0; i < pad; ++i) buffer.append('0');
			buffer.append(number); index += len - 1;
		}

		return buffer.toString();
	}

	/**
	 * Counts how many times ch repeats starting at start; from formatDate the result is at least
	 * 1, because the char at start already matches.
	 */
	static final int countRun(final String text, final char ch, final int start) {
		int count = 0;
		for (int end = text.length(), i = start; i < end && text.charAt(i) == ch; ++i, ++count);
		return count;
	}

	static final void initCalendar() {
		calendar = Calendar.getInstance();
	}
	/**
	 * Set by detectPlatform, either to a loaded worker or to a plain instance that answers with
	 * fixed "not detected" or "not supported" strings. These fields are null until detectPlatform
	 * runs.
	 */
	static ScriptError mmaWorker;
	static ScriptError wmaWorker;
	private static ScriptError m20Worker;

	static final void detectPlatform() {
		final String platform;
		// Matching platform strings skip detection and get the plain fallback for all three
		// workers.
		if ((platform = System.getProperty("microedition.platform")) != null && ("Nokia7210/pi3.34".equals(platform) || platform.startsWith("Nokia6610"))) {
			mmaWorker = wmaWorker = m20Worker = new ScriptError();
			return;
		}
		try {
			// Each API is probed with Class.forName before its worker is loaded. A missing API, a
			// missing worker class, a failed instantiation or a failed cast leaves that worker on
			// the fallback.
			Class.forName("javax.microedition.lcdui.game.GameCanvas");
			m20Worker = (ScriptError) Class.forName("app.client.M20Worker").newInstance();
		} catch (final Exception ex) {
			m20Worker = new ScriptError();
		}
		try {
			Class.forName("javax.wireless.messaging.Message");
			wmaWorker = (ScriptError) Class.forName("app.client.WmaWorker").newInstance();
		} catch (final Exception ex) {
			wmaWorker = new ScriptError();
		}
		try {
			Class.forName("javax.microedition.media.Manager");
			mmaWorker = (ScriptError) Class.forName("app.client.MmaWorker").newInstance();
		} catch (final Exception ex) {
			mmaWorker = new ScriptError();
		}
	}

	static final void mediaCommand(final Object[] config) {
		final String action = Main0.getAttribute(config, "p1");
		final String outputVar = Main0.getAttribute(config, "p2");
		if ("start".equals(action)) {
			final String url = urlParam(config, 1);
			// Without operand 2, the content type is guessed from the URL's extension by mimeType.
			final String type = hasParam(config, 2) ? urlParam(config, 2) : mimeType(url);

			setValue(outputVar, mmaWorker.mmaRequest(url, type));
		} else if ("stop".equals(action)) {
			setValue(outputVar, mmaWorker.mmaStop());
		} else throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());
	}

	/**
	 * Takes the text after the last '.' before any '?', as long as no '/' follows that dot. For
	 * example, "song.MID?x=1" gives "mid" and so audio/midi, while "dir.v2/file" gives no
	 * extension and an empty type.
	 */
	private static String mimeType(final String filename) {
		String type;
		int limit = filename.indexOf('?');
		if (limit == -1) limit = filename.length();
		int index;
		if ((index = filename.lastIndexOf('.', limit)) != -1 && filename.indexOf('/', index) == -1) {
			type = filename.substring(index + 1, limit).toLowerCase();
		} else type = "";

		if (type.equals("mpg") || type.equals("avi")) return "video/mpeg";
		if (type.startsWith("3gp")) return "video/3gpp";
		if (type.equals("mid") || type.equals("kar")) return "audio/midi";
		if (type.equals("wav")) return "audio/x-wav";
		if (type.equals("jts")) return "audio/x-tone-seq";
		if (type.equals("txt")) return "audio/x-txt";
		if (type.equals("amr")) return "audio/amr";
		if (type.equals("awb")) return "audio/amr-wb";
		if (type.equals("gif")) return "image/gif";
		return "";
	}

	/**
	 * Makes up to the operand 3 number of attempts (default 1; a non-numeric value is ignored) and
	 * stops at the first attempt that leaves a non-empty result in the p2 variable. smsm appends "
	 * i/n" to the text, for example " 2/3".
	 */
	static final void smsCommand(final Object[] config) {
		final String action = Main0.getAttribute(config, "p1");

		if (!("sms".equals(action) || "smsm".equals(action))) throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());

		final String number = urlParam(config, 1);
		final String message = urlParam(config, 2);
		int iterations = 1;

		if (hasParam(config, 3)) {
			try {
				iterations = Integer.parseInt(urlParam(config, 3));
			} catch (final NumberFormatException ex) {
			}
		}

		for (int i = 0; i < iterations; ++i) {
			if ("smsm".equals(action)) {
				setValue(Main0.getAttribute(config, "p2"), wmaWorker.wmaRequest(number, new StringBuffer().append(message).
						append(" ").append(i + 1).append("/").append(iterations).toString()));
			} else setValue(Main0.getAttribute(config, "p2"), wmaWorker.wmaRequest(number, message));
			if (!"".equals(getValue(Main0.getAttribute(config, "p2")))) break;
		}
	}

	/**
	 * tel puts "tel:" in front of the value, while req passes it through unchanged; both store the
	 * worker's answer in the variable named by p2.
	 */
	static final void telCommand(final Object[] config) {
		final String action = Main0.getAttribute(config, "p1");
		final String value = urlParam(config, 1);
		final String outputVar = Main0.getAttribute(config, "p2");

		if ("tel".equals(action)) {
			setValue(outputVar, m20Worker.platformRequest(new StringBuffer().append("tel:").append(value).toString()));
		} else if ("req".equals(action)) {
			setValue(outputVar, m20Worker.platformRequest(value));
		} else throw new ScriptError(3, new StringBuffer().append("Unknown command ").append(action).toString());
	}
}
