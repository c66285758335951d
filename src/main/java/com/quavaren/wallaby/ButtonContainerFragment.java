/*
 * Shows a set of features as buttons in a list, in a grid of tiles, or in both, with two toggle
 * buttons that flip between the modes using animators. onAttach reads the container feature and
 * its items from the arguments that newInstance builds, requires the host context to supply image
 * loading, feature navigation and event logging, and derives pixel sizes. onCreateView then builds
 * the views, the list adapter, the grid adapter and the four flip animators from those values.
 * Both adapters send taps to onItemClick(Feature), which logs the tap and then either asks the
 * host to show a detail fragment or lets the feature handle the selection itself. Row and tile
 * styling depends only on the feature, so it is applied once per view rather than on each bind.
 * onDestroyView cancels the animators and pending posts and drops the view references.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the list view's item click listener; grid taps reach onItemClick(Feature) through
 * ButtonGridAdapter instead.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bound to the main looper, so the runnables posted from animator start listeners run on the
     * UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;
    public ButtonContainer _feature;
    /**
     * Set in onAttach and never null after it, because a missing argument list becomes an
     * immutable empty list. List row positions index straight into it.
     */
    public List<Feature> _contents;
    public ImageLoader _imageLoader;

    /**
     * These view references are valid only between onCreateView and onDestroyView, which sets them
     * to null.
     */
    public View _titleContainer;
    public TextView _title;
    public ImageButton _listButton;
    public ImageButton _tileButton;
    public ListView _listView;
    public RecyclerView _gridView;

    /**
     * The left pair shows the grid: its in animator targets the grid and its out animator targets
     * the list. The right pair shows the list again. All four are loaded in onCreateView.
     */
    public Animator _flipLeftIn;
    public Animator _flipLeftOut;
    public Animator _flipRightIn;
    public Animator _flipRightOut;

    /**
     * Pixel sizes set in onAttach. _rowHeight is 0 when the feature's row height is 0, and the
     * list code treats 0 as no explicit height.
     */
    public int _textMargin;
    public int _rowHeight;
    public int _gradientPadding;
    /**
     * These stay 0 unless the feature asks for padded images, so the padding branches in both
     * adapters are skipped.
     */
    public int imagePadding;
    public int horizontalPadding;
    /**
     * Falls back to 3 when the feature gives 0 or less. For example, 4 across gives 4 columns and
     * 0 gives 3.
     */
    public int tileColumns;
    /**
     * Computed in onCreateView before the grid adapter exists and read by its onCreateViewHolder.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * True for bottom navigation or a single-line tile setting; it turns the grid into one
     * horizontal row.
     */
    public boolean singleRow;
    /**
     * When set, the title bar is hidden and the fragment always starts on the grid.
     */
    public boolean inScroller;

    public ButtonContainerFragment() {
    }

    /**
     * The keys must match those read in onAttach, and the Bundle is sized for these three entries.
     * contents may be null; onAttach turns that into an empty list.
     */
    public static ButtonContainerFragment newInstance(ButtonContainer buttonContainer, ArrayList<Feature> contents, boolean inScroller) {
        ButtonContainerFragment fragment = new ButtonContainerFragment();
        Bundle arguments = new Bundle(3);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", buttonContainer);
        arguments.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        arguments.putBoolean("com.quavaren.wallaby.IN_SCROLLER", inScroller);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each cast throws ClassCastException if the host lacks that interface. The rethrow names
        // all three interfaces, so the message fits whichever cast failed.
        try {
            _imageLoader = ((VolleyProvider) context).getImageLoader();
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface, VolleyProvider, and EventTrackerInterface");
        }

        Bundle args = getArguments();
        // The fragment must be created through newInstance; without arguments there is no feature
        // to read.
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if ((_contents = args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS")) == null) {
            _contents = Collections.emptyList();
        }

        _textMargin = getResources().getDimensionPixelSize(R.dimen.button_container_text_margin);
        // Converts the row height from dp to pixels, rounding to the nearest value. For example,
        // 45 dp at density 1.5 gives 67.5 + 0.5 = 68.0, so 68 px; 0 dp gives 0.5, which truncates
        // to 0.
        _rowHeight = (int) (_feature.getRowHeight() * getResources().getDisplayMetrics().density + 0.5);
        _gradientPadding = getResources().getDimensionPixelSize(R.dimen.button_container_gradient_padding);
        if (_feature.isImagePadded()) {
            imagePadding = getResources().getDimensionPixelSize(R.dimen.button_container_image_padding);
            horizontalPadding = getResources().getDimensionPixelSize(R.dimen.button_container_image_padding_horizontal);
        }
        tileColumns = _feature.getTileViewNumberAcross() > 0 ? _feature.getTileViewNumberAcross() : 3;
        singleRow = _feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV || _feature.isTileViewSingleLine();
        inScroller = args.getBoolean("com.quavaren.wallaby.IN_SCROLLER");

        Log.d("ButtonContainer", "onAttach contents " + _contents.size() + ", row height " + _rowHeight + ", columns " + tileColumns + ", singleRow " + singleRow);
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_button_container, container, false);

        v.setOnTouchListener((view, motionEvent) -> true); //noop to eat touch events

        _titleContainer = v.findViewById(R.id.title_container);
        _title = v.findViewById(R.id.title);
        _listButton = v.findViewById(R.id.list_button);
        _tileButton = v.findViewById(R.id.tile_button);
        _listView = v.findViewById(R.id.list_view);
        _gridView = v.findViewById(R.id.grid_view);

        FeatureColors colors = _feature.getColors();
        v.setBackgroundColor(colors.getBackground());

        // The toggles are kept only when both modes exist; otherwise they are removed, and the
        // title logic below checks for that.
        if (_feature.hasListView() && _feature.hasTileView()) {
            ColorStateList buttonColor = colors.getButtonBackground();
            _listButton.setImageTintList(buttonColor);
            _tileButton.setImageTintList(buttonColor);
        } else {
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        }

        // Without a title, the title bar is removed only if the toggles were also removed; if the
        // toggles remain, the bar stays to hold them.
        if (_feature.showTitle()) {
            _titleContainer.setBackgroundColor(colors.getTitleBackground());
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());
            _title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else if (_listButton.getVisibility() == View.GONE) {
            _titleContainer.setVisibility(View.GONE);
        }

        // These cases override the choice above. For example, a single row with 5 items over 3
        // columns hides the title bar, but 3 items over 3 columns does not.
        if (_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV || (singleRow && _contents.size() > tileColumns) || inScroller) {
            Log.d("ButtonContainer", "onCreateView is bottom nav or extra contents with single row or in scroller");
            _titleContainer.setVisibility(View.GONE);
        }

        Resources res = getResources();
        if (_feature.hasListView()) {
            Log.d("ButtonContainer", "hasListView");
            FeatureListAdapter adapter = new FeatureListAdapter();
            adapter.setData(_contents);
            _listView.setOnItemClickListener(this);
            _listView.setAdapter(adapter);

            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            boolean hasImage = settings.hasImage;
            ButtonContainer.Position imagePosition = settings.imagePosition;
            // A centered image gets no divider. Left, right or no image get a divider from
            // FeatureColors.createDividerDrawable, built from the foreground color and the image
            // position.
            if (hasImage && imagePosition == ButtonContainer.Position.CENTER) {
                _listView.setDividerHeight(0);
            } else {
                FeatureColors.ImagePosition type;
                if (!hasImage) {
                    type = FeatureColors.ImagePosition.NONE;
                } else if (imagePosition == ButtonContainer.Position.LEFT) {
                    type = FeatureColors.ImagePosition.LEFT;
                } else {  // right
                    type = FeatureColors.ImagePosition.RIGHT;
                }
                Drawable divider = FeatureColors.createDividerDrawable(res, colors.getForeground(), type);
                _listView.setDivider(divider);
                _listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.button_container_divider));
            }
        }

        // Each in animator posts a TargetActionRunnable to _handler when it starts, with 1 for the
        // grid flip and 2 for the list flip. Its end listener sets the final visibility and
        // selection, and dims the unselected button to 0.25 alpha. The out animators' end
        // listeners set only the alphas.
        _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
        _flipLeftIn.setTarget(_gridView);
        _flipLeftIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                _handler.post(new TargetActionRunnable(1, ButtonContainerFragment.this));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Final state for grid mode. The list is INVISIBLE, so it keeps its place in the
                // layout, and the tile button is selected at full alpha.
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
                _listButton.setSelected(false);
                _tileButton.setSelected(true);
                _listButton.setAlpha(0.25f);
                _tileButton.setAlpha(1.0f);
            }
        });
        _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
        _flipLeftOut.setTarget(_listView);
        _flipLeftOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _listButton.setAlpha(0.25f);
                _tileButton.setAlpha(1.0f);
            }
        });
        _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
        _flipRightIn.setTarget(_listView);
        _flipRightIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                _handler.post(new TargetActionRunnable(2, ButtonContainerFragment.this));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Final state for list mode, mirroring the grid case: the grid is INVISIBLE and
                // the list button is selected at full alpha.
                _gridView.setVisibility(View.INVISIBLE);
                _listView.setVisibility(View.VISIBLE);
                _listButton.setSelected(true);
                _tileButton.setSelected(false);
                _listButton.setAlpha(1.0f);
                _tileButton.setAlpha(0.25f);
            }
        });
        _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
        _flipRightOut.setTarget(_gridView);
        _flipRightOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _listButton.setAlpha(1.0f);
                _tileButton.setAlpha(0.25f);
            }
        });

        // Splits the container width evenly, for example 1080 px / 3 = 360 px, and integer
        // division drops any remainder. A container not yet laid out gives 0, which
        // onCreateViewHolder treats as keeping the inflated or wrap-content width.
        tileWidth = container.getWidth() / tileColumns;
        // Height is chosen in this order: square tiles, then an explicit row height, then the
        // text-only tile height when tiles have no image, and otherwise the default tile height.
        if (_feature.isTileViewSquare()) {
            tileHeight = tileWidth;
        } else if (_rowHeight > 0) {
            tileHeight = _rowHeight;
        } else if (_feature.hasTileView() && !_feature.getTileViewSettings().hasImage) {
            tileHeight = res.getDimensionPixelSize(R.dimen.button_container_text_only_tile_height);
        } else {
            tileHeight = res.getDimensionPixelSize(R.dimen.button_container_tile_height);
        }

        Log.d("ButtonContainer", "tile width = " + tileWidth + ", tile height = " + tileHeight
                + ", imagePadding = " + imagePadding + ", container width = " + container.getWidth() + ", columns = " + tileColumns);

        if (_feature.hasTileView()) {
            Log.d("ButtonContainer", "hasTileView");
            // A single row uses one span laid out horizontally, so extra items scroll sideways.
            // Otherwise tileColumns spans are stacked vertically.
            GridLayoutManager layoutManager = singleRow ?
                    new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false) :
                    new GridLayoutManager(getContext(), tileColumns, GridLayoutManager.VERTICAL, false);
            _gridView.setLayoutManager(layoutManager);
            _gridView.setHasFixedSize(true);

            ButtonGridAdapter adapter;
            // Bottom navigation shows at most tileColumns items. With 5 items and 4 columns, only
            // the first 4 get tiles. The adapter constructor copies the subList.
            if (_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV && _contents.size() > tileColumns) {
                adapter = new ButtonGridAdapter(_contents.subList(0, tileColumns));
            } else {
                adapter = new ButtonGridAdapter(_contents);
            }
            _gridView.setAdapter(adapter);
        }

        // Picks the starting mode without animation. It shows the list only when the fragment is
        // not in a scroller and the feature defaults to the list; inside a scroller it always
        // starts on the grid.
        toggleViews(!inScroller && _feature.isListViewDefault(), false);
        _listButton.setOnClickListener(this::onListButtonClick);
        _tileButton.setOnClickListener(this::onTileButtonClick);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The four animators are assigned together in onCreateView, so testing one covers the
        // rest. Cancelling comes before the views are nulled because cancelling a running animator
        // also calls its onAnimationEnd listeners, which use those views.
        if (_flipLeftIn != null) {
            _flipLeftIn.cancel();
            _flipLeftOut.cancel();
            _flipRightIn.cancel();
            _flipRightOut.cancel();
        }
        // Drops the visibility changes that the flips' start listeners posted.
        _handler.removeCallbacksAndMessages(null);
        _titleContainer = null;
        _title = null;
        _listButton = null;
        _tileButton = null;
        _listView = null;
        _gridView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list adapter holds _contents in the same order, so the row position indexes it
        // directly.
        onItemClick(_contents.get(position));
    }

    public void onListButtonClick(View view) {
        // A selected button means its mode is already showing; ignoring the tap avoids replaying
        // the flip.
        if (!view.isSelected()) {
            toggleViews(true, true);
        }
    }

    public void onTileButtonClick(View view) {
        if (!view.isSelected()) {
            toggleViews(false, true);
        }
    }

    /**
     * Sets the button selection at once; with animation, the end listeners set it again together
     * with visibility and alpha. The direct branch changes only visibility and leaves the button
     * alphas as they were.
     */
    public final void toggleViews(boolean showList, boolean animate) {
        if (showList) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);
            // The null check guards against toggling before onCreateView has loaded the animators;
            // then visibility is only switched directly. The out and in animators run together;
            // the in animator shows its view at the start and the other is hidden only at the
            // end, so both views stay visible while the flip runs.
            if (animate && _flipRightOut != null) {
                _flipRightOut.start();
                _flipRightIn.start();
            } else {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            }
        } else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);
            if (animate && _flipRightOut != null) {
                _flipLeftOut.start();
                _flipLeftIn.start();
            } else {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs every tap with the feature name first. Features whose detail type is EXTERNAL, and
     * EmptyFeature instances, handle themselves through onSelected. All others build a detail
     * fragment, which goes to the host together with this fragment and the container feature.
     */
    public final void onItemClick(Feature feature) {
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
        if (feature.getDetailDisplayType() != Feature.DetailDisplayType.EXTERNAL && !(feature instanceof EmptyFeature)) {
            _featureSupport.showFeatureContentFragment(this, _feature, feature.getDetailDisplayType(),
                    feature.fragmentForContainer(getActivity(), _featureSupport, false));
        } else {
            feature.onSelected(getActivity(), _featureSupport);
        }
    }

    /**
     * An inner class, so it reads the fragment's feature and sizes; requireContext throws if the
     * fragment is detached. Resource id 0 is passed because getView inflates its own layout.
     */
    public class FeatureListAdapter extends ArrayAdapter<Feature> {

        public final LayoutInflater _inflater;
        public final int _layoutResourceId;
        public final boolean _loadImages;

        public FeatureListAdapter() {
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            // Without images, the left-icon layout is reused: getView clears its image and
            // ListHolder.get hides it. With images, any position other than CENTER or RIGHT gets
            // the left layout.
            if (settings.hasImage) {
                _loadImages = true;
                if (settings.imagePosition == ButtonContainer.Position.CENTER) {
                    _layoutResourceId = R.layout.list_item_center_icon;
                } else if (settings.imagePosition == ButtonContainer.Position.RIGHT) {
                    _layoutResourceId = R.layout.list_item_right_icon;
                } else {
                    _layoutResourceId = R.layout.list_item_left_icon;
                }
            } else {
                _loadImages = false;
                _layoutResourceId = R.layout.list_item_left_icon;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View button;
            if (convertView == null) {
                button = _inflater.inflate(_layoutResourceId, parent, false);
            } else {
                button = convertView;
            }

            // Styling happens only the first time a row view is seen. A recycled row returns its
            // cached holder, and only the image and text are rebound below.
            ListHolder holder = ListHolder.get(button, _feature, _loadImages, _textMargin, _rowHeight, _gradientPadding, imagePadding, horizontalPadding);
            Feature feature = getItem(position);
            if (feature != null) {
                if (_loadImages) {
                    holder.image.setImageUrl(feature.getImage(), _imageLoader);
                } else {
                    holder.image.setImageDrawable(null);
                }
                holder.text.setText(feature.getName());
            }

            return button;
        }

        /**
         * Replaces the contents: addAll copies the entries into the adapter, and null leaves it
         * empty.
         */
        public void setData(List<Feature> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }
    }

    /**
     * Grid taps arrive at onGridItemClick with the adapter position, which indexes this adapter's
     * own copy of the items.
     */
    public class ButtonGridAdapter extends RecyclerView.Adapter<GridHolder2> implements GridItemClickListener {

        public final List<Feature> items;
        public final ButtonContainer.TileViewSettings settings;

        public ButtonGridAdapter(List<Feature> data) {
            // Copying detaches the adapter from the caller's list, including a subList view of
            // _contents passed for bottom navigation. Null gives an immutable empty list.
            items = data != null ? new ArrayList<>(data) : Collections.emptyList();
            settings = _feature.getTileViewSettings();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull GridHolder2 holder, int position) {
            Feature item = items.get(position);
            String name = item.getName();
            Log.d("ButtonContainer", "onBindViewHolder " + name
                    + ", hasImage " + settings.hasImage
                    + ", hasText " + settings.hasText);
            // Where the name goes: with image and text, into text; with image only, into gridText
            // as a fallback label, and only when the item has no image URL; with text only, into
            // gridText.
            if (settings.hasImage) {
                if (settings.hasText) {
                    holder.text.setText(item.getName());
                    holder.gridText.setText(null);
                } else { // image only
                    if (TextUtils.isEmpty(item.getImage())) {
                        holder.text.setText(null);
                        holder.gridText.setText(item.getName());
                    } else {
                        holder.text.setText(null);
                        holder.gridText.setText(null);
                    }
                }
                // An empty URL clears the image, so a recycled holder does not keep the previous
                // item's picture.
                if (TextUtils.isEmpty(item.getImage())) {
                    holder.image.setImageDrawable(null);
                } else {
                    holder.image.setImageUrl(item.getImage(), _imageLoader);
                }
            } else { // text only
                holder.gridText.setText(item.getName());
            }
        }

        @Override
        public GridHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View button = inflater.inflate(R.layout.grid_item, parent, false);

            GridHolder2 holder = new GridHolder2(button);
            holder.image = button.findViewById(R.id.image);
            holder.text = button.findViewById(R.id.text);
            holder.gridText = button.findViewById(R.id.grid_text);
            // The position is read at click time rather than captured at bind time, so it stays
            // correct after items move; NO_POSITION during a pending layout drops the tap.
            button.setOnClickListener(view -> {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) onGridItemClick(holder.getAdapterPosition());
            });

            // Sizes each tile to tileWidth by tileHeight. A width of 0 keeps the inflated width,
            // or uses wrap content when the view had no layout params.
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            if (layoutParams == null) {
                Log.d("ButtonContainer", "holder set width null layout params: " + tileWidth + " x " + tileHeight);
                layoutParams = new ViewGroup.LayoutParams(tileWidth > 0 ? tileWidth : LinearLayout.LayoutParams.WRAP_CONTENT, tileHeight);
            } else {
                Log.d("ButtonContainer", "holder set width had layout params: " + tileWidth + " x " + tileHeight);
                if (tileWidth > 0) {
                    layoutParams.width = tileWidth;
                }
                layoutParams.height = tileHeight;
            }
            button.setLayoutParams(layoutParams);

            // Everything below depends on the feature, not on the item, so it runs once per holder
            // rather than on each bind.
            FeatureColors colors = _feature.getColors();
            ButtonContainer.TileViewSettings tileSettings = _feature.getTileViewSettings();
            int fgColor = colors.getForeground();
            holder.gridText.setTextColor(fgColor);

            ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) holder.image.getLayoutParams();
            // CENTER centers the text horizontally. Any other position except LEFT aligns it to
            // the end; LEFT keeps the layout's own gravity, since both uses below skip it.
            int textGravity = (tileSettings.textPosition == ButtonContainer.Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END)
                    | Gravity.CENTER_VERTICAL;
            if (tileSettings.hasImage) {
                // Clears both the absolute and the relative margins.
                iconLayoutParams.setMargins(0, 0, 0, 0);
                iconLayoutParams.setMarginEnd(0);
                iconLayoutParams.setMarginStart(0);
                boolean hasText = tileSettings.hasText;
                if (imagePadding > 0) {
                    if (hasText) {
                        // With text, the image gets half padding on top and none at the bottom, so
                        // 16 px gives 16, 8, 16, 0. Image-only tiles are padded equally on all
                        // four sides.
                        holder.image.setPadding(imagePadding, imagePadding / 2, imagePadding, 0);
                    } else { // image only
                        holder.image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    }
                }
                if (hasText) {
                    holder.text.setTextColor(fgColor);
                    if (tileSettings.textPosition != ButtonContainer.Position.LEFT) {
                        holder.text.setGravity(textGravity);
                    }
                } else {
                    // Image-only tiles drop the caption view and center gridText, which
                    // onBindViewHolder fills only when the item has no image.
                    holder.text.setVisibility(View.GONE);
                    holder.gridText.setGravity(Gravity.CENTER);
                }
                holder.image.setScaleType(tileSettings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            } else { // text only
                if (_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV) {
                    holder.image.setImageDrawable(null);
                    // Text-only bottom navigation tiles use a bold font, with text auto-sized
                    // uniformly from 10 to 16 sp in 1 sp steps.
                    holder.gridText.setTypeface(ResourcesCompat.getFont(button.getContext(), R.font.dm_sans_bold), Typeface.BOLD);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.gridText, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
                    iconLayoutParams.setMargins(0, 0, 0, 0);
                } else { // grid
                    // Text-only grid tiles show a default image multiplied by the foreground
                    // color, and the icon's bottom margin is set equal to its top margin.
                    holder.image.setDefaultImageResId(R.drawable.default_image);
                    holder.image.setColorFilter(colors.getForeground(), PorterDuff.Mode.MULTIPLY);
                    iconLayoutParams.bottomMargin = iconLayoutParams.topMargin;
                }
                holder.text.setVisibility(View.GONE);
                if (tileSettings.textPosition != ButtonContainer.Position.LEFT) {
                    holder.gridText.setGravity(textGravity);
                }
            }
            // The margin edits were made on the params object in place; setting it again applies
            // them.
            holder.image.setLayoutParams(iconLayoutParams);

            return holder;
        }

        @Override
        public void onGridItemClick(int position) {
            // Indexes items rather than _contents, so positions stay in range even when bottom
            // navigation trimmed the list.
            Feature item = items.get(position);
            ButtonContainerFragment.this.onItemClick(item);
        }
    }

    /**
     * The view fields are assigned by onCreateViewHolder after construction, not by this
     * constructor.
     */
    public static class GridHolder2 extends RecyclerView.ViewHolder {
        public NetworkImageView image;
        public TextView text;
        public TextView gridText;

        public GridHolder2(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches a list row's views in the row's tag and applies all feature-based styling once, when
     * the holder is first created.
     */
    public static class ListHolder {

        public NetworkImageView image;
        public TextView text;

        public static ListHolder get(View button,
                              ButtonContainer feature,
                              boolean loadImages,
                              int textMargin,
                              int rowHeight,
                              int gradientPadding,
                              int imagePadding,
                              int horizontalPadding) {
            Object tag = button.getTag();
            // A tag that is already a ListHolder means the row was styled before; returning early
            // skips restyling recycled rows.
            if (tag instanceof ListHolder) {
                return (ListHolder) tag;
            }

            ListHolder holder = new ListHolder();
            holder.image = button.findViewById(R.id.image);
            holder.text = button.findViewById(R.id.text);

            FeatureColors colors = feature.getColors();
            ButtonContainer.ListViewSettings settings = feature.getListViewSettings();
            if (settings.hasText) {
                // Text colors come from the feature's button colors, combined into a
                // ColorStateList so the text changes with the row's state.
                ColorStateList textColor = FeatureColors.createColorStateList(colors.getButtonNormal().intValue(), colors.getButtonNormal().intValue(), colors.getButtonPressed().intValue(),
                        colors.getButtonSelected().intValue());
                holder.text.setTextColor(textColor);
                if (settings.textPosition != ButtonContainer.Position.LEFT) {
                    int gravity = (settings.textPosition == ButtonContainer.Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END)
                            | Gravity.CENTER_VERTICAL;
                    holder.text.setGravity(gravity);
                } else {
                    holder.text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
                // A rowHeight of 0 means no explicit height. Otherwise the text and the row use it
                // as a minimum height, and the image, when shown, uses it as its fixed height.
                if (rowHeight != 0) {
                    holder.text.setMinimumHeight(rowHeight);
                }
            } else {
                holder.text.setVisibility(View.GONE);
            }

            if (loadImages) {
                // imagePadding is nonzero only for padded features. Each position pairs
                // horizontalPadding and imagePadding differently on the start and end sides, and
                // any ordinal other than 0, 1 or 2 leaves the padding unchanged.
                if (imagePadding > 0) {
                    // cases follow the declaration order of ButtonContainer.Position
                    switch (settings.imagePosition.ordinal()) {
                        case 0:
                            holder.image.setPaddingRelative(horizontalPadding, imagePadding, imagePadding, imagePadding);
                            break;
                        case 1:
                            holder.image.setPaddingRelative(horizontalPadding, imagePadding, horizontalPadding, imagePadding);
                            break;
                        case 2:
                            holder.image.setPaddingRelative(imagePadding, imagePadding, horizontalPadding, imagePadding);
                            break;
                    }
                }
                holder.image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

                Drawable textBg = holder.text.getBackground();
                // Only a text background already present in the layout is tinted. With an overlay
                // gradient it is first replaced by the gradient drawable and given gradientPadding
                // at the top; either way it is multiplied by the background color.
                if (textBg != null) {
                    if (feature.isOverlayGradient()) {
                        holder.text.setBackgroundResource(R.drawable.text_gradient);
                        textBg = holder.text.getBackground();
                        holder.text.setPadding(holder.text.getPaddingLeft(), gradientPadding,
                                holder.text.getPaddingRight(), holder.text.getPaddingBottom());
                    }
                    textBg.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
                }

                if (rowHeight != 0) {
                    ViewGroup.LayoutParams iconLayoutParams = holder.image.getLayoutParams();
                    iconLayoutParams.height = rowHeight;
                    // Only a LinearLayout parent also gets the width, making the icon square, for
                    // example 96 by 96 px for a 96 px row; other parents change only the height.
                    if (iconLayoutParams instanceof LinearLayout.LayoutParams) {
                        iconLayoutParams.width = rowHeight; // set square
                    }
                    holder.image.setLayoutParams(iconLayoutParams);
                }
            } else {
                holder.image.setVisibility(View.GONE);
                // With the image gone, the text is moved in by textMargin from the left. The cast
                // requires the text's parent to be a LinearLayout.
                LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
                textLayoutParams.leftMargin = textMargin;
                holder.text.setLayoutParams(textLayoutParams);
            }

            if (rowHeight != 0) {
                button.setMinimumHeight(rowHeight);
            }
            // The tag is set last to mark the row as styled, so later calls for this view take the
            // early return above.
            button.setTag(holder);
            return holder;
        }
    }

    /**
     * Implemented by ButtonGridAdapter; the click listener set in onCreateViewHolder calls it with
     * the holder's current adapter position.
     */
    public interface GridItemClickListener {
        void onGridItemClick(int position);
    }

}
