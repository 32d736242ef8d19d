/*
 * Holds typed references into the parental-control popup: three password fields, save and cancel
 * buttons, nested containers, a scroll view and four text views. inflate builds the tree from
 * R.layout.popup_parental_control and forwards its root to bind. bind resolves each child by ID,
 * throws on the first one absent, and otherwise passes all of them to the private constructor.
 * cardParentalControl is not looked up at all; it is the root itself, so it and getRoot() return
 * the same object.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

public final class PopupParentalControlBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnSave;

  /**
   * Same object as rootView, assigned in bind from the root rather than found by search, so
   * changes made through either reference apply to the whole popup.
   */
  @NonNull
  public final ConstraintLayout cardParentalControl;

  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etCurrentPassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final LinearLayout llParentalActions;

  /**
   * Typed as ConstraintLayout. bind assigns the generic lookup result to this type, so a view with
   * this ID of any other class fails with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout llParentalContent;

  @NonNull
  public final LinearLayout llParentalForm;

  @NonNull
  public final MaterialCardView popupContainer;

  @NonNull
  public final ScrollView svParentalForm;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvParentalHint;

  @NonNull
  public final TextView tvParentalTitle;

  @NonNull
  public final TextView tvSubtitle;

  private PopupParentalControlBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnSave,
      @NonNull ConstraintLayout cardParentalControl, @NonNull EditText etConfirmPassword,
      @NonNull EditText etCurrentPassword, @NonNull EditText etNewPassword,
      @NonNull LinearLayout llParentalActions, @NonNull ConstraintLayout llParentalContent,
      @NonNull LinearLayout llParentalForm, @NonNull MaterialCardView popupContainer,
      @NonNull ScrollView svParentalForm, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvParentalHint, @NonNull TextView tvParentalTitle,
      @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.cardParentalControl = cardParentalControl;
    this.etConfirmPassword = etConfirmPassword;
    this.etCurrentPassword = etCurrentPassword;
    this.etNewPassword = etNewPassword;
    this.llParentalActions = llParentalActions;
    this.llParentalContent = llParentalContent;
    this.llParentalForm = llParentalForm;
    this.popupContainer = popupContainer;
    this.svParentalForm = svParentalForm;
    this.tvErrorMessage = tvErrorMessage;
    this.tvParentalHint = tvParentalHint;
    this.tvParentalTitle = tvParentalTitle;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupParentalControlBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned unattached and gets no layout parameters from a
    // container; the caller must add getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupParentalControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the popup root. The parent, when
    // given, is used only to build the root's layout parameters.
    View root = inflater.inflate(R.layout.popup_parental_control, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException at addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupParentalControlBinding bind(@NonNull View rootView) {
    // Always holds the ID of the lookup in progress, so a break leaves it naming the view that was
    // missing.
    int id;
    // Each null lookup breaks to the exception after the block. Only a complete set of all
    // thirteen searched views reaches the constructor.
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

      // ViewBindings.findChildViewById searches only beneath the root's children and never matches
      // the root itself, so this field takes rootView directly. Because this cast runs before the
      // later lookups, a root that is not a ConstraintLayout throws ClassCastException before any
      // missing later view could be reported.
      ConstraintLayout cardParentalControl = (ConstraintLayout) rootView;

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

      id = R.id.ll_parental_actions;
      LinearLayout llParentalActions = ViewBindings.findChildViewById(rootView, id);
      if (llParentalActions == null) {
        break missingId;
      }

      id = R.id.ll_parental_content;
      ConstraintLayout llParentalContent = ViewBindings.findChildViewById(rootView, id);
      if (llParentalContent == null) {
        break missingId;
      }

      id = R.id.ll_parental_form;
      LinearLayout llParentalForm = ViewBindings.findChildViewById(rootView, id);
      if (llParentalForm == null) {
        break missingId;
      }

      id = R.id.popup_container;
      MaterialCardView popupContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupContainer == null) {
        break missingId;
      }

      id = R.id.sv_parental_form;
      ScrollView svParentalForm = ViewBindings.findChildViewById(rootView, id);
      if (svParentalForm == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_parental_hint;
      TextView tvParentalHint = ViewBindings.findChildViewById(rootView, id);
      if (tvParentalHint == null) {
        break missingId;
      }

      id = R.id.tv_parental_title;
      TextView tvParentalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvParentalTitle == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // Reached only after every lookup returned non-null; rootView is cast again so getRoot() can
      // return the typed root.
      return new PopupParentalControlBinding((ConstraintLayout) rootView, btnCancel, btnSave,
          cardParentalControl, etConfirmPassword, etCurrentPassword, etNewPassword,
          llParentalActions, llParentalContent, llParentalForm, popupContainer, svParentalForm,
          tvErrorMessage, tvParentalHint, tvParentalTitle, tvSubtitle);
    }
    // The resulting message reads like "Missing required view with ID: package:id/tv_subtitle"
    // when the subtitle view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
