/*
 * Gives typed access to a tab screen laid out in a ConstraintLayout: five tab buttons, a content
 * frame, two guidelines and a navigation background. The inflate method creates the layout and
 * passes it to bind. The bind method finds each view by id. It wraps each button's view in its own
 * ItemTabButtonBinding through that class's bind, so the views inside a button are reached through
 * these nested objects. A missing id throws, naming the first absent view in lookup order. The
 * root is kept for getRoot.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentTabContainerBinding {
  /**
   * Root of the tab layout; it is cast to ConstraintLayout only after all lookups pass.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Holds the nested binding built from the first button's view, not the view itself; the other
   * four button fields follow the same pattern.
   */
  @NonNull
  public final ItemTabButtonBinding tabContainerButton1;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton2;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton3;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton4;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton5;

  /**
   * Frame where the tab screen's content is shown; bind requires it.
   */
  @NonNull
  public final FrameLayout tabContainerContent;

  /**
   * Guidelines are Views, so they are found and kept like any other child.
   */
  @NonNull
  public final Guideline tabContainerGuidelineBottom;

  @NonNull
  public final Guideline tabContainerGuidelineTop;

  /**
   * Typed as plain View, so any view class with this id passes the lookup.
   */
  @NonNull
  public final View tabContainerNavBackground;

  public FragmentTabContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemTabButtonBinding tabContainerButton1,
      @NonNull ItemTabButtonBinding tabContainerButton2,
      @NonNull ItemTabButtonBinding tabContainerButton3,
      @NonNull ItemTabButtonBinding tabContainerButton4,
      @NonNull ItemTabButtonBinding tabContainerButton5, @NonNull FrameLayout tabContainerContent,
      @NonNull Guideline tabContainerGuidelineBottom, @NonNull Guideline tabContainerGuidelineTop,
      @NonNull View tabContainerNavBackground) {
    this.rootView = rootView;
    this.tabContainerButton1 = tabContainerButton1;
    this.tabContainerButton2 = tabContainerButton2;
    this.tabContainerButton3 = tabContainerButton3;
    this.tabContainerButton4 = tabContainerButton4;
    this.tabContainerButton5 = tabContainerButton5;
    this.tabContainerContent = tabContainerContent;
    this.tabContainerGuidelineBottom = tabContainerGuidelineBottom;
    this.tabContainerGuidelineTop = tabContainerGuidelineTop;
    this.tabContainerNavBackground = tabContainerNavBackground;
  }

  /**
   * Returns the root passed to bind, for the caller to attach or return.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so layout params can be generated for it; attaching happens below,
    // and only on request.
    View root = inflater.inflate(R.layout.fragment_tab_container, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabContainerBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup; the error path after the block reads it.
    int id;
    missingId: {
      id = R.id.tab_container_button_1;
      // Buttons are looked up as plain View because their typed access comes from the nested
      // binding; the presence check happens here, before the nested bind call.
      View tabContainerButton1 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton1 == null) {
        break missingId;
      }
      // Runs before the next lookup, so any exception from the nested bind leaves this method
      // ahead of the later id checks.
      ItemTabButtonBinding binding_tabContainerButton1 = ItemTabButtonBinding.bind(tabContainerButton1);

      id = R.id.tab_container_button_2;
      View tabContainerButton2 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton2 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton2 = ItemTabButtonBinding.bind(tabContainerButton2);

      id = R.id.tab_container_button_3;
      View tabContainerButton3 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton3 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton3 = ItemTabButtonBinding.bind(tabContainerButton3);

      id = R.id.tab_container_button_4;
      View tabContainerButton4 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton4 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton4 = ItemTabButtonBinding.bind(tabContainerButton4);

      id = R.id.tab_container_button_5;
      View tabContainerButton5 = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerButton5 == null) {
        break missingId;
      }
      // The last nested bind; after it, the remaining lookups return typed views directly.
      ItemTabButtonBinding binding_tabContainerButton5 = ItemTabButtonBinding.bind(tabContainerButton5);

      id = R.id.tab_container_content;
      FrameLayout tabContainerContent = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerContent == null) {
        break missingId;
      }

      id = R.id.tab_container_guideline_bottom;
      Guideline tabContainerGuidelineBottom = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerGuidelineBottom == null) {
        break missingId;
      }

      id = R.id.tab_container_guideline_top;
      Guideline tabContainerGuidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerGuidelineTop == null) {
        break missingId;
      }

      id = R.id.tab_container_nav_background;
      // Typed as plain View, so no class check beyond View applies to this lookup.
      View tabContainerNavBackground = ViewBindings.findChildViewById(rootView, id);
      if (tabContainerNavBackground == null) {
        break missingId;
      }

      // The root is cast after every lookup has succeeded, so a root of the wrong type fails with
      // ClassCastException only once all ids were found.
      return new FragmentTabContainerBinding((ConstraintLayout) rootView,
          binding_tabContainerButton1, binding_tabContainerButton2, binding_tabContainerButton3,
          binding_tabContainerButton4, binding_tabContainerButton5, tabContainerContent,
          tabContainerGuidelineBottom, tabContainerGuidelineTop, tabContainerNavBackground);
    }
    // Example: if button 3 is absent, id is R.id.tab_container_button_3 here, and the message
    // carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
