/*
 * Checks through reflection that the Glide instance built for the application prefers ARGB_8888
 * decoding.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideTakesTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7.0 keeps its decode format behind a package-private getter.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Without setAccessible, invoke would throw IllegalAccessException for the non-public
        // getter.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
