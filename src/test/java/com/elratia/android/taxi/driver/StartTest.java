/*
 * Robolectric tests of the two entry screens. The splash screen, whose demo period has passed,
 * must show its notice and go nowhere. The guide's start button must open ActivityMain once and
 * then finish the guide. Both tests read started activities from the application's shadow, which
 * queues each startActivity call in order.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void splashWithPassedDemoDateShowsNoticeAndStartsNothing() throws Exception {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        // Waits real time and then drains the main looper, so that work the splash posts with a
        // delay has run before the checks.
        Thread.sleep(1800);
        idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.demolayout).getVisibility());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void guideStartButtonStartsMainOnceAndDisablesItself() {
        ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
        Button start = (Button) guide.findViewById(R.id.btn_start);
        start.performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        // A second empty poll proves the click started exactly one activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Disabling the button after the first click is what keeps repeated clicks from starting
        // ActivityMain again.
        assertFalse(start.isEnabled());
        assertTrue(guide.isFinishing());
    }
}
