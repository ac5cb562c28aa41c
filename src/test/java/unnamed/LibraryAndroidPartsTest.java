/*
 * Tests the library parts that need Android: a loader step run through FrameStreamTask, and
 * reading at offsets with InputStreamMediaDataSource. The step test swaps in executors that only
 * record queued tasks, and a ChunkLoader whose load and fallback only log, so the log shows the
 * order of queueing, loading, fallback and completion. The data source wraps ten bytes 0..9 in a
 * stream that counts resets and can be made to fail, showing when the source reads on and when it
 * seeks back.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/* The library parts that need Android: the loader step and the media data source. */
@RunWith(RobolectricTestRunner.class)
public class LibraryAndroidPartsTest {
    final List<String> log = new ArrayList<>();
    /**
     * Tasks handed to an executor; tests run them by hand to see what each does later.
     */
    final List<Runnable> queued = new ArrayList<>();
    final FrameSink sink = new FrameSink() {};
    ServiceException failure;

    TaskExecutor executor(String name) {
        return new TaskExecutor() {
            public void execute(Runnable task) { queued.add(task); log.add(name + " queued"); }
            public void run(int kind) { log.add(name + " run " + kind); }
        };
    }

    void step(NetworkInfo network, TaskExecutor background) {
        // The active network is set before the loader is built, so the step sees that state.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        ChunkLoader loader = new ChunkLoader(executor("main"), background, RuntimeEnvironment.getApplication(),
                (s, handle, force) -> log.add("fallback " + handle + " " + force + " " + (s == sink))) {
            public void load(FrameSink s, int handle) throws ServiceException {
                log.add("load " + handle + " " + (s == sink));
                if (failure != null) throw failure;
            }
        };
        // Handle 4 is the one loaded; the fallback and retries use the next handle, 5.
        new FrameStreamTask(loader, sink, 4, () -> log.add("done")).run();
    }

    static NetworkInfo network(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
    }

    @Test
    public void loaderStepLoadsTheHandleOnline() {
        step(network(true), executor("background"));
        assertEquals(List.of("main queued", "load 4 true", "done"), log);
        queued.get(0).run();
        // The task queued on main asks the background executor to run with kind 1.
        assertEquals("background run 1", log.get(3));
    }

    @Test
    public void offlineQueuesARetryForTheNextHandle() {
        // No active network and a disconnected one behave the same: nothing is loaded and two
        // tasks go to main.
        for (NetworkInfo offline : new NetworkInfo[] {null, network(false)}) {
            log.clear();
            queued.clear();
            step(offline, executor("background"));
            assertEquals(List.of("main queued", "main queued", "done"), log);
            queued.get(1).run();
            // The second queued task hands handle 5 to the fallback with force false.
            assertEquals("fallback 5 false true", log.get(3));
        }
    }

    @Test
    public void serviceFailureHandsTheNextHandleToTheFallback() {
        failure = new ServiceException();
        step(network(true), executor("background"));
        // A ServiceException from load sends handle 5 to the fallback right away, before done.
        assertEquals(List.of("main queued", "load 4 true", "fallback 5 false true", "done"), log);
    }

    @Test
    public void doneRunsWhenTheStepThrows() {
        // A null background executor throws before anything is queued, yet done still runs.
        assertThrows(NullPointerException.class, () -> step(network(true), null));
        assertEquals(List.of("done"), log);
    }

    /**
     * Counts reset calls, the data source's way of seeking back.
     */
    int resets;
    boolean fail;
    final byte[] b = new byte[4];
    final InputStreamMediaDataSource source = new InputStreamMediaDataSource(new SeekableInputStream(
            new FilterInputStream(new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9})) {
                public void reset() throws IOException { resets++; super.reset(); }
                public int read(byte[] d, int o, int n) throws IOException {
                    int read = super.read(d, o, n);
                    // The bytes are consumed before the throw, so the stream position moves even
                    // on a failed read.
                    if (fail) throw new IOException();
                    return read;
                }
            }));

    @Test
    public void readAtReadsInSequenceAndSeeksBack() {
        assertEquals(4, source.readAt(0, b, 0, 4));
        assertEquals(4, source.readAt(4, b, 0, 4));
        assertArrayEquals(new byte[] {4, 5, 6, 7}, b);
        // Reading 0..3 then 4..7 needs no reset, since each read starts where the last one ended.
        assertEquals(0, resets);
        assertEquals(2, source.readAt(1, b, 1, 2));
        assertArrayEquals(new byte[] {4, 1, 2, 7}, b);
        // Going back to offset 1 from 8 takes one reset; only b[1..2] are written.
        assertEquals(1, resets);
    }

    @Test
    public void readAtGivesMinusOnePastWhatIsAvailable() {
        assertEquals(4, source.readAt(0, b, 0, 4));
        // Offset 10 is the end of the ten bytes, so −1, with no reset because it lies ahead.
        assertEquals(-1, source.readAt(10, b, 0, 4));
        assertEquals(0, resets);
        assertEquals(2, source.readAt(8, b, 0, 4));
        // From offset 8 only two bytes remain; the rest of b keeps its old values.
        assertArrayEquals(new byte[] {8, 9, 2, 3}, b);
    }

    @Test
    public void readAtSeeksAgainAfterAFailedRead() {
        fail = true;
        // A failed read returns −1 instead of throwing.
        assertEquals(-1, source.readAt(0, b, 0, 4));
        fail = false;
        assertEquals(4, source.readAt(0, b, 0, 4));
        assertArrayEquals(new byte[] {0, 1, 2, 3}, b);
        // The failed read moved the stream, so reading offset 0 again needs one reset.
        assertEquals(1, resets);
    }
}
