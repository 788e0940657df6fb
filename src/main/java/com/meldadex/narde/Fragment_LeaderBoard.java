/*
 * Shows a paged leaderboard with a friends tab and an all-players tab that share one ListView, one
 * Adapter_LeaderList and one page counter. Each load swaps the list footer for a loading label,
 * fetches a page with httpToJSON and, when the reply arrives while the same tab is still selected,
 * appends its data and advances nextPage. Switching tabs resets the counter, clears the adapter
 * and loads the first page of the new tab. After each reply the friends tab gets a load-more
 * footer again, while the all tab loses its footer.
 */
package com.meldadex.narde;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_LeaderBoard extends MyFragment{
	View rootView;
	/**
	 * Zero-based page index for the next request; it grows by one only on a reply whose result is
	 * ok, and is reset to zero on each tab change.
	 */
	private int nextPage = 0;
	private Adapter_LeaderList adapter;
	private View footerView;
	@Override
	public void onStart (){
		super.onStart();
	}
	@Override
	public boolean backHandled(){
		return false;
	}
	public void loadFriendPage(){
		setFooter( getActivity().getResources().getString(R.string.loading) );
		httpDoneListener myListener = new httpDoneListener() {  
			@Override  
			public void onHttpDone(JSONObject json, String u, String p) {
				// a late reply for the other tab is dropped
				if (((TabHost)rootView.findViewById(R.id.tabhost)).getCurrentTab() == 0)
					resultFetched(json);
			}  
		};
		httpToJSON httpTask = new httpToJSON( ((TawleActivity)getActivity()), myListener);
		// Example: the first friends load sends page=0 with the URL-encoded player name; after an
		// ok reply nextPage is 1, so load more asks for page=1.
		httpTask.execute( "http://" +TawleActivity.httpdomain + "/service.aspx?command=friendleaders&username="+ URLEncoder.encode( ((TawleActivity)getActivity()).sfsManager.myname )+"&page="+ URLEncoder.encode(String.valueOf(nextPage)) );
	}
	public void loadAllPage(){
		setFooter( getActivity().getResources().getString(R.string.loading) );
		httpDoneListener myListener = new httpDoneListener() {  
			@Override  
			public void onHttpDone(JSONObject json, String u, String p) {
				if (((TabHost)rootView.findViewById(R.id.tabhost)).getCurrentTab() == 1)
					resultFetched(json);
			}  
		};
		httpToJSON httpTask = new httpToJSON( ((TawleActivity)getActivity()), myListener);
		// Unlike the friends request, this one sends only the page, with no user name.
		httpTask.execute( "http://" +TawleActivity.httpdomain + "/service.aspx?command=allleaders&page="+ URLEncoder.encode(String.valueOf(nextPage)) );
	}
	private void resultFetched(JSONObject json) {
		try{
			ListView lv =(ListView)rootView.findViewById(R.id.listView1);
			TabHost tabHost = (TabHost)rootView.findViewById(R.id.tabhost);  
			// Tab 1 only removes the loading footer, leaving no load-more button; tab 0 replaces
			// it with a fresh load-more footer.
			if(tabHost.getCurrentTab() == 1){
				//	it is all list
				try{
					lv.removeFooterView(footerView);
				}
				catch(Exception e){
					
				}
			}
			else{
				//	it is friend list
				addMoreFooterView( getActivity().getResources().getString(R.string.loadmore) );
			}
			String errorMessage = getActivity().getResources().getString(R.string.unknown);
			// A null reply keeps the comm error text; json.getString then throws and the catch
			// shows it. A reply missing result or data shows the generic unknown text instead, and
			// a result other than ok shows nothing and leaves nextPage unchanged.
			if( json == null ){
				errorMessage = getActivity().getResources().getString(R.string.commerror);
			}
			try{
				if(json.getString("result").equals("ok")){
					nextPage+=1;
					JSONArray data = json.getJSONArray("data");
					// Pages are appended, so earlier pages stay in the adapter until clearData on
					// a tab switch.
					adapter.concatArray( data );
				}
			}
			catch(Exception e){
				((TawleActivity)getActivity()).generalAlert( getActivity().getResources().getString(R.string.error), errorMessage);
			}
		}
		catch(Exception e){
			
		}
	}
	private View createTabView(TabWidget t ,final String text) {
	    LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The indicator is inflated against the tab widget for layout params but not attached;
	    // addTab attaches it.
	    View vv = mInflater.inflate(R.layout.tabs, t, false );
	    TextView tv = (TextView) vv.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return vv;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate( R.layout.screen_leaderboard, container, false);
		final ListView lv = (ListView)rootView.findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		TabHost tabHost = (TabHost)rootView.findViewById(R.id.tabhost);  
		tabHost.setup();
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setOrientation(LinearLayout.VERTICAL);
		View tabView1 = createTabView(tabWidget, getActivity().getResources().getString(R.string.myfriendsboard) );
		TabHost.TabSpec ts1 = tabHost.newTabSpec("1");
		ts1.setIndicator(tabView1);
		// Both tabs point at the same taball content, so a tab switch only changes which data the
		// shared list shows.
		ts1.setContent(R.id.taball);
		View tabView2 = createTabView(tabWidget, getActivity().getResources().getString(R.string.allboard) );
		TabHost.TabSpec ts2 = tabHost.newTabSpec("2");
		ts2.setIndicator(tabView2);
		ts2.setContent(R.id.taball);
		tabHost.addTab(ts1);
		tabHost.addTab(ts2);
		
		
		Button button = (Button) rootView.findViewById(R.id.cancel);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).doBack();
			}
		});
		ListView myList = (ListView)rootView.findViewById(R.id.listView1);
		// The adapter is a field created only when null, so it survives a recreated view along
		// with any rows it already holds.
		if(adapter == null)
			adapter = new Adapter_LeaderList(getActivity());
		addMoreFooterView( getActivity().getResources().getString(R.string.loadmore) );
		myList.setAdapter(adapter); 
		// The friends tab is selected right after setup, and the change listener is attached
		// afterwards, so this initial load is not repeated by the listener.
		loadFriendPage();

		tabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				TabHost tabHost = (TabHost)rootView.findViewById(R.id.tabhost);
				if(tabHost.getCurrentTab() == 0){
					//	Switched to Friends Tab
					nextPage = 0; 
					adapter.clearData();
					loadFriendPage();
				}
				else{
					// Switched to All Tab
					nextPage = 0; 
					adapter.clearData();
					loadAllPage();
				}
			}
		});
		
		return rootView;
	}
	private void setFooter(String text){
		ListView lv =(ListView)rootView.findViewById(R.id.listView1);
		// The old footer is removed only when the list already has an adapter; a new loading
		// footer is then inflated and added.
		if (footerView!=null && lv.getAdapter() != null)
		    lv.removeFooterView(footerView);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		footerView = inflater.inflate(R.layout.loading, null, false);
		TextView label = (TextView)footerView.findViewById(R.id.tbox);
		label.setText( text );
		lv.addFooterView(footerView);
	}
	private void addMoreFooterView(String text){
		ListView lv =(ListView)rootView.findViewById(R.id.listView1);
		try{
			// Removal is wrapped in try so that a null or already removed footer does not stop the
			// new load-more footer from being added.
			lv.removeFooterView(footerView);
		}
		catch(Exception e){}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		footerView = inflater.inflate(R.layout.loadmore, null, false);
		Button more = (Button)footerView.findViewById(R.id.more);
		more.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current tab is read at click time, so one footer button serves whichever tab
				// is showing.
				TabHost tabHost = (TabHost)rootView.findViewById(R.id.tabhost);
				if(tabHost.getCurrentTab() == 0){
					//	Friends Tab
					loadFriendPage();
				}
				else{
					// All Tab
					loadAllPage();
				}
			}
		});
		more.setText( text );
		lv.addFooterView(footerView);
	}
	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "leader";
	}
	
}
