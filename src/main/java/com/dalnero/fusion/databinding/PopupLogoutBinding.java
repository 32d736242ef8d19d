/*
 * Holds typed references into the logout popup's view tree: two buttons, their action row, the
 * card container, and title, body and error text views. Both inflate overloads build the tree from
 * R.layout.popup_logout and pass its root to bind. bind finds each required child by ID and hands
 * the full set to the private constructor, so a binding exists only when every view was found. The
 * references are final, so a binding stays tied to the tree it was built from.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

public final class PopupLogoutBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind casts the incoming root to ConstraintLayout at its final
   * step, so a tree with another root type fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnConfirm;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final MaterialCardView popupContainer;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvPopupBody;

  @NonNull
  public final TextView tvPopupTitle;

  private PopupLogoutBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton btnCancel,
      @NonNull AppCompatButton btnConfirm, @NonNull LinearLayout llActions,
      @NonNull MaterialCardView popupContainer, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvPopupBody, @NonNull TextView tvPopupTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.llActions = llActions;
    this.popupContainer = popupContainer;
    this.tvErrorMessage = tvErrorMessage;
    this.tvPopupBody = tvPopupBody;
    this.tvPopupTitle = tvPopupTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, because LayoutInflater would otherwise return the parent
    // instead of the popup root that bind needs. The parent is still passed so the root gets
    // layout parameters of the parent's type. Attaching is done by addView below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.popup_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLogoutBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after a failed lookup breaks out it still holds the ID of
    // the missing view.
    int id;
    // Labeled block: any null lookup jumps past the return to the exception below. Lookups run top
    // to bottom, so when several views are missing, only the first in this order is reported.
    missingId: {
      id = R.id.btn_cancel;
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      AppCompatButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.ll_actions;
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.popup_container;
      MaterialCardView popupContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupContainer == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_popup_body;
      TextView tvPopupBody = ViewBindings.findChildViewById(rootView, id);
      if (tvPopupBody == null) {
        break missingId;
      }

      id = R.id.tv_popup_title;
      TextView tvPopupTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPopupTitle == null) {
        break missingId;
      }

      return new PopupLogoutBinding((ConstraintLayout) rootView, btnCancel, btnConfirm, llActions,
          popupContainer, tvErrorMessage, tvPopupBody, tvPopupTitle);
    }
    // getResourceName turns the integer ID into a readable name of the form package:id/btn_cancel,
    // so the message names the absent view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
