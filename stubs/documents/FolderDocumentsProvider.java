/*
 * Stand-in for the device's document provider, which the system folder picker's tree URI points
 * at and which can't be had here. It serves a folder on disk as DocumentsContract tree documents,
 * with just what LocalViewerStore calls: a document id is the absolute path of its file, a query
 * answers one document (.../tree/T/document/D) or its children (.../document/D/children) with the
 * columns asked for, and openFile opens the file. It is a plain ContentProvider, because
 * Robolectric calls the five-argument query that DocumentsProvider rejects. Compiled with the
 * tests only; register it with Robolectric.buildContentProvider(...).create(AUTHORITY).
 */
package documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public final class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "documents.folder";

    /** The tree URI that the picker would return for directory. */
    public static Uri treeUri(File directory) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, directory.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File document = new File(DocumentsContract.getDocumentId(uri));
        File[] files = "children".equals(uri.getLastPathSegment())
                ? document.listFiles() : document.exists() ? new File[]{document} : null;
        if (files == null) return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                switch (column) {
                    case Document.COLUMN_DOCUMENT_ID: row.add(file.getAbsolutePath()); break;
                    case Document.COLUMN_DISPLAY_NAME: row.add(file.getName()); break;
                    case Document.COLUMN_MIME_TYPE:
                        row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
                        break;
                    default: row.add(null);
                }
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
