package com.fenroren.housemusikDJremixdangdut;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    /**
     * Adjusts the Glide builder; only the preferred decode format is changed.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
