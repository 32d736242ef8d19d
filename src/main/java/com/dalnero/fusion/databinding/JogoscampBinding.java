/*
 * Binds the jogoscamp layout to typed fields: a ConstraintLayout root plus a logo ImageView and a
 * name TextView inside it. Callers inflate through either overload or call bind on an existing
 * view. bind checks CampLogo, then CampName, and throws a NullPointerException naming whichever is
 * absent first.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class JogoscampBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView CampLogo;

  @NonNull
  public final TextView CampName;

  /**
   * The same object as rootView, exposed under its own name.
   */
  @NonNull
  public final ConstraintLayout campItemContainer;

  private JogoscampBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView CampLogo,
      @NonNull TextView CampName, @NonNull ConstraintLayout campItemContainer) {
    this.rootView = rootView;
    this.CampLogo = CampLogo;
    this.CampName = CampName;
    this.campItemContainer = campItemContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JogoscampBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent; the caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JogoscampBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.jogoscamp, parent, false);
    // attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JogoscampBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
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

      // The cast comes after both child checks. A wrong-type root with a missing child therefore
      // reports the missing ID rather than a ClassCastException.
      ConstraintLayout campItemContainer = (ConstraintLayout) rootView;

      return new JogoscampBinding((ConstraintLayout) rootView, CampLogo, CampName,
          campItemContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
