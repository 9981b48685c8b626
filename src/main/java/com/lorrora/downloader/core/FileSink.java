/*
 * Writes files under one root directory with java.io and rejects relative paths that resolve
 * outside that root.
 */
package com.lorrora.downloader.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** java.io 直写 */
public class FileSink implements Sink {
    private final File root;

    public FileSink(File root) {
        this.root = root;
    }

    private File resolve(String rel) throws IOException {
        File f = new File(root, rel);
        // 防 ../ 逃逸：规范化后还在 root 下面
        String a = root.getCanonicalPath();
        String b = f.getCanonicalPath();
        // Example: root /data/out with rel ../x resolves to /data/x, which fails both checks; the
        // separator suffix also rejects a sibling such as /data/outer.
        if (!b.equals(a) && !b.startsWith(a + File.separator)) {
            throw new IOException("路径越界: " + rel);
        }
        return f;
    }

    @Override
    public boolean exists(String rel) throws IOException {
        File f = resolve(rel);
        // A zero-length file counts as absent, so it is overwritten rather than skipped.
        return f.isFile() && f.length() > 0;
    }

    @Override
    public OutputStream open(String rel) throws IOException {
        File f = resolve(rel);
        File p = f.getParentFile();
        // Missing parent directories are created on demand; another download thread may have
        // created them in the meantime.
        if (p != null && !p.exists() && !p.mkdirs() && !p.isDirectory()) {
            throw new IOException("无法创建目录: " + p);
        }
        return new FileOutputStream(f);
    }

    @Override
    public String describe() {
        return root.getAbsolutePath();
    }
}
