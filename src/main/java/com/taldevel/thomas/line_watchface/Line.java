/*
 * Draws a watch face on a canvas. Each frame paints a background, a ring of sixty tick marks
 * (radial on round screens, a square frame otherwise), an optional date or battery dial, a second
 * line, a minute line and the hour number in the centre. Five settings (accent color, dark
 * background, ambient style, 24-hour format and widget choice) are loaded through LineUtil when
 * the engine is created. They are replaced whenever a config DataMap arrives over the Wearable
 * Data API, and the new values are written back through LineUtil. A Handler message loop redraws
 * once per second only while the face is visible and interactive, and the system's minute tick
 * drives redraws in ambient mode. The GoogleApiClient connects each time the face becomes visible;
 * on connection it registers the data listener and fetches the stored config.
 */
package com.taldevel.thomas.line_watchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.text.DateFormatSymbols;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Watch face showing the hour as text and the minute and second as lines. In ambient mode, the
 * seconds aren't displayed. On devices with low-bit ambient mode, the minute and second lines are
 * drawn without anti-aliasing in ambient mode.
 */
public class Line extends CanvasWatchFaceService {
    /**
     * Built once and shared by all paints: the light face is for the large hour number, the
     * regular one for the date text and the battery dial labels.
     */
    private static final Typeface LIGHT_TYPEFACE = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private static final Typeface REGULAR_TYPEFACE = Typeface.create("sans-serif", Typeface.NORMAL);

    /**
     * These values only seed the paints in onCreate; onDraw overwrites every one of them on each
     * frame from the chosen palette, so palette changes belong there.
     */
    int backgroundColor = Color.argb(255, 0, 0, 0);
    int dashColor = Color.argb(41, 255, 255, 255);
    int bigDashColor = Color.argb(82, 255, 255, 255);
    int secondColor = Color.argb(124, 255, 255, 255);
    int batteryRippleColor = Color.argb(255, 24, 24, 24);
    int batteryArcColor = Color.argb(255, 72, 72, 72);
    /**
     * Recomputed in onDraw as the background color with zero alpha, so the battery gradient fades
     * into the background's own hue rather than into transparent black.
     */
    int transparentColor = Color.argb(0, 0, 0, 0);

    private static final String TAG = "Line";

    /**
     * Update rate in milliseconds for interactive mode. We update once a second to advance the
     * seconds hand.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Registering a null receiver only returns the current sticky battery intent. The level is
     * divided by scale and returned as a percentage, which the dial maps as 0 to 100. It returns 50
     * when either extra is absent.
     */
    public float getBatteryLevel() {
        // Passing a null receiver registers nothing, so there is nothing to unregister; the call
        // runs on every frame that shows the battery widget.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if(level == -1 || scale == -1) {
            return 50.0f;
        }

        // Casting before the arithmetic keeps the fraction: level 1 with scale 3 gives 33.33,
        // where integer arithmetic would give 33.
        return (float)level * 100 / scale;
    }

    @Override
    public Engine onCreateEngine() {
        // All drawing and connection state lives in the engine, so each engine the system requests
        // starts from its own fields.
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener
    {
        /**
         * color is the ARGB accent for the hour text and minute line; background true forces the
         * dark palette; ambient true makes ambient mode dark with white hands; time_format true
         * keeps 24-hour hours; widget 1 shows weekday and day, 2 shows month and day, 3 shows the
         * battery dial, and any other value shows nothing.
         */
        int color;
        Boolean background,
                ambient,
                time_format;
        int widget;

        /**
         * mLowBitAmbient comes from onPropertiesChanged and is read in onAmbientModeChanged;
         * mRound comes from onApplyWindowInsets and selects the tick layout in onDraw.
         */
        boolean mLowBitAmbient;
        Boolean mRound;

        /**
         * The handler reschedules itself. After invalidating, it waits until the next whole
         * second: at a time ending in 1234 ms, 1234 % 1000 = 234, so the delay is 766 ms, which
         * keeps ticks on second boundaries instead of drifting.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        // The loop stops simply by not posting again once the face is hidden or
                        // ambient; updateTimer restarts it.
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        boolean mMute;
        /**
         * Reset to the current time at the start of every onDraw, and given a new time zone by the
         * receiver and on becoming visible.
         */
        Time mTime;
        Paint mHourPaint;
        Paint mMinutePaint;
        /**
         * A blurred stroke in the background color at alpha 200, drawn beneath the minute and
         * second lines so they stand off the tick marks behind them.
         */
        Paint mMinutePaintShadow;
        Paint mBackgroundPaint;
        Paint mOverlayPaint;
        Paint mOverlayPaint2;
        Paint mDatePaint;
        Paint mBatteryBackgroundPaint;
        Paint mBatteryRipplePaint;
        /**
         * Receives a new gradient shader on every battery-widget frame in onDraw.
         */
        Paint mBatteryOverlayPaint;
        Paint mBatteryArcPaint;
        Paint mBatteryDashPaint;
        Paint mBatteryArcTextPaint;
        Paint mBatteryIndicatorBGPaint;
        Paint mBatteryIndicatorPaint;
        Paint mBatteryFillPaint;
        Paint mDashPaint;
        Paint mBigDashPaint;
        Paint mSecondPaint;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // The system clock is hidden because the face draws its own time; cards peek short,
            // and the hotword and status indicators sit at top centre.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Line.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .setStatusBarGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .build());

            // Most colors set below are replaced on every frame in onDraw; only widths, caps,
            // typefaces, sizes and blur stay as configured here.
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(backgroundColor);
            mBackgroundPaint.setStyle(Paint.Style.FILL);

            mDashPaint = new Paint();
            mDashPaint.setAntiAlias(true);
            mDashPaint.setStrokeWidth(2f);
            mDashPaint.setColor(dashColor);

            mBigDashPaint = new Paint();
            mBigDashPaint.setAntiAlias(true);
            mBigDashPaint.setStrokeWidth(2f);
            mBigDashPaint.setColor(bigDashColor);

            mBatteryBackgroundPaint = new Paint();
            mBatteryBackgroundPaint.setColor(backgroundColor);
            mBatteryBackgroundPaint.setAntiAlias(true);

            mBatteryRipplePaint = new Paint();
            mBatteryRipplePaint.setColor(batteryRippleColor);
            mBatteryRipplePaint.setStrokeWidth(1f);
            mBatteryRipplePaint.setAntiAlias(true);
            mBatteryRipplePaint.setStyle(Paint.Style.STROKE);

            mBatteryOverlayPaint = new Paint();

            mBatteryArcPaint = new Paint();
            mBatteryArcPaint.setColor(batteryArcColor);
            mBatteryArcPaint.setStrokeWidth(1f);
            mBatteryArcPaint.setAntiAlias(true);
            mBatteryArcPaint.setStrokeCap(Paint.Cap.SQUARE);
            mBatteryArcPaint.setStyle(Paint.Style.STROKE);

            mBatteryDashPaint = new Paint();
            mBatteryDashPaint.setColor(batteryArcColor);
            mBatteryDashPaint.setStrokeWidth(2f);
            mBatteryDashPaint.setAntiAlias(true);
            mBatteryDashPaint.setStrokeCap(Paint.Cap.SQUARE);

            mBatteryArcTextPaint = new Paint();
            mBatteryArcTextPaint.setColor(batteryArcColor);
            mBatteryArcTextPaint.setAntiAlias(true);
            mBatteryArcTextPaint.setTypeface(REGULAR_TYPEFACE);
            mBatteryArcTextPaint.setTextSize(12);

            mBatteryIndicatorBGPaint = new Paint();
            mBatteryIndicatorBGPaint.setColor(backgroundColor);
            mBatteryIndicatorBGPaint.setAntiAlias(true);
            mBatteryIndicatorBGPaint.setStrokeWidth(2f);
            mBatteryIndicatorBGPaint.setStrokeCap(Paint.Cap.SQUARE);

            mBatteryIndicatorPaint = new Paint();
            mBatteryIndicatorPaint.setColor(batteryArcColor);
            mBatteryIndicatorPaint.setAntiAlias(true);
            mBatteryIndicatorPaint.setStrokeWidth(2f);
            mBatteryIndicatorPaint.setStrokeCap(Paint.Cap.SQUARE);

            mBatteryFillPaint = new Paint();
            mBatteryFillPaint.setColor(batteryArcColor);

            mMinutePaint = new Paint();
            mMinutePaint.setARGB(255, 48, 115, 211);
            mMinutePaint.setStrokeWidth(4f);
            mMinutePaint.setAntiAlias(true);
            mMinutePaint.setStrokeCap(Paint.Cap.SQUARE);

            mMinutePaintShadow = new Paint();
            mMinutePaintShadow.setARGB(200, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
            mMinutePaintShadow.setStrokeWidth(4f);
            mMinutePaintShadow.setAntiAlias(true);
            mMinutePaintShadow.setStrokeCap(Paint.Cap.SQUARE);
            // Blur radius 5 on a 4 px stroke spreads the shadow a few pixels past each side of the
            // line it sits under.
            mMinutePaintShadow.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

            mSecondPaint = new Paint();
            mSecondPaint.setColor(secondColor);
            mSecondPaint.setStrokeWidth(2f);
            mSecondPaint.setAntiAlias(true);
            mSecondPaint.setStrokeCap(Paint.Cap.SQUARE);

            mHourPaint = new Paint();
            mHourPaint.setARGB(255, 48, 115, 211);
            mHourPaint.setTextAlign(Paint.Align.CENTER);
            mHourPaint.setTypeface(LIGHT_TYPEFACE);
            // onDraw centres this 60 px text vertically using its ascent and descent.
            mHourPaint.setTextSize(60);
            mHourPaint.setAntiAlias(true);

            mDatePaint = new Paint();
            mDatePaint.setARGB(255, 100, 100, 100);
            mDatePaint.setTextAlign(Paint.Align.CENTER);
            mDatePaint.setTypeface(REGULAR_TYPEFACE);
            mDatePaint.setTextSize(20);
            mDatePaint.setAntiAlias(true);
            mTime = new Time();

            // Reading persisted values first lets the face show the last config before the data
            // connection is up. The keys and the 0xFF3F51B5 default match saveConfigValues and
            // updateUiForConfigDataMap; the widget choice is stored under "date".
            final Context context = getApplicationContext();
            color = LineUtil.getInt(context, "color", 0xFF3F51B5);
            background = LineUtil.getBoolean(context, "background", LineUtil.KEY_BACKGROUND_DEF);
            ambient = LineUtil.getBoolean(context, "ambient", LineUtil.KEY_AMBIENT_DEF);
            time_format = LineUtil.getBoolean(context, "time_format", LineUtil.KEY_TIME_FORMAT_DEF);
            widget = LineUtil.getInt(context, "date", 0);
        }

        @Override
        public void onDestroy() {
            // Clearing pending messages ends the per-second loop, so no redraw is posted after the
            // engine is destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Defaults to false when the property is absent, which leaves anti-aliasing on in
            // ambient mode.
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode the per-second handler is stopped, so this once-a-minute tick is
            // what moves the minute line.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }

            // Only the minute and second paints change; anti-aliasing is turned off on entering
            // ambient and back on when leaving it.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                mMinutePaint.setAntiAlias(antiAlias);
                mSecondPaint.setAntiAlias(antiAlias);
            }
            invalidate();

            // Whether the timer should be running depends on whether we're in ambient mode (as well
            // as whether we're visible), so we may need to start or stop the timer.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the "none" filter counts as mute, and a redraw is requested only when the state
            // actually flips.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            }
            super.onApplyWindowInsets(insets);
            // onDraw branches on this value, choosing radial ticks for round screens and the
            // framed square layout otherwise.
            mRound = insets.isRound();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // All hands are drawn from this single snapshot, so the second, minute and hour agree
            // within a frame.
            mTime.setToNow();

            // Dark palette when the dark background is chosen, or when ambient with the ambient
            // setting on; otherwise light. With background false and ambient true, the face is
            // light while interactive and turns dark when ambient starts.
            if(background || (isInAmbientMode() && ambient)) {
                backgroundColor = Color.argb(255, 0, 0, 0);
                dashColor = Color.argb(41, 255, 255, 255);
                bigDashColor = Color.argb(82, 255, 255, 255);
                batteryRippleColor = Color.argb(30, 255, 255, 255);
                batteryArcColor = Color.argb(82, 255, 255, 255);
                secondColor = Color.argb(124, 255, 255, 255);
            } else {
                backgroundColor = Color.argb(255, 248, 248, 248);
                dashColor = Color.argb(41, 0, 0, 0);
                bigDashColor = Color.argb(82, 0, 0, 0);
                batteryRippleColor = Color.argb(30, 0, 0, 0);
                batteryArcColor = Color.argb(82, 0, 0, 0);
                secondColor = Color.argb(124, 0, 0, 0);
            }

            transparentColor = Color.argb(0, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));

            // Re-applying each paint per frame makes a config change or ambient switch visible on
            // the next invalidate without a separate update path.
            mBackgroundPaint.setColor(backgroundColor);
            mDashPaint.setColor(dashColor);
            mBigDashPaint.setColor(bigDashColor);
            mBatteryBackgroundPaint.setColor(backgroundColor);
            mBatteryRipplePaint.setColor(batteryRippleColor);
            mBatteryArcPaint.setColor(batteryArcColor);
            mBatteryDashPaint.setColor(batteryArcColor);
            mBatteryArcTextPaint.setColor(batteryArcColor);
            mBatteryIndicatorBGPaint.setColor(backgroundColor);
            mBatteryIndicatorPaint.setColor(batteryArcColor);
            mBatteryFillPaint.setColor(batteryArcColor);
            // The shadow keeps alpha 200 but takes the current background hue, so it reads as a
            // halo in either palette.
            mMinutePaintShadow.setARGB(200, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
            mSecondPaint.setColor(secondColor);

            final int width = bounds.width();
            final int height = bounds.height();

            final float centerX = width / 2f;
            final float centerY = height / 2f;

            RectF backgroundBG = new RectF(0, 0, width, height);
            canvas.drawRect(backgroundBG, mBackgroundPaint);

            if(mRound) {
                for(int i = 0; i < 60; i++) {
                    // i / 30 × π maps sixty ticks onto a full turn: i = 15 gives π/2, the 3
                    // o'clock position. sin gives x and −cos gives y because canvas y grows
                    // downward, so i = 0 points straight up.
                    float tickRot = i / 30f * (float) Math.PI;
                    // Radii use width for both axes. Minor ticks cover the outer 16 px and
                    // five-minute ticks the outer 26 px; with width 320 the minor ticks run from
                    // radius 144 to 160.
                    float innerXShort = (float) Math.sin(tickRot) * (width / 2 - 16);
                    float innerXLong = (float) Math.sin(tickRot) * (width / 2 - 26);
                    float outerX = (float) Math.sin(tickRot) * (width / 2);
                    float innerYShort = (float) -Math.cos(tickRot) * (width / 2 - 16);
                    float innerYLong = (float) -Math.cos(tickRot) * (width / 2 - 26);
                    float outerY = (float) -Math.cos(tickRot) * (width / 2);

                    if(i % 5 == 0) {
                        canvas.drawLine(centerX + innerXLong, centerY + innerYLong, centerX + outerX, centerY + outerY, mBigDashPaint);
                    } else {
                        canvas.drawLine(centerX + innerXShort, centerY + innerYShort, centerX + outerX, centerY + outerY, mDashPaint);
                    }
                }
            } else {
                // Square screens: lines run from the centre to length width, past the edge. Minor
                // ticks are drawn first and then covered by a rectangle inset 16 px; the
                // five-minute ticks go on top and are covered by a rectangle inset 26 px. The
                // result is a frame where minor ticks show in the outer 16 px and major ticks in
                // the outer 26 px.
                for(int i = 0; i < 60; i++) {
                    float tickRot = i / 30f * (float) Math.PI;
                    float innerX = (float) Math.sin(tickRot) * width;
                    float innerY = (float) -Math.cos(tickRot) * width;

                    // Multiples of five are left for the second pass, so they are drawn above the
                    // first overlay and stay longer.
                    if (i % 5 != 0) {
                        canvas.drawLine(centerX, centerY, centerX + innerX, centerY + innerY, mDashPaint);
                    }
                }

                RectF minutesOverlay = new RectF(16, 16, width - 16, height - 16);
                canvas.drawRect(minutesOverlay, mBackgroundPaint);

                for(int i = 0; i < 60; i = i + 5) {
                    float tickRot = i / 30f * (float) Math.PI;
                    float innerX = (float) Math.sin(tickRot) * width;
                    float innerY = (float) -Math.cos(tickRot) * width;

                    canvas.drawLine(centerX, centerY, centerX + innerX, centerY + innerY, mBigDashPaint);
                }

                RectF minutesOverlay2 = new RectF(26, 26, width - 26, height - 26);
                canvas.drawRect(minutesOverlay2, mBackgroundPaint);
            }

            // Date text sits 64 px below the centre; widget values outside 1 to 3 draw nothing
            // here.
            switch (widget) {
                case 1:
                    // getShortWeekdays is indexed from 1 for Sunday, while Time.weekDay counts
                    // from 0 for Sunday, hence the +1: weekDay 0 reads index 1.
                    canvas.drawText(String.valueOf(new DateFormatSymbols().getShortWeekdays()[mTime.weekDay + 1]).toUpperCase() + " " + String.valueOf(mTime.monthDay), width / 2, height / 2 + 64, mDatePaint);
                    break;
                case 2:
                    // Time.month and getShortMonths are both zero-based, so no offset is needed.
                    canvas.drawText(String.valueOf(new DateFormatSymbols().getShortMonths()[mTime.month]).toUpperCase() + " " + String.valueOf(mTime.monthDay), width / 2, height / 2 + 64, mDatePaint);
                    break;
                case 3:
                    float batLevel = getBatteryLevel();
                    // battSize is the dial radius, a quarter of the width, shrunk to 87.5% on
                    // round screens: width 320 gives 80, or 70 when round.
                    int battSize = Math.round(width / 4);
                    if (mRound) battSize = Math.round(battSize * 0.875f);
                    // The dial centre is shifted down and right from the screen centre by about
                    // 0.71 of its radius, using width for both axes: with radius 70 the offset is
                    // 50, giving centre (210, 210) on a 320 px screen.
                    int battX = width / 2 + Math.round(battSize / 1.4f);
                    int battY = width / 2 + Math.round(battSize / 1.4f);
                    // Draw order matters: an opaque disc hides the ticks beneath, ripple rings
                    // every 3 px, a gradient fading the ripples from the top-left, the scale arc,
                    // ticks, labels, battery icon and finally the needle.
                    canvas.drawCircle(battX, battY, battSize, mBatteryBackgroundPaint);
                    for (int i = 1; i < battSize; i = i + 3) {
                        canvas.drawCircle(battX, battY, i, mBatteryRipplePaint);
                    }
                    // The gradient runs from about 0.57 of the radius up-left of the centre to
                    // 0.71 down-right; CLAMP keeps the end colors solid beyond those points.
                    Shader batteryOverlayShader = new LinearGradient(battX - Math.round(battSize * 0.57f), battY - Math.round(battSize * 0.57f), battX + Math.round(battSize * 0.71f), battY + Math.round(battSize * 0.71f), backgroundColor, transparentColor, Shader.TileMode.CLAMP);
                    mBatteryOverlayPaint.setShader(batteryOverlayShader);
                    canvas.drawCircle(battX, battY, battSize, mBatteryOverlayPaint);
                    RectF oval = new RectF(battX - battSize, battY - battSize, battX + battSize, battY + battSize);
                    // Canvas arc angles run clockwise from 3 o'clock, so the arc starts 4.25° past
                    // 12 o'clock and ends at about 180°, 9 o'clock. 265.7° spans the 0–100 scale,
                    // so one percent is 2.657°.
                    canvas.drawArc(oval, -85.75f, 265.7f, false, mBatteryArcPaint);
                    for(int i = 1; i < 10; i++) {
                        // Ticks every 26.57°, one per 10%, measured clockwise from 12 o'clock and
                        // offset by 4.25° to match the arc start. i runs 1 to 9, so the 0% and
                        // 100% ends get no tick; each tick spans radius battSize−8 to battSize−1.
                        float tickRot = ((i * 26.57f) + 4.25f) / 180.0f * (float) Math.PI;
                        float innerX = (float) Math.sin(tickRot) * (battSize - 8);
                        float innerY = (float) -Math.cos(tickRot) * (battSize - 8);
                        float outerX = (float) Math.sin(tickRot) * (battSize - 1);
                        float outerY = (float) -Math.cos(tickRot) * (battSize - 1);
                        canvas.drawLine(battX + innerX, battY + innerY, battX + outerX, battY + outerY, mBatteryDashPaint);
                    }
                    // "0" sits near the top where the arc starts, and "100" sits at the left where
                    // it ends; the offsets are sized for the 12 px label text.
                    canvas.drawText("0", battX - 4, battY - battSize + 8, mBatteryArcTextPaint);
                    canvas.drawText("100", battX - battSize - 2, battY - 3, mBatteryArcTextPaint);
                    // Battery icon at the dial centre: a 7×10 outline, a 4×1 terminal above it,
                    // the inside cleared to the background, then a fill rising from the bottom.
                    RectF battRectStroke = new RectF(battX - 3.5f, battY - 4.5f, battX + 3.5f, battY + 5.5f);
                    canvas.drawRect(battRectStroke, mBatteryArcPaint);
                    RectF battRectTopFill = new RectF(battX - 2, battY - 6, battX + 2, battY - 5);
                    canvas.drawRect(battRectTopFill, mBatteryFillPaint);
                    RectF battRectBGFill = new RectF(battX - 3, battY - 4, battX + 3, battY + 5);
                    canvas.drawRect(battRectBGFill, mBackgroundPaint);
                    // The fill height is 9 × level / 100 px from the bottom edge at battY + 5; at
                    // 50% its top is battY + 0.5.
                    RectF battRectFill = new RectF(battX - 3, battY + 5 - ((9 * batLevel) / 100), battX + 3, battY + 5);
                    canvas.drawRect(battRectFill, mBatteryFillPaint);
                    // The needle uses the same mapping as the scale: 50% gives 50 × 2.657 + 4.25 ≈
                    // 137.1° clockwise from 12 o'clock. It runs from half the radius to just
                    // inside the rim.
                    float tickRot = ((batLevel * 2.657f) + 4.25f) / 180.0f * (float) Math.PI;
                    float innerX = (float) Math.sin(tickRot) * Math.round(battSize / 2);
                    float innerY = (float) -Math.cos(tickRot) * Math.round(battSize / 2);
                    float outerX = (float) Math.sin(tickRot) * (battSize - 1);
                    float outerY = (float) -Math.cos(tickRot) * (battSize - 1);
                    // An opaque stroke in the background color goes first, so the ripples
                    // underneath don't show through the translucent needle drawn over it.
                    canvas.drawLine(battX + innerX, battY + innerY, battX + outerX, battY + outerY, mBatteryIndicatorBGPaint);
                    canvas.drawLine(battX + innerX, battY + innerY, battX + outerX, battY + outerY, mBatteryIndicatorPaint);
                    break;
            }

            // The second line appears only when interactive. It starts 92 px from the centre,
            // leaving room for the hour text, and runs past the screen edge. Shadow, opaque
            // background stroke and translucent color are layered so the line keeps the same tint
            // over any tick.
            if (!isInAmbientMode()) {
                float tickRot = mTime.second / 30f * (float) Math.PI;
                float innerX = (float) Math.sin(tickRot) * 92;
                float innerY = (float) -Math.cos(tickRot) * 92;
                float outerX = (float) Math.sin(tickRot) * width;
                float outerY = (float) -Math.cos(tickRot) * width;
                canvas.drawLine(centerX + innerX, centerY + innerY, centerX + outerX, centerY + outerY, mMinutePaintShadow);
                canvas.drawLine(centerX + innerX, centerY + innerY, centerX + outerX, centerY + outerY, mBatteryIndicatorBGPaint);
                canvas.drawLine(centerX + innerX, centerY + innerY, centerX + outerX, centerY + outerY, mSecondPaint);
            }

            // Same angle mapping as the ticks, in whole-minute steps: minute 15 gives π/2, 3
            // o'clock.
            float minRot = mTime.minute / 30f * (float) Math.PI;

            // White hands only in ambient mode with the ambient setting on; otherwise the accent
            // color is used, in ambient mode as well.
            if (isInAmbientMode() && ambient) {
                mHourPaint.setARGB(255, 255, 255, 255);
                mMinutePaint.setARGB(255, 255, 255, 255);
            } else {
                mHourPaint.setColor(color);
                mMinutePaint.setColor(color);
            }

            float innerX = (float) Math.sin(minRot) * 92;
            float innerY = (float) -Math.cos(minRot) * 92;
            float outerX = (float) Math.sin(minRot) * width;
            float outerY = (float) -Math.cos(minRot) * width;
            canvas.drawLine(centerX + innerX, centerY + innerY, centerX + outerX, centerY + outerY, mMinutePaintShadow);
            canvas.drawLine(centerX + innerX, centerY + innerY, centerX + outerX, centerY + outerY, mMinutePaint);

            int hour = mTime.hour;
            // 12-hour display when time_format is false: 0 becomes 12, 13 becomes 1, and 12 stays
            // 12.
            if(!time_format) {
                if (hour == 0) {
                    hour = 12;
                } else if (hour > 12) {
                    hour -= 12;
                }
            }

            int xPos = (width / 2);
            // Ascent is negative and descent positive, so subtracting their mean moves the
            // baseline down until the glyphs are centred on the screen's midline.
            int yPos = (int) (height / 2 - ((mHourPaint.descent() + mHourPaint.ascent()) / 2));
            canvas.drawText(String.valueOf(hour), xPos, yPos, mHourPaint);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }

            if (visible) {
                // Connecting on every show leads to onConnected, which adds the data listener and
                // fetches the current config.
                mGoogleApiClient.connect();

                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                // The listener is removed before disconnecting, and only while connected, which is
                // the only time it could have been added.
                unregisterReceiver();

                if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }
            // The visibility change may start or stop the per-second loop.
            updateTimer();
        }

        private void registerReceiver() {
            // The flag prevents double registration and unregistering a receiver that was never
            // registered, which Android rejects with an IllegalArgumentException.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            Line.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            Line.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Removing first keeps at most one pending message; posting immediately draws the
            // first frame without waiting a second.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The new zone comes from the broadcast's "time-zone" extra; setToNow then
                // recomputes the fields in that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        boolean mRegisteredTimeZoneReceiver = false;

        static final int MSG_UPDATE_TIME = 0;

        /**
         * The engine serves as both connection callback and failure listener; connect is called
         * from onVisibilityChanged.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(Line.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        private void updateConfigDataItemAndUiOnStartup() {
            // The callback applies only a non-empty map, so a missing or empty config leaves the
            // values loaded from local storage in place.
            LineUtil.fetchConfigDataMap(mGoogleApiClient,
                    new LineUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            if (null != startupConfig && !startupConfig.isEmpty()) {
                                updateUiForConfigDataMap(startupConfig);
                            }
                        }
                    }
            );
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {
                    // Only changed items on the "/Line" path are applied; deletions and other
                    // paths are skipped.
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }

                    DataItem dataItem = dataEvent.getDataItem();
                    if (!dataItem.getUri().getPath().equals(
                            "/Line")) {
                        continue;
                    }

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    Log.d(TAG, "Config DataItem updated:" + config);
                    if (null != config && !config.isEmpty()) {
                        updateUiForConfigDataMap(config);
                    }
                }
            } finally {
                // The buffer is closed in finally, so it is released even when applying a config
                // throws.
                dataEvents.close();
            }
        }

        private void updateUiForConfigDataMap(final DataMap dataMap) {
            Log.d(TAG, "updateUiForConfigDataMap: " + dataMap);
            // Each absent key falls back to its default rather than the current value, so a
            // partial map resets the missing settings.
            color = dataMap.getInt("color", 0xFF3F51B5);
            background = dataMap.getBoolean("background", LineUtil.KEY_BACKGROUND_DEF);
            ambient = dataMap.getBoolean("ambient", LineUtil.KEY_AMBIENT_DEF);
            time_format = dataMap.getBoolean("time_format", LineUtil.KEY_TIME_FORMAT_DEF);
            widget = dataMap.getInt("date", 0);
            // Persisting after the redraw means the next onCreate starts from these same values.
            invalidate();
            saveConfigValues(color, background, ambient, time_format, widget);
        }

        /**
         * These keys must stay identical to those read in onCreate; the widget choice is stored
         * under "date".
         */
        private void saveConfigValues (int color, Boolean background, Boolean ambient, Boolean time_format, int widget) {
            Log.d(TAG, "saveConfigValues");
            final Context context = getApplicationContext();

            LineUtil.setInt(context, "color", color);
            LineUtil.setBoolean(context, "background", background);
            LineUtil.setBoolean(context, "ambient", ambient);
            LineUtil.setBoolean(context, "time_format", time_format);
            LineUtil.setInt(context, "date", widget);
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected: " + connectionHint);
            // Added on each connection and removed in onVisibilityChanged when the face is hidden.
            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
            updateConfigDataItemAndUiOnStartup();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only logged; the client is asked to connect again the next time the face becomes
            // visible.
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Only logged; settings stay as loaded from local storage until a later connection
            // delivers a config.
            Log.d(TAG, "onConnectionFailed: " + result);
        }
    }
}
