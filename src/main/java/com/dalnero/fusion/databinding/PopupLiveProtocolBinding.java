/*
 * Binds the popup_live_protocol layout: a ConstraintLayout root with a MaterialCardView container,
 * title, subtitle and error TextViews, and a RadioGroup. It also holds the RadioButtons
 * rbLiveProtocolAuto, rbLiveProtocolHls and rbLiveProtocolTs, an actions LinearLayout, and cancel
 * and save AppCompatButtons. Both inflate overloads build the tree and feed its root to bind. bind
 * checks eleven children in a fixed order and builds the holder only when all are found. The first
 * absent child stops the checks and raises a NullPointerException naming it.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

public final class PopupLiveProtocolBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCancel;

  @NonNull
  public final AppCompatButton btnSave;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final MaterialCardView popupContainer;

  @NonNull
  public final RadioButton rbLiveProtocolAuto;

  @NonNull
  public final RadioButton rbLiveProtocolHls;

  @NonNull
  public final RadioButton rbLiveProtocolTs;

  /**
   * Found by its own ID like the other views; bind does not check that the three RadioButtons are
   * children of this group.
   */
  @NonNull
  public final RadioGroup rgLiveProtocol;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private PopupLiveProtocolBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnSave,
      @NonNull LinearLayout llActions, @NonNull MaterialCardView popupContainer,
      @NonNull RadioButton rbLiveProtocolAuto, @NonNull RadioButton rbLiveProtocolHls,
      @NonNull RadioButton rbLiveProtocolTs, @NonNull RadioGroup rgLiveProtocol,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    // The constructor only assigns; all null checks happen in bind before it is called.
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.llActions = llActions;
    this.popupContainer = popupContainer;
    this.rbLiveProtocolAuto = rbLiveProtocolAuto;
    this.rbLiveProtocolHls = rbLiveProtocolHls;
    this.rbLiveProtocolTs = rbLiveProtocolTs;
    this.rgLiveProtocol = rgLiveProtocol;
    this.tvErrorMessage = tvErrorMessage;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLiveProtocolBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller adds getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLiveProtocolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when a parent is passed, it only provides layout params.
    View root = inflater.inflate(R.layout.popup_live_protocol, parent, false);
    if (attachToParent) {
      // Throws NullPointerException here if attachToParent is true with a null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLiveProtocolBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Eleven lookups run in the order below, each searching under the root through
    // ViewBindings.findChildViewById. id always holds the ID of the most recent lookup, which is
    // what the error reports.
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

      id = R.id.rb_live_protocol_auto;
      RadioButton rbLiveProtocolAuto = ViewBindings.findChildViewById(rootView, id);
      if (rbLiveProtocolAuto == null) {
        break missingId;
      }

      // If this is the only missing view, btnCancel through rbLiveProtocolAuto have all been found
      // and the exception names rb_live_protocol_hls.
      id = R.id.rb_live_protocol_hls;
      RadioButton rbLiveProtocolHls = ViewBindings.findChildViewById(rootView, id);
      if (rbLiveProtocolHls == null) {
        break missingId;
      }

      id = R.id.rb_live_protocol_ts;
      RadioButton rbLiveProtocolTs = ViewBindings.findChildViewById(rootView, id);
      if (rbLiveProtocolTs == null) {
        break missingId;
      }

      id = R.id.rg_live_protocol;
      RadioGroup rgLiveProtocol = ViewBindings.findChildViewById(rootView, id);
      if (rgLiveProtocol == null) {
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

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all eleven lookups succeed; any other root
      // type throws ClassCastException.
      return new PopupLiveProtocolBinding((ConstraintLayout) rootView, btnCancel, btnSave,
          llActions, popupContainer, rbLiveProtocolAuto, rbLiveProtocolHls, rbLiveProtocolTs,
          rgLiveProtocol, tvErrorMessage, tvSubtitle, tvTitle);
    }
    // Runs only after a break, with id holding the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
