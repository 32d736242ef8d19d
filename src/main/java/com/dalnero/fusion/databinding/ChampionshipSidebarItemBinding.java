/*
 * Binds the R.layout.championship_sidebar_item layout, whose root is a MaterialCardView, to three
 * typed child fields: a logo image, a name text and a plain View. inflate builds the tree and
 * hands it to bind, which finds each child by id and throws on the first one missing.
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

public final class ChampionshipSidebarItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView championshipLogo;

  @NonNull
  public final TextView championshipName;

  /**
   * Declared as a plain View, so a view of any type with this id satisfies bind.
   */
  @NonNull
  public final View selectionIndicator;

  private ChampionshipSidebarItemBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView championshipLogo, @NonNull TextView championshipName,
      @NonNull View selectionIndicator) {
    this.rootView = rootView;
    this.championshipLogo = championshipLogo;
    this.championshipName = championshipName;
    this.selectionIndicator = selectionIndicator;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChampionshipSidebarItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChampionshipSidebarItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; attaching is done by hand below, so the method always binds
    // the card root. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.championship_sidebar_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChampionshipSidebarItemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Lookup order is logo, name, indicator. If several are missing, the first in this order is
      // the one named in the exception.
      id = R.id.championship_logo;
      ImageView championshipLogo = ViewBindings.findChildViewById(rootView, id);
      if (championshipLogo == null) {
        break missingId;
      }

      id = R.id.championship_name;
      TextView championshipName = ViewBindings.findChildViewById(rootView, id);
      if (championshipName == null) {
        break missingId;
      }

      id = R.id.selection_indicator;
      View selectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectionIndicator == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed in is not a MaterialCardView.
      return new ChampionshipSidebarItemBinding((MaterialCardView) rootView, championshipLogo,
          championshipName, selectionIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
