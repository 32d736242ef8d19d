package com.dalnero.fusion.ui;

import static com.dalnero.fusion.TestSession.texts;
import static com.dalnero.fusion.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalnero.fusion.MainActivity;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A platform's catalog (Home's platform tiles): the categories named after it, its hero, an item's details. */
@RunWith(RobolectricTestRunner.class)
public class StreamingDynamicActivityTest {

    @Test
    public void netflixTileListsOnlyNetflixCategoriesAndTheHeroShowsTheRuntime() {
        TestSession.signIn("demo", "demo123");
        MainActivity main = TestSession.startMain();
        main.findViewById(R.id.btn_netflix).performClick();
        // The tile only starts the activity; building it from this intent makes its extras decide
        // which platform is shown.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StreamingDynamicActivity.class.getName(), intent.getComponent().getClassName());

        StreamingDynamicActivity activity = Robolectric.buildActivity(StreamingDynamicActivity.class, intent).setup().get();
        View catalog = activity.findViewById(R.id.rv_catalog);
        // Up to 20 s, because the catalog is loaded from the server.
        waitFor(() -> texts(catalog).contains("Céu de Chumbo"), 20000);
        // Only "Filmes Netflix" matches the tile; the other categories' first movie is A Grande Fuga
        assertFalse(texts(catalog).toString(), texts(catalog).contains("A Grande Fuga"));
        // TMDB's runtime (90 min) for the hero, the same value the details screen reads
        waitFor(() -> activity.findViewById(R.id.tv_duration).isShown(), 10000);
        assertEquals("1h 30m", texts(activity.findViewById(R.id.tv_duration)).get(0));

        // findViewById on the list returns the first card, so the click opens the first movie.
        catalog.findViewById(R.id.layout_card_container).performClick(); // the poster above the title
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The id travels as a String extra.
        assertEquals("205", details.getStringExtra("movie_id"));
    }
}
