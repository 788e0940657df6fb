/*
 * Shows the friends screen as three tabs for current friends, incoming requests and finding
 * friends. The two lists display adapters held by the activity, and adding a friend or removing
 * one by long press both go through activity methods. When a Facebook session is open, the share
 * button opens the Facebook share dialog and the invite button opens an app-request web dialog.
 * Without an open session both buttons are hidden. refreshMailAlert puts the count of pending
 * incoming requests into the second tab's title.
 */
package com.meldadex.narde;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;

import java.util.Locale;

public class Fragment_Friends extends MyFragment {
	
	View rootView;
	
	/**
	 * Relies on tab index 1 being the requests tab added second in onCreateView, and on each
	 * indicator having the tabsText view from createTabView; it reads rootView, so it must run
	 * after onCreateView.
	 */
	protected void refreshMailAlert()
	{ 
		final TabHost tabHost = (TabHost)rootView.findViewById(R.id.tabhost);
		  TextView title = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);			
		      
		
		// With 3 pending requests the title becomes the localized tab name followed by " (+3)",
		// and a null or empty array restores the plain name.
		if(((TawleActivity)getActivity()).incomingFriendRequests ==null || ((TawleActivity)getActivity()).incomingFriendRequests.length()==0)
		{			
			title.setText(R.string.friendrequeststab);
		}
		else
		{			
			title.setText(getActivity().getResources().getString(R.string.friendrequeststab)+" (+"+((TawleActivity)getActivity()).incomingFriendRequests.length()+")");
		}
	}
	
	public void onResume()
	{
		super.onResume();
		((TawleActivity)getActivity()).state = "friends";
		// Any exception while updating the title is ignored so resuming the screen continues.
		try
		{
		refreshMailAlert();
		}
		catch(Exception e)
		{}
	}
	
	public void onStart()
	{
		super.onStart();
	}
	
	public boolean backHandled()
	{
		return false;
	}
	
	private View createTabView(final TabWidget t, final String text) {
        // The widget is passed as parent only for layout parameters with attachToRoot false; the
        // TabHost attaches the view when the tab is added.
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tabs, t, false);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
	 
	// facebook stuff
	 private WebDialog dialog = null;
	 private String dialogAction = null;
	 private Bundle dialogParams = null;
	 
	 private void showDialogWithoutNotificationBar(String action, Bundle params) {
	        dialog = new WebDialog.Builder(getActivity(), Session.getActiveSession(), action,
	            params).setOnCompleteListener(new OnCompleteListener() {

	          @Override
	          public void onComplete(Bundle values, FacebookException error) {
	             if (error != null) {
	              boolean cancelled = error instanceof FacebookOperationCanceledException;
	            }
	            // Whether the dialog succeeded, failed or was cancelled, all three fields are
	            // reset so a later dialog starts from empty state.
	            dialog = null;
	            dialogAction = null;
	            dialogParams = null;
	          }
	        }).build();
	       // The fullscreen flag is set on the dialog's window before show(), so the dialog covers
	       // the status bar.
	       Window dialog_window = dialog.getWindow();
	       dialog_window.setFlags(
	          WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	          WindowManager.LayoutParams.FLAG_FULLSCREEN);


	      dialogAction = action;
	      dialogParams = params;
	      dialog.show();
	    }
	 
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

	 
	 rootView = inflater.inflate(R.layout.screen_friends, container, false);
    	 
    	 final TabHost tabHost = (TabHost)rootView.findViewById(R.id.tabhost);
		  
		        // setup() is required before adding tabs when the TabHost is found by id rather
		        // than hosted by a TabActivity.
		        tabHost.setup();
		        TabWidget tw = tabHost.getTabWidget();
		        tw.setOrientation(LinearLayout.VERTICAL);
		        
			((Button)rootView.findViewById(R.id.doaddfriend)).setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view)
	    	{
	    	EditText input =(EditText)rootView.findViewById(R.id.fname);
	    	  Editable value = input.getText();
	    	 
	    	  ((TawleActivity)getActivity()).addFriend(value.toString());
              
	    	}
	    	});
		    	
			 View tabView = createTabView(tw, getActivity().getResources().getString(R.string.myfriendstab));
		        TabSpec spec1=tabHost.newTabSpec("1");
		        spec1.setIndicator(tabView);
		        spec1.setContent(R.id.tabfriends);
		        
		        
		        
		        tabView = createTabView(tw, getActivity().getResources().getString(R.string.friendrequeststab));
		        TabSpec spec2=tabHost.newTabSpec("2");
		        spec2.setIndicator(tabView);
		        spec2.setContent(R.id.tabincoming);
		        
		        
		        
		        
		        tabView = createTabView(tw, getActivity().getResources().getString(R.string.findfriendstab));
		        TabSpec spec3=tabHost.newTabSpec("3");
		        spec3.setIndicator(tabView);
		        spec3.setContent(R.id.tabadd);
		        
		        // The add order fixes tab indices 0, 1 and 2, and refreshMailAlert depends on the
		        // requests tab being at index 1.
		        tabHost.addTab(spec1);
		        tabHost.addTab(spec2);
		        tabHost.addTab(spec3);
		        
		        
		        Session session = Session.getActiveSession();
		        // Share and invite need an open session, so both buttons are hidden when there is
		        // none or it is not opened.
		        if (session == null || ! session.isOpened()) {
		        	((Button)rootView.findViewById(R.id.invitebutton)).setVisibility(View.GONE);
		        	((Button)rootView.findViewById(R.id.sharebutton)).setVisibility(View.GONE);	
		        }
		        
	    
		        ((ListView)rootView.findViewById(R.id.listView2)).setAdapter(((TawleActivity)getActivity()).incomingAdapter);
				((ListView)rootView.findViewById(R.id.listView2)).setEmptyView(rootView.findViewById(R.id.emptylist2));
		       
		        ((ListView)rootView.findViewById(R.id.listView1)).setAdapter(((TawleActivity)getActivity()).friendsAdapter);
		        ((ListView)rootView.findViewById(R.id.listView1)).setEmptyView(rootView.findViewById(R.id.emptylist));
		       
		       
		        ((ListView)rootView.findViewById(R.id.listView1)).setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Items in listView1 are cast to Adapter_FriendList.Item, whose name goes
						// to the removal confirmation; returning true consumes the long press.
						Adapter_FriendList.Item b = (Adapter_FriendList.Item)parent.getItemAtPosition(position);
						((TawleActivity)getActivity()).removeFriendConfirm(b.name);
						return true;
					}					
				}); 
		        // share stuff
				((Button)rootView.findViewById(R.id.sharebutton)).setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View view)
			    	{
			    		 String language = Locale.getDefault().getLanguage();
			    	String picturelink = "";
			    		 // The device language code "ar" selects the Arabic picture and any other
			    		 // language uses the default one.
			    		 if(language.equals("ar")){
			    			 picturelink = "http://www.gamesite.example/backgammon_ar_96.png";
			    		 }
			    		 else{
			    			 picturelink = "http://www.gamesite.example/backgammon_96.png";
			    		 }

		              // Publish the post using the Share Dialog
			    		if (FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(), 
		                       FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
		                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
		                .setPicture(picturelink)
		                .setDescription(getActivity().getResources().getString(R.string.sharedescription))
		                .setLink("https://www.facebook.com/appcenter/exampleapp")
		                .build();
		                ((TawleActivity)getActivity()).uiHelper.trackPendingDialogCall(shareDialog.present());
		                }
			    	
			    	}
			    	});
				
				
				//invite stuff
				((Button)rootView.findViewById(R.id.invitebutton)).setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View view)
			    	{
			    		Bundle params = new Bundle();
			        	params.putString("message", getActivity().getResources().getString(R.string.invitemessage));
                        // Opens the "apprequests" web dialog with the localized invite text as its
                        // message.
                        showDialogWithoutNotificationBar("apprequests", params);
                        
			    	
			    	}
			    	});
				
				OnClickListener oc2 = new OnClickListener() {
					

					@Override
					public void onClick(View arg0) {
						((TawleActivity)getActivity()).doBack();			
					}
				};
				((Button)rootView.findViewById(R.id.cancel)).setOnClickListener(oc2);
				
	 return rootView;
	}
	
}
