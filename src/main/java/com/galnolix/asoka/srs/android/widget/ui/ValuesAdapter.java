/*
 * Binds a list of value types to tiles that the user can toggle on and off. Each tile's icon and
 * label come from resource ids held on the value type itself. The selection is a Boolean array
 * shared by reference with the caller, where index i belongs to values.get(i). A click first asks
 * the enable listener, then flips the entry, shows or hides the overlay, and passes the array to
 * the selection listener. getSelectedValueTypes returns the selected value types themselves rather
 * than ids.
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
import com.galnolix.asoka.srs.android.model.Value;

import java.util.ArrayList;
import java.util.List;

public class ValuesAdapter extends RecyclerView.Adapter<ValuesAdapter.ValueViewHolder> {

    private List<Value.ValueType> values = new ArrayList<>();
    private ValuesFragment.SelectionListener selectionListener;
    private ValuesFragment.EnableSelectionListener enableSelectionListener;
    /**
     * Has length zero, because values is initialized first and is still empty. setValues replaces
     * it with the caller's array, and clicks then change that array in place.
     */
    private Boolean[] selected = new Boolean[values.size()];

    public ValuesAdapter() {
    }

    @NonNull
    @Override
    public ValueViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_configurator_item, parent, false);
        return new ValueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ValueViewHolder holder, int position) {
        holder.bind(values.get(position), selected, selectionListener, enableSelectionListener, position);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * selected must have an entry for every value and no nulls, since bind and
     * getSelectedValueTypes unbox selected[i]. The list is copied and the array is not.
     */
    public void setValues(List<Value.ValueType> values, Boolean[] selected, ValuesFragment.SelectionListener selectionListener, ValuesFragment.EnableSelectionListener enableSelectionListener) {
        this.values.clear();
        this.values.addAll(values);
        this.selected = selected;
        this.selectionListener = selectionListener;
        this.enableSelectionListener = enableSelectionListener;
        notifyDataSetChanged();
    }

    /**
     * Keeps list order. For example, values [A, B, C] with selected {false, true, true} give [B,
     * C].
     */
    public List<Value.ValueType> getSelectedValueTypes() {
        List<Value.ValueType> selectedValueTypes = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            if(selected[i]) { selectedValueTypes.add(values.get(i)); }
        }
        return selectedValueTypes;
    }

    static class ValueViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public View overlay;

        public ValueViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            overlay = itemView.findViewById(R.id.overlay);
        }

        /**
         * The listener and the overlay are set again on every bind, because recycled holders would
         * otherwise act on a stale position or show a stale overlay.
         */
        private void bind(Value.ValueType value, Boolean[] selected, ValuesFragment.SelectionListener selectionListener, ValuesFragment.EnableSelectionListener enableSelectionListener, int position) {

            itemView.setOnClickListener(v -> {
                // The enable listener receives the array before the toggle and can refuse the
                // click, in which case nothing changes.
                if(enableSelectionListener.canSelectMoreThanItem(selected, position)) {
                    selected[position] = !selected[position];
                    overlay.setVisibility(selected[position] ? View.VISIBLE : View.GONE);
                    selectionListener.onSelectionChanged(selected);
                }
            });

            icon.setImageResource(value.iconId);
            // The label is resolved from a string resource id through the item view's context.
            name.setText(itemView.getContext().getText(value.stringResourceId));
            overlay.setVisibility(selected[position] ? View.VISIBLE : View.GONE);
        }
    }
}
