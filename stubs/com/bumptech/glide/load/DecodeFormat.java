// Stand-in for com.bumptech.glide.load.DecodeFormat (Glide): the preferred bitmap format.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
