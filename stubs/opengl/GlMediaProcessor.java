// Stand-in for opengl.GlMediaProcessor, the OpenGL ES render path of the export. The renderer is
// NOT rebuilt here: MediaProcessingService sets useFfmpeg = true before it checks, so this path
// is never taken and every export runs through ffmpeg. If it were reached, process() fails in the
// one way the service reads as a failure (an exception), and the service falls back to ffmpeg.
package opengl;

import android.content.Context;

public class GlMediaProcessor {
    private volatile boolean cancelled;

    /**
     * The service passes its EditingMedia, the SegmentLocator of masks and its ffmpeg log
     * callback; the stand-in keeps none of them, so the parameters take any type.
     */
    public GlMediaProcessor(Object editingMedia, Object segments, Object logCallback) {
    }

    /** Always fails: the service treats a thrown exception as "not processed". */
    public void process(Context context) {
        throw new UnsupportedOperationException(cancelled
                ? "OpenGL ES render path cancelled"
                : "OpenGL ES render path is not available in this build; use ffmpeg");
    }

    public void cancel() {
        cancelled = true;
    }
}
