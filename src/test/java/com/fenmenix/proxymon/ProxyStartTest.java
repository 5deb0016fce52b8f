/*
 * Copies any capture tree named by the captures property into the capture folder before
 * openCaptures, so that the first listing already includes it. It then expands every group, so
 * that child rows exist to print, and renders the rows through the adapter to get their text.
 * Finally it checks for the server banner lines.
 */
package com.fenmenix.proxymon;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part under Robolectric. Runs the app with the server's stand-in from
 * stubs/ on the capture files of -Dcaptures=DIR, prints the log and the capture list, and writes
 * target/proxymon.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProxyStartTest extends AppTest {
    @Test
    public void start() throws Exception {
        start("stubs");
        String captures = System.getProperty("captures");
        if (captures != null) {
            Path from = Paths.get(captures);
            try (Stream<Path> files = Files.walk(from)) {
                // Casting the method reference to Iterable lets for-each walk the stream. The try
                // block closes the directory handles the walk holds.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // The path relative to the source folder is resolved under captureDir, so the
                    // folder/host/file layout is kept. Files.copy throws if the target already
                    // exists.
                    Path to = activity.captureDir.toPath().resolve(from.relativize(file).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(file, to);
                }
            }
        }
        openCaptures();
        click(R.id.mode_button);
        for (CharSequence line : activity.controller.lines) System.out.println("log: " + line);
        CaptureExpandableAdapter rows = (CaptureExpandableAdapter) activity.panel.listAdapter;
        for (int group = 0; group < rows.getGroupCount(); group++) {
            System.out.println("capture: " + ((TextView) rows.getGroupView(group, true, null, activity.panel.listView)).getText());
            for (int child = 0; child < rows.getChildrenCount(group); child++) {
                System.out.println("capture:   " + ((TextView) rows.getChildView(group, child, false, null, activity.panel.listView)).getText());
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size. NATIVE graphics mode is what makes Robolectric
        // draw real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "proxymon.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(logHas("# proxymon") && logHas("# server :"));
    }
}
