/*
 * Builds the screen at start-up: a scrolling tile view and a direction pad, side by side in
 * landscape or stacked otherwise, centred in the window. The pad is handed to the view so its
 * render thread can read which direction is pressed.
 */
package jp.talnerel.www.atfskscroll;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

public class appActivity extends Activity {
    private SoftPad _pad = null;
    private appView  _view = null;
    private LinearLayout _layout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _pad = new SoftPad(this);

        _view = new appView(this,_pad);
        // This must run before the view's surface exists, because the render thread draws from the
        // tile sheet and the map set up here; 40 by 40 is the pixel size of one tile in the sheet.
        _view.setChipBitmap(
                BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.chip_40
                ),
                40,
                40
        );

        _layout = new LinearLayout(this);

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            _layout.setOrientation(LinearLayout.HORIZONTAL);
        }else{
            _layout.setOrientation(LinearLayout.VERTICAL);
        }
        _layout.setGravity(Gravity.CENTER);

        setContentView(_layout);

        // Sizes are in pixels: 400 by 400 for the map view and 120 by 120 for the pad.
        _layout.addView(_view, 400, 400);
        _layout.addView(_pad, 120, 120);
    }
}
