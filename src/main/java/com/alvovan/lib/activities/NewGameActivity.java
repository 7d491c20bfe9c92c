/*
 * Base activity that inflates activity_new_game as its content view and returns it as parentView,
 * the root that popups are added to.
 */
package com.alvovan.lib.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.alvovan.lib.R;

public abstract class NewGameActivity extends BaseActivity
{

	private ViewGroup parentView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		parentView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_new_game, null);
		setContentView(parentView);
	}

	@Override
	public ViewGroup parentView() {
		return parentView;
	}
}
