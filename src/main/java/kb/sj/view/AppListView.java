/*
 * Shows each entry of an untyped list as a padded TextView in a vertical layout inside a
 * ScrollView, so a long list scrolls.
 */
package kb.sj.view;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A plain list of app names.
 */
public class AppListView extends ScrollView {

	public AppListView(Activity activity, List appNames) {
		super(activity);
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		// Converts 8 dp to pixels. At density 2.0 this gives 16 px of padding on each side.
		int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
		for (Object name : appNames) {
			TextView item = new TextView(activity);
			// String.valueOf accepts any element type, and a null element shows as "null".
			item.setText(String.valueOf(name));
			item.setPadding(pad, pad, pad, pad);
			list.addView(item);
		}
		addView(list);
	}
}
