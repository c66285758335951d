/*
 * Shows a full-screen placeholder for a Feature passed in through the fragment arguments, tinted
 * with the feature's colors and labeled with its name. The host activity must supply both feature
 * support and event tracking, which onAttach picks up. Tapping the name logs a click and then
 * hands the feature to its own selection handler. Build it with newInstance so the arguments hold
 * the feature.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.databinding.FragmentEmptyFeatureBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

public class EmptyFeatureFragment extends Fragment {
    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;
    public FragmentEmptyFeatureBinding binding;

    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        // Sized for the single feature entry; onCreateView and onButtonClick read it back under
        // the same key.
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(bundle);
        return fragment;
    }

    public EmptyFeatureFragment() {}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts must succeed, so a host lacking either interface fails at attach time rather
        // than on the first click.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface and EventTrackerInterface");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentEmptyFeatureBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener((v, event) -> true);
        // The view cannot be drawn without the feature, so a fragment built without newInstance
        // fails here.
        Feature feature = getArguments() != null ? getArguments().getParcelable("com.quavaren.wallaby.FEATURE") : null;
        if (feature == null) {
            throw new RuntimeException("Missing data");
        }
        FeatureColors colors = feature.getColors();
        view.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));
        binding.emptyFeatureName.setText(feature.getName());
        binding.emptyFeatureName.setTextColor(FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
        binding.emptyFeatureName.setOnClickListener(view1 -> onButtonClick());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the old view be freed while the fragment outlives it; binding
        // stays null until the next onCreateView.
        binding = null;
    }

    public void onButtonClick() {
        // Reads the feature again rather than caching it, and does nothing if the arguments hold
        // none.
        Feature feature = getArguments() != null ? getArguments().getParcelable("com.quavaren.wallaby.FEATURE") : null;
        if (feature != null) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
            feature.onSelected(getActivity(), _featureSupport);
        }
    }
}
