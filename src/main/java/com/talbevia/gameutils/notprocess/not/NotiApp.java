/*
 * Builds and posts one system notification from a title, text and link, choosing the tap target
 * from the link's form and showing optional large-icon and big-picture bitmaps. Bitmaps come
 * either from the six-argument constructor or, when this runs as an AsyncTask with two image URLs,
 * from doInBackground, after which onPostExecute calls notifyApp on the main thread. notifyApp
 * creates the notification channel on Android O and later, picks a PendingIntent, builds the
 * notification with a version-specific builder and posts it under a random id. The hasLink flag,
 * set from the link and again by any image download attempt, steers the title fallback, the icon
 * fallback and the channel's badge setting.
 */
package com.talbevia.gameutils.notprocess.not;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.mutil.UtilDv;
import com.talbevia.gameutils.sharepre.ShareBase;
import com.supermatino.run.adventure.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class NotiApp extends AsyncTask<String, Integer, String> {
    private Context context;
    private String title="";
    private String content = "";
    private String link="";
    private Bitmap largeBitmap;
    private Bitmap bigBitmap;
    private BroadcastReceiver.PendingResult pendingResult;
    /**
     * Channel id shared by every notification this class posts; setupChannel registers it and the
     * O-and-later builder targets it.
     */
    private static final String CHANNEL_ID = "we_channel_notify";
    private static int smallIconRes = R.drawable.img_bg;
    private static int launcherIconRes = com.tohgame.mario.R.mipmap.ic_launcher;
    private static int appNameRes = com.tohgame.mario.R.string.app_name;

    private static int newsIconRes = R.drawable.img_news;

    /**
     * True when the link is longer than two characters, or after doInBackground attempts an image
     * URL longer than two characters; it then selects the news icon over the launcher icon and
     * skips the app-name title fallback.
     */
    private boolean hasLink = false;
    private NotificationManager notificationManager;

    public NotiApp(final Context context, final String title, final String content, final String link) {
        this.context = context;
        this.title = title;
        this.content = content;
        this.link = link;

        // A null link or one of two characters or fewer counts as no link, e.g. "ab" gives false
        // while "pkg:x" gives true.
        if(this.link!=null && this.link.length()>2) hasLink = true;
        else hasLink = false;

    }
    /**
     * Takes ready bitmaps for the large icon and big picture; either may be null, in which case
     * notifyApp falls back to a resource icon or leaves out the big picture.
     */
    public NotiApp(final Context context, final String title, final String content, final String link, Bitmap bmbg, Bitmap bmbig) {
        this.context = context;
        this.title = title;
        this.content = content;
        this.link = link;

        if(this.link!=null && this.link.length()>2) hasLink = true;
        else hasLink = false;


        largeBitmap = bmbg;
        bigBitmap  = bmbig;
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects exactly two URLs, large icon first and big picture second; any other count
        // returns at once and leaves the bitmaps as they were.
        if(params==null) return "";
        if(params.length!=2) return "";


        // Clears any constructor bitmaps, so after a valid call only images downloaded here are
        // shown.
        this.largeBitmap = null;
        this.bigBitmap = null;
        HttpURLConnection connection = null;

        // A URL of two characters or fewer is skipped; a longer one sets hasLink even if the
        // download then fails, and a failure is logged, the connection closed and the bitmap left
        // null so notifyApp uses a fallback icon.
        if(params[0].length()>2) {
            try {
                hasLink = true;
                URL url = new URL(params[0]);
                connection =  (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data that is not an image, which notifyApp then
                // handles like a failed download.
                this.largeBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (Exception e) {
                LogUtil.logE("doInBackground ex=" + e.toString());
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Same steps for the big picture, independent of the first download, so one image can
        // succeed while the other fails.
        if(params[1].length()>2) {
            connection = null;
            try {
                hasLink = true;
                URL url = new URL(params[1]);
                connection =  (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                this.bigBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (Exception e) {
                LogUtil.logE("doInBackground 2 ex=" + e.toString());
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Runs on the main thread after doInBackground; notifyApp catches its own exceptions, so a
        // failed notification does not stop pendingResult from being finished.
        try {
            notifyApp();
            if(pendingResult!=null) pendingResult.finish();
        } catch (Exception e) {
            LogUtil.logE("onPostExecute ex=" + e.toString());
        }
    }

    public void notifyApp() {
        try {
            Notification notification = null;
            // Assigned before setupChannel because setupChannel only registers the channel when
            // this field is non-null.
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            //-----Create channel if need---------
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setupChannel(context, hasLink);
            }
            //---------Title--from app-----------
            if (this.title == null || this.title.length() == 0) {
                // An empty or null title falls back to the app name only when there is no link;
                // with a link the title is left as given.
                if (!hasLink) {
                    this.title = context.getResources().getString(appNameRes);
                }
            }

            //---------Intent--afte open push-----------
            boolean isUseChrome = true;
            Intent intent = null;
            PendingIntent contentPendingIntent = null;
            if (link != null && link.length() > 2) {
                // Order matters: a link containing "http" is handled here even if it also contains
                // "fb:" or "pkg:".
                if (this.link.contains("http")) {
                    if (this.link.contains(ShareBase.getStringNative(1))) {
                        // Takes everything after the first '=' as a package name, e.g.
                        // "...?id=com.a.b" gives "com.a.b"; with no '=' indexOf returns -1 and the
                        // whole link is used.
                        String pkg = link.substring(link.indexOf('=') + 1);
                        Uri uri = Uri.parse(ShareBase.getStringNative(2) + pkg);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        isUseChrome = false;
                    } else {
                        isUseChrome = true;
                    }
                } else if (this.link.contains("fb:")) {
                    // Opens the link in the Facebook app only when that app is installed;
                    // otherwise the Chrome intent below is used.
                    if (!UtilDv.isAppInstall(context, "com.facebook.katana")) isUseChrome = true;
                    else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.link));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        isUseChrome = false;
                    }
                } else if (this.link.contains("pkg:")) {
                    // Drops the first four characters, e.g. "pkg:com.a.b" gives "com.a.b".
                    String pkg = link.substring(4);
                    Uri uri = Uri.parse(ShareBase.getStringNative(2) + pkg);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    isUseChrome = false;
                } else {
                    // Any other link is treated as a video reference: with the YouTube app
                    // installed it is appended to a stored prefix and opened there, otherwise the
                    // raw link goes to Chrome.
                    if (!UtilDv.isAppInstall(context, "com.google.android.youtube")) isUseChrome = true;
                    else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ShareBase.getStringNative(4) + this.link));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        isUseChrome = false;
                    }
                }

                // Every branch that did not build its own intent ends in the else, which opens the
                // raw link with the target package set to Chrome.
                if(!isUseChrome && intent!=null) {
                    // Request code 0 with FLAG_UPDATE_CURRENT means notifications whose intents
                    // match share one PendingIntent, with its extras replaced by the latest.
                    contentPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.link));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    contentPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else {
                Class<?> clazz = null;
                // With no usable link the tap opens the game's activity, looked up by class name;
                // if that class is absent the exception reaches the outer catch and nothing is
                // posted.
                clazz = Class.forName("org.cocos2dx.cpp.AppActivity");
                intent = new Intent(context, clazz);
                contentPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            //---------Build notification---------
            Notification.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Large icon precedence is the downloaded or passed bitmap, else the news icon
                // when hasLink is set, else the launcher icon; the pre-O branch below repeats the
                // same rules.
                builder = new Notification.Builder(context, CHANNEL_ID)
                        .setSmallIcon(smallIconRes)
                        .setContentTitle(this.title)
                        .setContentText(this.content);
                if (this.largeBitmap != null) {
                    builder.setLargeIcon(this.largeBitmap);
                } else {
                    if (hasLink) {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), newsIconRes));
                    } else {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), launcherIconRes));
                    }
                }
                // The big-picture style is added only when a big bitmap exists; its expanded large
                // icon falls back to the news icon whatever hasLink is, and the content text
                // doubles as the summary.
                if (this.bigBitmap != null) {
                    Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                    style.bigPicture(this.bigBitmap);
                    if (this.largeBitmap != null) {
                        style.bigLargeIcon(this.largeBitmap);
                    } else {
                        style.bigLargeIcon(BitmapFactory.decodeResource(context.getResources(), newsIconRes));
                    }
                    style.setSummaryText(this.content);
                    builder.setStyle(style);
                }
                notification = builder.build();
            } else {
                // Before Android O the builder takes no channel id; lights and sound then come
                // from the defaults set after building.
                builder = new Notification.Builder(context)
                        .setSmallIcon(smallIconRes)
                        .setContentTitle(this.title)
                        .setContentText(this.content);

                if (this.largeBitmap != null) {
                    builder.setLargeIcon(this.largeBitmap);
                } else {
                    if (hasLink) {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), newsIconRes));
                    } else {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), launcherIconRes));
                    }
                }
                if (this.bigBitmap != null) {
                    Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                    style.bigPicture(this.bigBitmap);
                    if (this.largeBitmap != null) {
                        style.bigLargeIcon(this.largeBitmap);
                    } else {
                        style.bigLargeIcon(BitmapFactory.decodeResource(context.getResources(), newsIconRes));
                    }
                    style.setSummaryText(this.content);
                    builder.setStyle(style);
                }
                notification = builder.build();
            }

            // Set on the built notification rather than the builder, so it applies the same way on
            // both builder paths.
            if(contentPendingIntent!=null) notification.contentIntent = contentPendingIntent;

            // Hide the system small icon shown on the right of the content views
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Looks up the framework view id by name in the "android" package; 0 means no such
                // view exists and the step is skipped.
                int id = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
                if(id != 0){
                    // Each remote view is null-checked and changed in its own try, so one missing
                    // or failing view does not stop the others.
                    try {
                        if(notification.contentView!=null) notification.contentView.setViewVisibility(id, View.INVISIBLE);
                    } catch (Exception e) {
                        LogUtil.logE("notifyApp 1 ex=" + e.toString());
                    }
                    try {
                        if(notification.headsUpContentView!=null) notification.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                    } catch (Exception e) {
                        LogUtil.logE("notifyApp 2 ex=" + e.toString());
                    }
                    try {
                        if(notification.bigContentView!=null) notification.bigContentView.setViewVisibility(id, View.INVISIBLE);
                    } catch (Exception e) {
                        LogUtil.logE("notifyApp 3 ex=" + e.toString());
                    }
                }
            }

            // A random id means each call posts a separate notification instead of replacing an
            // earlier one, apart from rare id collisions.
            int notiId = new Random().nextInt();
            // Auto-cancel removes the notification when tapped; the light and sound defaults
            // matter only before Android O, where no channel applies.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notificationManager.notify(notiId, notification);

        } catch (Exception e) {
            LogUtil.logE("notifyApp 4 ex=" + e.toString());
        }
    }


    /**
     * Registers the high-importance channel, which allows heads-up display, with red lights and
     * vibration; re-registering an existing id updates only fields such as name and description,
     * so the badge choice made on the first call stays in effect.
     */
    private void setupChannel(Context context, boolean hasLink) {
        NotificationChannel notificationChannel = null;

        int importance = NotificationManager.IMPORTANCE_HIGH;
        notificationChannel = new NotificationChannel(CHANNEL_ID, "We_News", importance);
        notificationChannel.setDescription("We_News");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.parseColor("#FF0000"));
        notificationChannel.enableVibration(true);
        if (hasLink) notificationChannel.setShowBadge(false);

        if(notificationManager!=null) notificationManager.createNotificationChannel(notificationChannel);
    }
}
