// Stand-in for uCrop's AspectRatio: one of the ratios offered in the crop screen (the stand-in shows none).
package com.yalantis.ucrop.model;

public class AspectRatio {
    private final String title;
    private final float x;
    private final float y;

    public AspectRatio(String title, float x, float y) {
        this.title = title;
        this.x = x;
        this.y = y;
    }
}
