/*
 * Starts the stub host, builds the app's launch activity and walks through at most two screens.
 * After printing each screen, it runs the looper and the started request services until that
 * activity starts another, then builds the next activity from the recorded intent. Printing
 * recurses from the decor view and skips any view that is not VISIBLE, together with its children.
 */
package com.melnetia.melnetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The README's start command: the stub server, then MainActivity under Robolectric pointed at it; prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        StubHost.start();
        // StubHost.start has just set the log stream to System.out, so this line must come after
        // it; clearing the stream keeps the console to the server line and the screen dumps.
        ShadowLog.stream = null;
        System.out.println("Server: " + RouteUtils.baseUrl);
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop ends after two screens, or sooner when runUntil times out with no started
        // activity and screen becomes null.
        for (int i = 0; i < 2 && screen != null; i++) {
            print(screen);
            Activity current = screen;
            Intent[] next = new Intent[1];
            // current is a fixed copy for the lambda because screen changes each pass, and the
            // one-element array carries the last polled intent back out of it.
            StubHost.runUntil(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            // The target class is loaded from the intent's component and built with that intent,
            // so its extras reach the new screen.
            screen = next[0] == null ? null : Robolectric.buildActivity(
                    Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    static void print(View view, String indent) {
        // GONE and INVISIBLE views are both skipped, and so is their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; TextView subclasses such as Button print too; every line gets
        // the same indent at any depth, because indent is passed on unchanged.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
}
