/*
 * Robolectric tests that start the Line face through WatchFaceHost with a fixed clock, make it
 * draw with invalidate and read back what it drew from the ShadowCanvas history. The first
 * rectangle gives the background colour, the last text gives the hour, and lines are picked by
 * their start point's distance from a centre and measured as angles. Settings reach the engine as
 * one-event DataEventBuffers, the same way the phone's changes do. Each draw clears the history
 * first, so counts and indexes refer to one frame only.
 */
package com.taldevel.thomas.line_watchface;

import static com.taldevel.thomas.line_watchface.WatchFaceHost.SIZE;
import static com.taldevel.thomas.line_watchface.WatchFaceHost.dataEvents;
import static com.taldevel.thomas.line_watchface.WatchFaceHost.sendBattery;
import static com.taldevel.thomas.line_watchface.WatchFaceHost.setTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The watch face, driven as the watch and the phone drive it. */
@RunWith(RobolectricTestRunner.class)
public class LineTest {
    /**
     * The colour the face gives the hour and minute line when no color setting is stored, as the
     * tests below assert.
     */
    private static final int DEFAULT_COLOR = 0xFF3F51B5;
    /**
     * Background colours read from the first drawn rectangle: LIGHT for the default face, DARK
     * when background is true or in ambient mode.
     */
    private static final int LIGHT = Color.argb(255, 248, 248, 248);
    private static final int DARK = Color.argb(255, 0, 0, 0);

    private final Application app = RuntimeEnvironment.getApplication();
    /** LEGACY graphics records drawRect with floats, not with a RectF: this hands it on. */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)) {
        @Override
        public void drawRect(RectF rect, Paint paint) {
            drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }
    };
    /**
     * Replaced by every startAt; tests that call startAt twice draw the second engine onto the
     * same canvas.
     */
    private CanvasWatchFaceService.Engine engine;

    /** Sets the clock to 16 December 2026 (a Wednesday) at the given time, then starts a face. */
    private void startAt(String time, boolean round, boolean lowBit) {
        // The time is read in the system default zone, so the face's local hour equals the hour in
        // the string; 13:15:30 shows as "1" in 12-hour form.
        setTime(LocalDateTime.parse("2026-12-16T" + time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        engine = WatchFaceHost.start(canvas, round, lowBit);
    }

    private ShadowCanvas draw() {
        ShadowCanvas frame = shadowOf(canvas);
        // Clearing before invalidate leaves only this frame's calls; invalidate draws at once, so
        // the history is complete when it returns.
        frame.resetCanvasHistory();
        engine.invalidate();
        return frame;
    }

    private static List<String> texts(ShadowCanvas frame) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < frame.getTextHistoryCount(); i++) {
            texts.add(frame.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The hour text, drawn last. */
    private static ShadowCanvas.TextHistoryEvent hour(ShadowCanvas frame) {
        // Relies on the face drawing the hour after any widget text: with date 1 the texts are
        // "WED 16" then "1".
        return frame.getDrawnTextEvent(frame.getTextHistoryCount() - 1);
    }

    /** The lines that start at the given distance from (x, y), each as its angle clockwise from 12. */
    private static List<ShadowCanvas.LinePaintHistoryEvent> linesFrom(ShadowCanvas frame, float x, float y, float radius) {
        List<ShadowCanvas.LinePaintHistoryEvent> lines = new ArrayList<>();
        for (int i = 0; i < frame.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = frame.getDrawnLine(i);
            // Keeps lines whose start lies on the circle of that radius, within 0.01 px; radius 0
            // picks lines that start at (x, y) itself.
            if (Math.abs(Math.hypot(line.startX - x, line.startY - y) - radius) < 0.01) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static double angle(ShadowCanvas.LinePaintHistoryEvent line) {
        // atan2(dx, -dy) measures from straight up, turning clockwise because canvas y grows
        // downward; adding 360 and taking % 360 maps to [0, 360). A line pointing right has dx >
        // 0, dy = 0 and gives 90; one pointing down gives atan2(0, negative) = 180.
        return (Math.toDegrees(Math.atan2(line.stopX - line.startX, line.startY - line.stopY)) + 360) % 360;
    }

    /**
     * The cast requires the engine to implement DataApi.DataListener; otherwise it throws
     * ClassCastException.
     */
    private void send(String path, int type, DataMap settings) {
        ((DataApi.DataListener) engine).onDataChanged(dataEvents(path, type, settings));
    }

    /**
     * Takes key, value pairs: Boolean values go in with putBoolean and every other value is cast
     * to Integer, so a value of another type throws ClassCastException and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DataMap settings(Object... keysAndValues) {
        DataMap settings = new DataMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                settings.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else {
                settings.putInt((String) keysAndValues[i], (Integer) value);
            }
        }
        return settings;
    }

    @Test
    public void hostFindsTheWatchFaceAndItDrawsTheHour() {
        // Asks the package manager, as the watch would, for this package's services answering the
        // wallpaper interface; exactly one must come back, Line, guarded by BIND_WALLPAPER and
        // pointing at R.xml.watch_face.
        Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(Line.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, services.get(0).serviceInfo.permission);
        assertEquals(R.xml.watch_face, services.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));

        startAt("10:42:30", true, false);
        // With default settings the hour is the only text, so no widget is drawn.
        assertEquals(List.of("10"), texts(draw()));
    }

    @Test
    public void interactiveFrameDrawsSecondsMinuteAndHourInTheColour() {
        startAt("13:15:30", true, false);
        ShadowCanvas frame = draw();

        assertEquals(LIGHT, frame.getDrawnRect(0).paint.getColor());
        assertEquals("1", hour(frame).text);
        assertEquals(DEFAULT_COLOR, hour(frame).paint.getColor());
        // From radius 92: the seconds line (30 s, down) under the minute line (15 min, right).
        List<ShadowCanvas.LinePaintHistoryEvent> hands = linesFrom(frame, SIZE / 2f, SIZE / 2f, 92);
        // Exactly five lines start at radius 92; the test pins the seconds line at index 2 and the
        // minute line at index 4 and leaves the other three unchecked.
        assertEquals(5, hands.size());
        assertEquals(180, angle(hands.get(2)), 0.01);
        assertEquals(Color.argb(124, 0, 0, 0), hands.get(2).paint.getColor());
        assertEquals(90, angle(hands.get(4)), 0.01);
        assertEquals(DEFAULT_COLOR, hands.get(4).paint.getColor());
    }

    @Test
    public void roundFaceHasRadialTicksAndSquareFaceCoverRectangles() {
        startAt("13:15:30", true, false);
        ShadowCanvas round = draw();
        // The round face draws only the background rectangle; its 60 ticks start at radius 144 or
        // 134 (160 - 16 and 160 - 26), and only their sum is checked.
        assertEquals(1, round.getRectPaintHistoryCount());
        assertEquals(60, linesFrom(round, SIZE / 2f, SIZE / 2f, SIZE / 2f - 16).size()
                + linesFrom(round, SIZE / 2f, SIZE / 2f, SIZE / 2f - 26).size());

        startAt("13:15:31", false, false);
        ShadowCanvas square = draw();
        // The square face draws its 60 lines from the centre and adds two rectangles after the
        // background, one with its left edge at 16 and one with its right edge at 294.
        assertEquals(60, linesFrom(square, SIZE / 2f, SIZE / 2f, 0).size());
        assertEquals(3, square.getRectPaintHistoryCount());
        assertEquals(16, square.getDrawnRect(1).left, 0);
        assertEquals(SIZE - 26, square.getDrawnRect(2).right, 0);
    }

    @Test
    public void hourIn12HourFormUnlessTimeFormat() {
        startAt("00:20:00", true, false);
        // 00:20 shows as "12" in 12-hour form; with time_format true the same hour shows as "0",
        // with no leading zero.
        assertEquals("12", hour(draw()).text);

        send("/Line", DataEvent.TYPE_CHANGED, settings("time_format", true));
        assertEquals("0", hour(draw()).text);
    }

    @Test
    public void ambientModeDropsSecondsAndTurnsHandsWhiteOnDark() {
        // lowBit is true here, which is why the ambient minute line loses anti-aliasing.
        startAt("13:15:30", true, true);
        engine.onAmbientModeChanged(true);
        ShadowCanvas frame = draw();
        assertEquals(DARK, frame.getDrawnRect(0).paint.getColor());
        assertEquals(Color.WHITE, hour(frame).paint.getColor());
        List<ShadowCanvas.LinePaintHistoryEvent> hands = linesFrom(frame, SIZE / 2f, SIZE / 2f, 92);
        // Ambient mode drops the seconds, leaving two lines at radius 92 with the minute line at
        // index 1.
        assertEquals(2, hands.size());
        assertEquals(90, angle(hands.get(1)), 0.01);
        assertEquals(Color.WHITE, hands.get(1).paint.getColor());
        assertFalse(hands.get(1).paint.isAntiAlias());

        engine.onAmbientModeChanged(false);
        // Back in interactive mode, the minute line at index 4 is anti-aliased again.
        assertTrue(linesFrom(draw(), SIZE / 2f, SIZE / 2f, 92).get(4).paint.isAntiAlias());

        // Without the ambient option, ambient mode keeps the light palette and the colour.
        send("/Line", DataEvent.TYPE_CHANGED, settings("ambient", false));
        engine.onAmbientModeChanged(true);
        frame = draw();
        assertEquals(LIGHT, frame.getDrawnRect(0).paint.getColor());
        assertEquals(DEFAULT_COLOR, hour(frame).paint.getColor());
    }

    @Test
    public void widgetShowsWeekdayMonthOrBatteryDial() {
        startAt("13:15:30", true, false);
        // date 1 draws weekday and day, date 2 month and day, date 4 neither text nor any circle;
        // the widget text comes before the hour.
        send("/Line", DataEvent.TYPE_CHANGED, settings("date", 1));
        assertEquals(List.of("WED 16", "1"), texts(draw()));
        send("/Line", DataEvent.TYPE_CHANGED, settings("date", 2));
        assertEquals(List.of("DEC 16", "1"), texts(draw()));
        send("/Line", DataEvent.TYPE_CHANGED, settings("date", 4));
        assertEquals(List.of("1"), texts(draw()));
        assertEquals(0, shadowOf(canvas).getCirclePaintHistoryCount());

        // The dial on a round 320 face: size 70, centred at (210, 210); the needle starts at 35.
        sendBattery(35, 100);
        send("/Line", DataEvent.TYPE_CHANGED, settings("date", 3));
        ShadowCanvas frame = draw();
        // The dial adds the scale labels "0" and "100" before the hour, a circle of radius 70 and
        // an arc sweeping 265.7 degrees.
        assertEquals(List.of("0", "100", "1"), texts(frame));
        assertEquals(70, frame.getDrawnCircle(0).radius, 0);
        assertEquals(265.7f, frame.getDrawnArc(0).sweepAngle, 0);
        List<ShadowCanvas.LinePaintHistoryEvent> needle = linesFrom(frame, 210, 210, 35);
        assertEquals(2, needle.size());
        // The needle angle is percent times 2.657 plus 4.25: 35 * 2.657 + 4.25 = 97.245 degrees;
        // 35 is also what 7 of 20 gives below.
        assertEquals(35 * 2.657 + 4.25, angle(needle.get(1)), 0.01);

        // A scale other than 100: 7 of 20 is also 35 percent.
        sendBattery(7, 20);
        assertEquals(35 * 2.657 + 4.25, angle(linesFrom(draw(), 210, 210, 35).get(1)), 0.01);

        // A battery intent without level or scale extras replaces the sticky one, and the needle
        // then stands at 50 percent: 50 * 2.657 + 4.25 = 137.1 degrees.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(50 * 2.657 + 4.25, angle(linesFrom(draw(), 210, 210, 35).get(1)), 0.01);
    }

    /** The frames drawn while three seconds pass. */
    private int framesIn3Seconds() {
        shadowOf(canvas).resetCanvasHistory();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Counts text draws as frames, which holds because each frame here draws exactly one text,
        // the hour; idleFor moves the main looper on 3 seconds and runs whatever it had scheduled.
        return shadowOf(canvas).getTextHistoryCount();
    }

    @Test
    public void ticksEachSecondOnlyWhileVisibleAndInteractive() {
        startAt("13:15:30", true, false);
        // Visible and interactive, the face draws once a second: 3 frames in 3 seconds.
        assertEquals(3, framesIn3Seconds());

        engine.onVisibilityChanged(false);
        assertEquals(0, framesIn3Seconds());

        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);
        // In ambient mode no timed frames come; only the system's onTimeTick draws one.
        assertEquals(0, framesIn3Seconds());
        engine.onTimeTick();
        assertEquals(1, shadowOf(canvas).getTextHistoryCount());

        engine.onAmbientModeChanged(false);
        engine.onDestroy();
        // After onDestroy no frames come even though the face is interactive again.
        assertEquals(0, framesIn3Seconds());
    }

    @Test
    public void timeZoneBroadcastChangesTheHourWhileVisible() {
        TimeZone zone = TimeZone.getDefault();
        // UTC is set so that 13:15:30 is UTC; Tokyo at UTC+9 makes it 22:15, shown as "10". The
        // finally block restores the zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            startAt("13:15:30", true, false);
            engine.onVisibilityChanged(true);
            // Becoming visible registers exactly one time-zone receiver; becoming invisible
            // removes it again.
            assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());

            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
            // Idling the main looper delivers the broadcast before the frame is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("10", hour(draw()).text);

            engine.onVisibilityChanged(false);
            assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dataEventAtLineChangesTheFaceOthersDoNot() {
        startAt("13:15:30", true, false);
        DataEventBuffer events = dataEvents("/Line", DataEvent.TYPE_CHANGED,
                settings("color", Color.RED, "background", true, "date", 2));
        ((DataApi.DataListener) engine).onDataChanged(events);
        // The engine releases the buffer it was handed, so isClosed is true afterwards.
        assertTrue(events.isClosed());
        ShadowCanvas frame = draw();
        assertEquals(DARK, frame.getDrawnRect(0).paint.getColor());
        assertEquals(Color.RED, hour(frame).paint.getColor());
        assertEquals(List.of("DEC 16", "1"), texts(frame));

        send("/Other", DataEvent.TYPE_CHANGED, settings("color", Color.GREEN));
        // Neither a change at another path nor a deletion at /Line alters the face: the hour stays
        // red.
        send("/Line", DataEvent.TYPE_DELETED, settings("color", Color.GREEN));
        assertEquals(Color.RED, hour(draw()).paint.getColor());

        // Keys left out of the map go back to their defaults.
        send("/Line", DataEvent.TYPE_CHANGED, settings("color", Color.GREEN));
        frame = draw();
        // The map carried only color, so background and date are back to light and no widget,
        // while the hour turns green.
        assertEquals(LIGHT, frame.getDrawnRect(0).paint.getColor());
        assertEquals(List.of("1"), texts(frame));
        assertEquals(Color.GREEN, hour(frame).paint.getColor());
    }

    @Test
    public void settingsComeBackInANewEngine() {
        startAt("13:15:30", true, false);
        send("/Line", DataEvent.TYPE_CHANGED, settings("color", Color.RED, "background", true,
                "ambient", false, "time_format", true, "date", 1));

        // A second engine started without any data event shows all five settings sent to the first
        // one: dark, weekday widget, 24-hour "13" in red, and red again in ambient since ambient
        // is false.
        startAt("13:15:31", true, false);
        ShadowCanvas frame = draw();
        assertEquals(DARK, frame.getDrawnRect(0).paint.getColor());
        assertEquals(List.of("WED 16", "13"), texts(frame));
        assertEquals(Color.RED, hour(frame).paint.getColor());
        engine.onAmbientModeChanged(true);
        assertEquals(Color.RED, hour(draw()).paint.getColor());
    }
}
