/*
 * Checks the notification path under Robolectric: before each test a local HTTP server is started
 * with fixed bodies, and after each test it is stopped. Each test drives NotiApp, NotiService or
 * MySvDownLoad against that server. It then reads what the shadowed NotificationManager and
 * Application recorded. The task and the service post asynchronously, so those tests wait with
 * idleUntil on the count of posted notifications. notifyNow instead calls notifyApp directly,
 * after clearing earlier notifications. The last test checks that a stored key stays as it was for
 * a body that is not JSON and is emptied for a good one.
 */
package com.talbevia.gameutils.notprocess;

import static com.talbevia.gameutils.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;
import com.talbevia.gameutils.TestSupport;
import com.talbevia.gameutils.notprocess.not.NotiApp;
import com.talbevia.gameutils.notprocess.not.NotiService;
import com.talbevia.gameutils.notprocess.servermy.MySvDownLoad;
import com.talbevia.gameutils.sharepre.ShareBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Serves two PNGs of different colors, a JSON message whose noti_imgbig is "b", and a body
        // that is not JSON. The last test expects that "b" to be copied into the started service's
        // intent.
        server = TestSupport.serve(Map.of(
                "/large.png", TestSupport.png(Color.RED),
                "/big.png", TestSupport.png(Color.BLUE),
                "/msg", "{\"noti_title\":\"News\",\"noti_content\":\"Body\",\"noti_link\":\"\",\"noti_imgsmall\":\"s\",\"noti_imgbig\":\"b\"}".getBytes(),
                "/bad", "not json".getBytes()));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so no test leaves a server running behind it.
        server.stop(0);
    }

    private List<Notification> posted() {
        // Reads what the shadow manager recorded, so the count grows with each notify and drops on
        // cancelAll.
        return shadowOf(manager).getAllNotifications();
    }

    private Intent tapIntent(Notification n) {
        // The content intent is a PendingIntent, and its shadow gives back the Intent it wraps,
        // which shows where a tap leads.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void taskDownloadsImagesAndPostsOneNotificationEach() {
        new NotiApp(app, "Title", "Body", "").execute(TestSupport.url(server, "/large.png"), TestSupport.url(server, "/big.png"));
        // execute runs asynchronously, so the test waits for the first post instead of asserting
        // straight away.
        idleUntil(() -> posted().size() == 1);

        Notification n = posted().get(0);
        assertEquals("we_channel_notify", n.getChannelId());
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getLargeIcon());
        // Both URLs served images, so the test expects a large icon and the big-picture template.
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("org.cocos2dx.cpp.AppActivity", tapIntent(n).getComponent().getClassName());

        // Empty URLs must still post: the count reaching 2 shows that a download with nothing to
        // fetch does not stop the notification.
        new NotiApp(app, "Second", "Body", "").execute("", "");
        idleUntil(() -> posted().size() == 2);
    }

    /** Posts on the caller's thread and gives back the one notification now shown. */
    private Notification notifyNow(NotiApp notiApp) {
        // Clearing first leaves the new notification as the only one, so get(0) is that
        // notification whatever earlier calls posted.
        manager.cancelAll();
        notiApp.notifyApp();
        return posted().get(0);
    }

    @Test
    public void tapRoutesByLinkAndEmptyTitleBecomesAppName() {
        Notification noLink = notifyNow(new NotiApp(app, "", "Body", ""));
        // An empty title is replaced by the app's name, which this test expects to be "Run
        // Adventure".
        assertEquals("Run Adventure", noLink.extras.getString(Notification.EXTRA_TITLE));

        // Robolectric has no other apps installed, so an fb: link opens in the browser package. A
        // plain value such as watch123 goes the same way.
        Intent fbWithoutApp = tapIntent(notifyNow(new NotiApp(app, "T", "Body", "fb:page")));
        assertEquals("fb:page", fbWithoutApp.getDataString());
        assertEquals("com.android.chrome", fbWithoutApp.getPackage());

        Intent otherWithoutApp = tapIntent(notifyNow(new NotiApp(app, "T", "Body", "watch123")));
        assertEquals("watch123", otherWithoutApp.getDataString());
        assertEquals("com.android.chrome", otherWithoutApp.getPackage());
    }

    @Test
    public void serviceDownloadsOnWorkerAndPosts() {
        Intent intent = new Intent(app, NotiService.class)
                .putExtra("noti_title", "News")
                .putExtra("noti_content", "Body")
                .putExtra("noti_imgsmall", TestSupport.url(server, "/large.png"))
                .putExtra("noti_imgbig", TestSupport.url(server, "/big.png"));
        // A second command comes while the first is still downloading: each keeps its own fields.
        Robolectric.buildService(NotiService.class, intent).create().startCommand(0, 1)
                .withIntent(new Intent(intent).putExtra("noti_title", "Later")).startCommand(0, 2);
        // The second startCommand arrives before the first download can finish. Two posts with two
        // different titles show that neither command overwrote the other's fields.
        idleUntil(() -> posted().size() == 2);

        List<String> titles = new ArrayList<>();
        for (Notification n : posted()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
            assertNotNull(n.getLargeIcon());
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        }
        // The titles are sorted because the two downloads may finish in either order.
        Collections.sort(titles);
        assertEquals(List.of("Later", "News"), titles);
    }

    @Test
    public void serverMessageStartsNotificationServiceAndClearsKey() {
        ShareBase.setString(app, "key_game_adventure_save_57", "pending");
        // A body that is not JSON must leave the stored key unchanged and start no service.
        new MySvDownLoad(app, TestSupport.url(server, "/bad")).execute();
        // Waits for the download task to finish before its effects are checked.
        TestSupport.afterSerialTasks();
        assertEquals("pending", ShareBase.getString(app, "key_game_adventure_save_57", ""));
        assertNull(shadowOf(app).getNextStartedService());

        new MySvDownLoad(app, TestSupport.url(server, "/msg")).execute();
        TestSupport.afterSerialTasks();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotiService.class.getName(), started.getComponent().getClassName());
        assertEquals("News", started.getStringExtra("noti_title"));
        assertEquals("b", started.getStringExtra("noti_imgbig"));
        // The default "x" would come back if the key were removed, so getting "" proves the key
        // now holds an empty string.
        assertEquals("", ShareBase.getString(app, "key_game_adventure_save_57", "x"));
    }
}
