/*
 * Holds typed references into one professional_channel_item layout: a logo image, a name text, a
 * selection indicator and a LinearLayout for signal indicators, under a ConstraintLayout root.
 * inflate builds the tree and passes its root to bind. bind finds the four children by ID and
 * throws if any is absent.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ProfessionalChannelItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView channelLogo;

  @NonNull
  public final TextView channelName;

  /**
   * Typed as plain View, so the layout may use any view class under selection_indicator; bind only
   * requires that one exists.
   */
  @NonNull
  public final View selectionIndicator;

  @NonNull
  public final LinearLayout signalIndicatorContainer;

  private ProfessionalChannelItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView channelLogo, @NonNull TextView channelName,
      @NonNull View selectionIndicator, @NonNull LinearLayout signalIndicatorContainer) {
    this.rootView = rootView;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.selectionIndicator = selectionIndicator;
    this.signalIndicatorContainer = signalIndicatorContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfessionalChannelItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfessionalChannelItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it supplies the root's layout parameters while attachToRoot stays
    // false. The root is added to the parent only if attachToParent is true.
    View root = inflater.inflate(R.layout.professional_channel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfessionalChannelItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order channel_logo, channel_name, selection_indicator,
    // signal_indicator_container. The first one returning null breaks here with id still set to
    // it.
    missingId: {
      id = R.id.channel_logo;
      ImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelLogo == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.selection_indicator;
      View selectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectionIndicator == null) {
        break missingId;
      }

      id = R.id.signal_indicator_container;
      LinearLayout signalIndicatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (signalIndicatorContainer == null) {
        break missingId;
      }

      return new ProfessionalChannelItemBinding((ConstraintLayout) rootView, channelLogo,
          channelName, selectionIndicator, signalIndicatorContainer);
    }
    // The resource name, of the form package:id/channel_name, replaces the integer ID in the
    // thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
