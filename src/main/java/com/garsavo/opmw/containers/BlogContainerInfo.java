/*
 * Holds blog feed data in public fields with no methods; items, descs and itemIDs start as empty
 * lists, and the rest stay null until a caller sets them.
 */
package com.garsavo.opmw.containers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogContainerInfo {

    public JSONArray feeds;
    public ArrayList<String> items = new ArrayList<String>();
    public ArrayList<String> descs = new ArrayList<String>();
    public ArrayList<Integer> itemIDs = new ArrayList<Integer>();
    public String[] arrayOfItems;
    public ArrayList<String> itemNames;
    public ArrayList<JSONObject> jsonItems;
}
