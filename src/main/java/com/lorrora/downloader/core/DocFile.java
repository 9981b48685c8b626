/*
 * Wraps a Storage Access Framework document as a fixed snapshot of its name, type and size,
 * together with the tree URI it was reached through. Every child lookup and creation is addressed
 * through that tree URI, so each DocFile derived from a root stays inside the granted tree.
 * fromTreeUri builds the root, and findFile and the create methods produce children. Metadata is
 * read once, at construction, and never refreshed.
 */
package com.lorrora.downloader.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;

/**
 * SAF 文件的薄包装。
 *
 * 不用每次都跟 ContentResolver 的查询语法打交道。
 */
public final class DocFile {
    /**
     * The same resolver is passed on to every DocFile derived from this one.
     */
    private final ContentResolver cr;
    /**
     * treeUri is carried unchanged to children so that their URIs are built inside the same tree.
     */
    private final Uri treeUri;
    private final Uri docUri;
    private final String displayName;
    private final boolean directory;
    /**
     * Holds the size at query time: 0 when the provider reported none or when the file was just
     * created.
     */
    private final long size;

    private DocFile(ContentResolver cr, Uri treeUri, Uri docUri,
                    String displayName, boolean directory, long size) {
        this.cr = cr;
        this.treeUri = treeUri;
        this.docUri = docUri;
        this.displayName = displayName;
        this.directory = directory;
        this.size = size;
    }

    /** 把用户授权拿到的 tree document 包装成根 DocFile */
    public static DocFile fromTreeUri(Context ctx, Uri treeUri) {
        // 树根对应的 Document URI
        Uri root = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        ContentResolver cr = ctx.getContentResolver();
        // query never throws; it returns null, which triggers the fallback below.
        DocFile f = query(cr, treeUri, root);
        // 拿不到元数据的话，至少把 URI 留着，当作目录
        return f != null
                ? f
                : new DocFile(cr, treeUri, root, "", true, 0);
    }

    /**
     * Reads the name, MIME type and size of one document and returns null when the cursor is null
     * or empty or the query throws; the cursor is always closed.
     */
    private static DocFile query(ContentResolver cr, Uri treeUri, Uri docUri) {
        Cursor c = null;
        try {
            c = cr.query(docUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE
                    },
                    null, null, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            String name = c.getString(0);
            String mime = c.getString(1);
            long size = c.isNull(2) ? 0 : c.getLong(2);
            // A document counts as a directory only when its MIME type equals the directory type
            // exactly; any other type, null included, makes it a file.
            return new DocFile(cr, treeUri, docUri,
                    name == null ? "" : name,
                    DocumentsContract.Document.MIME_TYPE_DIR.equals(mime),
                    size);
        } catch (Exception e) {
            // 查询失败不往上抛，返回 null
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public String name() {
        return displayName;
    }

    public Uri uri() {
        return docUri;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return !directory;
    }

    public long length() {
        return size;
    }

    /**
     * Children are listed by this document's own id inside the tree, which is why treeUri must be
     * kept alongside docUri.
     */
    private Uri childrenUri() {
        return DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(docUri));
    }

    /** 找直接子级里的同名目录/文件。找不到返回 null，不抛出 */
    public DocFile findFile(String displayName) {
        Cursor c = null;
        try {
            // Scans all children linearly and returns the first whose display name equals the
            // argument exactly, case included.
            c = cr.query(childrenUri(),
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE
                    },
                    null, null, null);
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                String n = c.getString(1);
                if (n == null || !n.equals(displayName)) {
                    continue;
                }
                String docId = c.getString(0);
                String mime = c.getString(2);
                long size = c.isNull(3) ? 0 : c.getLong(3);
                // The child URI is rebuilt from its document id under the same tree so that
                // further lookups on it keep working.
                Uri child = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                return new DocFile(cr, treeUri, child, n,
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(mime),
                        size);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** 创建直接子目录，失败抛 IOException */
    public DocFile createDirectory(String name) throws IOException {
        // docUri is the parent here; a null result becomes an IOException, so callers never
        // receive a DocFile without a URI.
        Uri u = DocumentsContract.createDocument(cr, docUri, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (u == null) {
            throw new IOException("创建目录失败: " + name);
        }
        return new DocFile(cr, treeUri, u, name, true, 0);
    }

    public DocFile createFile(String mime, String name) throws IOException {
        Uri u = DocumentsContract.createDocument(cr, docUri, mime, name);
        if (u == null) {
            throw new IOException("创建文件失败: " + name);
        }
        // The returned DocFile records the requested name and size 0 and is not queried again
        // after creation.
        return new DocFile(cr, treeUri, u, name, false, 0);
    }

    /** 删除此文档。失败返回 false，不抛出 */
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(cr, docUri);
        } catch (Exception e) {
            return false;
        }
    }
}
