/*
 * Fills list rows with Imagetag items, each row showing the tag text and a checkbox that mirrors
 * the item's selected state. Rows are reused through a ViewHolder kept in each view's tag.
 */
package dk.garsavio.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import dk.garsavio.model.Imagetag;

import java.util.List;

import syvetec.Garsavio.R;

public class ImageTagAdapter extends ArrayAdapter<Imagetag> { 

	private LayoutInflater inflater = null;
	/**
	 * Holds only the holder of the row handled most recently; each getView call overwrites it.
	 */
	private ViewHolder viewHolder = null;
	private List<Imagetag> imagetags = null;
	private Activity activity = null;

	public ImageTagAdapter(Activity act, int textViewResourceId, List<Imagetag> imagetags){
		super(act,textViewResourceId,imagetags);
		this.imagetags = imagetags;
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		activity = act;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null){
			// Inflated with a null parent, so the layout params of the cell's root are not applied
			// from a parent.
			view = inflater.inflate(R.layout.imagetagliste_celle,null);

			viewHolder = new ViewHolder();

			viewHolder.TvTitle = (TextView)view.findViewById(R.id.TvTitle);
			viewHolder.CbImT = (CheckBox)view.findViewById(R.id.CbImT);

			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}

		Imagetag im = imagetags.get(position);

		// When the tag is null, nothing is set, so a recycled row keeps the previous item's text
		// and checked state.
		if (im.getTag() != null){
			viewHolder.TvTitle.setText(im.getTag());
			viewHolder.CbImT.setChecked(im.isSelected());
		}

		return view;
	}

	public static class ViewHolder{
		TextView TvTitle;
		CheckBox CbImT;
	}
}
