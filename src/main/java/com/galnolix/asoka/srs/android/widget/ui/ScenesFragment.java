/*
 * Shows scenes in a two-column grid and falls back to a text when there are none. The adapter is
 * created with the fragment, so setScenes can fill it before the view exists. onCreateView then
 * picks the visibility from the adapter's item count. setScenes turns the set of selected ids into
 * a Boolean array in list order and gives it, together with both listeners, to the adapter. The
 * adapter changes that array in place on each accepted click, and getSelectedScenesIds reads the
 * result back through the adapter.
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
import com.galnolix.asoka.srs.android.model.Scene;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ScenesFragment extends Fragment implements ViewPagerFragment {

    private RecyclerView recyclerView;
    private TextView textNoItems;

    private ScenesAdapter scenesAdapter = new ScenesAdapter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Lays the scene tiles out in two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(scenesAdapter);

        textNoItems = view.findViewById(R.id.textNoItems);
        textNoItems.setText(R.string.NoScenes);

        // Picks visibility from scenes already set before the view existed. Later, setScenes
        // sets it.
        if(scenesAdapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            textNoItems.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            textNoItems.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * On null or empty input, the empty text is shown if the view exists, and the adapter keeps
     * its previous scenes. Otherwise the grid is shown again and selected must be non-null.
     */
    public void setScenes(List<Scene> scenes, Set<String> selected, SelectionListener selectionListener, EnableSelectionListener enableSelectionListener) {
        if(scenes == null || scenes.isEmpty()) {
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

        // The fill to false is needed because the adapter unboxes every entry. For example, ids a,
        // b and c with selected {a} give [true, false, false]. Selected ids with no matching scene
        // are ignored.
        final Boolean selectedItems[] = new Boolean[scenes.size()];
        Arrays.fill(selectedItems, false);
        for(String selectedItem : selected) {
            for (int i = 0; i < scenes.size(); i++) {
                if (scenes.get(i).getId().equals(selectedItem)) {
                    selectedItems[i] = true;
                    // Stops at the first scene with a matching id, so only one entry is marked per
                    // selected id.
                    break;
                }
            }
        }

        scenesAdapter.setScenes(scenes, selectedItems, selectionListener, enableSelectionListener);
    }

    public List<String> getSelectedScenesIds() {
        return scenesAdapter.getSelectedScenesIds();
    }

    @Override
    public int getTitleId() {
        return R.string.Scenes;
    }

    /**
     * Receives the adapter's shared array after an accepted toggle has already changed it.
     */
    interface SelectionListener {
        void onSelectionChanged(Boolean[] selected);
    }

    /**
     * Asked with the array before the toggle and the clicked index. Returning false refuses the
     * click.
     */
    interface EnableSelectionListener {
        boolean canSelectMoreThanItem(Boolean[] selected, int index);
    }
}
