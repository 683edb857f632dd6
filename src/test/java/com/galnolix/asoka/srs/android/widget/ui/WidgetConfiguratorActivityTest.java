/*
 * Robolectric tests that drive the widget configuration screen against a local cloud server, with
 * one test for each widget kind and for the loading and error paths. Each test binds a widget id
 * through CloudFixture and opens the screen for it with open(). It then moves between tabs with
 * page() and selects items with tap(). Finally it saves through the done menu item and reads back
 * what AppDataHelper stored for that id. The page() call must come before tap() on the same page,
 * since tap() needs view holders that only exist once the grid is laid out.
 */
package com.galnolix.asoka.srs.android.widget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.CloudFixture;
import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.model.Device;
import com.galnolix.asoka.srs.android.model.Value;
import com.galnolix.asoka.srs.android.widget.providers.MultipleItemsWidgetProvider;
import com.galnolix.asoka.srs.android.widget.providers.SingleItemWidgetProvider;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import cloud.StandInCloudServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfiguratorActivityTest {
    private Context context;
    /**
     * Kept so a test can add a subscription before it opens a widget; the profile answer then
     * includes it.
     */
    private StandInCloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudFixture.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity with the widget id extra and runs setup() (create, start, resume), then
     * polls on the main thread until the expected tab count appears and loading has either failed
     * or finished.
     */
    private WidgetConfiguratorActivity open(int appWidgetId, int tabs) throws InterruptedException {
        Intent intent = new Intent(context, WidgetConfiguratorActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        WidgetConfiguratorActivity activity = Robolectric.buildActivity(WidgetConfiguratorActivity.class, intent).setup().get();
        TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        WidgetConfiguratorViewModel viewModel = new ViewModelProvider(activity).get(WidgetConfiguratorViewModel.class);
        // Picks the wait condition from the bound provider: SingleItemWidgetProvider contains
        // "Single" and MultipleItemsWidgetProvider does not. This needs bindWidget to have
        // registered the id, or getAppWidgetInfo gives no info to read.
        boolean single = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId).provider.getClassName().contains("Single");
        // Waits for the answers: devices and scenes, and for a single widget the subscriptions.
        CloudFixture.awaitMain(() -> tabLayout.getTabCount() == tabs && (viewModel.getError().getValue() != null
                || viewModel.getScenes().getValue() != null && (!single || viewModel.getHomeGuard().getValue() != null)));
        assertEquals(tabs, tabLayout.getTabCount());
        return activity;
    }

    private static String tab(Activity activity, int index) {
        return ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).getText().toString();
    }

    /** Shows the page and returns its grid, laid out so that its items can be tapped. */
    private static RecyclerView page(WidgetConfiguratorActivity activity, int index) {
        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(index, false);
        // Runs the queued page switch so the fragment at that index has its view before it is read
        // from activity.fragments.
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.fragments.get(index);
        RecyclerView grid = fragment.getView().findViewById(R.id.recyclerView);
        // The grid is measured and laid out here so that items are bound to view holders. A
        // position that is not laid out has no holder, and tap() would fail on it.
        grid.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    /**
     * Clicks the item and reports whether its overlay is now shown: true means selected, false
     * means the tap was refused or cleared an earlier choice.
     */
    private static boolean tap(RecyclerView grid, int position) {
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        item.performClick();
        return item.findViewById(R.id.overlay).getVisibility() == View.VISIBLE;
    }

    /**
     * Enabled only while something is selected, as the tests check before and after their taps.
     */
    private static MenuItem done(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_done);
    }

    /**
     * A multiple-items widget has Values, Devices and Scenes tabs, and no home guard tab. Device
     * taps 0 and 1 are stored as A0000001 and A0000002, scene tap 1 as S2, and value tap 0 as
     * CONSUMPTION, so home guard stays false.
     */
    @Test
    public void multipleWidgetStoresTheChosenDevicesScenesAndValues() throws Exception {
        int id = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 21);
        WidgetConfiguratorActivity activity = open(id, 3);
        assertEquals(Arrays.asList("Values", "Devices", "Scenes"), Arrays.asList(tab(activity, 0), tab(activity, 1), tab(activity, 2)));
        assertFalse(done(activity).isEnabled());

        RecyclerView devices = page(activity, 1);
        // The hub ("mst") is not a widget type; the offline pump is listed.
        assertEquals(5, devices.getAdapter().getItemCount());
        assertTrue(tap(devices, 0));
        assertTrue(tap(devices, 1));
        RecyclerView scenes = page(activity, 2);
        // The sunrise scene is server-side only.
        assertEquals(2, scenes.getAdapter().getItemCount());
        assertTrue(tap(scenes, 1));
        RecyclerView values = page(activity, 0);
        assertEquals(2, values.getAdapter().getItemCount());
        assertTrue(tap(values, 0));
        assertTrue(done(activity).isEnabled());

        // The menu handler is called directly, because the toolbar item is never clicked. Saving
        // sets RESULT_OK with the same widget id and finishes the activity.
        activity.onOptionsItemSelected(done(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList("A0000001", "A0000002")), AppDataHelper.getSelectedDevicesIds(context, id));
        assertEquals(Collections.singleton("S2"), AppDataHelper.getSelectedScenesIds(context, id));
        assertEquals(Collections.singleton(Value.ValueType.CONSUMPTION), AppDataHelper.getWidgetSelectedValueTypes(context, id));
        assertFalse(AppDataHelper.getSelectedHomeGuard(context, id));
    }

    /**
     * A single-item widget keeps one choice across all tabs. After device 2 is chosen, device 3
     * and scene 0 are both refused. Without a subscription only two tabs appear; with one, a third
     * home guard tab is added.
     */
    @Test
    public void singleWidgetAllowsOneItemAndOffersHomeGuardOnlyWithASubscription() throws Exception {
        WidgetConfiguratorActivity activity = open(CloudFixture.bindWidget(SingleItemWidgetProvider.class, 22), 2);
        assertEquals("Devices", tab(activity, 0));
        RecyclerView devices = page(activity, 0);
        assertTrue(tap(devices, 2));
        assertFalse(tap(devices, 3));
        assertFalse(tap(page(activity, 1), 0));
        assertTrue(done(activity).isEnabled());
        // Tapping the chosen item again frees the choice.
        assertFalse(tap(page(activity, 0), 2));
        assertFalse(done(activity).isEnabled());

        // Added before the second widget is opened, so the profile request made during open()
        // already returns it.
        server.addSubscription("homeguard-monthly", "2020-01-01 00:00:00", "2099-12-31 23:59:59");
        int id = CloudFixture.bindWidget(SingleItemWidgetProvider.class, 23);
        // A new widget id is bound, so the choice cleared on widget 22 has no bearing on what is
        // stored for 23.
        activity = open(id, 3);
        assertEquals(context.getString(R.string.homeguard), tab(activity, 2));
        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // The home guard page has no grid; clicking the fragment's root view selects it. Saving
        // then stores home guard as true and no devices.
        activity.fragments.get(2).getView().performClick();
        assertTrue(done(activity).isEnabled());
        activity.onOptionsItemSelected(done(activity));
        assertTrue(AppDataHelper.getSelectedHomeGuard(context, id));
        assertTrue(AppDataHelper.getSelectedDevicesIds(context, id).isEmpty());
    }

    /**
     * While nothing has loaded there are two tabs, with scenes at index 1. Once the values tab
     * arrives at index 0, the scenes page moves to index 2 and must still show its list.
     */
    @Test
    public void pagesShownBeforeOrWithoutItemsListTheItemsThatArriveLater() throws Exception {
        int id = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 25);
        ActivityController<WidgetConfiguratorActivity> controller = Robolectric.buildActivity(WidgetConfiguratorActivity.class,
                new Intent(context, WidgetConfiguratorActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        WidgetConfiguratorActivity activity = controller.get();
        // The scenes page is opened before the answer arrives.
        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        WidgetConfiguratorViewModel viewModel = new ViewModelProvider(activity).get(WidgetConfiguratorViewModel.class);
        TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        CloudFixture.awaitMain(() -> viewModel.getScenes().getValue() != null && tabLayout.getTabCount() == 3);
        // The scenes grid is checked at its new index 2 after the tabs grew from two to three.
        assertEquals(View.VISIBLE, page(activity, 2).getVisibility());

        // An account without devices, which then gets some while the screen is away.
        ((MutableLiveData<List<Device>>) viewModel.getDevices()).setValue(Collections.emptyList());
        RecyclerView devices = page(activity, 1);
        assertEquals(View.GONE, devices.getVisibility());
        // The pause and resume cycle is what brings the five devices back, replacing the empty
        // list. The final tab count shows that this reload does not add the tabs a second time.
        controller.pause().resume();
        CloudFixture.awaitMain(() -> !viewModel.getDevices().getValue().isEmpty());
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertEquals(5, devices.getAdapter().getItemCount());
        assertEquals(3, tabLayout.getTabCount());
    }

    /**
     * Two separate failures lead to the same message. The server answers 401 for any token outside
     * its set, and a disconnected active network is the second case. In both, only two tabs are
     * expected.
     */
    @Test
    public void refusedTokenAndNoNetworkShowTheCannotConnectMessage() throws Exception {
        int id = CloudFixture.bindWidget(MultipleItemsWidgetProvider.class, 24);
        AppDataHelper.setAuthToken(context, "refused");
        assertCannotConnect(open(id, 2));

        // The valid token is restored, so that in the second open only the network state causes
        // the error.
        AppDataHelper.setAuthToken(context, CloudFixture.TOKEN);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertCannotConnect(open(id, 2));
    }

    /**
     * Waits until the error view is shown, then compares its text with the string resource used
     * for connection failures.
     */
    private void assertCannotConnect(Activity activity) throws InterruptedException {
        CloudFixture.awaitMain(() -> activity.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.CannotConnectWithMyStromMessage),
                ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
    }
}
