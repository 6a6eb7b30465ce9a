package com.pritarex.hawksounds;

/**
 * The attribute arrays of the custom views' declared styleables.
 */
final class StyleableResources {
    private StyleableResources() {
    }

    static final class StyleableAttributes {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
