package com.pritarex.hawksounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Ask Glide for full 32-bit ARGB_8888 bitmaps, trading memory for colour quality.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
