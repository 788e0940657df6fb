/*
 * Shows incoming friend requests, reading each row straight from
 * TawleActivity.incomingFriendRequests rather than from a copy, so getCount and getView use
 * whatever array the activity holds at that moment. Each row shows the requester's username and
 * avatar. The name is stored on the container, whose tap opens userDetails, and on both buttons,
 * which get no listeners here.
 */
package com.meldadex.narde;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;

import org.json.JSONException;

import sfs2x.client.entities.Buddy;

public class Adapter_IncomingFriendList extends BaseAdapter {
	  private final Context context;
	 
	  int lastOnlineIndex=0;

	  public Adapter_IncomingFriendList(Context context) {
	    this.context = context;
	    
	 }
	  
	  private static class ViewHolder {
		    public MyTextView text;
		    public MyButton button;
		    public MyButton button2;
		    public RelativeLayout cont;
		    public ImageView avatar;

		  }

	  
	  public void statusChanged(Buddy b) {

	  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  ViewHolder viewHolder;
			  

			  if(convertView == null) {
				  LayoutInflater inflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  			  
				  convertView = inflater.inflate(R.layout.listview_item_incoming_friend, parent, false);

				  viewHolder = new ViewHolder();
				  viewHolder.text = (MyTextView) convertView.findViewById(R.id.name);
				  viewHolder.button = (MyButton) convertView.findViewById(R.id.playbutton);
				  viewHolder.button2 = (MyButton) convertView.findViewById(R.id.rejbutton);
				  viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				  viewHolder.cont = (RelativeLayout) convertView.findViewById(R.id.usercont);
				  convertView.setTag(viewHolder);
				  
			  } else {
				  viewHolder = (ViewHolder) convertView.getTag();
			  }
			 
			  // A missing username key leaves nm empty, so the row still renders, with blank text
			  // and empty tags.
			  String nm = "";
			  try {
				  nm = ((TawleActivity) context).incomingFriendRequests.getJSONObject(position).getString("username");
			  } catch (JSONException e) {
				  e.printStackTrace();
			  }
			  
			viewHolder.text.setText(nm);
			viewHolder.cont.setTag(nm);
  			viewHolder.cont.setOnClickListener(new View.OnClickListener() {
  				 @Override
  				 public void onClick(View v) {
  					 	 ((TawleActivity)context).userDetails((String)v.getTag(), false, false);
  				 }
  			 });  
  			// Both buttons carry the username rather than a position, so a handler can act on the
  			// request without reading the array again.
  			viewHolder.button.setTag(nm);
  			viewHolder.button2.setTag(nm);
  			viewHolder.avatar.setImageDrawable(null);
  			ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+
  					URLEncoder.encode(nm), viewHolder.avatar);
			  return convertView;
		  }
		  
	  @Override
	  public int getCount() {
		  // A null incomingFriendRequests, or any other exception, lands in the catch and reports
		  // 0 rows, so the list shows empty.
		  int i=0;
		  try {
			i = ((TawleActivity) context).incomingFriendRequests.length();
		  } catch (Exception e){
			  
		  }
		  
	    return i;
	  }

	  @Override
	  public Object getItem(int position) {
	    // Rows have no item object; the request data has to be read from incomingFriendRequests.
	    return null;
	  }

	  @Override
	  public long getItemId(int position) {
          return position;
	  }
	  
	
}
