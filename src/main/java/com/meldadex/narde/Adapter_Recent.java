/*
 * Shows the player's recent games from JSON entries in vs, each holding user1, user2 and a stake.
 * A row is a win when user1 equals sfsManager.myname, shown in green with a plus stake, and a loss
 * otherwise, shown in red with a minus stake. In both cases the row names the other player and a
 * tap opens userDetails for them. Entries are added by concatArray and reset by clearData, as in
 * the other JSON-backed adapters.
 */
package com.meldadex.narde;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

import sfs2x.client.entities.Buddy;

public class Adapter_Recent extends BaseAdapter {
	 private final Context context;
	 
	  public JSONArray vs = new JSONArray();

	  int lastOnlineIndex=0;

	  public Adapter_Recent(Context context) {
	    this.context = context;
	 }
	  
	  /**
	   * Appends each entry after the current ones and then refreshes the list; an exception
	   * mid-loop keeps what was added and skips the refresh.
	   */
	  public void concatArray(JSONArray v2) throws JSONException {
		  for (int i=0; i<v2.length(); i++) {
			  vs.put(v2.get(i));
		  }
		  
		  notifyDataSetChanged();
	  }
	  
	  /**
	   * Replaces the array without notifying the list, so the view keeps its old count until the
	   * next concatArray.
	   */
	  public void clearData() {
		  vs = null;
		  vs = new JSONArray();
	  }
	  
	  private static class ViewHolder {
		    public MyTextView name;
		    public MyTextView status;
		    public MyTextView stake;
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
				  			  
				  convertView = inflater.inflate(R.layout.listview_item_history, parent, false);

				  viewHolder = new ViewHolder();
				  viewHolder.name = (MyTextView) convertView.findViewById(R.id.name);
				  viewHolder.status = (MyTextView) convertView.findViewById(R.id.status);
				  viewHolder.stake = (MyTextView) convertView.findViewById(R.id.stake);
				  viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				  viewHolder.cont = (RelativeLayout) convertView.findViewById(R.id.usercont);
				  convertView.setTag(viewHolder);
				  
			  } else {
				  viewHolder = (ViewHolder) convertView.getTag();
			  }
			  // tn and op start empty, so a failed read leaves blank strings rather than null.
			  String tn = "";
			  String op = "";
			  // A JSONException from any missing key skips the rest of this row's binding,
			  // including the click tag and the avatar.
			  try {
				  tn = vs.getJSONObject(position).getString("user1");
				  op = vs.getJSONObject(position).getString("user2");
			  
				  // user1 is the winner; show the other player as opponent
				  if (tn.equals(((TawleActivity)context).sfsManager.myname)) {
					  viewHolder.status.setText(context.getResources().getString(R.string.win));
					  viewHolder.status.setTextColor(Color.parseColor("#2DBB28"));
					  // Example: user1 equal to myname, user2 "bob" and stake "50" show the win
					  // label, "+ 50" and the name bob.
					  viewHolder.stake.setText("+ "+vs.getJSONObject(position).getString("stake"));
					  
					  // From here on tn holds the opponent, which the name label, click tag and
					  // avatar all use.
					  tn = op;
				  } else {
					  viewHolder.status.setText(context.getResources().getString(R.string.loss));
					  viewHolder.status.setTextColor(Color.parseColor("#D13133"));
					  // Example: user1 "bob" with myname "ann" and stake "50" shows the loss
					  // label, "- 50" and bob, since tn is already the opponent.
					  viewHolder.stake.setText("- "+vs.getJSONObject(position).getString("stake"));
				  }
				  viewHolder.name.setText(tn);

			  
			  viewHolder.cont.setTag(tn);
	  			viewHolder.cont.setOnClickListener(new View.OnClickListener() {
	  				 @Override
	  				 public void onClick(View v) {
	  					 	 ((TawleActivity)context).userDetails((String)v.getTag(), false, false);
	  				 }
	  			 });  
			  
			  
				  
				  
				viewHolder.avatar.setImageDrawable(null);
				// The avatar is looked up by the name just placed in the label, so it matches the
				// opponent stored in the tag.
				ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+
					URLEncoder.encode(viewHolder.name.getText().toString()), viewHolder.avatar);
				  
			  } catch (JSONException e) {
				  e.printStackTrace();
			  }
			  
			  
			  return convertView;
		  }
		  
	  @Override
	  public int getCount() {
		  int i=0;
		  // The try covers a null vs, which reports 0 rows.
		  try{
			  i=vs.length();
		  } catch (Exception e){}
		  
		  return i;
	  }

	  @Override
	  public Object getItem(int position) {
	    return null;
	  }

	  @Override
	  public long getItemId(int position) {
          return position;
	  }
	
}
