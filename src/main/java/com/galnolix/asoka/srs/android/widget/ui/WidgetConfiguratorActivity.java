/*
 * Lets the user choose which devices, scenes, value types and home-guard option an app widget
 * shows, stores those choices under the widget id and returns RESULT_OK to the widget host.
 * onCreate builds a tabbed pager that starts with devices and scenes. onResume subscribes to the
 * view model's LiveData, fills each fragment with the stored selection, and adds a values tab for
 * multiple-choice widgets or a home-guard tab for single-choice widgets once that data arrives.
 * Fragment listeners recount the selection across all tabs to enable or disable the Done menu
 * item. Done writes every fragment's selection through AppDataHelper and asks the widget to reload
 * its grid.
 */
package com.galnolix.asoka.srs.android.widget.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.model.Value;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WidgetConfiguratorActivity extends AppCompatActivity {

    private final String TAG = "WidgetConfigActivity";

    private Toolbar toolbar;
    private ScenesFragment scenesFragment;
    private DevicesFragment devicesFragment;
    private ValuesFragment valuesFragment;
    private HomeGuardFragment homeGuardFragment;
    private WidgetConfiguratorViewModel viewModel;

    private FrameLayout progress;
    private RelativeLayout error;
    private TextView errorText;

    /**
     * List order is tab order. The tab mediator casts each entry to ViewPagerFragment to read its
     * title, so every fragment placed here must implement it.
     */
    List<Fragment> fragments = new ArrayList<>();
    ViewPagerAdapter adapter;
    /**
     * Cached result of isMultipleChoiceEnabled. Each observer refreshes it before handing over the
     * selection predicates that read it.
     */
    private boolean multipleChoiceEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_widget_activity);
        // The result is set to canceled first, so leaving by back or up without pressing Done
        // tells the widget host the configuration was abandoned.
        setResult(RESULT_CANCELED);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.Widget);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        scenesFragment = new ScenesFragment();
        devicesFragment = new DevicesFragment();
        valuesFragment = new ValuesFragment();
        homeGuardFragment = new HomeGuardFragment();

        ViewPager2 viewPager2 = findViewById(R.id.viewPager);

        // Only devices and scenes are tabs at start. Values and home guard are inserted later by
        // the onResume observers, depending on widget type and fetched data.
        fragments.add(devicesFragment);
        fragments.add(scenesFragment);
        adapter = new ViewPagerAdapter(this, fragments);
        viewPager2.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> tab.setText(getText(((ViewPagerFragment) fragments.get(position)).getTitleId())));
        tabLayoutMediator.attach();

        // The view model is scoped to this activity, so it survives configuration changes and its
        // last values are redelivered to new observers.
        viewModel = new ViewModelProvider(this).get(WidgetConfiguratorViewModel.class);

        progress = findViewById(R.id.progressView);
        error = findViewById(R.id.errorView);
        errorText = findViewById(R.id.errorText);
    }

    /**
     * Falls back to INVALID_APPWIDGET_ID when the launch intent has no extras or no widget id
     * extra.
     */
    private int getWidgetIdFromExtras() {
        Bundle extras = getIntent().getExtras();
        return extras == null? AppWidgetManager.INVALID_APPWIDGET_ID : extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    }

    /**
     * Widget type is decided by the provider's short class name, and a name containing "Multiple"
     * allows several selections. An invalid or unknown id gives null info and is treated as single
     * choice.
     */
    private boolean isMultipleChoiceEnabled() {
        int appWidgetId = getWidgetIdFromExtras();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo == null) return false;
        String shortClassName = appWidgetInfo.provider.getShortClassName();
        return shortClassName.contains("Multiple");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each emission reloads the device ids stored for this widget and passes two callbacks.
        // The first runs on a check change and toggles Done. The second decides whether the item
        // at index may be checked. For single choice it passes only if that item is already
        // checked or nothing is selected in any tab. For example, with one scene checked, checking
        // an unchecked device is refused.
        viewModel.getDevices().observe(this, devices -> {
            Log.d(TAG, "devices: " + devices);
            int appWidgetId = getWidgetIdFromExtras();
            multipleChoiceEnabled = isMultipleChoiceEnabled();
            Set<String> selectedDevicesIds = AppDataHelper.getSelectedDevicesIds(
                    getApplicationContext(), appWidgetId);
            devicesFragment.setDevices(devices, selectedDevicesIds, checked -> {
                MenuItem doneItem = toolbar.getMenu().findItem(R.id.item_done);
                doneItem.setEnabled(!isNoneItemsSelected());
            }, (selected, index) -> multipleChoiceEnabled ||
                    selected[index] || isNoneItemsSelected());
        });
        // Same single-choice rule as the devices observer, seeded with the scene ids stored for
        // this widget.
        viewModel.getScenes().observe(this, scenes -> {
            int appWidgetId = getWidgetIdFromExtras();
            multipleChoiceEnabled = isMultipleChoiceEnabled();
            Set<String> selectedScenesIds = AppDataHelper.getSelectedScenesIds(
                    getApplicationContext(), appWidgetId);
            scenesFragment.setScenes(scenes, selectedScenesIds, checked -> {
                MenuItem doneItem = toolbar.getMenu().findItem(R.id.item_done);
                doneItem.setEnabled(!isNoneItemsSelected());
            }, (selected, index) -> multipleChoiceEnabled ||
                    selected[index] || isNoneItemsSelected());
        });
        // The values tab is inserted at position 0, so it becomes the first tab, and only for
        // multiple-choice widgets with at least one value type.
        viewModel.getValues().observe(this, values -> {
            if (!isMultipleChoiceEnabled() || values.size() == 0) {
                // if multiple choice widget disabled or none values are available - do nothing
                return;
            }
            adapter.addFragment(0, valuesFragment);
            int appWidgetId = getWidgetIdFromExtras();
            multipleChoiceEnabled = isMultipleChoiceEnabled();
            Set<Value.ValueType> selectedValueTypes = AppDataHelper.getWidgetSelectedValueTypes(
                    getApplicationContext(), appWidgetId);
            // This branch runs only for multiple-choice widgets, so multipleChoiceEnabled was just
            // set to true and the selection predicate passes.
            valuesFragment.setValues(values, selectedValueTypes, checked -> {
                MenuItem doneItem = toolbar.getMenu().findItem(R.id.item_done);
                doneItem.setEnabled(!isNoneItemsSelected());
            }, (selected, index) -> multipleChoiceEnabled ||
                    selected[index]);
        });
        // The home guard tab is appended as the last tab, only for single-choice widgets whose
        // subscription check posted true.
        viewModel.getHomeGuard().observe(this, isHomeGuardActive -> {
            if (isMultipleChoiceEnabled() || isHomeGuardActive == null || !isHomeGuardActive) {
                // if multiple choice widget enabled or home guard is not available - do nothing
                return;
            }
            adapter.addFragment(fragments.size(), homeGuardFragment);
            multipleChoiceEnabled = isMultipleChoiceEnabled();
            // Done follows the home guard check state directly. Checking is allowed only if it is
            // already checked or nothing else is selected, which keeps a single selection.
            homeGuardFragment.setListeners(checked -> {
                MenuItem doneItem = toolbar.getMenu().findItem(R.id.item_done);
                doneItem.setEnabled(checked);
            }, checked -> checked || isNoneItemsSelected());
        });
        viewModel.getLoading().observe(this, loading -> {
            progress.setVisibility(loading? View.VISIBLE : View.GONE);
        });
        // The error view is shown for every error. Both connection-related errors use the same
        // message, and a missing token shows a login message.
        viewModel.getError().observe(this, error -> {
            this.error.setVisibility(View.VISIBLE);
            switch (error) {
                case NO_INTERNET :
                    Log.d(TAG, "error: NO_INTERNET");
                    errorText.setText(R.string.CannotConnectWithMyStromMessage);
                    break;
                case EMPTY_AUTH_TOKEN:
                    Log.d(TAG, "error: EMPTY_AUTH_TOKEN");
                    errorText.setText(R.string.NotLoggedInWithMyStromMessage);
                    break;
                case ERROR_WHILE_DOWNLOADING_DATA:
                    Log.d(TAG, "error: ERROR_WHILE_DOWNLOADING_DATA");
                    errorText.setText(R.string.CannotConnectWithMyStromMessage);
            }
        });
        // Devices and scenes are always fetched. Subscription info is fetched only for
        // single-choice widgets, since only they offer the home guard tab.
        viewModel.fetchDevices();
        if (!isMultipleChoiceEnabled())
            viewModel.fetchHomeGuardSubscriptionInfo();
    }

    /**
     * Sums the selections of all four fragments, counting home guard as 1 when checked. Returns
     * true only when the total is zero.
     */
    private boolean isNoneItemsSelected() {
        final int selectedDevicesCount = devicesFragment.getSelectedDevicesIds().size();
        final int selectedScenesCount = scenesFragment.getSelectedScenesIds().size();
        final int selectedValuesCount = valuesFragment.getSelectedValueTypes().size();
        final int homeGuardSelectedCount = homeGuardFragment.isSelected()? 1 : 0;
        final int allSelectedItemsCount = selectedDevicesCount +
                selectedScenesCount + homeGuardSelectedCount + selectedValuesCount;
        return allSelectedItemsCount == 0;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, so the result stays RESULT_CANCELED.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_configurator_menu, menu);
        MenuItem doneItem = menu.findItem(R.id.item_done);
        // Sets the initial Done state. The fragment listeners update it as selections change.
        doneItem.setEnabled(isSaveButtonEnabled());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True when devices, scenes and value types together have at least one selection.
     */
    private boolean isSaveButtonEnabled() {
        final int selectedDevicesCount = devicesFragment.getSelectedDevicesIds().size();
        final int selectedScenesCount = scenesFragment.getSelectedScenesIds().size();
        final int selectedValuesCount = valuesFragment.getSelectedValueTypes().size();
        final int allSelectedItemsCount = selectedDevicesCount + selectedScenesCount + selectedValuesCount;
        return allSelectedItemsCount > 0;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.item_done) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                // With no valid id nothing is stored and the result stays canceled.
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Log.d(TAG, "Wrong INVALID_APPWIDGET_ID");
                    finish();
                    return true;
                }
                Log.d(TAG, "appWidgetId " + appWidgetId);
                // All four selections are written under this widget id, including empty ones.
                AppDataHelper.setSelectedDevicesIds(this, appWidgetId,
                        devicesFragment.getSelectedDevicesIds());
                AppDataHelper.setSelectedScenesIds(this, appWidgetId,
                        scenesFragment.getSelectedScenesIds());
                AppDataHelper.setSelectedValueTypes(this, appWidgetId,
                        valuesFragment.getSelectedValueTypes());
                AppDataHelper.setSelectedHomeGuard(this, appWidgetId,
                        homeGuardFragment.isSelected());

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                // Makes the widget's devices_grid collection refetch its data, so the new
                // selection shows right away.
                AppWidgetManager.getInstance(this)
                        .notifyAppWidgetViewDataChanged(appWidgetId, R.id.devices_grid);
            }

            // The toast appears only for multiple-choice widgets. finish runs in every case, so
            // when extras are missing the result stays canceled.
            if (isMultipleChoiceEnabled())
                Toast.makeText(getApplicationContext(), getString(R.string.widget_successfully_configured_message), Toast.LENGTH_LONG).show();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
