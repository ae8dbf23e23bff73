/*
 * Glide module that sets the builder to prefer ARGB_8888 decoding when options are applied and
 * registers no extra components, so decoded bitmaps keep an alpha channel and eight bits per color
 * channel.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
