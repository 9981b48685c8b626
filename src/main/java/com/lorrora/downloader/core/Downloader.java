/*
 * Downloads every media item of one Article into a Sink on three worker threads and reports
 * through a Listener. run queues one Task per item, then polls a latch every 300 ms so that a set
 * cancel flag can interrupt the pool. Each Task runs one() and then, whatever happened, counts
 * itself done, reports progress and releases the latch. one() skips existing names unless force is
 * set, fetches the bytes, renames by sniffed file type and writes. It bumps at most one of the ok,
 * skipped and failed counters, which run passes to onFinish.
 */
package com.lorrora.downloader.core;

import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 并发下载器，固定 3 个线程。
 *
 * 中途取消用 {@link ExecutorService#shutdownNow()} 中断下载线程，
 * 输出流靠 try-with-resources 关闭。
 */
public final class Downloader {

    /** 进度回调，可能跑在下载线程上，需要转主线程自己 post */
    public interface Listener {
        void onLog(String line, boolean isErr);

        void onProgress(int done, int total);

        void onFinish(int ok, int skipped, int fail, boolean cancelled);
    }

    private final Article article;
    private final String template;
    private final Sink sink;
    private final boolean force;
    /**
     * The caller owns this flag and sets it to stop the run; run reads it while waiting, and each
     * task reads it before starting work.
     */
    private final AtomicBoolean cancel;
    private final Listener listener;

    private final AtomicInteger ok = new AtomicInteger();
    private final AtomicInteger skipped = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * Counts finished tasks, including cancelled ones that touched no other counter, so ok +
     * skipped + failed can be lower than done.
     */
    private final AtomicInteger done = new AtomicInteger();

    public Downloader(Article article, String template, Sink sink, boolean force,
                      AtomicBoolean cancel, Listener listener) {
        this.article = article;
        this.template = template;
        this.sink = sink;
        this.force = force;
        this.cancel = cancel;
        this.listener = listener;
    }

    public void run() {
        List<Media> medias = article.medias;
        int total = medias.size();
        // An empty media list finishes at once with zeros and never creates a pool.
        if (total == 0) {
            listener.onFinish(0, 0, 0, false);
            return;
        }
        ExecutorService pool = Executors.newFixedThreadPool(3);
        CountDownLatch latch = new CountDownLatch(total);
        for (Media m : medias) {
            pool.execute(new Task(this, m, total, latch));
        }
        try {
            // 轮询而不是 await()，好让 cancel 在 latch 等待期间能打断
            while (!latch.await(300, TimeUnit.MILLISECONDS)) {
                if (cancel.get()) {
                    // shutdownNow interrupts downloads in progress and discards queued tasks,
                    // which never run, so their share of the latch is released here.
                    for (Runnable queued : pool.shutdownNow()) latch.countDown();
                    break;
                }
            }
            if (!cancel.get()) {
                // On normal completion the latch is already at zero, so shutdown only lets the
                // idle threads exit.
                pool.shutdown();
            }
            // After a cancel this gives running tasks up to ten seconds to report before onFinish;
            // otherwise it returns immediately.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag, and onFinish still runs with whatever counts were
            // reached.
            Thread.currentThread().interrupt();
        }
        listener.onFinish(ok.get(), skipped.get(), failed.get(), cancel.get());
    }

    private void one(Media m) {
        // The name is built before the try block so that the failure log can show it.
        String name = NameTemplate.build(m, template);
        try {
            if (cancel.get()) {
                // A task cancelled before it starts returns without counting as ok, skipped or
                // failed.
                return;
            }
            if (!force && sink.exists(name)) {
                skipped.incrementAndGet();
                listener.onLog("跳过已存在：" + name, false);
                return;
            }
            byte[] data = Http.get(m.url);
            if (data.length == 0) {
                throw new Exception("空文件");
            }
            // 按文件头嗅探真实扩展名，与声明不符时改名。不校验完整性，只看前几个字节
            String real = probeExt(data);
            if (!real.isEmpty() && !real.equals(m.ext)) {
                // Changes the shared Media so its stored extension matches the bytes, e.g. an item
                // declared as jpg whose bytes begin with the PNG signature is saved as png.
                m.ext = real;
                name = NameTemplate.build(m, template);
            }
            // 改名后再查一次是否已存在
            if (!force && sink.exists(name)) {
                skipped.incrementAndGet();
                listener.onLog("跳过已存在：" + name, false);
                return;
            }
            // try-with-resources closes the stream even when the write fails, and that failure is
            // then counted as failed.
            try (OutputStream out = sink.open(name)) {
                out.write(data);
                out.flush();
            }
            ok.incrementAndGet();
            listener.onLog("✓ " + name + "  " + human(data.length), false);
        } catch (Exception e) {
            // Any exception, including the empty-file case, counts as a failure and is logged as
            // an error with its message.
            failed.incrementAndGet();
            listener.onLog("✗ " + name + "  " + e.getMessage(), true);
        }
    }

    /** 通过魔数嗅探真实扩展名，认不出就返回空串 */
    public static String probeExt(byte[] d) {
        // Checks run in order and the first match wins; each needs enough bytes for its signature,
        // so a short buffer falls through to the empty string.
        if (d.length >= 8
                && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        if (d.length >= 3
                && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
            return "jpg";
        }
        if (d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "gif";
        }
        if (d.length >= 12
                && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') {
            return "webp";
        }
        if (d.length >= 2 && d[0] == 'B' && d[1] == 'M') {
            return "bmp";
        }
        return "";
    }

    /**
     * Prints bytes below 1024, whole kilobytes below 1 MiB, and megabytes with two decimals above
     * that, e.g. 1536 gives 2 KB and 1048576 gives 1.00 MB.
     */
    public static String human(long n) {
        if (n < 1024) {
            return n + " B";
        }
        if (n < 1024 * 1024) {
            // Locale.ROOT keeps a dot as the decimal separator regardless of the device locale.
            return String.format(Locale.ROOT, "%.0f KB", n / 1024.0);
        }
        return String.format(Locale.ROOT, "%.2f MB", n / 1024.0 / 1024.0);
    }

    private static final class Task implements Runnable {
        private final Downloader owner;
        private final Media media;
        private final int total;
        private final CountDownLatch latch;

        Task(Downloader owner, Media media, int total, CountDownLatch latch) {
            this.owner = owner;
            this.media = media;
            this.total = total;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                owner.one(media);
            } finally {
                owner.done.incrementAndGet();
                // Progress may arrive from any worker thread, and done values from different
                // threads can arrive out of order.
                owner.listener.onProgress(owner.done.get(), total);
                latch.countDown();
            }
        }
    }
}
