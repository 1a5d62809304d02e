package com.mivorio.dev452380.app468728;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 keeps alpha and full colour at four bytes per pixel.
		builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
