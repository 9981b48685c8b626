/*
 * Checks FileSink's handling of relative paths: it refuses paths that climb out of its root,
 * treats an empty file as not there, and lets several threads create files in the same new folder
 * at once.
 */
package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileSinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesPathsOutsideItsRoot() throws Exception {
        // Both a path to the root's parent and one into a sibling folder are refused on open, with
        // the path named in the message.
        FileSink sink = new FileSink(tmp.newFolder("out"));
        for (String rel : new String[]{"../x.jpg", "../outer/x.jpg"}) {
            try {
                sink.open(rel);
                fail(rel);
            } catch (IOException e) {
                assertEquals("路径越界: " + rel, e.getMessage());
            }
        }
    }

    @Test
    public void emptyFileCountsAsAbsent() throws Exception {
        File root = tmp.newFolder("out");
        FileSink sink = new FileSink(root);
        sink.open("a/b.jpg").close();
        // A zero-length file counts as absent, so it is not skipped. One written byte is enough
        // for it to count as existing.
        assertFalse(sink.exists("a/b.jpg"));
        try (OutputStream out = sink.open("a/b.jpg")) {
            out.write(1);
        }
        assertTrue(sink.exists("a/b.jpg"));
    }

    /** 下载器的几个线程同时往一个还不存在的文件夹里写 */
    @Test
    public void parallelWritesShareANewFolder() throws Exception {
        // Each of the 30 rounds uses a root that does not exist yet. The barrier releases three
        // writers at once into the same new a/b folder, and repeating the rounds raises the chance
        // of hitting the race.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        for (int round = 0; round < 30; round++) {
            FileSink sink = new FileSink(new File(tmp.getRoot(), "r" + round));
            CyclicBarrier together = new CyclicBarrier(3);
            List<Future<Object>> writes = new ArrayList<>();
            for (int t = 0; t < 3; t++) {
                String name = "a/b/" + t + ".jpg";
                // The Callable cast lets the lambda throw the checked exceptions of await and
                // open. Any failure comes back out of Future.get.
                writes.add(pool.submit((Callable<Object>) () -> {
                    together.await();
                    sink.open(name).close();
                    return null;
                }));
            }
            for (Future<Object> w : writes) {
                // get rethrows a worker's exception wrapped, which fails the test.
                w.get();
            }
        }
        pool.shutdown();
    }
}
