/*
 * Applies a track selection override to a controller's selector and then seeks its player,
 * optionally preparing and starting playback. It does nothing once the controller is released or
 * when it has no selector.
 */
package unnamed;

public final class FinishTask implements Runnable {
   public final PlaybackController controller;
   public final SelectionOverride override;
   public final long position;
   public final boolean startPlayback;

   public FinishTask(PlaybackController controller, SelectionOverride override, long position, boolean startPlayback) {
      this.controller = controller;
      this.override = override;
      this.position = position;
      this.startPlayback = startPlayback;
   }

   @Override
   public final void run() {
      PlayerHandle player = this.controller.player;
      if(!this.controller.released) {
         TrackChooser selector = this.controller.trackSelector;
         if(selector != null) {
            SelectionParameters parameters;
            // The parameters are read under the selector's lock, copied into a builder, and
            // replaced as a whole rather than edited in place.
            synchronized(selector.lock) {
               parameters = selector.parameters;
            }

            SelectionParametersBuilder builder = new SelectionParametersBuilder(parameters);
            // Type 2 is removed from disabledTypes before the override is added.
            builder.disabledTypes.remove(Integer.valueOf(2));
            builder.addOverride(this.override);
            selector.setParameters(new SelectionParameters(builder));
            PlayerEngine engine = (PlayerEngine)player;
            // Seeks within the current item; prepare runs before setPlayWhenReady when
            // startPlayback is set.
            engine.seekTo(this.position, engine.getCurrentIndex());
            if(this.startPlayback) {
               engine.prepare();
               engine.setPlayWhenReady(1, true);
            }

         }
      }
   }
}
