/*
 * Shows a centered dialog listing five sleep-time choices read from string resources. A tap on a
 * row records that row's position and closes the dialog, so the caller reads getSelectedIndex
 * after dismissal.
 */
package com.AltaRel.bt.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.AltaRel.application.R;

@SuppressLint("RtlHardcoded")
public class SleepTimeDialog extends Dialog {
	/**
	 * Stays -1 when the dialog is closed without tapping a row, so callers must treat -1 as no
	 * choice.
	 */
	private int selectedIndex = -1;
	private Context context;

	public SleepTimeDialog(Context context) {
		super(context, R.style.DeviceChooseDialog);
		this.context = context;
		setContentView(R.layout.third_sleep_mode_time_dialog);

		Window window = getWindow();
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialog_sleep_timeanimation);
		// Must come after setContentView, because initTimeList looks up the list view inside the
		// layout set there.
		initTimeList();
	}

	private void initTimeList() {
		Resources res = getContext().getResources();
		// The array order fixes the meaning of the reported index: position 0 is the first string
		// and position 4 the last.
		String[] list = { 
				res.getString(R.string.sleep_mode_10_min),
				res.getString(R.string.sleep_mode_20_min),
				res.getString(R.string.sleep_mode_30_min),
				res.getString(R.string.sleep_mode_60_min),
				res.getString(R.string.sleep_mode_90_min) 
				};

		ListView listView = (ListView) findViewById(R.id.time_list);
		ListAdapter listAdapter = new ArrayAdapter<String>(context,
				R.layout.third_sleep_mode_time_list_item, list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Stored before dismiss() so that code reacting to the dismissal already sees the
				// chosen position.
				selectedIndex = position;
				dismiss();
			}
		});
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

}
