/*
 * Starts the tuner screen under Robolectric, prints the resource name and text of each readout
 * view, then draws the window's decor view into a bitmap and writes it as a PNG to
 * target/screen.png. It asserts nothing and fails only if a step throws.
 */
package pl.weldevo.toolstuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The launcher's part: starts the tuner screen, prints its readout and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SPL spl = Robolectric.buildActivity(SPL.class).setup().get();
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.v_sound, R.id.v_freq, R.id.line, R.id.st1, R.id.st2, R.id.st3, R.id.st4, R.id.st5, R.id.st6}) {
            out.append(spl.getResources().getResourceEntryName(id)).append(": ")
                    .append(((TextView) spl.findViewById(id)).getText()).append('\n');
        }
        System.out.print(out);
        View root = spl.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // try-with-resources closes the file; the target directory must already exist.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
