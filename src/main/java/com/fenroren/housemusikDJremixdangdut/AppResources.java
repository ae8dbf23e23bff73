package com.fenroren.housemusikDJremixdangdut;

/**
 * Resource tables that views read under names of their own.
 */
final class AppResources {
    static final class Styleable {
        /**
         * Attribute indices: 0 fit, 1 heightRatio, 2 referenceView, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
