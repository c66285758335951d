/*
 * Binds a long-text form input row whose root is a LinearLayout: a plain EditText, a Material
 * TextInputEditText with its TextInputLayout, and a label for required fields. The inflate method
 * hands the new view to bind. The bind method checks four ids in order and throws, naming the
 * first one missing. Both the plain input and the Material input must be present for bind to
 * succeed.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavaren.wallaby.R;

public final class ItemFormToEmailInputLongBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Plain input, kept alongside the Material one; bind requires both.
   */
  @NonNull
  public final EditText inputFormToEmailLong;

  @NonNull
  public final TextInputEditText inputFormToEmailLongModern;

  /**
   * The Material layout wrapper is looked up separately from its edit text, so each has its own id
   * check.
   */
  @NonNull
  public final TextInputLayout inputLayoutFormToEmailLong;

  @NonNull
  public final TextView textFormToEmailRequired;

  public ItemFormToEmailInputLongBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputFormToEmailLong,
      @NonNull TextInputEditText inputFormToEmailLongModern,
      @NonNull TextInputLayout inputLayoutFormToEmailLong,
      @NonNull TextView textFormToEmailRequired) {
    this.rootView = rootView;
    this.inputFormToEmailLong = inputFormToEmailLong;
    this.inputFormToEmailLongModern = inputFormToEmailLongModern;
    this.inputLayoutFormToEmailLong = inputLayoutFormToEmailLong;
    this.textFormToEmailRequired = textFormToEmailRequired;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputLongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the view is attached only when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_form_to_email_input_long, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputLongBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup; after an early break it names the missing view.
    int id;
    missingId: {
      id = R.id.input_form_to_email_long;
      EditText inputFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailLong == null) {
        break missingId;
      }

      id = R.id.input_form_to_email_long_modern;
      TextInputEditText inputFormToEmailLongModern = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailLongModern == null) {
        break missingId;
      }

      id = R.id.input_layout_form_to_email_long;
      TextInputLayout inputLayoutFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutFormToEmailLong == null) {
        break missingId;
      }

      // The short-input row uses this same id; because each lookup searches only under the given
      // root, each row finds its own label.
      id = R.id.text_form_to_email_required;
      TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailRequired == null) {
        break missingId;
      }

      // The root is cast after all lookups, so a root that is not a LinearLayout fails only once
      // every child was found.
      return new ItemFormToEmailInputLongBinding((LinearLayout) rootView, inputFormToEmailLong,
          inputFormToEmailLongModern, inputLayoutFormToEmailLong, textFormToEmailRequired);
    }
    // Example: if only the Material edit text is absent, id is
    // R.id.input_form_to_email_long_modern and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
