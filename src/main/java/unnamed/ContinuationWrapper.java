/*
 * Resumes a SuspendTask by storing the incoming value, setting the sign bit of state and
 * re-entering owner.execute with itself.
 */
package unnamed;

public final class ContinuationWrapper extends SuspendContinuation {

   public Object input;
   public int state;
   public final SuspendTask owner;

   public ContinuationWrapper(SuspendTask owner, SuspendContinuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object input) {
      this.input = input;
      // Only the sign bit is set; the lower bits keep whatever execute stored.
      this.state |= Integer.MIN_VALUE;
      return this.owner.execute(this);
   }
}
