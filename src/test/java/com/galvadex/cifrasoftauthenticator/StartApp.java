/*
 * Takes screenshots of the app's three pager pages on a 360x640dp xhdpi screen with native
 * graphics. It finds the launcher activity through the package manager rather than by name and
 * sets it up with Robolectric. For each page it switches the ViewPager without animation, idles
 * the main looper, draws the window's decor view into a bitmap and writes
 * target/screenshots/pageN.png.
 */
package com.galvadex.cifrasoftauthenticator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command (README): launches the app's launcher activity, screenshots its three pages. Not in `mvn test`. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent's component, so the test follows whatever
        // activity the manifest marks as launcher.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            // Runs the fragment transactions and layout queued by setCurrentItem, so the bitmap
            // shows the new page.
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "page" + i + ".png"))) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + new File(dir, "page" + i + ".png").getAbsolutePath());
        }
    }
}
