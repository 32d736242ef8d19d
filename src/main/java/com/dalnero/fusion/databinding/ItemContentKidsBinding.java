/*
 * Gives typed access to the children of the item_content_kids layout, whose root must be a
 * RelativeLayout. Both inflate overloads create the tree and pass it to bind. bind resolves seven
 * children by id and throws with the name of the first missing one. fdKidsCard is the root itself,
 * while cardRoot is a separate view looked up by the card_root id.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemContentKidsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found by id, unlike fdKidsCard, which is assigned the root view directly.
   */
  @NonNull
  public final RelativeLayout cardRoot;

  @NonNull
  public final RelativeLayout fdKidsCard;

  @NonNull
  public final FrameLayout kidsCardMediaContainer;

  @NonNull
  public final ImageView kidsFav;

  @NonNull
  public final ImageView kidsPoster;

  @NonNull
  public final TextView kidsRating;

  @NonNull
  public final TextView kidsTitle;

  @NonNull
  public final LinearLayout kidsTitleWrap;

  private ItemContentKidsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout cardRoot, @NonNull RelativeLayout fdKidsCard,
      @NonNull FrameLayout kidsCardMediaContainer, @NonNull ImageView kidsFav,
      @NonNull ImageView kidsPoster, @NonNull TextView kidsRating, @NonNull TextView kidsTitle,
      @NonNull LinearLayout kidsTitleWrap) {
    this.rootView = rootView;
    this.cardRoot = cardRoot;
    this.fdKidsCard = fdKidsCard;
    this.kidsCardMediaContainer = kidsCardMediaContainer;
    this.kidsFav = kidsFav;
    this.kidsPoster = kidsPoster;
    this.kidsRating = kidsRating;
    this.kidsTitle = kidsTitle;
    this.kidsTitleWrap = kidsTitleWrap;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentKidsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentKidsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own. parent only supplies layout parameters, and the addView
    // below attaches exactly once when asked. attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.item_content_kids, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentKidsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id here first, so the code after the labeled block can report which
    // view was absent. The order below decides which one is named when several are missing.
    int id;
    missingId: {
      id = R.id.card_root;
      RelativeLayout cardRoot = ViewBindings.findChildViewById(rootView, id);
      if (cardRoot == null) {
        break missingId;
      }

      // No lookup is needed since the root is this view. The cast throws ClassCastException if the
      // root is not a RelativeLayout.
      RelativeLayout fdKidsCard = (RelativeLayout) rootView;

      id = R.id.kids_card_media_container;
      FrameLayout kidsCardMediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (kidsCardMediaContainer == null) {
        break missingId;
      }

      id = R.id.kidsFav;
      ImageView kidsFav = ViewBindings.findChildViewById(rootView, id);
      if (kidsFav == null) {
        break missingId;
      }

      id = R.id.kidsPoster;
      ImageView kidsPoster = ViewBindings.findChildViewById(rootView, id);
      if (kidsPoster == null) {
        break missingId;
      }

      id = R.id.kidsRating;
      TextView kidsRating = ViewBindings.findChildViewById(rootView, id);
      if (kidsRating == null) {
        break missingId;
      }

      id = R.id.kidsTitle;
      TextView kidsTitle = ViewBindings.findChildViewById(rootView, id);
      if (kidsTitle == null) {
        break missingId;
      }

      id = R.id.kidsTitleWrap;
      // This is the last required lookup. Reaching the return means all seven children were found
      // and are non-null.
      LinearLayout kidsTitleWrap = ViewBindings.findChildViewById(rootView, id);
      if (kidsTitleWrap == null) {
        break missingId;
      }

      return new ItemContentKidsBinding((RelativeLayout) rootView, cardRoot, fdKidsCard,
          kidsCardMediaContainer, kidsFav, kidsPoster, kidsRating, kidsTitle, kidsTitleWrap);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
