/*
 * Holds the face's setting defaults, reads and writes single settings in the app's default
 * SharedPreferences, and fetches the settings DataItem stored at /Line in the Wearable data layer.
 * The fetch is two chained asynchronous calls, and its answer arrives only through
 * FetchConfigDataMapCallback, never as a return value. All members are static.
 */
package com.taldevel.thomas.line_watchface;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * The settings' defaults, their local preferences, and the fetch of the stored settings from the
 * Wearable data layer.
 */
public final class LineUtil {
    /** The path of the DataItem that carries the face's settings. */
    private static final String PATH_WITH_FEATURE = "/Line";

    /** Light face, dark ambient mode and 12-hour display. */
    public static final boolean KEY_BACKGROUND_DEF = false;
    public static final boolean KEY_AMBIENT_DEF = true;
    public static final boolean KEY_TIME_FORMAT_DEF = false;

    /**
     * Private and empty so the class cannot be instantiated from outside; it only holds statics.
     */
    private LineUtil() {
    }

    /**
     * Callback interface to perform an action with the current config {@link DataMap}.
     */
    public interface FetchConfigDataMapCallback {
        /**
         * Callback invoked with the current config {@link DataMap}, or an empty one when none is
         * stored.
         */
        void onConfigDataMapFetched(DataMap config);
    }

    /**
     * Fetches the DataItem at "/Line" on the local node, and hands its DataMap to the callback.
     */
    public static void fetchConfigDataMap(final GoogleApiClient client,
            final FetchConfigDataMapCallback callback) {
        // Returns at once; the callback runs later, after both the local-node lookup and the item
        // lookup have answered, so callers must not expect the DataMap before this method returns.
        Wearable.NodeApi.getLocalNode(client).setResultCallback(
                new ResultCallback<NodeApi.GetLocalNodeResult>() {
                    @Override
                    public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                        String localNode = getLocalNodeResult.getNode().getId();
                        Uri uri = new Uri.Builder()
                                .scheme("wear")
                                .path(PATH_WITH_FEATURE)
                                .authority(localNode)
                                .build();
                        Wearable.DataApi.getDataItem(client, uri)
                                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(DataApi.DataItemResult dataItemResult) {
                                        DataItem configDataItem = dataItemResult.getDataItem();
                                        // A failed status and a missing item both yield an empty
                                        // DataMap, so the callback always gets a non-null map and
                                        // readers fall back to their own default for each key.
                                        if (dataItemResult.getStatus().isSuccess() && configDataItem != null) {
                                            callback.onConfigDataMapFetched(
                                                    DataMapItem.fromDataItem(configDataItem).getDataMap());
                                        } else {
                                            callback.onConfigDataMapFetched(new DataMap());
                                        }
                                    }
                                });
                    }
                }
        );
    }

    /**
     * An absent key gives defValue; a key stored as another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getInt or getBoolean already sees the new value.
     */
    public static void setInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
