/*
 * Runs one decoding loop on a worker thread, chosen by mode: mode 0 feeds VideoFrame items from
 * the shared queue into a MediaCodec video decoder and releases decoded buffers to the surface
 * against the player's clock, while any other mode plays queued audio frames through a mono 16-bit
 * AudioTrack. Both loops exit once player.closed is set or player.generation no longer matches the
 * generation captured at construction, so changing the generation retires a worker. Clock, latency
 * estimates and counters live in EsStreamPlayer fields that the video loop reads and writes on
 * every pass.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PlaybackWorker implements Runnable {
    /**
     * 0 selects the video loop; every other value selects the audio loop.
     */
    public final int mode;
    public final EsStreamPlayer player;
    public final int generation;
    /**
     * Shared with the producer; both loops cast each polled item to VideoFrame.
     */
    public final ArrayBlockingQueue queue;
    public PlaybackWorker(EsStreamPlayer player, int generation, ArrayBlockingQueue queue, int mode) {
        this.mode = mode;
        this.player = player;
        this.generation = generation;
        this.queue = queue;
    }

    /**
     * Keeps at most one pending input frame and one held output buffer across passes, so a frame
     * that finds no free input buffer, or an output buffer that is not yet due, is retried on the
     * next pass instead of being lost.
     */
    private final void decodeVideo() {
        MediaCodec codec = null;
        int codecType = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        VideoFrame pending = null;
        long lastPts = 0;
        // Starts true so frames before the first key frame are discarded; cleared once a decoder
        // exists.
        boolean needCodecConfig = true;
        // -1 means no buffer is held.
        int outputBufferIndex = -1;
        try {
            while (!player.closed && generation == player.generation) {
                // Without a surface nothing is polled, so frames stay queued until the surface is
                // ready.
                if (!player.surfaceReady) { Thread.sleep(50); continue; }

                if (pending == null) {
                    // Waits up to 200 ms while no decoder exists, but only 2 ms once one runs, so
                    // output keeps draining between inputs.
                    pending = (VideoFrame) queue.poll(codec == null ? 200 : 2, TimeUnit.MILLISECONDS);
                }
                // Type -1 is a control item rather than media: it posts PlayerTask 4, pauses 200
                // ms and is consumed.
                if (pending != null && pending.type == -1) {
                    player.mainHandler.post(new PlayerTask(player, 4));
                    Thread.sleep(200);
                    pending = null;
                    continue;
                }
                if (pending != null && needCodecConfig && !pending.keyFrame) {
                    pending = null;
                    continue;
                }

                // A decoder is built on the first frame and again whenever the frame type differs
                // from the current decoder's type; the old one is stopped and released first, and
                // an output buffer it still held is dropped with it.
                if (pending != null
                        && (codec == null || pending.type != codecType)) {
                    if (codec != null) {
                        try { codec.stop(); codec.release(); } catch (Exception ignored) {}
                        codec = null;
                        outputBufferIndex = -1;
                    }
                    codecType = pending.type;
                    codec = player.createVideoDecoder(codecType);
                    player.decoderStarted = codec != null;
                    // Failure ends the loop for good; the error text names H.265 for type 2 and
                    // H.264 for any other type.
                    if (codec == null) {
                        // decodorul nu porneste → oprim stream-ul complet
                        String msg = "decodorul " + (codecType == 2 ? "H.265" : "H.264")

                                + " nu porne\u0219te pe acest telefon";
                        player.mainHandler.post(new ErrorNotifier(player, msg, 0));
                        return;
                    }

                    needCodecConfig = false;
                }

                if (pending != null && codec != null) {
                    // Timeout 0: if no input buffer is free, pending stays set and is offered
                    // again on the next pass.
                    int inputBufferIndex = codec.dequeueInputBuffer(0);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(inputBufferIndex);
                        if (buf != null && buf.capacity() >= pending.data.length) {
                            buf.clear();
                            buf.put(pending.data);
                            codec.queueInputBuffer(inputBufferIndex, 0, pending.data.length, pending.ptsUs,
                                    pending.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            player.decoderInputCount++;
                            player.lastQueuedPts = pending.ptsUs;
                        } else {
                            // A frame larger than the input buffer is dropped, but an empty buffer
                            // carrying its pts is still queued so the slot goes back to the codec.
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, pending.ptsUs, 0);
                        }
                        pending = null;
                    }
                }

                if (codec == null) continue;

                // Sync is adjusted here only on idle passes with no held output and no pending
                // input.
                if (outputBufferIndex < 0 && pending == null && player.isLive) {
                    player.adjustLiveSync();
                }

                if (outputBufferIndex < 0) {
                    // Waits at most 2000 µs, i.e. 2 ms.
                    int rawIndex = codec.dequeueOutputBuffer(info, 2000);
                    if (rawIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        player.updateVideoSize(codec.getOutputFormat());
                    } else if (rawIndex >= 0) {
                        outputBufferIndex = rawIndex;
                        lastPts = info.presentationTimeUs;
                        player.decoderOutputCount++;

                        if (player.isLive && player.lastQueuedPts > 0) {
                            // Gap between the newest queued input pts and this output's pts, used
                            // as a decode latency sample; input at 5_300_000 and output at
                            // 5_000_000 give 300_000.
                            long latency = player.lastQueuedPts - lastPts;
                            long now = EsStreamPlayer.nowMicros();

                            // Samples outside 0..4 s are ignored. The first valid sample seeds
                            // decodeLatency; after that, the minimum seen over each window
                            // longer than 2 s replaces it and the window restarts.
                            if (latency >= 0 && latency < 4_000_000) {
                                player.minLatency = Math.min(player.minLatency, latency);
                                if (player.decodeLatency < 0) player.decodeLatency = latency;
                                if (now - player.latencyWindowStart > 2_000_000) {
                                    player.decodeLatency = player.minLatency;
                                    player.minLatency = Long.MAX_VALUE;
                                    player.latencyWindowStart = now;
                                }
                            }
                        }

                        // End-of-stream buffers are returned unrendered and not treated as a
                        // frame.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            codec.releaseOutputBuffer(rawIndex, false);
                            outputBufferIndex = -1;
                        }
                    }
                }

                if (outputBufferIndex >= 0) {
                    // A negative clock means no clock yet, so the first decoded frame sets it.
                    if (player.clockPosition() < 0) {
                        long initClock = lastPts;
                        if (player.isLive && player.lastReceivedPts > 0) {
                            // On a live stream the clock starts behind the stream end by latency
                            // plus syncBuffer: lastReceivedPts 10_000_000, latency 300_000,
                            // syncBuffer 500_000 and lastPts 9_500_000 give min(9_500_000,
                            // 9_200_000) = 9_200_000, so this frame waits 300 ms.
                            long desired = player.lastReceivedPts - Math.max(0, player.decodeLatency);
                            initClock = Math.min(lastPts, desired - player.syncBuffer);
                        }

                        player.setClock(initClock);
                        player.startPts = lastPts;
                        player.lastBufferIncrease = EsStreamPlayer.nowMicros();
                        player.lastBufferDecrease = player.lastBufferIncrease;
                    }
                    player.adjustLiveSync();
                    long diff = lastPts - player.clockPosition();

                    // While paused after output has started, the buffer is held and retried every
                    // 10 ms.
                    if (!player.playing && player.firstFrameReported) { Thread.sleep(10); continue; }

                    // Early frames wait in steps of at most 10 ms while the same buffer stays
                    // held, e.g. diff 40_000 sleeps 10 ms; a frame more than 3 s ahead resets the
                    // clock to its pts instead. Before output starts there is no waiting.
                    if (diff > 15_000 && player.firstFrameReported) {
                        if (diff > 3_000_000) {
                            player.setClock(lastPts);
                        } else {
                            Thread.sleep(Math.min(10, diff / 1000));
                        }
                        continue;
                    }
                    // Frames up to 400 ms late are shown and later ones are dropped, so diff
                    // -500_000 releases without rendering; while firstFrameReported is false every
                    // frame renders.
                    boolean render = diff > -400_000 || !player.firstFrameReported;
                    if (render) codec.releaseOutputBuffer(outputBufferIndex, System.nanoTime());
                    else        codec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = -1;

                    if (render) {
                        player.renderedCount++;
                        player.videoRendered = true;
                    }
                    // Called after each release for as long as firstFrameReported is false.
                    if (!player.firstFrameReported) {
                        player.onFirstFrame(codec);

                    } else if (player.hasError && render) {
                        // ecran au revenit dupa eroare — stergem
                        player.hasError = false;
                        player.mainHandler.post(new PlayerTask(player, 1));
                    }
                }

            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // Errors are reported only for the current generation of an open player; a stale or
            // closed worker exits silently.
            if (!player.closed && generation == player.generation) {
                android.util.Log.w("GaltazaEs", "video: " + e);
                player.errorText = "video: " + e;
                String err = String.valueOf(e.getMessage());
                if (!player.closed) player.mainHandler.post(new ErrorNotifier(player, err, 1));
            }

        } finally {
            // stop and release are guarded separately so release still runs if stop throws.
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                try { codec.release(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public final void run() {
        // Mode 0 runs the video loop; every other mode falls to default and runs the audio loop
        // inline.
        switch (mode) {
            default:
                MediaCodec codec = null;
                int sampleRate = 0; AudioTrack audioTrack = null;
                long bufferLatencyUs = 0;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                VideoFrame pending = null;

                double lastPlayRate = 1.0;
                try {
                    while (!player.closed && generation == player.generation) {
                        VideoFrame frame = (VideoFrame) queue.poll(200, TimeUnit.MILLISECONDS);
                        if (frame == null) continue;
                        int type = frame.type;
                        // Only types 10, 11 and 12 are handled; other items are discarded. Type 12
                        // carries ADTS data decoded through an AAC MediaCodec, while the other two
                        // are written directly.
                        if (type != 10 && type != 11 && type != 12) continue;

                        // The AudioTrack is created lazily from the first frames because the
                        // sample rate is not known in advance.
                        if (sampleRate == 0) {
                            if (frame.type == 12) {
                                sampleRate = EsStreamPlayer.adtsSampleRate(frame.data);
                                // Frames whose ADTS header yields no rate are skipped until one
                                // does.
                                if (sampleRate == 0) continue;

                            } else {
                                // Without a header the rate is estimated from the byte rate
                                // between the first two frames: 320 bytes over 20_000 µs give
                                // 16_000 bytes/s, above 12_000, so 16000 Hz; 160 bytes over the
                                // same span, or a non-positive gap, give 8000 Hz.
                                if (pending == null) { pending = frame; continue; }
                                long dtUs = frame.ptsUs - pending.ptsUs;
                                int bytesPerSec = dtUs > 0 ? (int) (pending.data.length * 1000000L / dtUs) : 8000;
                                sampleRate = bytesPerSec > 12000 ? 16000 : 8000;
                            }
                            // At least twice the platform minimum and at least 200 ms of 16-bit
                            // mono samples: 8000 Hz gives 8000 / 5 * 2 = 3200 bytes.
                            int bufSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, sampleRate / 5 * 2);
                            audioTrack = new AudioTrack.Builder()
                                    .setAudioAttributes(
                                            new AudioAttributes.Builder()
                                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                                    .setAudioFormat(
                                            new AudioFormat.Builder()
                                                    .setSampleRate(sampleRate)
                                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                    .build())
                                    .setBufferSizeInBytes(bufSize)
                                    .setTransferMode(AudioTrack.MODE_STREAM)
                                    .build();
                            audioTrack.setVolume(player.volume);
                            audioTrack.play();
                            // bufferLatencyUs = cat de mult se joaca din buffer-ul audio
                            bufferLatencyUs = (long) (bufSize / 2) * 1_000_000 / sampleRate;
                            // Only the ADTS path gets a decoder; on the estimated path codec stays
                            // null.
                            if (frame.type == 12) {
                                codec = EsStreamPlayer.createAacDecoder(sampleRate, frame.data);
                            }
                            // The first frame held for rate estimation is written here so it is
                            // not lost.
                            if (pending != null) {
                                player.writeG711(audioTrack, pending, bufferLatencyUs);
                                pending = null;
                            }
                        }
                        if (audioTrack == null) continue;
                        // Muted whenever speed is not 1.0.
                        audioTrack.setVolume(player.speed == 1.0 ? player.volume : 0f);
                        // Live streams follow clockRate with pitch kept at 1; lastPlayRate is
                        // updated before the call, so a rejected rate is not retried until
                        // clockRate changes again.
                        if (player.isLive && lastPlayRate != player.clockRate) {
                            lastPlayRate = player.clockRate;
                            try {
                                audioTrack.setPlaybackParams(
                                        audioTrack.getPlaybackParams()
                                                .setSpeed((float) lastPlayRate)
                                                .setPitch(1.0f));
                            } catch (Exception ignored) {
                            }
                        }
                        if (frame.type == 12) {
                            // If creating the AAC decoder returned null, AAC frames are dropped.
                            if (codec != null) player.decodeAac(codec, audioTrack, frame, bufferInfo, bufferLatencyUs);
                        } else {
                            player.writeG711(audioTrack, frame, bufferLatencyUs);
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    // Unlike the video loop, audio errors are only logged.
                    android.util.Log.w("GaltazaEs", "audio: " + e);
                } finally {
                    // Track and decoder are released on every exit path.
                    if (audioTrack != null) { try { audioTrack.stop(); } catch (Exception ignored) {} audioTrack.release(); }
                    if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); }
                }
                return;
            case 0:
                decodeVideo();
        }
    }
}
