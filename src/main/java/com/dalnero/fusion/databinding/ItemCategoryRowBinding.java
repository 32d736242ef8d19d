/*
 * Binds one item_category_row layout: a LinearLayout root holding a RecyclerView for the row's
 * items and a title TextView. inflate produces the view and hands it to bind, which requires both
 * children and wraps them with the root; a missing child makes bind throw a NullPointerException
 * naming it.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemCategoryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The root itself under another name; bind fills it by cast, so it and getRoot return the same
   * view.
   */
  @NonNull
  public final LinearLayout categoryRowRoot;

  @NonNull
  public final RecyclerView rvCategoryItems;

  @NonNull
  public final TextView tvCategoryTitle;

  private ItemCategoryRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout categoryRowRoot, @NonNull RecyclerView rvCategoryItems,
      @NonNull TextView tvCategoryTitle) {
    this.rootView = rootView;
    this.categoryRowRoot = categoryRowRoot;
    this.rvCategoryItems = rvCategoryItems;
    this.tvCategoryTitle = tvCategoryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; the add happens below only when attachToParent is true, and then parent
    // must be non-null.
    View root = inflater.inflate(R.layout.item_category_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryRowBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    missingId: {
      // Done first and before any id is set; a non-LinearLayout root fails here with
      // ClassCastException, never reaching the lookups.
      LinearLayout categoryRowRoot = (LinearLayout) rootView;

      id = R.id.rv_category_items;
      // The nested RecyclerView comes back unconfigured; this binding sets no adapter or layout
      // manager on it.
      RecyclerView rvCategoryItems = ViewBindings.findChildViewById(rootView, id);
      if (rvCategoryItems == null) {
        break missingId;
      }

      id = R.id.tv_category_title;
      TextView tvCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryTitle == null) {
        break missingId;
      }

      return new ItemCategoryRowBinding((LinearLayout) rootView, categoryRowRoot, rvCategoryItems,
          tvCategoryTitle);
    }
    // Only rv_category_items or tv_category_title can be named, whichever is missing first, so a
    // row with neither reports the RecyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
