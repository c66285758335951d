/*
 * Lets a subclass give a ListFragment its own layout while keeping the stock show and hide
 * progress behaviour. onCreateView inflates the layout and keeps the progress view, the list
 * container and the empty text, and onDestroyView clears them. setListShown and
 * setListShownNoAnimation both go through showList, which swaps the visibility of the two views,
 * with a fade or without one.
 */
package com.jacobsmedia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.jacobsmedia.R;

/**
 * A ListFragment on a layout of its subclass's own. The layout holds the ListView
 * (@android:id/list) and its empty text (@android:id/empty) in a container
 * (list_container), and beside it a progress view (list_progress_container) that
 * setListShown(false) shows in the container's place while loading.
 */
public class ListWithProgressFragment extends ListFragment {
    public final int _layoutResId;
    public View _progress;
    public View _listContainer;
    public TextView _emptyText;

    public ListWithProgressFragment(@LayoutRes int layoutResId) {
        _layoutResId = layoutResId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(_layoutResId, container, false);
        _progress = view.findViewById(R.id.list_progress_container);
        _listContainer = view.findViewById(R.id.list_container);
        _emptyText = view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the references lets the old views be collected while the fragment lives on
        // without a view, such as on the back stack.
        _progress = _listContainer = _emptyText = null;
    }

    @Override
    public void setEmptyText(@Nullable CharSequence text) {
        // Subclasses set it even when they made no view (inside a scroller).
        if (_emptyText != null) {
            _emptyText.setText(text);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        showList(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        showList(shown, false);
    }

    private void showList(boolean shown, boolean animate) {
        // Returns early when the list is already in the requested state, so a repeated call does
        // not restart the fade. Example: setListShown(true) while the container is visible returns
        // at once.
        if ((_listContainer.getVisibility() == View.VISIBLE) == shown) {
            return;
        }
        View in = shown ? _listContainer : _progress;
        View out = shown ? _progress : _listContainer;
        if (animate) {
            out.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out));
            in.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in));
        } else {
            out.clearAnimation();
            in.clearAnimation();
        }
        // The visibilities change at once in both branches; only the fade animations differ.
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
    }
}
