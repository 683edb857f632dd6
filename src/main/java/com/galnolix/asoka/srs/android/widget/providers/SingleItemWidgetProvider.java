/*
 * Builds the view for each instance of a single-item home screen widget, choosing between a
 * message and a live grid. With no network or no stored auth token, the grid and its empty view
 * are hidden and a text says which of the two applies. Otherwise the grid is bound to the remote
 * adapter from prepareIntentForRemoteAdapter, taps come back to this provider as CLICK_ACTION
 * broadcasts, and the collection is told to reload. An options change only triggers that reload.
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

public class SingleItemWidgetProvider extends BaseWidgetProvider {

    protected static final String TAG = "SingleItemProvider";

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");
        final int N = appWidgetIds.length;
        for (int i=0; i<N; ++i) {
            final int appWidgetId = appWidgetIds[i];
            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.single_item_layout);

            String authToken = AppDataHelper.getAuthToken(context);
            // The network is checked first, so with neither network nor token the no-connection
            // text is shown, not the not-logged-in text.
            final boolean NO_INTERNET = !isNetworkAvailable(context);
            if (NO_INTERNET || TextUtils.isEmpty(authToken)) {
                Log.d(TAG, NO_INTERNET ? "No internet" : "empty token");
                rv.setViewVisibility(R.id.devices_grid, View.GONE);
                rv.setViewVisibility(R.id.no_devices, View.GONE);
                rv.setViewVisibility(R.id.no_connection, View.VISIBLE);
                rv.setTextViewText(R.id.no_connection, context.getText(
                        NO_INTERNET ? R.string.CannotConnectWithMyStromMessage : R.string.NotLoggedInWithMyStromMessage));
            } else {
                Log.d(TAG, "start updating widget: " + appWidgetId);
                rv.setViewVisibility(R.id.devices_grid, View.VISIBLE);
                rv.setViewVisibility(R.id.no_devices, View.GONE);
                rv.setViewVisibility(R.id.no_connection, View.GONE);

                rv.setRemoteAdapter(R.id.devices_grid, prepareIntentForRemoteAdapter(context, appWidgetId));
                // When the adapter reports zero items, the host shows no_devices in place of the
                // grid.
                rv.setEmptyView(R.id.devices_grid, R.id.no_devices);

                Log.d(TAG, "class name " + getClass());
                Intent clickIntent = new Intent(context, getClass());
                clickIntent.setAction(CLICK_ACTION);
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Pending intents match regardless of extras, so the intent, extras included, is
                // encoded as its own data URI. This keeps one template per widget id despite the
                // shared request code 0, where FLAG_UPDATE_CURRENT would otherwise overwrite an
                // earlier widget's id.
                clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

                rv.setPendingIntentTemplate(R.id.devices_grid,
                        PendingIntent.getBroadcast(context, 0, clickIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));

                // Makes the adapter's onDataSetChanged run again, so the grid reflects the current
                // selections.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.devices_grid);
            }
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d(TAG, "onAppWidgetOptionsChanged");

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.single_item_layout);
        // This RemoteViews holds no actions, so the partial update leaves the displayed views
        // unchanged.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);

        // Asks the adapter to rebuild its items after the host's options, such as size, have
        // changed.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.devices_grid);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
}
