/*
 * Binds the mobile account-selection layout to typed fields. It works like the account-selection
 * binding, with one difference: the background image is looked up but not required, so its field
 * may be null. Three children are required: the add button, the profile grid and the MAC address
 * text. A missing required child ends bind with a NullPointerException naming that view.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ActivityAccountSelectionMobileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnAddAccount;

  @NonNull
  public final GridLayout gridProfiles;

  /**
   * This field can be null when the layout has no background image, so callers must check it
   * before use.
   */
  @Nullable
  public final ImageView ivAccountSelectionBackground;

  @NonNull
  public final TextView tvMacAddress;

  private ActivityAccountSelectionMobileBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnAddAccount, @NonNull GridLayout gridProfiles,
      @Nullable ImageView ivAccountSelectionBackground, @NonNull TextView tvMacAddress) {
    this.rootView = rootView;
    this.btnAddAccount = btnAddAccount;
    this.gridProfiles = gridProfiles;
    this.ivAccountSelectionBackground = ivAccountSelectionBackground;
    this.tvMacAddress = tvMacAddress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountSelectionMobileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountSelectionMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view afterwards gives the same result.
    // With attach requested, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.activity_account_selection_mobile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSelectionMobileBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the latest required lookup, so a break reports the right view. The optional
    // background lookup leaves id unchanged, so a missing background is never reported.
    missingId: {
      id = R.id.btn_add_account;
      AppCompatButton btnAddAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAccount == null) {
        break missingId;
      }

      id = R.id.grid_profiles;
      GridLayout gridProfiles = ViewBindings.findChildViewById(rootView, id);
      if (gridProfiles == null) {
        break missingId;
      }

      // The background image is optional in this layout.
      ImageView ivAccountSelectionBackground = ViewBindings.findChildViewById(rootView,
          R.id.iv_account_selection_background);

      // If this lookup fails, id now holds tv_mac_address, and that is the name reported.
      id = R.id.tv_mac_address;
      TextView tvMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvMacAddress == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ActivityAccountSelectionMobileBinding((FrameLayout) rootView, btnAddAccount,
          gridProfiles, ivAccountSelectionBackground, tvMacAddress);
    }
    // The missing view's numeric id is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
