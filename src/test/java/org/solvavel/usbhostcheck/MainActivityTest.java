/*
 * Drives MainActivity through Robolectric against real files under /system/etc/permissions and a
 * mount table file, and compares the text that StartApp.screen builds. Each test writes the files
 * it needs, launches the activity and may click Recheck or Fix. tearDown deletes the three
 * permission files and the table so that no state leaks into the next test. The expected screens
 * always list the usb host file. When a core file passes, only the passing core files are listed;
 * otherwise both core files are shown with their failures.
 */
package org.solvavel.usbhostcheck;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs as root: the files under /system/etc/permissions are written here and removed afterwards,
 * and the mount table of stubs/mount is the file named by MOUNT_TABLE.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   private static final String PATH = "/system/etc/permissions/";
   private static final String USB_HOST = "android.hardware.usb.host.xml";
   private static final String HANDHELD = "handheld_core_hardware.xml";
   private static final String TABLET = "tablet_core_hardware.xml";
   private static final String WITH_FEATURE =
         "<permissions><feature name=\"android.hardware.usb.host\"/></permissions>";
   private static final String WITHOUT_FEATURE =
         "<permissions><feature name=\"android.hardware.camera\"/></permissions>";
   private static final String ALL_OK = "USB Host Check\n"
         + "ic_ok android.hardware.usb.host.xml: USB host is declared\n"
         + "ic_ok handheld_core_hardware.xml: USB host is declared\n"
         + "USB host is enabled.\n"
         + "Fix disabled\n";
   /**
    * This is read when the class loads, so MOUNT_TABLE must be set; a null value makes the File
    * constructor throw, and no test can run.
    */
   private static final File TABLE = new File(System.getenv("MOUNT_TABLE"));

   @Before
   public void setUp() {
      // Writes below fail unless the permission directory exists, so it is created first.
      new File(PATH).mkdirs();
   }

   @After
   public void tearDown() {
      for (String name : new String[] { USB_HOST, HANDHELD, TABLET }) {
         new File(PATH + name).delete();
      }
      // The table is deleted too, so a test that does not write it sees no mount table at all.
      TABLE.delete();
   }

   private static void write(File file, String content) throws IOException {
      Files.writeString(file.toPath(), content);
   }

   private static void write(String name, String content) throws IOException {
      write(new File(PATH + name), content);
   }

   private static Activity launch() {
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   /**
    * A fresh parser rereads the file from disk, so the assertions see what Fix wrote rather than
    * the activity's own results.
    */
   private static int check(String name) {
      return new FeatureParser(PATH + name).check();
   }

   @Test
   public void launchShowsTheCheck() throws IOException {
      write(USB_HOST, WITH_FEATURE);
      write(HANDHELD, WITHOUT_FEATURE);
      // The handheld file fails and the tablet file is missing, so no core file passes, both are
      // listed with their failures, and Fix is offered.
      assertEquals("USB Host Check\n"
            + "ic_ok android.hardware.usb.host.xml: USB host is declared\n"
            + "ic_fail handheld_core_hardware.xml: USB host is not declared\n"
            + "ic_fail tablet_core_hardware.xml: File not found\n"
            + "USB host is not enabled. Press Fix to enable it.\n"
            + "Fix enabled\n", StartApp.screen(launch()));
   }

   @Test
   public void checkAgainFollowsTheFiles() throws IOException {
      write(USB_HOST, WITH_FEATURE);
      // An unclosed root fails at launch; after the file is rewritten, Recheck must reread it
      // instead of reusing the first result.
      write(HANDHELD, "<permissions>");
      Activity activity = launch();
      write(HANDHELD, WITH_FEATURE);
      activity.findViewById(R.id.button_recheck).performClick();
      assertEquals(ALL_OK, StartApp.screen(activity));
   }

   @Test
   public void onlyThePassingCoreFileIsListedAndNotFixableIsTold() throws IOException {
      write(USB_HOST, WITH_FEATURE);
      write(HANDHELD, WITHOUT_FEATURE);
      write(TABLET, WITH_FEATURE);
      // The tablet file passes, so the failing handheld file is left off the list.
      assertEquals("USB Host Check\n"
            + "ic_ok android.hardware.usb.host.xml: USB host is declared\n"
            + "ic_ok tablet_core_hardware.xml: USB host is declared\n"
            + "USB host is enabled.\n"
            + "Fix disabled\n", StartApp.screen(launch()));

      // A feature missing under another root gives no fixed XML, and a missing core file is never
      // fixable.
      write(HANDHELD, "<config><feature name=\"android.hardware.camera\"/></config>");
      // With the tablet file gone and the handheld feature under a config root, nothing is
      // fixable, so Fix stays disabled.
      new File(PATH + TABLET).delete();
      assertEquals("USB Host Check\n"
            + "ic_ok android.hardware.usb.host.xml: USB host is declared\n"
            + "ic_fail handheld_core_hardware.xml: USB host is not declared\n"
            + "ic_fail tablet_core_hardware.xml: File not found\n"
            + "USB host is not enabled and cannot be fixed here.\n"
            + "Fix disabled\n", StartApp.screen(launch()));
   }

   @Test
   public void fixRemountsAndWritesTheFiles() throws IOException {
      // The table lists /system as read-only; after Fix, only the /system line's options change
      // from ro to rw.
      write(TABLE, "rootfs / rootfs ro,relatime 0 0\n/dev/block/sda5 /system ext4 ro,relatime 0 0\n");
      write(HANDHELD, WITHOUT_FEATURE);
      Activity activity = launch();
      activity.findViewById(R.id.button_fix).performClick();
      // Fix adds the feature to the handheld file and also creates the usb host file, which did
      // not exist before.
      assertEquals(FeatureParser.OK, check(HANDHELD));
      assertEquals(FeatureParser.OK, check(USB_HOST));
      assertEquals("rootfs / rootfs ro,relatime 0 0\n/dev/block/sda5 /system ext4 rw,relatime 0 0\n",
            Files.readString(TABLE.toPath()));
      assertEquals(ALL_OK, StartApp.screen(activity));
   }

   @Test
   public void fixStopsWithAnAlert() throws IOException {
      // The table has no /system line, so Fix stops before writing: the handheld file is unchanged
      // and the usb host file stays absent.
      write(TABLE, "/dev/block/sda6 /data ext4 rw,relatime 0 0\n");
      write(HANDHELD, WITHOUT_FEATURE);
      Activity activity = launch();
      activity.findViewById(R.id.button_fix).performClick();
      assertEquals(FeatureParser.NOT_ENABLED, check(HANDHELD));
      assertEquals(FeatureParser.NOT_FOUND, check(USB_HOST));
      assertEquals("alert: Could not find /system in the mount table.", lastLine(activity));

      // mount fails when it cannot read its table
      TABLE.delete();
      // The same activity is pressed again, and the last line now shows the newer alert, since
      // screen reports only the latest dialog.
      activity.findViewById(R.id.button_fix).performClick();
      assertEquals("alert: Could not run the command as root.", lastLine(activity));
   }

   /**
    * screen always appends the alert last, so the final line holds it when one exists.
    */
   private static String lastLine(Activity activity) {
      String[] lines = StartApp.screen(activity).split("\n");
      return lines[lines.length - 1];
   }
}
