/*
 * Holds the views of one item_channel row: a LinearLayout root with four ImageViews, a name
 * TextView and a subtitle TextView. inflate inflates item_channel, optionally attaches it to
 * parent, and calls bind, which resolves each required child in order and throws on the first one
 * absent. The private constructor runs only from bind, so every field is non-null.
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

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAovivo;

  @NonNull
  public final ImageView ivAovivoInline;

  @NonNull
  public final ImageView ivFavorito;

  @NonNull
  public final ImageView logoCanal;

  @NonNull
  public final TextView nomeCanal;

  /**
   * Same object as rootView, reached by cast in bind rather than by id; getRoot returns the same
   * reference.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView tvChannelSubtitle;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAovivo,
      @NonNull ImageView ivAovivoInline, @NonNull ImageView ivFavorito, @NonNull ImageView logoCanal,
      @NonNull TextView nomeCanal, @NonNull LinearLayout root,
      @NonNull TextView tvChannelSubtitle) {
    this.rootView = rootView;
    this.ivAovivo = ivAovivo;
    this.ivAovivoInline = ivAovivoInline;
    this.ivFavorito = ivFavorito;
    this.logoCanal = logoCanal;
    this.nomeCanal = nomeCanal;
    this.root = root;
    this.tvChannelSubtitle = tvChannelSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only for layout params; attachToParent true with a null parent
    // makes the addView below throw.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // Lookup order is iv_aovivo, iv_aovivo_inline, iv_favorito, logoCanal, nomeCanal,
    // tv_channel_subtitle; the cast for root sits between the last two.
    missingId: {
      id = R.id.iv_aovivo;
      ImageView ivAovivo = ViewBindings.findChildViewById(rootView, id);
      if (ivAovivo == null) {
        break missingId;
      }

      id = R.id.iv_aovivo_inline;
      ImageView ivAovivoInline = ViewBindings.findChildViewById(rootView, id);
      if (ivAovivoInline == null) {
        break missingId;
      }

      id = R.id.iv_favorito;
      ImageView ivFavorito = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorito == null) {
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

      // Sets no id, so a missing subtitle that follows is still reported as
      // R.id.tv_channel_subtitle.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.tv_channel_subtitle;
      TextView tvChannelSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelSubtitle == null) {
        break missingId;
      }

      // Reached only after all six lookups returned non-null and the root cast succeeded.
      return new ItemChannelBinding((LinearLayout) rootView, ivAovivo, ivAovivoInline, ivFavorito,
          logoCanal, nomeCanal, root, tvChannelSubtitle);
    }
    // E.g. if iv_favorito and the subtitle are both absent, id stops at R.id.iv_favorito and only
    // that view is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
