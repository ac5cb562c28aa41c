/*
 * Applies a list of Action objects in order and undoes them when one fails with ActionException.
 */
package unnamed;

import java.util.List;

public abstract class ActionSequence {

   // Applies the actions in order; on failure the already applied ones are rolled back in reverse order.
   public static void runAll(List actions) throws ActionException {
      if(!actions.isEmpty()) {
         int i = 0;

         try {
            do {
               ((Action)actions.get(i)).apply();
               i++;
            } while(i < actions.size());

         } catch (ActionException e) {
            // The failing action was never applied, so it is not rolled back: the decrement starts
            // with the last action that succeeded, and the original exception is rethrown
            // afterwards.
            --i;

            for(; i >= 0; --i) {
               ((Action)actions.get(i)).rollback();
            }

            throw e;
         }
      }

   }
}
