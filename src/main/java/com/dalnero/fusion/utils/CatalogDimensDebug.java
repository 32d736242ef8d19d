/*
 * Writes a Logcat report, under tag CatalogDimens, of which resources the device resolved for the
 * catalog screens. log is the only entry point. It prints device metrics, derives the matching
 * smallest-width buckets from SW_BUCKETS, inflates the poster item layout to infer which layout
 * variant loaded, and then prints selected dimens and the grid span integer. For each dimen or
 * integer it guesses the source folder: it resolves the same resource again in separate
 * Configuration contexts at fixed smallest widths and notes where the value changes. The only
 * shared state is the timestamp used to throttle repeated calls.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalnero.fusion.R;

import java.util.Locale;

/**
 * DEBUG Filmes/Séries: dimensões e resoluções carregadas no runtime (Logcat tag CatalogDimens).
 * Mostra dp, px e o conjunto de values-sw##dp/ ativo + layout da capa (XML inflate).
 */
public final class CatalogDimensDebug {

    public static final String TAG = "CatalogDimens";

    /**
     * Gate checked first by log; when it returns false, log exits before touching resources or the
     * throttle timestamp.
     */
    public static boolean isEnabled() {
        return false;
    }

    /**
     * Smallest-width thresholds in dp, in ascending order. Both bucket describers rely on this
     * order, so the last match is the largest threshold not above the device's width.
     */
    private static final int[] SW_BUCKETS = {320, 360, 400, 540, 600, 720, 1440};
    /**
     * Uptime of the last printed report. It is volatile so a write from one thread is visible to
     * the next caller.
     */
    private static volatile long lastLogUptimeMs = 0;

    private CatalogDimensDebug() {}

    public static void log(@NonNull Context context, @Nullable String screen) {
        if (!isEnabled()) {
            return;
        }
        /* Chamadas com tela em menos de 400 ms da anterior são ignoradas. */
        long now = android.os.SystemClock.uptimeMillis();
        // A null screen bypasses the throttle. Every printed report still moves the timestamp, so
        // a null call can suppress a named call made within 400 ms after it.
        if (now - lastLogUptimeMs < 400 && screen != null) {
            return;
        }
        lastLogUptimeMs = now;

        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A null screen gives no prefix; otherwise every line starts with the screen name and a
        // separator, so reports from different screens can be told apart.
        String prefix = screen != null ? screen + " | " : "";

        Log.i(TAG, prefix + "========== DIMENS / LAYOUT ATIVOS ==========");
        Log.i(TAG, prefix + "DEVICE | sw=" + config.smallestScreenWidthDp + "dp"
                + " | screen=" + config.screenWidthDp + "x" + config.screenHeightDp + "dp"
                + " | densityDpi=" + config.densityDpi
                + " | density=" + dm.density
                + " | px=" + dm.widthPixels + "x" + dm.heightPixels);

        Log.i(TAG, prefix + "BUCKETS_SW_ATIVOS | " + describeMatchingSwBuckets(config.smallestScreenWidthDp));
        Log.i(TAG, prefix + "BUCKET_SW_PRINCIPAL | " + primarySwBucket(config.smallestScreenWidthDp));
        Log.i(TAG, prefix + "LAYOUT_CAPA | " + detectPosterLayoutBucket(context));

        logDimenLine(context, prefix, "card_home_width", R.dimen.card_home_width);
        logDimenLine(context, prefix, "card_home_height", R.dimen.card_home_height);
        logDimenLine(context, prefix, "card_movie_width", R.dimen.card_movie_width);
        logDimenLine(context, prefix, "card_movie_height", R.dimen.card_movie_height);
        logDimenLine(context, prefix, "card_movie_margin_horizontal", R.dimen.card_movie_margin_horizontal);
        logDimenLine(context, prefix, "card_movie_margin_vertical", R.dimen.card_movie_margin_vertical);
        logDimenLine(context, prefix, "catalog_poster_inner_corner_radius", R.dimen.catalog_poster_inner_corner_radius);
        // getDimensionPixelSize gives the integer pixel size, unlike the float getDimension that
        // logDimenLine converts.
        Log.i(TAG, prefix + "GLIDE_DECODE | poster_grid usa card_movie_width x card_movie_height"
                + " (px=" + context.getResources().getDimensionPixelSize(R.dimen.card_movie_width)
                + "x" + context.getResources().getDimensionPixelSize(R.dimen.card_movie_height) + ")");

        /* Container/padding da grade. */
        logDimenLine(context, prefix, "filmes_container_padding_start", R.dimen.filmes_container_padding_start);
        logDimenLine(context, prefix, "filmes_container_padding_end", R.dimen.filmes_container_padding_end);
        logDimenLine(context, prefix, "filmes_container_padding_top", R.dimen.filmes_container_padding_top);

        // The span count comes from the device's merged resources; detectIntegerSource only labels
        // where it probably came from.
        int spanCount = context.getResources().getInteger(R.integer.grid_span_count_filmes_series);
        Log.i(TAG, prefix + "INTEGER | grid_span_count_filmes_series=" + spanCount
                + " | origem~=" + detectIntegerSource(context, R.integer.grid_span_count_filmes_series, spanCount));

        Log.i(TAG, prefix + "==========================================");
    }

    /**
     * Prints one dimen as dp and px with its guessed source folder. dp is px divided by density,
     * so 330 px at density 2.75 logs as 120.0dp (330px).
     */
    private static void logDimenLine(
            Context context,
            String prefix,
            String name,
            int resId) {
        float px = context.getResources().getDimension(resId);
        float dp = px / context.getResources().getDisplayMetrics().density;
        String source = detectDimenSource(context, resId);
        Log.i(
                TAG,
                prefix + "DIMEN | "
                        + name
                        + "=" + formatDp(dp)
                        + "dp (" + formatPx(px) + "px)"
                        + " | origem~=" + source);
    }

    /**
     * Lists every bucket whose threshold the device meets, cumulatively. For example, sw=411 gives
     * values + values-sw320dp + values-sw360dp + values-sw400dp, and sw=300 gives just values.
     */
    private static String describeMatchingSwBuckets(int smallestWidthDp) {
        StringBuilder sb = new StringBuilder("values");
        for (int bucket : SW_BUCKETS) {
            if (smallestWidthDp >= bucket) {
                sb.append(" + values-sw").append(bucket).append("dp");
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the last matching bucket. For example, sw=411 ends as values-sw400dp and reports
     * "sw>=400"; below 320 it stays values and reports sw>=0.
     */
    private static String primarySwBucket(int smallestWidthDp) {
        String primary = "values";
        for (int bucket : SW_BUCKETS) {
            if (smallestWidthDp >= bucket) {
                primary = "values-sw" + bucket + "dp";
            }
        }
        return primary + " (override de dimens.xml com sw>=" + extractSw(primary) + ")";
    }

    /**
     * Recovers the number from a name built by primarySwBucket. Plain values maps to 0, and any
     * parse failure also falls back to 0.
     */
    private static int extractSw(String primary) {
        if ("values".equals(primary)) {
            return 0;
        }
        try {
            return Integer.parseInt(primary.replace("values-sw", "").replace("dp", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Identifica o último bucket values-sw que altera o valor carregado no device. */
    private static String detectDimenSource(Context context, int resId) {
        Configuration base = context.getResources().getConfiguration();
        float actual = context.getResources().getDimension(resId);
        int actualSw = base.smallestScreenWidthDp;
        String baseFile = "values/dimens.xml";
        int[] swList = {320, 360, 400, 540, 600, 720};
        // Width 280 is below every threshold in swList, so its value serves as the values/
        // baseline.
        float prev = dimenAtSmallestWidth(context, resId, 280);
        String source = baseFile;

        // Walks the thresholds upward and stops at the first one above the device's width. The
        // source becomes the last threshold whose value moved by more than half a pixel from the
        // previous step. For example, on sw=600 with 100, 100, 120, 120, 120, 150 px at 320
        // through 600, the result is values-sw600dp/dimens.xml.
        for (int sw : swList) {
            if (actualSw < sw) {
                break;
            }
            float current = dimenAtSmallestWidth(context, resId, sw);
            if (Math.abs(current - prev) > 0.5f) {
                source = "values-sw" + sw + "dp/dimens.xml";
            }
            prev = current;
        }
        // Cross-check: resolving again at the device's exact sw should reproduce the loaded value;
        // a gap beyond 0.5 px appends the merge note.
        float atActualSw = dimenAtSmallestWidth(context, resId, actualSw);
        if (Math.abs(atActualSw - actual) > 0.5f) {
            source = source + " (valor atual do merge)";
        }
        return source;
    }

    /**
     * Same change-point scan as detectDimenSource, but only at 400 and 600, with exact comparison
     * and no stop at the device's width. The value after => is the one actually loaded.
     */
    private static String detectIntegerSource(Context context, int resId, int value) {
        String baseFile = "values/integers.xml";
        int[] swList = {400, 600};
        int prev = integerAtSmallestWidth(context, resId, 280);
        String source = baseFile;
        for (int sw : swList) {
            int current = integerAtSmallestWidth(context, resId, sw);
            if (current != prev) {
                source = "values-sw" + sw + "dp/integers.xml";
            }
            prev = current;
        }
        return source + " => " + value;
    }

    /**
     * Compares the inflate-based guess with the bucket implied by the device's sw. It appends an
     * expected-layout note when the guess lacks that bucket's marker text.
     */
    private static String detectPosterLayoutBucket(@NonNull Context context) {
        int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
        String viaInflate = inflatePosterLayoutBucket(context);
        if (sw >= 720 && !viaInflate.contains("sw720")) {
            return viaInflate + " (esperado layout-sw720dp para sw>=" + sw + ")";
        }
        if (sw >= 360 && sw < 720 && !viaInflate.contains("sw360")) {
            return viaInflate + " (esperado layout-sw360dp para sw=" + sw + ")";
        }
        if (sw < 360 && !viaInflate.contains("base")) {
            return viaInflate + " (esperado layout/ base para sw=" + sw + ")";
        }
        return viaInflate;
    }

    private static String inflatePosterLayoutBucket(@NonNull Context context) {
        try {
            // Inflating with no parent and attachToRoot false only builds a detached tree for
            // inspection, so the root itself gets no layout params.
            View root = LayoutInflater.from(context).inflate(
                    R.layout.item_content_with_title,
                    null,
                    false);
            if (root == null) {
                return "layout/item_content_with_title.xml (inflate null)";
            }
            View card = root.findViewById(R.id.layout_card_container);
            String rootName = root.getClass().getSimpleName();
            String cardW = describeViewWidth(card);
            // The variant is inferred from the root type, not read from the file. A
            // ConstraintLayout root is taken as an sw-qualified file, and the device's sw chooses
            // sw720 or sw360. Any other root type is reported as the base layout.
            if (root instanceof ConstraintLayout) {
                int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
                if (sw >= 720) {
                    return "layout-sw720dp/item_content_with_title.xml"
                            + " | root=" + rootName
                            + " | card=" + cardW;
                }
                return "layout-sw360dp/item_content_with_title.xml"
                        + " | root=" + rootName
                        + " | card=" + cardW;
            }
            return "layout/item_content_with_title.xml"
                    + " | root=" + rootName
                    + " | card=" + cardW;
        } catch (Exception e) {
            return "layout/item_content_with_title.xml (erro: " + e.getMessage() + ")";
        }
    }

    private static String describeViewWidth(@Nullable View view) {
        if (view == null) {
            return "null";
        }
        // Missing layout params default to -2, the value of WRAP_CONTENT, so such a view reports
        // wrap_content. A width of 0 falls through to unspecified.
        int w = view.getLayoutParams() != null ? view.getLayoutParams().width : -2;
        if (w == ViewGroup.LayoutParams.MATCH_PARENT) {
            return "match_parent";
        }
        if (w == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return "wrap_content";
        }
        if (w > 0) {
            return w + "px";
        }
        return "unspecified";
    }

    private static float dimenAtSmallestWidth(Context context, int resId, int smallestWidthDp) {
        // Copies the live configuration so only the smallest width differs. screenWidthDp is
        // raised to at least that value, since width cannot be below the smallest width. Each call
        // builds a new configuration context to resolve a single resource.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.smallestScreenWidthDp = smallestWidthDp;
        config.screenWidthDp = Math.max(config.screenWidthDp, smallestWidthDp);
        Context configured = context.createConfigurationContext(config);
        return configured.getResources().getDimension(resId);
    }

    private static int integerAtSmallestWidth(Context context, int resId, int smallestWidthDp) {
        // Same override as dimenAtSmallestWidth, but resolving an integer.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.smallestScreenWidthDp = smallestWidthDp;
        config.screenWidthDp = Math.max(config.screenWidthDp, smallestWidthDp);
        Context configured = context.createConfigurationContext(config);
        return configured.getResources().getInteger(resId);
    }

    private static String formatDp(float dp) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, giving for
        // example 120.0.
        return String.format(Locale.US, "%.1f", dp);
    }

    private static String formatPx(float px) {
        // Rounds to the nearest whole pixel, so 330.4 gives 330.
        return String.valueOf(Math.round(px));
    }
}
