/*
 * Checks how MountHelper reads mount table text: it finds the /system line, reports success and
 * whether rw is among its options, and builds remount commands from that line's device and type
 * fields.
 */
package org.solvavel.usbhostcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MountHelperTest {

   @Test
   public void readOnlySystemGivesTheRemountCommands() {
      // only the first /system line counts
      MountHelper help = new MountHelper("rootfs / rootfs rw 0 0\n"
            + "/dev/block/sda5 /system ext4 ro,relatime 0 0\n"
            + "/dev/block/sda7 /system ext4 rw 0 0\n");
      assertTrue(help.success());
      assertFalse(help.isRW());
      // The type comes from the third field and the device from the first. Both the rw and the ro
      // commands are built when /system is read-only.
      assertEquals("mount -t ext4 -o remount,rw /dev/block/sda5 /system", help.getCmdRW());
      assertEquals("mount -t ext4 -o remount,ro /dev/block/sda5 /system", help.getCmdRO());
   }

   @Test
   public void writableOrMissingSystemGivesNoCommands() {
      // rw is found even when it is not the first option, and a writable /system gives no rw
      // command.
      MountHelper help = new MountHelper("/dev/block/sda5 /system ext4 relatime,rw 0 0\n");
      assertTrue(help.success());
      assertTrue(help.isRW());
      assertNull(help.getCmdRW());

      // A bare /system line without device or type is not taken as the mount, so success is false.
      help = new MountHelper("/dev/block/sda6 /data ext4 ro 0 0\n/system\n");
      assertFalse(help.success());
      assertNull(help.getCmdRW());
   }
}
