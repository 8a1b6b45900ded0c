/*
 * Runs with native graphics on a 360x640 dp xhdpi screen, so the decor view can be drawn into a
 * real ARGB_8888 bitmap. The steps depend on their order: the splash is idled past before MAct is
 * followed, and the pager must have its adapter and at least two pages before Screens.count looks
 * at tabs 0 and 1. The PNG is drawn only after the images have been waited on.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.rendalin.gifkiller.act.LoadingAct;
import com.rendalin.gifkiller.act.MAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the host's part only. Starts the launcher activity with the
 * stand-ins behind the app, grants storage, follows the splash into MAct, waits until the
 * Categories and Popular tabs have filled and saves the screen as a PNG under target/.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        AppRun.grantStorage();
        LoadingAct loading = Robolectric.buildActivity(LoadingAct.class).setup().get();
        AppRun.idleFor(1600);
        MAct main = AppRun.follow(loading, MAct.class);
        ViewPager pager = main.findViewById(R.id.vPager);
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() >= 2));
        assertTrue("tabs did not fill", AppRun.waitFor(() -> Screens.count(main, 0) > 0 && Screens.count(main, 1) > 0));
        // The result is not asserted, so if images never arrive the PNG is still written.
        AppRun.waitFor(() -> imagesShown(Screens.list(main, 0)));
        View root = main.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screens/main.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen of MAct saved to " + png.getAbsolutePath());
    }

    /**
     * True only when the list has rows and every row's R.id.img holds a drawable. An empty list
     * gives false, so the wait goes on until rows exist.
     */
    private static boolean imagesShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((android.widget.ImageView) list.getChildAt(i).findViewById(R.id.img)).getDrawable() == null) return false;
        }
        return list.getChildCount() > 0;
    }
}
