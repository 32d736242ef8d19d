/*
 * Binds one item_category layout: a LinearLayout root with an icon ImageView and two TextViews,
 * the name held as nomeCanal and a count label. inflate produces the view and passes it to bind,
 * which resolves the children and wraps them with the root in an immutable binding. A required
 * child not found beneath the root makes bind throw, naming that child.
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

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCategoryTabIcon;

  @NonNull
  public final TextView nomeCanal;

  /**
   * Same object as rootView; bind casts the root into it, so it never differs from getRoot.
   */
  @NonNull
  public final LinearLayout rootCategory;

  @NonNull
  public final TextView tvCategoryCountLabel;

  private ItemCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivCategoryTabIcon, @NonNull TextView nomeCanal,
      @NonNull LinearLayout rootCategory, @NonNull TextView tvCategoryCountLabel) {
    this.rootView = rootView;
    this.ivCategoryTabIcon = ivCategoryTabIcon;
    this.nomeCanal = nomeCanal;
    this.rootCategory = rootCategory;
    this.tvCategoryCountLabel = tvCategoryCountLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is created unattached so that attaching stays under the caller's control via
    // attachToParent, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.iv_category_tab_icon;
      ImageView ivCategoryTabIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCategoryTabIcon == null) {
        break missingId;
      }

      id = R.id.nomeCanal;
      TextView nomeCanal = ViewBindings.findChildViewById(rootView, id);
      if (nomeCanal == null) {
        break missingId;
      }

      // Sits between two lookups but assigns no id, so if tv_category_count_label is missing next,
      // id then names that label.
      LinearLayout rootCategory = (LinearLayout) rootView;

      id = R.id.tv_category_count_label;
      // Checked last: with icon and name found and this one absent, bind breaks out holding
      // R.id.tv_category_count_label.
      TextView tvCategoryCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryCountLabel == null) {
        break missingId;
      }

      return new ItemCategoryBinding((LinearLayout) rootView, ivCategoryTabIcon, nomeCanal,
          rootCategory, tvCategoryCountLabel);
    }
    // The message names the first missing view only; later ids are never checked once one fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
