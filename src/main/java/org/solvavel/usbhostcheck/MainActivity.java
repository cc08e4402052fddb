package org.solvavel.usbhostcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is the main activity that will runs the root command
 * and tries to parse (xml) the files in list.
 * The list of files to be checked is defined in TABLET_FILE, HANDHELD_FILE
 * and USB_HOST_FILE
 *
 */
public class MainActivity extends Activity implements View.OnClickListener {

   /**
    * This is an absolute path, which FeatureParser needs to build its file URI.
    */
   private final static String PATH = "/system/etc/permissions/";
   /// tablet_core_hardware.xml file
   private final static String TABLET_FILE = "tablet_core_hardware.xml";
   /// handheld_core_hardware.xml
   private final static String HANDHELD_FILE = "handheld_core_hardware.xml";
   // android.hardware.usb.host.xml
   private final static String USB_HOST_FILE = "android.hardware.usb.host.xml";
   // default xml file to be created in case USB_HOST_FILE was not found
   private static final String DEFAULT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
         "<permissions><feature name=\"android.hardware.usb.host\"/>\n</permissions>\n";
   private FeatureParser mUsbHostParser, mHandheldParser, mTabletParser;
   private ListView mResultsList;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);

      mUsbHostParser = new FeatureParser(PATH + USB_HOST_FILE);
      mHandheldParser = new FeatureParser(PATH + HANDHELD_FILE);
      mTabletParser = new FeatureParser(PATH + TABLET_FILE);
      Button fixButton = (Button) findViewById(R.id.button_fix);
      Button recheckButton = (Button) findViewById(R.id.button_recheck);
      fixButton.setOnClickListener(this);
      recheckButton.setOnClickListener(this);

      check();
   }

   /**
    * All three parsers must run before display, because displayCheckResults only reads each
    * parser's last stored result.
    */
   private void check() {
      // Lets retrieve the result of check on all files
      mUsbHostParser.check();
      mTabletParser.check();
      mHandheldParser.check();

      displayCheckResults();
   }

   private void displayCheckResults() {

      // A new adapter is built on every display, so a recheck replaces the list instead of
      // appending to it.
      mResultsList = (ListView) findViewById(R.id.resultsList);
      ListIconTextAdapter adapter = new ListIconTextAdapter(this);
      mResultsList.setAdapter(adapter);
      Vector<ListIconTextAdapter.ListEntry> list =
            new Vector<ListIconTextAdapter.ListEntry>();
      // allOk stays true when the usb host file is OK and at least one core file is OK. In that
      // case the fix button is disabled even if the other core file is fixable.
      boolean allOk = true, fixable = false;
      int usbHostResult = mUsbHostParser.getResult();
      int handheldResult = mHandheldParser.getResult();
      int tabletResult = mTabletParser.getResult();

      list.add(createListEntry(mUsbHostParser, USB_HOST_FILE));
      if (usbHostResult != FeatureParser.OK) {
         allOk = false;
      }

      // both core hardware files are listed only if both failed,
      // otherwise only the passing one is shown
      if (handheldResult != FeatureParser.OK && tabletResult != FeatureParser.OK) {
         list.add(createListEntry(mHandheldParser, HANDHELD_FILE));
         list.add(createListEntry(mTabletParser, TABLET_FILE));
         allOk = false;
      } else if (handheldResult == FeatureParser.OK) {
         list.add(createListEntry(mHandheldParser, HANDHELD_FILE));
      } else if (tabletResult == FeatureParser.OK) {
         list.add(createListEntry(mTabletParser, TABLET_FILE));
      }

      // Fixable means one of two things. Either a file lacked the feature and a patched copy was
      // produced, or the usb host file is absent and DEFAULT_XML can be written in its place. A
      // missing core file is never fixable.
      if ((((handheldResult == FeatureParser.NOT_ENABLED) && (mHandheldParser.getFixedXML() != null))
            || ((tabletResult == FeatureParser.NOT_ENABLED) && (mTabletParser.getFixedXML() != null))
            || ((usbHostResult == FeatureParser.NOT_ENABLED) && (mUsbHostParser.getFixedXML() != null))
            || (usbHostResult == FeatureParser.NOT_FOUND))) {
         fixable = true;
      }
      adapter.setData(list);

      Button fixButton = (Button) findViewById(R.id.button_fix);
      TextView resText = (TextView) findViewById(R.id.result_text);
      if (allOk) {
         resText.setText(R.string.result_all_ok);
      } else {
         resText.setText(fixable ? R.string.result_fixable : R.string.result_not_fixable);
      }
      fixButton.setEnabled(!allOk && fixable);
   }

   private ListIconTextAdapter.ListEntry createListEntry(FeatureParser parser, String title) {
      int icon = 0;
      int comment = 0;

      switch (parser.getResult()) {
         case FeatureParser.OK:
            icon = R.drawable.ic_ok;
            comment = R.string.ok;
            break;
         case FeatureParser.NOT_FOUND:
            icon = R.drawable.ic_fail;
            comment = R.string.not_found;
            break;
         case FeatureParser.NOT_READABLE:
            icon = R.drawable.ic_fail;
            comment = R.string.not_readable;
            break;
         case FeatureParser.NOT_ENABLED:
            icon = R.drawable.ic_fail;
            comment = R.string.disabled;
            break;
         case FeatureParser.PARSE_ERROR:
            icon = R.drawable.ic_fail;
            comment = R.string.parse_error;
            break;
         // Any result code not listed above falls back to the unknown text.
         default:
            icon = R.drawable.ic_fail;
            comment = R.string.unknown;
            break;
      }
      return new ListIconTextAdapter.ListEntry(icon, title, comment);
   }

   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.button_recheck) {
         check();
      }

      if (v.getId() == R.id.button_fix) {
         fix();
         // Rechecks after fixing so that the list reflects the files just written.
         check();
      }

   }

   /**
    * Responsible to fix the xml(s) usb host fail.
    * It first calls getMounts() that runs the mount
    * command as root, then checks that /system:
    * 1) was found in the mount output
    * 2) is RW, or tries to remount it as RW.
    * if these two steps were successful, it will try to write back the xml files
    */
   private void fix() {
      // One RootExec is reused for the remount and for every write. Its exit code is read right
      // after each execute.
      RootExec exec = new RootExec();
      MountHelper help = getMounts();
      // getMounts has already shown an alert in this case.
      if (help == null) {
         return;
      }
      if (!help.success()) {
         alert(R.string.cant_parse_mount);
         return;
      }
      if (!help.isRW()) {
         // getCmdRW is non-null here, because success() is true and /system is not RW.
         exec.execute(help.getCmdRW());
         if (exec.getExitCode() != 0) {
            alert(R.string.cant_su);
            return;
         }
         // A remount prints nothing, so the mount table is read again. Continuing requires its
         // /system line to include rw.
         help = getMounts();
         if (help == null) {
            return;
         }
         if (!help.isRW()) {
            alert(R.string.cant_remount_rw);
            return;
         }
      }
      // Return values are ignored, so a failed write still lets the later files be attempted. Each
      // failure shows its own alert.
      writeXML(mHandheldParser, HANDHELD_FILE, exec, null);
      writeXML(mTabletParser, TABLET_FILE, exec, null);
      writeXML(mUsbHostParser, USB_HOST_FILE, exec, DEFAULT_XML);

   }

   /**
    * Returns true when there is nothing to write, i.e. the result is neither NOT_ENABLED nor
    * NOT_FOUND. With a null default_xml, a NOT_FOUND file is left alone.
    */
   private boolean writeXML(FeatureParser parser, String filename, RootExec exec, String default_xml) {

      String xmlContent = null;
      if (parser.getResult() == FeatureParser.NOT_ENABLED) {
         xmlContent = parser.getFixedXML();
      } else if (parser.getResult() == FeatureParser.NOT_FOUND) {
         xmlContent = default_xml;
      }
      if (xmlContent == null) {
         return true;
      }
      File temp;
      try {
         // The content is staged in the app's private files directory and then copied to /system
         // by the root shell.
         temp = File.createTempFile("permissions_", ".xml", getFilesDir());
      } catch (IOException e1) {
         alert(R.string.cant_create_temp);
         return false;
      }
      DataOutputStream dataOut;
      try {
         dataOut = new DataOutputStream(new FileOutputStream(temp));
      } catch (FileNotFoundException e) {
         alert(R.string.cant_create_temp);
         return false;
      }
      try {
         try {
            dataOut.writeBytes(xmlContent);
         } catch (IOException e) {
            alert(R.string.cant_create_temp);
            return false;
         }

      } finally {
         try {
            dataOut.close();
         } catch (IOException e) {
         }
      }
      // The redirect runs inside the su shell, so the target is written with root rights. Both
      // paths are pasted unquoted, so they must not contain spaces or shell characters.
      String cmd = "cat " + temp.getAbsolutePath() + " > " + PATH + filename;

      exec.execute(cmd);
      try {
         if (exec.getExitCode() == 0) {
            return true;
         }
         alert(R.string.cant_su);
         return false;
      } finally {
         // The temp file is deleted whether or not the copy succeeded.
         temp.delete();
      }
   }

   /**
    * Will run mount as root.
    * @return The parsed mount output, or null if the command failed.
    */
   private MountHelper getMounts() {
      RootExec exec = new RootExec();
      exec.execute("mount");
      if (exec.getExitCode() != 0) {
         alert(R.string.cant_su);
         return null;
      }

      return new MountHelper(exec.getOutput());
   }

   private void alert(int msg) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.app_name).setMessage(msg).create().show();
   }
}
