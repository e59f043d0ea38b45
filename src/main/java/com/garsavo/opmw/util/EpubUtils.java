/*
 * Reads an unpacked epub into an Epub object. processEpub parses the container file to find the
 * package file, reads its manifest and spine, then parses the NCX file named by the manifest item
 * with id "ncx" for the title and table of contents. Every file goes through parseXML, which
 * returns null when parsing fails. The helpers share no state; each fills the map or list the
 * caller passes in.
 */
package com.garsavo.opmw.util;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Epub;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.TocObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EpubUtils {
  private static final String LOG_TAG = "EpubUtils";
  private static final boolean DBG = false;

  /**
   * The body is empty, so every log call here discards its message, although the strings are still
   * built at each call site.
   */
  private static void log(String msg) {
    }

	public static String getNodeListNodeValue(NodeList list) {
		return getNodeListNodeValue(list, "");
	}

	/**
	 * Type "int" only changes the default from "" to "0". The value is the text of the first child
	 * of the first node in the list, so <text>Intro</text> gives "Intro", while <text/> keeps the
	 * default.
	 */
	public static String getNodeListNodeValue(NodeList list, String type) {
		String val = "";
		if (type.equals("int")) {
			val = "0";
		}
		if (list != null && list.getLength() > 0 && list.item(0).hasChildNodes() && list.item(0).getFirstChild().getNodeValue() != null) {
			val = list.item(0).getFirstChild().getNodeValue();
		}
		return val;
	}

  /**
   * Reads the unpacked epub of the given nugget assignment: the container, the package file
   * and the NCX table of contents.
   */
  public static Epub processEpub(ApplicationState appState, int id) {
    // The container file is parsed first, then the package file it points to, then the NCX; the
    // results end up in one Epub, or null when no rootfile path is found.
    String rootFile = "";
    // Set to 1 only by a rootfile whose media type is the OEBPS package type, which stops both
    // loops; a rootfile of another type still sets rootFile, and a later rootfile replaces it.
    int found = 0;
    String title = "";
    String href = "";
    // Hashtable<id, filename>
    Hashtable<String, String> manifest = new Hashtable<String, String>();
    ArrayList<String> spineList = new ArrayList<String>();
    TreeMap<Integer,TocObject> toc = new TreeMap<Integer,TocObject>();
    
    Assignment assignment = appState.db.getUserAssignment(PrefsUtils.getUserId(appState), id, "nugget");
    // The trailing slash lets the relative rootFile and baseDir paths be appended directly.
    String contentPath = FileUtils.getAssignmentContentPath(assignment, false, appState) + "/";
    Document document = parseXML(FileUtils.getAssignmentMainFileName(assignment, true, appState, false));
    
    if (document != null) {
      // Only the direct children of the first container element are scanned.
      NodeList nodeList = document.getElementsByTagName("container").item(0).getChildNodes();
      for (int i = 0; i < nodeList.getLength() && found == 0; i++) {
        Node node = nodeList.item(i);
        log("*** element name=" + node.getNodeName());
        if (node.getNodeName().equals("rootfiles")) {
          log("rootfiles");
          //we should only have one book here but code can be made to handle
          // more rootfile
          NodeList nList = node.getChildNodes();
          for (int j = 0; j < nList.getLength() && found == 0; j++) {
            Node n = nList.item(j);
            log("*** sub element name=" + n.getNodeName());
            if (n.getNodeName().equals("rootfile")) {
              Element ele = (Element) n;
              String fullPath = ele.getAttribute("full-path");
              rootFile = fullPath;
              String mediaType = ele.getAttribute("media-type");
              if (mediaType.equals("application/oebps-package+xml"))
                found = 1;
              if (fullPath != null) {
                log("*** content = " + fullPath);
              }
            }
          }
        }
      }

      // An empty rootFile skips all further parsing and leads to the null return.
      if (rootFile.length() > 0) {
        Epub epub = new Epub();
        String baseDir = "";
        // For "OEBPS/content.opf" baseDir is "OEBPS/"; for "content.opf" it stays "".
        if (rootFile.indexOf('/') > -1)
          baseDir = rootFile.substring(0, rootFile.lastIndexOf('/') + 1);
        String xmlBook = contentPath + rootFile;

        Document docBook = parseXML(xmlBook);
        NodeList bookRoot = docBook.getDocumentElement().getChildNodes();

        // Only direct children of the package root are checked, matched by name, so whitespace
        // text nodes between them are passed over.
        for (int i = 0; i < bookRoot.getLength(); i++) {
          Node node = bookRoot.item(i);
          log("*** content element name=" + node.getNodeName());
          if (node.getNodeName().equals("manifest")) {
            log("manifest");
            href = getManifest(node, manifest);
          } else if (node.getNodeName().equals("spine"))
            getSpine(node, spineList);
       }

        // The NCX href is relative to the package file's folder, so contentPath "/x/book/",
        // baseDir "OEBPS/" and href "toc.ncx" give "/x/book/OEBPS/toc.ncx".
        if (href != null && href.length() > 0) {
          String ncxTocPath = contentPath + baseDir + href;

          // Parse ncxTocPath; a missing or malformed one leaves the title and contents empty
          Document docNcxToc = parseXML(ncxTocPath);
          NodeList ncxTocRoot = docNcxToc == null ? null : docNcxToc.getDocumentElement()
              .getChildNodes();
          for (int i = 0; ncxTocRoot != null && i < ncxTocRoot.getLength(); i++) {
            Node node = ncxTocRoot.item(i);
            log("*** ncx element name=" + node.getNodeName());
            if (node.getNodeName().equals("docTitle")) {
              title = getText((Element) node);
              log("docTitle: " + title);
            } else if (node.getNodeName().equals("navMap")) {
              getNavMap((Element) node, toc);
            }
          }
        }
        epub.id = id;
        epub.name = title;
        // Manifest hrefs and spine entries resolve against this folder.
        epub.path = contentPath + baseDir;
        epub.uncompressed = true;
        epub.toc = toc;
        epub.manifest = manifest;
        // Spine ids get keys 0, 1, 2… in reading order, and insertion order is kept, so
        // ["c1","c2"] becomes {0:"c1", 1:"c2"}.
        LinkedHashMap<Integer,String> forwardSpine = new LinkedHashMap<Integer,String>();
        {
          int spinePos = 0;
          for(String s : spineList){
            forwardSpine.put(spinePos, s);
            spinePos++;
          }
        }
        epub.spine = forwardSpine;
        epub.nugget_id = id;
        return epub;
      }
    }
    return null;
  }

  static private void getSpine(Node node, ArrayList<String> spineList) {
    if (node.getNodeName().equals("spine")) {
      Element el = (Element) node;
      // This search covers all descendants of the spine, in document order; repeated idrefs are
      // kept.
      NodeList list = el.getElementsByTagName("itemref");
      if (list != null) {
        for (int j = 0; j < list.getLength(); j++) {
          // could grab the "linear" attribute here
          Element ln = (Element) list.item(j);
          String idref = ln.getAttribute("idref");
          spineList.add(idref);
          log("*** spine idref = " + idref);
        }
      }
    }
  }

  /**
   * Returns null only for a node that is not a manifest; for a manifest it returns the NCX href or
   * "" when no item has id "ncx".
   */
  static private String getManifest(Node node, Hashtable<String, String> manifest) {
    if (node.getNodeName().equals("manifest")) {
      Element el = (Element) node;
      NodeList list = el.getElementsByTagName("item");
      String ncxTocName = "";
      if (list != null) {
        for (int j = 0; j < list.getLength(); j++) {
          Element ln = (Element) list.item(j);
          String idx = ln.getAttribute("id");
          String href = ln.getAttribute("href");

          log("*** manifest id = " + idx);
          log("*** manifest href = " + href);

          // A repeated id replaces the earlier href; getAttribute gives "" for a missing
          // attribute, so the map never gets a null.
          manifest.put(idx, href);
          // could grab media-type= here as well
          if (idx.equals("ncx"))
            ncxTocName = href;
        }
      }
      return ncxTocName;
    }
    return null;
  }

  static public Document parseXML(String book) {
    Document document = null;
    int count = 0;

    // Read file
    char[] buffer = new char[1024];
    BufferedReader br = null;
    try {
      StringBuffer content = new StringBuffer();
      br = new BufferedReader(new FileReader(book));
      // read in content
      while ((count = br.read(buffer)) != -1) {
        content.append(String.valueOf(buffer, 0, count));
        buffer = new char[1024];
      }
      br.close();
    } catch (Exception ex) {
      // reading failures are ignored; the parser below reads the file itself
    } finally {
      // close stream
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Parse the file
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory
          .newInstance();
      factory.setIgnoringElementContentWhitespace(true);
      factory.setExpandEntityReferences(false);
      factory.setIgnoringComments(true);
      document = factory.newDocumentBuilder().parse(
          new File(book));
    } catch (ParserConfigurationException e) {
      return null;
    } catch (SAXException e1) {
      return null;
    } catch(IllegalArgumentException e2) {
      return null;
    } catch (IOException e) {
      return null;
    }
    // Merging adjacent text nodes lets getNodeListNodeValue read a label's whole text from its
    // first child.
    document.getDocumentElement().normalize();
    return document;
  }

  static private String getText(Element el) {
    // Takes the first "text" element anywhere below el.
    String val = getNodeListNodeValue(el.getElementsByTagName("text"));
    log("*** text = " + val);
    return val;
  }

  static private void getNavMap(Element node,
                                TreeMap<Integer,TocObject> toc) {
    NodeList list = node.getChildNodes();
    if (list != null) {
      // Only the navMap's direct navPoint children start at level 0; deeper ones are reached by
      // recursion.
      for (int i = 0; i < list.getLength(); i++) {
        Node node1 = list.item(i);
        String name = node1.getNodeName();
        if (name.equals("navPoint"))
          processNavpoint((Element) node1, toc, 0);
      }
    }
  }

  /**
   * Nested navPoints are stored while the loop runs, before their parent. Ordering comes from the
   * TreeMap keyed by playOrder, and a repeated playOrder replaces the earlier entry.
   */
  private static void processNavpoint(Element el,
                                      TreeMap<Integer, TocObject> toc, int nestingLevel) {
    TocObject toci = new TocObject();
    String playform = el.getAttribute("playOrder");
    log("*** navpoint playOrder = " + playform);

    String navLabel = "";
    String src = "";

    // parse the child elements
    NodeList cList = el.getChildNodes();
    for (int i = 0; i < cList.getLength(); i++) {
      Node node = cList.item(i);
      if (node.getNodeName().equals("navLabel")) {
        navLabel = getText((Element) node);
        log("*** navpoitn label = " + navLabel);
      } else if (node.getNodeName().equals("content")) {
        // playOrder was read from the navPoint before el is reused for its content element, so the
        // stored key is not affected.
        el = (Element) node;
        src = el.getAttribute("src");
        log("*** navpoint src = " + src);
      } else if (node.getNodeName().equals("navPoint"))
        processNavpoint((Element) node, toc, nestingLevel + 1);
    }
    // A navPoint lacking either a source or a label adds nothing, though its nested children are
    // still added.
    if (src.length() > 0 && navLabel.length() > 0) {
      toci = new TocObject();
      String label = "";
      log("*** navpoint level = " + nestingLevel);
      // Each level adds two spaces, so a label at level 2 gets four leading spaces.
      if (nestingLevel > 0)
        for (int j = 0; j < nestingLevel; j++)
          label += "  ";
      toci.name = label + navLabel;
      toci.src = src;
      toc.put(Integer.parseInt(playform), toci);
    }
  }
}
