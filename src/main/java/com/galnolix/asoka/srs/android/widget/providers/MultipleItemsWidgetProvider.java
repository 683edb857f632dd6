/*
 * The provider for a widget that shows several items in a grid. For each widget, onUpdate checks
 * the network and the stored auth token. If both are present, it wires up the settings button, the
 * remote adapter, the click template and the padding around the columns. Otherwise it hides the
 * grid and shows whether the user is offline or not logged in. onAppWidgetOptionsChanged
 * recomputes that padding for the new size, applies it as a partial update and asks the grid to
 * reload.
 */
package com.galnolix.asoka.srs.android.widget.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.widget.ui.WidgetConfiguratorActivity;

public class MultipleItemsWidgetProvider extends BaseWidgetProvider {
    /**
     * Hides the base class's TAG for this class's own log lines. Methods inherited from
     * BaseWidgetProvider still log under the base tag.
     */
    protected static final String TAG = "MultipleItemsProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");
        for (int i = 0, n = appWidgetIds.length; i < n; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.multiple_items_layout);
            remoteViews.setViewVisibility(R.id.no_connection, View.GONE);

            String authToken = AppDataHelper.getAuthToken(context);
            boolean isConnection = isNetworkAvailable(context);
            // A token that is null and a token that is empty both count as not logged in.
            if (isConnection && !TextUtils.isEmpty(authToken)) {
                Log.d(TAG, "start updating widget: " + appWidgetId);
                Intent settingsIntent = new Intent(context, WidgetConfiguratorActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                bundle.putBoolean("MultipleChoice", true);

                settingsIntent.putExtras(bundle);
                // NO_HISTORY keeps the settings screen out of the back stack once the user leaves
                // it.
                settingsIntent.setFlags(settingsIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

                // The widget id is used as the request code, so each widget gets its own settings
                // PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of one
                // shared PendingIntent.
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                // From Android 12 on, a PendingIntent must declare its mutability.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flag = flag | PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, flag);
                remoteViews.setOnClickPendingIntent(R.id.widget_settings, pendingIntent);

                // The outline radius call exists only from Android 12.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    remoteViews.setViewOutlinePreferredRadiusDimen(R.id.root_widget, R.dimen.widget_corner_radius);
                }

                remoteViews.setViewVisibility(R.id.devices_grid, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.no_connection, View.GONE);
                remoteViews.setRemoteAdapter(R.id.devices_grid, prepareIntentForRemoteAdapter(context, appWidgetId));
                // The message view is shown in place of the grid when the adapter supplies no
                // items.
                remoteViews.setEmptyView(R.id.devices_grid, R.id.no_connection);

                Log.d(TAG, "class name " + this.getClass());
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // The minimum width option is in dp. It is converted to pixels so it can be
                // compared with the pixel dimensions below.
                int width = (int) convertDpToPixel(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
                final double itemSize = getDimensionPixelSize(context, R.dimen.widget_grid_tile_size);
                final double horizontalSpacing = getDimensionPixelSize(context, R.dimen.widget_grid_tile_horizontal_spacing);
                // A column slot is one tile plus half the horizontal spacing. The width is divided
                // by the slot and truncated to get the column count. Half the difference between
                // the slots' total width and the tiles-plus-gaps width becomes the left and right
                // padding. For example, with 64 px tiles, 16 px spacing and a 100 px width, the
                // slot is 72, there is one column, and 72 minus 64 is 8, so the padding is 4.
                double gridSize = itemSize + horizontalSpacing / 2;
                int columns = (int) (width / gridSize);
                int deviceGridWidth = (int) (gridSize * columns);
                double actualWidth = itemSize * columns + horizontalSpacing * (columns - 1);
                // The int cast applies to the difference, and integer division by two follows.
                int padding = (int) (deviceGridWidth - actualWidth) / 2;
                remoteViews.setViewPadding(R.id.device_grid_container_layout, padding, 0, padding, 0);

                // Clicks on grid items are broadcast back to this provider class. There, onReceive
                // handles CLICK_ACTION using the extras that each item fills in.
                Intent clickIntentTemplate = new Intent(context, this.getClass());
                clickIntentTemplate.setAction(CLICK_ACTION);
                clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Putting the intent's own URI into its data makes the template distinct per
                // widget id, because every widget uses request code 0.
                clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
                // The template must be mutable so the grid items' fill-in intents can be merged into it.
                PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntentTemplate,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setPendingIntentTemplate(R.id.devices_grid, clickPendingIntentTemplate);

                // Asks the adapter to reload its items right after it has been wired to this
                // widget.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.devices_grid);
            } else {
                // Being offline takes precedence over a missing token: the not-logged-in text is
                // used only when the network is up.
                Log.d(TAG, isConnection ? "empty token" : "No internet");
                remoteViews.setViewVisibility(R.id.devices_grid, View.GONE);
                remoteViews.setViewVisibility(R.id.no_connection, View.VISIBLE);

                remoteViews.setTextViewText(R.id.no_connection,
                        context.getText(isConnection ? R.string.NotLoggedInWithMyStromMessage : R.string.CannotConnectWithMyStromMessage));
            }

            // Each widget gets a full update with whichever set of views the branch above
            // prepared.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d(TAG, "onAppWidgetOptionsChanged");
        // A fresh RemoteViews that sets only the padding and the message is applied with
        // partiallyUpdateAppWidget. This leaves the adapter and the click wiring from onUpdate in
        // place.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.multiple_items_layout);

        // The options are read from the manager rather than from newOptions, and the padding is
        // calculated the same way as in onUpdate.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int width = (int) convertDpToPixel(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        final double itemSize = getDimensionPixelSize(context, R.dimen.widget_grid_tile_size);
        final double horizontalSpacing = getDimensionPixelSize(context, R.dimen.widget_grid_tile_horizontal_spacing);
        double gridSize = itemSize + horizontalSpacing / 2;
        int columns = (int) (width / gridSize);
        int deviceGridWidth = (int) (gridSize * columns);
        double actualWidth = itemSize * columns + horizontalSpacing * (columns - 1);
        int padding = (int) (deviceGridWidth - actualWidth) / 2;

        // When online, this uses the no-devices text, which replaces the not-logged-in text that
        // onUpdate may have set.
        remoteViews.setTextViewText(R.id.no_connection,
                context.getText(isNetworkAvailable(context) ? R.string.NoDevicesAddedMessage : R.string.CannotConnectWithMyStromMessage));
        remoteViews.setViewPadding(R.id.device_grid_container_layout, padding, 0, padding, 0);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);

        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.devices_grid);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

}
