/*
 * Exercises the library parts that run without Android: ActionSequence.runAll, FinishTask,
 * CoroutineLauncher, ContinuationWrapper, the two encoders with SchemaRegistry, and the
 * UnpairedSurrogateException message. The fake actions and the fake player append their calls to
 * log, and each test compares that log against the exact expected order. JUnit makes a fresh
 * instance for each test method, so log starts empty every time.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.*;
import kotlin.Result;
import org.junit.Test;

/* The library parts a caller drives without Android. */
public class LibraryPartsTest {
    final List<String> log = new ArrayList<>();
    /**
     * One shared exception object, so assertSame can prove runAll rethrows this very object rather
     * than a wrapper.
     */
    final ActionException error = new ActionException();

    Action action(String name, boolean fails) {
        return new Action() {
            public void apply() throws ActionException {
                log.add("apply " + name);
                // The failing action logs its apply before throwing, so the log shows the step was
                // tried; it is not itself rolled back.
                if (fails) throw error;
            }

            public void rollback() {
                log.add("rollback " + name);
            }
        };
    }

    @Test
    public void runAllAppliesInOrder() throws Exception {
        ActionSequence.runAll(List.of(action("a", false), action("b", false)));
        assertEquals(List.of("apply a", "apply b"), log);
    }

    @Test
    public void runAllRollsBackTheAppliedOnesInReverseAndRethrows() {
        // Trace: a and b apply, c throws, and d is never reached, so only b and then a are rolled
        // back.
        List<Action> actions = List.of(action("a", false), action("b", false), action("c", true), action("d", false));
        assertSame(error, assertThrows(ActionException.class, () -> ActionSequence.runAll(actions)));
        assertEquals(List.of("apply a", "apply b", "apply c", "rollback b", "rollback a"), log);
    }

    /**
     * old sits in the parameters beforehand; chosen (type 2, index 1) is the one FinishTask is
     * asked to add.
     */
    final SelectionOverride old = new SelectionOverride(1, 0), chosen = new SelectionOverride(2, 1);

    PlaybackController controller() {
        SelectionParametersBuilder builder = new SelectionParametersBuilder(null);
        builder.disabledTypes.addAll(List.of(1, 2));
        builder.addOverride(old);
        PlaybackController c = new PlaybackController();
        c.trackSelector = new TrackChooser(new SelectionParameters(builder));
        c.player = new PlayerEngine() {
            public void seekTo(long position, int index) { log.add("seek " + position + " " + index); }
            // A fixed index of 3, so "seek 500 3" shows FinishTask seeks within the player's
            // current item.
            public int getCurrentIndex() { return 3; }
            public void prepare() { log.add("prepare"); }
            public void setPlayWhenReady(int reason, boolean play) { log.add("play " + reason + " " + play); }
        };
        return c;
    }

    @Test
    public void finishOverridesTheTrackSeeksAndPlays() {
        PlaybackController c = controller();
        new FinishTask(c, chosen, 500, true).run();
        // Types 1 and 2 start disabled; after overriding a type-2 track only 1 is left, and chosen
        // is appended after old.
        assertEquals(Set.of(1), c.trackSelector.parameters.disabledTypes);
        assertEquals(List.of(old, chosen), c.trackSelector.parameters.overrides);
        assertEquals(List.of("seek 500 3", "prepare", "play 1 true"), log);
    }

    @Test
    public void finishOnlySeeksWhenNotAskedToPlay() {
        new FinishTask(controller(), chosen, 7, false).run();
        assertEquals(List.of("seek 7 3"), log);
    }

    @Test
    public void finishDoesNothingReleasedOrWithoutSelector() {
        PlaybackController released = controller(), bare = controller();
        released.released = true;
        SelectionParameters before = released.trackSelector.parameters;
        bare.trackSelector = null;
        new FinishTask(released, chosen, 1, true).run();
        new FinishTask(bare, chosen, 1, true).run();
        // The same parameters object and an empty log mean neither controller was touched at all.
        assertSame(before, released.trackSelector.parameters);
        assertEquals(List.of(), log);
    }

    /**
     * Fields rather than locals, because the block lambda has to assign them.
     */
    Object receiver, completion;

    @Test
    public void launcherRunsTheBlockOnlyWhenStarted() {
        CoroutineLauncher launcher = new CoroutineLauncher(new ScopeContext() {}, (r, c) -> {
            receiver = r;
            completion = c;
            return "value";
        });
        // Constructing the launcher does not run the block.
        assertNull(receiver);
        launcher.runCoroutine();
        assertSame(launcher, receiver);
        assertSame(launcher, completion);
        assertEquals("value", launcher.result);
    }

    @Test
    public void launcherCompletesWithTheFailureAndRethrowsIt() {
        IllegalStateException cause = new IllegalStateException();
        // A plain throw and one wrapped in RecoveredException must both end with the unwrapped
        // cause recorded as a Result.Failure and rethrown.
        for (RuntimeException thrown : List.of(cause, new RecoveredException(cause))) {
            CoroutineLauncher launcher = new CoroutineLauncher(new ScopeContext() {}, (r, c) -> { throw thrown; });
            assertSame(cause, assertThrows(IllegalStateException.class, launcher::runCoroutine));
            assertSame(cause, ((Result.Failure) launcher.result).exception);
        }
    }

    @Test
    public void wrapperKeepsInputSetsSignBitAndReentersOwner() {
        List<SuspendContinuation> got = new ArrayList<>();
        // ArrayList.add returns true, so the task records the continuation it was given and
        // returns "next".
        ContinuationWrapper wrapper = new ContinuationWrapper(c -> got.add(c) ? "next" : null, null);
        wrapper.state = 5;
        assertEquals("next", wrapper.invokeSuspend("in"));
        assertEquals("in", wrapper.input);
        // Only the sign bit is added: Integer.MIN_VALUE | 5 is -2147483643.
        assertEquals(Integer.MIN_VALUE | 5, wrapper.state);
        assertEquals(List.of(wrapper), got);
    }

    /**
     * Reads the specs in registration order; a type with no registered specs makes get return null
     * and the loop fail.
     */
    static List<Integer> numbers(Class<?> type) {
        List<Integer> numbers = new ArrayList<>();
        for (FieldSpec spec : SchemaRegistry.SPECS.get(type)) {
            assertSame(FieldPolicy.DEFAULT, spec.policy);
            numbers.add(spec.number);
        }
        return numbers;
    }

    @Test
    public void encodersRegisterTheirFieldsAndRejectEveryValue() {
        for (Encoder encoder : List.of(ProtoEncoder.INSTANCE, MessageEncoder.INSTANCE)) {
            EncodeSink sink = new EncodeSink() {};
            // A non-message value, a null value and a sink of the wrong type must each throw.
            assertThrows(ClassCastException.class, () -> encoder.encode("x", sink));
            assertThrows(NullPointerException.class, () -> encoder.encode(null, sink));
            assertThrows(ClassCastException.class, () -> encoder.encode(null, "not a sink"));
        }
        // Checked after both encoder instances were used in the loop above.
        assertEquals(List.of(1, 2), numbers(MessageType.class));
        assertEquals(List.of(1, 2, 3), numbers(EncodedMessage.class));
    }

    @Test
    public void unpairedSurrogateMessage() {
        // The index comes first and the length second: 3 and 10.
        assertEquals("Unpaired surrogate at index 3 of 10", new UnpairedSurrogateException(3, 10).getMessage());
    }
}
