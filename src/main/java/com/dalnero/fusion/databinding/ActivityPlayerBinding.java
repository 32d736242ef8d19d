/*
 * Binds the activity_player layout: a FrameLayout root that holds a player container and the
 * playback controls. The controls are five image buttons, a seek bar, time and title texts, and
 * two LinearLayout groups. The inflate overloads inflate the layout and pass the root to bind,
 * which finds the 13 views by id in a fixed order. The binding is built only if every lookup
 * succeeds. Otherwise bind throws a NullPointerException naming the first missing id, and a root
 * that is not a FrameLayout fails at the final cast.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Holds references only. It sets no listeners, text or seek bar values on any of these views.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnExit;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnResize;

  @NonNull
  public final ImageButton btnRewind;

  /**
   * This inner FrameLayout and the root are found separately: the root comes from the argument to
   * bind, and this one is looked up by its id.
   */
  @NonNull
  public final FrameLayout playerContainer;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvTotalDuration;

  @NonNull
  public final TextView tvVodHint;

  @NonNull
  public final TextView tvVodTitle;

  @NonNull
  public final LinearLayout vodButtonsRow;

  @NonNull
  public final LinearLayout vodControlsContainer;

  /**
   * Typed as SeekBar, so the view with vod_seek_bar in the layout must be a SeekBar or a subclass,
   * or the assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final SeekBar vodSeekBar;

  /**
   * Parameters follow the same order as the fields and as the call in bind. Reordering one without
   * the others still compiles wherever the types match, such as among the five ImageButtons, but
   * assigns views to the wrong fields.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnExit,
      @NonNull ImageButton btnForward, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnResize, @NonNull ImageButton btnRewind,
      @NonNull FrameLayout playerContainer, @NonNull TextView tvCurrentTime,
      @NonNull TextView tvTotalDuration, @NonNull TextView tvVodHint, @NonNull TextView tvVodTitle,
      @NonNull LinearLayout vodButtonsRow, @NonNull LinearLayout vodControlsContainer,
      @NonNull SeekBar vodSeekBar) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnForward = btnForward;
    this.btnPlayPause = btnPlayPause;
    this.btnResize = btnResize;
    this.btnRewind = btnRewind;
    this.playerContainer = playerContainer;
    this.tvCurrentTime = tvCurrentTime;
    this.tvTotalDuration = tvTotalDuration;
    this.tvVodHint = tvVodHint;
    this.tvVodTitle = tvVodTitle;
    this.vodButtonsRow = vodButtonsRow;
    this.vodControlsContainer = vodControlsContainer;
    this.vodSeekBar = vodSeekBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is used, so the returned root is detached and has no layout parameters taken from a
   * parent.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true; at this point the parent only supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when the flag is true, because addView is called on it without
      // a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id left in "id" for the error message.
    int id;
    // Lookups stop at the first null. With btn_resize and vod_seek_bar both missing, the error
    // names btn_resize only.
    missingId: {
      id = R.id.btn_exit;
      ImageButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_resize;
      ImageButton btnResize = ViewBindings.findChildViewById(rootView, id);
      if (btnResize == null) {
        break missingId;
      }

      id = R.id.btn_rewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.player_container;
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_total_duration;
      TextView tvTotalDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalDuration == null) {
        break missingId;
      }

      id = R.id.tv_vod_hint;
      TextView tvVodHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVodHint == null) {
        break missingId;
      }

      id = R.id.tv_vod_title;
      TextView tvVodTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVodTitle == null) {
        break missingId;
      }

      id = R.id.vod_buttons_row;
      LinearLayout vodButtonsRow = ViewBindings.findChildViewById(rootView, id);
      if (vodButtonsRow == null) {
        break missingId;
      }

      id = R.id.vod_controls_container;
      LinearLayout vodControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (vodControlsContainer == null) {
        break missingId;
      }

      id = R.id.vod_seek_bar;
      SeekBar vodSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (vodSeekBar == null) {
        break missingId;
      }

      // Runs only after all 13 views were found; the cast of rootView to FrameLayout is done here,
      // after the lookups.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnExit, btnForward, btnPlayPause,
          btnResize, btnRewind, playerContainer, tvCurrentTime, tvTotalDuration, tvVodHint,
          tvVodTitle, vodButtonsRow, vodControlsContainer, vodSeekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception leaves bind before any binding object exists, so a caller never sees a partly
    // filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
