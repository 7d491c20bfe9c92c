/*
 * Stand-in for the Facebook SDK 3.x LoginButton (com.facebook.widget): a plain Button; a click opens the
 * active Session for reading (local sign-in, no network), or closes it when it is already open.
 */
package com.facebook.widget;

import java.util.List;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {

	private List<String> readPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null) {
					return;
				}
				if (session.isOpened()) {
					session.closeAndClearTokenInformation();
				} else {
					session.openForRead(readPermissions);
				}
			}
		});
	}

	public void setFragment(Fragment fragment) {
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}
}
