/*
 * Shows value types in a two-column grid, with a text for when there are none. setValues turns the
 * set of selected value types into a Boolean array in list order and gives it, together with both
 * listeners, to the adapter. The adapter changes that array in place on each accepted click, and
 * getSelectedValueTypes reads it back. Only null or empty input changes visibility, and only once
 * the view exists. In that case the adapter keeps its previous values.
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
import com.galnolix.asoka.srs.android.model.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ValuesFragment extends Fragment implements ViewPagerFragment {

    private RecyclerView recyclerView;
    private TextView textNoItems;
    private final ValuesAdapter valuesAdapter = new ValuesAdapter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(valuesAdapter);

        textNoItems = view.findViewById(R.id.textNoItems);
        return view;
    }

    /**
     * selected must be non-null when values is non-empty, because it is iterated without a check.
     */
    public void setValues(List<Value.ValueType> values, Set<Value.ValueType> selected, SelectionListener selectionListener, EnableSelectionListener enableSelectionListener) {
        if(values == null || values.isEmpty()) {
            if(recyclerView != null && textNoItems != null) {
                recyclerView.setVisibility(View.GONE);
                textNoItems.setVisibility(View.VISIBLE);
            }
            return;
        }

        // The fill to false is needed because the adapter unboxes each entry. For example, values
        // [A, B] with selected {B} give [false, true].
        final Boolean selectedItems[] = new Boolean[values.size()];
        Arrays.fill(selectedItems, false);
        for(Value.ValueType selectedType : selected) {
            for (int i = 0; i < values.size(); i++) {
                // Matches by reference with ==, not equals, so a selected entry counts only if it
                // is the same object as the one in the list.
                if (values.get(i) == selectedType) {
                    selectedItems[i] = true;
                    break;
                }
            }
        }

        valuesAdapter.setValues(values, selectedItems, selectionListener, enableSelectionListener);
    }

    public List<Value.ValueType> getSelectedValueTypes() {
        return valuesAdapter.getSelectedValueTypes();
    }

    @Override
    public int getTitleId() {
        return R.string.modeValues;
    }

    interface SelectionListener {
        void onSelectionChanged(Boolean[] selected);
    }

    interface EnableSelectionListener {
        boolean canSelectMoreThanItem(Boolean[] selected, int index);
    }
}
