/*
 * Runs EsStreamPlayer against the local stream server and a raw endpoint, then tests its parts one
 * by one: audio tables, ADTS parsing, gain, clock, live sync, decoder switching and frame reading.
 * Players run real network, video and audio threads that post events to the main looper, so until
 * advances the Robolectric main looper while it waits in real time. Every player made through
 * player() shares the events list and is closed after each test with the server. Several tests
 * call stopThreads and drive the internal tasks or fields directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import io.flutter.view.TextureRegistry;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StreamServer;

/* The stream player against the stand-in stream server, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EsStreamPlayerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Events from every player, in order; last() and got() read it.
     */
    final List<Object> events = new ArrayList<>();
    final List<EsStreamPlayer> players = new ArrayList<>();
    HttpServer server;
    /**
     * Body the /raw handler sends; volatile because the server thread reads it.
     */
    volatile byte[] raw;
    /**
     * User-Agent and X-Test as the /raw handler received them, so the request headers can be
     * checked.
     */
    volatile String seen;

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream h264 = new ByteArrayOutputStream();
        // A leading chunk followed by 29 short ones, 30 frames in all, as receivedCount later
        // expects.
        h264.write(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0x4e, 0, 0, 1, 0x65, (byte) 0x88, 7});
        for (int i = 0; i < 29; i++) h264.write(new byte[] {0, 0, 1, 0x41, (byte) 0x9a, (byte) (i + 1)});
        Files.write(new File(dir.getRoot(), "cam.h264").toPath(), h264.toByteArray());
        // 60 blocks of 160 bytes, all 0xE5, which ALAW_TABLE maps to 1056, so the audio path gets
        // nonzero samples.
        byte[] alaw = new byte[160 * 60];
        Arrays.fill(alaw, (byte) 0xE5);
        Files.write(new File(dir.getRoot(), "cam.alaw").toPath(), alaw);
        // Port 0 picks a free port; the server serves the files written above under /cam.
        server = StreamServer.start(0, dir.getRoot());
        server.createContext("/raw", ex -> {
            seen = ex.getRequestHeaders().getFirst("User-Agent") + " " + ex.getRequestHeaders().getFirst("X-Test");
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(raw);
            ex.close();
        });
    }

    @After
    public void tearDown() {
        players.forEach(EsStreamPlayer::close);
        server.stop(0);
    }

    EsStreamPlayer player(String path) {
        PlayerHost host = new PlayerHost();
        host.events.sink = events::add;
        EsStreamPlayer p = new EsStreamPlayer(host, new TextureRegistry.PlainSurfaceProducer(new SurfaceTexture(0)),
                "http://localhost:" + server.getAddress().getPort() + path, Map.of("X-Test", "1"), "test");
        players.add(p);
        return p;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // A 30-second limit in real time; each pass advances the main looper 10 ms and sleeps 10
        // ms so player threads can post.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            idle(10);
            Thread.sleep(10);
        }
    }

    boolean got(Class<?> type) {
        return events.stream().anyMatch(type::isInstance);
    }

    Object last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void playsARecordingToItsEndAndCloses() throws Exception {
        EsStreamPlayer p = player("/cam");
        boolean[] disposed = {false};
        p.disposeListener = () -> disposed[0] = true;
        until(() -> got(InitializedEvent.class));
        InitializedEvent init = (InitializedEvent) events.stream().filter(InitializedEvent.class::isInstance).findFirst().get();
        assertEquals(1920, init.width);
        assertEquals(1080, init.height);
        // Before play the first frame is already rendered, giving a still picture.
        assertEquals(1, p.renderedCount);
        p.play();
        assertTrue(((PlayingStateEvent) last()).playing);
        until(() -> p.renderedCount >= 3);
        p.pause();
        assertFalse(((PlayingStateEvent) last()).playing);
        p.play();
        until(() -> got(CompletedEvent.class));
        // Of the 30 frames received only the first counts as a key frame.
        assertEquals(30, p.receivedCount);
        assertEquals(1, p.keyFrameCount);
        assertEquals(1160, p.getBufferedPosition());
        assertTrue(p.getPosition() >= 745); // 20 frames (to 760 ms) left the decoder before the end marker
        assertTrue(p.endOfStream && !p.playing);
        // Gain starts high and drops once samples pass through; below 24 shows audio was written.
        assertTrue("audio reached writeG711", p.gain < 24f);
        // Thread references are taken before close so the join checks the threads that actually
        // ran.
        Thread[] threads = {p.netThread, p.videoThread, p.audioThread};
        p.close();
        assertTrue(disposed[0]);
        for (Thread t : threads) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void missingStreamReportsAnErrorAndDoesNotReconnect() throws Exception {
        EsStreamPlayer p = player("/live/nope");
        p.play();
        until(() -> p.netThread == null);
        // Index 0 is the event from play(); the 404 error follows it.
        assertEquals("HTTP 404", ((ErrorEvent) events.get(1)).text);
        assertTrue(p.hasError);
        // Seven simulated seconds without a reconnect show an HTTP error stops the player for
        // good.
        idle(7000);
        assertEquals(0, p.reconnectCount);
        assertNull(p.netThread);
    }

    @Test
    public void audioFormats() {
        assertEquals(8, EsStreamPlayer.ALAW_TABLE[0xD5]);
        assertEquals(-8, EsStreamPlayer.ALAW_TABLE[0x55]);
        assertEquals(1056, EsStreamPlayer.ALAW_TABLE[0xE5]);
        assertEquals(-32256, EsStreamPlayer.ALAW_TABLE[0x2A]);
        assertEquals(0, EsStreamPlayer.ULAW_TABLE[0xFF]);
        assertEquals(-32124, EsStreamPlayer.ULAW_TABLE[0x00]);
        assertEquals(32124, EsStreamPlayer.ULAW_TABLE[0x80]);
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0, 0, 0};
        assertEquals(44100, EsStreamPlayer.adtsSampleRate(adts));
        // Six bytes are too short for a header, so the rate is 0.
        assertEquals(0, EsStreamPlayer.adtsSampleRate(Arrays.copyOf(adts, 6)));
        adts[2] = (byte) 0x8C; // profile 2, index 3
        assertEquals(48000, EsStreamPlayer.adtsSampleRate(adts));
        ByteBuffer csd = EsStreamPlayer.createAacDecoder(48000, adts).getInputFormat().getByteBuffer("csd-0");
        assertEquals(0x19, csd.get(0));
        assertEquals((byte) 0x90, csd.get(1));
        adts[2] = 0x34; // index 13 has no rate
        assertEquals(0, EsStreamPlayer.adtsSampleRate(adts));
        // 0xE1 breaks the sync bits, so the header is refused even with a valid rate index.
        adts[1] = (byte) 0xE1;
        adts[2] = 0x50;
        assertEquals(0, EsStreamPlayer.adtsSampleRate(adts));
    }

    @Test
    public void normalizeGainAdaptsAndLimits() {
        EsStreamPlayer p = player("/live/nope");
        short[] s = new short[100];
        Arrays.fill(s, (short) 100);
        // 100 samples of 100 set gain to 24.8, and each sample becomes 100 × 24.8 = 2480.
        p.normalizeGain(s, 100);
        assertEquals(24.8f, p.gain, 1e-4);
        assertEquals(2480, s[0], 1);
        short[] loud = {400, -400};
        // A louder block pulls the gain down to 17.4.
        p.normalizeGain(loud, 2);
        assertEquals(17.4f, p.gain, 1e-3);
        short[] quiet = {-3, 3};
        p.gain = 10000;
        // A count of 0 leaves samples and gain untouched.
        p.normalizeGain(quiet, 0);
        assertEquals(-3, quiet[0]);
        // Gain stays 10000, yet ±3 becomes only ±27562, so output is limited below full scale.
        p.normalizeGain(quiet, 2);
        assertEquals(10000f, p.gain, 0);
        assertEquals(-27562, quiet[0], 1);
        assertEquals(27562, quiet[1], 1);
    }

    @Test
    public void clockFollowsSpeedAndPause() {
        EsStreamPlayer p = player("/live/nope");
        assertEquals(-1, p.clockPosition());
        assertEquals(0, p.getPosition());
        // Clock and start PTS are in microseconds; getPosition gives milliseconds from startPts.
        p.startPts = 1_000_000;
        p.setClock(1_000_000);
        p.play();
        assertEquals(1, p.getPosition());
        idle(500);
        // 500 ms at speed 1 moves the clock from 1_000_000 to 1_500_000.
        assertEquals(1_500_000, p.clockPosition());
        p.setPlaybackSpeed(2);
        idle(500);
        // Speed 2 for 500 ms adds 1_000_000, giving 2_500_000.
        assertEquals(2_500_000, p.clockPosition());
        p.pause();
        idle(1000);
        // Paused, the clock stays, so position is (2_500_000 − 1_000_000) / 1000 = 1500 ms.
        assertEquals(1500, p.getPosition());
        p.play();
        p.setClockRate(1.5);
        idle(200);
        // Speed 2 times rate 1.5 for 200 ms adds 600_000: 2_500_000 + 600_000 = 3_100_000.
        assertEquals(3_100_000, p.clockPosition());
        p.setPlaybackSpeed(0);
        // Speed 0 falls back to 1.0.
        assertEquals(1.0, p.speed, 0);
    }

    double sync(EsStreamPlayer p, long lead) {
        // 9_700_000 is the newest PTS minus decode latency, so lead is how far the clock sits
        // behind what can be shown.
        p.setClock(9_700_000 - lead);
        p.adjustLiveSync();
        return p.clockRate;
    }

    @Test
    public void liveSyncKeepsPlaybackBehindTheNewestFrame() {
        EsStreamPlayer p = player("/live/nope");
        p.playing = true;
        p.lastReceivedPts = 10_000_000;
        p.decodeLatency = 300_000;
        p.lastBufferIncrease = p.lastBufferDecrease = EsStreamPlayer.nowMicros();
        // A lead of 2.5 s makes the clock jump to 9_000_000, 700_000 behind, with the rate left at
        // 1.0.
        assertEquals(1.0, sync(p, 2_500_000), 0);
        assertEquals(9_000_000, p.clockPosition());
        // Between the jump and the buffer the rate rises: 1.2 s behind gives 1.15, 900 ms and 750
        // ms give 1.06.
        assertEquals(1.15, sync(p, 1_200_000), 0);
        p.setClockRate(1.0);
        assertEquals(1.06, sync(p, 900_000), 0);
        assertEquals(1.06, sync(p, 750_000), 0);
        // At 690 ms, near the 700 ms buffer, the rate returns to 1.0; 300 ms and 500 ms behind
        // slow it to 0.95.
        assertEquals(1.0, sync(p, 690_000), 0);
        assertEquals(0.95, sync(p, 300_000), 0);
        assertEquals(0.95, sync(p, 500_000), 0);
        assertEquals(1.0, sync(p, 600_000), 0);
        assertEquals(700_000, p.syncBuffer);
        // Once both buffer changes are 31 s old, the buffer shrinks from 700_000 to 600_000.
        p.lastBufferIncrease = p.lastBufferDecrease = EsStreamPlayer.nowMicros() - 31_000_000;
        sync(p, 600_000);
        assertEquals(600_000, p.syncBuffer);
        p.lastBufferIncrease = EsStreamPlayer.nowMicros() - 2_000_000;
        // A clock ahead of the newest frame holds playback, raises the buffer to 850_000 and pins
        // the clock at 9_700_000.
        sync(p, -50_000);
        assertTrue(p.holding);
        assertEquals(850_000, p.syncBuffer);
        assertEquals(9_700_000, p.clockPosition());
        // While holding, time passes without moving the clock; only a newer frame ends the hold.
        idle(300);
        p.adjustLiveSync();
        assertTrue(p.holding);
        assertEquals(9_700_000, p.clockPosition());
        p.lastReceivedPts = 10_500_000;
        p.adjustLiveSync();
        assertFalse(p.holding);
    }

    @Test
    public void codecSwitchDropsTheFrameTheOldDecoderHeld() throws Exception {
        EsStreamPlayer p = player("/live/nope");
        // Threads stop so the test alone feeds a PlaybackWorker with frames of codec type 1, then
        // type 2.
        p.stopThreads();
        p.play();
        ArrayBlockingQueue<VideoFrame> video = new ArrayBlockingQueue<>(9);
        video.add(new VideoFrame(true, true, 1, 0, new byte[] {1}));
        video.add(new VideoFrame(true, false, 1, 500_000, new byte[] {2})); // early: its buffer is held
        new Thread(new PlaybackWorker(p, p.generation, video, 0)).start();
        until(() -> p.decoderOutputCount == 2);
        video.add(new VideoFrame(true, true, 2, 500_000, new byte[] {3}));
        video.add(new VideoFrame(true, false, 2, 540_000, new byte[] {4}));
        until(() -> p.renderedCount == 3 || p.hasError);
        assertFalse(p.errorText, p.hasError);
        // Four frames left the decoders but only three were rendered: the held early frame is
        // dropped on the switch.
        assertEquals(4, p.decoderOutputCount);
    }

    /**
     * Builds one frame: kind, flags, codec, a zero byte, 8-byte PTS, 4-byte length and data, 16
     * header bytes in all.
     */
    static byte[] frame(int kind, int flags, int codec, long pts, byte... data) {
        return ByteBuffer.allocate(16 + data.length).put((byte) kind).put((byte) flags).put((byte) codec)
                .put((byte) 0).putLong(pts).putInt(data.length).put(data).array();
    }

    ArrayBlockingQueue<VideoFrame> read(EsStreamPlayer p, ArrayBlockingQueue<VideoFrame> audio, byte[]... parts)
            throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part);
        raw = body.toByteArray();
        ArrayBlockingQueue<VideoFrame> video = new ArrayBlockingQueue<>(9);
        // Run on the test thread, so the queues are filled when run returns.
        new FrameStreamTask(p, p.generation, video, audio).run();
        return video;
    }

    @Test
    public void readerParsesHeadersAndRejectsBadFrames() throws Exception {
        raw = "RES1".getBytes();
        EsStreamPlayer p = player("/raw");
        p.stopThreads();
        int received = p.receivedCount;
        ArrayBlockingQueue<VideoFrame> audio = new ArrayBlockingQueue<>(9);
        byte[] res1 = "RES1".getBytes();
        ArrayBlockingQueue<VideoFrame> video = read(p, audio, res1, frame(1, 1, 2, 90_000, new byte[] {1, 2, 3}),
                frame(1, 0, 2, 270_000, new byte[] {4}), frame(2, 0, 11, 360_000, new byte[] {5, 6}));
        // The request carried User-Agent "test" and X-Test "1".
        assertEquals("test 1", seen);
        VideoFrame f = video.poll();
        assertTrue(f.video && f.keyFrame);
        assertEquals(2, f.type);
        // PTS 90_000 becomes 1_000_000 µs, so 90_000 units make one second; 270_000 gives
        // 3_000_000 and 360_000 gives 4_000_000.
        assertEquals(1_000_000, f.ptsUs);
        assertArrayEquals(new byte[] {1, 2, 3}, f.data);
        assertFalse(video.poll().keyFrame);
        // After the last frame the reader queues a frame of type −1 as the end marker.
        assertEquals(-1, video.poll().type);
        f = audio.poll();
        assertFalse(f.video);
        assertEquals(11, f.type);
        assertEquals(4_000_000, f.ptsUs);
        // Two video frames and one audio frame were read, yet receivedCount rose by 2, so audio
        // frames are not counted.
        assertEquals(received + 2, p.receivedCount);
        assertEquals(3_000_000, p.lastReceivedPts);
        byte[] bad = frame(1, 0, 1, 0);
        // Byte 12 starts the length field; 0x80 makes it negative, and the frame is refused as
        // invalid.
        bad[12] = (byte) 0x80;
        video = read(p, audio, res1, bad);
        assertEquals("retea: java.io.IOException: cadru invalid", p.errorText);
        assertEquals(-1, video.poll().type);
        bad[12] = 1;
        // Bytes 12 and 15 set to 1 give a length of 16_777_217 with no data after the header, also
        // refused.
        bad[15] = 1;
        read(p, audio, res1, bad);
        assertTrue(p.errorText.endsWith("cadru invalid"));
        read(p, audio, "RIFF".getBytes());
        assertTrue(p.errorText.endsWith("format necunoscut"));
        // No audio reached the queue in any of the failed reads.
        assertTrue(audio.isEmpty());
    }
}
