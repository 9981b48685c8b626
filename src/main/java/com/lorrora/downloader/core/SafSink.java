/*
 * Writes downloads under an Android Storage Access Framework tree, resolving '/'-separated
 * relative paths one directory at a time from the root DocFile. exists and open share walk: exists
 * only looks, while open creates missing directories, replaces an existing file and returns a
 * stream that the caller must close.
 */
package com.lorrora.downloader.core;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public class SafSink implements Sink {

    private final ContentResolver resolver;
    private final DocFile root;

    public SafSink(Context ctx, Uri treeUri) {
        this.resolver = ctx.getContentResolver();
        this.root = DocFile.fromTreeUri(ctx, treeUri);
    }

    @Override
    public boolean exists(String relPath) throws IOException {
        // An empty path gives a single empty part, which is then looked up as the file name in the
        // root.
        String[] parts = split(relPath);
        DocFile dir = walk(parts, false);
        if (dir == null) return false;
        DocFile f = dir.findFile(parts[parts.length - 1]);
        // A zero-length file counts as absent, so an earlier write that produced no bytes is
        // retried.
        return f != null && f.isFile() && f.length() > 0;
    }

    // Synchronized because Downloader's workers would otherwise each create the same missing folder.
    @Override
    public synchronized OutputStream open(String relPath) throws IOException {
        String[] parts = split(relPath);
        DocFile dir = walk(parts, true);
        if (dir == null) throw new IOException("无法创建目录");
        String name = parts[parts.length - 1];
        DocFile existing = dir.findFile(name);
        // An existing regular file is deleted before createFile; a directory with that name is
        // left in place.
        if (existing != null && existing.isFile()) existing.delete();
        DocFile created = dir.createFile(Sink.mime(name), name);
        if (created == null) throw new IOException("无法创建文件: " + name);
        OutputStream os = resolver.openOutputStream(created.uri());
        if (os == null) throw new IOException("无法写入: " + name);
        return os;
    }

    private String[] split(String relPath) {
        return relPath.split("/");
    }

    // Resolves the parent directory of the last path part, optionally creating missing directories.
    private DocFile walk(String[] parts, boolean create) throws IOException {
        DocFile dir = root;
        for (int i = 0; i < parts.length - 1; i++) {
            // Directory parts are sanitized identically in exists and open, so both reach the same
            // folders; the final file name is used unchanged.
            String sub = NameTemplate.sanitize(parts[i]);
            DocFile next = dir.findFile(sub);
            if (next == null) {
                if (!create) return null;
                next = dir.createDirectory(sub);
            }
            // A file standing where a directory is expected ends the walk, so exists returns false
            // and open throws.
            if (next == null || !next.isDirectory()) return null;
            dir = next;
        }
        return dir;
    }

    @Override
    public String describe() {
        return root == null ? "SAF" : root.uri().toString();
    }
}
