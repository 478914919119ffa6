/*
 * Shows fallback banner images that link to app packages when no ad is available. initDefBanner
 * parses a saved string into parallel lists of package names, wide image URLs and square image
 * URLs. It then fills a shared URL-to-bitmap map from files cached in app storage, or starts
 * BannerDefDownload for images that are not cached. enableBannerDefault rotates through the
 * entries on each call. It picks the wide or square image by the container's height and makes the
 * view open a link built from the entry's package name. All state is static, so every caller
 * shares the same lists and rotation index.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.sharepre.ShareBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AdsBannerDef {

    private static AdsBannerDef mInstance;

    private static HashMap<String, Bitmap> hmBannerDefImg;
    private static List<String> defBnLinkImg;
    private static List<String> defBnLinkImgSquare;
    private static List<String> defBnPkg;
    private static int currIdxBannerDef;
    public static boolean isInit = false;

    public static AdsBannerDef getInstance() {
        if (mInstance == null) {
            mInstance = new AdsBannerDef();
            isInit = false;
            currIdxBannerDef = 0;
        }

        return mInstance;
    }

    /**
     * Parses entries separated by "&", each with fields separated by "#": package, wide image URL,
     * and an optional square image URL. For example, "a.b#u1#u2&c.d#u3" gives packages [a.b, c.d],
     * wide [u1, u3] and square [u2, ""]. Any exception stops parsing and keeps the entries read so
     * far. With nothing saved, the single empty entry has no second field, so the lists stay
     * empty.
     */
    public void initDefBanner(Context context) {
        try {
            if (hmBannerDefImg == null) {
                hmBannerDefImg = new HashMap<>();
            }
            isInit = true;
            String save = ShareBase.getString(context, AdsShareKey.ADS_KEY_CF_BANNER_DEFAULT, "");
            defBnLinkImg = new ArrayList<>();
            defBnLinkImgSquare = new ArrayList<>();
            defBnPkg = new ArrayList<>();
            String fileName = "";
            String[] items = save.split("&");
            for (int i = 0; i < items.length; i++) {
                String[] itemDetail = items[i].split("#");
                if (!itemDetail[0].isEmpty() && !itemDetail[1].isEmpty()) {
                    defBnPkg.add(itemDetail[0]);
                    defBnLinkImg.add(itemDetail[1]);

                    fileName = getNameImage(context, itemDetail[0], itemDetail[1]);
                    setBitmapToList(context, fileName, itemDetail[1]);
                }

                if (itemDetail.length > 2) {
                    if (!itemDetail[2].isEmpty()) {
                        defBnLinkImgSquare.add(itemDetail[2]);
                        setBitmapToList(context, getNameImage(context, itemDetail[0], itemDetail[2]), itemDetail[2]);
                    }
                }
                // An entry without a square image keeps an empty place, so the square list stays
                // in step with the package list.
                if (defBnLinkImgSquare.size() < defBnPkg.size()) {
                    defBnLinkImgSquare.add("");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A cached file named after fileName in the app files directory is decoded into the map under
     * the trimmed URL. If no file exists, the map is handed to a BannerDefDownload task for that
     * URL and file name.
     */
    private void setBitmapToList(Context context, String fileName, String url) {
        url = url.trim();
        String pathImg = context.getFilesDir().getAbsolutePath() + "/" + fileName + ".png";
        File imgFile = new File(pathImg);
        Bitmap bitmap;
        if (imgFile.exists()) {
            bitmap = BitmapFactory.decodeFile(pathImg);
            if (bitmap != null) {
                hmBannerDefImg.put(url, bitmap);
            }
        } else {
            new BannerDefDownload(context, hmBannerDefImg, url).execute(url, fileName);
        }
    }

    /**
     * Keeps a ";"-joined list of the URLs seen for each package in preferences. It names a file by
     * the package, with dots turned into underscores, plus the URL's position in that list. For
     * example, for package "a.b" with "u1;u2" stored, "u3" is appended and named "a_b2", while
     * "u2" maps to "a_b1". A package with nothing stored gets "a_b0".
     */
    private String getNameImage(Context context, String packageName, String url) {
        url = url.trim();
        packageName = packageName.replace(".", "_");
        String keySave = AdsShareKey.ADS_KEY_LINK_IMG_BANNER + "_" + packageName;
        String fileName = "";
        String fileNames = ShareBase.getString(context, keySave, "");
        if (fileNames.isEmpty()) {
            ShareBase.setString(context, keySave, url);
            fileName = packageName + 0;
        } else {
            String[] arrNames = fileNames.split(";");
            if (!Arrays.asList(arrNames).contains(url)) {
                fileNames += ";" + url;
                ShareBase.setString(context, keySave, fileNames);
                fileName = packageName + arrNames.length;
            } else {
                for (int j = 0; j < arrNames.length; j++) {
                    if (url.equals(arrNames[j])) {
                        fileName = packageName + j;
                    }
                }
            }
        }

        return fileName;
    }

    /**
     * The first call before initialisation only loads the data and shows nothing; later calls show
     * the next entry in turn and wrap to the first.
     */
    public void enableBannerDefault(final Context context, final ViewGroup vBanner) {
        if (vBanner == null) return;
        if (!isInit) {
            initDefBanner(context);
            return;
        }

        if (defBnPkg.size() < 1) return;
        if (defBnLinkImg.size() < 1) return;
        if (currIdxBannerDef >= defBnPkg.size()) {
            currIdxBannerDef = 0;
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpi = displayMetrics.density;

        // Layout heights are in pixels, and dividing by density gives dp. For example, 600 px at
        // density 3 is 200 dp, so the square image is used. A height of 0 or less, such as match
        // or wrap content, falls back to the parent's layout height.
        int heightBanner = vBanner.getLayoutParams().height;

        // a banner (or its parent) of 200dp or more gets the square image
        float dpHeight;
        boolean isBannerRect = true;
        if (heightBanner > 0) {
            dpHeight = heightBanner / dpi;
            if (dpHeight >= 200) {
                isBannerRect = false;
            }
        } else {
            if (vBanner.getParent() != null) {
                heightBanner = ((View) vBanner.getParent()).getLayoutParams().height;
                dpHeight = heightBanner / dpi;
                if (dpHeight >= 200) {
                    isBannerRect = false;
                }
            }
        }
        try {
            Bitmap bitmap = null;
            if (isBannerRect) {
                bitmap = hmBannerDefImg.get(defBnLinkImg.get(currIdxBannerDef));
            } else {
                if (defBnLinkImgSquare.size() > currIdxBannerDef) {
                    bitmap = hmBannerDefImg.get(defBnLinkImgSquare.get(currIdxBannerDef));
                }
            }
            // If the image is not yet in the map, the bitmap is null and the background shows no
            // image, but the click target is still set.
            vBanner.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            setCbBnDefault(context, vBanner, defBnPkg.get(currIdxBannerDef));
            // The index advances only after a successful setup, so an exception leaves the same
            // entry to be tried on the next call.
            currIdxBannerDef++;
        } catch (Exception e) {
            LogUtil.logE("ads helper enableBannerDefault ex=" + e.getMessage());
        }
    }

    /**
     * Removes the image and the click action but leaves the view clickable.
     */
    public void disableBannerDefault(ViewGroup vBanner) {
        if (vBanner == null) return;
        vBanner.setBackground(null);
        vBanner.setOnClickListener(null);
    }

    /**
     * A click opens an ACTION_VIEW link made from a prefix returned by
     * ShareBase.getStringNative(2) plus the package name. If starting that fails, it tries a
     * second prefix from getStringNative(0).
     */
    public void setCbBnDefault(final Context context, View bnV, final String pkgName) {
        bnV.setClickable(true);
        bnV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(ShareBase.getStringNative(2) + pkgName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {

                    AppManager.getInstance().getCurrentAct(context).startActivity(intent);
                } catch (Exception ex) {
                    AppManager.getInstance().getCurrentAct(context).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ShareBase.getStringNative(0) + pkgName)));
                }
            }
        });
    }

}
