/*
 * Builds the friends list from the buddy list held by the sfsClient of the TawleActivity's
 * sfsManager, followed by the pending friend requests stored on the activity. setList rebuilds
 * friendList from scratch: buddies are sorted by name, online ones are inserted ahead of offline
 * ones, pending requests are appended last, and the view is then notified. getView uses each
 * Item's status string to decide whether the play button, status label and busy label are shown,
 * and sends row taps to TawleActivity.userDetails. The context must be a TawleActivity.
 */
package com.meldadex.narde;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import sfs2x.client.entities.Buddy;

public class Adapter_FriendList extends BaseAdapter {
	  private final Context context;
	  public ArrayList<Item> friendList;
	  /**
	   * Number of online rows at the front of friendList; during setList it is also the index
	   * where the next online buddy is inserted.
	   */
	  int lastOnlineIndex=0;
	  /**
	   * One row: status is "online", "offline" or "pending", isbusy is a string flag where "1"
	   * shows the busy label, and id is the buddy id, or 0 for a pending request.
	   */
	  class Item {
		  public String name;
		  public String status;
		  public int id;
		  
		  public String isbusy;
		  
		  public Item(String n, String s, int i, String isbusy) {
			  name = n;
			  status = s;
			  id = i;
			  this.isbusy = isbusy;
		  }
	  }
	  public Adapter_FriendList(Context context) {
	    this.context = context;
	    
	    friendList = new ArrayList<Item>();
	 }
	  
	  private static class ViewHolder {
		    public MyTextView text;
		    public MyTextView status;
		    public MyTextView isbusy;
		    public MyButton button;
		    public RelativeLayout cont;
		    public ImageView avatar;
		  }
	  
	  public void statusChanged(Buddy b) {

	  }
	  
	  /**
	   * Adds one "pending" Item per entry of mypendingFriendsRequests, read by its buddyname key.
	   * A JSON error stops the loop, keeps the rows added so far, and is logged.
	   */
	  private void appendPending() {
		  try {
			  			  
			  if (((TawleActivity)context).mypendingFriendsRequests!=null) {
				  for (int i=0; i<((TawleActivity)context).mypendingFriendsRequests.length(); i++) {
					  JSONObject o = ((TawleActivity)context).mypendingFriendsRequests.getJSONObject(i);
					  friendList.add(new Item(o.getString("buddyname"), "pending", 0, "false"));
				  }
			  }
		  } catch (Exception e) {
			  Log.d("tawle", e.getMessage());
		  }

	  }
	  
	  public void setList() {
		  try {
			  
			  			  
			  List<Buddy> vtemp = ((TawleActivity)context).sfsManager.sfsClient.getBuddyManager().getBuddyList();
			  
			  // Sorting a copy leaves the buddy manager's own list in its original order.
			  List<Buddy> v = new ArrayList<Buddy>(vtemp);
			  
			  // String.compareTo is case-sensitive, so "Zed" sorts before "ann".
			  Collections.sort(v, new Comparator<Buddy>() {
			        @Override
			        public int compare(Buddy o1, Buddy o2) {
			            return o1.getName().compareTo(o2.getName());
			        }
					  });
			  
			  
			  // Clearing the list and resetting the index together keeps lastOnlineIndex equal to
			  // the number of online rows.
			  friendList.clear();
			  lastOnlineIndex = 0;
			  for (int i=0; i<v.size(); i++) {
				  Buddy b = v.get(i);
				  
				  
				  if (b.isOnline()) {
					  String ib="0";
					  try {
						  // The first online variable's string value becomes the busy flag; a
						  // buddy without one keeps "0" through the empty catch.
						  ib = b.getOnlineVariables().get(0).getStringValue();
					  } catch (Exception e) {}
					  // online buddies are kept ahead of the offline ones
					  friendList.add(lastOnlineIndex, new Item(b.getName(), "online", b.getId(), ib ));
					  // Example: with sorted buddies ann (offline), bob (online) and cy (online),
					  // ann first goes to the end, bob to index 0 and cy to index 1, giving bob,
					  // cy, ann, so each group stays alphabetical.
					  lastOnlineIndex++;
				  } else {
					  friendList.add(friendList.size(), new Item(b.getName(), "offline", b.getId(), "0" ));  
				  }
				  
			  }
			  // Called after the buddy loop so pending rows come after every buddy; any exception
			  // earlier in the try skips both this call and the notify.
			  appendPending();
			  notifyDataSetChanged();
			  
		  } catch (Exception e) {}
	  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  ViewHolder viewHolder;

			  if(convertView == null) {
				  LayoutInflater inflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  			  
				  convertView = inflater.inflate(R.layout.listview_item_friend, parent, false);

				  viewHolder = new ViewHolder();
				  viewHolder.text = (MyTextView) convertView.findViewById(R.id.name);
				  viewHolder.button = (MyButton) convertView.findViewById(R.id.playbutton);
				  viewHolder.status = (MyTextView) convertView.findViewById(R.id.status);
				  viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				  viewHolder.isbusy = (MyTextView) convertView.findViewById(R.id.isbusy);
				  
				  
				  viewHolder.cont = (RelativeLayout) convertView.findViewById(R.id.usercont);
				  convertView.setTag(viewHolder);
				  
			  } else {
				  viewHolder = (ViewHolder) convertView.getTag();
			  }
			  viewHolder.text.setText(friendList.get(position).name);
			  // Every branch sets the visibility of the button, status and isbusy views, because a
			  // recycled row view keeps whatever the previous row set.
			  if (friendList.get(position).status.equals("pending")) {
			      viewHolder.button.setVisibility(View.INVISIBLE);

				  viewHolder.status.setVisibility(View.VISIBLE);
				  viewHolder.isbusy.setVisibility(View.INVISIBLE);
				  viewHolder.status.setText(context.getResources().getString(R.string.pendingapproval));

			  	} else if (!friendList.get(position).status.equals("online")) {
					  viewHolder.status.setText(context.getResources().getString(R.string.offline));
					  
					  viewHolder.button.setVisibility(View.INVISIBLE);

					  viewHolder.status.setVisibility(View.VISIBLE);
					  viewHolder.isbusy.setVisibility(View.INVISIBLE);
			  		} else {
					  viewHolder.status.setVisibility(View.INVISIBLE);
					  try {
						  // A null isbusy would throw here, and the catch then hides the busy
						  // label.
						  if (friendList.get(position).isbusy.equals("1")) {
							  viewHolder.isbusy.setVisibility(View.VISIBLE);  					  
						  } else {
							  viewHolder.isbusy.setVisibility(View.INVISIBLE);
						  }  					  
					  }
					  catch (Exception e){
						  viewHolder.isbusy.setVisibility(View.INVISIBLE);
					  }
					  
					  viewHolder.button.setVisibility(View.VISIBLE);
				  }
			  
			  // The row's name is stored on the container's tag, and the click listener reads it
			  // back with v.getTag() to get the name of the row that was tapped.
			  viewHolder.cont.setTag(friendList.get(position).name);
	  			viewHolder.cont.setOnClickListener(new View.OnClickListener() {
	  				 @Override
	  				 public void onClick(View v) {
	  					 	 ((TawleActivity)context).userDetails((String)v.getTag(), false, false);
	  				 }
	  			 });  
	  			// The button's tag holds the buddy id, which is 0 for pending rows; no click
	  			// listener is attached to the button here.
	  			viewHolder.button.setTag(friendList.get(position).id);
	  			// Clearing the image first stops a recycled row from showing the previous user's
	  			// avatar while the new one loads.
	  			viewHolder.avatar.setImageDrawable(null);
	  			// URLEncoder.encode without a charset argument uses the platform default encoding.
	  			ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+
	  					URLEncoder.encode(friendList.get(position).name), viewHolder.avatar);
			  return convertView;
		  }
		  
	  @Override
	  public int getCount() {
	    return friendList.size();
	  }

	  @Override
	  public Object getItem(int position) {
	    return friendList.get(position);
	  }

	  @Override
	  public long getItemId(int position) {
          // Ids are row positions, so they can change every time setList rebuilds the list.
          return position;
	  }
	  
	
}
