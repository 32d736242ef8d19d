/*
 * Holds the views of one item_campeonato layout: a MaterialCardView root with a logo ImageView and
 * a name TextView, kept as final typed fields so callers skip repeated lookups. Both inflate
 * overloads end in bind, which resolves each child, fails on the first one absent, and alone calls
 * the private constructor.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

public final class ItemCampeonatoBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView CampLogo;

  @NonNull
  public final TextView CampName;

  /**
   * The same object as rootView, taken by casting the root rather than by id lookup, so it needs
   * no null check.
   */
  @NonNull
  public final MaterialCardView linearcamp;

  private ItemCampeonatoBinding(@NonNull MaterialCardView rootView, @NonNull ImageView CampLogo,
      @NonNull TextView CampName, @NonNull MaterialCardView linearcamp) {
    this.rootView = rootView;
    this.CampLogo = CampLogo;
    this.CampName = CampName;
    this.linearcamp = linearcamp;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCampeonatoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCampeonatoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // without adding the view; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_campeonato, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCampeonatoBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.CampLogo;
      ImageView CampLogo = ViewBindings.findChildViewById(rootView, id);
      if (CampLogo == null) {
        break missingId;
      }

      id = R.id.CampName;
      TextView CampName = ViewBindings.findChildViewById(rootView, id);
      if (CampName == null) {
        break missingId;
      }

      MaterialCardView linearcamp = (MaterialCardView) rootView;

      return new ItemCampeonatoBinding((MaterialCardView) rootView, CampLogo, CampName,
          linearcamp);
    }
    // id still holds the lookup that failed: with the logo found but no CampName child it is
    // R.id.CampName, and the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
