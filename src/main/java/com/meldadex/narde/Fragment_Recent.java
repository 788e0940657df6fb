/*
 * Lists the player's recent matches: onCreateView attaches an Adapter_Recent to the list and
 * starts loadRecentPage, whose HTTP reply goes to resultFetched, which hands the data array to the
 * adapter or shows an error alert.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Recent extends MyFragment {
	private Adapter_Recent adapter;

	View view;
	
	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "recent";
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean backHandled() {
		return false;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.screen_recent, container, false);
        
		ListView lv = (ListView) view.findViewById(R.id.listView1);
		// The adapter is created once per fragment instance and reused when the view is rebuilt,
		// while each rebuild still starts a new fetch that feeds it.
		if(adapter ==null)
		{
			adapter  = new Adapter_Recent(getActivity());
		}
		
		lv.setAdapter(adapter);
        
		loadRecentPage();
		
        ((Button)view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).doBack();
			}
		});
        
        return view;
    }
    
    public void loadRecentPage() 
	{
        httpDoneListener myListener = new httpDoneListener()
        {
			@Override
			public void onHttpDone(final JSONObject response, final String uname, final String pass) 
			{
				resultFetched(response);
			}
        };
        
        httpToJSON httpTask = new httpToJSON((TawleActivity)getActivity(), myListener);
        // The player name is URL-encoded into the recentmatches query.
        httpTask.execute("http://"+TawleActivity.httpdomain+"/service.aspx?command=recentmatches&username="+URLEncoder.encode(((TawleActivity)getActivity()).sfsManager.myname));
    }
	
    private void resultFetched(JSONObject response)
    {
    	try
    	{
    		// Unknown is the default alert text; only a null reply switches it to the
    		// communication error.
    		String message = getActivity().getResources().getString(R.string.unknown);
    		if (response == null)
    		{
    			message = getActivity().getResources().getString(R.string.commerror);
    		}
    		
    		// A null response throws on getString and is caught here, so it shows the commerror
    		// alert; a reply without a data array shows the unknown text.
    		try
    		{
    			if(response.getString("result").equals("ok"))
    			{
    				JSONArray dataArray = response.getJSONArray("data");
    				adapter.concatArray(dataArray);
				}
    			else
    				((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), message);
    		}
    		catch(Exception e)
    		{
    			((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), message);
    		}
    	}
    	catch(Exception e)
    	{}
    }
}
