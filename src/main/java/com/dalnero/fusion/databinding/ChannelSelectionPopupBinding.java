/*
 * Binds the R.layout.channel_selection_popup layout: a ConstraintLayout root holding a CardView, a
 * Leanback VerticalGridView and three text views. Either inflate overload creates the tree and
 * passes its root to bind. bind resolves each child by id and stops at the first one absent;
 * otherwise it builds the holder through the private constructor.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ChannelSelectionPopupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Must be a Leanback VerticalGridView or a subclass; any other list type with this id fails the
   * assignment in bind with ClassCastException.
   */
  @NonNull
  public final VerticalGridView channelsList;

  @NonNull
  public final TextView footerText;

  /**
   * The id popup_container is also bound as a MaterialCardView in the forced-update dialog; each
   * binding class fixes the type only for its own layout.
   */
  @NonNull
  public final CardView popupContainer;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  private ChannelSelectionPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull VerticalGridView channelsList, @NonNull TextView footerText,
      @NonNull CardView popupContainer, @NonNull TextView subtitleText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.channelsList = channelsList;
    this.footerText = footerText;
    this.popupContainer = popupContainer;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelSelectionPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelSelectionPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent here only shapes the root's layout params. The view is added below only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.channel_selection_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelSelectionPopupBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Children are looked up in alphabetical id order, which is also the order in which a
      // missing view gets reported.
      id = R.id.channels_list;
      VerticalGridView channelsList = ViewBindings.findChildViewById(rootView, id);
      if (channelsList == null) {
        break missingId;
      }

      id = R.id.footer_text;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.popup_container;
      CardView popupContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupContainer == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ChannelSelectionPopupBinding((ConstraintLayout) rootView, channelsList, footerText,
          popupContainer, subtitleText, titleText);
    }
    // Example: if only subtitle_text is absent, the first three lookups pass, id is
    // R.id.subtitle_text at the break, and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
