/*
 * Drives the Line face from the outside under Robolectric with native graphics, so the frame it
 * draws is real pixels in a bitmap. Its static helpers set the wall clock, send the sticky battery
 * intent, start an engine against a fake surface that hands out the caller's canvas, and build the
 * single-event DataEventBuffer that the engine's data listener takes; LineTest uses the same
 * helpers. start() calls them in the order the watch would: clock and battery first, then the
 * engine, then settings and ambient mode, and only then the one invalidate whose frame is saved.
 */
package com.taldevel.thomas.line_watchface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.CursorWindow;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: plays the watch's system and the phone for the watch face. It sets the clock and the
 * battery, starts Line as the watch starts it, hands in the settings as the phone's data event,
 * draws one frame and writes it as a PNG. Run by the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {
    /**
     * Side of the square surface and bitmap; LineTest also uses it to find the centre at (160,
     * 160).
     */
    static final int SIZE = 320;
    /**
     * The data map keys read from system properties, and the preference keys printed after the
     * frame, in this order.
     */
    static final String[] SETTINGS = {"color", "background", "ambient", "time_format", "date"};

    @Test
    public void start() throws Exception {
        // The time property is parsed as LocalTime, such as 10:42 or 10:42:30, and set on today's
        // date in the default zone.
        LocalTime time = LocalTime.parse(System.getProperty("time", "10:42:30"));
        setTime(LocalDate.now().atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // The battery property is a level out of a scale of 100, 80 when absent; it is sent before
        // the face starts.
        sendBattery(Integer.parseInt(System.getProperty("battery", "80")), 100);

        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // Boolean.getBoolean is true only when the system property is "true", so a square,
        // non-low-bit face is the default.
        CanvasWatchFaceService.Engine engine = start(new Canvas(bitmap), Boolean.getBoolean("round"), Boolean.getBoolean("lowbit"));

        DataMap settings = new DataMap();
        for (String key : SETTINGS) {
            String value = System.getProperty(key);
            if (value == null) {
                continue;
            }
            if (key.equals("color")) {
                // Color.parseColor takes forms such as #RRGGBB and throws IllegalArgumentException
                // on an unknown string; date must be an integer, and for the other keys anything
                // but "true" (any case) becomes false.
                settings.putInt(key, Color.parseColor(value));
            } else if (key.equals("date")) {
                settings.putInt(key, Integer.parseInt(value));
            } else {
                settings.putBoolean(key, Boolean.parseBoolean(value));
            }
        }
        // No data event is sent when no setting property was given.
        if (!settings.isEmpty()) {
            ((DataApi.DataListener) engine).onDataChanged(dataEvents("/Line", DataEvent.TYPE_CHANGED, settings));
        }
        // Ambient mode is entered before the single invalidate, so the saved frame is the ambient
        // one.
        if (Boolean.getBoolean("ambientMode")) {
            engine.onAmbientModeChanged(true);
        }
        engine.invalidate();

        // Made absolute so that getParentFile is not null for a bare file name; mkdirs creates
        // missing folders.
        File out = new File(System.getProperty("out", "target/watchface.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("frame: " + out);
        StringBuilder saved = new StringBuilder("settings:");
        // Shows which settings the face stored after the data event; a key never stored prints
        // "(default)".
        Map<String, ?> preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll();
        for (String key : SETTINGS) {
            saved.append(' ').append(key).append('=').append(preferences.containsKey(key) ? preferences.get(key) : "(default)");
        }
        System.out.println(saved);

        // The client's connect ends on another thread: wait a little for its answer.
        String connection = null;
        // At most 100 rounds of idle, log scan and 50 ms sleep, about 5 seconds; idling lets
        // main-thread callbacks write their log lines, and the loop stops once a "Line" log
        // message starting with "onConnect" appears.
        for (int i = 0; i < 100 && connection == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Line")) {
                if (item.msg.startsWith("onConnect")) {
                    connection = item.msg;
                }
            }
            Thread.sleep(connection == null ? 50 : 0);
        }
        System.out.println("play services: " + (connection == null ? "no answer" : connection));
    }

    /** Moves Robolectric's clock forward to the given wall-clock time. */
    static void setTime(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
    }

    /** Sends the sticky battery intent, as the system does. */
    static void sendBattery(int level, int scale) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
        // Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets the last
        // level and scale.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** Creates Line and its engine and brings it on screen, a SIZE square canvas, as the watch does. */
    static CanvasWatchFaceService.Engine start(final Canvas canvas, boolean round, boolean lowBit) {
        // setupService creates the service and calls its onCreate before the engine is made.
        Line line = Robolectric.setupService(Line.class);
        CanvasWatchFaceService.Engine engine = line.onCreateEngine();
        // The holder hands out the caller's canvas, so each invalidate draws straight into it,
        // with a SIZE square as the surface frame.
        engine.onCreate(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, SIZE, SIZE);
            }
        });
        // Shape, low-bit property and visibility are reported in that order, and the main looper
        // is then idled so work the engine posted while starting runs before the caller draws.
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBit);
        engine.onPropertiesChanged(properties);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** One data event, as Google Play services hands it to the listener. */
    static DataEventBuffer dataEvents(final String path, final int type, DataMap dataMap) {
        // The map goes through PutDataMapRequest, so the item's bytes are in the form
        // DataMapItem.fromDataItem reads back.
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putAll(dataMap);
        final byte[] data = request.asPutDataRequest().getData();
        final DataItem item = new DataItem() {
            @Override
            public Uri getUri() {
                return Uri.parse("wear://local" + path);
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public DataItem setData(byte[] bytes) {
                // The item is read-only; nothing here writes to it.
                throw new UnsupportedOperationException();
            }

            @Override
            public Map<String, DataItemAsset> getAssets() {
                return Collections.emptyMap();
            }

            @Override
            public DataItem freeze() {
                // The item and event are already fixed, so freeze hands back the same object.
                return this;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        };
        final DataEvent event = new DataEvent() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public int getType() {
                return type;
            }

            @Override
            public DataEvent freeze() {
                return this;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        };
        // The empty DataHolder only satisfies the constructor: getCount and iterator are
        // overridden to give the single event, while release and isClosed stay those of the base
        // buffer.
        return new DataEventBuffer(new DataHolder(new String[0], new CursorWindow[0], 0, null)) {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        };
    }
}
