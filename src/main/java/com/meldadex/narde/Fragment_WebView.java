/*
 * Lists other games: the view inflates a list with a cancel button, starts an HTTP fetch of a JSON
 * document, and when the listener fires, the object's data array is appended to the list adapter.
 * Cancel asks the activity to go back, while the back key is left to the activity.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_WebView extends MyFragment {

	View v;
	private Adapter_OtherGames adapter;

	@Override
	public boolean backHandled() {
		// False lets the activity run its own back handling for this screen.
		return false;
	}


	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "webview";
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.gamesview,container,false);

		Button b = (Button)v.findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).doBack();
			}
		});

		adapter = new Adapter_OtherGames(getActivity());

		ListView lv = (ListView)v.findViewById(R.id.othergameslist);
		// Assign adapter to ListView
		lv.setAdapter(adapter);


		httpDoneListener myListener = new httpDoneListener() {

			@Override
			public void onHttpDone(JSONObject j, String u, String p) {
				resultFetched(j);
			}
		};

		httpToJSON http = new httpToJSON((TawleActivity)getActivity(),myListener);

		http.execute("http://www.gamesite.example/allgamesjson.html");

		return v;
	}




	private void resultFetched(JSONObject j) {

		try
		{
			String message = getActivity().getResources().getString(R.string.unknown);

			if (j == null){
				message = getActivity().getResources().getString(R.string.commerror);
			}

			// A null result makes getJSONArray throw, so the alert shows the communication-error
			// text; a result without a data array shows the unknown-error text.
			try
			{
				JSONArray games = j.getJSONArray("data");
				adapter.concatArray(games);
			}
			catch (Exception ee)
			{
				((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString( R.string.error),message);
			}
		}
		catch (Exception e) {}

	}
}
