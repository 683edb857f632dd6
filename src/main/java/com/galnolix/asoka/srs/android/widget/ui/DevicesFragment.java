/*
 * Shows devices in a two-column grid and falls back to a text when there are none. setDevices
 * turns the set of selected ids into a Boolean array in list order, then gives the list, the array
 * and both listeners to the adapter. From then on the adapter changes that array as the user
 * clicks. getSelectedDevicesIds reads the result back through the adapter. setDevices may run
 * before onCreateView, and it changes visibility only once both views exist.
 */
package com.galnolix.asoka.srs.android.widget.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.model.Device;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DevicesFragment extends Fragment implements ViewPagerFragment {

    private RecyclerView recyclerView;
    private TextView textNoItems;
    private final DevicesAdapter devicesAdapter = new DevicesAdapter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        // Tells RecyclerView that the size of the grid does not depend on the adapter's contents,
        // so a data change does not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(devicesAdapter);

        textNoItems = view.findViewById(R.id.textNoItems);
        textNoItems.setText(R.string.NoDevices);
        return view;
    }

    /**
     * On null or empty input, only the empty text is shown, and only if the view exists. The
     * adapter keeps whatever it held before. Otherwise the grid is shown again and selected must
     * be non-null.
     */
    public void setDevices(List<Device> devices, Set<String> selected, SelectionListener selectionListener, EnableSelectionListener enableSelectionListener) {
        if(devices == null || devices.isEmpty()) {
            if(recyclerView != null && textNoItems != null) {
                recyclerView.setVisibility(View.GONE);
                textNoItems.setVisibility(View.VISIBLE);
            }
            return;
        }
        if(recyclerView != null && textNoItems != null) {
            recyclerView.setVisibility(View.VISIBLE);
            textNoItems.setVisibility(View.GONE);
        }

        // A new Boolean[] holds nulls, and the adapter unboxes its entries, so the fill to false
        // is required. For example, ids a, b and c with selected {c, x} give [false, false, true].
        // The id x matches nothing and is ignored.
        final Boolean selectedItems[] = new Boolean[devices.size()];
        Arrays.fill(selectedItems, false);
        for(String selectedItem : selected) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getId().equals(selectedItem)) {
                    selectedItems[i] = true;
                    // Marks only the first device with a matching id. If the list repeats an id,
                    // later copies stay unselected.
                    break;
                }
            }
        }

        devicesAdapter.setDevices(devices, selectedItems, selectionListener, enableSelectionListener);
    }

    public List<String> getSelectedDevicesIds() {
        return devicesAdapter.getSelectedDevicesIds();
    }

    @Override
    public int getTitleId() {
        return R.string.Devices;
    }

    /**
     * Receives the adapter's shared array, already changed, after each accepted toggle.
     */
    interface SelectionListener {
        void onSelectionChanged(Boolean[] selected);
    }

    /**
     * Called before each toggle with the array in its state before the click and the clicked
     * index. Returning false leaves the item unchanged.
     */
    interface EnableSelectionListener {
        boolean canSelectMoreThanItem(Boolean[] selected, int index);
    }
}
