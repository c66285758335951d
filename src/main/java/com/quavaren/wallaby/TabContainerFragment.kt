/*
 * Shows a row of up to five tab buttons above or below a child-fragment area, and swaps the child
 * fragment when a tab is tapped. newInstance packs the container settings and child features into
 * arguments. onCreateView reads those arguments, then lays out and styles the nav bar, binds each
 * button to one child and picks the starting child. onViewCreated then adds that starting child.
 * The host supplies the image loader and feature support in onAttach, so onAttach must run before
 * the view is built.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.ImageLoader
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.databinding.FragmentTabContainerBinding
import com.quavaren.wallaby.databinding.ItemTabButtonBinding
import com.quavaren.wallaby.ext.applyConstraintLayoutParams
import com.quavaren.wallaby.ext.getParcelableArrayListCompat
import com.quavaren.wallaby.ext.getParcelableCompat
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.FeatureWithNav
import com.quavaren.wallaby.feature.TabContainer

class TabContainerFragment : Fragment(), FeatureWithNav {
    private lateinit var imageLoader: ImageLoader
    private lateinit var featureSupport: FeatureSupportInterface
    private lateinit var eventTracker: EventTrackerInterface

    /**
     * The five button bindings in nav order. They are assigned in onCreateView and read by every
     * click listener.
     */
    private lateinit var buttons: List<ItemTabButtonBinding>
    /**
     * Set in onCreateView only when the configured index is in range, and read later in
     * onViewCreated. It stays null otherwise, so no child is added.
     */
    private var initialChild: Feature? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement VolleyProvider, FeatureSupportInterface and
        // EventTrackerInterface. Any other host fails here with a ClassCastException.
        imageLoader = (context as VolleyProvider).imageLoader
        featureSupport = context as FeatureSupportInterface
        eventTracker = context as EventTrackerInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val f = arguments?.getParcelableCompat(FEATURE, TabContainer::class.java) ?: throw IllegalArgumentException("missing args")
        // Both arguments are required. The children are sorted by their natural order, so button
        // positions and initialChildIndex refer to the sorted list, not to the order passed to
        // newInstance.
        val contents = arguments?.getParcelableArrayListCompat(CONTENTS, Feature::class.java)?.sorted() ?: throw IllegalArgumentException("missing args")

        val binding = FragmentTabContainerBinding.inflate(inflater, container, false)
        with(binding) {
            buttons = listOf(
                tabContainerButton1,
                tabContainerButton2,
                tabContainerButton3,
                tabContainerButton4,
                tabContainerButton5,
            )

            // The configured height is in dp and is converted to pixels; for example, 56 at
            // density 2.0 gives 112 px. Zero means the layout's own height is kept.
            var navHeight = (f.navHeight * resources.displayMetrics.density).toInt()

            if (f.isNavAtTop) {
                // Move the nav bar from the bottom to the top, keeping the layout's height if none is configured
                tabContainerGuidelineBottom.applyConstraintLayoutParams {
                    if (navHeight == 0) {
                        navHeight = it.guideEnd
                    }
                    it.guideEnd = 0
                }
                tabContainerGuidelineTop.applyConstraintLayoutParams {
                    // The top guideline now marks the lower edge of the nav bar, so the child area
                    // starts below it.
                    it.guideBegin = navHeight
                }
                buttons.forEach {
                    it.root.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
                }
                tabContainerNavBackground.applyConstraintLayoutParams(SWITCH_NAV_TO_TOP)
            } else if (navHeight > 0) {
                tabContainerGuidelineBottom.applyConstraintLayoutParams {
                    it.guideEnd = navHeight
                }
            }

            tabContainerNavBackground.setBackgroundColor(f.navBackgroundColor)

            // Arrow style takes precedence over the outline and background styles. Its arrow
            // points down when the nav is on top and up otherwise.
            val buttonDrawableRes = when {
                f.isArrowStyle && f.isNavAtTop -> R.drawable.tab_container_button_arrow_down_selectable
                f.isArrowStyle -> R.drawable.tab_container_button_arrow_up_selectable
                f.isOutlineStyle -> R.drawable.tab_container_button_outline_selectable
                f.isBackgroundStyle -> R.drawable.tab_container_button_background_selectable
                else -> R.drawable.tab_container_button_plain_selectable
            }
            // The selection color tints every button background in all states.
            val buttonTint = ColorStateList.valueOf(f.navSelectionColor)
            buttons.forEach {
                with(it.root) {
                    setBackgroundResource(buttonDrawableRes)
                    backgroundTintList = buttonTint
                }
            }

            if (f.isImageShown) {
                val scaleType = if (f.isImageScaleFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                buttons.forEach {
                    it.imageItemTabButton.scaleType = scaleType
                }
            } else {
                buttons.forEach {
                    it.imageItemTabButton.visibility = View.GONE
                }
            }

            if (f.isTextShown) {
                val navTextColor = f.colors.buttonText
                buttons.forEach {
                    it.textItemTabButton.setTextColor(navTextColor)
                }
            } else {
                buttons.forEach {
                    it.textItemTabButton.visibility = View.GONE
                }
            }

            // An out-of-range index leaves initialChild null, so the content area starts empty.
            if (contents.size > f.initialChildIndex) {
                initialChild = contents[f.initialChildIndex]
            }
            // When the first child is hidden, button i shows contents[i + 1]. For example, with
            // initialChildIndex 0, that hidden child is still shown first, but no button starts
            // selected.
            val firstChildIndex = if (f.isFirstChildHidden) 1 else 0

            for (i in 4 downTo 0) {
                // Children past the fifth visible one get no button, and buttons with no child are
                // hidden.
                val child = contents.getOrNull(i + firstChildIndex)
                if (child != null) {
                    if (f.isImageShown) {
                        buttons[i].imageItemTabButton.setImageUrl(child.image, imageLoader)
                        buttons[i].imageItemTabButton.contentDescription = child.name
                    }
                    if (f.isTextShown) {
                        buttons[i].textItemTabButton.text = child.name
                    }
                    // A tap on the already selected button does nothing. Otherwise only the tapped
                    // button becomes selected, and the child fragment is swapped only while the
                    // fragment is resumed, so a tap at any other time changes just the highlight.
                    buttons[i].root.setOnClickListener { button ->
                        if (!button.isSelected) {
                            buttons.forEachIndexed { index, buttonWrapper ->
                                buttonWrapper.root.isSelected = index == i
                            }
                            if (isResumed) {
                                val fragment = child.fragmentForContainer(requireContext(), featureSupport, false)
                                childFragmentManager.beginTransaction()
                                    .replace(R.id.tab_container_fragment_view, fragment).apply {
                                        if (fragment is FeatureWithNav) {
                                            // Making a FeatureWithNav child the primary navigation
                                            // fragment lets back-stack pops go to its own child
                                            // fragment manager.
                                            setPrimaryNavigationFragment(fragment)
                                        }
                                    }.commit()
                            }
                        }
                    }
                    if (f.initialChildIndex == i + firstChildIndex) {
                        buttons[i].root.isSelected = true
                    }
                } else {
                    buttons[i].root.visibility = View.GONE
                }
            }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A child restored after recreation is already in the container, so the initial child is
        // added only when the container is empty.
        if (childFragmentManager.findFragmentById(R.id.tab_container_fragment_view) == null) {
            initialChild?.let {
                val fragment = it.fragmentForContainer(requireContext(), featureSupport, false)
                childFragmentManager.beginTransaction()
                    .add(R.id.tab_container_fragment_view, fragment).apply {
                        if (fragment is FeatureWithNav) {
                            setPrimaryNavigationFragment(fragment)
                        }
                    }.commit()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(feature: TabContainer, contents: List<Feature>) = TabContainerFragment().apply {
            // The list is copied into an ArrayList because putParcelableArrayList accepts only an
            // ArrayList.
            arguments = Bundle(2).apply {
                putParcelable(FEATURE, feature)
                putParcelableArrayList(CONTENTS, ArrayList(contents))
            }
        }

        /**
         * Clears the view's top-to-bottom constraint, pins its top to the parent's top and ends it
         * at the top guideline, placing it within the top nav area.
         */
        private val SWITCH_NAV_TO_TOP: (ConstraintLayout.LayoutParams) -> Unit = {
            it.topToBottom = ConstraintLayout.LayoutParams.UNSET
            it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            it.bottomToTop = R.id.tab_container_guideline_top
        }
    }
}
