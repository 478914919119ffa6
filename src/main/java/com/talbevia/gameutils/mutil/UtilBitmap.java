package com.talbevia.gameutils.mutil;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilBitmap {
    /**
     * Saves the bitmap as PNG at filesDir/name.png, the path AdsBannerDef reads back.
     */
    public static void saveBMToFile(Context context, Bitmap bm, String name) throws IOException {
        File file = new File(context.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
