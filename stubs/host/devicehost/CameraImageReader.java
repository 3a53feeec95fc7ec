/*
 * Stand-in for the image queue of an ImageReader: Robolectric's ImageReader shadow (kept for the
 * reader's surface and close) yields no image that a camera writes. Frames that the stand-in camera
 * (CameraService) puts to the reader's surface wait here, up to the reader's maxImages less the
 * images acquired and not closed (a full queue drops frames, as a stalled stream does);
 * acquireLatestImage hands out the newest as an Image of the reader's size and format whose one
 * plane holds the JPEG bytes, as a JPEG ImageReader does, and drops the older ones.
 */
package devicehost;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class CameraImageReader extends ShadowImageReader {
    private static final Map<Surface, CameraImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject private ImageReader reader;
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    private int acquired;

    /** The open reader whose surface this is, or null. */
    static CameraImageReader of(Surface surface) {
        return READERS.get(surface);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, this);
        return surface;
    }

    synchronized void queue(byte[] jpeg) {
        if (frames.size() + acquired < reader.getMaxImages()) {
            frames.add(jpeg);
        }
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        if (frames.isEmpty()) {
            return null;
        }
        if (acquired == reader.getMaxImages()) {
            throw new IllegalStateException("maxImages (" + acquired + ") has already been acquired");
        }
        byte[] jpeg = frames.getLast();
        frames.clear();
        acquired++;
        return new Frame(jpeg);
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        READERS.values().remove(this);
        synchronized (this) {
            frames.clear();
        }
    }

    private final class Frame extends Image {
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private final Plane[] planes;
        private boolean closed;

        Frame(byte[] jpeg) {
            ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            planes = new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return reader.getImageFormat();
        }

        @Override
        public int getWidth() {
            return reader.getWidth();
        }

        @Override
        public int getHeight() {
            return reader.getHeight();
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            synchronized (CameraImageReader.this) {
                if (!closed) {
                    closed = true;
                    acquired--;
                }
            }
        }
    }
}
