/*
 * Holds typed references into the update-version popup: cancel and update buttons, their action
 * row, the card container, and title, body and error text views. The inflate overloads create the
 * tree from R.layout.popup_update_version and pass the root to bind. bind resolves each view by ID
 * in a fixed order and builds the binding only if all seven are present; otherwise it throws
 * naming the first missing one.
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

public final class PopupUpdateVersionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnUpdate;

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

  private PopupUpdateVersionBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnUpdate,
      @NonNull LinearLayout llActions, @NonNull MaterialCardView popupContainer,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvPopupBody,
      @NonNull TextView tvPopupTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnUpdate = btnUpdate;
    this.llActions = llActions;
    this.popupContainer = popupContainer;
    this.tvErrorMessage = tvErrorMessage;
    this.tvPopupBody = tvPopupBody;
    this.tvPopupTitle = tvPopupTitle;
  }

  /**
   * Returns the root that was passed to bind; repeated calls return the same instance.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupUpdateVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller places getRoot() in a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupUpdateVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the popup root, which bind requires. A non-null
    // parent still supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.popup_update_version, parent, false);
    // parent must be non-null when attachToParent is true; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupUpdateVersionBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the exception, so the return is reached only
    // with all seven views present.
    missingId: {
      id = R.id.btn_cancel;
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_update;
      AppCompatButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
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

      return new PopupUpdateVersionBinding((ConstraintLayout) rootView, btnCancel, btnUpdate,
          llActions, popupContainer, tvErrorMessage, tvPopupBody, tvPopupTitle);
    }
    // Builds a message such as "Missing required view with ID: package:id/tv_popup_title" from the
    // ID held when the lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
