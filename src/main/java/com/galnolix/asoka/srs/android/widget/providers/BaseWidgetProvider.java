/*
 * Common base for the app's home-screen widget providers. onReceive routes three kinds of
 * broadcast. The periodic auto-update re-runs onUpdate for every widget of the concrete subclass.
 * An item click opens a home-guard deep link, runs a scene or toggles a device. Anything else goes
 * to the framework. Scene and device requests go through MystromRepository, using the stored
 * server URL and auth token on an IO thread, and an "ok" reply makes the widget's grid reload. The
 * refresh alarm starts when the provider is enabled or restored and stops when it is disabled.
 */
package com.galnolix.asoka.srs.android.widget.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.api.MystromRepository;
import com.galnolix.asoka.srs.android.model.HomeGuardState;
import com.galnolix.asoka.srs.android.model.Scene;
import com.galnolix.asoka.srs.android.utils.NetworkUtils;
import com.galnolix.asoka.srs.android.widget.DevicesAppWidgetAlarm;
import com.galnolix.asoka.srs.android.widget.services.DevicesRemoteViewsService;
import com.galnolix.asoka.srs.android.widget.usecases.ExecuteSceneUseCase;
import com.galnolix.asoka.srs.android.widget.usecases.SwitchDeviceUseCase;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    protected static final String TAG = "widgetProvider";
    public static final String ACTION_AUTO_UPDATE = "com.galnolix.asoka.srs.AUTO_WIDGET_UPDATE";

    protected static final String CLICK_ACTION = "com.galnolix.asoka.srs.CLICK_WIDGET_ITEM";

    protected static final String TYPE_MST = "mst";

    /**
     * Extra keys carried by the click fill-in intents and the remote adapter intent. onReceive and
     * the click handlers read the values back under these names.
     */
    public static final String DEVICE_TYPE = "widgetType";
    public static final String DEVICE_ID = "deviceId";
    public static final String DEVICE_STATE = "deviceState";
    public static final String DEVICE_BLOCKED_ON = "deviceBlockedOn";
    public static final String AUTH_TOKEN = "authToken";
    public static final String WIDGET_ID = "widgetId";
    public static final String PROVIDER = "provider";

    /**
     * How many milliseconds a scene stays marked as executing after its reply or error arrives.
     */
    protected static final int SWITCH_EXECUTING_DELAY = 500;

    public static void restart(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action " + action);
        if (ACTION_AUTO_UPDATE.equals(action)) {
            updateWidget(context);
        } else if (CLICK_ACTION.equals(action)) {
            Log.d(TAG, "Click action");
            // A click that carries no type extra is ignored.
            String type = intent.getStringExtra(DEVICE_TYPE);
            boolean deviceBlockedOn = intent.getBooleanExtra(DEVICE_BLOCKED_ON, false);
            if (type != null) {
                Log.d(TAG, "Click action, type " + type);
                // A home-guard item opens the URI from its extra. NEW_TASK is required because the
                // activity is started from a receiver's context rather than from an activity.
                if (type.equals(HomeGuardState.HOME_GUARD_TYPE)) {
                    String uri = intent.getStringExtra(HomeGuardState.HOME_GUARD_DEEPLINK_INTENT_KEY);
                    final Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
                    deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(deeplinkIntent);
                    } catch (Exception e) {
                        Log.d(TAG, "No activity can handle this request" + e.getMessage());
                    }
                } else if (type.equals(Scene.SCENE_TYPE)) {
                    sceneClickAction(context, intent);
                } else if (!type.equals(TYPE_MST) && !deviceBlockedOn) {
                    deviceClickAction(context, intent);
                }
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    protected void deviceClickAction(Context context, Intent intent) {
        Log.d(TAG, "deviceClickAction");
        // The state extra is the state shown when the item was drawn, so the requested state is
        // its inverse. A missing extra counts as off, so the request turns the device on.
        int appWidgetId = intent.getIntExtra(WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String deviceId = intent.getStringExtra(DEVICE_ID);
        boolean deviceState = intent.getBooleanExtra(DEVICE_STATE, false);
        deviceState = !deviceState;

        MystromRepository repository = MystromRepository.getInstance(AppDataHelper.getServerUrl(context));
        // With no repository, the click ends with only a log entry.
        if (repository == null) {
            Log.d(TAG, "Repository is null");
            return;
        }

        String token = AppDataHelper.getAuthToken(context);
        // The switch call runs on an IO thread, and its result is handled on the main thread,
        // where the widget manager is called.
        new SwitchDeviceUseCase(repository, token).execute(deviceId, deviceState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Log.d(TAG, "WidgetActionResp: " + response);
                    // Only an "ok" reply reloads the grid. Other replies and errors are just
                    // logged, and the item keeps the state it was drawn with.
                    if (response.equals("ok")) {
                        Log.d(TAG, "device switched " + deviceId);
                        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.devices_grid);
                    }

                }, error -> Log.d(TAG, "throwable " + error.getMessage()));
    }

    protected void sceneClickAction(Context context, Intent intent) {
        Log.d(TAG, "sceneClickAction");
        int appWidgetId = intent.getIntExtra(WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String deviceId = intent.getStringExtra(DEVICE_ID);
        // The scene is marked as executing, and the widgets are redrawn, before the repository is
        // looked up or the request is sent.
        addExecutingScene(deviceId, context);

        MystromRepository repository = MystromRepository.getInstance(AppDataHelper.getServerUrl(context));
        if (repository == null) {
            Log.d(TAG, "Repository is null");
            return;
        }

        String token = AppDataHelper.getAuthToken(context);
        new ExecuteSceneUseCase(repository, token).execute(deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.equals("ok")) {
                        Log.d(TAG, "scene executed " + deviceId);
                        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.devices_grid);
                    }
                    // The executing mark is cleared after the delay for an "ok" reply, any other
                    // reply, and an error alike.
                    removeExecutingSceneWithDelay(deviceId, context);
                }, error -> {
                    Log.d(TAG, "sceneClickAction failure " + error.getMessage());
                    removeExecutingSceneWithDelay(deviceId, context);
                });
    }

    protected void updateWidget(Context context) {
        Log.d(TAG, "updateWidget");
        // Uses the runtime class, so each subclass refreshes only its own widgets.
        ComponentName componentName = new ComponentName(context, this.getClass());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(componentName);
        onUpdate(context, widgetManager, ids);
    }

    /**
     * Returns the resource dimension in pixels exactly as Resources.getDimension gives it,
     * unrounded and widened to double.
     */
    protected double getDimensionPixelSize(Context context, int id) {
        return context.getResources().getDimension(id);
    }

    /**
     * Converts a dp count to pixels for the current display density; for example, 100 dp at a
     * density of 2.0 gives 200 px.
     */
    protected float convertDpToPixel(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        startAlarm(context, this.getClass());
    }

    private static void startAlarm(Context context, Class receiverClass) {
        DevicesAppWidgetAlarm alarm = new DevicesAppWidgetAlarm(context, receiverClass);
        alarm.startAlarm();
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled, start alarm, " + this.getClass());
        startAlarm(context, this.getClass());
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled, stop alarm, " + this.getClass());
        DevicesAppWidgetAlarm alarm = new DevicesAppWidgetAlarm(context, this.getClass());
        alarm.stopAlarm();
    }


    protected boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Adds the id to AppDataHelper's executing set, then immediately redraws every widget of this
     * provider.
     */
    public void addExecutingScene(String sceneId, Context context) {
        AppDataHelper.addExecutingWidgetId(context, sceneId);
        updateWidget(context);
    }

    public void removeExecutingSceneWithDelay(String sceneId, Context context) {
        // new Handler() binds to the current thread's looper; the callers here run in subscribers
        // observed on the main thread.
        Handler h = new Handler();
        h.postDelayed(() -> {
            AppDataHelper.removeExecutingWidgetId(context, sceneId);
            updateWidget(context);
        }, SWITCH_EXECUTING_DELAY);
    }

    protected Intent prepareIntentForRemoteAdapter(Context context, int appWidgetId) {
        Intent intent = new Intent(context, DevicesRemoteViewsService.class);

        // Extras are ignored when intents are compared, so the widget id is also folded into the
        // data URI. Without it, adapter intents for different widgets would compare equal.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME) + "widgetId:" + appWidgetId));

        intent.putExtra(WIDGET_ID, appWidgetId);
        // Passes the provider's simple class name to the service along with the widget id.
        intent.putExtra(PROVIDER, getClass().getSimpleName());
        return intent;
    }
}
