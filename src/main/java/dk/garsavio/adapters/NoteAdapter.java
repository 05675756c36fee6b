/*
 * Shows a list of Note items, one row each, with date, time, author and text. Null fields are
 * shown as "-". Recycled rows keep their ViewHolder in the view tag.
 */
package dk.garsavio.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.garsavio.model.Note;

import java.text.SimpleDateFormat;
import java.util.List;

import syvetec.Garsavio.R;

public class NoteAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ViewHolder viewHolder = null;
	private List<Note> noteList = null;

	/**
	 * Gives year, abbreviated month name in the device's default locale, and day. Time is
	 * formatted separately below from the same date.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Leaves the list and inflater null; getCount and getView need them, so only the two-argument
	 * constructor gives a usable adapter.
	 */
	public NoteAdapter(){}

	public NoteAdapter(Activity act, List<Note> noteList){
		this.noteList = noteList;
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return noteList.size();
	}

	/**
	 * No note is exposed through the adapter, and every id is 0, so callers must look items up in
	 * their own list by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null){
			view = inflater.inflate(R.layout.noteliste_celle, null);

			viewHolder = new ViewHolder();
			viewHolder.TvDate = (TextView)view.findViewById(R.id.TvDate);
			viewHolder.TvTime = (TextView)view.findViewById(R.id.TvTime);
			viewHolder.TvAuthor = (TextView)view.findViewById(R.id.TvAuthor);
			viewHolder.TvBeskrivelse = (TextView)view.findViewById(R.id.TvBeskrivelse);

			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}

		// One null check covers both fields, since date and time come from the same value. Each of
		// the four text views is always set, so recycled rows never show stale data.
		if (noteList.get(position).getDate() != null){
			viewHolder.TvDate.setText(dateFormat.format(noteList.get(position).getDate()));
			viewHolder.TvTime.setText(timeFormat.format(noteList.get(position).getDate()));
		}else{
			viewHolder.TvDate.setText("-");
			viewHolder.TvTime.setText("-");
		}
		if (noteList.get(position).getUsertext() != null){
			viewHolder.TvAuthor.setText(noteList.get(position).getUsertext());
		}else{
			viewHolder.TvAuthor.setText("-");
		}
		if (noteList.get(position).getText() != null){
			viewHolder.TvBeskrivelse.setText(noteList.get(position).getText());
		}else{
			viewHolder.TvBeskrivelse.setText("-");
		}

		return view;
	}

	public static class ViewHolder{
		TextView TvDate;
		TextView TvTime;
		TextView TvAuthor;
		TextView TvBeskrivelse;
	}
}
