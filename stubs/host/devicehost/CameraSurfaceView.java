/*
 * Stand-in for the screen's part in a SurfaceView: Robolectric's SurfaceView shadow hands out a
 * holder without a surface and never brings one up. Here the surface comes up as on a screen: on
 * the first turn after the view is attached to its window, the holder's callbacks hear
 * surfaceCreated and surfaceChanged (format, and the fixed size or else the view's size), and a
 * later setFixedSize to another size is heard as surfaceChanged again.
 */
package devicehost;

import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class CameraSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        view.post(holder::create);
    }

    private final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();
        private int width;
        private int height;
        private boolean fixed;
        private boolean created;

        void create() {
            if (!fixed) {
                width = view.getWidth();
                height = view.getHeight();
            }
            created = true;
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
            }
            emitSurfaceChanged(getRequestedFormat(), width, height);
        }

        @Override
        public void setFixedSize(int width, int height) {
            boolean changed = width != this.width || height != this.height;
            this.width = width;
            this.height = height;
            fixed = true;
            if (created && changed) {
                emitSurfaceChanged(getRequestedFormat(), width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }
    }
}
