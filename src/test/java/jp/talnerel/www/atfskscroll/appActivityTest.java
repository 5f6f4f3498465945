/*
 * Tests the activity under Robolectric with the surface shadow standing in for the display. Each
 * test launches a fresh activity and picks the map and pad out of its layout by child index. The
 * tests check layout sizes, pad touch handling and highlighting, one-tile scroll steps and the
 * stops at the map edges, tile drawing from the sheet, the frame-time text, and that rendering
 * ends on destroy. Checks on the map read bitmaps posted by the render thread, so they sleep to
 * let it post.
 */
package jp.talnerel.www.atfskscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class, qualifiers = "w480dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class appActivityTest {
    /**
     * This opaque grey is the colour a pressed triangle is drawn in; the pad tests compare single
     * pixels against it.
     */
    private static final int HIGHLIGHT = 0xff808080;
    // One point inside each triangle of the 120x120 pad: up, right, down, left.
    private static final int[][] TRIANGLES = {{60,20},{100,60},{60,100},{20,60}};
    /**
     * Indexed alongside TRIANGLES: pressing TRIANGLES[i] must set pad_active to DIRECTIONS[i]. The
     * scroll tests use the same index 0..3 to pick a triangle.
     */
    private static final int[] DIRECTIONS = {SoftPad.PADACTIVE_UP, SoftPad.PADACTIVE_RIGHT,
            SoftPad.PADACTIVE_DOWN, SoftPad.PADACTIVE_LEFT};

    /**
     * These fields are set afresh by launch for each test. A test that destroys the activity
     * itself nulls app, so close skips it.
     */
    private ActivityController<appActivity> app;
    private appView map;
    private SoftPad pad;
    private ShadowDisplaySurfaceView screen;

    @Before
    public void launch() throws Exception {
        app = Robolectric.buildActivity(appActivity.class).setup();
        ViewGroup layout = (ViewGroup)((ViewGroup)app.get().findViewById(android.R.id.content)).getChildAt(0);
        map = (appView)layout.getChildAt(0);
        pad = (SoftPad)layout.getChildAt(1);
        // The shadow attached to the map holds the frames the render thread posts.
        screen = Shadow.extract(map);
        // This lets a first frame be posted, because some tests read frame() at once.
        Thread.sleep(100);
    }

    @After
    public void close(){
        // app is null when a test already took the activity through destroy itself.
        if(app != null) app.pause().stop().destroy();
    }

    private boolean touch(int action, float x, float y){
        // Event time, down time and meta state are all 0. The result is whether the pad handled
        // the event.
        return pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private Bitmap drawnPad(){
        // 120x120 is the pad's laid-out size, so bitmap pixels line up with touch coordinates.
        Bitmap bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bmp));
        return bmp;
    }

    // Launch

    @Test
    public void launchStacksMapAndPadInPortrait(){
        assertSizes();
        // In portrait the pad starts exactly where the map ends.
        assertEquals(map.getBottom(), pad.getTop());
    }

    @Test
    @Config(qualifiers = "+land")
    public void launchPutsPadBesideMapInLandscape(){
        assertSizes();
        assertEquals(map.getRight(), pad.getLeft());
    }

    private void assertSizes(){
        // The sizes are the same in both orientations; only the pad's placement differs.
        assertEquals(400, map.getWidth());
        assertEquals(400, map.getHeight());
        assertEquals(120, pad.getWidth());
        assertEquals(120, pad.getHeight());
    }

    // Pad

    @Test
    public void padTouchSetsDirectionAndHighlightsOnlyThatTriangle(){
        // Each new DOWN comes without an UP in between, and it must still replace the direction.
        // Exactly one sample point may be highlighted each time.
        for(int i=0;i<4;i++){
            assertTrue(touch(MotionEvent.ACTION_DOWN, TRIANGLES[i][0], TRIANGLES[i][1]));
            assertEquals(DIRECTIONS[i], pad.pad_active);
            Bitmap drawn = drawnPad();
            for(int j=0;j<4;j++){
                assertEquals(i == j, drawn.getPixel(TRIANGLES[j][0], TRIANGLES[j][1]) == HIGHLIGHT);
            }
        }
    }

    @Test
    public void padPointOnMainDiagonalGoesLeft(){
        touch(MotionEvent.ACTION_DOWN, 60, 20);
        // (30,30) lies on y == x, where the up and left triangles meet; the MOVE must turn the
        // direction from UP to LEFT.
        touch(MotionEvent.ACTION_MOVE, 30, 30);
        assertEquals(SoftPad.PADACTIVE_LEFT, pad.pad_active);
    }

    @Test
    public void padClearsOnMoveOutsideLiftAndCancel(){
        // Both a lift and a cancel must clear the direction and be reported as handled.
        int[] clearing = {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL};
        for(int action : clearing){
            touch(MotionEvent.ACTION_DOWN, 60, 20);
            assertTrue(touch(action, 60, 20));
            assertEquals(0, pad.pad_active);
        }
        touch(MotionEvent.ACTION_DOWN, 60, 20);
        // y -1 is just above the pad, so the move leaves it; that clears the direction and the up
        // triangle is redrawn plain.
        assertTrue(touch(MotionEvent.ACTION_MOVE, 60, -1));
        assertEquals(0, pad.pad_active);
        assertTrue(drawnPad().getPixel(60, 20) != HIGHLIGHT);
    }

    @Test
    public void padLeavesOtherActionsUnhandled(){
        touch(MotionEvent.ACTION_DOWN, 60, 20);
        // ACTION_OUTSIDE is not handled, and the direction set by the DOWN stays.
        assertFalse(touch(MotionEvent.ACTION_OUTSIDE, 60, 100));
        assertEquals(SoftPad.PADACTIVE_UP, pad.pad_active);
    }

    // Scroll

    /** Presses a triangle briefly, so that one step starts, and returns the frame after it. */
    private Bitmap step(int triangle, int holdMs) throws Exception {
        touch(MotionEvent.ACTION_DOWN, TRIANGLES[triangle][0], TRIANGLES[triangle][1]);
        // A hold of 100 ms is short enough that exactly one step starts.
        Thread.sleep(holdMs);
        touch(MotionEvent.ACTION_UP, 0, 0);
        // 1200 ms lets the step finish before the frame is read.
        Thread.sleep(1200);
        return screen.frame();
    }

    /** Whether the tiles of after show those of before moved by (dx,dy), below the text line. */
    private static boolean moved(Bitmap before, Bitmap after, int dx, int dy){
        // Samples every 10 px over x 40..350 and y 80..310. With a shift of at most 40 px, x+dx
        // ranges over 0..390 and y+dy over 40..350, all inside 400x400.
        for(int y=80;y<320;y+=10){
            for(int x=40;x<360;x+=10){
                // One differing sample fails the whole check, so the tile pixels must match
                // exactly.
                if(after.getPixel(x + dx, y + dy) != before.getPixel(x, y)) return false;
            }
        }
        return true;
    }

    @Test
    public void holdingADirectionScrollsOneWholeTilePerStep() throws Exception {
        // Right, down, left, up: the tiles move the other way by 40 px.
        int[][] shifts = {{1,-40,0},{2,0,-40},{3,40,0},{0,0,40}};
        // Each shifts row is {triangle, dx, dy}. Each frame becomes the base for the next, so
        // right, down, left, up ends back at the start.
        Bitmap before = screen.frame();
        for(int[] shift : shifts){
            Bitmap after = step(shift[0], 100);
            assertTrue(moved(before, after, shift[1], shift[2]));
            before = after;
        }
    }

    @Test
    public void noStepStartsPastTheMapEdges() throws Exception {
        int[][] edges = {{0,0},{19,19}};
        for(int[] edge : edges){
            // x, y, v_x and v_y are all set to the edge. The 100 ms wait lets a frame at that
            // origin be posted first.
            ReflectionHelpers.setField(map, "x", edge[0]);
            ReflectionHelpers.setField(map, "y", edge[1]);
            ReflectionHelpers.setField(map, "v_x", edge[0]);
            ReflectionHelpers.setField(map, "v_y", edge[1]);
            Thread.sleep(100);
            // At (0,0) LEFT and UP, at (19,19) RIGHT and DOWN.
            int[] outward = edge[0] == 0 ? new int[]{3, 0} : new int[]{1, 2};
            for(int triangle : outward){
                Bitmap before = screen.frame();
                // Held 600 ms, well past one step's 100 ms, the tiles must still not move at all.
                assertTrue(moved(before, step(triangle, 600), 0, 0));
            }
        }
        // The render thread still draws: a step past the edge would end it out of the map.
        int frames = screen.frames();
        Thread.sleep(100);
        // frames() counts posts, so a rise within 100 ms shows the loop is still drawing.
        assertTrue(screen.frames() > frames);
    }

    // Drawing

    @Test
    public void visibleTilesComeFromTheSheetByTheMapNumbers(){
        // The sheet is 4 tiles of 40 px across: tile n sits at column n % 4 and row n / 4. For
        // example, n=6 is sampled at (100, 60).
        Bitmap sheet = BitmapFactory.decodeResource(app.get().getResources(), R.drawable.chip_40);
        int[] mapData = ReflectionHelpers.getField(map, "mapData");
        Bitmap frame = screen.frame();
        // At the start the origin is (10,10); 10x10 tiles show whole in the 400x400 view.
        for(int y=0;y<10;y++){
            for(int x=0;x<10;x++){
                // mapData is row-major with 30 tiles a row. Screen tile (0,0) reads index 10 +
                // 10*30 = 310.
                int n = mapData[x + 10 + (y + 10) * 30];
                // The offset of 35 puts row 0's sample at y 35, below the 30-pixel band where the
                // text line is searched.
                assertEquals(sheet.getPixel(n % 4 * 40 + 20, n / 4 * 40 + 20),
                        frame.getPixel(x * 40 + 35, y * 40 + 35));
            }
        }
    }

    @Test
    public void frameTimeLineIsDrawnAtTheTopInThreeColours() throws Exception {
        // All three colours must show up over 30 frames 20 ms apart, though not necessarily in one
        // frame.
        Set<Integer> textColours = Set.of(0xff800000, 0xff008000, 0xff000080);
        Set<Integer> seen = new HashSet<>();
        for(int i=0;i<30;i++){
            Bitmap frame = screen.frame();
            for(int y=0;y<30;y++){
                for(int x=0;x<400;x++){
                    if(textColours.contains(frame.getPixel(x, y))) seen.add(frame.getPixel(x, y));
                }
            }
            Thread.sleep(20);
        }
        assertEquals(textColours, seen);
    }

    // Lifecycle

    @Test
    public void framesStopOnceTheActivityIsDestroyed() throws Exception {
        // Ensures rendering had started, so the later check is not trivially met.
        assertTrue(screen.frames() > 0);
        Thread render = ReflectionHelpers.getField(map, "thread");
        boolean[] renderingAfterDestroyed = {false};
        // Runs right after the view's own callback: by then the thread must have ended, as a
        // frame begun after it would get no canvas on a device.
        map.getHolder().addCallback(new SurfaceHolder.Callback(){
            public void surfaceCreated(SurfaceHolder holder){}
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
            public void surfaceDestroyed(SurfaceHolder holder){
                renderingAfterDestroyed[0] = render.isAlive();
            }
        });
        // Destroy detaches the view, and the shadow then calls surfaceDestroyed on each callback
        // in the order they were added. app is nulled so close does not destroy again.
        app.pause().stop().destroy();
        app = null;
        assertFalse(renderingAfterDestroyed[0]);
        Thread.sleep(100);
        int frames = screen.frames();
        // After settling, the count must stay fixed for 300 ms.
        Thread.sleep(300);
        assertEquals(frames, screen.frames());
    }
}
