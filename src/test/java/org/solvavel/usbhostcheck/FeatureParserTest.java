/*
 * Tests FeatureParser's result codes and its fixed XML by writing each XML string to a fresh
 * temporary file and checking it. The parse helper always calls check before returning, so
 * getResult and getFixedXML are read only after a check has run.
 */
package org.solvavel.usbhostcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureParserTest {

   @Rule
   public TemporaryFolder mFolder = new TemporaryFolder();

   /**
    * Each call takes a new file from the rule, so cases never share content, and the rule removes
    * the folder after each test.
    */
   private FeatureParser parse(String xml) throws IOException {
      File file = mFolder.newFile();
      Files.writeString(file.toPath(), xml);
      FeatureParser parser = new FeatureParser(file.getAbsolutePath());
      parser.check();
      return parser;
   }

   @Test
   public void results() throws IOException {
      assertEquals(FeatureParser.OK, parse("<permissions>\n <!-- usb -->\n"
            + " <feature name=\"android.hardware.usb.host\"/>\n</permissions>").getResult());
      // Nothing is written to this path, so the file is absent; check's return value is asserted
      // directly.
      assertEquals(FeatureParser.NOT_FOUND,
            new FeatureParser(mFolder.getRoot() + "/absent.xml").check());
      // Unclosed tags give PARSE_ERROR rather than NOT_ENABLED.
      assertEquals(FeatureParser.PARSE_ERROR, parse("<permissions><feature>").getResult());
      // only direct children of the root count
      assertEquals(FeatureParser.NOT_ENABLED, parse("<permissions><group>"
            + "<feature name=\"android.hardware.usb.host\"/></group></permissions>").getResult());
   }

   @Test
   public void fixedXmlAddsTheFeatureUnderPermissionsOnly() throws IOException {
      FeatureParser parser = parse("<permissions><feature name=\"android.hardware.camera\"/></permissions>");
      assertEquals(FeatureParser.NOT_ENABLED, parser.getResult());
      // The fixed XML is parsed again through a new file, so this round trip shows that the added
      // feature is found.
      FeatureParser fixed = parse(parser.getFixedXML());
      assertEquals(FeatureParser.OK, fixed.getResult());

      // A feature under a config root counts as not enabled, and no fixed XML is produced for it.
      parser = parse("<config><feature name=\"android.hardware.usb.host\"/></config>");
      assertEquals(FeatureParser.NOT_ENABLED, parser.getResult());
      assertNull(parser.getFixedXML());
   }
}
