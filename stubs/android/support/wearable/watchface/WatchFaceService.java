/*
 * Stand-in for the Wearable Support Library's WatchFaceService, which no registry here serves. It
 * holds only the members that Line calls or overrides. The watch (here, whoever plays its part)
 * calls the engine's callbacks, and the engine records the ambient and visible state they report.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

    /**
     * Ambient and visible flags change here only through these super methods; the library and
     * platform record them before calling the callbacks.
     */
    public class Engine extends WallpaperService.Engine {
        private boolean mInAmbientMode;
        private boolean mVisible;

        /** The watch's system UI reads the style; there is none here to show it. */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        @Override
        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }
    }
}
