/*
 * Checks the app's Glide setup end to end: the manifest must declare exactly one Glide module,
 * that module must be GlideConfiguration, and applying its options to a fresh GlideBuilder must
 * leave the builder set to decode as ARGB_8888.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleAndItAsksForArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // More than one declared module, or none, fails here, before the type check below.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The builder's private decodeFormat field is read by reflection; if the field is absent,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
