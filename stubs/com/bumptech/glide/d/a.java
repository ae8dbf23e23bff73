// Stand-in for Glide's module interface, com.bumptech.glide.d.a under its obfuscated name: a module
// adjusts the builder through a(GlideBuilder).
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
