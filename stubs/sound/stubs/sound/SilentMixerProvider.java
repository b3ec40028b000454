/*
 * Stand-in for the phone's sound card: a Java Sound mixer whose lines take the audio and discard
 * it, in real time, so that Player.start and stop run as on a phone. Registered through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
package stubs.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards all audio", "1.0") {
    };
    private static final Line.Info[] LINES = {new Line.Info(Clip.class), new Line.Info(SourceDataLine.class)};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(final Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("Unknown mixer " + info);
        return new SilentMixer();
    }

    /** The mixer: any number of clips and source lines. */
    static final class SilentMixer extends SilentLineBase implements Mixer {
        SilentMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return LINES;
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(final Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(final Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(final Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
        }

        public Line getLine(final Line.Info info) throws IllegalArgumentException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Unsupported line " + info);
            return new SilentLine(info);
        }

        public int getMaxLines(final Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            // Always empty, even with lines open, where Java Sound's mixer lists the source lines
            // currently open on it.
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(final Line[] lines, final boolean maintainSync) {
            throw new IllegalArgumentException("No synchronization");
        }

        public void unsynchronize(final Line[] lines) {
        }

        public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) {
            return false;
        }
    }

    /** What every line does: open, close and listeners. */
    static class SilentLineBase implements Line {
        private final Line.Info info;
        private final Vector listeners = new Vector();
        boolean open;

        SilentLineBase(final Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() {
            open = true;
            send(LineEvent.Type.OPEN);
        }

        public void close() {
            open = false;
            send(LineEvent.Type.CLOSE);
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(final Control.Type type) {
            return false;
        }

        public Control getControl(final Control.Type type) {
            throw new IllegalArgumentException("No controls");
        }

        public void addLineListener(final LineListener listener) {
            listeners.addElement(listener);
        }

        public void removeLineListener(final LineListener listener) {
            listeners.removeElement(listener);
        }

        void send(final LineEvent.Type type) {
            final LineEvent event = new LineEvent(this, type, 0);
            for (int i = 0; i < listeners.size(); i++) ((LineListener) listeners.elementAt(i)).update(event);
        }
    }

    /** A clip or a source line: frames are counted at the format's rate and then dropped. */
    static final class SilentLine extends SilentLineBase implements Clip, SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize = 4096;
        private byte[] clip = new byte[0];
        private long frames;
        private long started;
        private volatile boolean running;

        SilentLine(final Line.Info info) {
            super(info);
        }

        public void open(final AudioFormat format, final byte[] data, final int offset, final int length) {
            this.format = format;
            clip = new byte[length];
            System.arraycopy(data, offset, clip, 0, length);
            open();
        }

        public void open(final AudioInputStream stream) throws IOException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1;) out.write(buffer, 0, n);
            final byte[] data = out.toByteArray();
            open(stream.getFormat(), data, 0, data.length);
        }

        public void open(final AudioFormat format, final int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : 4096;
            open();
        }

        public void open(final AudioFormat format) {
            open(format, 4096);
        }

        public int write(final byte[] data, final int offset, final int length) {
            // Each write sleeps for as long as its data would take to play, where Java Sound's
            // returns once the data is in the line's buffer.
            final long count = length / Math.max(1, format.getFrameSize());
            sleep(count * 1000 / Math.max(1, (long) format.getFrameRate()));
            frames += count;
            return length;
        }

        private static void sleep(final long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public synchronized void start() {
            if (running) return;
            running = true;
            started = System.currentTimeMillis();
            send(LineEvent.Type.START);
            if (getLineInfo().getLineClass() != Clip.class) return;
            // The clip plays out in real time, then stops by itself.
            new Thread() {
                public void run() {
                    SilentLine.sleep(getMicrosecondLength() / 1000);
                    SilentLine.this.stop();
                }
            }.start();
        }

        public synchronized void stop() {
            if (!running) return;
            running = false;
            send(LineEvent.Type.STOP);
        }

        public void loop(final int count) {
            // Plays once whatever the count, where Java Sound's Clip repeats the loop count times,
            // or forever for LOOP_CONTINUOUSLY.
            start();
        }

        public void drain() {
        }

        public void flush() {
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            // Always the whole buffer size, where Java Sound's gives the free space left in the
            // buffer.
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getLongFramePosition() {
            if (getLineInfo().getLineClass() != Clip.class) return frames;
            // A clip's position counts from its last start and falls to 0 when it stops, where
            // Java Sound's clip keeps its position across stop and start.
            final long played = running ? (long) ((System.currentTimeMillis() - started) * format.getFrameRate() / 1000) : 0;
            return Math.min(played, getFrameLength());
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public int getFrameLength() {
            return clip.length / Math.max(1, format.getFrameSize());
        }

        public long getMicrosecondLength() {
            return (long) (getFrameLength() * 1000000L / format.getFrameRate());
        }

        /**
         * These three setters ignore their arguments, so a clip always plays from frame 0 to its
         * end, where Java Sound's moves the position and the loop points.
         */
        public void setFramePosition(final int frame) {
        }

        public void setMicrosecondPosition(final long microseconds) {
        }

        public void setLoopPoints(final int start, final int end) {
        }
    }

}
