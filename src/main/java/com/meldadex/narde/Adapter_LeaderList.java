/*
 * Keeps leaderboard entries as JSON objects in vs and shows each one's nickname, score, level and
 * avatar. Pages are added with concatArray, which appends and then refreshes the list, while
 * clearData replaces the array without notifying, so the view keeps its old rows until the next
 * concatArray or notifyDataSetChanged. Tapping a row calls TawleActivity.userDetails with that
 * nickname and true as the third argument, where the friend lists pass false.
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

import org.json.JSONArray;
import org.json.JSONException;

public class Adapter_LeaderList extends BaseAdapter {
	  private final Context context;
	  public JSONArray vs = new JSONArray();

	  int lastOnlineIndex=0;

	  public Adapter_LeaderList(Context context) {
	    this.context = context;
	 }
	  
	  /**
	   * Appends after the existing entries, so 20 rows plus a page of 20 give 40, with the new
	   * page starting at position 20. An exception stops the loop, keeps the items already added
	   * and skips the notify.
	   */
	  public void concatArray(JSONArray v2) throws JSONException {
		  for (int i=0; i<v2.length(); i++) {
			  vs.put(v2.get(i));
		  }
		  
		  notifyDataSetChanged();
	  }
	  
	  public void clearData() {
		  // Only the final empty array matters; the list is not notified here.
		  vs = null;
		  vs = new JSONArray();
	  }
	  
	  private static class ViewHolder {
		  public MyTextView name;
		  public RelativeLayout usecont;
		  public MyTextView level;
		  public MyTextView score;
		  public ImageView avatar;
		  }


		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  ViewHolder viewHolder;
			  

			  if(convertView == null) {
				  LayoutInflater inflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  			  
				  convertView = inflater.inflate(R.layout.listview_item_leaderboard, parent, false);

				  viewHolder = new ViewHolder();
				  viewHolder.name = (MyTextView) convertView.findViewById(R.id.name);
				  viewHolder.level = (MyTextView) convertView.findViewById(R.id.level);
				  viewHolder.score = (MyTextView) convertView.findViewById(R.id.score);
				  viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				  
				  viewHolder.usecont = (RelativeLayout) convertView.findViewById(R.id.usercont);
				  convertView.setTag(viewHolder);
				  
			  } else {
				  viewHolder = (ViewHolder) convertView.getTag();
			  }
			  String n = "";
			  // One try covers every field, so a missing key stops the rest of this row's updates;
			  // n keeps any nickname already read.
			  try {
				  n = vs.getJSONObject(position).getString("nickname");
				  viewHolder.name.setText(n);
				  viewHolder.score.setText(vs.getJSONObject(position).getString("score"));
				  viewHolder.level.setText(vs.getJSONObject(position).getString("level"));
				  viewHolder.avatar.setImageDrawable(null);
				  ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+
		  					URLEncoder.encode(vs.getJSONObject(position).getString("nickname")), viewHolder.avatar);
			  } catch (Exception e){
				  
			  }
			  // n is empty when the nickname could not be read, and tapping that row then passes
			  // an empty name.
			  viewHolder.usecont.setTag(n);
		  			viewHolder.usecont.setOnClickListener(new View.OnClickListener() {
		  				 @Override
		  				 public void onClick(View v) {
		  					 	 ((TawleActivity)context).userDetails((String)v.getTag(), false, true);
		  				 }
		  			 });  
			  return convertView;
		  }
		  
	  @Override
	  public int getCount() {
		  int i=0;
		  // The count is the number of entries appended since the last clearData.
		  if (vs!=null) i=vs.length();
	    return i;
	  }

	  @Override
	  public Object getItem(int position) {
		    Object o = null;
		    try {
				// An out-of-range position throws JSONException, which the empty catch turns into
				// a null return.
				o = vs.get(position);
			} catch (JSONException e) {
			}
		    return o;
	  }

	  @Override
	  public long getItemId(int position) {
          return position;
	  }
	  
	
}
