/* Stand-in for Google Mobile Ads' AdSize. */
package com.google.android.gms.ads;

/**
 * Only BANNER, while Google Mobile Ads also has MEDIUM_RECTANGLE, LARGE_BANNER and adaptive sizes.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }
}
