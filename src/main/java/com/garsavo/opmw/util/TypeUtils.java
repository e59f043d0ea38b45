/*
 * Classifies file names by their lowercased suffix into MIME wildcards, internal category strings
 * and extension lists, and asks the package manager whether any activity can view a given type.
 * getType passes the bare file name to the one-argument getNuggetType, which knows only image,
 * video, audio and presentation suffixes. The two-argument variant instead folds images and some
 * documents into "html" and lets a flag replace audio with "cellcast". The three extension lists
 * are built on first request, and the same ArrayList instance is returned on every later call, so
 * a change made by one caller is seen by all.
 */
package com.garsavo.opmw.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garsavo.opmw.ApplicationState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TypeUtils
{
    private static final String LOG_TAG = "TypeUtils";
    private static final boolean DBG = false;
    
	private static ArrayList<String> audioTypes;
	private static ArrayList<String> imageTypes;
	private static ArrayList<String> videoTypes;

	public static ArrayList<String>getAudioTypes()
	{
		if (audioTypes == null)
		{
			audioTypes = new ArrayList<String>();
			audioTypes.add("wav");
			audioTypes.add("mp3");
		}
		
		return audioTypes;
	}
	
	public static ArrayList<String>getImageTypes()
	{
		if (imageTypes == null)
		{
			imageTypes = new ArrayList<String>();
			imageTypes.add("png");
			imageTypes.add("gif");
			imageTypes.add("jpg");
			imageTypes.add("jpeg");
		}
		
		return imageTypes;
	}

	public static String getMimeType(String fileName)
	{
		String loc = fileName.toLowerCase();
		if(loc.endsWith("jpg") || loc.endsWith("jpe") || loc.endsWith("jpeg") || loc.endsWith("gif") ||
				loc.endsWith("png") || loc.endsWith("bmp") || loc.endsWith("tga") || loc.endsWith("tif") ||
				loc.endsWith("tiff"))
		{
			return "image/*";
		}
		
		if (loc.endsWith("rtf"))
		{
			return "application/rtf";
		}
		if (loc.endsWith("swf"))
		{
			return "application/x-shockwave-flash";
		}
		if (loc.endsWith("pdf"))
		{
			return "application/pdf";
		}
		if(loc.endsWith("mp4") || loc.endsWith("3gpp") || loc.endsWith("3gp") || loc.endsWith("m4v") || 
				loc.endsWith("mov") || loc.endsWith("avi") || loc.endsWith("rv") || loc.endsWith("flv") ||
				loc.endsWith("ogg") || loc.endsWith("divx") || loc.endsWith("mpg") || loc.endsWith("mpeg") ||
				loc.endsWith("wmv"))
		{
			return "video/*";
		}
		
		if(loc.endsWith("mp3") || loc.endsWith("m4p") || loc.endsWith("wma") || loc.endsWith("m4a") || 
				loc.endsWith("ra") || loc.endsWith("aac") || loc.endsWith("wav"))
		{
			return "audio/*";
		}
		
		// An empty result means no match; supportsType replaces it with application/pdf before
		// querying.
		return "";
	}
	
	/**
	 * When isCellCast is true, every name not caught by the html, pdf or video checks returns
	 * "cellcast", so powerpoint, epub and html5 are reachable only with the flag false. For
	 * example, "talk.mp3" gives "cellcast" with true and "audio" with false. The last three checks
	 * have no dot, so "notes.html5" skips the ".html" test and returns "html5".
	 */
	public static String getNuggetType(String s, boolean isCellCast)
    {
        String loc = s.toLowerCase();
        if(loc.endsWith(".html") || loc.endsWith(".htm") || loc.endsWith(".jpg") || loc.endsWith(".jpe") || loc.endsWith(".jpeg") || loc.endsWith(".gif") ||
           loc.endsWith(".png") || loc.endsWith(".bmp") || loc.endsWith(".tga") || loc.endsWith(".tif") || loc.endsWith(".tiff") || loc.endsWith(".rtf") ||
           loc.endsWith(".swf"))
        {
            return "html";
        }
        if (loc.endsWith(".pdf"))
        {
            return "pdf";
        }
        if(loc.endsWith(".mp4") || loc.endsWith(".3gpp") || loc.endsWith(".3gp") || loc.endsWith(".m4v") || 
           loc.endsWith(".mov") || loc.endsWith(".avi") || loc.endsWith(".rv") || loc.endsWith(".flv") ||
           loc.endsWith(".ogg") || loc.endsWith(".divx") || loc.endsWith(".mpg") || loc.endsWith(".mpeg") ||
           loc.endsWith(".wmv"))
        {
            return "video";
        }
        if((loc.endsWith(".mp3") || loc.endsWith(".m4p") || loc.endsWith(".wma") || loc.endsWith(".m4a") || 
           loc.endsWith(".ra") || loc.endsWith(".aac") || loc.endsWith(".wav")) && !isCellCast)
        {
            return "audio";
        }
        else if (isCellCast)
        {
            return "cellcast";
        }
        else if (loc.endsWith("imp") || loc.endsWith("ppt") || loc.endsWith("pptx"))
        {
            return "powerpoint";
        }
		else if (loc.endsWith("epub"))
		{
			return "epub";
		}
		else if (loc.endsWith("html5"))
		{
			return "html5";
		}

		return "unknown";
    }
	
	/**
	 * Only the name part of the file is classified, and by the one-argument overload, so
	 * "page.html" yields "unknown" here.
	 */
	public static String getType(File f)
	{
		String loc = f.getName();
		return getNuggetType(loc);
	}
	
	/**
	 * Unlike the two-argument overload, images return "image", while html, pdf, rtf, swf, epub and
	 * html5 names all fall through to "unknown".
	 */
	public static String getNuggetType(String s)
	{
		String loc = s.toLowerCase();
		if(loc.endsWith(".jpg") || loc.endsWith(".jpe") || loc.endsWith(".jpeg") || loc.endsWith(".gif") ||
				loc.endsWith(".png") || loc.endsWith(".bmp") || loc.endsWith(".tga") || loc.endsWith(".tif") ||
				loc.endsWith(".tiff"))
		{
			return "image";
		}
        if(loc.endsWith(".mp4") || loc.endsWith(".3gpp") || loc.endsWith(".3gp") || loc.endsWith(".m4v") || 
           loc.endsWith(".mov") || loc.endsWith(".avi") || loc.endsWith(".rv") || loc.endsWith(".flv") ||
           loc.endsWith(".ogg") || loc.endsWith(".divx") || loc.endsWith(".mpg") || loc.endsWith(".mpeg") ||
           loc.endsWith(".wmv"))
        {
            return "video";
        }
        if(loc.endsWith(".mp3") || loc.endsWith(".m4p") || loc.endsWith(".wma") || loc.endsWith(".m4a") || 
           loc.endsWith(".ra") || loc.endsWith(".aac") || loc.endsWith(".wav"))
        {
            return "audio";
        }
        if (loc.endsWith(".imp") || loc.endsWith(".ppt") || loc.endsWith(".pptx"))
        {
            return "powerpoint";
        }
		
		return "unknown";
	}
	
	public static ArrayList<String>getVideoTypes()
	{
		if (videoTypes == null)
		{
			videoTypes = new ArrayList<String>();
			videoTypes.add("mpg");
			videoTypes.add("mpeg");
			videoTypes.add("mp4");
			videoTypes.add("mov");
			videoTypes.add("swf");
			videoTypes.add("flv");
			videoTypes.add("avi");
		}
		
		return videoTypes;
	}

    // This function determines if any application on the device supports this mimetype. Helpful for
    // telling the user early whether the file can be opened before trying.
    public static boolean supportsType(String mimeType, Uri uri, ApplicationState appState)
    {
        PackageManager pm = appState.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An empty MIME type is swapped for application/pdf so that the intent always carries a
        // concrete type.
        intent.setDataAndType(uri, (mimeType.equals("") ? "application/pdf" : mimeType));
        // Flags 0 apply no extra match filters; a non-empty result means at least one activity
        // accepts ACTION_VIEW for this uri and type.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }
}
