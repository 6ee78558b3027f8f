/*
 * Runs the app's launch path under Robolectric, with native graphics and a fixed 360x640dp xhdpi
 * screen. The test checks that the launcher intent resolves to Dashboard and starts Dashboard. It
 * then taps the first title and builds the screen from the intent that the tap started. It waits
 * until that screen's list shows five tracks. AppHost supplies the services these screens use, and
 * it is pumped between steps so that started services and main-looper work run.
 */
package com.selratia.rauf_raik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README runs it: the launcher opens Dashboard, Dashboard opens the first
 * screen, and both are saved as screenshots in target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    /**
     * Draws the whole window onto a white bitmap sized to the decor view and writes it as a PNG.
     * The returned file's length lets a caller check that more than a trivial image was written.
     */
    static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File out = new File("target/screenshots", name);
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        return out;
    }

    @Test
    public void launcherOpensDashboardAndTheFirstScreen() throws Exception {
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(Dashboard.class.getName(), launchers.get(0).activityInfo.name);

        Activity dashboard = Robolectric.buildActivity(Dashboard.class, main).setup().get();
        // pump delivers the service intents that Dashboard sent while it started, and runs their
        // main-looper work.
        host.pump();
        assertTrue(save(dashboard, "dashboard.png").length() > 1000);

        // The titles list is the first child of the content view. Clicking its first row records a
        // started activity, and the screen is built from that same intent.
        ListView titles = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        titles.performItemClick(titles.getChildAt(0), 0, 0);
        Activity screen = Robolectric.buildActivity(Audio565236.class, shadowOf(dashboard).getNextStartedActivity())
                .setup().get();
        // Five children means the playlist has loaded and its rows are bound. That can finish on
        // other threads, so the test waits and pumps instead of checking once.
        host.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() == 5);
        assertTrue(save(screen, "audio565236.png").length() > 1000);
    }
}
