package com.lorranix.offline.fullalbum;

/**
 * Attribute arrays of the custom views, as declared in res/values/attrs.xml.
 */
final class LibraryResources {

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
