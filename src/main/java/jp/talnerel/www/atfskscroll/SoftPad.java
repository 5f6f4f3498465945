/*
 * A square touch pad split by its two diagonals into four triangles, one for each direction. A
 * touch inside the view stores the direction of the triangle under the finger in pad_active and
 * redraws. Leaving the bounds, lifting or cancelling clears pad_active to 0. onSizeChanged builds
 * the triangle paths that onDraw fills for each set bit, and other code reads pad_active to learn
 * which direction is pressed.
 */
package jp.talnerel.www.atfskscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SoftPad extends View{
    /**
     * These are single-bit flags, so onDraw can test each direction with a mask; onTouchEvent
     * stores only one of them at a time, or 0 for none.
     */
    public static final int PADACTIVE_UP    = 1;
    public static final int PADACTIVE_RIGHT = 2;
    public static final int PADACTIVE_DOWN  = 4;
    public static final int PADACTIVE_LEFT  = 8;

    private Paint bg_paint = null;
    private Paint active_paint = null;

    public int pad_active = 0;

    private Path path_up    = new Path();
    private Path path_right = new Path();
    private Path path_down  = new Path();
    private Path path_left  = new Path();
    @Override
    public boolean onTouchEvent(MotionEvent e){
        boolean onHold=true;
        switch(e.getAction()){
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            if(e.getX() < 0 || e.getX() > getWidth() ||
               e.getY() < 0 || e.getY() > getHeight()){
                pad_active = 0;
            }
            else{
                // x > y puts the point above the main diagonal, and x < height - y puts it above
                // the other diagonal; in a 120 by 120 pad, (60,10) gives UP and (100,60) gives
                // RIGHT.
                if(e.getX() > e.getY()){
                    if(e.getX() < getHeight() - e.getY())
                        pad_active = PADACTIVE_UP   ;
                    else
                        pad_active = PADACTIVE_RIGHT;
                }
                // A point lying on the main diagonal falls to this branch, so LEFT or DOWN takes
                // that tie.
                if(e.getX() <= e.getY()){
                    if(e.getX() < getHeight() - e.getY())
                        pad_active = PADACTIVE_LEFT ;
                    else
                        pad_active = PADACTIVE_DOWN ;
                }
            }
            invalidate();
            onHold=true;
            break;

        // onHold stays true here, so the release is consumed as well.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pad_active = 0;
            invalidate();
            break;

        default:
            onHold=false;
            break;
        }
        return onHold;
    }

    /**
     * Each triangle joins two neighbouring corners with the centre, using width-1 and height-1 as
     * the far edges so every shape stays inside the view.
     */
    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh){
        path_up.moveTo(0,0);
        path_up.lineTo(getWidth()/2, getHeight()/2);
        path_up.lineTo(getWidth()-1, 0);
        path_up.close();
        path_right.moveTo(getWidth()-1, 0);
        path_right.lineTo(getWidth()/2, getHeight()/2);
        path_right.lineTo(getWidth()-1, getHeight()-1);
        path_right.close();
        path_down.moveTo(getWidth()-1, getHeight()-1);
        path_down.lineTo(getWidth()/2, getHeight()/2);
        path_down.lineTo(0, getHeight()-1);
        path_down.close();
        path_left.moveTo(0,0);
        path_left.lineTo(getWidth()/2, getHeight()/2);
        path_left.lineTo(0, getHeight()-1);
        path_left.close();
    }

    @Override
    protected void onDraw(Canvas cv){
        cv.drawRect(0,0,getWidth(),getHeight(),bg_paint);
        if((pad_active & PADACTIVE_UP) != 0){
            cv.drawPath(path_up,active_paint);
        }
        if((pad_active & PADACTIVE_RIGHT) != 0){
            cv.drawPath(path_right,active_paint);
        }
        if((pad_active & PADACTIVE_DOWN) != 0){
            cv.drawPath(path_down,active_paint);
        }
        if((pad_active & PADACTIVE_LEFT) != 0){
            cv.drawPath(path_left,active_paint);
        }
    }

    public SoftPad(Context context){
        super(context);
        setClickable(true);
        bg_paint = new Paint();
        bg_paint.setColor(Color.LTGRAY);
        active_paint = new Paint();
        // Opaque mid grey, darker than the light grey background, so the pressed triangle stands
        // out.
        active_paint.setColor(0xff808080);
    }
}
