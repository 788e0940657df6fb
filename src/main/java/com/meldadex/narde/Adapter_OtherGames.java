/*
 * Lists promoted games from JSON objects in vs, each read through its text, note, link, image and
 * icon keys. concatArray appends entries and refreshes the list, while clearData only replaces the
 * array. getView fills in the two texts, loads both pictures from the entry's own URLs, and sets
 * the install button to open the entry's link with an ACTION_VIEW intent.
 */
package com.meldadex.narde;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class Adapter_OtherGames extends BaseAdapter {
	  private final Context context;
	  public JSONArray vs = new JSONArray();

	  int lastOnlineIndex=0;

	  public Adapter_OtherGames(Context context) {
	    this.context = context;
	 }
	  
	  public void concatArray(JSONArray v2) throws JSONException {
		  for (int i=0; i<v2.length(); i++) {
			  vs.put(v2.get(i));
		  }
		  
		  notifyDataSetChanged();
	  }
	  
	  public void clearData() {
		  vs = null;
		  vs = new JSONArray();
	  }
	  
	  private static class ViewHolder {
		  public MyTextView gamedesc;
		  public MyTextView gamenote;
		  public MyButton gameinstall;
		  public ImageView gameimage;
		  public ImageView gameicon;
		  }


		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  ViewHolder viewHolder;
			  

			  if(convertView == null) {
				  LayoutInflater inflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  			  
				  convertView = inflater.inflate(R.layout.listview_item_othergame, parent, false);

				  viewHolder = new ViewHolder();
				  viewHolder.gamedesc = (MyTextView) convertView.findViewById(R.id.gamenames);
				  viewHolder.gamenote = (MyTextView) convertView.findViewById(R.id.gamenote);
				  viewHolder.gameinstall = (MyButton) convertView.findViewById(R.id.gameinstall);
				  viewHolder.gameimage = (ImageView) convertView.findViewById(R.id.gameimage);
				  viewHolder.gameicon = (ImageView) convertView.findViewById(R.id.gameicon);
				  
				  convertView.setTag(viewHolder);
				  
			  } else {
				  viewHolder = (ViewHolder) convertView.getTag();
			  }
			  
			  // If text or note is missing, the rest of the binding for this row is skipped,
			  // including the button listener and both images.
			  try {
				  viewHolder.gamedesc.setText(vs.getJSONObject(position).getString("text"));
				  viewHolder.gamenote.setText(vs.getJSONObject(position).getString("note"));

				  // The position is stored on the button so that the listener looks up the link at
				  // click time, in whatever vs holds by then.
				  viewHolder.gameinstall.setTag(position);
		  			viewHolder.gameinstall.setOnClickListener(new View.OnClickListener() {
		  				 @Override
		  				 public void onClick(View view) {
		  					 Intent intent = new Intent(Intent.ACTION_VIEW);
		  					 try {
		  						 // The tag is cast to Integer because setTag boxed the int
		  						 // position. If the index is gone from vs, the link key is
		  						 // missing, or no activity can handle the URI, the exception is
		  						 // printed and nothing opens.
		  						 intent.setData(Uri.parse(vs.getJSONObject((Integer)view.getTag()).getString("link")));
		  						 context.startActivity(intent);
		  						 
		  					 } catch (Exception e) {
								e.printStackTrace();
		  					 }

		  				 }
		  			 });  
		  			
				  			// Both images are cleared before loading so a recycled row does not
				  			// briefly show the previous game's pictures.
				  			viewHolder.gameicon.setImageDrawable(null);
				  			viewHolder.gameimage.setImageDrawable(null);

				  			// Unlike the avatar lists, the image and icon values are used as
				  			// complete URLs and are not built from httpdomain.
				  			ImageLoader.getInstance().displayImage(vs.getJSONObject(position).getString("image"), viewHolder.gameimage);
				  			ImageLoader.getInstance().displayImage(vs.getJSONObject(position).getString("icon"), viewHolder.gameicon);


			  } catch (Exception e){
				  
			  }

			  return convertView;
		  }
		  
	  @Override
	  public int getCount() {
		  int i=0;
		  if (vs!=null) i=vs.length();
	    return i;
	  }

	  @Override
	  public Object getItem(int position) {
		    Object o = null;
		    try {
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
