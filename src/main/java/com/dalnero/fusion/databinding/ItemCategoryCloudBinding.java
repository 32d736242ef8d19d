/*
 * Binds one item_category_cloud layout: a FrameLayout root holding a background ImageView, a
 * LinearLayout, name and count TextViews, and two plain Views for focused and selected lines. Both
 * inflate overloads inflate the layout and end in bind, which resolves the six children in a fixed
 * order and builds an immutable binding only when every one is found. The first absent child stops
 * the lookups and bind throws NullPointerException naming it.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemCategoryCloudBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCloudBg;

  @NonNull
  public final LinearLayout llCentreItem;

  @NonNull
  public final TextView nomeCanal;

  @NonNull
  public final FrameLayout rootCategoryCloud;

  @NonNull
  public final TextView tvCategoryCountLabel;

  /**
   * A plain View rather than a widget, so callers get only the base View API on it.
   */
  @NonNull
  public final View vFocusedLine;

  @NonNull
  public final View vSelectedLine;

  private ItemCategoryCloudBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivCloudBg,
      @NonNull LinearLayout llCentreItem, @NonNull TextView nomeCanal,
      @NonNull FrameLayout rootCategoryCloud, @NonNull TextView tvCategoryCountLabel,
      @NonNull View vFocusedLine, @NonNull View vSelectedLine) {
    this.rootView = rootView;
    this.ivCloudBg = ivCloudBg;
    this.llCentreItem = llCentreItem;
    this.nomeCanal = nomeCanal;
    this.rootCategoryCloud = rootCategoryCloud;
    this.tvCategoryCountLabel = tvCategoryCountLabel;
    this.vFocusedLine = vFocusedLine;
    this.vSelectedLine = vSelectedLine;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryCloudBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryCloudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater only uses parent for layout params; parent must be
    // non-null when attachToParent is true, or addView below throws.
    View root = inflater.inflate(R.layout.item_category_cloud, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryCloudBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // Six lookups run in order: iv_cloud_bg, llCentreItem, nomeCanal, tv_category_count_label,
    // v_focused_line, v_selected_line; only one id is ever reported.
    missingId: {
      id = R.id.iv_cloud_bg;
      ImageView ivCloudBg = ViewBindings.findChildViewById(rootView, id);
      if (ivCloudBg == null) {
        break missingId;
      }

      id = R.id.llCentreItem;
      // The declared type decides the result type; a view with this id that is not a LinearLayout
      // ends in ClassCastException, not the missing-view path.
      LinearLayout llCentreItem = ViewBindings.findChildViewById(rootView, id);
      if (llCentreItem == null) {
        break missingId;
      }

      id = R.id.nomeCanal;
      TextView nomeCanal = ViewBindings.findChildViewById(rootView, id);
      if (nomeCanal == null) {
        break missingId;
      }

      // A cast, not a lookup; it leaves id at R.id.nomeCanal, which is overwritten before the next
      // break can happen.
      FrameLayout rootCategoryCloud = (FrameLayout) rootView;

      id = R.id.tv_category_count_label;
      TextView tvCategoryCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryCountLabel == null) {
        break missingId;
      }

      id = R.id.v_focused_line;
      View vFocusedLine = ViewBindings.findChildViewById(rootView, id);
      if (vFocusedLine == null) {
        break missingId;
      }

      id = R.id.v_selected_line;
      // Last check: if only this view is absent, bind breaks out with id at R.id.v_selected_line
      // after the other five succeeded.
      View vSelectedLine = ViewBindings.findChildViewById(rootView, id);
      if (vSelectedLine == null) {
        break missingId;
      }

      return new ItemCategoryCloudBinding((FrameLayout) rootView, ivCloudBg, llCentreItem,
          nomeCanal, rootCategoryCloud, tvCategoryCountLabel, vFocusedLine, vSelectedLine);
    }
    // id is still the failed lookup, so the message ends with that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
