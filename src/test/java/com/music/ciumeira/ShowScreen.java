/*
 * Prints a text view of one launched screen and saves a picture of it. ScreenHost starts the
 * activity named by the screen system property with a launcher intent. The recycler's attached
 * rows are then listed by title and description, with an activated row marked "> ", followed by
 * the now-playing title and times read from the window's decor view. Finally the decor view is
 * drawn into a bitmap and written as a PNG under target.
 */
package com.music.ciumeira;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the screen named by -Dscreen under Robolectric as a launcher starts it, prints what it shows (title,
 * rows, now-playing line) and writes a PNG of it to target/SCREEN.png:
 * mvn -q test -Dtest=ShowScreen -Dscreen=Audio498911
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class ShowScreen {
    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen");
        if (screen == null) {
            // Without a name there is no activity to start, so stop with the usage hint.
            throw new IllegalArgumentException("name the screen: -Dscreen=Audio498911");
        }
        Activity activity = new ScreenHost().start(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();

        StringBuilder shown = new StringBuilder(activity.getTitle()).append('\n');
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Only child views currently laid out are listed, not every adapter item, so rows scrolled
        // out of view are missing.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Example: an activated row titled "Intro" with an empty description prints "> Intro"
            // and a newline, with no " - ".
            shown.append(row.isActivated() ? "> " : "  ").append(text(row, R.id.row_title));
            String description = text(row, R.id.row_description);
            shown.append(description.isEmpty() ? "" : " - " + description).append('\n');
        }
        View decor = activity.getWindow().getDecorView();
        // text gives "" for a view id that isn't found, so a screen without these views prints
        // blanks around " / ".
        shown.append("Now playing: ").append(text(decor, R.id.track_title)).append("  ")
                .append(text(decor, R.id.time_current)).append(" / ").append(text(decor, R.id.time_total));
        System.out.println(shown);

        // Size comes from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist in the working directory.
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
