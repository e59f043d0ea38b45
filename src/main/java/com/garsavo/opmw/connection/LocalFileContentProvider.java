/*
 * Content provider that serves read-only file descriptors for paths inside the app's work or cache
 * directories and guesses MIME types from file extensions. Insert, delete, update and query do
 * nothing.
 */
package com.garsavo.opmw.connection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.garsavo.opmw.constants.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalFileContentProvider extends ContentProvider
{
    // Constants
    private static final boolean DBG = false;

    private static final String TAG = LocalFileContentProvider.class.getSimpleName();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    /**
     * The extension is everything after the last dot, so "photo.jpg" gives "jpg"; a name with no
     * dot is passed in whole, since lastIndexOf gives -1 and the substring starts at 0.
     */
    @Override
    public String getType(Uri uri)
    {
        File file = new File(uri.getPath());
        String filename = file.getName();
        String extension = filename.substring(filename.lastIndexOf(".") + 1);

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        // Returns false even though no setup is done.
        return false;
    }

    /**
     * Any requested mode is opened read-only. Paths outside the allowed directories raise
     * IllegalArgumentException, and a failure to resolve a path raises FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File file = new File(uri.getPath());
        String canonicalPath;

        // Only allow access to the files in the app's work or cache directories
        try{
            // The canonical form resolves ".." and symbolic links before the directory check, so
            // "work/../other/x" is judged as "other/x".
            canonicalPath = file.getCanonicalPath();
            if(!(isWithinDirectory(canonicalPath, Path.WORK_DIRECTORY) || isWithinDirectory(canonicalPath, Path.CACHE_DIRECTORY)))
            {
                throw new IllegalArgumentException();
            }
        } catch(IOException e){e.printStackTrace(); throw new FileNotFoundException();}

        return ParcelFileDescriptor.open(new File(canonicalPath), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The trailing separator stops a sibling such as "/data/work2/a" from matching the base
     * "/data/work".
     */
    private static boolean isWithinDirectory(String canonicalPath, String directory) throws IOException
    {
        String base = new File(directory).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return canonicalPath.equals(base) || canonicalPath.startsWith(prefix);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
