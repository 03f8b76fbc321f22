package com.app.download;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

/**
 * Checks the radio indicator of the screenshot the gallery shows (button ids are the positions).
 */
public class RadioSelectListener implements AdapterView.OnItemSelectedListener {
	private final ActivityDetailHelper helper;
	private final RadioGroup radioGroup;

	public RadioSelectListener(ActivityDetailHelper helper, RadioGroup radioGroup) {
		this.helper = helper;
		this.radioGroup = radioGroup;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		radioGroup.check(position);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
