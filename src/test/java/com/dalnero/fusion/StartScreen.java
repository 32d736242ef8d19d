/*
 * Builds the launcher on a landscape TV-sized screen with no navigation mode chosen and prints the
 * texts a new user first sees. It then draws the whole window into a bitmap and writes it as a
 * PNG, failing if the encoding does not succeed. Native graphics mode lets the window be drawn
 * into real pixels.
 */
package com.dalnero.fusion;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stand-in and the launcher (LoginActivity) on a TV screen, as a new user
 * first sees it. Logs the visible texts and writes target/start/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi-notouch")
public class StartScreen {

    @Test
    public void firstScreen() throws Exception {
        // Forgets any navigation mode kept by an earlier test, so the screen is the one of a first
        // start.
        TestSession.newDevice();
        System.out.println("stand-in: " + TestSession.server());
        // visible() attaches the window, so views get a size and isShown can be true.
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        TestSession.waitFor(() -> true, 0);
        View root = launcher.getWindow().getDecorView().getRootView();
        StringJoiner texts = new StringJoiner(" | ");
        collect(root, texts);
        System.out.println("first screen (" + launcher.getClass().getSimpleName() + "): " + texts);

        // The bitmap takes the size the window was laid out at under the configured qualifiers.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory of the test run.
        File out = new File("target/start/first-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect; compress returns false if
            // writing fails.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out.getAbsolutePath());
    }

    /**
     * Depth-first in child order; a hidden view ends the walk for its whole subtree, and empty
     * texts are left out, unlike TestSession.texts.
     */
    private static void collect(View v, StringJoiner texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
