/*
 * Glide module that has Glide prefer 32-bit ARGB_8888 when decoding images and registers no extra
 * components.
 */
package com.mivorio.dev452380.app468728;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(android.content.Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}
	@Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) { }
}
