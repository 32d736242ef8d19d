/*
 * Binds the R.layout.dialog_error_custom layout: a ConstraintLayout root with a MaterialCardView
 * container, an icon, and title and message text views. Inflating and binding directly both end in
 * bind. bind finds the four children by id in a fixed order and either builds the holder or
 * throws, naming the first missing id.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

/**
 * Only bind creates instances, through the private constructor. getRoot returns the
 * ConstraintLayout that was inflated or passed to bind.
 */
public final class DialogErrorCustomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView errorPopupContainer;

  @NonNull
  public final ImageView ivErrorIcon;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvErrorTitle;

  private DialogErrorCustomBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView errorPopupContainer, @NonNull ImageView ivErrorIcon,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvErrorTitle) {
    this.rootView = rootView;
    this.errorPopupContainer = errorPopupContainer;
    this.ivErrorIcon = ivErrorIcon;
    this.tvErrorMessage = tvErrorMessage;
    this.tvErrorTitle = tvErrorTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogErrorCustomBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so no parent layout params are generated for
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogErrorCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_error_custom, parent, false);
    // Done here, not by the inflater, so the inflate call always returns the layout's root. A null
    // parent with attachToParent true fails at this call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogErrorCustomBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Example: with error_popup_container present but iv_error_icon missing, the second lookup
      // breaks with id set to R.id.iv_error_icon, and tv_error_message and tv_error_title are
      // never searched.
      id = R.id.error_popup_container;
      MaterialCardView errorPopupContainer = ViewBindings.findChildViewById(rootView, id);
      if (errorPopupContainer == null) {
        break missingId;
      }

      id = R.id.iv_error_icon;
      ImageView ivErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivErrorIcon == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_error_title;
      TextView tvErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorTitle == null) {
        break missingId;
      }

      // The cast succeeds only when the root of the tree is a ConstraintLayout; otherwise it
      // throws ClassCastException.
      return new DialogErrorCustomBinding((ConstraintLayout) rootView, errorPopupContainer,
          ivErrorIcon, tvErrorMessage, tvErrorTitle);
    }
    // getResourceName turns the int id into a readable package:id/name string for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
