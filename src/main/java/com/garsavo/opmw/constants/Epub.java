/*
 * Mutable holder for one e-book's state, with public fields whose strings and maps start empty
 * rather than null.
 */
package com.garsavo.opmw.constants;

import com.garsavo.opmw.containers.TocObject;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class Epub {
    public int nugget_id = -1;
    public int id = 0;
    public String name = "";
    public String path = "";
    public String lastPage = "";
    public boolean isDownloadComplete = false;
    public boolean uncompressed = false;
    public boolean downloadError = false;
    public Hashtable<String, String> manifest = new Hashtable<String, String>();
    /**
     * TreeMap keeps table-of-contents entries sorted by ascending integer key.
     */
    public TreeMap<Integer, TocObject> toc = new TreeMap<Integer, TocObject>();
    /**
     * LinkedHashMap keeps spine entries in insertion order.
     */
    public LinkedHashMap<Integer, String> spine = new LinkedHashMap<Integer, String>();
    /**
     * Hashtable rejects null keys and null values.
     */
    public Hashtable<String, String> bookmarks = new Hashtable<String, String>();
    public Hashtable<String, String> hightlight = new Hashtable<String, String>();
}
