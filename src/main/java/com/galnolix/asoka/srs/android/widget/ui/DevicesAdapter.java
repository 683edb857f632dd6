/*
 * Binds a list of devices to tiles that the user can toggle on and off. The adapter keeps its own
 * copy of the device list. It holds the selection as a Boolean array that it shares by reference
 * with the caller, where index i belongs to device i. A click first asks the enable listener, then
 * flips the array entry, shows or hides the overlay, and passes the whole array to the selection
 * listener. setDevices must run before any tile is clicked, because the listeners start out null.
 */
package com.galnolix.asoka.srs.android.widget.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnolix.asoka.srs.android.R;
import com.galnolix.asoka.srs.android.model.Device;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DeviceViewHolder> {

    private final List<Device> devices = new ArrayList<>();
    /**
     * Starts with length zero, because devices is still empty when this initializer runs.
     * setDevices replaces it with the caller's array without copying it, so toggles made here are
     * visible to the caller.
     */
    private Boolean selected[] = new Boolean[devices.size()];
    private DevicesFragment.SelectionListener selectionListener;
    private DevicesFragment.EnableSelectionListener enableSelectionListener;

    public DevicesAdapter() {
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_configurator_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // Passes the whole shared array and the position, so the click handler can flip this
        // item's entry in place.
        holder.bind(devices.get(position), selected, selectionListener, enableSelectionListener, position);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * selected must hold at least devices.size() entries and no nulls. bind and
     * getSelectedDevicesIds unbox selected[i], so a null entry or a short array throws.
     * notifyDataSetChanged rebinds every visible tile with the new data.
     */
    public void setDevices(List<Device> devices, Boolean selected[], DevicesFragment.SelectionListener selectionListener, DevicesFragment.EnableSelectionListener enableSelectionListener) {
        this.devices.clear();
        this.devices.addAll(devices);
        this.selected = selected;
        this.selectionListener = selectionListener;
        this.enableSelectionListener = enableSelectionListener;
        notifyDataSetChanged();
    }

    /**
     * Walks the list in order. For example, devices with ids a, b and c and selected {true, false,
     * true} give [a, c].
     */
    public List<String> getSelectedDevicesIds() {
        List<String> selectedDevices = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            if(selected[i]) { selectedDevices.add(devices.get(i).getId()); }
        }
        return selectedDevices;
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public View overlay;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            overlay = itemView.findViewById(R.id.overlay);
        }

        /**
         * The click listener is set again on every bind, so a recycled holder acts on its current
         * position and array. The overlay is also reset from the array, because reused holders
         * keep the previous item's visibility.
         */
        private void bind(Device device, Boolean selected[], DevicesFragment.SelectionListener selectionListener, DevicesFragment.EnableSelectionListener enableSelectionListener, int position) {

            itemView.setOnClickListener(v -> {
                // The enable listener sees the array before the toggle, so it can refuse a click
                // that would select or deselect this position. A refused click changes nothing and
                // notifies no one.
                if(enableSelectionListener.canSelectMoreThanItem(selected, position)) {
                    selected[position] = !selected[position];
                    overlay.setVisibility(selected[position] ? View.VISIBLE : View.GONE);
                    selectionListener.onSelectionChanged(selected);
                }
            });

            icon.setImageResource(device.getDrawableId());
            name.setText(device.getName());
            overlay.setVisibility(selected[position] ? View.VISIBLE : View.GONE);
        }
    }
}
