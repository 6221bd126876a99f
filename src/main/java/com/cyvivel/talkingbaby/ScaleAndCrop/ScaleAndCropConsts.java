/*
 * Holds static data for fitting the 800x1280 source frames to the screen. A table maps portrait
 * screen sizes to target scale sizes and edge cuts, and a list names the frames 1.jpg to 396.jpg.
 * The static block fills both tables when the class is first used, before getResSizePoint can read
 * the table. getResSizePoint chooses which table key fits the current display.
 */
package com.cyvivel.talkingbaby.ScaleAndCrop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class ScaleAndCropConsts {

    public static Point sourceSizePoint = new Point(800, 1280); //original resolution of the source frames
    /**
     * Keys are width by height in portrait order. Lookup relies on Point comparing by x and y.
     */
    public static Hashtable<Point, ScaleAndCropParams> resizeConsts;

    /**
     * Tries the display size first, then the size with the height of a 48dp navigation bar added.
     * If neither is a key, it falls back to 480x800, which is in the table, so the result can
     * always be looked up. In landscape the width and height are swapped first. Example: density
     * 3.0 gives a 144px bar, and a portrait display of 1080x1776 matches no key, but 1080x1920
     * does.
     */
    public static Point getResSizePoint(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int navigationBarHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
            Point res;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                res = new Point(height, width);
                if (resizeConsts.containsKey(res))
                    return res;

                res = new Point(height, width + navigationBarHeight);
                if (resizeConsts.containsKey(res))
                    return res;
            }

            res = new Point(width, height);
            if (!resizeConsts.containsKey(res)) {
                res = new Point(width, height + navigationBarHeight);
                if (!resizeConsts.containsKey(res))
                    res = new Point(480, 800);
            }

            return res;
    }
    /**
     * Has no initializer, so the list set in the static block is kept. An initializer on a field
     * declared after the block would replace the value the block set.
     */
    public static ArrayList<String> filesToScaleAndCrop;

    static {
        prepareResizeConstsInfo();
        prepareFilesInfo();
    }

    private static void prepareResizeConstsInfo() {
        resizeConsts = new Hashtable<>();
        // Arguments are scale width, scale height, then cuts for left, right, top and bottom. For
        // example, the 480x800 entry scales to 520x800 and then cuts 20, 20, 8 and 24, giving
        // 480x768.
        resizeConsts.put(new Point(1080, 1920), new ScaleAndCropParams(800, 1280, 40, 40, 0, 0));
        resizeConsts.put(new Point(720, 1280), new ScaleAndCropParams(800, 1280, 40, 40, 0, 0));
        resizeConsts.put(new Point(720, 1184), new ScaleAndCropParams(800, 1184, 40, 40, 8, 8));
        resizeConsts.put(new Point(600, 1024), new ScaleAndCropParams(640, 1024, 20, 20, 0, 0));
        resizeConsts.put(new Point(540, 960), new ScaleAndCropParams(600, 960, 30, 30, 0, 0));
        resizeConsts.put(new Point(480, 854), new ScaleAndCropParams(536, 854, 28, 28, 4, 0));
        resizeConsts.put(new Point(480, 800), new ScaleAndCropParams(520, 800, 20, 20, 8, 24));
        resizeConsts.put(new Point(320, 480), new ScaleAndCropParams(320, 512, 0, 0, 8, 24));
        resizeConsts.put(new Point(240, 400), new ScaleAndCropParams(272, 400, 16, 16, 8, 27));
        resizeConsts.put(new Point(240, 320), new ScaleAndCropParams(240, 384, 0, 0, 27, 37));
    }

    private static void prepareFilesInfo() {
        filesToScaleAndCrop = new ArrayList<>();
        for (int i = 1; i <= 396; i++) {
            filesToScaleAndCrop.add(i + ".jpg");
        }
    }
}
