package com.fenroren.housemusikDJremixdangdut;

/**
 * The largest bitmap the hardware canvas accepts, as read by MaxTextureSizeView or
 * MaxTextureSizeLinearLayout; 0 until read.
 */
final class TextureLimits {
    static volatile int maxWidth;

    static volatile int maxHeight;
}
