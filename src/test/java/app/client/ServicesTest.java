/*
 * Runs media, SMS and platform-request steps on the default device and checks the result string
 * each step writes into r. The class setup writes two sound files into the served folder, and a
 * reflective read of MmaWorker's static player field lets the media test follow the current
 * player's state and events.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Media, SMS and platform requests, with the sound card and SMS radio stand-ins. */
public class ServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("", new String[0]);
        // 80000 one-byte mono frames at 8000 Hz make a ten-second WAV of silence.
        final AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[80000]), format, 80000),
                AudioFileFormat.Type.WAVE, new File(Phone.forms, "beep.wav"));
        // At 24 ticks per quarter note, the note off at tick 480 comes twenty quarter notes after
        // the note on.
        final Sequence song = new Sequence(Sequence.PPQ, 24);
        song.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 93), 0));
        song.getTracks()[0].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 480));
        MidiSystem.write(song, 0, new FileOutputStream(new File(Phone.forms, "tune.mid")));
    }

    private static Player player() throws Exception {
        final Field field = MmaWorker.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    private static void run(final String step) throws Exception {
        Phone.show("<form name='t'><v n='r'>unset</v><text n='go' run='1'>Go</text>" + step + "</form>");
        Phone.fire("go");
    }

    @Test
    public void mediaPlaysStopsAndReportsNonSound() throws Exception {
        // run first sets r to unset, so an empty r means the step reported no failure.
        run("<do id='1' t='mma' p1='start' url1='beep.wav' p2='r'/>");
        assertEquals("", Phone.value("r"));
        final Vector events = new Vector();
        player().addPlayerListener(new PlayerListener() {
            public void playerUpdate(final Player player, final String event, final Object data) {
                events.addElement(event);
            }
        });
        // Starting the tune must make the listening WAV player report exactly one endOfMedia while
        // the new MIDI player stays started; stop then closes it and clears the field.
        run("<do id='1' t='mma' p1='start' url1='tune.mid' p2='r'/>");
        assertEquals("", Phone.value("r"));
        assertEquals("[endOfMedia]", events.toString());
        final Player midi = player();
        assertEquals(Player.STARTED, midi.getState());
        run("<do id='1' t='mma' p1='stop' p2='r'/>");
        assertEquals("", Phone.value("r"));
        assertEquals(Player.CLOSED, midi.getState());
        assertNull(player());
        // Text that is no media makes start write a message beginning with Failed to start media.
        run("<do id='1' t='mma' p1='start' url1='txt:no sound' p2='r'/>");
        assertTrue(Phone.value("r"), Phone.value("r").startsWith("Failed to start media"));
    }

    @Test
    public void smsReachesTheRadioNumberedForSmsm() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The SMS steps print to standard output, so it is captured here and restored in finally
        // even if run throws.
        System.setOut(new PrintStream(printed, true));
        try {
            run("<do id='1' t='wma' p1='sms' url1='123' url2='hi' p2='r' next='2'/>"
                    + "<do id='2' t='wma' p1='smsm' url1='456' url2='part' url3='3' p2='r'/>");
        } finally {
            System.setOut(out);
        }
        assertEquals("", Phone.value("r"));
        // The regex drops every line not starting with SMS; smsm with url3 3 sends the text as
        // three numbered parts.
        assertEquals("SMS to sms://123: hi\nSMS to sms://456: part 1/3\nSMS to sms://456: part 2/3\nSMS to sms://456: part 3/3\n",
                printed.toString().replaceAll("(?m)^(?!SMS).*\n", ""));
    }

    @Test
    public void platformRequestsAnswerEmpty() throws Exception {
        // Both tel and req replace unset with an empty string.
        run("<v n='s'>unset</v><do id='1' t='m20' p1='tel' url1='123' p2='r' next='2'/><do id='2' t='m20' p1='req' url1='http://x/' p2='s'/>");
        assertEquals("", Phone.value("r"));
        assertEquals("", Phone.value("s"));
    }
}
