/*
 * Plays a raw H.264/H.265 elementary stream with AAC or G.711 audio, decoding video onto a Flutter
 * SurfaceProducer surface and audio into an AudioTrack. start() hands two bounded queues to a
 * FrameStreamTask and to two PlaybackWorker workers, kinds 0 and 1, all given the same generation
 * number, and stopThreads() or a later start() changes that number under them. Presentation is
 * paced by a shared microsecond clock made of clockBase, clockBaseTime, speed and clockRate,
 * guarded by clockLock, which decodeAac and writeG711 consult through waitUntilDue. On live URLs
 * adjustLiveSync changes the clock rate, jumps the clock or holds it, to keep playback about
 * syncBuffer behind the newest received pts. play, pause and speed changes rebase the clock at its
 * current position, and play and pause report the playing state through the host's event queue.
 */
package unnamed;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/** Player nativ pentru fluxuri elementare (H264/H265 + audio AAC sau G.711): firele de retea,
 *  video si audio alimenteaza MediaCodec, iar video se randeaza in SurfaceProducer. */
public final class EsStreamPlayer implements VideoPlayerBackend, SurfaceListener {

    private static final String TAG = "LumenoEs";

    // Tabele de decodare G.711 (A-law si mu-law) catre PCM pe 16 biti
    public static final short[] ALAW_TABLE = new short[256];
    public static final short[] ULAW_TABLE = new short[256];
    // Frecventele de esantionare AAC dupa indexul din antetul ADTS
    public static final int[] ADTS_SAMPLE_RATES;

    /**
     * Worker threads of the current generation; stopThreads interrupts them, joins each for up to
     * 1.5 s and then clears these fields.
     */
    public Thread netThread;
    public Thread videoThread;
    public Thread audioThread;
    /**
     * stopThreads disconnects this before joining, so a read blocked on the connection can end
     * instead of holding up the join.
     */
    public volatile HttpURLConnection connection;
    /**
     * Notified synchronously, once, from close().
     */
    public DisposeListener disposeListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by close() and never cleared; start() refuses to run afterwards and waitUntilDue
     * gives up as soon as it sees it.
     */
    public volatile boolean closed = false;
    public volatile boolean playing = false;
    public volatile float volume = 1.0f;
    public volatile double speed = 1.0;
    /**
     * start() passes its new value to the worker tasks and to the delayed ScheduledTask, and
     * stopThreads bumps it too, so the value the running workers hold stops matching.
     */
    public volatile int generation = 0;
    public volatile boolean firstFrameReported = false;
    /**
     * Zero point for getPosition and getBufferedPosition; both report 0 while it is negative.
     */
    public volatile long startPts = -1L;
    public volatile long lastReceivedPts = -1L;
    public volatile long lastQueuedPts = -1L;
    /**
     * Subtracted from lastReceivedPts in adjustLiveSync, where a negative value counts as 0;
     * diagnostics shows it in ms.
     */
    public volatile long decodeLatency = -1L;
    public long minLatency = Long.MAX_VALUE;
    public long latencyWindowStart = 0L;
    /**
     * Extra multiplier on top of speed, chosen by adjustLiveSync; changes go through setClockRate
     * so the position stays continuous.
     */
    public volatile double clockRate = 1.0;
    // Intarzierea tinta fata de ultimul pachet primit pe fluxurile live (us)
    public long syncBuffer = 700000L;
    /**
     * Timestamps from nowMicros that rate-limit the growth and shrinking of syncBuffer.
     */
    public long lastBufferIncrease = 0L;
    public long lastBufferDecrease = 0L;
    /**
     * Freeze state of adjustLiveSync: while holding, the clock is pinned at holdPts, and holdStart
     * bounds the freeze to 2 s.
     */
    public boolean holding = false;
    public long holdPts = 0L;
    public long holdStart = 0L;
    /**
     * Counters shown only in the diagnostics string.
     */
    public volatile int receivedCount = 0;
    public volatile int keyFrameCount = 0;
    public volatile int decoderInputCount = 0;
    public volatile int decoderOutputCount = 0;
    public volatile int renderedCount = 0;
    public volatile int reconnectCount = 0;
    public volatile int droppedCount = 0;
    public volatile boolean decoderStarted = false;
    public volatile boolean audioStarted = false;
    public volatile boolean endOfStream = false;
    public volatile String errorText = "";
    public volatile boolean hasError = false;
    public volatile boolean videoRendered = false;
    // Ceasul de redare: pozitia clockBase (us) la momentul clockBaseTime, valabil doar cu clockValid
    public final Object clockLock = new Object();
    public long clockBase = -1L;
    public long clockBaseTime = 0L;
    public boolean clockValid = false;
    /**
     * Capacity 900 each; start() replaces both queues, so a new generation never reads packets
     * queued for the previous one.
     */
    public ArrayBlockingQueue videoQueue = new ArrayBlockingQueue<>(900);
    public ArrayBlockingQueue audioQueue = new ArrayBlockingQueue<>(900);
    public int restartCount = 0;
    public volatile int videoWidth = 0;
    public volatile int videoHeight = 0;
    /**
     * Running amplification of normalizeGain; it starts at 24 and only moves toward targets
     * clamped to 1..64, so it stays within that range.
     */
    public float gain = 24.0f;
    public final PlayerHost host;
    public final TextureRegistry.SurfaceProducer surfaceProducer;
    public final String url;
    public final Map<String, String> headers;
    public final String userAgent;
    /**
     * Decided once from the URL; adjustLiveSync does nothing when this is false.
     */
    public final boolean isLive;
    public volatile boolean surfaceReady;

    static {
        // Fills both tables once for every byte value; A-law codes are first XORed with 0x55 and
        // mu-law codes are bit-inverted, as G.711 stores them.
        for (int i = 0; i < 256; i++) {
            int alaw = i ^ 0x55;
            int sample = (alaw & 0xf) << 4;
            // The segment is in bits 4-6 and the mantissa in bits 0-3, shifted left by 4.
            int segment = (alaw & 0x70) >> 4;
            if (segment == 0) {
                sample += 8;
            } else {
                // Segment 1 keeps mantissa + 264, and higher segments shift that by segment - 1;
                // for example, segment 3 with mantissa 0 gives 264 << 2 = 1056.
                sample += 264;
                if (segment != 1) {
                    segment--;
                    sample <<= segment;
                }
            }
            // Here a set sign bit means positive; for example, byte 0xD5 becomes alaw 0x80, with
            // mantissa 0 and segment 0, so its entry is +8.
            if ((alaw & 0x80) == 0) {
                sample = -sample;
            }
            ALAW_TABLE[i] = (short) sample;
            int ulaw = ~i;
            // The magnitude is ((mantissa << 3) + 132) << exponent, and the bias 132 is then
            // removed; for example, byte 0xFF inverts to 0, giving magnitude 132 and entry 0.
            int magnitude = (((ulaw & 0xf) << 3) + 132) << ((ulaw & 0x70) >> 4);
            ULAW_TABLE[i] = (short) ((ulaw & 0x80) != 0 ? 132 - magnitude : magnitude - 132);
        }
        // Indexed by the 4-bit ADTS field; only indexes 0..12 have a rate.
        ADTS_SAMPLE_RATES = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    }

    /**
     * Registers itself as the surface callback before sampling surfaceReady, then starts the first
     * generation straight away.
     */
    public EsStreamPlayer(PlayerHost host, TextureRegistry.SurfaceProducer surfaceProducer, String url, Map<String, String> headers,
            String userAgent) {
        this.host = host;
        this.surfaceProducer = surfaceProducer;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
        isLive = url.contains("/live/");
        surfaceProducer.setCallback(this);
        surfaceReady = surfaceProducer.getSurface() != null;
        start();
    }

    /**
     * Returns 0 unless the data holds at least 7 bytes and begins with the 12-bit sync pattern
     * 0xFFF; the index is bits 2-5 of the third byte, so 0x10 >> 2 = 4 gives 44100, and indexes
     * 13-15 also return 0.
     */
    public static int adtsSampleRate(byte[] data) {
        if (data.length >= 7 && (data[0] & 0xff) == 255 && (data[1] & 0xf0) == 240) {
            int index = data[2] >> 2 & 0xf;
            if (index < 13) {
                return ADTS_SAMPLE_RATES[index];
            }
        }
        return 0;
    }

    /**
     * Monotonic time in microseconds, unaffected by changes to the wall clock; every clock field
     * uses this time base.
     */
    public static long nowMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    // Configureaza decodorul AAC din antetul ADTS (csd-0 = AudioSpecificConfig)
    public static MediaCodec createAacDecoder(int sampleRate, byte[] header) {
        MediaCodec codec = null;
        try {
            byte profileByte = header[2];
            int sampleRateIndex = profileByte >> 2;
            // Channel count is bit 0 of byte 2 followed by the top two bits of byte 3; Math.max
            // turns a count of 0 into 1 for the format.
            int channels = header[3] >> 6 & 3 | (profileByte & 1) << 2;
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, Math.max(1, channels));
            // For example, header bytes 0x50 and 0x80 give profile 1, index 4 and 2 channels, so
            // csd-0 is {0x12, 0x10}; any failure is logged and yields null.
            format.setByteBuffer("csd-0",
                    ByteBuffer.wrap(new byte[]{(byte) ((((profileByte >> 6 & 3) + 1) << 3) | (sampleRateIndex & 0xf) >> 1),
                    (byte) (Math.max(1, channels) << 3 | (sampleRateIndex & 1) << 7)}));
            codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            codec.configure(format, null, null, 0);
            codec.start();
            return codec;
        } catch (Exception e) {
            Log.w(TAG, "aac: " + e);
            if (codec != null) codec.release();
            return null;
        }
    }

    /**
     * Splits the packet into back-to-back ADTS frames and queues each frame's payload, without its
     * header, at the packet's pts, then drains every ready output buffer. Each PCM buffer is
     * written only if waitUntilDue reports it is due, and it is released to the codec either way.
     */
    public final void decodeAac(MediaCodec codec, AudioTrack track, VideoFrame packet, MediaCodec.BufferInfo info,
            long baseTime) throws InterruptedException {
        byte[] data = packet.data;
        int next;
        for (int offset = 0; offset + 7 <= data.length; offset = next) {
            // Reads the 13-bit frame length, header included: the low 2 bits of byte 3, all of
            // byte 4 and the top 3 bits of byte 5; for example, 0x01, 0x00, 0x20 give 2048 + 0 + 1
            // = 2049.
            int frameLength = (data[offset + 3] & 3) << 11 | (data[offset + 4] & 0xff) << 3
                    | (data[offset + 5] & 0xe0) >> 5;
            // Antetul ADTS are 9 octeti cu CRC si 7 fara
            int headerLength;
            if ((data[offset + 1] & 1) == 0) {
                headerLength = 9;
            } else {
                headerLength = 7;
            }
            // A length shorter than the header, or a frame running past the packet end, stops
            // parsing and drops the remaining bytes.
            if (frameLength < headerLength) {
                break;
            }
            next = offset + frameLength;
            if (next > data.length) {
                break;
            }
            // Waits up to 10 ms for an input slot; if none is free, that frame is skipped and
            // parsing moves on to the next one.
            int inputIndex = codec.dequeueInputBuffer(10000L);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                if (inputBuffer != null) {
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(data, offset + headerLength, frameLength - headerLength);
                }
                // Every frame of one packet is queued with the same packet.pts.
                codec.queueInputBuffer(inputIndex, 0, frameLength - headerLength, packet.ptsUs, 0);
            }
        }
        while (true) {
            // Non-blocking drain: any negative index, including format or buffer notices, ends the
            // call.
            int outputIndex = codec.dequeueOutputBuffer(info, 0L);
            if (outputIndex < 0) {
                return;
            }
            ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
            if (outputBuffer != null && info.size > 0 && waitUntilDue(info.presentationTimeUs, baseTime)) {
                int size = info.size;
                byte[] bytes = new byte[size];
                ((Buffer) outputBuffer).position(info.offset);
                outputBuffer.get(bytes);
                // Output is read as 16-bit little-endian PCM; an odd trailing byte is ignored.
                int sampleCount = size / 2;
                short[] samples = new short[sampleCount];
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                normalizeGain(samples, sampleCount);
                track.write(samples, 0, sampleCount);
            }
            codec.releaseOutputBuffer(outputIndex, false);
        }
    }

    /**
     * Runs only once, guarded by closed; the listener is told on the caller's thread, and the rest
     * of the work goes to a PlayerTask of kind 3 on a new thread.
     */
    public final void close() {
        if (closed) {
            return;
        }
        closed = true;
        DisposeListener listener = this.disposeListener;
        if (listener != null) {
            listener.onDisposed();
        }
        new Thread(new PlayerTask(this, 3), "lumeno-es-inchide").start();
    }

    /**
     * Bumps generation so it no longer matches the workers' value, then disconnects and
     * interrupts, so both blocked reads and sleeps end early.
     */
    public final void stopThreads() {
        generation++;
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
        }
        Thread[] threads = {netThread, videoThread, audioThread};
        for (int i = 0; i < 3; i++) {
            Thread thread = threads[i];
            if (thread != null) {
                thread.interrupt();
            }
        }
        // Joining starts only after every thread has been interrupted, so the three waits overlap;
        // a thread still alive after 1.5 s is simply dropped from its field.
        Thread[] joinThreads = {netThread, videoThread, audioThread};
        for (int i = 0; i < 3; i++) {
            Thread thread = joinThreads[i];
            if (thread != null) {
                try {
                    thread.join(1500L);
                } catch (InterruptedException e) {
                }
            }
        }
        audioThread = null;
        videoThread = null;
        netThread = null;
    }

    /**
     * Synchronized so that two starts cannot interleave their queue and thread setup; the clock is
     * invalidated here, so waitUntilDue polls until setClock is called again.
     */
    public final synchronized void start() {
        if (closed) {
            return;
        }
        int currentGeneration = generation + 1;
        generation = currentGeneration;
        videoQueue = new ArrayBlockingQueue<>(900);
        audioQueue = new ArrayBlockingQueue<>(900);
        synchronized (clockLock) {
            clockValid = false;
            clockBase = -1L;
        }
        lastReceivedPts = -1L;
        lastQueuedPts = -1L;
        decodeLatency = -1L;
        minLatency = Long.MAX_VALUE;
        latencyWindowStart = 0L;
        // Local copies keep each task bound to this generation's queues even after a later start
        // replaces the fields.
        ArrayBlockingQueue videoPackets = videoQueue;
        ArrayBlockingQueue audioPackets = audioQueue;
        netThread = new Thread(new FrameStreamTask(this, currentGeneration, videoPackets, audioPackets), "lumeno-es-net");
        videoThread = new Thread(new PlaybackWorker(this, currentGeneration, videoPackets, 0), "lumeno-es-video");
        audioThread = new Thread(new PlaybackWorker(this, currentGeneration, audioPackets, 1), "lumeno-es-audio");
        netThread.start();
        videoThread.start();
        audioThread.start();
        long startTime = SystemClock.elapsedRealtime();
        // The constructor's start always produces generation 1 and every later start produces a
        // higher value, so only one DiagnosticsTask is ever launched.
        if (currentGeneration == 1) {
            new Thread(new DiagnosticsTask(this, startTime), "lumeno-es-diag").start();
        }
        mainHandler.postDelayed(new ScheduledTask(this, currentGeneration, 4), 6000L);
    }

    /**
     * While the clock runs, it folds the time elapsed at the old rate into clockBase before
     * switching; for example, base 10 s with 2 s elapsed at speed 1 and rate 1.15 becomes a base
     * of 12.3 s timed from now.
     */
    public final void setClockRate(double rate) {
        synchronized (clockLock) {
            if (rate != this.clockRate) {
                if (clockValid && playing) {
                    clockBase += (long) ((nowMicros() - clockBaseTime) * speed * this.clockRate);
                    clockBaseTime = nowMicros();
                }
                this.clockRate = rate;
            }
        }
    }

    /**
     * A late packet is dropped whole. Format 10 selects the A-law table and any other value
     * mu-law, and each byte becomes one sample, so N bytes write N samples.
     */
    public final void writeG711(AudioTrack track, VideoFrame packet, long baseTime) throws InterruptedException {
        long pts = packet.ptsUs;
        byte[] data = packet.data;
        if (!waitUntilDue(pts, baseTime)) {
            return;
        }
        short[] table = packet.type == 10 ? ALAW_TABLE : ULAW_TABLE;
        int length = data.length;
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            samples[i] = table[data[i] & 0xff];
        }
        normalizeGain(samples, length);
        track.write(samples, 0, length);
    }

    /**
     * decodeLatency is shown in ms, so -1 shows as 0; the queue sizes are those of the current
     * generation.
     */
    public final String diagnostics() {
        return "suprafata=" + surfaceReady + " sosite=" + receivedCount + " chei=" + keyFrameCount + " intrate="
                + decoderInputCount + " iesite=" + decoderOutputCount + " randate=" + renderedCount + " decodor="
                + decoderStarted + " joaca=" + playing + " ceas=" + clockValid + " reconectari=" + reconnectCount
                + " aruncate=" + droppedCount + " latdec=" + decodeLatency / 1000L + " cv=" + videoQueue.size()
                + " ca=" + audioQueue.size() + " eroare=" + errorText;
    }

    @Override
    public final void pause() {
        // Reads the running position before clearing playing; clockPosition then returns this
        // frozen clockBase until play rebases the clock.
        long position = clockPosition();
        playing = false;
        if (position >= 0L) {
            synchronized (clockLock) {
                clockBase = position;
            }
        }
        // The event is added to the pending list and flushed at once.
        EventQueue queue = host.events;
        PlayingStateEvent event = new PlayingStateEvent(false);
        queue.pending.add(event);
        queue.flush();
    }

    @Override
    public final TrackInfoList getTracks() {
        return new TrackInfoList(new ArrayList<>());
    }

    @Override
    public final void setLooping(boolean looping) {
    }

    @Override
    public final void setPlaybackRange(long start, long end) {
    }

    /**
     * Milliseconds from startPts to the newest received pts, or 0 until both are known; for
     * example, 5,400,000 us against a start of 1,000,000 gives 4400.
     */
    @Override
    public final long getBufferedPosition() {
        long received = this.lastReceivedPts;
        if (received >= 0L && startPts >= 0L) {
            return Math.max(0L, (received - startPts) / 1000L);
        }
        return 0L;
    }

    @Override
    public final TrackSelectionList getTrackSelections() {
        return new TrackSelectionList(new ArrayList<>());
    }

    @Override
    public final void play() {
        // Because a paused clock reports its frozen base, reading it before setting playing and
        // then calling setClock resumes from there without counting the paused time.
        long position = clockPosition();
        playing = true;
        if (position >= 0L) {
            setClock(position);
        }
        EventQueue queue = host.events;
        PlayingStateEvent event = new PlayingStateEvent(true);
        queue.pending.add(event);
        queue.flush();
    }

    @Override
    public final void onSurfaceAvailable() {
        // Acts only on a false-to-true change; the work for the new surface runs on its own thread
        // through PlayerTask kind 0.
        if (!surfaceReady) {
            surfaceReady = true;
            new Thread(new PlayerTask(this, 0), "lumeno-es-suprafata").start();
        }
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void seekTo(long position) {
    }

    @Override
    public final void setVolume(double value) {
        // Volume is clamped to 0..1.
        volume = (float) Math.max(0.0, Math.min(1.0, value));
    }

    @Override
    public final void setPlaybackSpeed(double value) {
        // Zero or negative speeds become 1.0; the position is read at the old speed and the clock
        // is rebased, so the position does not jump.
        long position = clockPosition();
        speed = value <= 0.0 ? 1.0 : value;
        if (position >= 0L) {
            setClock(position);
        }
    }

    @Override
    public final long getPosition() {
        // Milliseconds since startPts with a floor of 1 once both values are known, so playback at
        // exactly startPts reports 1 rather than 0.
        long position = clockPosition();
        if (position >= 0L && startPts >= 0L) {
            return Math.max(1L, (position - startPts) / 1000L);
        }
        return 0L;
    }

    @Override
    public final void setBufferRange(long start, long end) {
    }

    // Amplificare automata dupa nivelul RMS, cu limitare moale peste 24000
    public final void normalizeGain(short[] samples, int count) {
        // A count of 0 leaves both the samples and the gain unchanged.
        if (count > 0) {
            double sum = 0.0;
            for (int i = 0; i < count; i++) {
                double sample = samples[i];
                sum += sample * sample;
            }
            float rms = (float) Math.sqrt(sum / count);
            // Gain adapts only when RMS exceeds 6, so near-silence keeps the previous gain. It
            // moves halfway toward a lower target but only 5% toward a higher one; for example,
            // RMS 100 with gain 24 gives target 40 and a new gain of 24.8.
            if (rms > 6.0f) {
                float target = Math.max(1.0f, Math.min(64.0f, 4000.0f / rms));
                float current = this.gain;
                this.gain = (target - current) * (target < current ? 0.5f : 0.05f) + current;
            }
            for (int i = 0; i < count; i++) {
                float value = samples[i] * this.gain;
                float abs = Math.abs(value);
                // Above 24000 the excess is compressed as excess / (excess / 8767 + 1), which
                // stays below 8767, so the result stays below 32767; for example, 30000 becomes
                // about 27562.
                if (abs > 24000.0f) {
                    float sign = Math.signum(value);
                    float excess = abs - 24000.0f;
                    value = sign * (excess / (excess / 8767.0f + 1.0f) + 24000.0f);
                }
                samples[i] = (short) Math.max(-32767.0f, Math.min(32767.0f, value));
            }
        }
    }

    @Override
    public final void onSurfaceCleanup() {
        surfaceReady = false;
    }

    /**
     * Its body runs at most once per player, since the flag is never reset. If no size has been
     * recorded, it reads the decoder's output format, and 1920x1080 is used when that fails or
     * gives nothing; the size is then posted to the main thread.
     */
    public final void onFirstFrame(MediaCodec codec) {
        if (firstFrameReported) {
            return;
        }
        firstFrameReported = true;
        if (videoWidth == 0) {
            try {
                updateVideoSize(codec.getOutputFormat());
            } catch (Exception e) {
            }
        }
        int width = videoWidth > 0 ? videoWidth : 1920;
        int height = videoHeight > 0 ? videoHeight : 1080;
        mainHandler.post(new VideoSizeTask(this, width, height, 0));
    }

    public final void updateVideoSize(MediaFormat format) {
        int width = format.getInteger("width");
        int height = format.getInteger("height");
        // Crop bounds are inclusive, hence the +1: crop-left 0 and crop-right 1919 give a width of
        // 1920; without crop keys the coded size is used.
        int croppedWidth = format.containsKey("crop-left") && format.containsKey("crop-right")
                ? format.getInteger("crop-right") - format.getInteger("crop-left") + 1 : width;
        int croppedHeight = format.containsKey("crop-top") && format.containsKey("crop-bottom")
                ? format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1 : height;
        videoWidth = croppedWidth;
        videoHeight = croppedHeight;
    }

    // Asteapta pana cand pts-ul ajunge la ceasul de redare; false daca e prea tarziu sau playerul s-a inchis
    public final boolean waitUntilDue(long pts, long baseTime) throws InterruptedException {
        // Polls in short sleeps: 10 ms while the clock is invalid, 20 ms while paused, and
        // otherwise up to 20 ms toward the due time; an interrupt from stopThreads ends the wait
        // through InterruptedException.
        while (!closed) {
            long position = clockPosition();
            if (position < 0L) {
                Thread.sleep(10L);
                continue;
            }
            if (!playing) {
                Thread.sleep(20L);
                continue;
            }
            // Due within 5 ms counts as now, and more than 400 ms late means the sample is
            // dropped; for example, pts 2,000,000, baseTime 0 and position 1,950,000 leave 50,000,
            // so it sleeps 20 ms and checks again.
            long remaining = pts - baseTime - position;
            if (remaining < -400000L) {
                break;
            }
            if (remaining <= 5000L) {
                return true;
            }
            Thread.sleep(Math.min(20L, remaining / 1000L));
        }
        return false;
    }

    /**
     * Returns -1 while the clock is invalid; for example, base 1,000,000 with 500,000 us elapsed
     * at speed 2 and rate 1 gives 2,000,000.
     */
    public final long clockPosition() {
        synchronized (clockLock) {
            if (clockValid) {
                if (!playing) {
                    return clockBase;
                }
                return clockBase + (long) ((nowMicros() - clockBaseTime) * speed * clockRate);
            }
        }
        return -1L;
    }

    public final void setClock(long position) {
        synchronized (clockLock) {
            clockBase = position;
            clockBaseTime = nowMicros();
            clockValid = true;
        }
    }

    // Pe fluxurile live tine redarea la ~syncBuffer in urma ultimului pachet primit, ajustand viteza ceasului
    public final void adjustLiveSync() {
        // The target is the newest received pts minus the decoder latency, and lead is how far the
        // clock trails that target.
        if (isLive && lastReceivedPts > 0L) {
            long position = clockPosition();
            if (position >= 0L) {
                long now = nowMicros();
                long target = lastReceivedPts - Math.max(0L, decodeLatency);
                // While holding, the clock is re-pinned on every call; the hold ends once data is
                // half of syncBuffer ahead, or after 2 s, and the clock resumes from holdPts.
                if (holding) {
                    setClock(holdPts);
                    if (target - holdPts >= syncBuffer / 2L || now - holdStart > 2000000L) {
                        holding = false;
                        return;
                    }
                } else {
                    long lead = target - position;
                    double rate = 1.0;
                    // A clock more than 40 ms past the data starts a hold. Both buffer timestamps
                    // are refreshed even when the one-per-second growth limit skips the increase,
                    // which also postpones the next shrink.
                    if (lead < -40000L) {
                        holding = true;
                        holdPts = target;
                        holdStart = now;
                        if (now - lastBufferIncrease > 1000000L) {
                            syncBuffer = Math.min(2000000L, syncBuffer + 250000L);
                        }
                        lastBufferIncrease = now;
                        lastBufferDecrease = now;
                        setClockRate(1.0);
                        setClock(holdPts);
                        return;
                    }
                    long buffer = syncBuffer;
                    // Too far behind to catch up by rate, so the clock jumps instead; for example,
                    // with a 700 ms buffer a 2.5 s lead exceeds 2.2 s, and the clock moves forward
                    // 1.8 s.
                    if (lead > 1500000L + buffer) {
                        setClock(target - buffer);
                        setClockRate(1.0);
                        return;
                    }
                    double currentRate = this.clockRate;
                    long currentBuffer = syncBuffer;
                    // A lead over buffer + 400 ms gives rate 1.15, over buffer + 150 ms at least
                    // 1.06, and under half the buffer 0.95. Otherwise the current rate is kept
                    // until the lead crosses the buffer (when speeding up) or 80% of it (when
                    // slowing); for example, with a 700 ms buffer, rate 1.06 and a 750 ms lead
                    // keeps 1.06, while a 690 ms lead returns to 1.0.
                    if (lead > currentBuffer + 400000L) {
                        rate = 1.15;
                    } else if (lead > 150000L + currentBuffer) {
                        rate = Math.max(currentRate, 1.06);
                    } else if (lead < currentBuffer / 2L) {
                        rate = 0.95;
                    } else if ((currentRate <= 1.0 || lead > currentBuffer)
                            && (currentRate >= 1.0 || lead < currentBuffer * 8L / 10L)) {
                        rate = currentRate;
                    }
                    setClockRate(rate);
                    // Shrinks only after 30 s without growth or shrinking.
                    if (now - lastBufferIncrease > 30000000L && now - lastBufferDecrease > 30000000L) {
                        long bufferNow = syncBuffer;
                        if (bufferNow > 400000L) {
                            syncBuffer = bufferNow - 100000L;
                            lastBufferDecrease = now;
                        }
                    }
                }
            }
        }
    }

    /**
     * codecType 2 selects HEVC and any other value AVC. It returns null when there is no surface,
     * or when configuration fails, in which case errorText records the reason; the first format
     * asks for low latency only on API 30 and up.
     */
    public final MediaCodec createVideoDecoder(int codecType) {
        String mime;
        if (codecType == 2) {
            mime = "video/hevc";
        } else {
            mime = "video/avc";
        }
        Surface surface = surfaceProducer.getSurface();
        if (surface == null) {
            return null;
        }
        MediaCodec codec = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, 1920, 1080);
            format.setInteger("max-input-size", 4194304);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger("low-latency", 1);
            }
            format.setInteger("priority", 0);
            format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            codec = MediaCodec.createDecoderByType(mime);
            try {
                codec.configure(format, surface, null, 0);
            } catch (Exception e) {
                // Reincercare cu un format 4K minimal daca decodorul refuza configuratia initiala
                codec.release();
                // The failed instance is released before the second one is created, so only one
                // codec is held.
                codec = MediaCodec.createDecoderByType(mime);
                MediaFormat fallbackFormat = MediaFormat.createVideoFormat(mime, 3840, 2160);
                fallbackFormat.setInteger("max-input-size", 4194304);
                codec.configure(fallbackFormat, surface, null, 0);
            }
            codec.start();
            return codec;
        } catch (Exception e) {
            Log.w(TAG, "decodor " + mime + ": " + e);
            errorText = "decodor: " + e;
            if (codec != null) codec.release();
            return null;
        }
    }
}
