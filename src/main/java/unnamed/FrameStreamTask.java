/*
 * Runs one of two jobs, chosen by which constructor built it. The player form opens an HTTP
 * connection to the player's URL and checks a four-byte RES1 prefix. It then parses fixed 16-byte
 * headers plus payloads into VideoFrame objects, sending type-1 frames to the first queue and all
 * others to the second, until the player closes or its generation changes. The loader form
 * schedules a background action, then either loads the handle when a network is connected or
 * queues a ConnectivityRetry. The four generic fields carry different values per mode, and each
 * branch casts them back; errors are posted to the player's main handler.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runnable with two jobs: mode 0 reads the "RES1" frame stream over HTTP into
 * the player's queues; any other mode runs one loader step depending on
 * connectivity.
 */
public final class FrameStreamTask implements Runnable {
    /**
     * Selects the branch in run(): 0 for the stream reader, 1 for the loader step; only the
     * constructors set it.
     */
    public final int mode;
    /**
     * Holds the EsStreamPlayer in mode 0 or the ChunkLoader in mode 1.
     */
    public final Object owner;
    /**
     * Holds the first frame queue in mode 0 or the FrameSink in mode 1.
     */
    public final Object queue;
    /**
     * In mode 0, a generation snapshot compared with player.generation so a superseded reader
     * stops; in mode 1, the stream handle.
     */
    public final int generation;
    /**
     * Holds the second frame queue in mode 0 or the completion Runnable in mode 1.
     */
    public final Object completion;

    /**
     * Builds the loader step; onDone runs from the finally block whatever the outcome.
     */
    public FrameStreamTask(ChunkLoader loader, FrameSink sink, int streamHandle, Runnable onDone) {
        mode = 1;
        owner = loader;
        queue = sink;
        generation = streamHandle;
        completion = onDone;
    }

    @Override
    public final void run() {
        if (this.mode == 0) {
            EsStreamPlayer player = (EsStreamPlayer) this.owner;
            int generation = this.generation;
            ArrayBlockingQueue<VideoFrame> videoQueue = (ArrayBlockingQueue<VideoFrame>) this.queue;
            ArrayBlockingQueue<VideoFrame> audioQueue = (ArrayBlockingQueue<VideoFrame>) this.completion;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(player.url).openConnection();
                // Stored on the player before the request is sent.
                player.connection = connection;
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(25000);
                if (player.userAgent != null) {
                    connection.setRequestProperty("User-Agent", player.userAgent);
                }
                if (player.headers != null) {
                    for (Map.Entry<String, String> header : player.headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // getResponseCode sends the request with the properties set above, so every header
                // must be added before this call.
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    DataInputStream in = new DataInputStream(
                            new BufferedInputStream(connection.getInputStream(), 65536));
                    byte[] magic = new byte[4];
                    in.readFully(magic);
                    // Any other prefix ends the stream through the IOException below and is
                    // reported as a network error.
                    if (magic[0] == 'R' && magic[1] == 'E' && magic[2] == 'S' && magic[3] == '1') {
                        // Checked once per frame, so a close or a new generation only takes effect
                        // after the current blocking read returns or hits the 25 s read timeout.
                        while (!player.closed && generation == player.generation) {
                            byte[] header = new byte[16];
                            in.readFully(header);
                            // Header layout: byte 0 type, byte 1 flags, byte 2 codec, byte
                            // 3 unread, bytes 4 to 11 big-endian pts, bytes 12 to 15 big-endian
                            // payload size.
                            int type = header[0] & 0xFF;
                            int flags = header[1];
                            int codec = header[2] & 0xFF;
                            long pts = 0;
                            for (int i = 4; i < 12; i++) {
                                pts = (pts << 8) | (header[i] & 0xFF);
                            }
                            // The size is built from unsigned bytes into an int. A top byte of
                            // 0x80 or more makes it negative, which the next check rejects, just
                            // as it rejects anything above 16,777,216.
                            int size = ((header[12] & 0xFF) << 24) | ((header[13] & 0xFF) << 16)
                                    | ((header[14] & 0xFF) << 8) | (header[15] & 0xFF);
                            if (size < 0 || size > 16 * 1024 * 1024) {
                                throw new IOException("cadru invalid");
                            }
                            byte[] data = new byte[size];
                            in.readFully(data);
                            boolean video = (type == 1);
                            boolean keyframe = (flags & 1) != 0;
                            // Converts 90 kHz ticks to microseconds; for example, pts 90000 gives
                            // 90000 * 100 / 9 = 1,000,000 µs.
                            long ptsUs = pts * 100L / 9L;
                            VideoFrame frame = new VideoFrame(video, keyframe, codec, ptsUs, data);
                            // The counters and lastReceivedPts track only type-1 frames.
                            if (video) {
                                player.receivedCount++;
                                if (keyframe) player.keyFrameCount++;
                                player.lastReceivedPts = ptsUs;
                            }
                            // Live: dacă sunt peste 75 de cadre în așteptare, golim
                            // ambele cozi și reluăm de la acest cadru cheie.
                            if (video && player.isLive && keyframe
                                    && videoQueue.size() > 75) {
                                videoQueue.clear();
                                audioQueue.clear();
                                // Counts flushes, not individual frames thrown away.
                                player.droppedCount++;
                            }
                            // Live: nu se așteaptă loc în coadă; dacă e plină, se golește.
                            // VOD: se așteaptă până la 30 s.
                            if (video) {
                                // A timeout of 0 makes offer return at once. For VOD it blocks for
                                // up to 30 s, and if the queue is still full this frame is skipped
                                // without clearing anything.
                                if (!videoQueue.offer(frame, player.isLive ? 0 : 30, TimeUnit.SECONDS)
                                        && player.isLive) {
                                    videoQueue.clear();
                                    audioQueue.clear();
                                }
                            } else {
                                // A full second queue clears only itself and leaves the first
                                // queue intact.
                                if (!audioQueue.offer(frame, player.isLive ? 0 : 30, TimeUnit.SECONDS)
                                        && player.isLive) {
                                    audioQueue.clear();
                                }
                            }
                            // Reset after every frame, whichever queue received it.
                            player.restartCount = 0;
                        }
                    } else {
                        throw new IOException("format necunoscut");
                    }
                } else {
                    String msg = "HTTP " + code;
                    // 403/404/415 are reported as HTTP errors instead of network errors.
                    if (code == HttpURLConnection.HTTP_FORBIDDEN
                            || code == HttpURLConnection.HTTP_NOT_FOUND
                            || code == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
                        // These three codes go to HttpErrorNotice and skip the generic
                        // network-error path. The finally block still disconnects and, for VOD,
                        // queues the end marker.
                        player.mainHandler.post(new HttpErrorNotice(player, generation, code, msg));
                        return;
                    }
                    throw new IOException(msg);
                }
            } catch (InterruptedException e) {
                // Interrupted: stop without reporting an error.
            } catch (Exception e) {
                // Failures from a reader that is closed or superseded by a newer generation are
                // dropped silently.
                if (!player.closed && generation == player.generation) {
                    Log.w("GaltazaEs", "retea: " + e);
                    player.errorText = "retea: " + e;
                    // String.valueOf turns a null message into the text "null".
                    String text = String.valueOf(e.getMessage());
                    if (!player.closed) {
                        player.mainHandler.post(new ErrorNotifier(player, text, 1));
                    }
                }
            } finally {
                if (connection != null) {
                    try { connection.disconnect(); } catch (Exception ignored) {}
                }
                // VOD: an empty frame marks the end of the stream
                if (!player.isLive && !player.closed && generation == player.generation) {
                    // The end marker is type-1, non-key, codec -1, with an empty payload,
                    // and put blocks until space frees. It is queued after every exit, errors
                    // included, while this generation is current.
                    try { videoQueue.put(new VideoFrame(true, false, -1, 0, new byte[0])); } catch (InterruptedException ignored) {}
                }
            }
        } else {
            ChunkLoader loader = (ChunkLoader) this.owner;
            FrameSink sink = (FrameSink) this.queue;
            int streamHandle = this.generation;
            Runnable onDone = (Runnable) this.completion;
            // Both executors are read from the loader on every run.
            TaskExecutor executor = loader.executor;
            try {
                TaskExecutor backgroundExecutor = loader.backgroundExecutor;
                // A missing background executor throws NullPointerException, which is not caught
                // here, though onDone still runs.
                Objects.requireNonNull(backgroundExecutor);
                // Queued before the connectivity check, so this action is scheduled whether or not
                // loading happens.
                executor.execute(new ExecutorAction(backgroundExecutor, 1));
                ConnectivityManager cm = (ConnectivityManager) loader.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    // Loads synchronously on the calling thread.
                    loader.load(sink, streamHandle);
                } else {
                    // No connection: hand the retry to the executor
                    executor.execute(
                            new ConnectivityRetry(loader, sink, streamHandle));
                }
            } catch (ServiceException e) {
                // On failure, pass the next handle to the fallback loader
                // The fallback gets the next handle, for example 4 becomes 5, with false as its
                // third argument.
                loader.fallbackLoader.loadFallback(sink, streamHandle + 1, false);
            } finally {
                // Runs after success, after the offline retry path, after the fallback, or after
                // an uncaught exception.
                onDone.run();
            }
        }
    }

    /**
     * Builds the stream reader. If generation no longer equals player.generation when run reaches
     * the loop, no frame is read and no end marker is queued.
     */
    public FrameStreamTask(EsStreamPlayer player, int generation, ArrayBlockingQueue<VideoFrame> videoQueue,
            ArrayBlockingQueue<VideoFrame> audioQueue) {
        mode = 0;
        owner = player;
        this.generation = generation;
        queue = videoQueue;
        completion = audioQueue;
    }
}
