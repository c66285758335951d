/*
 * Holds typed references to the views of one layout: a FrameLayout root with a Space child and a
 * plain View child. inflate always inflates the layout unattached, optionally adds the root to the
 * parent, then hands the root to bind. bind looks up each child by id in turn and returns a
 * binding only when both are found; otherwise it throws.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailSpaceBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final Space spaceFormToEmailClassic;

  @NonNull
  public final View spaceFormToEmailModern;

  public ItemFormToEmailSpaceBinding(@NonNull FrameLayout rootView,
      @NonNull Space spaceFormToEmailClassic, @NonNull View spaceFormToEmailModern) {
    this.rootView = rootView;
    this.spaceFormToEmailClassic = spaceFormToEmailClassic;
    this.spaceFormToEmailModern = spaceFormToEmailModern;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSpaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout params, and the call returns the inflated root
    // rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.item_form_to_email_space, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent even though parent is marked @Nullable.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSpaceBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives a single failure exit: a failed lookup breaks out with id still
    // holding the id just searched, which the code after the block reports.
    missingId: {
      id = R.id.space_form_to_email_classic;
      Space spaceFormToEmailClassic = ViewBindings.findChildViewById(rootView, id);
      if (spaceFormToEmailClassic == null) {
        break missingId;
      }

      id = R.id.space_form_to_email_modern;
      View spaceFormToEmailModern = ViewBindings.findChildViewById(rootView, id);
      if (spaceFormToEmailModern == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type makes this cast throw
      // ClassCastException.
      return new ItemFormToEmailSpaceBinding((FrameLayout) rootView, spaceFormToEmailClassic,
          spaceFormToEmailModern);
    }
    // getResourceName turns the id into its full resource name, so the message names the view that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
