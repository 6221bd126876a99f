package com.cyvivel.talkingbaby.utils;

/**
 * Frame numbers, frame times and repeat counts of the baby's animations. Animations 0 to 4 are
 * idle, talk, listen, poke and stroke; 5 to 9 are the actions of buttons 2 to 5; 10 to 14 are the
 * dressed forms of 0 to 4.
 */
public class Consts {

    /**
     * Indexed by animation number, then by frame; the values are frame file numbers.
     */
    public static int[][] appAnimationFrames;
    public static int[][] appAnimationTimes;
    // Cycles played before returning to idle; a negative count loops until other code switches.
    public static int[] appAnimationRepeats;

    static {
        // The static block fills the arrays before any other code can read them.
        prepareAnimationsInfo();
    }

    private static void prepareAnimationsInfo() {
        // Per animation: first frame file, frame count, milliseconds per frame, repeats. Each
        // animation is a run of consecutive frames out of 1.jpg to 396.jpg.
        int[][] animations = {
                {1, 20, 100, -1},   // 0 idle
                {21, 16, 200, -1},  // 1 talk, 200 ms a frame as stopRecording assumes
                {37, 16, 100, -1},  // 2 listen
                {53, 24, 100, 0},   // 3 poke
                {77, 24, 100, 0},   // 4 stroke
                {101, 40, 100, 0},  // 5 button 2
                {141, 39, 100, 0},  // 6 button 3
                {180, 39, 100, 0},  // 7 button 3, alternate
                {219, 39, 100, 0},  // 8 button 4
                {258, 39, 100, 0},  // 9 button 5
                {297, 20, 100, -1}, // 10 dressed idle
                {317, 16, 200, -1}, // 11 dressed talk
                {333, 16, 100, -1}, // 12 dressed listen
                {349, 24, 100, 0},  // 13 dressed poke
                {373, 24, 100, 0},  // 14 dressed stroke
        };
        // Example: poke {53, 24, 100, 0} becomes frames 53 to 76, each shown for 100 ms, so one
        // cycle takes 2.4 s.
        appAnimationFrames = new int[animations.length][];
        appAnimationTimes = new int[animations.length][];
        appAnimationRepeats = new int[animations.length];
        for (int i = 0; i < animations.length; i++) {
            int[] animation = animations[i];
            appAnimationFrames[i] = new int[animation[1]];
            appAnimationTimes[i] = new int[animation[1]];
            for (int frame = 0; frame < animation[1]; frame++) {
                // The last animation ends at 373 + 24 - 1 = 396, the highest frame file.
                appAnimationFrames[i][frame] = animation[0] + frame;
                appAnimationTimes[i][frame] = animation[2];
            }
            appAnimationRepeats[i] = animation[3];
        }
    }
}
