/*
 * Binds an already inflated view to typed references: a LinearLayout root, a NetworkImageView and
 * a TextView. With no inflate method, the caller supplies the view; bind checks the image first,
 * then the text, and throws naming the first one it cannot find.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

public final class ItemTabButtonBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final NetworkImageView imageItemTabButton;

  @NonNull
  public final TextView textItemTabButton;

  public ItemTabButtonBinding(@NonNull LinearLayout rootView,
      @NonNull NetworkImageView imageItemTabButton, @NonNull TextView textItemTabButton) {
    this.rootView = rootView;
    this.imageItemTabButton = imageItemTabButton;
    this.textItemTabButton = textItemTabButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabButtonBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup jumps past the return with id still set to the id that was searched.
    missingId: {
      id = R.id.image_item_tab_button;
      NetworkImageView imageItemTabButton = ViewBindings.findChildViewById(rootView, id);
      if (imageItemTabButton == null) {
        break missingId;
      }

      // Looked up only after the image was found, so if both are missing the image is the one
      // reported.
      id = R.id.text_item_tab_button;
      TextView textItemTabButton = ViewBindings.findChildViewById(rootView, id);
      if (textItemTabButton == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; the cast throws otherwise.
      return new ItemTabButtonBinding((LinearLayout) rootView, imageItemTabButton,
          textItemTabButton);
    }
    // Builds the message from the full resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
