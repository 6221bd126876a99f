package com.cyvivel.talkingbaby.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvivel.talkingbaby.ScaleAndCrop.ScaleAndCropTask;
import com.cyvivel.talkingbaby.ScaleAndCrop.ScaleAndCropTaskInterface;

/**
 * Start screen: builds the frame cache for this screen with a progress bar, then opens the baby
 * screen.
 */
public class BackActivity extends Activity implements ScaleAndCropTaskInterface {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The horizontal style draws a fill bar; its default maximum of 100 is the value
        // LaunchTest expects once the cache is built.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        setContentView(progressBar);
        // The task reports progress, completion and errors back to this activity through
        // ScaleAndCropTaskInterface.
        new ScaleAndCropTask(this).execute();
    }

    @Override
    public void scaleAndCropProgress(Integer progress) {
        // Called on the main thread as each frame is done.
        progressBar.setProgress(progress);
    }

    @Override
    public void scaleAndCropFinished(Boolean success) {
        // A failed build reports through scaleAndCropError, which opens nothing.
        startActivity(new Intent(this, TalkingBabyActivity.class));
        finish();
    }

    @Override
    public void scaleAndCropError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
}
