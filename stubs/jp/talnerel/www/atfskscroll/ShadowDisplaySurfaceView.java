package jp.talnerel.www.atfskscroll;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display under Robolectric, not part of the app: it creates the
 * surface once the view is laid out, hands lockCanvas() a canvas over a bitmap the size of the
 * view, keeps each posted frame as what the screen shows, and destroys the surface on detach.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Display _holder = new Display();
    private Bitmap back;
    private Bitmap shown;
    private int posted;

    @Implementation
    @Override
    protected SurfaceHolder getHolder(){
        return _holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow(){
        // Posted so that it runs after the layout pass, as the device creates the surface then.
        view.post(() -> {
            for(SurfaceHolder.Callback cb : _holder.getCallbacks()){
                cb.surfaceCreated(_holder);
            }
            for(SurfaceHolder.Callback cb : _holder.getCallbacks()){
                cb.surfaceChanged(_holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow(){
        for(SurfaceHolder.Callback cb : _holder.getCallbacks()){
            cb.surfaceDestroyed(_holder);
        }
    }

    /** The last posted frame, or null before the first. */
    public synchronized Bitmap frame(){
        return shown;
    }

    public synchronized int frames(){
        return posted;
    }

    private class Display extends FakeSurfaceHolder {
        // Called in the order they were added, as on a device.
        private final Set<SurfaceHolder.Callback> callbacks = new LinkedHashSet<>();

        @Override
        public void addCallback(SurfaceHolder.Callback callback){
            callbacks.add(callback);
        }

        @Override
        public Set<SurfaceHolder.Callback> getCallbacks(){
            return callbacks;
        }

        @Override
        public Canvas lockCanvas(){
            if(back == null){
                back = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas){
            synchronized(ShadowDisplaySurfaceView.this){
                shown = back.copy(Bitmap.Config.ARGB_8888, false);
                posted++;
            }
        }
    }
}
