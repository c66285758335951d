/*
 * Shows a location directory as a pull-to-refresh vertical list inside a parent fragment, which
 * supplies the feature settings and the location data and receives selections and refresh requests
 * through LocationDirectoryParent. onAttach reads the feature and the distance format from the
 * parent, onCreateView builds the list views from that feature, and onStart creates the adapter
 * once and attaches it to the current RecyclerView. The parent pushes new data through
 * onLocationsUpdated, and taps travel from ViewHolder through onItemClick back to the parent. The
 * adapter shows a single empty-state row when it holds no locations, and each row hides the fields
 * the feature switches off.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.DividerItemDecoration;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationDirectoryListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        OnRecyclerAdapterItemClickListener {

    /**
     * Locale used when formatting distances; it is read once, when the class loads, so later
     * changes to the default locale do not apply.
     */
    public static final Locale LOCALE = Locale.getDefault();

    public LocationDirectoryParent _parent;
    public LocationDirectory _feature;

    public SwipeRefreshLayout _swipeRefreshLayout;
    public RecyclerView _recyclerView;

    public LocationItemRecyclerAdapter _adapter;

    public VolleyProvider _volleyProvider;

    /**
     * Format string chosen in onAttach between the miles and kilometres resources; the adapter
     * passes it a single float.
     */
    public String _distanceStringFormat;

    public LocationDirectoryListFragment() {
        // Empty constructor required for fragment subclasses.
    }

    /**
     * Runs before onCreateView and fills the fields that method and onStart rely on. The host
     * context must implement VolleyProvider or the cast throws ClassCastException, and the parent
     * fragment must implement LocationDirectoryParent or attaching fails with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider) context;

        Fragment fragment = getParentFragment();
        if (fragment instanceof LocationDirectoryParent) {
            _parent = (LocationDirectoryParent) fragment;
            _feature = _parent.getFeature();
            _distanceStringFormat = getString(_feature.isMiles() ? R.string.distance_miles : R.string.distance_km);
        } else {
            throw new RuntimeException("Parent fragment must implement " + LocationDirectoryParent.class.getName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_generic_refreshable_list, container, false);

        // The inflated layout's root is itself the SwipeRefreshLayout, so one view is both the
        // returned root and the refresh control.
        _swipeRefreshLayout = (SwipeRefreshLayout) rootView;
        _swipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh is enabled only for features that require the device location; otherwise
        // the gesture never reaches onRefresh.
        _swipeRefreshLayout.setEnabled(_feature.requiresLocation());

        _recyclerView = rootView.findViewById(R.id.recycler_view);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The divider colour is derived from the feature's foreground colour, and the same pixel
        // spacing is passed for both inset arguments.
        int color = FeatureColors.createBorderColor(_feature.getColors().getForeground());
        int spacing = getResources().getDimensionPixelSize(R.dimen.list_item_decoration);
        _recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), color, spacing, spacing,
                LinearLayout.VERTICAL));

        return rootView;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // getItem throws IllegalArgumentException for a position outside the list, such as the
        // single empty-state row; the holder drops NO_POSITION before it gets here.
        _parent.onLocationItemSelected(_adapter.getItem(position));
    }

    /**
     * Called by the parent when new locations arrive, and it always ends the refresh spinner.
     * Before onStart has created the adapter the list is not kept here, but onStart later reads
     * the parent's current locations instead.
     */
    public void onLocationsUpdated(List<LocationItem> locations) {
        _swipeRefreshLayout.setRefreshing(false);
        if (_adapter != null) {
            _adapter.setData(locations);
        }
    }

    /**
     * The swipe gesture only asks the parent to reload; this fragment keeps no data source of its
     * own.
     */
    @Override
    public void onRefresh() {
        _parent.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter outlives view recreation, so it is built only once, from the parent's
        // locations at that moment.
        if (_adapter == null) {
            _adapter = new LocationItemRecyclerAdapter(_parent.getLocations(), _distanceStringFormat, _feature,
                    _volleyProvider.getImageLoader(), this);
        }
        // After onCreateView runs again the new RecyclerView has no adapter, so the kept adapter
        // is attached to it; an adapter that is already attached is not reset.
        if (_recyclerView.getAdapter() != _adapter) {
            _recyclerView.setAdapter(_adapter);
        }
    }

    /**
     * Contract the parent fragment must fulfil; onAttach checks for it and reads the feature from
     * it.
     */
    public interface LocationDirectoryParent {
        LocationDirectory getFeature();
        List<LocationItem> getLocations();
        void onLocationItemSelected(LocationItem item);
        void refresh();
    }

    /**
     * Copies the given locations into its own list, so changes to the caller's list show only
     * after setData. Display settings are read from the feature once, in the constructor.
     */
    public static class LocationItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_EMPTY = 1;

        public final String _distanceStringFormat;
        public final boolean _isMiles;
        public final int _textColor;
        public final ImageLoader _imageLoader;
        public final OnRecyclerAdapterItemClickListener _listener;

        public final ArrayList<LocationItem> _items;
        public final LocationDirectory _feature;

        public final boolean _showImage;

        public LocationItemRecyclerAdapter(List<LocationItem> items, String distanceStringFormat, LocationDirectory feature,
                                    ImageLoader imageLoader, OnRecyclerAdapterItemClickListener listener) {
            _items = new ArrayList<>();
            if (items != null) {
                _items.addAll(items);
            }
            _distanceStringFormat = distanceStringFormat;
            _feature = feature;
            _textColor = feature.getColors().getForeground();
            _isMiles = feature.isMiles();
            _imageLoader = imageLoader;
            _showImage = feature.useImage(true);
            _listener = listener;
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one row so the empty-state layout is shown: zero
            // locations give a count of 1, three locations give 3.
            return _items.size() > 0 ? _items.size() : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Matches getItemCount: the single row of an empty list is the empty state, and every
            // row of a non-empty list is a location.
            return _items.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location, parent, false);
                return new ViewHolder(view, _feature, _listener);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location_empty, parent, false);
                return new EmptyViewHolder(view, _textColor);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The empty-state holder needs no binding here; its colour is set when it is created.
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                LocationItem item = _items.get(position);
                // When images are off, ViewHolder has already hidden the image view, so no image
                // request is made.
                if (_showImage) {
                    viewHolder.image.setImageUrl(item.getImageLink(), _imageLoader);
                }
                // Each text field goes through XmlTagSettings.textValue with its feature tag, the
                // same tag ViewHolder uses to decide whether the field is shown.
                viewHolder.name.setText(XmlTagSettings.textValue(_feature.getNameTag(), item.getName()));
                CharSequence subtitle = XmlTagSettings.textValue(_feature.getSubtitleTag(), item.getSubtitle());
                viewHolder.subtitle.setText(subtitle);
                CharSequence address = XmlTagSettings.textValue(_feature.getAddressTag(), item.getAddress());
                viewHolder.address.setText(address);
                CharSequence phone = XmlTagSettings.textValue(_feature.getPhoneTag(), item.getPhone());
                viewHolder.phone.setText(phone);
                // The divisors of 1609.34 for miles and 1000 for kilometres treat getDistance as
                // metres: 2414.01 gives 1.5 in miles mode, and 2500 gives 2.5 in kilometres mode.
                float distance = item.getDistance() / (_isMiles ? 1609.34F : 1000F);
                String distanceText = String.format(LOCALE, _distanceStringFormat, distance);
                viewHolder.distance.setText(distanceText);
            }
        }

        /**
         * Bounds-checked lookup used for clicks; an empty list has no valid index, so the
         * empty-state row cannot resolve to an item.
         */
        public LocationItem getItem(int index) {
            if (index >= 0 && index < _items.size()) {
                return _items.get(index);
            }
            throw new IllegalArgumentException("Invalid item position.");
        }

        /**
         * Replaces the whole list and redraws every row; a null list empties it, which brings back
         * the empty-state row.
         */
        public void setData(List<LocationItem> news) {
            _items.clear();
            if (news != null) {
                _items.addAll(news);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Holder for the empty-state row; the layout's root view must be a TextView for the cast to
     * succeed.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView, @ColorInt int textColor) {
            super(itemView);
            TextView textView = (TextView) itemView;
            textView.setTextColor(textColor);
        }
    }

    /**
     * Sets up one location row once, when the view is created: fields the feature switches off are
     * hidden and the rest take the foreground colour, so binding only has to set text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final NetworkImageView image;
        public final TextView name;
        public final TextView subtitle;
        public final TextView address;
        public final TextView phone;
        public final TextView distance;

        public ViewHolder(@NonNull View view, LocationDirectory feature, final OnRecyclerAdapterItemClickListener listener) {
            super(view);

            final int foregroundColor = feature.getColors().getForeground();

            image = view.findViewById(R.id.image);
            if (!feature.useImage(true)) {
                image.setVisibility(View.GONE);
            }
            name = view.findViewById(R.id.name);
            if (XmlTagSettings.useTag(feature.getNameTag(), true)) {
                name.setTextColor(foregroundColor);
            } else {
                name.setVisibility(View.GONE);
            }
            subtitle = view.findViewById(R.id.subtitle);
            if (XmlTagSettings.useTag(feature.getSubtitleTag(), true)) {
                subtitle.setTextColor(foregroundColor);
            } else {
                subtitle.setVisibility(View.GONE);
            }
            address = view.findViewById(R.id.address);
            if (XmlTagSettings.useTag(feature.getAddressTag(), true)) {
                address.setTextColor(foregroundColor);
            } else {
                address.setVisibility(View.GONE);
            }
            phone = view.findViewById(R.id.phone);
            if (XmlTagSettings.useTag(feature.getPhoneTag(), true)) {
                phone.setTextColor(foregroundColor);
            } else {
                // Unlike the other fields, a disabled phone is made INVISIBLE rather than GONE, so
                // it still takes up its space in the row.
                phone.setVisibility(View.INVISIBLE);
            }
            distance = view.findViewById(R.id.distance);
            distance.setTextColor(foregroundColor);

            if (listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind time, so
                        // it follows changes to the list.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The adapter does not use stable ids, so this is RecyclerView.NO_ID;
                        // onItemClick does not use it.
                        long id = getItemId();
                        listener.onItemClick(v, position, id);
                    }
                });
            }
        }
    }
}
