package org.solvavel.usbhostcheck;

/**
 *
 * This class is responsible to parse the mount points and to recommend a cmd to
 * run as + rw in case it is not mounted as rw
 *
 */
public class MountHelper {
   private boolean mSuccess;
   private boolean mRW;
   private String mCmdRW;
   private String mCmdRO;

   /**
    * constructor for MountHelper Class
    * @param output The "mount" output of all system
    */
   public MountHelper(String output) {
      parse(output);
   }

   public String getCmdRW() {
      return mCmdRW;
   }

   public String getCmdRO() {
      return mCmdRO;
   }

   /**
    * In case we found the /system in the root mounts
    *
    * @return true or false depending on find /system
    */
   public boolean success() {
      return mSuccess;
   }

   /**
    * Return TRUE if already mounted as R/W (in this case no need to run getCmdRW
    * or getCmdRO)
    *
    * @return True if /system is already mounted as R/W in case there is no need to run getCmdRW
    * and getCmdRO
    */
   public boolean isRW() {
      return mRW;
   }

   /**
    * Each line is expected as "device mountpoint type options". For example, "/dev/block/sda5
    * /system ext4 ro,relatime" gives mCmdRW = "mount -t ext4 -o remount,rw /dev/block/sda5
    * /system".
    */
   private void parse(String output) {
      mSuccess = false;
      mRW = false;

      // A null output throws here. Only the first /system line is used.
      String[] lines = output.split("\n");

      for (int a = 0; a < lines.length; ++a) {
         String[] tokens = lines[a].split("\\s+");
         // A length above 3 guarantees tokens[3]. A line with leading whitespace yields an empty
         // tokens[0], which shifts every field by one.
         if ((tokens.length > 3) && tokens[1].equals("/system")) {
            String[] opt = tokens[3].split(",");
            for (int o = 0; o < opt.length; ++o) {
               if (opt[o].equals("rw")) {
                  mRW = true;
                  break;
               }
            }
            mSuccess = true;
            // Both commands stay null when /system is already rw or was not found.
            if (!mRW) {
               mCmdRO = "mount -t " + tokens[2] + " -o remount,ro "
                     + tokens[0] + " " + tokens[1];
               mCmdRW = "mount -t " + tokens[2] + " -o remount,rw "
                     + tokens[0] + " " + tokens[1];
            }
            return;
         }
      }
   }

}
