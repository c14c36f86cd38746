/*
 * Drives a first start of the app under Robolectric. It finds the launcher activity from the
 * manifest's MAIN/LAUNCHER filter, pages through the intro animations, enters the main screen and
 * checks the fund and account tabs. It then starts the launcher again to see it skip the intro.
 * waitFor pumps the main looper until a condition holds, because the animations and the account
 * list load off the main thread. shot idles the looper, draws the decor view into a bitmap and
 * writes it as a PNG under target/, so that directory must already exist in the working directory
 * or FileOutputStream throws.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.lormevio.accounting.R;

import java.io.FileOutputStream;

import com.lormevio.accounting.sync.SyncService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher as the manifest declares it, walks the intro pages to the main
 * screen and saves a PNG of each screen under target/ (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartShowsIntroThenFundTabWithDefaultAccounts() throws Exception {
        // Limiting the intent to the app's own package means only a launcher declared by this
        // manifest can resolve.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher in the manifest", launcher);
        // The class is loaded by name so the test follows whichever activity the manifest marks,
        // and asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        System.out.println("launcher: " + launcherClass.getName());

        Activity start = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // getNextStartedService removes and returns the first queued service intent, so
        // SyncService must be the first service the launcher's setup started.
        assertEquals(SyncService.class.getName(), shadowOf(start).getNextStartedService().getComponent().getClassName());
        ViewPager pager = (ViewPager) start.findViewById(R.id.intro_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            // Each page's animation view is found by using its page index as a view id, so the
            // adapter must give the pages ids 0 to count-1.
            final LottieAnimationView view = (LottieAnimationView) pager.findViewById(page);
            waitFor(new Check() {
                public boolean ok() {
                    // A loaded composition that is playing or has moved past zero shows the page
                    // is live; waitFor keeps re-running this check until it is true.
                    return view.getComposition() != null && (view.isAnimating() || view.getProgress() > 0);
                }
            });
            view.pauseAnimation();
            // Pausing at the midpoint gives every intro screenshot the same frame, however far
            // playback had got.
            view.setProgress(0.5f);
            shot(start, "start-intro-" + (page + 1));
        }

        start.findViewById(R.id.intro_enter).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Entering must start MainActivity and also finish the intro.
        assertTrue(start.isFinishing());

        // Robolectric does not launch started activities on its own, so MainActivity is built here
        // from the captured intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull("the first start makes the default user", JZApp.getCurrentUser());
        assertTrue(main.findViewById(R.id.tab_fund).isSelected());
        final RecyclerView accounts = (RecyclerView) main.findViewById(R.id.account_list);
        waitFor(new Check() {
            public boolean ok() {
                // Both counts are needed, because the adapter can hold items before layout has
                // created any child views to draw.
                return accounts.getAdapter().getItemCount() > 0 && accounts.getChildCount() > 0;
            }
        });
        shot(main, "start-main-fund");
        System.out.println("fund accounts shown: " + accounts.getAdapter().getItemCount());

        main.findViewById(R.id.tab_account).performClick();
        // Idling runs the work the tab click posted before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default user made at first start must show exactly this label text on the account
        // tab.
        assertEquals("未登录", ((TextView) main.findViewById(R.id.account_user)).getText().toString());
        shot(main, "start-main-account");

        // A later start goes straight to the main screen.
        Activity again = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // This second launcher instance must forward to MainActivity at once, so it depends on
        // what the first start left behind earlier in this test.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    interface Check {
        boolean ok();
    }

    /**
     * Runs the main looper until the check holds; worker-thread loads post their results to it.
     */
    private static void waitFor(Check check) throws InterruptedException {
        // The wait gives up after 30 seconds of wall time, which is about 3000 polls with the 10
        // ms sleep.
        long deadline = System.currentTimeMillis() + 30000;
        while (!check.ok() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The check is run once more, so a condition that became true on the last idle still
        // passes; otherwise the test fails with the timeout message.
        assertTrue("timed out", check.ok());
    }

    private static void shot(Activity activity, String name) throws Exception {
        // Pending layout and draw work is flushed first so the bitmap shows the current state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero width or height, so the activity
        // must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
