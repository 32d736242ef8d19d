/*
 * Same structure as the item_category binding but tied to item_category_chip: a LinearLayout root
 * holding an icon ImageView, a name TextView and a count TextView. inflate builds the view and
 * calls bind, which finds each child by id and returns the binding only if all are present,
 * otherwise throws naming the first missing one.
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

public final class ItemCategoryChipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCategoryTabIcon;

  @NonNull
  public final TextView nomeCanal;

  /**
   * The root again, assigned by cast in bind, so it is present whenever the binding exists.
   */
  @NonNull
  public final LinearLayout rootCategory;

  @NonNull
  public final TextView tvCategoryCountLabel;

  private ItemCategoryChipBinding(@NonNull LinearLayout rootView,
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
  public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The ids looked up in bind are shared with the item_category binding; each lookup searches
    // only this inflated view, so the layouts do not interfere.
    View root = inflater.inflate(R.layout.item_category_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryChipBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // Lookup order is icon, name, count label; the root cast between name and count label cannot
    // break out.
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

      // Throws ClassCastException before the count label lookup if the chip layout root is not a
      // LinearLayout.
      LinearLayout rootCategory = (LinearLayout) rootView;

      id = R.id.tv_category_count_label;
      TextView tvCategoryCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryCountLabel == null) {
        break missingId;
      }

      // Arriving here means all three lookups returned non-null, matching the @NonNull fields.
      return new ItemCategoryChipBinding((LinearLayout) rootView, ivCategoryTabIcon, nomeCanal,
          rootCategory, tvCategoryCountLabel);
    }
    // id keeps the last assigned lookup; with the icon missing it is R.id.iv_category_tab_icon and
    // nothing after it is tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
