package com.pritarex.hawksounds;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it; 2048,
 * the size every device supports, until then.
 */
final class TextureLimits {
    static int maxBitmapWidth = 2048;
    static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
