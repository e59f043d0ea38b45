/*
 * Parses a SCORM manifest file with android.sax and returns the objectiveID attribute of each
 * primaryObjective and objective element under manifest, organizations, organization, item,
 * sequencing and objectives, in document order. The element tree and its listeners are built first
 * and Xml.parse then runs over the file, so the listeners fill the shared list as elements are
 * read. Any failure, such as an I/O error, bad XML or a missing attribute, surfaces as a
 * RuntimeException.
 */
package com.garsavo.opmw.containers;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garsavo.opmw.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ScormInteractionParser {
	
    public static ArrayList<String> parse(String path) {
    	
        RootElement rootElement  = new RootElement("http://www.imsglobal.org/xsd/imscp_v1p1", "manifest");
        Logger.log("ScormInteractionParser", "Root: "+rootElement.toString());
        
        final ArrayList<String> interactions = new ArrayList<String>();
        
        // requireChild makes the parse fail when an element on this path is missing; the first
        // four use the content-packaging namespace and the last two the sequencing namespace.
        Element objectives = rootElement.requireChild("http://www.imsglobal.org/xsd/imscp_v1p1", "organizations")
        		.requireChild("http://www.imsglobal.org/xsd/imscp_v1p1", "organization")
        		.requireChild("http://www.imsglobal.org/xsd/imscp_v1p1", "item")
        		.requireChild("http://www.imsglobal.org/xsd/imsss", "sequencing")
        		.requireChild("http://www.imsglobal.org/xsd/imsss", "objectives");

        // getChild makes primaryObjective optional, unlike objective below.
        Element primaryEl = objectives.getChild("http://www.imsglobal.org/xsd/imsss", "primaryObjective");
        primaryEl.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
            	// A missing objectiveID makes getValue return null and toString throw, which
            	// aborts the parse.
            	String val = attributes.getValue("objectiveID").toString();
            	Logger.log("ScormInteractionParser", "Added primary interaction for: "+val);
                interactions.add(val);
            }
        });
        
        // objective is required, so a manifest with only a primaryObjective fails to parse.
        Element objEl = objectives.requireChild("http://www.imsglobal.org/xsd/imsss", "objective");
        objEl.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
            	String val = attributes.getValue("objectiveID").toString();
            	Logger.log("ScormInteractionParser", "Added interaction for: "+val);
                interactions.add(val);
            }
        });

        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            Xml.parse(in, Xml.Encoding.UTF_8, rootElement.getContentHandler());
            return interactions;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
