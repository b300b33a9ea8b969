/*
 * Builds the seek-bar screen, lays it out as visible, and checks that the circle's bottom margin
 * follows the vertical bar's progress.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.norveto.quavenia.pocketoa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The seek-bar test screen opens and keeps the circle level with the bar's thumb. */
@RunWith(RobolectricTestRunner.class)
public class AeeTestActivityTest {

    @Test
    public void circleFollowsTheVerticalSeekBar() {
        AeeTestActivity activity = Robolectric.buildActivity(AeeTestActivity.class).setup().visible().get();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        RelativeLayout circle = activity.findViewById(R.id.rl_circle);
        // The bar being taller than it is wide shows it is laid out vertically.
        assertTrue(seekBar.getMeasuredHeight() > seekBar.getMeasuredWidth());
        // The margin before any change shows where the circle starts.
        int half = ((RelativeLayout.LayoutParams) circle.getLayoutParams()).bottomMargin;
        seekBar.setProgress(100);
        int top = ((RelativeLayout.LayoutParams) circle.getLayoutParams()).bottomMargin;
        // At 100 the circle sits at the top, so its margin equals the bar's height minus the
        // circle's height.
        assertEquals(seekBar.getMeasuredHeight() - circle.getMeasuredHeight(), top);
        // The starting margin is within 1 px of half that, so the default progress is expected to
        // sit at the middle.
        assertEquals(top / 2, half, 1);
    }
}
