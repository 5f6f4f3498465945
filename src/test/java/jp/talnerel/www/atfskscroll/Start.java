/*
 * Builds a screenshot of the running app from two sources: the ordinary view tree drawn onto a
 * bitmap the size of the root layout, then the last frame kept by the surface shadow, laid over
 * the map's place in that layout. The second step is needed because the surface shadow keeps its
 * frames in its own bitmap, which layout.draw does not include.
 */
package jp.talnerel.www.atfskscroll;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: runs appActivity in Robolectric as the launcher does, lets the render loop run for
 * two seconds, writes what the screen shows to target/screen.png, then closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class, qualifiers = "w480dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<appActivity> app = Robolectric.buildActivity(appActivity.class).setup();
        // The render loop posts frames on its own thread, so the test waits instead of stepping a
        // looper.
        Thread.sleep(2000);
        // The content frame's first child is the activity's layout, and that layout's child 0 is
        // the map surface.
        ViewGroup layout = (ViewGroup)((ViewGroup)app.get().findViewById(android.R.id.content)).getChildAt(0);
        View map = layout.getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(screen);
        layout.draw(cv);
        // This needs at least one posted frame, as frame() is null before the first; the map's
        // left and top put it where the view sits.
        cv.drawBitmap(((ShadowDisplaySurfaceView)Shadow.extract(map)).frame(), map.getLeft(), map.getTop(), null);
        try(FileOutputStream out = new FileOutputStream("target/screen.png")){
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Destroying detaches the view, which destroys the surface, so rendering ends before the
        // test returns.
        app.pause().stop().destroy();
    }
}
