/*
 * Gives typed access to the item_profile_account layout, a LinearLayout holding an avatar image
 * and a name text. inflate builds the layout and passes its root to bind, which checks that both
 * children exist before the private constructor runs, so every field of a returned binding is
 * non-null.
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

public final class ItemProfileAccountBinding implements ViewBinding {
  /**
   * The LinearLayout root, reachable only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageProfileAvatar;

  @NonNull
  public final TextView textProfileName;

  private ItemProfileAccountBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageProfileAvatar, @NonNull TextView textProfileName) {
    this.rootView = rootView;
    this.imageProfileAvatar = imageProfileAvatar;
    this.textProfileName = textProfileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is detached and the root's layout_ attributes are not applied as
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_profile_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileAccountBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // If both views are absent, image_profile_avatar is reported because it is checked first.
      id = R.id.image_profile_avatar;
      ImageView imageProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageProfileAvatar == null) {
        break missingId;
      }

      id = R.id.text_profile_name;
      TextView textProfileName = ViewBindings.findChildViewById(rootView, id);
      if (textProfileName == null) {
        break missingId;
      }

      // Because the root is cast only here, a root of another type surfaces as ClassCastException
      // after both lookups succeed.
      return new ItemProfileAccountBinding((LinearLayout) rootView, imageProfileAvatar,
          textProfileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
