/*
 * Starts MainActivity under Robolectric, runs every task queued on the main looper, and checks
 * that a shown view displays the start text exactly.
 */
package com.ellevo.russiantutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellevo.russiantutor.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void freshInstallOpensTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list's contains needs one view's whole text to equal this string, double space
        // included; the collected texts become the failure message.
        assertTrue(Launcher.texts(activity.getWindow().getDecorView()).toString(), Launcher.texts(activity.getWindow().getDecorView()).contains("Начать приключение  →"));
    }
}
