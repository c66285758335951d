/*
 * Binds a yes/no row: two MaterialRadioButtons and their RadioGroup under a root that is a
 * LinearLayout. The inflate method passes the new view to bind, which looks up the no button, then
 * the yes button, then the group, and throws, naming the first one missing. The root is kept for
 * getRoot.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.quavaren.wallaby.R;

public final class ItemFormToEmailInputYesNoBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final MaterialRadioButton radioFormToEmailItemNo;

  @NonNull
  public final MaterialRadioButton radioFormToEmailItemYes;

  /**
   * Found by its own id, not as the buttons' parent; bind does not check that the buttons sit
   * inside it.
   */
  @NonNull
  public final RadioGroup radioGroupFormToEmailItem;

  public ItemFormToEmailInputYesNoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialRadioButton radioFormToEmailItemNo,
      @NonNull MaterialRadioButton radioFormToEmailItemYes,
      @NonNull RadioGroup radioGroupFormToEmailItem) {
    this.rootView = rootView;
    this.radioFormToEmailItemNo = radioFormToEmailItemNo;
    this.radioFormToEmailItemYes = radioFormToEmailItemYes;
    this.radioGroupFormToEmailItem = radioGroupFormToEmailItem;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputYesNoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below if asked, and then the
    // parent must be non-null.
    View root = inflater.inflate(R.layout.item_form_to_email_input_yes_no, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputYesNoBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, which the error path turns into a resource name.
    int id;
    missingId: {
      // The buttons are looked up before the group, so if a button and the group are both absent,
      // the button's id is reported.
      id = R.id.radio_form_to_email_item_no;
      MaterialRadioButton radioFormToEmailItemNo = ViewBindings.findChildViewById(rootView, id);
      if (radioFormToEmailItemNo == null) {
        break missingId;
      }

      id = R.id.radio_form_to_email_item_yes;
      MaterialRadioButton radioFormToEmailItemYes = ViewBindings.findChildViewById(rootView, id);
      if (radioFormToEmailItemYes == null) {
        break missingId;
      }

      id = R.id.radio_group_form_to_email_item;
      RadioGroup radioGroupFormToEmailItem = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupFormToEmailItem == null) {
        break missingId;
      }

      // The root is cast after all three lookups, so a root that is not a LinearLayout fails last.
      return new ItemFormToEmailInputYesNoBinding((LinearLayout) rootView, radioFormToEmailItemNo,
          radioFormToEmailItemYes, radioGroupFormToEmailItem);
    }
    // Example: if only the group is absent, id is R.id.radio_group_form_to_email_item and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
