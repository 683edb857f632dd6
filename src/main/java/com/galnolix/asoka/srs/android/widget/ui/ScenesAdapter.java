/*
 * Binds a list of scenes to tiles that the user can toggle on and off. The adapter keeps its own
 * copy of the scene list. It holds the selection as a Boolean array that it shares by reference
 * with the caller, where index i belongs to scene i. A click first asks the enable listener, then
 * flips the array entry, shows or hides the overlay, and passes the whole array to the selection
 * listener. setScenes must run before any tile is clicked, because the listeners start out null.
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
import com.galnolix.asoka.srs.android.model.Scene;

import java.util.ArrayList;
import java.util.List;

public class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.SceneViewHolder> {

    private List<Scene> scenes = new ArrayList<>();
    private ScenesFragment.SelectionListener selectionListener;
    private ScenesFragment.EnableSelectionListener enableSelectionListener;
    /**
     * Has length zero, because scenes is initialized earlier and is still empty. setScenes
     * replaces it with the caller's array without copying it, so toggles made here reach the
     * caller.
     */
    private Boolean[] selected = new Boolean[scenes.size()];

    public ScenesAdapter() {
    }

    @NonNull
    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_configurator_item, parent, false);
        return new SceneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SceneViewHolder holder, int position) {
        holder.bind(scenes.get(position), selected, selectionListener, enableSelectionListener, position);
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    /**
     * selected must cover every scene and contain no nulls, since unboxing selected[i] in bind and
     * in getSelectedScenesIds would throw otherwise. notifyDataSetChanged rebinds every visible
     * tile.
     */
    public void setScenes(List<Scene> scenes, Boolean[] selected, ScenesFragment.SelectionListener selectionListener, ScenesFragment.EnableSelectionListener enableSelectionListener) {
        this.scenes.clear();
        this.scenes.addAll(scenes);
        this.selected = selected;
        this.selectionListener = selectionListener;
        this.enableSelectionListener = enableSelectionListener;
        notifyDataSetChanged();
    }

    /**
     * Keeps list order. For example, scenes with ids s1 and s2 and selected {false, true} give
     * [s2].
     */
    public List<String> getSelectedScenesIds() {
        List<String> selectedScenes = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            if(selected[i]) {
                selectedScenes.add(scenes.get(i).getId());
            }
        }
        return selectedScenes;
    }

    static class SceneViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public View overlay;

        public SceneViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            overlay = itemView.findViewById(R.id.overlay);
        }

        /**
         * The click listener and the overlay are both set again on every bind, because holders are
         * recycled across positions and would otherwise keep the previous scene's state.
         */
        private void bind(Scene scene, Boolean[] selected, ScenesFragment.SelectionListener selectionListener, ScenesFragment.EnableSelectionListener enableSelectionListener, int position) {

            itemView.setOnClickListener(v -> {
                // The enable listener sees the array before the toggle and the clicked index. A
                // refusal leaves both the array and the overlay unchanged.
                if (enableSelectionListener.canSelectMoreThanItem(selected, position)) {
                    selected[position] = !selected[position];
                    overlay.setVisibility(selected[position] ? View.VISIBLE : View.GONE);
                    selectionListener.onSelectionChanged(selected);
                }
            });

            // The scene needs a Context to resolve its drawable, so the item view's context is
            // passed in.
            icon.setImageResource(scene.getDrawableId(itemView.getContext()));
            name.setText(scene.getName());
            overlay.setVisibility(selected[position] ? View.VISIBLE : View.GONE);
        }
    }
}
