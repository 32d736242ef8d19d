/*
 * Binds the R.layout.dialog_exit_confirmation layout, exposing a FrameLayout container, title and
 * message text views, and two TextViews named as cancel and confirm controls. The inflate
 * overloads produce the view tree and feed its root to bind. bind resolves the five children by id
 * in order and returns a holder of final references, or throws naming the first id it could not
 * find.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class DialogExitConfirmationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as TextView, so a Button or any other TextView subclass in the layout satisfies the
   * lookup in bind.
   */
  @NonNull
  public final TextView btnExitCancel;

  @NonNull
  public final TextView btnExitConfirm;

  @NonNull
  public final FrameLayout exitPopupContainer;

  @NonNull
  public final TextView tvExitMessage;

  @NonNull
  public final TextView tvExitTitle;

  /**
   * Only stores references; bind supplies all six, the root included.
   */
  private DialogExitConfirmationBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnExitCancel, @NonNull TextView btnExitConfirm,
      @NonNull FrameLayout exitPopupContainer, @NonNull TextView tvExitMessage,
      @NonNull TextView tvExitTitle) {
    this.rootView = rootView;
    this.btnExitCancel = btnExitCancel;
    this.btnExitConfirm = btnExitConfirm;
    this.exitPopupContainer = exitPopupContainer;
    this.tvExitMessage = tvExitMessage;
    this.tvExitTitle = tvExitTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExitConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExitConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view the layout's root. The addView below
    // then attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_exit_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExitConfirmationBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Order matters only for reporting. If both buttons are missing, btn_exit_cancel is searched
      // first and is the one named.
      id = R.id.btn_exit_cancel;
      TextView btnExitCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnExitCancel == null) {
        break missingId;
      }

      id = R.id.btn_exit_confirm;
      TextView btnExitConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnExitConfirm == null) {
        break missingId;
      }

      id = R.id.exit_popup_container;
      FrameLayout exitPopupContainer = ViewBindings.findChildViewById(rootView, id);
      if (exitPopupContainer == null) {
        break missingId;
      }

      id = R.id.tv_exit_message;
      TextView tvExitMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvExitMessage == null) {
        break missingId;
      }

      id = R.id.tv_exit_title;
      TextView tvExitTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExitTitle == null) {
        break missingId;
      }

      return new DialogExitConfirmationBinding((ConstraintLayout) rootView, btnExitCancel,
          btnExitConfirm, exitPopupContainer, tvExitMessage, tvExitTitle);
    }
    // Example: a tree lacking only tv_exit_title passes four lookups, breaks on the fifth with id
    // R.id.tv_exit_title, and that resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
