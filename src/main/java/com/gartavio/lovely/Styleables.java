/*
 * Holder class that cannot be instantiated and exposes the generated R.styleable.ButtonSex array
 * as Styleables.Styleable.ButtonSex.
 */
package com.gartavio.lovely;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class Styleables {
    private Styleables() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /**
         * This holds a reference to the same array R.styleable holds, not a copy.
         */
        public static final int[] ButtonSex = R.styleable.ButtonSex;
    }
}
