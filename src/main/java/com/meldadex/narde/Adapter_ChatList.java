/*
 * Feeds a ListView with the chat lines in the TawleActivity.chats array, which is read once when
 * the adapter is built. Each entry carries a two-character prefix: getView shows the text after
 * it, and getItemId parses it as the row id.
 */
package com.meldadex.narde;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class Adapter_ChatList extends BaseAdapter {
	  private final Context context;
	  public String[] wordlist;
	  
	  public Adapter_ChatList(Context context) {
	    this.context = context;
	    // Only the array reference is copied, so a later reassignment of TawleActivity.chats to a
	    // new array is not seen by this adapter.
	    wordlist = TawleActivity.chats;
	 }
	  
	  private static class ViewHolder {
		    public MyTextView textView;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  ViewHolder viewHolder;
			  if(convertView == null) {
				  LayoutInflater inflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  			  
				  convertView = inflater.inflate(R.layout.listview_item_chat, parent, false);

				  viewHolder = new ViewHolder();
				  viewHolder.textView = (MyTextView) convertView.findViewById(R.id.text);
				  convertView.setTag(viewHolder);
				  
			  } else {
				  viewHolder = (ViewHolder) convertView.getTag();
			  }
			  String w = wordlist[position];
			  // Drops the first two characters, so "07hello" shows "hello"; an entry shorter than
			  // two characters makes substring throw.
			  viewHolder.textView.setText(w.substring(2));
			  return convertView;
		  }

	  @Override
	  public int getCount() {
	    return wordlist.length;
	  }

	  @Override
	  public Object getItem(int position) {
	    return wordlist[position];
	  }

	  @Override
	  public long getItemId(int position) {
		  long l = 0;
		  try {
			  // Example: "07hello" gives id 7, while a non-numeric prefix such as "ab" lands in
			  // the catch and leaves 0.
			  l = Integer.parseInt(wordlist[position].substring(0, 2));
		  } catch (Exception e) {
			  
		  }
          return l;
	  }
}
