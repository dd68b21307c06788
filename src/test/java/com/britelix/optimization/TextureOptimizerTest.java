package com.britelix.optimization;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TextureOptimizerTest {

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void preloadBatchDecodesGoodBytesAndLeavesBadOnesOutUntilCleared() throws IOException {
        Map<String, byte[]> batch = new HashMap<>();
        batch.put("good.png", png());
        batch.put("bad.png", new byte[] {1, 2, 3});
        TextureOptimizer.preloadBatch(batch);
        assertTrue(TextureOptimizer.isCached("good.png"));
        assertFalse(TextureOptimizer.isCached("bad.png"));
        TextureOptimizer.clearCache();
        assertFalse(TextureOptimizer.isCached("good.png"));
    }

    @Test
    public void getTextureTakesTheAsyncDecodeOrElseReadsTheFallbackStream() throws Exception {
        TextureOptimizer.preloadAsync("async.png", png());
        Thread.sleep(1000);
        assertEquals(3, TextureOptimizer.getTexture("async.png", null).getHeight());

        assertNull(TextureOptimizer.getTexture("missing.png", null));
        assertNotNull(TextureOptimizer.getTexture("stream.png", new ByteArrayInputStream(png())));
        assertTrue(TextureOptimizer.isCached("stream.png"));
    }
}
