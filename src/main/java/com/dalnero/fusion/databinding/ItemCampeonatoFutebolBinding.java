/*
 * Binds one item_campeonato_futebol layout, a LinearLayout root holding a logo ImageView and a
 * name TextView, to final typed fields. The inflate overloads inflate the layout and hand the root
 * to bind, which looks up each child in a fixed order and either builds the binding or throws
 * naming the first absent view.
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

public final class ItemCampeonatoFutebolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView CampLogo;

  @NonNull
  public final TextView CampName;

  /**
   * Not a separate child: bind fills it with the root itself cast to LinearLayout, so it and
   * getRoot return one object.
   */
  @NonNull
  public final LinearLayout linearcamp;

  private ItemCampeonatoFutebolBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView CampLogo, @NonNull TextView CampName,
      @NonNull LinearLayout linearcamp) {
    this.rootView = rootView;
    this.CampLogo = CampLogo;
    this.CampName = CampName;
    this.linearcamp = linearcamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCampeonatoFutebolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCampeonatoFutebolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater only borrows parent for layout params; the
    // explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.item_campeonato_futebol, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCampeonatoFutebolBinding bind(@NonNull View rootView) {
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

      // This cast, like the one on the next statement, throws ClassCastException when the layout
      // root is not a LinearLayout.
      LinearLayout linearcamp = (LinearLayout) rootView;

      return new ItemCampeonatoFutebolBinding((LinearLayout) rootView, CampLogo, CampName,
          linearcamp);
    }
    // Only the first missing id is reported; e.g. with both children absent, id is still
    // R.id.CampLogo here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
