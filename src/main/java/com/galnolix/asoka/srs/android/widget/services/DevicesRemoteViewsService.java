/*
 * Supplies the grid items for a widget: a factory per widget loads the devices, scenes, home guard
 * state and power figures selected for it, and renders each as a tile. On each onDataSetChanged it
 * reads the selections through AppDataHelper and starts repository requests. Their results fill
 * the devices and scenes lists and the homeGuardState field, while consumption and production
 * figures go straight to the widget as partial updates. getCount and getViewAt then read that
 * shared state: devices first, then scenes, then the home guard tile. Rendering a tile can also
 * repaint the single-item widget's whole background from device or alarm state.
 */
package com.galnolix.asoka.srs.android.widget.services;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.MainActivity;
import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.api.MystromRepository;
import com.galnolix.asoka.srs.android.model.Device;
import com.galnolix.asoka.srs.android.model.HomeGuardState;
import com.galnolix.asoka.srs.android.model.Scene;
import com.galnolix.asoka.srs.android.model.Value;
import com.galnolix.asoka.srs.android.model.WidgetDataResponse;
import com.galnolix.asoka.srs.android.widget.providers.BaseWidgetProvider;
import com.galnolix.asoka.srs.android.widget.usecases.FetchDevicesByIdsUseCase;
import com.galnolix.asoka.srs.android.widget.usecases.FetchScenesByIdsUseCase;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class DevicesRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The widget id defaults to 0 when the extra is missing; the provider name later selects
        // the tile layout and whether the whole widget background is repainted.
        return new DevicesRemoteViewsFactory(intent.getIntExtra(BaseWidgetProvider.WIDGET_ID, 0), intent.getStringExtra(BaseWidgetProvider.PROVIDER));
    }

    /**
     * Each factory serves one widget id; its lists are rebuilt by onDataSetChanged and read by
     * getCount and getViewAt.
     */
    class DevicesRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private String TAG = "DevicesRemoteViewsFactory";

        private int widgetId;

        private String provider;

        /**
         * Cleared when a fetch subscribes and filled only when it succeeds, so after a failed
         * fetch this list stays empty.
         */
        private List<Device> devices = new ArrayList<>();

        private List<Scene> scenes = new ArrayList<>();

        private List<Value> values = new ArrayList<>();

        /**
         * Null means no home guard tile; a non-null value adds exactly one item to the count.
         */
        private HomeGuardState homeGuardState;

        /**
         * Holds every request started by the latest onDataSetChanged, so the next reload or
         * onDestroy can dispose of them.
         */
        private CompositeDisposable disposables = new CompositeDisposable();

        /**
         * The %s is filled with the configured server URL to form the link passed to MainActivity
         * when the home guard tile is tapped.
         */
        private static final String HOME_GUARD_DEEPLINK_VALUE = "%s/mystrom-home-guard/redirect";

        /**
         * Upper bound returned by calculateMaxAvailableTilesCount, however tall the widget is.
         */
        public static final int MAX_DISPLAYED_ITEMS_COUNT = 15;

        /**
         * A partly fitting row counts as a full row only when more than 93 percent of it fits.
         */
        public static final double ROWS_COUNT_TOLERANCE = 0.93;

        public DevicesRemoteViewsFactory(int widgetId, String provider) {
            super();
            this.widgetId = widgetId;
            this.provider = provider;
        }

        @Override
        public void onCreate() {
            Log.d(TAG, "DevicesRemoteViewsService.onCreate: " + widgetId);
        }

        /**
         * Reloads the data for this widget; the host calls it before asking for the count and the
         * views.
         */
        @Override
        public void onDataSetChanged() {
            Log.d(TAG, "onDataSetChanged");

            // Each selection is copied into a new list, so the rest of the method works on a
            // snapshot taken at the start of this reload.
            List<String> deviceIds = new ArrayList<>(AppDataHelper.getSelectedDevicesIds(getApplication(), widgetId));
            List<String> sceneIds = new ArrayList<>(AppDataHelper.getSelectedScenesIds(getApplication(), widgetId));
            List<Value.ValueType> valueTypes = new ArrayList<>(AppDataHelper.getWidgetSelectedValueTypes(getApplication(), widgetId));
            boolean isHomeGuardStateSelected = AppDataHelper.getSelectedHomeGuard(getApplication(), widgetId);
            Log.d(TAG, "isHomeGuardStateSelected " + isHomeGuardStateSelected);

            MystromRepository repository = MystromRepository.getInstance(AppDataHelper.getServerUrl(getApplication()));
            // Returning here touches no state, so the lists from the previous load stay as they
            // were.
            if (repository == null) {
                Log.d(TAG, "repository is null, return");
                return;
            }

            String authToken = AppDataHelper.getAuthToken(getApplication());
            Log.d(TAG, "authToken is empty " + TextUtils.isEmpty(authToken));

            // Disposing of the previous round's requests keeps a late response from adding to
            // lists this reload is about to clear.
            disposables.clear();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            // Built on the multi-item layout and sent only as partial updates, so only the values
            // views it sets change.
            RemoteViews rv = new RemoteViews(getApplication().getPackageName(), R.layout.multiple_items_layout);
            if (valueTypes.size() > 0) {
                final boolean showConsumption = valueTypes.contains(Value.ValueType.CONSUMPTION);
                final boolean showProduction = valueTypes.contains(Value.ValueType.PRODUCTION);
                // Requests figures only for the enabled measures, limited to the selected device
                // ids. Success fills and shows the values row; an error hides it.
                disposables.add(repository.fetchWidgetValuesDataMeasurements(authToken, showConsumption, showConsumption, showProduction, showProduction, deviceIds)
                        .subscribe(measurements -> {
                            Log.d(TAG, "fetchedValues " + measurements.getCurrentConsumption() + measurements.getCurrentProduction());
                            updateConsumptionAndProductionViews(rv, appWidgetManager, measurements, showConsumption, showProduction);
                        }
                        , throwable -> {
                            rv.setViewVisibility(R.id.values_container, View.GONE);
                            appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
                            Log.d(TAG, "Error while fetch values measurements " + throwable.getMessage());
                        }));
            } else {
                // With no value types selected, the values row is hidden.
                rv.setViewVisibility(R.id.values_container, View.GONE);
                appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
            }

            // A deselected or failed home guard shows no tile.
            homeGuardState = null;
            // Success stores the state, and getCount then adds its tile; an error is only logged
            // and the field stays null.
            if (isHomeGuardStateSelected) {
                disposables.add(repository.getHomeGuardState(authToken)
                        .subscribe(homeGuardState -> {
                                    Log.d(TAG, "fetchedHomeGuardState " + homeGuardState);
                                    this.homeGuardState = homeGuardState;
                                }
                                , throwable -> Log.d(TAG, "Error while fetch homeGuardState " + throwable.getMessage())));
            }

            // When scenes are selected, devices and scenes are fetched together with zip. Both
            // lists are filled only if both requests succeed; if either fails, both stay empty
            // after the clear. Devices are requested even when deviceIds is empty.
            if (sceneIds.size() > 0) {
                Log.d(TAG, "Fetch devices and scenes");
                FetchDevicesByIdsUseCase fetchDevicesUseCase = new FetchDevicesByIdsUseCase(repository, authToken);
                FetchScenesByIdsUseCase fetchScenesByIdsUseCase = new FetchScenesByIdsUseCase(repository, authToken);
                // The lists are cleared when the combined request subscribes, so results are never
                // appended to a previous load.
                disposables.add(Single.zip(fetchDevicesUseCase.execute(deviceIds), fetchScenesByIdsUseCase.execute(sceneIds), Pair::create)
                        .doOnSubscribe(disposable -> {
                            devices.clear();
                            scenes.clear();
                        })
                        .subscribe(fetchDevicesAndScenes -> {
                            Log.d(TAG, "devices list: " + fetchDevicesAndScenes.first);
                            Log.d(TAG, "fetched devices count: " + fetchDevicesAndScenes.first.size());
                            devices.addAll(fetchDevicesAndScenes.first);

                            Log.d(TAG, "scenes list: " + fetchDevicesAndScenes.second);
                            Log.d(TAG, "fetched scenes count: " + fetchDevicesAndScenes.second.size());
                            scenes.addAll(fetchDevicesAndScenes.second);
                        }, throwable -> Log.d(TAG, "Error while fetching devices and/or scenes" + throwable.getMessage())));
            } else if (deviceIds.size() > 0) {
                Log.d(TAG, "Fetch only devices");
                FetchDevicesByIdsUseCase fetchDevicesUseCase = new FetchDevicesByIdsUseCase(repository, authToken);
                disposables.add(fetchDevicesUseCase.execute(deviceIds)
                        .doOnSubscribe(disposable -> {
                            devices.clear();
                            scenes.clear();
                        })
                        .subscribe(fetchedDevices -> {
                            Log.d(TAG, "fetchDevices " + fetchedDevices);
                            Log.d(TAG, "fetchDevices " + fetchedDevices.size());
                            devices.addAll(fetchedDevices);
                        }, throwable -> Log.d(TAG, "Error while fetch devices " + throwable.getMessage())));
            } else {
                // With nothing selected both lists are emptied, leaving at most the home guard
                // tile.
                devices.clear();
                scenes.clear();
            }
        }

        /**
         * Shows the values row, then for each measure either fills the current value, its unit
         * suffix and today's total or hides that measure's container. The result goes out as a
         * partial update, so the grid is left untouched.
         */
        private void updateConsumptionAndProductionViews(RemoteViews rv, AppWidgetManager appWidgetManager, WidgetDataResponse.WidgetData.Measurements measurements, boolean showConsumption, boolean showProduction) {
            rv.setViewVisibility(R.id.values_container, View.VISIBLE);
            if (showConsumption) {
                rv.setViewVisibility(R.id.consumption_container, View.VISIBLE);
                rv.setTextViewText(R.id.power_consumption_current, WidgetDataResponse.WidgetData.Measurements.getCurrentDisplayValue(measurements.getCurrentConsumption()));
                rv.setTextViewText(R.id.power_consumption_suffix, WidgetDataResponse.WidgetData.Measurements.getCurrentDisplaySuffix(measurements.getCurrentConsumption()));
                rv.setTextViewText(R.id.power_consumption_today, WidgetDataResponse.WidgetData.Measurements.getTodayDisplayValueWithSuffix(measurements.getTodayConsumption(), getText(R.string.Today)));
            } else {
                rv.setViewVisibility(R.id.consumption_container, View.GONE);
            }

            if (showProduction) {
                rv.setViewVisibility(R.id.production_container, View.VISIBLE);
                rv.setTextViewText(R.id.power_production_current, WidgetDataResponse.WidgetData.Measurements.getCurrentDisplayValue(measurements.getCurrentProduction()));
                rv.setTextViewText(R.id.power_production_suffix, WidgetDataResponse.WidgetData.Measurements.getCurrentDisplaySuffix(measurements.getCurrentProduction()));
                rv.setTextViewText(R.id.power_production_today, WidgetDataResponse.WidgetData.Measurements.getTodayDisplayValueWithSuffix(measurements.getTodayProduction(), getText(R.string.Today)));
            } else {
                rv.setViewVisibility(R.id.production_container, View.GONE);
            }
            appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
        }

        /**
         * Estimates how many tiles fit in the widget's maximum height, times the column count,
         * capped at MAX_DISPLAYED_ITEMS_COUNT.
         */
        protected int calculateMaxAvailableTilesCount() {
            Bundle appWidgetOptions = AppWidgetManager.getInstance(getApplication()).getAppWidgetOptions(widgetId);
            int maxHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // The option height is in dp while the dimensions below are in pixels, so it is
            // converted first.
            int widgetTotalHeight = (int) convertDpToPixel(getApplication(), maxHeight);

            int widgetHeaderHeight = (int) getDimensionPixelSize(getApplication(), R.dimen.widget_header_height);
            int widgetContentMarginTop = (int) getDimensionPixelSize(getApplication(), R.dimen.widget_devices_grid_margin_top);
            int widgetContentMarginBottom = (int) getDimensionPixelSize(getApplication(), R.dimen.widget_devices_grid_margin_bottom);
            double tileHeight = getDimensionPixelSize(getApplication(), R.dimen.widget_grid_tile_size);
            double tileRowMarginHorizontal = getDimensionPixelSize(getApplication(), R.dimen.widget_grid_tile_horizontal_spacing);

            int columnsCount = getApplication().getResources().getInteger(R.integer.widget_column_count);
            // When the column resource is 4 or less, the count is replaced by the provider's
            // minimum width divided by one tile plus its spacing.
            if (columnsCount <= 4) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
                AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(widgetId);
                columnsCount = (int) (providerInfo.minWidth / (tileHeight + tileRowMarginHorizontal));
            }

            // n rows take n tiles and n-1 gaps, so one gap is added to the height to let a plain
            // division by tile plus gap count rows. Example: 400 px height, 60 px header, 8 px top
            // and bottom margins, 100 px tiles and 10 px gaps give 400 + 10 - 60 - 8 - 8 = 334 px,
            // and 334 / 110 ≈ 3.04 rows.
            double widgetAvailableHeight = widgetTotalHeight + tileRowMarginHorizontal
                    - widgetHeaderHeight
                    - widgetContentMarginTop
                    - widgetContentMarginBottom;

            double possibleRowsCount = widgetAvailableHeight / (tileHeight + tileRowMarginHorizontal);

            int maxRows = (int) possibleRowsCount;
            // In the example the fraction 0.04 is not above 0.93, so 3 rows are kept; a result of
            // 3.95 would give 4 rows.
            if (possibleRowsCount - maxRows > ROWS_COUNT_TOLERANCE) { //rows count has some tolerance, so display one more row
                maxRows++;
            }

            // Example: 3 rows of 3 columns give 9 tiles; 6 rows of 3 would give 18, which is
            // capped to 15.
            int gridDisplayTilesCount = maxRows * columnsCount;

            int maxAvailableTilesCount;
            if (gridDisplayTilesCount == 0) {
                // no full row fits, fall back to the columns count
                maxAvailableTilesCount = columnsCount;
            } else if (gridDisplayTilesCount > MAX_DISPLAYED_ITEMS_COUNT) {
                maxAvailableTilesCount = MAX_DISPLAYED_ITEMS_COUNT;
            } else {
                maxAvailableTilesCount = gridDisplayTilesCount;
            }
            return maxAvailableTilesCount;
        }

        /**
         * Returns the unrounded pixel value as a float widened to double, despite the name.
         */
        private double getDimensionPixelSize(Context context, int dimenRes) {
            return context.getResources().getDimension(dimenRes);
        }

        private float convertDpToPixel(Context context, int dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "DevicesRemoteViewsService.onDestroy");
            // Disposing of pending requests stops their callbacks from writing into this factory
            // after the host releases it.
            disposables.clear();
        }

        /**
         * Adds the sizes of devices, scenes and values, plus one when a home guard state is
         * present.
         */
        @Override
        public int getCount() {
            int scenesSize = scenes == null ? 0 : scenes.size();
            int devicesSize = devices == null ? 0 : devices.size();
            int valuesSize = values == null ? 0 : values.size();
            int homeGuardStateSize = homeGuardState == null ? 0 : 1;
            return devicesSize + scenesSize + valuesSize + homeGuardStateSize;
        }

        @Override
        public int getViewTypeCount() {
            // Currently only 1 view type
            return 1;
        }

        /**
         * Ids are plain positions rather than item identities, so they are reported as unstable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public RemoteViews getViewAt(int position) {

            // Providers whose name starts with "Single" get the small tile layout; all others get
            // the standard one.
            RemoteViews item = new RemoteViews(getApplicationContext().getPackageName(), provider.startsWith("Single") ? R.layout.small_grid_item : R.layout.standard_grid_item);

            int devicesSize = devices == null ? 0 : devices.size();
            int scenesSize = scenes == null ? 0 : scenes.size();
            int homeGuardStateSize = homeGuardState == null ? 0 : 1;

            // Positions map in order: with 2 devices, 1 scene and a home guard state, 0 and 1 are
            // devices, 2 is the scene and 3 is the home guard tile. Any other position returns the
            // layout with nothing filled in.
            if (position < devicesSize) {
                Log.d(TAG, "getViewAt " + position + " updateDeviceView");
                updateDeviceView(position, item);
            } else if (position - devicesSize < scenesSize) {
                Log.d(TAG, "getViewAt " + position + " updateSceneView");
                int sceneIndex = position - devicesSize;
                updateSceneView(sceneIndex, item);
            } else if (homeGuardStateSize != 0) {
                Log.d(TAG, "getViewAt " + position + " updateHomeGuardView");
                updateHomeGuardView(item);
            }

            return item;
        }

        /**
         * The tap opens MainActivity with the widget id, the home guard type and the deep link;
         * the label, colors and icon come from the current state.
         */
        public void updateHomeGuardView(RemoteViews remoteViews) {
            Log.d(TAG, "updateHomeGuardView");
            final Context applicationContext = getApplicationContext();
            final Intent fillInIntent = new Intent(applicationContext, MainActivity.class);
            fillInIntent.putExtra(BaseWidgetProvider.WIDGET_ID, widgetId);

            fillInIntent.putExtra(BaseWidgetProvider.DEVICE_TYPE, HomeGuardState.HOME_GUARD_TYPE);
            fillInIntent.putExtra(HomeGuardState.HOME_GUARD_DEEPLINK_INTENT_KEY, String.format(HOME_GUARD_DEEPLINK_VALUE, AppDataHelper.getServerUrl(applicationContext)));

            remoteViews.setOnClickFillInIntent(R.id.item, fillInIntent);

            remoteViews.setTextViewText(R.id.label, getText(homeGuardState.stringId));

            int iconBackgroundColor = ContextCompat.getColor(applicationContext, homeGuardState.widgetBackgroundColor);

            // For ALARM the whole single-item container takes the alarm color; any other state
            // restores the gradient. This is sent at once as a partial widget update.
            RemoteViews bgRemoteViews  = new RemoteViews(getApplication().getPackageName(), R.layout.single_item_layout);

            if (homeGuardState == HomeGuardState.ALARM) {
                bgRemoteViews.setInt(R.id.single_container, "setBackgroundColor", ContextCompat.getColor(applicationContext, homeGuardState.widgetBackgroundColor));
            } else {
                bgRemoteViews.setInt(R.id.single_container, "setBackgroundResource", R.drawable.widgte_background_color_gradient);
            }

            AppWidgetManager.getInstance(getApplicationContext()).partiallyUpdateAppWidget(widgetId, bgRemoteViews);

            // From API level S the tile background is tinted through a color state list; earlier
            // levels set a plain background color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteViews.setColorStateList(R.id.item, "setBackgroundTintList", ColorStateList.valueOf(iconBackgroundColor));
            } else {
                remoteViews.setInt(R.id.item, "setBackgroundColor", iconBackgroundColor);
            }
            remoteViews.setInt(R.id.icon, "setBackgroundColor", iconBackgroundColor);

            setGridItemIcon(homeGuardState.iconId, remoteViews, applicationContext);
        }

        /**
         * Renders the device at this index. For single-item providers it also repaints the whole
         * widget background from the device's on state.
         */
        public void updateDeviceView(int position, RemoteViews item) {
            final boolean IS_SINGLE = provider.startsWith("Single");
            Log.d(TAG, "updateDeviceView");
            final Context applicationContext = getApplicationContext();
            final Device currentDevice = devices.get(position);
            // Offline devices get no fill-in intent. Online taps carry the widget id, device id,
            // on state, type and the block-switching-off flag.
            if (!currentDevice.isOffline()) {
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtra(BaseWidgetProvider.WIDGET_ID, widgetId);
                fillInIntent.putExtra(BaseWidgetProvider.DEVICE_ID, currentDevice.getId());
                fillInIntent.putExtra(BaseWidgetProvider.DEVICE_STATE, currentDevice.isOn());
                fillInIntent.putExtra(BaseWidgetProvider.DEVICE_TYPE, currentDevice.getType());
                fillInIntent.putExtra(BaseWidgetProvider.DEVICE_BLOCKED_ON, currentDevice.isBlockSwitchingOff());
                item.setOnClickFillInIntent(R.id.item, fillInIntent);
            }

            item.setTextViewText(R.id.label, currentDevice.getName());

            int iconBackgroundColor = 0;
            // A device that is on gets green; in single-item widgets the whole background turns
            // green too, and a device that is off restores the gradient.
            if (currentDevice.isOn()) {
                iconBackgroundColor = ContextCompat.getColor(applicationContext, R.color.green);

                if (IS_SINGLE) {
                    RemoteViews bgRemoteViews  = new RemoteViews(getApplication().getPackageName(), R.layout.single_item_layout);
                    bgRemoteViews.setInt(R.id.single_container, "setBackgroundColor", iconBackgroundColor);
                    AppWidgetManager.getInstance(getApplicationContext()).partiallyUpdateAppWidget(widgetId, bgRemoteViews);
                }
            } else {
                if (IS_SINGLE) {
                    RemoteViews bgRemoteViews = new RemoteViews(getApplication().getPackageName(), R.layout.single_item_layout);
                    bgRemoteViews.setInt(R.id.single_container, "setBackgroundResource", R.drawable.widgte_background_color_gradient);
                    AppWidgetManager.getInstance(getApplicationContext()).partiallyUpdateAppWidget(widgetId, bgRemoteViews);
                }
            }

            // Offline overrides the color with 0, which is fully transparent, and shows the
            // offline icon.
            if (currentDevice.isOffline()) {
                item.setViewVisibility(R.id.offline_icon, View.VISIBLE);
                iconBackgroundColor = 0;
            } else {
                item.setViewVisibility(R.id.offline_icon, View.GONE);
            }
            // Single-item tiles keep their own background, since the whole widget background
            // already shows the state.
            if (!IS_SINGLE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    item.setColorStateList(R.id.item, "setBackgroundTintList", ColorStateList.valueOf(iconBackgroundColor));
                } else {
                    item.setInt(R.id.item, "setBackgroundColor", iconBackgroundColor);
                }
            }
            item.setInt(R.id.icon, "setBackgroundColor", iconBackgroundColor);

            setGridItemIcon(currentDevice.getDrawableId(), item, applicationContext);
        }

        /**
         * Renders the scene at this index, already offset past the devices by getViewAt.
         */
        public void updateSceneView(int position, RemoteViews item) {
            Log.d(TAG, "updateSceneView");
            final Context applicationContext = getApplicationContext();
            final Scene currentScene = scenes.get(position);

            // Scene taps carry only the scene id and the scene type, with no widget id.
            final Intent fillInIntent = new Intent();
            fillInIntent.putExtra(BaseWidgetProvider.DEVICE_ID, currentScene.getId());
            fillInIntent.putExtra(BaseWidgetProvider.DEVICE_TYPE, Scene.SCENE_TYPE);
            item.setOnClickFillInIntent(R.id.item, fillInIntent);

            int iconBackgroundColor = 0;
            int drawableId;
            // A scene whose id is among the executing ids shows green with the executing icon;
            // otherwise it is transparent and uses its own icon.
            if (!AppDataHelper.getExecutingWidgetIds(applicationContext).contains(currentScene.getId())) {
                iconBackgroundColor = 0;
                drawableId = currentScene.getDrawableId(applicationContext);
            } else {
                iconBackgroundColor = ContextCompat.getColor(applicationContext, R.color.green);
                drawableId = R.drawable.execute_scene;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                item.setColorStateList(R.id.item, "setBackgroundTintList", ColorStateList.valueOf(iconBackgroundColor));
            } else {
                item.setInt(R.id.item, "setBackgroundColor", iconBackgroundColor);
            }
            item.setInt(R.id.icon, "setBackgroundColor", iconBackgroundColor);

            item.setTextViewText(R.id.label, currentScene.getName());

            setGridItemIcon(drawableId, item, applicationContext);
        }

        /**
         * Below LOLLIPOP the drawable is turned into a bitmap in this process rather than passed
         * as a resource id.
         */
        private void setGridItemIcon(int drawableId, RemoteViews item, Context applicationContext) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setGridItemIconBeforeLollipop(drawableId, item, applicationContext);
            } else {
                item.setImageViewResource(R.id.icon, drawableId);
            }
        }

        private void setGridItemIconBeforeLollipop(int drawableId, RemoteViews item, Context applicationContext) {
            Log.d(TAG, "setGridItemIconBeforeLollipop");
            Drawable drawable = AppCompatDrawableManager.get().getDrawable(applicationContext, drawableId);
            // The bitmap takes the drawable's intrinsic size, and ARGB_8888 keeps its
            // transparency.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            item.setImageViewBitmap(R.id.icon, bitmap);
        }

        /**
         * The host shows this layout in place of a tile until getViewAt has returned it.
         */
        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_loading_view);
        }

        /**
         * The id is just the position, consistent with hasStableIds returning false.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
