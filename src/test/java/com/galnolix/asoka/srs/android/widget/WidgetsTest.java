/*
 * Tests the home-screen widgets end to end against the local cloud server. Each test binds fixed,
 * distinct widget ids to a provider, sends the broadcasts a launcher would, and inspects the view
 * that the shadowed AppWidgetManager built for that id. Grid tiles are reached by binding
 * DevicesRemoteViewsService with the intent the provider set on the grid, then calling its factory
 * as a launcher would. Taps replay the grid's click template on a tile. HomeScreenAppWidgetManager
 * applies partial updates, so those updates also reach the inspected views.
 */
package com.galnolix.asoka.srs.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.CloudFixture;
import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.api.MystromRepository;
import com.galnolix.asoka.srs.android.model.Value;
import com.galnolix.asoka.srs.android.widget.providers.BaseWidgetProvider;
import com.galnolix.asoka.srs.android.widget.providers.MultipleItemsWidgetProvider;
import com.galnolix.asoka.srs.android.widget.providers.SingleItemWidgetProvider;
import com.galnolix.asoka.srs.android.widget.services.DevicesRemoteViewsService;
import com.galnolix.asoka.srs.android.widget.ui.WidgetConfiguratorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import cloud.StandInCloudServer;

/** Plays the home screen: binds widgets, sends their broadcasts, shows their views and tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenAppWidgetManager.class)
public class WidgetsTest {
    private Application context;
    /**
     * The shared cloud server, read for device state after taps.
     */
    private StandInCloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudFixture.start();
        context = RuntimeEnvironment.getApplication();
        // A home screen builds a widget's views anew from each full update.
        shadowOf(AppWidgetManager.getInstance(context)).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Sends the standard update broadcast for one id straight to the provider. It then runs the
     * main looper so that work posted by the provider is done before views are inspected.
     */
    private void update(BaseWidgetProvider provider, int appWidgetId) {
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The view the shadow AppWidgetManager built from the latest RemoteViews applied for this id.
     */
    private static View view(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
    }

    private static String text(int appWidgetId, int viewId) {
        return ((TextView) view(appWidgetId).findViewById(viewId)).getText().toString();
    }

    /** The intent the provider bound the grid to, or null when it bound none. */
    private static Intent adapterIntent(int appWidgetId) throws ReflectiveOperationException {
        // Neither the grid's remote adapter nor its intent has a public getter, so both are read
        // by reflection.
        Field adapterField = AbsListView.class.getDeclaredField("mRemoteAdapter");
        adapterField.setAccessible(true);
        Object adapter = adapterField.get(view(appWidgetId).findViewById(R.id.devices_grid));
        if (adapter == null) return null;
        Field intent = adapter.getClass().getDeclaredField("mIntent");
        intent.setAccessible(true);
        return (Intent) intent.get(adapter);
    }

    /** Binds DevicesRemoteViewsService as the home screen does and loads the tiles. */
    private static IRemoteViewsFactory tiles(int appWidgetId) throws Exception {
        // Uses the provider's own intent, so the service sees the same widget id and provider
        // extras a launcher would pass.
        Intent intent = adapterIntent(appWidgetId);
        // Within one process, asInterface returns the local binder object, so the calls below run
        // directly on the service's factory.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.setupService(DevicesRemoteViewsService.class).onBind(intent));
        // onDataSetChanged must come first: it loads the tiles that getCount and getViewAt then
        // read.
        factory.onDataSetChanged();
        return factory;
    }

    private static View tile(IRemoteViewsFactory factory, int appWidgetId, int position) throws Exception {
        // Each tile is inflated with the grid as its parent, as a launcher lays tiles out inside
        // the list.
        return factory.getViewAt(position).apply(RuntimeEnvironment.getApplication(), view(appWidgetId).findViewById(R.id.devices_grid));
    }

    private static int icon(View tile) {
        // Icons are compared by the drawable resource that Robolectric records they were created
        // from.
        return shadowOf(((ImageView) tile.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /** A tap on a tile: the grid's click template filled in with the tile's fill-in intent. */
    private static void tap(int appWidgetId, View tile) throws Exception {
        GridView grid = view(appWidgetId).findViewById(R.id.devices_grid);
        // A tile applied outside the grid has no parent, and performItemClick can only combine the
        // tile's fill-in intent with the template when the tile sits under the grid. assignParent
        // is hidden, so it is called by reflection.
        Method assignParent = View.class.getDeclaredMethod("assignParent", ViewParent.class);
        assignParent.setAccessible(true);
        assignParent.invoke(tile, grid);
        grid.performItemClick(tile, 0, 0);
        // The tap's PendingIntent delivers a broadcast, and idling lets the provider handle it
        // before the test checks the result.
        ShadowLooper.idleMainLooper();
    }

    private void setNetwork(boolean connected) {
        // Changes the connection state of the shadow's active network, which is what
        // NetworkUtils.isNetworkAvailable reads.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void multipleWidgetBindsItsGridAndSettingsOrShowsWhyNot() throws Exception {
        // bindWidget registers the provider as installed and binds this id, as placing a widget
        // would.
        int id = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 41);
        update(new MultipleItemsWidgetProvider(), id);
        // The grid's adapter intent must name the service and carry the widget id and the
        // provider's simple class name as extras.
        Intent adapter = adapterIntent(id);
        assertEquals(DevicesRemoteViewsService.class.getName(), adapter.getComponent().getClassName());
        assertEquals(id, adapter.getIntExtra(BaseWidgetProvider.WIDGET_ID, -1));
        assertEquals("MultipleItemsWidgetProvider", adapter.getStringExtra(BaseWidgetProvider.PROVIDER));
        // The framework keeps the grid's click template as the grid's tag, and it must target this
        // provider so that tile taps return to it.
        PendingIntent template = (PendingIntent) view(id).findViewById(R.id.devices_grid).getTag();
        assertEquals(MultipleItemsWidgetProvider.class.getName(), shadowOf(template).getSavedIntent().getComponent().getClassName());

        // The settings button must open the configurator with the same EXTRA_APPWIDGET_ID extra
        // that AppStartTest opens it with.
        view(id).findViewById(R.id.widget_settings).performClick();
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(WidgetConfiguratorActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // A resize arrives as an options change with empty options. Widget 41 has no stored
        // selection, so after it the message area shows the no-devices text.
        new MultipleItemsWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertEquals(context.getString(R.string.NoDevicesAddedMessage), text(id, R.id.no_connection));
        // Resizing keeps the grid bound and tappable.
        assertNotNull(adapterIntent(id));
        assertNotNull(view(id).findViewById(R.id.devices_grid).getTag());

        // An empty token counts as logged out: the grid is hidden and never bound, so a launcher
        // would not start the service for this widget.
        AppDataHelper.setAuthToken(context, "");
        int loggedOut = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 42);
        update(new MultipleItemsWidgetProvider(), loggedOut);
        assertEquals(context.getString(R.string.NotLoggedInWithMyStromMessage), text(loggedOut, R.id.no_connection));
        assertEquals(View.GONE, view(loggedOut).findViewById(R.id.devices_grid).getVisibility());
        assertNull(adapterIntent(loggedOut));

        AppDataHelper.setAuthToken(context, CloudFixture.TOKEN);
        // With the token back but no connected network, a newly bound widget shows the
        // cannot-connect text.
        setNetwork(false);
        int offline = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 43);
        update(new MultipleItemsWidgetProvider(), offline);
        assertEquals(context.getString(R.string.CannotConnectWithMyStromMessage), text(offline, R.id.no_connection));
    }

    @Test
    public void singleWidgetBindsItsTileOrShowsWhyNot() throws Exception {
        int id = CloudFixture.bindWidget(SingleItemWidgetProvider.class, 44);
        update(new SingleItemWidgetProvider(), id);
        assertEquals("SingleItemWidgetProvider", adapterIntent(id).getStringExtra(BaseWidgetProvider.PROVIDER));
        assertNotNull(view(id).findViewById(R.id.devices_grid).getTag());
        // The same resize check for the single-item provider: the grid stays bound and keeps its
        // template.
        new SingleItemWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertNotNull(adapterIntent(id));
        assertNotNull(view(id).findViewById(R.id.devices_grid).getTag());

        setNetwork(false);
        int offline = CloudFixture.bindWidget(SingleItemWidgetProvider.class, 45);
        update(new SingleItemWidgetProvider(), offline);
        assertEquals(context.getString(R.string.CannotConnectWithMyStromMessage), text(offline, R.id.no_connection));
        // The same widget shows a different message on its next update, so the message follows the
        // current network and token, not the state at binding.
        setNetwork(true);
        AppDataHelper.setAuthToken(context, "");
        update(new SingleItemWidgetProvider(), offline);
        assertEquals(context.getString(R.string.NotLoggedInWithMyStromMessage), text(offline, R.id.no_connection));
        assertNull(adapterIntent(offline));
    }

    @Test
    public void tilesShowTheSelectedDevicesScenesAndValues() throws Exception {
        int id = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 46);
        // Three devices, two scenes and two value types are selected for this one widget.
        AppDataHelper.setSelectedDevicesIds(context, id, Arrays.asList("A0000005", "A0000002", "A0000004"));
        AppDataHelper.setSelectedScenesIds(context, id, Arrays.asList("S1", "S2"));
        AppDataHelper.setSelectedValueTypes(context, id, Arrays.asList(Value.ValueType.CONSUMPTION, Value.ValueType.PRODUCTION));
        update(new MultipleItemsWidgetProvider(), id);
        IRemoteViewsFactory factory = tiles(id);

        // 5 = 3 selected devices + 2 selected scenes. The value types add no tiles; they fill the
        // values area outside the grid.
        assertEquals(5, factory.getCount());
        View desk = tile(factory, id, 0);
        assertEquals("Desk", ((TextView) desk.findViewById(R.id.label)).getText().toString());
        assertEquals(R.drawable.desk, icon(desk));
        assertEquals(View.GONE, desk.findViewById(R.id.offline_icon).getVisibility());
        View solar = tile(factory, id, 1);
        assertEquals(R.drawable.production_counter_on, icon(solar));
        // An "on" production counter gets its _on drawable on a green background.
        assertEquals(context.getColor(R.color.green), ((ColorDrawable) solar.findViewById(R.id.icon).getBackground()).getColor());
        View pump = tile(factory, id, 2);
        assertEquals(R.drawable.switch_eu, icon(pump));
        // This device is offline, so its tile shows the offline marker.
        assertEquals(View.VISIBLE, pump.findViewById(R.id.offline_icon).getVisibility());
        // The offline tile sends no tap.
        tap(id, pump);
        // No broadcast reached the provider, so tapping an offline tile does nothing.
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
        assertEquals("Evening", ((TextView) tile(factory, id, 3).findViewById(R.id.label)).getText().toString());
        // An icon the app has no drawable for falls back to the scene icon.
        assertEquals(R.drawable.scene, icon(tile(factory, id, 4)));

        // The selected consumption and production values come from the server. Each current value
        // and its unit are separate views, and today's values use the Wh/kWh formatting checked in
        // ModelRulesTest.
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.values_container).getVisibility());
        assertEquals("40.0", text(id, R.id.power_consumption_current));
        assertEquals(" W", text(id, R.id.power_consumption_suffix));
        assertEquals("2.0 kWh (today)", text(id, R.id.power_consumption_today));
        assertEquals("300.0", text(id, R.id.power_production_current));
        assertEquals("2.5 kWh (today)", text(id, R.id.power_production_today));

        // Tiles taken out of the selection go with the next refresh.
        AppDataHelper.setSelectedDevicesIds(context, id, Collections.emptyList());
        AppDataHelper.setSelectedScenesIds(context, id, Collections.emptyList());
        // onDataSetChanged reads the stored selection again on each call, so an emptied selection
        // leaves no tiles without any new update broadcast.
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());

        int homeGuard = CloudFixture.bindWidget(SingleItemWidgetProvider.class, 47);
        // Home guard is a per-widget flag; when it is set, the single tile shows the server's
        // guard state, which is active in the server data.
        AppDataHelper.setSelectedHomeGuard(context, homeGuard, true);
        update(new SingleItemWidgetProvider(), homeGuard);
        factory = tiles(homeGuard);
        assertEquals(1, factory.getCount());
        View guard = tile(factory, homeGuard, 0);
        assertEquals(context.getString(R.string.homeguardStateActive), ((TextView) guard.findViewById(R.id.label)).getText().toString());
        assertEquals(R.drawable.homeguard_active, icon(guard));
        AppDataHelper.setSelectedHomeGuard(context, homeGuard, false);
        // Clearing the flag and refreshing drops the tile, so the flag is read again on each
        // refresh.
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());
    }

    @Test
    public void tappingADeviceSwitchesItAtTheServer() throws Exception {
        int id = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 48);
        AppDataHelper.setSelectedDevicesIds(context, id, Arrays.asList("A0000002", "A0000003", "A0000006"));
        update(new MultipleItemsWidgetProvider(), id);
        IRemoteViewsFactory factory = tiles(id);
        // The state is read before the tap, so the test holds whether the server has the device on
        // or off.
        String before = server.deviceState("A0000002");
        tap(id, tile(factory, id, 0));
        // The switch runs off the main thread. awaitMain idles the looper between polls until the
        // server reports the new state, for at most about 100 × 50 ms = 5 s.
        CloudFixture.awaitMain(() -> !before.equals(server.deviceState("A0000002")));
        assertEquals("on".equals(before) ? "off" : "on", server.deviceState("A0000002"));
        // Tiles are reloaded so that the second tap uses a tile built from the new state; that tap
        // must switch the device back.
        factory.onDataSetChanged();
        tap(id, tile(factory, id, 0));
        CloudFixture.awaitMain(() -> before.equals(server.deviceState("A0000002")));
        assertEquals(before, server.deviceState("A0000002"));

        // The fridge is blocked from switching, the hub ("mst") is no switch: neither is switched.
        tap(id, tile(factory, id, 1));
        tap(id, tile(factory, id, 2));
        // A condition that never holds makes awaitMain run its full course. This gives any switch
        // request from the two taps time to reach the server before the states are checked.
        CloudFixture.awaitMain(() -> false);
        assertEquals("on", server.deviceState("A0000003"));
        assertEquals("on", server.deviceState("A0000006"));
    }

    @Test
    public void tappingASceneRunsItAndMarksItWhileItRuns() throws Exception {
        int id = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 49);
        AppDataHelper.setSelectedScenesIds(context, id, Collections.singletonList("S1"));
        update(new MultipleItemsWidgetProvider(), id);
        IRemoteViewsFactory factory = tiles(id);
        assertEquals(R.drawable.scene, icon(tile(factory, id, 0)));

        // Right after the tap, before the server has answered, the tile already shows the running
        // drawable on green, so the marking happens as soon as the tap is handled.
        tap(id, tile(factory, id, 0));
        View running = tile(factory, id, 0);
        assertEquals(R.drawable.execute_scene, icon(running));
        assertEquals(context.getColor(R.color.green), ((ColorDrawable) running.findViewById(R.id.icon).getBackground()).getColor());
        // Waits for the answer, which schedules the unmarking.
        CloudFixture.awaitMain(() -> "on".equals(server.deviceState("A0000002"))
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertEquals("on", server.deviceState("A0000002"));
        assertEquals("off", server.deviceState("A0000001"));
        // The unmarking runs 500 ms after the answer: 499 ms leaves S1 marked, and one more
        // millisecond clears it.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singleton("S1"), AppDataHelper.getExecutingWidgetIds(context));

        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(AppDataHelper.getExecutingWidgetIds(context).isEmpty());
        // No onDataSetChanged is called in between, so getViewAt reads the executing set each time
        // it builds a tile.
        assertEquals(R.drawable.scene, icon(tile(factory, id, 0)));

        // These calls leave the devices that S1 changed in a set state for tests that run later.
        MystromRepository repository = MystromRepository.getInstance(CloudFixture.url());
        repository.executeScene(CloudFixture.TOKEN, "S3").blockingGet();
        repository.switchDevice(CloudFixture.TOKEN, "A0000002", false).blockingGet();
    }

    @Test
    public void tappingTheHomeGuardOpensItsPageAndSurvivesNoHandler() throws Exception {
        int id = CloudFixture.bindWidget(SingleItemWidgetProvider.class, 50);
        AppDataHelper.setSelectedHomeGuard(context, id, true);
        update(new SingleItemWidgetProvider(), id);
        IRemoteViewsFactory factory = tiles(id);

        // The home guard tap opens a web page at the stored server URL plus a fixed path. It adds
        // NEW_TASK because it starts from outside any activity.
        tap(id, tile(factory, id, 0));
        Intent page = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(CloudFixture.url() + "/mystrom-home-guard/redirect", page.getDataString());
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // checkActivities(true) makes startActivity throw when no activity handles the intent. The
        // tap must still not crash, and nothing is started.
        shadowOf(context).checkActivities(true);
        tap(id, tile(factory, id, 0));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void enabledWidgetsAreRefreshedEveryTenSecondsUntilDisabled() throws Exception {
        int first = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 51);
        int second = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 52);
        // Both widgets start logged out, so neither grid is bound; a bound grid later shows that
        // the alarm's refresh reached it.
        AppDataHelper.setAuthToken(context, "");
        update(new MultipleItemsWidgetProvider(), first);
        update(new MultipleItemsWidgetProvider(), second);
        assertNull(adapterIntent(first));

        // ENABLED must schedule a repeating 10 000 ms alarm whose PendingIntent sends
        // ACTION_AUTO_UPDATE to this provider.
        new MultipleItemsWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(10_000, alarm.getIntervalMs());
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BaseWidgetProvider.ACTION_AUTO_UPDATE, tick.getAction());
        assertEquals(MultipleItemsWidgetProvider.class.getName(), tick.getComponent().getClassName());

        AppDataHelper.setAuthToken(context, CloudFixture.TOKEN);
        // Sending the alarm's PendingIntent delivers one tick, and with the token back both ids
        // must then be bound. One tick therefore refreshes every bound widget of this provider,
        // not just one id.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertNotNull(adapterIntent(first));
        assertNotNull(adapterIntent(second));

        // DISABLED must stop the periodic refresh that ENABLED started.
        new MultipleItemsWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // The alarm's PendingIntent is cancelled; on a device that removes the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty() || shadowOf(alarm.operation).isCanceled());
    }
}
