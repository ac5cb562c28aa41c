/*
 * Stand-in for the engine's texture registry: a SurfaceProducer hands a player the Surface it
 * draws on and tells a callback when that surface comes and goes; PlainSurfaceProducer is one
 * over a SurfaceTexture made by the host.
 */
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import unnamed.SurfaceListener;

public interface TextureRegistry {

    interface SurfaceProducer {

        void setCallback(SurfaceListener callback);

        Surface getSurface();
    }

    final class PlainSurfaceProducer implements SurfaceProducer {

        private final Surface surface;
        private SurfaceListener callback;

        public PlainSurfaceProducer(SurfaceTexture texture) {
            surface = new Surface(texture);
        }

        @Override
        public void setCallback(SurfaceListener callback) {
            this.callback = callback;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
