/*
 * Gives typed access to the two required views of the fragment_favoritos layout, a FrameLayout and
 * a RecyclerView, under a ConstraintLayout root. The inflate overloads inflate the layout and pass
 * its root to bind. bind looks up both ids, throws with the resource name of the first missing
 * one, and otherwise builds the binding.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Binding class for layout {@code fragment_favoritos.xml}.
 */
public final class FragmentFavoritosBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final RecyclerView recyclerFavoritos;

  /**
   * Called only from bind, once both views have been found. The fields are final and are set
   * exactly as passed.
   */
  private FragmentFavoritosBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout loadingOverlay, @NonNull RecyclerView recyclerFavoritos) {
    this.rootView = rootView;
    this.loadingOverlay = loadingOverlay;
    this.recyclerFavoritos = recyclerFavoritos;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFavoritosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFavoritosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens after inflation so bind receives the layout root rather than parent. A
    // null parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_favoritos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavoritosBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out with its id to report the error below.
    int id;
    // loading_overlay is checked before recycler_favoritos, so if both are missing the error names
    // loading_overlay.
    missingId: {
      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.recycler_favoritos;
      RecyclerView recyclerFavoritos = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFavoritos == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentFavoritosBinding((ConstraintLayout) rootView, loadingOverlay,
          recyclerFavoritos);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
