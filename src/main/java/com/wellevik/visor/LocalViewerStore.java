/*
 * Copies HTML viewer folders chosen through the Storage Access Framework into app-private storage,
 * lists the installed copies and deletes them. Each viewer lives under root in a directory named
 * by a SHA-256 hash of its source, holding a content tree with index.html and a name file with its
 * label. Imports build a staging directory, then swap it in by renames, moving any earlier copy
 * aside as a .old- backup. Both list and importTree first recover or clear the .stage-, .old- and
 * .trash- leftovers of an interrupted import or removal.
 */
package com.wellevik.visor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class LocalViewerStore {
    static final class Viewer {
        final String id;
        final String name;
        final File content;

        Viewer(String id, String name, File content) {
            this.id = id;
            this.name = name;
            this.content = content;
        }
    }

    /**
     * Counts filled in by importTree: each installed viewer adds one to imported, each directory
     * whose inspection or import throws adds one to failed.
     */
    static final class Report {
        int imported;
        int failed;
    }

    private static final String TAG = "WellevikImport";
    private static final String ENTRY = "index.html";
    /**
     * The order matters, because Entry reads the cursor by position 0, 1 and 2.
     */
    private static final String[] COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE
    };
    private final ContentResolver resolver;
    private final File root;

    LocalViewerStore(Context context) {
        resolver = context.getContentResolver();
        root = new File(context.getFilesDir(), "viewers");
    }

    List<Viewer> list(Locale locale) {
        List<Viewer> viewers = new ArrayList<>();
        // A .old- backup whose target is missing means an import stopped after moving the old copy
        // aside, so it is renamed back; substring(5) strips the ".old-" prefix.
        File[] items = root.listFiles();
        if (items == null) {
            return viewers;
        }
        for (File item : items) {
            if (item.getName().startsWith(".old-")) {
                File installed = new File(root, item.getName().substring(5));
                if (!installed.exists()) {
                    item.renameTo(installed);
                }
            }
        }
        // Listed again so that the renames above are seen.
        File[] children = root.listFiles();
        if (children == null) {
            return viewers;
        }
        for (File child : children) {
            // Only names made by stableId match, which skips .stage-, .old- and .trash- entries.
            if (!child.getName().matches("[0-9a-f]{64}")) {
                continue;
            }
            File content = new File(child, "content");
            File labelFile = new File(child, "name");
            // The 4096-byte limit matches the one in importOne and keeps the int cast below exact.
            if (!new File(content, ENTRY).isFile()
                    || labelFile.length() == 0L || labelFile.length() > 4096L) {
                continue;
            }
            try (InputStream input = new FileInputStream(labelFile)) {
                int length = (int) labelFile.length();
                byte[] bytes = new byte[length];
                int read = 0;
                // A single read may return fewer bytes, so it loops; an early end of stream
                // throws, and the catch logs it and leaves that viewer out.
                while (read < length) {
                    int current = input.read(bytes, read, length - read);
                    if (current < 0) {
                        throw new IOException("Incomplete viewer label");
                    }
                    read += current;
                }
                viewers.add(new Viewer(child.getName(), new String(bytes, StandardCharsets.UTF_8), content));
            } catch (IOException error) {
                Log.w(TAG, "Could not read imported viewer", error);
            }
        }
        Collator collator = Collator.getInstance(locale);
        // Locale-aware display name comparison.
        Collections.sort(viewers, (left, right) -> collator.compare(left.name, right.name));
        return viewers;
    }

    /**
     * If the selected directory itself holds an index.html file it becomes the one viewer;
     * otherwise each immediate subdirectory holding one is imported, and nothing deeper is
     * searched. A failure in one subdirectory is counted and logged so the others still import,
     * but a failure reading the selected directory throws.
     */
    Report importTree(Uri selected) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create viewer directory");
        }
        // Runs before staging so that leftovers of an earlier run cannot block or shadow this
        // import.
        clearTemporaryCopies();
        Uri treeNode = DocumentsContract.buildDocumentUriUsingTree(selected, DocumentsContract.getTreeDocumentId(selected));
        Entry selectedEntry;
        try (Cursor cursor = resolver.query(treeNode, COLUMNS, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IOException("Cannot read selected directory");
            }
            selectedEntry = new Entry(cursor);
        }
        Report report = new Report();
        List<Entry> selectedChildren = children(selected, selectedEntry);
        if (containsEntryPoint(selectedChildren)) {
            importOne(selected, selectedEntry, selectedChildren, report);
            return report;
        }
        for (Entry child : selectedChildren) {
            // A child reporting the selected directory's own id is skipped so it is not imported
            // as its own subdirectory.
            if (!child.isDirectory || child.id.equals(selectedEntry.id)) {
                continue;
            }
            try {
                List<Entry> grandchildren = children(selected, child);
                if (containsEntryPoint(grandchildren)) {
                    importOne(selected, child, grandchildren, report);
                }
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "Could not inspect a viewer directory", error);
                report.failed++;
            }
        }
        return report;
    }

    /**
     * A null cursor is an error; an empty cursor gives an empty list.
     */
    private List<Entry> children(Uri tree, Entry parent) throws IOException {
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent.id);
        List<Entry> entries = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, COLUMNS, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot list directory");
            }
            while (cursor.moveToNext()) {
                entries.add(new Entry(cursor));
            }
        }
        return entries;
    }

    private boolean containsEntryPoint(List<Entry> entries) {
        for (Entry entry : entries) {
            if (!entry.isDirectory && ENTRY.equals(entry.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the copy in a uniquely named staging directory under root, so the final install is a
     * rename within one directory. Every failure is caught, logged and counted rather than thrown,
     * and the finally block removes whatever staging is left; after a successful install the stage
     * is already gone.
     */
    private void importOne(Uri tree, Entry viewerRoot, List<Entry> children, Report report) {
        File stage = new File(root, ".stage-" + UUID.randomUUID());
        try {
            // Importing the same provider document again yields the same id, so it replaces the
            // earlier install.
            String id = stableId(tree.getAuthority(), viewerRoot.id);
            String displayName = viewerRoot.name == null ? "" : viewerRoot.name.trim();
            byte[] label = displayName.getBytes(StandardCharsets.UTF_8);
            if (label.length == 0 || label.length > 4096) {
                throw new IOException("Invalid viewer label");
            }
            File content = new File(stage, "content");
            if (!content.mkdirs()) {
                throw new IOException("Cannot create temporary viewer");
            }
            Set<String> visitedDirectories = new HashSet<>();
            // The viewer root is marked as visited so that a child pointing back to it is rejected
            // as a cycle.
            visitedDirectories.add(viewerRoot.id);
            copy(tree, children, content, visitedDirectories, 0, new byte[65536]);
            // Also fails when index.html is missing, since length is 0 for a missing file.
            if (new File(content, ENTRY).length() == 0L) {
                throw new IOException("Empty index.html");
            }
            try (FileOutputStream output = new FileOutputStream(new File(stage, "name"))) {
                output.write(label);
            }
            // The old copy is renamed to .old- before the stage moves in, and if the install
            // rename fails it is moved back, so the viewer is not lost; a backup left by a crash
            // is restored by list or clearTemporaryCopies.
            File target = new File(root, id);
            File previous = new File(root, ".old-" + id);
            if (target.exists() && !target.renameTo(previous)) {
                throw new IOException("Cannot stage previous copy");
            }
            if (!stage.renameTo(target)) {
                if (previous.exists()) {
                    previous.renameTo(target);
                }
                throw new IOException("Cannot install viewer");
            }
            deleteTree(previous);
            report.imported++;
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Could not import viewer", error);
            report.failed++;
        } finally {
            deleteTree(stage);
        }
    }

    /**
     * Mirrors the document tree into directory recursively, sharing one buffer across all files.
     * Depth starts at 0 for the viewer root's children, so reaching depth 49 throws.
     */
    private void copy(Uri tree, List<Entry> children, File directory, Set<String> activeDirectories,
            int depth, byte[] buffer) throws IOException {
        if (depth > 48) {
            throw new IOException("Too many nested directories");
        }
        for (Entry child : children) {
            // These checks keep every created file directly inside directory, so a provider name
            // cannot point elsewhere.
            if (child.name == null || child.name.isEmpty() || child.name.equals(".")
                    || child.name.equals("..") || child.name.indexOf('/') >= 0
                    || child.name.indexOf('\\') >= 0 || child.name.indexOf('\0') >= 0
                    || child.id == null) {
                throw new IOException("Invalid document name");
            }
            File target = new File(directory, child.name);
            // Two entries with the same name would otherwise overwrite each other.
            if (target.exists()) {
                throw new IOException("Duplicate document name");
            }
            if (child.isDirectory) {
                // The set holds only the directories on the current path, because each id is
                // removed after its subtree is copied. A directory that reappears inside its own
                // subtree is rejected as a cycle, while the same id in a sibling branch is
                // allowed.
                if (!activeDirectories.add(child.id)) {
                    throw new IOException("Repeated directory in source");
                }
                if (!target.mkdir()) {
                    throw new IOException("Cannot create model subdirectory");
                }
                copy(tree, children(tree, child), target, activeDirectories, depth + 1, buffer);
                activeDirectories.remove(child.id);
                continue;
            }
            Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, child.id);
            try (InputStream input = resolver.openInputStream(document);
                    FileOutputStream output = new FileOutputStream(target)) {
                // A null stream throws after the empty target was created; that file is discarded
                // along with the stage.
                if (input == null) {
                    throw new IOException("Cannot open source document");
                }
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * The directory is first renamed to a .trash- name so it drops out of list at once. If that
     * rename fails the viewer stays and false is returned; if deletion is partial,
     * clearTemporaryCopies removes the rest later.
     */
    boolean remove(Viewer viewer) {
        File directory = viewer.content.getParentFile();
        File tombstone = new File(root, ".trash-" + viewer.id);
        if (directory == null || !directory.renameTo(tombstone)) {
            return false;
        }
        deleteTree(tombstone);
        return true;
    }

    private void clearTemporaryCopies() {
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            // Staging and trash directories are only ever partial work, so they are deleted
            // outright.
            if (name.startsWith(".stage-") || name.startsWith(".trash-")) {
                deleteTree(child);
            }
            // A backup is dropped if its install exists, otherwise restored, as in list.
            if (name.startsWith(".old-")) {
                File installed = new File(root, name.substring(5));
                if (installed.exists()) {
                    deleteTree(child);
                } else {
                    child.renameTo(installed);
                }
            }
        }
    }

    /**
     * Deletes children before their parent, since a directory must be empty to delete. Failures
     * are logged, not thrown, and a missing item is ignored.
     */
    private void deleteTree(File item) {
        File[] children = item.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (item.exists() && !item.delete()) {
            Log.w(TAG, "Could not clean obsolete viewer file");
        }
    }

    /**
     * Hashes the provider authority and document id, joined by a newline, with SHA-256, then
     * writes each byte as two lowercase hex digits, for 64 characters matching the pattern in
     * list. For example, byte 0xA7 gives 'a' for the high nibble 10 and '7' for the low nibble.
     */
    private String stableId(String provider, String document) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((provider + '\n' + document).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                id.append(Character.forDigit((value & 0xff) >>> 4, 16));
                id.append(Character.forDigit(value & 0x0f, 16));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Reads id, name and MIME type by position in the COLUMNS order; only the directory MIME type
     * counts as a directory, and all other documents are copied as files.
     */
    private static final class Entry {
        final String id;
        final String name;
        final boolean isDirectory;

        Entry(Cursor cursor) {
            id = cursor.getString(0);
            name = cursor.getString(1);
            isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2));
        }
    }
}
