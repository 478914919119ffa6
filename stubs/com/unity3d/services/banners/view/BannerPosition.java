/* Stand-in for Unity Ads 3's BannerPosition. */
package com.unity3d.services.banners.view;

public enum BannerPosition {
    TOP_CENTER, BOTTOM_CENTER
}
