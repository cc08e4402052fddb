package org.solvavel.usbhostcheck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * This ArrayAdapter is created to retrieve Icon + text + comment
 * from ListEntry
 *
 */
public class ListIconTextAdapter extends ArrayAdapter<ListIconTextAdapter.ListEntry> {

   private final LayoutInflater mInflater;

   public ListIconTextAdapter(Context context) {
      // Rows are inflated from list_item_icon_text in getView, so the layout passed here is not
      // what is displayed.
      super(context, android.R.layout.simple_list_item_2);
      mInflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   /**
    * Defines a new Data set on list to show
    * @param data The data set to be shown on list
    */
   public void setData(List<ListEntry> data) {
      // Replaces the whole contents. A null list leaves the adapter empty.
      clear();
      if (data != null) {
         for (int i = 0; i < data.size(); i++) {
            add(data.get(i));
         }
      }
   }

   /**
    * Retrieves the view populated with data
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View v;
      // A recycled view is reused as is. This relies on every row coming from list_item_icon_text
      // with icon, text1 and text2.
      if (convertView == null) {
         v = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
      } else {
         v = convertView;
      }
      // The comment and icon are resource ids, resolved by setText(int) and setImageResource. The
      // title is plain text.
      ListEntry le = getItem(position);
      ((ImageView) v.findViewById(R.id.icon)).setImageResource(le.getIcon());
      ((TextView) v.findViewById(R.id.text1)).setText(le.getTitle());
      ((TextView) v.findViewById(R.id.text2)).setText(le.getComment());
      return v;
   }

   /**
    * Class responsible to wrap Icon + text + comment to be shown
    *
    */
   public static class ListEntry {
      String mTitle;
      int mIcon;
      /**
       * Holds a string resource id, not the text itself.
       */
      int mComment;

      /**
       * Constructors for the ListEntry Class
       *
       * @param icon The Icon to be shown
       * @param title The title (Text)
       * @param comment The comment to be shown
       */
      public ListEntry(int icon, String title, int comment) {
         mIcon = icon;
         mComment = comment;
         mTitle = title;
      }

      /**
       * Gets the title(Text)
       * @return The title(Text) of list entry
       */
      public String getTitle() {
         return mTitle;
      }

      /**
       * gets the comment
       * @return The comment of list entry
       */
      public int getComment() {
         return mComment;
      }

      /**
       * Gets the icon
       * @return The icon of list entry
       */
      public int getIcon() {
         return mIcon;
      }
   }
}
