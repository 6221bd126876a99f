/*
 * Holds a target scale size and four edge cuts, all in pixels. The copy constructor lets a caller
 * change one frame's values, for example with zeroCuts, without altering the entry shared in
 * ScaleAndCropConsts.
 */
package com.cyvivel.talkingbaby.ScaleAndCrop;

public class ScaleAndCropParams {
    public float scaleX;
    public float scaleY;
    public float cutLeft;
    public float cutRight;
    public float cutTop;
    public float cutBottom;

    public ScaleAndCropParams(ScaleAndCropParams aParams) {
        scaleX = aParams.scaleX;
        scaleY = aParams.scaleY;
        cutBottom = aParams.cutBottom;
        cutLeft = aParams.cutLeft;
        cutRight = aParams.cutRight;
        cutTop = aParams.cutTop;
    }

    /**
     * The argument order is left, right, top, bottom, unlike crop, which takes left, top, right,
     * bottom.
     */
    public ScaleAndCropParams(int x, int y, int l, int r, int t, int b) {
        scaleX = x;
        scaleY = y;
        cutBottom = b;
        cutLeft = l;
        cutRight = r;
        cutTop = t;
    }

    /**
     * Clears only the cuts and keeps the scale size.
     */
    public void zeroCuts() {
        cutBottom = cutLeft = cutRight = cutTop = 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append(" W: ");
            sb.append(scaleX);
        sb.append(" H: ");
            sb.append(scaleY);
        sb.append(" L: ");
            sb.append(cutLeft);
        sb.append(" R: ");
            sb.append(cutRight);
        sb.append(" T: ");
            sb.append(cutTop);
        sb.append(" B: ");
            sb.append(cutBottom);
        sb.append(" ]");

        return sb.toString();
    }
}
