/*
 * Binds the views of the fragment_futebol layout to typed fields. The inflate overloads create the
 * view tree and pass it to bind. Bind looks up seven child views by ID in a fixed order and throws
 * a NullPointerException naming the first one absent. The root view must be a ConstraintLayout and
 * is stored both as the private root and as footballRootContainer.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class FragmentFutebolBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar emptyStateIcon;

  /**
   * Same object as getRoot's result, filled by casting the root rather than by looking it up.
   */
  @NonNull
  public final ConstraintLayout footballRootContainer;

  @NonNull
  public final LinearLayout listavazia;

  @NonNull
  public final VerticalGridView listview;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final VerticalGridView menuEsportes;

  @NonNull
  public final VerticalGridView reciclecategoryjogo;

  @NonNull
  public final LinearLayout splash;

  /**
   * Only bind calls this, once all seven lookups have returned non-null views.
   */
  private FragmentFutebolBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar emptyStateIcon, @NonNull ConstraintLayout footballRootContainer,
      @NonNull LinearLayout listavazia, @NonNull VerticalGridView listview,
      @NonNull ProgressBar loading, @NonNull VerticalGridView menuEsportes,
      @NonNull VerticalGridView reciclecategoryjogo, @NonNull LinearLayout splash) {
    this.rootView = rootView;
    this.emptyStateIcon = emptyStateIcon;
    this.footballRootContainer = footballRootContainer;
    this.listavazia = listavazia;
    this.listview = listview;
    this.loading = loading;
    this.menuEsportes = menuEsportes;
    this.reciclecategoryjogo = reciclecategoryjogo;
    this.splash = splash;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFutebolBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout parameters and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFutebolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always passed as false so the returned view is the layout's root. Attaching,
    // when asked for, is done separately below.
    View root = inflater.inflate(R.layout.fragment_futebol, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, since the parent is dereferenced
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFutebolBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this block to the exception after it. Only a full pass reaches
    // the return inside.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the ID that was not
      // found.
      id = R.id.emptyStateIcon;
      ProgressBar emptyStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateIcon == null) {
        break missingId;
      }

      // No lookup here, so id is not updated. A root that is not a ConstraintLayout throws
      // ClassCastException on this line instead.
      ConstraintLayout footballRootContainer = (ConstraintLayout) rootView;

      id = R.id.listavazia;
      LinearLayout listavazia = ViewBindings.findChildViewById(rootView, id);
      if (listavazia == null) {
        break missingId;
      }

      id = R.id.listview;
      VerticalGridView listview = ViewBindings.findChildViewById(rootView, id);
      if (listview == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.menu_esportes;
      VerticalGridView menuEsportes = ViewBindings.findChildViewById(rootView, id);
      if (menuEsportes == null) {
        break missingId;
      }

      id = R.id.reciclecategoryjogo;
      VerticalGridView reciclecategoryjogo = ViewBindings.findChildViewById(rootView, id);
      if (reciclecategoryjogo == null) {
        break missingId;
      }

      id = R.id.splash;
      LinearLayout splash = ViewBindings.findChildViewById(rootView, id);
      if (splash == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view.
      return new FragmentFutebolBinding((ConstraintLayout) rootView, emptyStateIcon,
          footballRootContainer, listavazia, listview, loading, menuEsportes, reciclecategoryjogo,
          splash);
    }
    // Converts the ID held at the break into its resource name so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
