/*
 * Binds a short-text form input row whose root is a LinearLayout. It holds a plain EditText, a
 * Material TextInputEditText inside its TextInputLayout, and a label for required fields. The
 * inflate method passes the new view to bind, which checks the four ids in order and throws,
 * naming the first one missing. Both inputs are required for bind to succeed.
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

public final class ItemFormToEmailInputShortBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Plain input, held next to the Material version; neither is optional.
   */
  @NonNull
  public final EditText inputFormToEmailShort;

  @NonNull
  public final TextInputEditText inputFormToEmailShortModern;

  @NonNull
  public final TextInputLayout inputLayoutFormToEmailShort;

  /**
   * Same label id as the long-input row; the lookup is limited to this row's root.
   */
  @NonNull
  public final TextView textFormToEmailRequired;

  public ItemFormToEmailInputShortBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputFormToEmailShort,
      @NonNull TextInputEditText inputFormToEmailShortModern,
      @NonNull TextInputLayout inputLayoutFormToEmailShort,
      @NonNull TextView textFormToEmailRequired) {
    this.rootView = rootView;
    this.inputFormToEmailShort = inputFormToEmailShort;
    this.inputFormToEmailShortModern = inputFormToEmailShortModern;
    this.inputLayoutFormToEmailShort = inputLayoutFormToEmailShort;
    this.textFormToEmailRequired = textFormToEmailRequired;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputShortBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; with attachToParent true it must be non-null,
    // because addView is called on it below.
    View root = inflater.inflate(R.layout.item_form_to_email_input_short, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputShortBinding bind(@NonNull View rootView) {
    // Records the id of each lookup in turn, so the error path can name the view that broke the
    // block.
    int id;
    missingId: {
      id = R.id.input_form_to_email_short;
      EditText inputFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailShort == null) {
        break missingId;
      }

      id = R.id.input_form_to_email_short_modern;
      TextInputEditText inputFormToEmailShortModern = ViewBindings.findChildViewById(rootView, id);
      if (inputFormToEmailShortModern == null) {
        break missingId;
      }

      // The wrapper layout is checked after its edit text, so if both are absent the edit text's
      // id is reported.
      id = R.id.input_layout_form_to_email_short;
      TextInputLayout inputLayoutFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutFormToEmailShort == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_required;
      TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailRequired == null) {
        break missingId;
      }

      // The root cast comes last, so a root of the wrong type throws ClassCastException only after
      // all four views were found.
      return new ItemFormToEmailInputShortBinding((LinearLayout) rootView, inputFormToEmailShort,
          inputFormToEmailShortModern, inputLayoutFormToEmailShort, textFormToEmailRequired);
    }
    // Example: if the required label is missing, id is R.id.text_form_to_email_required and the
    // message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
