/*
 * Wraps a layout whose LinearLayout root holds a required image view and text view, each in a
 * typed final field, with the root also exposed as linearEsporte. Both inflate overloads end in
 * bind, which resolves the two children in order and throws NullPointerException naming the first
 * missing id.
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

public final class ItemEsporteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivEsporteIcon;

  @NonNull
  public final LinearLayout linearEsporte;

  @NonNull
  public final TextView tvEsporteNome;

  private ItemEsporteBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivEsporteIcon,
      @NonNull LinearLayout linearEsporte, @NonNull TextView tvEsporteNome) {
    this.rootView = rootView;
    this.ivEsporteIcon = ivEsporteIcon;
    this.linearEsporte = linearEsporte;
    this.tvEsporteNome = tvEsporteNome;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEsporteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEsporteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind receives the layout's root. The parent, if any, only
    // supplies layout params.
    View root = inflater.inflate(R.layout.item_esporte, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEsporteBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup lets the error path after the block name the failing view.
    missingId: {
      id = R.id.iv_esporte_icon;
      ImageView ivEsporteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivEsporteIcon == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the root is not a LinearLayout. It runs only
      // after iv_esporte_icon has been found.
      LinearLayout linearEsporte = (LinearLayout) rootView;

      id = R.id.tv_esporte_nome;
      TextView tvEsporteNome = ViewBindings.findChildViewById(rootView, id);
      if (tvEsporteNome == null) {
        break missingId;
      }

      // rootView and linearEsporte receive the same object, so either reference reaches the root.
      return new ItemEsporteBinding((LinearLayout) rootView, ivEsporteIcon, linearEsporte,
          tvEsporteNome);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
