// Stand-in for com.bumptech.glide.GlideBuilder (Glide), with the obfuscated member name the app
// uses: the settings a Glide module may change.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    /** The preferred bitmap decode format; RGB_565 unless a module changes it. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
