/*
 * Callbacks a Context implements to receive the resize task's progress, completion and errors.
 */
package com.cyvivel.talkingbaby.ScaleAndCrop;

public interface ScaleAndCropTaskInterface {
    void scaleAndCropProgress(Integer progress);
    void scaleAndCropFinished(Boolean success);
    void scaleAndCropError(String error);
}
