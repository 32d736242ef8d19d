/*
 * Binds the account-selection layout to typed fields. inflate creates the view tree, and bind then
 * looks up four child views by id. If any child is missing, bind throws NullPointerException with
 * the resource name of that id. getRoot returns the top-level FrameLayout that bind was given.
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

public final class ActivityAccountSelectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnAddAccount;

  @NonNull
  public final GridLayout gridProfiles;

  @NonNull
  public final ImageView ivAccountSelectionBackground;

  @NonNull
  public final TextView tvMacAddress;

  private ActivityAccountSelectionBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnAddAccount, @NonNull GridLayout gridProfiles,
      @NonNull ImageView ivAccountSelectionBackground, @NonNull TextView tvMacAddress) {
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
  public static ActivityAccountSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, and it is added by hand only when asked. With
    // attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_account_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSelectionBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup, id is set to the view being sought. After a break it still names the
    // missing view. For example, if grid_profiles is absent, the exception names grid_profiles
    // rather than btn_add_account.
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

      id = R.id.iv_account_selection_background;
      ImageView ivAccountSelectionBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivAccountSelectionBackground == null) {
        break missingId;
      }

      id = R.id.tv_mac_address;
      TextView tvMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvMacAddress == null) {
        break missingId;
      }

      // rootView must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivityAccountSelectionBinding((FrameLayout) rootView, btnAddAccount, gridProfiles,
          ivAccountSelectionBackground, tvMacAddress);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
