/*
 * Checks Downloader's file-type sniffing from leading bytes, its size formatting, and
 * cancellation. For cancellation, a Sink whose exists() blocks keeps workers busy until the
 * downloader interrupts them.
 */
package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloaderTest {

    private static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void probeExtReadsTheSignature() {
        // The full 8-byte signature is needed for png, and a 4-byte prefix gives "". RIFF counts
        // only with WEBP at offset 8, so WAVE gives "". Unknown content gives "".
        assertEquals("png", Downloader.probeExt(bytes("\u0089PNG\r\n\u001a\n")));
        assertEquals("", Downloader.probeExt(bytes("\u0089PNG")));
        assertEquals("jpg", Downloader.probeExt(bytes("\u00ff\u00d8\u00ff")));
        assertEquals("gif", Downloader.probeExt(bytes("GIF89a")));
        assertEquals("webp", Downloader.probeExt(bytes("RIFF\0\0\0\0WEBP")));
        assertEquals("", Downloader.probeExt(bytes("RIFF\0\0\0\0WAVE")));
        assertEquals("bmp", Downloader.probeExt(bytes("BM")));
        assertEquals("", Downloader.probeExt(bytes("<html>")));
    }

    @Test
    public void humanSizes() {
        // Below 1024 the size is shown in bytes. 1536 bytes is 1.5 KB and prints as whole
        // kilobytes, "2 KB". Megabytes get two decimals.
        assertEquals("1023 B", Downloader.human(1023));
        assertEquals("2 KB", Downloader.human(1536));
        assertEquals("1.00 MB", Downloader.human(1024 * 1024));
    }

    /** 三张在下、三张排队时取消：排队的不再等，马上结束 */
    @Test(timeout = 5000)
    public void cancelWithItemsStillQueuedFinishesAtOnce() {
        Article article = new Article();
        for (int i = 0; i < 6; i++) {
            article.medias.add(new Media());
        }
        AtomicBoolean cancel = new AtomicBoolean();
        AtomicBoolean cancelled = new AtomicBoolean();
        // Cancel is set only once three exists() calls are in flight at the same time. If the
        // downloader ran fewer than three workers at once, await would never return and the
        // timeout would fail the test.
        CountDownLatch busy = new CountDownLatch(3);
        Sink slow = new Sink() {
            public boolean exists(String relPath) throws IOException {
                try {
                    // 三个线程都在下了才取消
                    busy.countDown();
                    busy.await();
                    cancel.set(true);
                    // A worker can leave this sleep only by being interrupted, which is turned
                    // into an IOException. Within the 5 s timeout, the run must therefore
                    // interrupt the busy workers and never start the three queued items.
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    throw new IOException("中断");
                }
                return false;
            }

            public OutputStream open(String relPath) {
                // open is never reached, since exists only ever ends by throwing.
                throw new UnsupportedOperationException();
            }

            public String describe() {
                return "slow";
            }
        };
        // The arguments are the article, the rule, the sink, overwrite off, the shared cancel flag
        // and a listener. run() works on the calling thread, so the assertion runs after onFinish
        // has reported whether the run was cancelled.
        new Downloader(article, "<order>.<ext>", slow, false, cancel, new Downloader.Listener() {
            public void onLog(String line, boolean isErr) {
            }

            public void onProgress(int done, int total) {
            }

            public void onFinish(int ok, int skipped, int fail, boolean c) {
                cancelled.set(c);
            }
        }).run();
        assertTrue(cancelled.get());
    }
}
