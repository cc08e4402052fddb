/*
 * Checks whether an XML permissions file declares the USB host feature and reports one of five
 * status codes. check() stores the code in mResult, which getResult() returns. The file is tested
 * for existence and readability, parsed into a DOM, and its root's direct children are scanned by
 * findPermission. When the feature is missing under a permissions root, a feature element is
 * appended to the parsed document, which is serialized with indentation into mFixedXML for
 * getFixedXML() to return.
 */
package org.solvavel.usbhostcheck;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is responsible to parse the following "type"="value".
 * ex: <feature name="android.hardware.usb.host" />.
 *
 */
public class FeatureParser {

   /// <feature name="android.hardware.usb.host" /> exists
   public final static int OK = 0;
   /// File is not present
   public final static int NOT_FOUND = 1;
   /// File is not readable
   public final static int NOT_READABLE = 2;
   /// File exists but usb host feature is disabled
   public final static int NOT_ENABLED = 3;
   /// File exists but could not be parsed
   public final static int PARSE_ERROR = 4;

   private final String mFileName;
   /**
    * Status of the latest check(); before the first call it is 0, which equals OK.
    */
   private int mResult;
   /**
    * Written only when the feature is missing under a permissions root and serialization succeeds;
    * otherwise it stays null or keeps text from an earlier check.
    */
   private String mFixedXML;

   FeatureParser(String filename) {
      mFileName = filename;
   }

   /**
    * get the fixed XML file
    * (as we found usb feature missing, we added the usb host feature element)
    * @return The fixed XML file.
    */
   public String getFixedXML() {
      return mFixedXML;
   }

   /**
    * Gets the last check result
    * @return The last check result
    */
   public int getResult() {
      return mResult;
   }

   /**
    * Checks for android.hardware.usb.host in xml
    * with status result
    */
   public int check() {
      mResult = doCheck();
      return mResult;
   }

   private int doCheck() {
      File xml = new File(mFileName);
      // Existence is tested before readability, so a missing file reports NOT_FOUND rather than
      // NOT_READABLE.
      if (!xml.exists()) {
         return NOT_FOUND;
      }
      if (!xml.canRead()) {
         return NOT_READABLE;
      }
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse("file://" + mFileName);
            int result;
            if (findPermission(document)) {
               result = OK;
            } else {
               result = NOT_ENABLED;
            }
            /// add the missing feature to the permissions root
            if (result == NOT_ENABLED
                  && document.getDocumentElement().getNodeName().equals("permissions")) {
               Element n = document.createElement("feature");
               n.setAttribute("name", "android.hardware.usb.host");
               // The new element goes only into the in-memory document; the file on disk is not
               // touched here.
               document.getDocumentElement().appendChild(n);
               
               /// transform dom to string
               DOMSource domSource = new DOMSource(document);
               TransformerFactory tf;
               Transformer transformer;
               try {
                  tf = TransformerFactory.newInstance();
                  transformer = tf.newTransformer();
                  transformer.setOutputProperty(OutputKeys.INDENT, "yes");
               } catch (TransformerConfigurationException | TransformerFactoryConfigurationError e) {
                  // A transformer that cannot be created, or output that fails, is reported as
                  // NOT_READABLE, and mFixedXML is not updated by this run.
                  return NOT_READABLE;
               }
               StringWriter sw = new StringWriter();
               StreamResult sr = new StreamResult(sw);
               try {
                  transformer.transform(domSource, sr);
               } catch (TransformerException e) {
                  return NOT_READABLE;
               }
               mFixedXML = sr.getWriter().toString();
            }
            return result;
         } catch (ParserConfigurationException e) {
            return NOT_READABLE;
         }
      } catch (IOException e) {
         // Reading failures map to NOT_READABLE, while malformed XML, raised as SAXException, maps
         // to PARSE_ERROR.
         return NOT_READABLE;
      } catch (SAXException e) {
         return PARSE_ERROR;
      }
   }

   /**
    * Only direct element children of a permissions root are examined, so a feature nested deeper
    * is not counted. The name value must match exactly, so a trailing space makes the match fail.
    */
   boolean findPermission(Document doc) {
      Element root = doc.getDocumentElement();
      if (!root.getNodeName().equals("permissions")) {
         return false;
      }
      NodeList childs = root.getChildNodes();
      for (int i = 0; i < childs.getLength(); ++i) {
         Node n = childs.item(i);
         if (n.getNodeType() != Node.ELEMENT_NODE ||
               !n.getNodeName().equals("feature")) {
            continue;
         }
         NamedNodeMap attrs = n.getAttributes();
         for (int j = 0; j < attrs.getLength(); ++j) {
            Node attr = attrs.item(j);
            if (attr.getNodeName().equals("name") &&
                  attr.getNodeValue().equals("android.hardware.usb.host")) {
               return true;
            }
         }
      }
      return false;
   }

}
