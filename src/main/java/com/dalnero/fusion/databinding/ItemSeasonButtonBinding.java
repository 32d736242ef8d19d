/*
 * Wraps the item_season_button layout, whose root is itself a MaterialButton, so there are no
 * children to look up. inflate builds the layout and hands the root to bind, which only
 * null-checks and casts it.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.dalnero.fusion.R;

public final class ItemSeasonButtonBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  /**
   * The same object as the root returned by getRoot.
   */
  @NonNull
  public final MaterialButton btnSeason;

  private ItemSeasonButtonBinding(@NonNull MaterialButton rootView,
      @NonNull MaterialButton btnSeason) {
    this.rootView = rootView;
    this.btnSeason = btnSeason;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeasonButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeasonButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_season_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeasonButtonBinding bind(@NonNull View rootView) {
    // An explicit check is needed here because casting null would succeed and produce a binding
    // that holds nulls; a null root instead fails with a NullPointerException whose message is
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a MaterialButton throws ClassCastException here.
    MaterialButton btnSeason = (MaterialButton) rootView;

    return new ItemSeasonButtonBinding((MaterialButton) rootView, btnSeason);
  }
}
