/*
 * Launches one activity under Robolectric and keeps the main looper running in 250 ms steps for a
 * settle period. While it runs, it keeps an activity stack the way a device does. Each started
 * activity that names a component is set up on top of the stack, and the activity it covers is
 * paused and then stopped. A top activity that finishes is destroyed, and the one under it is
 * brought back to the resumed state. The screens list records every activity that was ever opened.
 * At the end, each one still alive has its visible texts printed by printTexts and its decor view
 * drawn to a PNG at the fixed size set in the qualifiers.
 */
package messenger.x.chat.bot.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host, Robolectric (not a test: it asserts nothing). It starts the stand-in backend,
 * launches the activity named by -Dstart (MainHomeActivity by default; HomeActivity, MyBotsActivity or any
 * activity class name), follows the activities the app starts, lets the screens settle, prints each visible
 * screen's texts and saves a screenshot of each under target/screens/.
 * Run: mvn -q test -Dtest=AppStart [-Dstart=HomeActivity] [-Dsettle=8]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "MainHomeActivity");
        // A name with no dot is looked up in this class's own package, so "HomeActivity" becomes
        // messenger.x.chat.bot.messenger.HomeActivity. A dotted name is used as a full class name.
        Class<?> launcher = Class.forName(name.contains(".") ? name : getClass().getPackage().getName() + "." + name);
        // The activity gets the MAIN action and LAUNCHER category that a home-screen tap would
        // send.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);

        // the activity stack as a device keeps it: a started activity covers the top one, a finished one uncovers it
        List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        // Holds every activity ever opened, including ones later popped, so the report can mark
        // those as opened and then closed.
        List<Activity> screens = new ArrayList<>();
        stack.add(Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup());
        screens.add(stack.get(0).get());
        // The settle time is given in seconds. The default of 8 gives 8000 ms, which is 32 steps
        // of 250 ms.
        long settleMs = Long.parseLong(System.getProperty("settle", "8")) * 1000;
        for (long waited = 0; waited < settleMs; waited += 250) {
            // The real sleep gives work on other threads time to run. idleFor then moves the
            // looper clock forward by the same 250 ms, so posted and delayed tasks run.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Intent next;
            // Drains every activity start made during this step, including ones started by an
            // activity that was just set up.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent with no component names no class to build here, so it is only printed
                // and never stacked.
                if (next.getComponent() == null) {
                    System.out.println("(the app asked another app: " + next + ")");
                    continue;
                }
                // The covered activity is paused before the new one is set up and stopped after
                // it, which is the device order.
                ActivityController<? extends Activity> covered = stack.get(stack.size() - 1).pause();
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(cls, next).setup());
                screens.add(stack.get(stack.size() - 1).get());
                covered.stop();
            }
            // The size check keeps the launched activity on the stack even if it finishes, so a
            // popped activity always has one below it to uncover.
            while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume();
            }
        }

        File dir = new File("target/screens");
        dir.mkdirs();
        for (Activity screen : screens) {
            if (screen.isFinishing() || screen.isDestroyed()) {
                System.out.println("== " + screen.getClass().getSimpleName() + " (opened, then closed)");
                continue;
            }
            View root = screen.getWindow().getDecorView().getRootView();
            System.out.println("== " + screen.getClass().getSimpleName() + " (visible)");
            printTexts(root, "  ");
            // createBitmap throws on a width or height of 0, so a view that was never laid out
            // gets a 1x1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named by simple class name, so two open instances of one activity class
            // write to the same PNG and the later one wins.
            File png = new File(dir, screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getPath());
        }
        // Only the most recent toast is reported, even if several were shown.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the tree depth first. A view that is INVISIBLE or GONE cuts off its whole subtree. The
     * indent stays the same at every depth, so the output is flat.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped so the output holds only text the user can read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
