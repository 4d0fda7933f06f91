/*
 * Drives ExampleActivity through create, start and resume, runs the main looper so posted ad loads
 * answer before the clicks, presses both buttons and back, then tears it down, with Android logs
 * echoed to standard output.
 */
package com.synotor.wmads.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The host's part: runs ExampleActivity as a device would and prints the Android log. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ExampleActivity activity = controller.get();
        activity.showAdButton.performClick();
        activity.watchVideoButton.performClick();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }
}
