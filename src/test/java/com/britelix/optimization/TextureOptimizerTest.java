/*
 * Tests TextureOptimizer's cache of decoded images. It covers batch preloading, async preloading
 * that getTexture collects, and reading an uncached name from a fallback stream. It also covers a
 * decode still queued when getTexture stops waiting.
 */
package com.britelix.optimization;

import com.britelix.core.ThreadPoolManager;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TextureOptimizerTest {

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 2 by 3 ARGB image as PNG bytes; the later checks read its height, 3.
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void preloadBatchDecodesGoodBytesAndLeavesBadOnesOutUntilCleared() throws IOException {
        Map<String, byte[]> batch = new HashMap<>();
        batch.put("good.png", png());
        // Three bytes that are not a PNG, so decoding fails and the name is not cached.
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
        // Leaves one second for the async decode to finish.
        Thread.sleep(1000);
        assertEquals(3, TextureOptimizer.getTexture("async.png", null).getHeight());

        // No cached image and a null stream give null.
        assertNull(TextureOptimizer.getTexture("missing.png", null));
        // A stream given for an uncached name is decoded and cached under that name.
        assertNotNull(TextureOptimizer.getTexture("stream.png", new ByteArrayInputStream(png())));
        assertTrue(TextureOptimizer.isCached("stream.png"));
    }

    @Test
    public void aDecodeThatOutlastsTheWaitIsStillTakenByALaterCall() throws Exception {
        // Every compute thread is busy, so the decode waits in the queue past getTexture's 50ms.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks availableProcessors() + 2 compute tasks, which the test takes to be more than the
        // compute pool's threads.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors() + 2; i++) {
            ThreadPoolManager.submit(() -> { try { busy.await(); } catch (InterruptedException ignored) {} });
        }
        TextureOptimizer.preloadAsync("slow.png", png());
        // The decode is still queued, so this call gets null.
        assertNull(TextureOptimizer.getTexture("slow.png", null));
        // Frees the blocked tasks so the queued decode can run.
        busy.countDown();
        Thread.sleep(1000);
        // The decode finished after the first call gave up, and it is still taken here.
        assertEquals(3, TextureOptimizer.getTexture("slow.png", null).getHeight());
    }
}
