package org.solvavel.usbhostcheck;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class is responsible that will run a cmd as root
 * and return to caller the:
 * (1)exitcode
 * (2)the command output
 *
 */
public class RootExec {

   /**
    * -1 means su could not be started, writing the command or reading its output failed, or the
    * wait was interrupted.
    */
   public int mExitCode = -1;
   public String mOutput;

   public RootExec () {
   }

   /**
    * gets the exit code of a command
    * @return The exit code of last command to run
    */
   public int getExitCode() {
      return mExitCode;
   }

   /**
    * Gets the output of a command
    * @return The output of the last command ran
    */
   public String getOutput() {
      return mOutput;
   }

   /**
    * Runs the given command through su
    * @param cmd The command to be ran
    */
   public void execute(String cmd) {
      Process p = null;
      boolean ioFailed = false;
      try {
         try {
            try {
               p = Runtime.getRuntime().exec("su");
            } catch (IOException e) {
               mExitCode = -1;
               return;
            }
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // The command goes to su's stdin followed by "exit". Without the exit the shell never
            // ends and waitFor blocks forever.
            os.writeBytes(cmd);
            os.writeBytes("\nexit\n");
            os.flush();
            try {
               mExitCode = p.waitFor();
            } catch (InterruptedException e) {
               mExitCode = -1;
            }
            DataInputStream is = new DataInputStream(p.getInputStream());
            // Output is reset only once su has started, so a failed start keeps the previous run's
            // output.
            mOutput = "";
            // Output is read after the process has exited, and only lines already buffered are
            // collected.
            while (is.available() > 0) {
               mOutput += is.readLine() + "\n";
            }
         } catch (IOException e) {
            ioFailed = true;
         }
      } catch (NullPointerException e) {
      } finally {
         // Always sets the final exit code: -1 when su never started or an IOException came while
         // writing or reading, otherwise the process status.
         if (p == null) {
            mExitCode = -1;
         } else {
            try {
               mExitCode = p.waitFor();
            } catch (InterruptedException e) {
               mExitCode = -1;
            }
            if (ioFailed) {
               mExitCode = -1;
            }
            // destroy also closes the process's stdin, stdout and stderr streams.
            p.destroy();
         }
      }
   }
}
