/*
 * Gives typed access to one item_canal_popup layout: a RelativeLayout root holding two ImageViews
 * and a name TextView. inflate inflates the layout, attaching it to parent only when asked, then
 * defers to bind; bind resolves the three children in order, and the first one not found ends in
 * an exception that names it.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemCanalPopupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView gifCanal;

  @NonNull
  public final ImageView logoCanal;

  @NonNull
  public final TextView nomeCanal;

  /**
   * Holds the root RelativeLayout again under another name; bind assigns it by casting rootView,
   * not by id.
   */
  @NonNull
  public final RelativeLayout root;

  private ItemCanalPopupBinding(@NonNull RelativeLayout rootView, @NonNull ImageView gifCanal,
      @NonNull ImageView logoCanal, @NonNull TextView nomeCanal,
      @NonNull RelativeLayout root) {
    this.rootView = rootView;
    this.gifCanal = gifCanal;
    this.logoCanal = logoCanal;
    this.nomeCanal = nomeCanal;
    this.root = root;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCanalPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCanalPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This local root is the inflated View, unrelated to the root field; with attachToParent true,
    // parent must not be null for the addView below.
    View root = inflater.inflate(R.layout.item_canal_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCanalPopupBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // gifCanal, logoCanal and nomeCanal are looked up in that order; the root needs no lookup
    // since it is the argument itself.
    missingId: {
      id = R.id.gifCanal;
      ImageView gifCanal = ViewBindings.findChildViewById(rootView, id);
      if (gifCanal == null) {
        break missingId;
      }

      id = R.id.logoCanal;
      ImageView logoCanal = ViewBindings.findChildViewById(rootView, id);
      if (logoCanal == null) {
        break missingId;
      }

      id = R.id.nomeCanal;
      TextView nomeCanal = ViewBindings.findChildViewById(rootView, id);
      if (nomeCanal == null) {
        break missingId;
      }

      // A cast, not a lookup, so it leaves id unchanged and cannot trigger the missing-view
      // exception.
      RelativeLayout root = (RelativeLayout) rootView;

      return new ItemCanalPopupBinding((RelativeLayout) rootView, gifCanal, logoCanal, nomeCanal,
          root);
    }
    // E.g. gifCanal and logoCanal present but nomeCanal absent leaves id at R.id.nomeCanal, and
    // its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
