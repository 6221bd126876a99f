/*
 * Runs in the background to rebuild a cache of resized frames in the app's private files. It
 * deletes every existing private file, then decodes each listed asset frame. Each frame is scaled
 * and cropped with the parameters chosen for this screen and written back under the same name.
 * After each frame it publishes a percentage. Progress, completion and errors reach the Context
 * only if it implements ScaleAndCropTaskInterface.
 */
package com.cyvivel.talkingbaby.ScaleAndCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvivel.talkingbaby.utils.IgnitedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScaleAndCropTask extends IgnitedAsyncTask<Context, Void, Integer, Boolean> {

    /**
     * Set at the start of run; the private helpers read it, so they only work once run has begun.
     */
    Context context;

    public ScaleAndCropTask(Context context) {
        super(context);
    }

    public ScaleAndCropTask() {
        super();
    }

    @Override
    protected Boolean run(Void... params) throws Exception {
        try {
            context = getContext();
            // Exceptions are printed here and passed on to onError, so completion is reported only
            // for a full cache.
            prepareImagesCache();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return true;
    }

    @Override
    protected void onCompleted(Context context, Boolean success) {
        // Any other Context gets no notice of completion.
        if (context instanceof ScaleAndCropTaskInterface)
            ((ScaleAndCropTaskInterface)context).scaleAndCropFinished(success);
    }

    @Override
    protected void onError(Context context, Exception ex) {
        ex.printStackTrace();
        if (context instanceof ScaleAndCropTaskInterface)
            ((ScaleAndCropTaskInterface)context).scaleAndCropError(ex.getMessage());
    }

    @Override
    protected void onProgress(Context context, Integer... progress) {
        super.onProgress(context, progress);
        if (context instanceof ScaleAndCropTaskInterface)
            ((ScaleAndCropTaskInterface)context).scaleAndCropProgress(progress[0]);
    }

    private void prepareFrames() throws IOException {
        // Looked up once for every frame; getResSizePoint always returns a key present in the
        // table.
        ScaleAndCropParams params = ScaleAndCropConsts.resizeConsts.get(ScaleAndCropConsts.getResSizePoint(context));
        BitmapFactory.Options options = new BitmapFactory.Options();

        for (int fileIdx = 0; fileIdx < ScaleAndCropConsts.filesToScaleAndCrop.size(); fileIdx++) {
            String curFilePath = ScaleAndCropConsts.filesToScaleAndCrop.get(fileIdx);
            InputStream in = context.getAssets().open(curFilePath);
            Bitmap src = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Copied per frame so the changes below never reach the shared table entry.
            ScaleAndCropParams params2 = new ScaleAndCropParams(params);

            // Frames smaller than the source in both dimensions keep no cuts, and both target
            // sizes shrink by the width ratio. Example: target 520x800 with a 400-pixel-wide frame
            // gives a factor of 0.5, so the frame becomes 260x400.
            if ((src.getWidth() < ScaleAndCropConsts.sourceSizePoint.x) && (src.getHeight() < ScaleAndCropConsts.sourceSizePoint.y)) {
                params2.zeroCuts();
                params2.scaleX = params2.scaleX * ((float) src.getWidth() / (float) ScaleAndCropConsts.sourceSizePoint.x);
                params2.scaleY = params2.scaleY * ((float) src.getWidth() / (float) ScaleAndCropConsts.sourceSizePoint.x);
            }

            Bitmap dest = ScaleAndCropImage.getInstance().scaleAndCrop(src, params2);

            // MODE_PRIVATE replaces any file with this name.
            FileOutputStream out = context.openFileOutput(curFilePath, Context.MODE_PRIVATE);
            // The extension check ignores case; any extension other than jpg is written as PNG.
            if (getFileExt(curFilePath).equalsIgnoreCase("jpg"))
                dest.compress(Bitmap.CompressFormat.JPEG, 90, out);
            else
                dest.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();

            // Integer division means the value rounds down. With 396 files, the first frame
            // reports 0, the fourth reports 1, and the last reports 100.
            int percentProgress = (fileIdx + 1) * 100 / ScaleAndCropConsts.filesToScaleAndCrop.size();
            publishProgress(percentProgress);
        }
    }

    private void prepareImagesCache() throws IOException {
        // Clearing first means no frames from an earlier run remain beside the new ones.
        removeAllFiles();
        prepareFrames();
    }

    /**
     * Deletes every file the context lists in its files directory; a failed delete is ignored.
     */
    private void removeAllFiles() {
        File dir = context.getFilesDir();
        String[] children = context.fileList();
        for (String child: children) {
            File file = new File(dir, child);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name is
     * returned.
     */
    public String getFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
    }
}
