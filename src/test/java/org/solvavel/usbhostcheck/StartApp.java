/*
 * Prints the app's screen as text for manual runs and supplies the screen reader that the tests
 * use. start launches the activity and prints the screen; if the press property names a view id,
 * it clicks that view and prints again. screen walks the list adapter row by row, then adds the
 * result text, the Fix button's state and the latest alert.
 */
package org.solvavel.usbhostcheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host here: Robolectric builds and sets up MainActivity, which reads this
 * machine's /system/etc/permissions. -Dpress=button_fix (or button_recheck) presses that button.
 * The screen is printed after the start and after the press.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

   @Test
   public void start() {
      Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      System.out.print(screen(activity));
      String press = System.getProperty("press");
      if (press != null) {
         // The property is a resource entry name looked up as an id in the app's package, so
         // button_fix and button_recheck reach the two buttons.
         activity.findViewById(activity.getResources().getIdentifier(press, "id",
               activity.getPackageName())).performClick();
         System.out.print(screen(activity));
      }
   }

   /**
    * The screen as text: the title, each row's icon, file and comment, the result text, the Fix
    * button's state and the last alert.
    */
   static String screen(Activity activity) {
      StringBuilder s = new StringBuilder(activity.getTitle() + "\n");
      ListView list = (ListView) activity.findViewById(R.id.resultsList);
      for (int i = 0; i < list.getAdapter().getCount(); ++i) {
         // A null convertView makes the adapter build a fresh row for each index, so no row is
         // reused.
         View row = list.getAdapter().getView(i, null, list);
         ImageView icon = (ImageView) row.findViewById(R.id.icon);
         // The icon's name comes from the resource id its drawable was created from, such as ic_ok
         // or ic_fail.
         s.append(activity.getResources().getResourceEntryName(
               shadowOf(icon.getDrawable()).getCreatedFromResId()))
               .append(' ').append(((TextView) row.findViewById(R.id.text1)).getText())
               .append(": ").append(((TextView) row.findViewById(R.id.text2)).getText()).append('\n');
      }
      s.append(((TextView) activity.findViewById(R.id.result_text)).getText()).append('\n');
      Button fix = (Button) activity.findViewById(R.id.button_fix);
      s.append(fix.getText()).append(fix.isEnabled() ? " enabled\n" : " disabled\n");
      // Robolectric tracks the latest dialog rather than one per activity, so an alert stays on
      // later screens until a newer one is shown.
      AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
      if (alert != null) {
         s.append("alert: ").append(shadowOf(alert).getMessage()).append('\n');
      }
      return s.toString();
   }
}
