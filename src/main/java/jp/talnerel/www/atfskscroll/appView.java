/*
 * Draws an 11 by 11 tile window of a randomly filled 30 by 30 map on a SurfaceView, and scrolls it
 * one tile at a time toward the direction held on the SoftPad. Creating the surface starts a
 * render thread that runs run. Each loop updates a small scroll state machine, draws a frame
 * through onDraw, and sleeps to aim at about 10 ms per loop. Destroying the surface clears _alive
 * and joins the thread. setChipBitmap must be called before the surface is created, because the
 * loop and onDraw read the map, the tile sheet and their sizes.
 */
package jp.talnerel.www.atfskscroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class appView extends SurfaceView
implements SurfaceHolder.Callback , Runnable {
    /**
     * Marked volatile so the render thread sees the stop request made on the UI thread.
     */
    private volatile boolean _alive;

    /**
     * Target length of one loop: 10,000,000 ns, which is 10 ms.
     */
    private final long process_default_ns = 1000L * 10000L;
    /**
     * frame_ns_sum adds up the intervals between loop starts, and frame_ms_disp holds their
     * average in milliseconds for the on-screen text.
     */
    private long frame_ns = 0 ,
            frame_ns_sum = 0 ,
            frame_ms_disp = 0;

    private SoftPad _pad;

    private Bitmap bmp_chips;
    private int chip_width,chip_height;
    private int chip_cols,chip_rows;
    private int map_cols,map_rows;
    private int[] mapData;

    private int x,y; // マップチップ左上の座標
    private int v_x,v_y; // 描画座標
    /**
     * Pixel offset added to every tile while a scroll is in progress, and 0 when idle.
     */
    private int v_dx,v_dy;
    /**
     * 0 when idle; otherwise the PADACTIVE_ flag of the scroll in progress.
     */
    private int scroll_dir;
    /**
     * Pixels moved so far in the current scroll, counting from 0 up to one tile.
     */
    private int scroll_pos;
    private int scroll_pixel;

    private SurfaceHolder _holder;
    private Thread thread;

    private Paint disp_paint;

    public appView(Context context,SoftPad pad){
        super(context);
        _holder = getHolder();
        _holder.addCallback(this);
        _pad = pad;
        disp_paint = new Paint();
        disp_paint.setTextSize(18);
    }

    public void setChipBitmap(Bitmap bmp,int cwidth,int cheight){
        // 一応コピーして保持
        bmp_chips = Bitmap.createBitmap(bmp);
        // チップイメージ情報
        chip_width = cwidth;
        chip_height = cheight;
        // 画面に表示する縦横タイル数
        chip_cols=11;
        chip_rows=11;
        // マップデータ縦横タイル数 ※ chip_cols,chip_rowsより大きい必要あり
        map_cols = 30;
        map_rows = 30;
        // マップデータ用領域
        mapData = new int[map_cols*map_rows];
        // マップデータ設定
        for(int n=0;n<mapData.length;n++){
            // Values run from 0 to 15, one for each tile in the 4 by 4 sheet that onDraw indexes.
            mapData[n]=(int)(Math.random()*16.);
        }
        // スクロール用座標設定
        x=10;
        y=10;
        // v_x and v_y match x and y with zero offsets, so the first frame draws the settled view.
        v_x=x;
        v_y=y;
        v_dx=0;
        v_dy=0;
        scroll_pixel = 1;
    }

    public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){
    }
    public void surfaceCreated(SurfaceHolder holder){
        _alive = true;
        thread = new Thread(this);
        thread.start();
    }
    public void surfaceDestroyed(SurfaceHolder holder){
        _alive = false;
        // Waits for the render thread, so that no frame locks the surface once it is gone.
        try{
            thread.join();
        }
        catch(InterruptedException e){
            Thread.currentThread().interrupt();
        }
    }

    public void run(){
        long process_prev_ns,frame_prev_ns=System.nanoTime();
        int process_count = 0;
        process_prev_ns = frame_prev_ns;
        frame_ns_sum = 0;
        while (_alive) {
            frame_ns = System.nanoTime();
            frame_ns_sum += frame_ns - frame_prev_ns;
            frame_prev_ns = frame_ns;
            // Every tenth loop, the sum of ten intervals becomes an average; a sum of 120,000,000
            // ns gives 12 ms.
            if(process_count % 10 == 9){
                frame_ms_disp = frame_ns_sum/10 / 1000000L;
                frame_ns_sum = 0;
            }

            // スクロール処理（4方向）
            if(scroll_dir == 0){
                // When idle, a held direction starts a scroll only if the map has room. The draw
                // origin and offset are set so the first frame of the scroll looks the same as the
                // settled view.
                switch(_pad.pad_active){
                case SoftPad.PADACTIVE_UP:
                    if(y>0){
                        scroll_dir = SoftPad.PADACTIVE_UP;
                        scroll_pos = 0;
                        v_x=x;
                        // Up and left draw from one tile earlier with a full negative offset,
                        // which the scroll then brings back toward 0.
                        v_y=y-1;
                        v_dx=0;
                        v_dy=-chip_height;
                    }
                    break;
                case SoftPad.PADACTIVE_DOWN:
                    // y < 30 - 11 = 19 keeps the window's bottom row, y + 10, inside the map once
                    // y grows.
                    if(y<map_rows-chip_rows){
                        scroll_dir = SoftPad.PADACTIVE_DOWN;
                        scroll_pos = 0;
                        v_x=x;
                        v_y=y;
                        v_dx=0;
                        v_dy=0;
                    }
                    break;
                case SoftPad.PADACTIVE_LEFT:
                    if(x>0){
                        scroll_dir = SoftPad.PADACTIVE_LEFT;
                        scroll_pos = 0;
                        v_x=x-1;
                        v_y=y;
                        v_dx=-chip_width;
                        v_dy=0;
                    }
                    break;
                case SoftPad.PADACTIVE_RIGHT:
                    if(x<map_cols-chip_cols){
                        scroll_dir = SoftPad.PADACTIVE_RIGHT;
                        scroll_pos = 0;
                        v_x=x;
                        v_y=y;
                        v_dx=0;
                        v_dy=0;
                    }
                    break;
                default:
                    // 何もしない
                    break;
                }
            }
            else{
                // While scrolling, each loop moves the offset by scroll_pixel. With 1 pixel and
                // 40-pixel tiles, a scroll takes 40 loops; then x or y moves by one, the offsets
                // reset, and the view goes back to idle.
                switch(scroll_dir){
                case SoftPad.PADACTIVE_RIGHT:
                    // The offset runs 0, -1, ..., -(chip_width-1) as the view slides over the next
                    // column.
                    v_dx = -scroll_pos;
                    scroll_pos += scroll_pixel;
                    if(scroll_pos >= chip_width){
                        x++;
                        v_x=x;
                        v_y=y;
                        v_dx=0;
                        v_dy=0;
                        scroll_dir = 0;
                    }
                    break;
                case SoftPad.PADACTIVE_DOWN:
                    v_dy = -scroll_pos;
                    scroll_pos += scroll_pixel;
                    if(scroll_pos >= chip_height){
                        y++;
                        // 一応ここで補正
                        v_x=x;
                        v_y=y;
                        v_dx=0;
                        v_dy=0;
                        scroll_dir = 0;
                    }
                    break;
                case SoftPad.PADACTIVE_LEFT:
                    // The offset starts at -chip_width, matching the settled view, and climbs
                    // toward 0 to reveal the column left of x.
                    v_dx = -chip_width+scroll_pos;
                    scroll_pos += scroll_pixel;
                    if(scroll_pos >= chip_width){
                        x--;
                        v_x=x;
                        v_y=y;
                        v_dx=0;
                        v_dy=0;
                        scroll_dir = 0;
                    }
                    break;
                case SoftPad.PADACTIVE_UP:
                    v_dy = -chip_height+scroll_pos;
                    scroll_pos += scroll_pixel;
                    if(scroll_pos >= chip_height){
                        y--;
                        // ここでも補正
                        v_x=x;
                        v_y=y;
                        v_dx=0;
                        v_dy=0;
                        scroll_dir = 0;
                    }
                    break;
                default:
                    // switch-case分岐では本来ここは来ない
                    break;
                }
            }
            // Cycles the text colour through red, green and blue, holding each colour for 5 loops.
            switch(process_count/5 % 3){
            case 0:disp_paint.setColor(0xff800000);break;
            case 1:disp_paint.setColor(0xff008000);break;
            case 2:disp_paint.setColor(0xff000080);break;
            }

            // Draws straight onto the locked surface canvas and posts it; here the render thread
            // calls onDraw, not the view system.
            Canvas cv = _holder.lockCanvas();
            onDraw(cv);
            _holder.unlockCanvasAndPost(cv);

            long process_ns = System.nanoTime() - process_prev_ns;
            // Sleeps for whatever is left of the 10 ms target, at least 1 ms; 3,400,000 ns of work
            // gives (10,000,000 - 3,400,000) / 1,000,000 = 6 ms.
            long wait_ms = (process_default_ns - process_ns) / 1000000L;
            if(wait_ms < 1) wait_ms=1;
            try{
                Thread.sleep(wait_ms);
            }
            catch(Exception e){
                // If the sleep is interrupted while _alive is still set, the thread ends here;
                // otherwise the loop test sees _alive false and stops.
                if(_alive) return;
            }
            // Restarts the work timer after the sleep, so process_ns measures only the update and
            // the drawing.
            process_prev_ns = System.nanoTime();
            process_count++;
        }
    }

    @Override
    protected void onDraw(Canvas cv){
        Rect dst = new Rect();
        Rect src = new Rect();
        for(int y=0;y<chip_rows;y++){
            for(int x=0;x<chip_cols;x++){
                // Map index of the tile under window cell (x, y); the loop's local x and y hide
                // the fields of the same names.
                int rawpos = x + v_x + (y + v_y) * map_cols;
                // マップデータ値からイメージ中の位置へ変換
                int tip = mapData[rawpos];
                // The sheet holds 4 tiles per row: a value of 6 gives column 2, row 1, which is
                // the source rectangle (80,40)-(120,80) for 40-pixel tiles.
                int chip_x = tip % 4;
                int chip_y = tip / 4;
                src.left = chip_width * chip_x;
                src.top = chip_height * chip_y;
                src.right = src.left + chip_width;
                src.bottom = src.top + chip_height;
                dst.left = chip_width * x + v_dx;   // 左上x その後マス目の幅に応じて加算×マス数 v_dxはスクロール値の補正
                dst.top = chip_height * y + v_dy;   // 左上y その後マス目の高さに応じて加算×マス数 v_dyはスクロール値の補正
                dst.right = dst.left + chip_width;
                dst.bottom = dst.top + chip_height;

                cv.drawBitmap(bmp_chips,src,dst,null);
            }
        }
        // Placing the baseline at descent minus ascent keeps the full text height inside the top
        // edge.
        cv.drawText("フレーム処理平均時間:" + frame_ms_disp + "ms" ,
                0,disp_paint.descent()-disp_paint.ascent(),disp_paint);
    }
}
