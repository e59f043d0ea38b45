/*
 * Extracts a zip archive into a directory and reports per-entry progress to a download record and
 * an event bus. unzip first opens the archive as a ZipFile only to count its entries, then streams
 * through it with a ZipInputStream. Each entry's canonical path must stay under the canonical
 * target directory, or a SecurityException stops the extraction. createFile copies file entries
 * from the shared stream, and directory entries and empty names are created with mkdirs.
 */
package com.garsavo.opmw.util;

import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.connection.ZipDecompressingEvent;
import com.garsavo.opmw.containers.DownloadFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import opux.sockets.messages.FileInfo;

import org.greenrobot.eventbus.EventBus;

public class Zip
{	
    private static final String LOG_TAG = "Zip";
    private static final boolean DBG = false;
    
	private static final String FILE_SEPARATOR = File.separator;	
	/**
	 * Reads until read returns -1, which a ZipInputStream does at the end of the current entry, so
	 * this must be called right after getNextEntry. It leaves zipStream open for the next entry,
	 * overwrites any existing file, and wraps every failure in a RuntimeException that escapes
	 * unzip unchecked.
	 */
	private static void createFile(InputStream zipStream, String destinationPath)
	{
		try
		{	
			File destinationFile = new File(destinationPath);
			if (!destinationFile.getParentFile().exists()) 
			{				
				// mkdirs also fails when another thread made the directory meanwhile (the shared thumbnail folder)
				if (!destinationFile.getParentFile().mkdirs() && !destinationFile.getParentFile().isDirectory())
				{
					throw new IOException("Unable to create directories: " + destinationFile.getParentFile().getAbsolutePath());
				}
			}
			
			FileOutputStream outputStream = new FileOutputStream(destinationPath);		
		
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 1024);
	
			try
			{
				byte[] dataBuffer = new byte[1024];
	
				int n;
	
				while ((n = zipStream.read(dataBuffer, 0, 1024)) != -1) 
				{
					bufferedOutputStream.write(dataBuffer, 0, n);
				}
			}
			finally
			{			
				try
				{
					bufferedOutputStream.flush();
				}
				finally
				{
					bufferedOutputStream.close();
					outputStream.close();
				}
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static void unzip(File zipFile, String fileLocation, DownloadFile _df) throws IOException
	{
		unzip(zipFile, fileLocation, _df, null);
	}

	public static void unzip(File zipFile, String fileLocation, DownloadFile _df, FileInfo fileInfo) throws IOException
	{
		// An empty archive file is skipped silently and nothing is extracted.
		if (zipFile.length() > 0) 
		{
			//First we get the number of entries for progress reporting.
			ZipFile uncompressedFile = new ZipFile(zipFile);
			// The entry count serves as the progress total and is also stored as the download
			// record's file size.
			int uncompressedFileSize = uncompressedFile.size();
			uncompressedFile.close();
			
			ZipInputStream stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
	
			try 
			{
				// The trailing separator lets fileLocation + tag join into a valid path further
				// down.
				if (!fileLocation.endsWith(FILE_SEPARATOR)) 
				{
					fileLocation = fileLocation + FILE_SEPARATOR;
				}

				String canonicalBase = new File(fileLocation).getCanonicalPath();
				// basePrefix ends in a separator so that a sibling directory cannot pass. Example:
				// with base "/data/out", the entry "../out2/x" resolves to "/data/out2/x", which
				// does not start with "/data/out/", and is rejected.
				String basePrefix = canonicalBase.endsWith(FILE_SEPARATOR) ? canonicalBase : canonicalBase + FILE_SEPARATOR;
	
				ZipEntry zipEntry;
				int i = 0;
				while((zipEntry = stream.getNextEntry()) != null) 
				{
					String tag = zipEntry.getName();
					String filePath = new File(fileLocation, tag).getCanonicalPath();
					// The equals case admits an entry that resolves to the base itself, such as
					// "./".
					if (!filePath.equals(canonicalBase) && !filePath.startsWith(basePrefix))
					{
						throw new SecurityException("Zip path traversal suspected -- aborting unzip: canonicalPath " + filePath + " does not start with " + fileLocation);
					}

					// 1-based count of entries seen so far, directories included.
					i++;

					// Update the progress
					if (_df != null)
					{
						_df.setTag(tag);
						_df.setFileSize(uncompressedFileSize);

						FileTransferConnectionPool.updateDownloadProgress(i, 6, _df);
					}

					// Update the UI
					if (fileInfo != null)
					{
						EventBus.getDefault().post(new ZipDecompressingEvent(fileInfo.getFileName(), fileInfo.getObjectType(),
								fileInfo.getObjectId(), tag, i, uncompressedFileSize));
					}

					// Entries with an empty name or marked as directories only get their path
					// created, and the result of mkdirs is ignored.
					if (!zipEntry.getName().equals("") && !zipEntry.isDirectory()) 
					{						
						createFile(stream, fileLocation + tag);
					}
					else
					{
						File f = new File(fileLocation + tag);
						f.mkdirs();
					}
				}
			}
			finally
			{				
				// Closing the ZipInputStream also closes the buffered and file streams it wraps.
				stream.close();
			}
		}
	}
}
