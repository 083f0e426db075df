/*
 * Places log files in the shared "Documents/_sytaVik/Logger/" folder through the MediaStore.
 * copyLoggerFiles first queries that folder and deletes each listed entry by name. It then inserts
 * a new entry for each source file and streams the file's bytes into it. A delete finds its
 * entry's content URI from the name's extension and a second folder query. Below Android Q it
 * removes the file by a direct path instead. Errors are logged and not rethrown, so one failing
 * file doesn't stop the rest.
 */
package com.sytavik.sytavik_max2play;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

public class Files_sytaVik_PlugIn {
    /**
     * The trailing slash matters: relative_path is matched with "=", so the stored path and the
     * query must agree character for character.
     */
    public final String FILE_NAME_ROOT = "_sytaVik/";
    private final String TAG = "Files_sytaVik_PlugIn : ";
    private final ContentResolver contentResolver;

    public Files_sytaVik_PlugIn(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Clearing comes first, so afterwards the folder holds only the files copied here. A null
     * array just empties the folder.
     */
    public void copyLoggerFiles(File[] files ){

        delAllFilesInDir( MediaStore.Files.getContentUri("external") , Environment.DIRECTORY_DOCUMENTS);

        if ( files != null ){
            for (File sourcefile : files) {
                copyFilesLogger( sourcefile );
            }
        }
    }

    /**
     * Returns the DISPLAY_NAME and _ID of every row whose relative_path equals the logger folder,
     * or null if the query throws. The caller owns the cursor and must close it.
     */
    private Cursor getCursor( Uri contentUri, String DIRECTORY_ ){

        try {

            // For DIRECTORY_DOCUMENTS this gives "Documents/_sytaVik/Logger/", with the platform
            // separator in between.
            String selection_args[] = { DIRECTORY_ + File.separator  + FILE_NAME_ROOT + "Logger/" };
            String selection ="relative_path=?";

            // Name and id of all files in the logger folder
            String[] projection = new String[] {
                    MediaStore.Files.FileColumns.DISPLAY_NAME  ,
                    MediaStore.Files.FileColumns._ID
            };

            return contentResolver.query(contentUri, projection , selection , selection_args , null);

        } catch ( Exception e ){
            MainApplication.Logger.error(TAG + "getCursor e:{}", String.valueOf(e));
            return null;
        }
    }

    private void delAllFilesInDir( Uri contentUri, String DIRECTORY_ ){

        String fileName;

        Cursor cursor = getCursor( contentUri,  DIRECTORY_);
        if ( cursor == null ){
            return;
        }

        int columnIndexName = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);

        // Each name starts its own lookup query in deleteFileSytavik, so n files cost n extra
        // queries.
        while (cursor.moveToNext()) {
            fileName= cursor.getString(columnIndexName);
            deleteFileSytavik(fileName);
        }

        cursor.close();
    }

    /**
     * Picks the MediaStore collection from the file's extension. The switch is case-sensitive, so
     * "LOG" or "PNG" match nothing. An unlisted extension leaves contentUri null.
     */
    private MineTypeAndContentUri getMineTypeAndContentUri( String fileName ){

        MineTypeAndContentUri  dataMineTypeAndContentUri = new MineTypeAndContentUri() ;

        try {
            switch ( getExtension(fileName)){

                // txt, log and the document types share the generic Files collection, where
                // copyFilesLogger writes; only media types use Audio or Images.
                case "txt":
                case "log":
                    dataMineTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external") ;
                    break;
                case "wav":
                case "mp4":
                case "mp3":
                    dataMineTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ;
                    break;
                case "zip":
                case "csv":
                case "html":
                case "xml":
                case "css":
                    dataMineTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external") ;
                    break;
                case "png":
                    dataMineTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI ;
                    break;
                case "jpg":
                case "jpeg":
                    dataMineTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI ;
                    break;

            }

            return dataMineTypeAndContentUri;

        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "getMineTypeAndContentUri Filenname:{}   e:{}", fileName, e.getMessage() );
            return dataMineTypeAndContentUri;
        }
    }

    /**
     * Scans the folder for the first name equal to fileName, ignoring case, and appends its _ID to
     * contentUri. For example, id 42 gives contentUri + "/42". Returns null if nothing matches or
     * the query fails.
     */
    private Uri getUriFromFile (Uri contentUri, String fileName, String DIRECTORY_){

        Uri fileUri = null;

        try (Cursor cursor = getCursor( contentUri,  DIRECTORY_)) {

            if ( cursor == null ) {
                return null;
            }

            int columnIndexName = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);

            while (cursor.moveToNext()) {
                String name = cursor.getString(columnIndexName);
                if ( name.toLowerCase(Locale.ROOT).equals(fileName.toLowerCase(Locale.ROOT)) ) {
                    long id = cursor.getLong(columnIndexId);
                    fileUri = ContentUris.withAppendedId(contentUri, id);
                    break;
                }
            }

        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "getUri e:{}", e.getMessage() );
        }

        return fileUri;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void deleteFileSytavik( String fileName ){

        File file;

        // Before Q the path is built directly from the external storage root. A missing file is
        // skipped, and a failed delete is only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            file = new File ( Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_ROOT + "Logger/" + fileName );
            try {
                if (file.exists()) {
                    if (!file.delete()) {
                        MainApplication.Logger.error(TAG + "deleteFileSytavik " );
                    }
                }
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "deleteFileSytavik  e: {}", e.getMessage());
            }
        } else {
            // From Q on, the entry must be found through the collection that matches its
            // extension, then deleted by its content URI.
            MineTypeAndContentUri dataMineTypeAndContentUri = getMineTypeAndContentUri(fileName);

            Uri fileUri = getUriFromFile(dataMineTypeAndContentUri.contentUri, fileName, Environment.DIRECTORY_DOCUMENTS);
            if (fileUri != null) {
                // An entry that another app owns can't be deleted; it stays, and the others go on.
                try {
                    contentResolver.delete(fileUri, null, null);
                } catch (SecurityException e) {
                    MainApplication.Logger.error(TAG + "deleteFileSytavik  e: {}", e.getMessage());
                }
            }
        }

    }

    /**
     * Takes the text after the last dot. For example "app.log" gives "log" and "a.tar.gz" gives
     * "gz". A name with no dot, or a dot only at index 0 such as ".log", gives "".
     */
    private String getExtension(String fileName) {
        String extension = "";
        int point = fileName.lastIndexOf('.');
        if (point > 0) {
            extension = fileName.substring(point + 1);
        }
        return extension;
    }

    /**
     * Only txt, log and zip get a MIME type, so any other extension is inserted with a null
     * MIME_TYPE. If insert returns null, requireNonNull throws and the general catch logs it.
     */
    private void copyFilesLogger( File sourcefile ){

        String fileName = sourcefile.getName();
        InputStream inputStream = null;
        Uri uri;
        OutputStream outputStream = null;
        String mimeType = null;
        byte[] buffer;
        ContentValues values;
        int nRead;
        String extension = getExtension(fileName);

        switch ( extension){
            case "txt":
            case "log":
                mimeType ="text/plain";
                break;
            case "zip":
                mimeType ="application/zip";
                break;
        }

        try {
            values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, sourcefile.getName());
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType );
            values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + FILE_NAME_ROOT + "Logger/");

            uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);

            // The "rwt" mode opens the new entry for writing and truncates it, so the copy starts
            // from empty.
            outputStream = contentResolver.openOutputStream(Objects.requireNonNull(uri), "rwt");
            inputStream = new FileInputStream(sourcefile);

            buffer = new byte[4096];
            // read returns -1 at the end of the file, which ends the loop. Each pass writes only
            // the nRead bytes actually filled, so a short final chunk isn't padded.
            while ((nRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, nRead);
            }
        } catch (FileNotFoundException e) {
            MainApplication.Logger.error(TAG + "copyFilesLogger File not found  e:{}", e.getMessage() );
        } catch ( Exception e) {
            MainApplication.Logger.error(TAG + "copyFilesLogger   e:{}", e.getMessage() );
        } finally {
            // Both streams are closed here even after an error. If the input close throws, the
            // output is left unclosed, and both cases go to the one log line below.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                MainApplication.Logger.error(TAG + "copyFilesLogger close Strean Filenname:{}   e:{}", fileName, e.getMessage());
            }
        }

    }
    /**
     * Holds the collection URI chosen by getMineTypeAndContentUri. It stays null when the
     * extension is not listed.
     */
    static class MineTypeAndContentUri{
        Uri contentUri = null;
    }
}
