/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here
 * serves. Its engine keeps the holder given to onCreate, and invalidate() draws a frame on it.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private SurfaceHolder mHolder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        /**
         * Draws at once on the caller's thread; the library's invalidate only requests a draw for
         * a later frame.
         */
        public void invalidate() {
            Canvas canvas = mHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
