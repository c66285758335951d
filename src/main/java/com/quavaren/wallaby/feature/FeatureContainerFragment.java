/*
 * Base for fragments that host feature content in a child fragment back stack and keep a deque of
 * detail display types alongside it. Subclasses supply showFeatureContentFragment and
 * getContentAreaHeight. clearBackStack and goBack pop the child back stack and drop entries from
 * the front of the deque, so the two are kept in step.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;

public abstract class FeatureContainerFragment extends Fragment implements FeatureWithNav {

    /**
     * The front of the deque is treated as the most recent entry; goBack removes from there.
     */
    public final ArrayDeque<Feature.DetailDisplayType> _displayDeque = new ArrayDeque<>();

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType);

    @Override
    public void clearBackStack() {
        FragmentManager fm = getChildFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            FragmentManager.BackStackEntry current = fm.getBackStackEntryAt(0);
            // Popping inclusively up to the first entry's id removes every entry on the child back
            // stack.
            fm.popBackStack(current.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        _displayDeque.clear();
    }

    @Override
    public boolean goBack() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Returns false with an empty back stack so the caller can handle back itself; the deque
        // is only trimmed when something was actually popped.
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            childFragmentManager.popBackStack();
            if (!_displayDeque.isEmpty()) {
                _displayDeque.removeFirst();
            }
            return true;
        }
        return false;
    }

    public abstract int getContentAreaHeight();
}
