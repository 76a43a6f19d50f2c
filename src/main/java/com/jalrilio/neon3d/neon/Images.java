package com.jalrilio.neon3d.neon;

/**
 * Twenty drawable resource ids; the values are only valid for the build they were generated with.
 */
public class Images {
    public static int[] images = new int[]{
            2131165447, 2131165458, 2131165460,
            2131165461, 2131165462, 2131165463,
            2131165464, 2131165465, 2131165466,
            2131165448, 2131165449, 2131165450,
            2131165451, 2131165452, 2131165453,
            2131165454, 2131165455, 2131165456,
            2131165457, 2131165459
    };
}
