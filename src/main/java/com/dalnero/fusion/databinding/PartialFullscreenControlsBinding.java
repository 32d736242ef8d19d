/*
 * Binds the partial_fullscreen_controls layout, a LinearLayout root with a home button and a menu
 * button. bind finds both buttons under the root, in that order. It either builds the holder or
 * throws a NullPointerException naming the first button not found.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class PartialFullscreenControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFullscreenHome;

  @NonNull
  public final Button btnFullscreenMenu;

  private PartialFullscreenControlsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnFullscreenHome, @NonNull Button btnFullscreenMenu) {
    this.rootView = rootView;
    this.btnFullscreenHome = btnFullscreenHome;
    this.btnFullscreenMenu = btnFullscreenMenu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartialFullscreenControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartialFullscreenControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is fixed at false, and attachment is decided by the flag instead, so both
    // paths return the layout root.
    View root = inflater.inflate(R.layout.partial_fullscreen_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartialFullscreenControlsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // When neither button exists, id is still btn_fullscreen_home as the block is left, and that
    // name goes into the message.
    missingId: {
      id = R.id.btn_fullscreen_home;
      Button btnFullscreenHome = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenHome == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen_menu;
      Button btnFullscreenMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenMenu == null) {
        break missingId;
      }

      // The root is cast only here, after both buttons are found; a root that is not a
      // LinearLayout throws ClassCastException.
      return new PartialFullscreenControlsBinding((LinearLayout) rootView, btnFullscreenHome,
          btnFullscreenMenu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
