/*
 * Holds typed references into the lateral parental-control layout, whose root is a
 * MaterialCardView: three password fields, save and cancel buttons, an error text and a subtitle.
 * Unlike the other popups it keeps no separate container fields, because the card is the root that
 * getRoot returns. inflate builds the tree from R.layout.popup_parental_control_lateral and hands
 * its root to bind. bind checks seven children by ID and throws on the first one absent.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

public final class PopupParentalControlLateralBinding implements ViewBinding {
  /**
   * bind casts the root to MaterialCardView only after all lookups succeed, so a wrong root type
   * surfaces as ClassCastException at that last step.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnSave;

  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etCurrentPassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvSubtitle;

  /**
   * Private, so the only way to get an instance is through bind, after every argument has been
   * checked for null.
   */
  private PopupParentalControlLateralBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnSave,
      @NonNull EditText etConfirmPassword, @NonNull EditText etCurrentPassword,
      @NonNull EditText etNewPassword, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.etConfirmPassword = etConfirmPassword;
    this.etCurrentPassword = etCurrentPassword;
    this.etNewPassword = etNewPassword;
    this.tvErrorMessage = tvErrorMessage;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupParentalControlLateralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupParentalControlLateralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The popup root, not the parent, must come back from the inflater, so attachToRoot stays
    // false and attaching, if requested, happens afterwards with addView.
    View root = inflater.inflate(R.layout.popup_parental_control_lateral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupParentalControlLateralBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each lookup stores its ID in id first, so breaking on a null result leaves id
    // naming the view that was not found. The first missing view in this order is the one
    // reported.
    missingId: {
      id = R.id.btn_cancel;
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_save;
      AppCompatButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_confirm_password;
      EditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.et_current_password;
      EditText etCurrentPassword = ViewBindings.findChildViewById(rootView, id);
      if (etCurrentPassword == null) {
        break missingId;
      }

      id = R.id.et_new_password;
      EditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      return new PopupParentalControlLateralBinding((MaterialCardView) rootView, btnCancel, btnSave,
          etConfirmPassword, etCurrentPassword, etNewPassword, tvErrorMessage, tvSubtitle);
    }
    // getResourceName yields a name such as package:id/et_new_password, which makes the failure
    // point at the absent view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
