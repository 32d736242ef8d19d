/*
 * Gives typed access to the item_jogo layout: a FrameLayout root holding a content area with home-
 * and away-team containers, logos and names, a championship row, a game status and a
 * vs_status_container block, plus separate loading, empty, error and no-channels views. inflate
 * builds the layout and passes its root to bind. bind looks up all 18 children in a fixed order
 * and throws on the first one missing, so a returned binding has every field non-null. The private
 * constructor is only called from bind, after every lookup succeeds.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemJogoBinding implements ViewBinding {
  /**
   * No public field exposes the root, so getRoot is the only way to reach the FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout awayTeamContainer;

  @NonNull
  public final ImageView awayTeamLogo;

  @NonNull
  public final TextView awayTeamName;

  @NonNull
  public final LinearLayout championshipInfoContainer;

  @NonNull
  public final ImageView championshipLogo;

  @NonNull
  public final TextView championshipName;

  @NonNull
  public final ConstraintLayout contentView;

  /**
   * Typed as plain View, so any widget with id empty_view satisfies bind; callers that need
   * widget-specific methods must cast.
   */
  @NonNull
  public final View emptyView;

  /**
   * A plain View like emptyView, so any widget type with id error_view is accepted.
   */
  @NonNull
  public final View errorView;

  @NonNull
  public final TextView gameStatus;

  @NonNull
  public final LinearLayout homeTeamContainer;

  @NonNull
  public final ImageView homeTeamLogo;

  @NonNull
  public final TextView homeTeamName;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final TextView loadingMessage;

  @NonNull
  public final View noChannelsOverlay;

  @NonNull
  public final LinearLayout vsStatusContainer;

  @NonNull
  public final TextView vsText;

  /**
   * Parameters follow the same order as the fields and as the lookups in bind. Many share a type
   * (six TextViews, four LinearLayouts, three ImageViews and three plain Views), so a swapped
   * argument would still compile; keep the order aligned when editing.
   */
  private ItemJogoBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout awayTeamContainer, @NonNull ImageView awayTeamLogo,
      @NonNull TextView awayTeamName, @NonNull LinearLayout championshipInfoContainer,
      @NonNull ImageView championshipLogo, @NonNull TextView championshipName,
      @NonNull ConstraintLayout contentView, @NonNull View emptyView, @NonNull View errorView,
      @NonNull TextView gameStatus, @NonNull LinearLayout homeTeamContainer,
      @NonNull ImageView homeTeamLogo, @NonNull TextView homeTeamName,
      @NonNull ProgressBar loadingIndicator, @NonNull TextView loadingMessage,
      @NonNull View noChannelsOverlay, @NonNull LinearLayout vsStatusContainer,
      @NonNull TextView vsText) {
    this.rootView = rootView;
    this.awayTeamContainer = awayTeamContainer;
    this.awayTeamLogo = awayTeamLogo;
    this.awayTeamName = awayTeamName;
    this.championshipInfoContainer = championshipInfoContainer;
    this.championshipLogo = championshipLogo;
    this.championshipName = championshipName;
    this.contentView = contentView;
    this.emptyView = emptyView;
    this.errorView = errorView;
    this.gameStatus = gameStatus;
    this.homeTeamContainer = homeTeamContainer;
    this.homeTeamLogo = homeTeamLogo;
    this.homeTeamName = homeTeamName;
    this.loadingIndicator = loadingIndicator;
    this.loadingMessage = loadingMessage;
    this.noChannelsOverlay = noChannelsOverlay;
    this.vsStatusContainer = vsStatusContainer;
    this.vsText = vsText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJogoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view stays detached and the root's layout_ attributes are not turned
    // into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemJogoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is the FrameLayout itself. Attaching is done by
    // addView below, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_jogo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJogoBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // Each lookup first stores its ID in id, so when a later check breaks out, the throw below
      // knows which view failed. The order here, alphabetical by ID, decides which view is
      // reported when several are absent.
      id = R.id.away_team_container;
      LinearLayout awayTeamContainer = ViewBindings.findChildViewById(rootView, id);
      if (awayTeamContainer == null) {
        break missingId;
      }

      id = R.id.away_team_logo;
      ImageView awayTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (awayTeamLogo == null) {
        break missingId;
      }

      id = R.id.away_team_name;
      TextView awayTeamName = ViewBindings.findChildViewById(rootView, id);
      if (awayTeamName == null) {
        break missingId;
      }

      id = R.id.championship_info_container;
      LinearLayout championshipInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (championshipInfoContainer == null) {
        break missingId;
      }

      id = R.id.championship_logo;
      ImageView championshipLogo = ViewBindings.findChildViewById(rootView, id);
      if (championshipLogo == null) {
        break missingId;
      }

      id = R.id.championship_name;
      TextView championshipName = ViewBindings.findChildViewById(rootView, id);
      if (championshipName == null) {
        break missingId;
      }

      id = R.id.content_view;
      // As with every lookup, the result is cast to the declared type on assignment, so a
      // content_view that is not a ConstraintLayout throws ClassCastException rather than reaching
      // the null check.
      ConstraintLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.empty_view;
      View emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.error_view;
      View errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.game_status;
      TextView gameStatus = ViewBindings.findChildViewById(rootView, id);
      if (gameStatus == null) {
        break missingId;
      }

      id = R.id.home_team_container;
      LinearLayout homeTeamContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamContainer == null) {
        break missingId;
      }

      id = R.id.home_team_logo;
      ImageView homeTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamLogo == null) {
        break missingId;
      }

      id = R.id.home_team_name;
      TextView homeTeamName = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamName == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.loading_message;
      TextView loadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (loadingMessage == null) {
        break missingId;
      }

      id = R.id.no_channels_overlay;
      View noChannelsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (noChannelsOverlay == null) {
        break missingId;
      }

      id = R.id.vs_status_container;
      LinearLayout vsStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (vsStatusContainer == null) {
        break missingId;
      }

      id = R.id.vs_text;
      TextView vsText = ViewBindings.findChildViewById(rootView, id);
      if (vsText == null) {
        break missingId;
      }

      // The root is cast only here, after all 18 children are found, so a root that is not a
      // FrameLayout throws ClassCastException at this point.
      return new ItemJogoBinding((FrameLayout) rootView, awayTeamContainer, awayTeamLogo,
          awayTeamName, championshipInfoContainer, championshipLogo, championshipName, contentView,
          emptyView, errorView, gameStatus, homeTeamContainer, homeTeamLogo, homeTeamName,
          loadingIndicator, loadingMessage, noChannelsOverlay, vsStatusContainer, vsText);
    }
    // Reached only by a break. getResourceName turns the int ID into a name of the form
    // package:id/entry; for example, a missing vs_text gives a message ending in
    // package:id/vs_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
