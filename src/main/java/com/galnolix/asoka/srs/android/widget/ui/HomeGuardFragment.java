/*
 * Shows a single home guard tile whose selection is one boolean held by the fragment. A click asks
 * the enable listener with the current state. If allowed, it flips the state, updates the overlay
 * and reports the new value to the selection listener. setListeners must be called before the tile
 * can be clicked, because both listeners start out null.
 */
package com.galnolix.asoka.srs.android.widget.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galnolix.asoka.srs.android.R;

public class HomeGuardFragment extends Fragment implements ViewPagerFragment {

    private EnableSelectionListener enableSelectionListener;
    private SelectionListener selectionListener;

    /**
     * False until the first accepted click. Each later accepted click flips it.
     */
    public boolean isSelected() {
        return selected;
    }

    private boolean selected;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_guard_fragment, container, false);

        final ImageView icon = view.findViewById(R.id.icon);
        final TextView name = view.findViewById(R.id.name);
        final View overlay = view.findViewById(R.id.overlay);

        view.setOnClickListener(v -> {
            // The enable listener gets the state before the toggle, so it can refuse to select or
            // to deselect.
            if(enableSelectionListener.canSelectMoreThanItem(selected)) {
                selected = !selected;
                overlay.setVisibility(selected ? View.VISIBLE : View.GONE);
                selectionListener.onSelectionChanged(selected);
            }
        });

        icon.setImageResource(R.drawable.homeguard);
        name.setText(R.string.displayHomeguard);
        // A view created again takes its overlay from the field, so it matches the state this
        // fragment instance already holds.
        overlay.setVisibility(selected ? View.VISIBLE: View.GONE);

        return view;
    }

    public void setListeners(SelectionListener selectionListener, EnableSelectionListener enableSelectionListener) {
        this.enableSelectionListener = enableSelectionListener;
        this.selectionListener = selectionListener;
    }

    @Override
    public int getTitleId() {
        return R.string.homeguard;
    }

    interface SelectionListener {
        void onSelectionChanged(boolean selected);
    }

    interface EnableSelectionListener {
        boolean canSelectMoreThanItem(boolean selected);
    }
}
