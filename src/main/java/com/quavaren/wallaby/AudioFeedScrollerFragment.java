/*
 * Draws a horizontal strip of feed-item cards with previous and next buttons and highlights the
 * selected card. onAttach reads the colors argument and works out the highlight color and the card
 * width. onCreateView inflates the binding, styles the buttons and installs a horizontal
 * LinearLayoutManager. initializeAdapter builds the adapter only once the provider, colors, items
 * and view all exist, and onItemsChanged supplies the items. A card tap goes from the ViewHolder
 * to the adapter to this fragment to the player fragment's setSelectedItem, while
 * onSelectedItemChanged moves the highlight and scrolls.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.databinding.FragmentAudioFeedScrollerBinding;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

public class AudioFeedScrollerFragment extends Fragment implements OnRecyclerAdapterItemClickListener {
    public FragmentAudioFeedScrollerBinding binding;
    public VolleyProvider _volleyProvider;
    public LinearLayoutManager _layoutManager;
    public ArrayList<FeedItem> _items;
    public AudioFeedRecyclerAdapter _adapter;
    /**
     * Kept so that a selection made before the adapter exists can be applied once it is built.
     */
    public int _selectedIndex = 0;
    public AudioFeedPlayerFragment _playerFragment;
    public FeatureColors _colors;
    /**
     * Combines the accent color's alpha with the background's RGB, and it is used as the image
     * color filter on the selected card.
     */
    public int _selectedItemColorOverlay;
    /**
     * The pixel width given to every card, computed in onAttach; it stays 0 if no activity is
     * available.
     */
    public int _viewWidth = 0;

    public static AudioFeedScrollerFragment newInstance(FeatureColors colors) {
        AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.Colors", colors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host must implement VolleyProvider, and the cast failure is rethrown with a
            // message that names the context.
            _volleyProvider = (VolleyProvider)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement VolleyProvider");
        }

        if (getArguments() != null) {
            _colors = getArguments().getParcelable("com.quavaren.wallaby.Colors");
        } else {
            // Arguments are required, because the colors are read from them here and used in
            // onCreateView.
            throw new IllegalArgumentException("missing args");
        }

        int accentColor = ContextCompat.getColor(context, R.color.accent);
        int opaqueBackgroundColor = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
        // For example, an accent alpha of 0x80 over a white background gives 0x80FFFFFF, a
        // half-transparent white wash.
        _selectedItemColorOverlay = Color.argb(Color.alpha(accentColor), Color.red(opaqueBackgroundColor), Color.green(opaqueBackgroundColor), Color.blue(opaqueBackgroundColor));

        Activity activity = getActivity();
        if (activity != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Half of the screen width after 152 px is taken off; a 1080 px wide screen gives
            // (1080 - 152) / 2 = 464 px per card.
            _viewWidth = ((displaymetrics.widthPixels - 152) / 2);
        }

        // Items usually arrive later via onItemsChanged, and the view later still, so this call
        // mostly does nothing.
        initializeAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAudioFeedScrollerBinding.inflate(inflater, container, false);
        View rootView = binding.getRoot();

        // prevent user fling from moving to another View
        rootView.setOnTouchListener((v, event) -> true);

        int backgroundColor = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);

        binding.audioFeedScrollerPreviousButton.setColors(_colors);
        binding.audioFeedScrollerPreviousButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        binding.audioFeedScrollerNextButton.setColors(_colors);
        binding.audioFeedScrollerNextButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);

        // The list's size does not depend on its contents, which RecyclerView can use to skip
        // relayout when items change.
        binding.audioFullScroller.setHasFixedSize(true);
        _layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        binding.audioFullScroller.setLayoutManager(_layoutManager);

        // The view now exists, so the adapter may be built here; on a recreated view an existing
        // adapter is attached to the new RecyclerView.
        initializeAdapter();

        binding.audioFeedScrollerPreviousButton.setOnClickListener(v -> onPreviousClick());
        binding.audioFeedScrollerNextButton.setOnClickListener(v -> onNextClick());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is dropped with the view, and initializeAdapter checks it, so no adapter is
        // attached to a destroyed view.
        binding = null;
    }

    public void onPreviousClick() {
        // Moves back two positions from the first fully visible card; if card 5 is first, this
        // scrolls to 3. If no card is fully visible, the position is -1, -3 results, and
        // scrollToItem returns to the start.
        int position = _layoutManager.findFirstCompletelyVisibleItemPosition();
        scrollToItem(position - 2);
    }

    public void onNextClick() {
        int position = _layoutManager.findFirstCompletelyVisibleItemPosition();
        // Moves forward two positions from the first fully visible card.
        scrollToItem(position + 2);
    }

    public final void scrollToItem(int index) {
        // Out-of-range indexes are pulled into range: 0 or less, or no items, goes to the start,
        // and anything at or past the last index goes to size - 2. For example, with 10 items an
        // index of 12 becomes 8. The recursion ends after one step, because size - 2 is below size
        // - 1.
        if (index <= 0 || _items == null) {
            _layoutManager.scrollToPositionWithOffset(0, 0);
        }
        else if (index >= _items.size() - 1) {
            scrollToItem(_items.size() - 2);
        }
        else {
            int sidePadding = 76;
            // The target card is placed 76 px from the start edge of the strip.
            _layoutManager.scrollToPositionWithOffset(index, sidePadding);
        }
    }

    public void onSelectedItemChanged(int selectedIndex) {
        // The index is stored even without an adapter, and initializeAdapter applies it later.
        _selectedIndex = selectedIndex;
        if (_adapter != null) {
            _adapter.selectItem(selectedIndex);
            // Scrolls to the card after the selected one; selecting 4 scrolls to item 5, and
            // selecting 0 scrolls to item 1.
            scrollToItem(selectedIndex + 1);
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (_playerFragment != null) {
            // Passes the tapped position to the player fragment, if one is linked.
            _playerFragment.setSelectedItem(position);
        }
    }

    public void onItemsChanged(ArrayList<FeedItem> items) {
        // _items takes the new list, which scrollToItem uses for its bounds. An existing adapter
        // copies the new items into its own list instead of taking this reference.
        _items = items;
        if (_adapter == null ) {
            initializeAdapter();
        } else {
            _adapter.setData(items);
        }
    }

    public final void initializeAdapter() {
        // Creates the adapter only once, and only after the provider, colors, items and view are
        // all available. A later item change goes through setData instead.
        if (_adapter == null && _volleyProvider != null && _colors != null && _items != null && binding != null) {
            // The adapter keeps _items itself, not a copy, so at first the fragment and the
            // adapter share one list.
            _adapter = new AudioFeedRecyclerAdapter(_items, _colors, _selectedItemColorOverlay, _viewWidth, _volleyProvider.getImageLoader());
            _adapter.setOnRecyclerAdapterItemClickListener(this);
            binding.audioFullScroller.setAdapter(_adapter);

            // Applies any selection stored before the adapter existed, which also scrolls the
            // strip.
            onSelectedItemChanged(_selectedIndex);
        } else if (_adapter != null && binding != null) {
            // After the view is recreated, the surviving adapter is attached to the new
            // RecyclerView.
            binding.audioFullScroller.setAdapter(_adapter);
        }
    }

    public void setPlayerFragment(AudioFeedPlayerFragment playerFragment) {
        _playerFragment = playerFragment;
    }

    public static class AudioFeedRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> implements OnRecyclerAdapterItemClickListener {
        public final List<FeedItem> _items;
        public OnRecyclerAdapterItemClickListener _listener;
        public final FeatureColors _colors;
        public final int _selectedItemOverlayColor;
        public final int _viewWidth;
        public int _selectedIndex = -1;
        public final ImageLoader _imageLoader;

        public AudioFeedRecyclerAdapter(List<FeedItem> items, FeatureColors colors, int selectedItemOverlayColor, int viewWidth, ImageLoader imageLoader) {
            // A null list becomes an empty one, so getItemCount and setData always have a list to
            // work on.
            _items = (items == null) ? new ArrayList<>() : items;
            _colors = colors;
            _selectedItemOverlayColor = selectedItemOverlayColor;
            _viewWidth = viewWidth;
            _imageLoader = imageLoader;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_feed_scroller_card, parent, false);
            // Each card gets the width computed in onAttach, whatever width the layout sets.
            v.getLayoutParams().width = _viewWidth;
            return new ViewHolder(v, _colors, this);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FeedItem item = _items.get(position);
            holder.title.setText(item.getTitle());
            holder.image.setImageUrl(item.getImageLink(), _imageLoader);
            // The selected card gets the overlay filter. Every other card gets a transparent
            // filter, which clears an overlay left on a recycled holder.
            if (position == _selectedIndex) {
                holder.image.setColorFilter(_selectedItemOverlayColor);
            } else {
                holder.image.setColorFilter(Color.TRANSPARENT);
            }
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onItemClick(View view, int i, long l) {
            if (_listener != null) {
                _listener.onItemClick(view, i, l);
            }
        }

        public void setOnRecyclerAdapterItemClickListener(OnRecyclerAdapterItemClickListener listener) {
            _listener = listener;
        }

        public void selectItem(int index) {
            // Both the old and the new card are redrawn; moving from 2 to 5 notifies 2 and then 5,
            // and when nothing was selected (-1) only the new card is notified.
            if (_selectedIndex >= 0) {
                notifyItemChanged(_selectedIndex);
            }
            _selectedIndex = index;
            notifyItemChanged(index);
        }

        public void setData(List<FeedItem> items) {
            // The input is copied before _items is cleared, because the input may be that same
            // list, and clearing first would leave nothing to add back.
            List<FeedItem> source = (items == null) ? null : new ArrayList<>(items);
            _items.clear();
            if (source != null) {
                _items.addAll(source);
            }
            // Every card is rebound; _selectedIndex is kept, so the same position stays
            // highlighted.
            this.notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final NetworkImageView image;

        public ViewHolder(View view, FeatureColors colors, OnRecyclerAdapterItemClickListener listener) {
            super(view);

            image = view.findViewById(R.id.audio_feed_scroller_card_image);
            title = view.findViewById(R.id.audio_feed_scroller_card_title);

            // Card titles use the feature's foreground color.
            title.setTextColor(colors.getForeground());

            if (listener != null) {
                view.setOnClickListener( _view -> {
                    // The position is read at click time, so it reflects the holder's current
                    // binding. It can be NO_POSITION (-1) during a pending layout, and then the
                    // tap is dropped.
                    int position = getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    long id = getItemId();
                    listener.onItemClick(view, position, id);
                });
            }
        }
    }
}
