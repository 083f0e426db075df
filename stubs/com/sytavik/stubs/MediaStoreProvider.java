package com.sytavik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric doesn't have.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). Rows have
 * _id, _display_name, relative_path and mime_type; each row's content is a file in the folder
 * getFolder(). It answers the calls the app makes: insert into a collection, query with a
 * "column=?" selection and a projection, delete by item uri, openFile in any file mode. A row whose
 * owner_package_name is another app's can't be deleted: that throws a SecurityException, as on Android.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "_display_name", "relative_path", "mime_type"};

    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;
    private File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getFilesDir(), "MediaStore");
        return folder.mkdirs() || folder.isDirectory();
    }

    public File getFolder() {
        return folder;
    }

    /** The content of one row, or null when there is no such row. */
    public synchronized byte[] getContent(long id) throws IOException {
        return rows.containsKey(id) ? Files.readAllBytes(new File(folder, Long.toString(id)).toPath()) : null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        rows.put(id, row);
        try {
            if (!new File(folder, Long.toString(id)).createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The sortOrder argument is ignored, so rows always come in _id order, while the
        // MediaStore sorts by it.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> selected = select(uri, selection, selectionArgs);
        for (ContentValues row : selected) {
            String owner = row.getAsString("owner_package_name");
            if (owner != null && !owner.equals(getContext().getPackageName())) {
                throw new SecurityException(getContext().getPackageName() + " has no access to " + uri);
            }
            long id = row.getAsLong("_id");
            rows.remove(id);
            new File(folder, Long.toString(id)).delete();
        }
        return selected.size();
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(folder, Long.toString(id)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This changes no row and reports 0, while the MediaStore updates the rows that match.
        return 0;
    }

    /** The rows of an item uri (…/id), or the rows that match "column=?" (all rows without one). */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> selected = new ArrayList<>();
        String last = uri.getLastPathSegment();
        boolean item = last != null && last.matches("\\d+");
        for (ContentValues row : rows.values()) {
            if (item && row.getAsLong("_id") != Long.parseLong(last)) continue;
            if (selection != null && !selection.isEmpty()) {
                String column = selection.replace("=?", "").trim();
                if (!selectionArgs[0].equals(row.getAsString(column))) continue;
            }
            selected.add(row);
        }
        return selected;
    }
}
