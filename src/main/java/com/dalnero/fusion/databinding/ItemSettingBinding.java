/*
 * Binds the item_setting layout, exposing its icon ImageView and its name TextView, with its
 * LinearLayout root held under two fields. inflate creates the views and passes the root to bind.
 * bind looks up the icon, then the name. On the first absent child it throws a
 * NullPointerException naming that ID; otherwise it returns a holder whose fields never change.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivSettingIcon;

  /**
   * Refers to the same LinearLayout as rootView.
   */
  @NonNull
  public final LinearLayout rootSettingItem;

  @NonNull
  public final TextView tvSettingName;

  private ItemSettingBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivSettingIcon,
      @NonNull LinearLayout rootSettingItem, @NonNull TextView tvSettingName) {
    this.rootView = rootView;
    this.ivSettingIcon = ivSettingIcon;
    this.rootSettingItem = rootSettingItem;
    this.tvSettingName = tvSettingName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when a parent is given, so the returned view is the layout root that
    // bind expects.
    View root = inflater.inflate(R.layout.item_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If both children are missing, the icon's ID is the one reported, since it is checked first.
    missingId: {
      id = R.id.iv_setting_icon;
      ImageView ivSettingIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSettingIcon == null) {
        break missingId;
      }

      // Not searched for: the root is used directly, cast to LinearLayout.
      LinearLayout rootSettingItem = (LinearLayout) rootView;

      id = R.id.tv_setting_name;
      TextView tvSettingName = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingName == null) {
        break missingId;
      }

      return new ItemSettingBinding((LinearLayout) rootView, ivSettingIcon, rootSettingItem,
          tvSettingName);
    }
    // id here holds the ID of the failed lookup, which was set just before that lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
