package dk.garsavio.diverse;

import android.widget.BaseAdapter;

/** BaseAdapter for lister hvor underklassen kun giver getCount() og getView(). */
public abstract class MinBaseAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
