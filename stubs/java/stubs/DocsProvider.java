/*
 * 替身：系统的文档提供方（存储访问框架里文件夹选择器背后的那个）。这里没有系统，于是用一个本机文件夹
 * 代替它，在 Robolectric 里以树 URI 的 authority 注册，只答 DocFile 和 DocumentsContract 问的：
 * 文档的名字、类型、大小，文件夹的子项，建文件夹和文件（call 里的 createDocument），删除
 * （deleteDocument），以及打开文件写入，字节落进真实的文件。
 *
 * 是普通的 ContentProvider 而不是 DocumentsProvider：Robolectric 把 DocFile 用的五参数 query 直接交给
 * 提供方的五参数 query，而 DocumentsProvider 把它定成了 final 并且抛异常。
 * 文档 id 是 "root" 加上相对根文件夹的路径，如 root/合集/1-标题。
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class DocsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "root";

    private File base;

    /** 以 dir 为根注册提供方，返回选择器交回的树 URI */
    public static Uri register(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        dir.mkdirs();
        Robolectric.buildContentProvider(DocsProvider.class).create(info).get().base = dir;
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    private File file(String docId) {
        return new File(base, docId.substring(ROOT.length()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        File f = file(id);
        if (uri.getPathSegments().size() == 5) {
            // …/tree/root/document/ID/children
            File[] kids = f.listFiles();
            for (File k : kids == null ? new File[0] : kids) {
                row(c, id + "/" + k.getName(), k);
            }
        } else if (f.exists()) {
            row(c, id, f);
        }
        return c;
    }

    private static void row(MatrixCursor c, String id, File f) {
        MatrixCursor.RowBuilder r = c.newRow();
        r.add(Document.COLUMN_DOCUMENT_ID, id);
        r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        r.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                : URLConnection.guessContentTypeFromName(f.getName()));
        // Only four columns are filled, so COLUMN_FLAGS and COLUMN_LAST_MODIFIED come back null
        // here, whereas the system's external storage provider fills them, including the write and
        // delete flags.
        r.add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                File f = file(child);
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? f.mkdir() : f.createNewFile();
                // An existing name makes creation throw here, whereas the system provider picks a
                // free name such as "name (1)".
                if (!made) {
                    throw new IllegalStateException("已存在: " + child);
                }
                Bundle out = new Bundle();
                out.putParcelable(DocumentsContract.EXTRA_URI,
                        DocumentsContract.buildDocumentUriUsingTree(uri, child));
                return out;
            }
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                // File.delete cannot remove a folder that still has entries, so deleting a
                // non-empty folder throws here, whereas the system provider removes its contents
                // as well.
                if (!file(id).delete()) {
                    throw new IllegalStateException("删除失败: " + id);
                }
                return new Bundle();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new UnsupportedOperationException(method);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This always returns null here, whereas a DocumentsProvider answers with the document's
        // MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
