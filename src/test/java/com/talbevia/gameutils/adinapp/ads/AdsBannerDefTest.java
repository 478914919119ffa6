/*
 * Checks the house banner that is shown when no ad network fills. A saved entry has the form
 * package#bannerUrl with an optional #squareUrl, and several entries are joined by "&". The images
 * are downloaded on serial AsyncTasks into filesDir under the package name with dots turned into
 * underscores, followed by 0 for the banner image and 1 for the square image. A 320 by 50
 * container gets the banner image as its background, and a 300 by 250 container gets the square
 * one. A real network banner clears that background once it fills.
 */
package com.talbevia.gameutils.adinapp.ads;

import static com.talbevia.gameutils.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.sun.net.httpserver.HttpServer;
import com.talbevia.gameutils.TestSupport;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsBannerDefTest {
    private HttpServer server;
    private AppActivity act;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshAds();
        // Each path serves a PNG of a different colour, so the colour read back shows which file
        // was used.
        server = TestSupport.serve(Map.of("/bn.png", TestSupport.png(Color.RED), "/sq.png", TestSupport.png(Color.BLUE), "/gr.png", TestSupport.png(Color.GREEN)));
        MobileAds.fill = false;
        // With AdMob and IronSource unfilled, the activity starts with no network banner, so the
        // house banner is what shows.
        IronSource.fill = false;
        act = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Waits until the downloads (serial tasks) are done, then starts again as the next launch does. */
    private void saveAndRestart(String entry, String... files) {
        AdsConfig.saveCfDefBanner(act, entry);
        // Downloads run on serial tasks, so waiting for one task queued after them waits for all
        // of them.
        TestSupport.afterSerialTasks();
        for (String name : files) {
            assertTrue(new File(act.getFilesDir(), name).exists());
        }
        // The second save runs with the files already on disk, which is the state a later launch
        // finds.
        AdsConfig.saveCfDefBanner(act, entry);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int backgroundColor(ViewGroup view) {
        // Pixel (1,1) is read from the background bitmap; because the PNGs are solid, any pixel
        // gives the file's colour.
        return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void houseBannerIsDownloadedAndShownUntilARealBannerArrives() {
        // com.a.game becomes com_a_game, and index 0 marks the banner image.
        saveAndRestart("com.a.game#" + TestSupport.url(server, "/bn.png"), "com_a_game0.png");

        FrameLayout parent = new FrameLayout(act);
        parent.setLayoutParams(new FrameLayout.LayoutParams(320, 50));
        AdsHelper.getInstance().showBanner(act, parent, 1);
        assertEquals(Color.RED, backgroundColor(parent));
        // The click's store link comes from the game's native library, which is not here.
        assertThrows(UnsatisfiedLinkError.class, parent::performClick);

        MobileAds.fill = true;
        // Once AdMob fills, the network banner is added as the child and the house background is
        // removed.
        AdsHelper.getInstance().showBanner(act, parent, 1);
        idleUntil(() -> parent.getChildCount() == 1);
        assertNull(parent.getBackground());
    }

    @Test
    public void squareImageKeepsItsOwnFileAfterRestart() {
        String entry = "com.b.game#" + TestSupport.url(server, "/bn.png") + "#" + TestSupport.url(server, "/sq.png");
        // Index 1 is the square image file.
        saveAndRestart(entry, "com_b_game0.png", "com_b_game1.png");
        FrameLayout tall = new FrameLayout(act);
        tall.setLayoutParams(new FrameLayout.LayoutParams(300, 250));
        AdsBannerDef.getInstance().enableBannerDefault(act, tall);
        // The 300 by 250 container takes the square image (blue), and the 320 by 50 bar below
        // takes the banner image (red).
        assertEquals(Color.BLUE, backgroundColor(tall));

        FrameLayout bar = new FrameLayout(act);
        bar.setLayoutParams(new FrameLayout.LayoutParams(320, 50));
        AdsBannerDef.getInstance().enableBannerDefault(act, bar);
        assertEquals(Color.RED, backgroundColor(bar));

        // An entry with no square image before one with it: each square stays with its package.
        saveAndRestart("com.c.game#" + TestSupport.url(server, "/bn.png") + "&com.d.game#" + TestSupport.url(server, "/gr.png")
                + "#" + TestSupport.url(server, "/sq.png"), "com_c_game0.png", "com_d_game0.png", "com_d_game1.png");
        // The entry shown varies from call to call, so the bar is refreshed until c's red banner
        // comes up.
        do {
            AdsBannerDef.getInstance().enableBannerDefault(act, bar);
        } while (backgroundColor(bar) != Color.RED);
        AdsBannerDef.getInstance().enableBannerDefault(act, tall);
        // Even while c, which has no square image, is current, the tall container still shows d's
        // blue square file.
        assertEquals(Color.BLUE, backgroundColor(tall));
    }
}
