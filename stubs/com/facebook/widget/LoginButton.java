/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): the log-in / log-out
 * button of the layouts. The sign-in service cannot be reached, so it opens no session; with a
 * session open it logs out, closing the session. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Session current = Session.getActiveSession();
				if (current != null && current.isOpened())
					current.closeAndClearTokenInformation();
			}
		});
	}
}
