/*
 * Binds the popup_clear_cache layout, giving typed access to its ConstraintLayout root and its
 * MaterialCardView container. It also exposes the title, body and error TextViews, an actions
 * LinearLayout, and two AppCompatButtons for cancel and confirm. Callers either inflate a fresh
 * tree through an inflate overload or wrap an existing one with bind. Both paths end in bind,
 * which checks seven children in a fixed order. The first one not found ends the search and raises
 * a NullPointerException carrying its resource name, so a holder is built only when every view is
 * present.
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

public final class PopupClearCacheBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every view field here, final and non-null once bind returns.
   */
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

  private PopupClearCacheBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnConfirm,
      @NonNull LinearLayout llActions, @NonNull MaterialCardView popupContainer,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvPopupBody,
      @NonNull TextView tvPopupTitle) {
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
  public static PopupClearCacheBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupClearCacheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the call returns the layout root; attachment, if requested, follows.
    View root = inflater.inflate(R.layout.popup_clear_cache, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupClearCacheBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Order matters only for the error. With tv_error_message and tv_popup_title both absent, the
    // block is left at tv_error_message first, and that name is reported.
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

      // The root is cast only after all seven lookups succeed; a non-ConstraintLayout root throws
      // ClassCastException here.
      return new PopupClearCacheBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          llActions, popupContainer, tvErrorMessage, tvPopupBody, tvPopupTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
