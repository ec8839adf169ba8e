/*
 * Starts the app as the launcher would, under Robolectric: prints each visible control with its
 * text and state, and saves the screen to target/main-screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.prinemex.floatingclock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Native graphics mode makes drawing into the bitmap produce real pixels, and the qualifiers fix
 * the screen at 411 by 891 dp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prinemex.floatingclock", MainActivity.class.getName());
        // setup() takes the activity through create, start and resume, so its views have a size
        // before drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.findViewById(android.R.id.content);
        print(root);
        // Drawing from the root view captures the whole window, not just the content area.
        View screen = root.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create
        // missing directories.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Groups print no line of their own; only leaf views are listed, in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
            return;
        }
        String line = view.getClass().getSimpleName();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty text falls back to the hint, so empty fields show their prompt.
            line += " \"" + (text.length() > 0 ? text : ((TextView) view).getHint()) + "\"";
        }
        if (view instanceof CompoundButton) {
            line += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        if (view instanceof ProgressBar) {
            // A SeekBar is a ProgressBar, so sliders print their position out of their maximum.
            line += " " + ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax();
        }
        // Disabled controls are marked so they stand out in the listing.
        System.out.println(line + (view.isEnabled() ? "" : " (disabled)"));
    }
}
