/*
 * Binds the R.layout.dialog_forced_update layout: a ConstraintLayout root with a MaterialCardView,
 * a LinearLayout, two AppCompatButtons for exit and update, and title, message and status text
 * views. inflate creates the tree and passes its root to bind. bind resolves the seven children by
 * id in a fixed order and stops at the first one missing, throwing with its resource name. On
 * success it hands all references to the private constructor, and they stay fixed after that.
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

public final class DialogForcedUpdateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * bind requires the view with this id to be an AppCompatButton or a subclass; any other type
   * fails with ClassCastException.
   */
  @NonNull
  public final AppCompatButton btnForcedUpdateExit;

  @NonNull
  public final AppCompatButton btnForcedUpdateNow;

  @NonNull
  public final LinearLayout llForcedUpdateActions;

  /**
   * Same id as the channel popup's container, but bound here as a MaterialCardView.
   */
  @NonNull
  public final MaterialCardView popupContainer;

  @NonNull
  public final TextView tvForcedUpdateMessage;

  @NonNull
  public final TextView tvForcedUpdateStatus;

  @NonNull
  public final TextView tvForcedUpdateTitle;

  private DialogForcedUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnForcedUpdateExit, @NonNull AppCompatButton btnForcedUpdateNow,
      @NonNull LinearLayout llForcedUpdateActions, @NonNull MaterialCardView popupContainer,
      @NonNull TextView tvForcedUpdateMessage, @NonNull TextView tvForcedUpdateStatus,
      @NonNull TextView tvForcedUpdateTitle) {
    this.rootView = rootView;
    this.btnForcedUpdateExit = btnForcedUpdateExit;
    this.btnForcedUpdateNow = btnForcedUpdateNow;
    this.llForcedUpdateActions = llForcedUpdateActions;
    this.popupContainer = popupContainer;
    this.tvForcedUpdateMessage = tvForcedUpdateMessage;
    this.tvForcedUpdateStatus = tvForcedUpdateStatus;
    this.tvForcedUpdateTitle = tvForcedUpdateTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogForcedUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogForcedUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params. Attaching happens below when requested, so a null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_forced_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogForcedUpdateBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // The buttons are searched first, then the LinearLayout, the container and the texts,
      // following alphabetical id order.
      id = R.id.btn_forced_update_exit;
      AppCompatButton btnForcedUpdateExit = ViewBindings.findChildViewById(rootView, id);
      if (btnForcedUpdateExit == null) {
        break missingId;
      }

      id = R.id.btn_forced_update_now;
      AppCompatButton btnForcedUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (btnForcedUpdateNow == null) {
        break missingId;
      }

      id = R.id.ll_forced_update_actions;
      LinearLayout llForcedUpdateActions = ViewBindings.findChildViewById(rootView, id);
      if (llForcedUpdateActions == null) {
        break missingId;
      }

      // popup_container is shared by name with the channel selection layout, but this lookup
      // searches only this tree, so the other layout's view is never matched.
      id = R.id.popup_container;
      MaterialCardView popupContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupContainer == null) {
        break missingId;
      }

      id = R.id.tv_forced_update_message;
      TextView tvForcedUpdateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvForcedUpdateMessage == null) {
        break missingId;
      }

      id = R.id.tv_forced_update_status;
      TextView tvForcedUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvForcedUpdateStatus == null) {
        break missingId;
      }

      id = R.id.tv_forced_update_title;
      TextView tvForcedUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvForcedUpdateTitle == null) {
        break missingId;
      }

      // All seven lookups passed. The root is cast to ConstraintLayout, which throws
      // ClassCastException for any other root type.
      return new DialogForcedUpdateBinding((ConstraintLayout) rootView, btnForcedUpdateExit,
          btnForcedUpdateNow, llForcedUpdateActions, popupContainer, tvForcedUpdateMessage,
          tvForcedUpdateStatus, tvForcedUpdateTitle);
    }
    // Example: with ll_forced_update_actions missing, both buttons are found, id is
    // R.id.ll_forced_update_actions at the break, and the message names that id while the
    // remaining four lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
