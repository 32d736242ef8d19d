/*
 * Binds the activity_navigation_mode_selector layout: its FrameLayout root, a confirm button, and
 * three option groups named auto, control and touch. Each group is made of a LinearLayout, an
 * icon, an indicator text and a title text. Both inflate overloads inflate the layout and hand the
 * root to bind, which looks up all 13 ids in a fixed order. The binding is built only when every
 * one of them resolves. A missing id ends the lookup with a NullPointerException naming that id,
 * and a root that is not a FrameLayout fails at the cast.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * The fields are final and public, so callers read the views directly, and each inflated copy of
 * the layout needs its own binding.
 */
public final class ActivityNavigationModeSelectorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as the AppCompat button class, so the view in the layout must be that class or a
   * subclass for the lookup assignment to succeed.
   */
  @NonNull
  public final AppCompatButton btnConfirmNavigationMode;

  /**
   * An option's container, icon, indicator and title are four separate lookups, so one missing
   * piece of any option fails the whole bind.
   */
  @NonNull
  public final LinearLayout optionAuto;

  @NonNull
  public final ImageView optionAutoIcon;

  @NonNull
  public final TextView optionAutoIndicator;

  @NonNull
  public final TextView optionAutoTitle;

  @NonNull
  public final LinearLayout optionControl;

  @NonNull
  public final ImageView optionControlIcon;

  @NonNull
  public final TextView optionControlIndicator;

  @NonNull
  public final TextView optionControlTitle;

  @NonNull
  public final LinearLayout optionTouch;

  @NonNull
  public final ImageView optionTouchIcon;

  @NonNull
  public final TextView optionTouchIndicator;

  @NonNull
  public final TextView optionTouchTitle;

  /**
   * The argument order matches the call at the end of bind; the three option groups appear in
   * auto, control, touch order in both places.
   */
  private ActivityNavigationModeSelectorBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnConfirmNavigationMode, @NonNull LinearLayout optionAuto,
      @NonNull ImageView optionAutoIcon, @NonNull TextView optionAutoIndicator,
      @NonNull TextView optionAutoTitle, @NonNull LinearLayout optionControl,
      @NonNull ImageView optionControlIcon, @NonNull TextView optionControlIndicator,
      @NonNull TextView optionControlTitle, @NonNull LinearLayout optionTouch,
      @NonNull ImageView optionTouchIcon, @NonNull TextView optionTouchIndicator,
      @NonNull TextView optionTouchTitle) {
    this.rootView = rootView;
    this.btnConfirmNavigationMode = btnConfirmNavigationMode;
    this.optionAuto = optionAuto;
    this.optionAutoIcon = optionAutoIcon;
    this.optionAutoIndicator = optionAutoIndicator;
    this.optionAutoTitle = optionAutoTitle;
    this.optionControl = optionControl;
    this.optionControlIcon = optionControlIcon;
    this.optionControlIndicator = optionControlIndicator;
    this.optionControlTitle = optionControlTitle;
    this.optionTouch = optionTouch;
    this.optionTouchIcon = optionTouchIcon;
    this.optionTouchIndicator = optionTouchIndicator;
    this.optionTouchTitle = optionTouchTitle;
  }

  /**
   * Returns the root as a FrameLayout, the type that the cast in bind checks.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root is neither attached nor given layout parameters that depend on a
   * parent.
   */
  @NonNull
  public static ActivityNavigationModeSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNavigationModeSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build fitting layout parameters; attaching is
    // left to the next step.
    View root = inflater.inflate(R.layout.activity_navigation_mode_selector, parent, false);
    // A true flag with a null parent fails here, when addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNavigationModeSelectorBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    // The order of lookups sets which id appears in the error. If option_auto and option_touch are
    // both absent, only option_auto is reported.
    missingId: {
      id = R.id.btn_confirm_navigation_mode;
      AppCompatButton btnConfirmNavigationMode = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmNavigationMode == null) {
        break missingId;
      }

      id = R.id.option_auto;
      LinearLayout optionAuto = ViewBindings.findChildViewById(rootView, id);
      if (optionAuto == null) {
        break missingId;
      }

      id = R.id.option_auto_icon;
      ImageView optionAutoIcon = ViewBindings.findChildViewById(rootView, id);
      if (optionAutoIcon == null) {
        break missingId;
      }

      id = R.id.option_auto_indicator;
      TextView optionAutoIndicator = ViewBindings.findChildViewById(rootView, id);
      if (optionAutoIndicator == null) {
        break missingId;
      }

      id = R.id.option_auto_title;
      TextView optionAutoTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionAutoTitle == null) {
        break missingId;
      }

      id = R.id.option_control;
      LinearLayout optionControl = ViewBindings.findChildViewById(rootView, id);
      if (optionControl == null) {
        break missingId;
      }

      id = R.id.option_control_icon;
      ImageView optionControlIcon = ViewBindings.findChildViewById(rootView, id);
      if (optionControlIcon == null) {
        break missingId;
      }

      id = R.id.option_control_indicator;
      TextView optionControlIndicator = ViewBindings.findChildViewById(rootView, id);
      if (optionControlIndicator == null) {
        break missingId;
      }

      id = R.id.option_control_title;
      TextView optionControlTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionControlTitle == null) {
        break missingId;
      }

      id = R.id.option_touch;
      LinearLayout optionTouch = ViewBindings.findChildViewById(rootView, id);
      if (optionTouch == null) {
        break missingId;
      }

      id = R.id.option_touch_icon;
      ImageView optionTouchIcon = ViewBindings.findChildViewById(rootView, id);
      if (optionTouchIcon == null) {
        break missingId;
      }

      id = R.id.option_touch_indicator;
      TextView optionTouchIndicator = ViewBindings.findChildViewById(rootView, id);
      if (optionTouchIndicator == null) {
        break missingId;
      }

      id = R.id.option_touch_title;
      TextView optionTouchTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionTouchTitle == null) {
        break missingId;
      }

      // Reached only after all 13 lookups succeeded, so every constructor argument is non-null.
      return new ActivityNavigationModeSelectorBinding((FrameLayout) rootView,
          btnConfirmNavigationMode, optionAuto, optionAutoIcon, optionAutoIndicator,
          optionAutoTitle, optionControl, optionControlIcon, optionControlIndicator,
          optionControlTitle, optionTouch, optionTouchIcon, optionTouchIndicator,
          optionTouchTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind before any binding exists, so callers get either a complete binding or this
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
