/*
 * Lists sound recordings, one row each, with title or file name, length, last-modified time and
 * size. The length comes from opening each file with a MediaPlayer every time its row is bound.
 * That millisecond value is turned into a "min, sec" string.
 */
package dk.garsavio.adapters;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.garsavio.Log;
import dk.garsavio.diverse.Utils;
import dk.garsavio.model.Recording;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import syvetec.Garsavio.R;

public class SoundRecorderAdapter extends BaseAdapter{

	private LayoutInflater inflater = null;
	private ViewHolder viewHolder = null;
	private List<Recording> recordings = null;
	/**
	 * Shows date and time down to minutes, with the month name in the default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
	private Activity activity = null;

	public SoundRecorderAdapter(){}

	public SoundRecorderAdapter(Activity act,List<Recording> recordings){
		this.recordings = recordings;
		activity = act;
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public int getCount() {
		return recordings.size();
	}
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.sound_recorder_liste_celle,null);

			viewHolder = new ViewHolder();

			viewHolder.tvFilename = (TextView) view.findViewById(R.id.TvFilename);
			viewHolder.tvDuration = (TextView) view.findViewById(R.id.TvDuration);
			viewHolder.tvCreationDate = (TextView) view.findViewById(R.id.TvCreationDate);
			viewHolder.tvSize = (TextView) view.findViewById(R.id.TvSize);

			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)view.getTag();
		}

		Recording rec = recordings.get(position);

		// For a null recording or name only the file name field is set to "-". The other three
		// fields keep whatever a recycled row last showed.
		if (rec != null && rec.getName() != null){
			// A title is shown only if it is non-null and non-empty; otherwise the file name is
			// used.
			if (rec.getTitle() != null && !rec.getTitle().isEmpty()){
				viewHolder.tvFilename.setText(rec.getTitle());
			}else{
				// Uden titel vises filnavnet
				viewHolder.tvFilename.setText(rec.getName());
			}
			// Runs a MediaPlayer prepare on the thread that binds the row, for each row bound, so
			// a failed read shows "0 min, 0 sec".
			viewHolder.tvDuration.setText(getDurationBreakdown(getDuriation(rec.getFile())));
			// File.lastModified returns 0 when the file does not exist, which formats as the start
			// of the epoch.
			Date date = new Date(rec.getFile().lastModified());
			viewHolder.tvCreationDate.setText(dateFormat.format(date));
			viewHolder.tvSize.setText(Utils.readableFileSize(rec.getFile().length()));
		}else{
			viewHolder.tvFilename.setText("-");
		}

		return view;
	}

	/**
	 * Returns 0 when the file cannot be read or prepared. The player is released either way.
	 */
	private int getDuriation(File file){
		int duration = 0;
		MediaPlayer mediaPlayer = new MediaPlayer();
		try{
			// prepare reads the file synchronously. Any failure here leaves duration at 0, and the
			// finally block frees the player on every path.
			mediaPlayer.setDataSource(file.getPath());
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
			mediaPlayer.reset();
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", e);
		} catch (IOException e) {
			Log.e("IOException", e);
		}catch (Exception e){
			Log.e("Fej i SoundRecorderAdapter", e);
		} finally {
			mediaPlayer.release();
		}
		return duration;
	}

	/**
	 * Whole minutes, then the seconds left over. For example 125000 ms gives 2 minutes, 125 - 120
	 * = 5 seconds, "2 min, 5 sec"; a negative value throws.
	 */
	private String getDurationBreakdown(int millis){
		if(millis < 0){
			throw new IllegalArgumentException("Duration must be greater than zero!");
		}

		return String.format("%d min, %d sec", 
				TimeUnit.MILLISECONDS.toMinutes(millis), 
				TimeUnit.MILLISECONDS.toSeconds(millis) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
	}

	public static class ViewHolder{
		TextView tvFilename;
		TextView tvDuration;
		TextView tvCreationDate;
		TextView tvSize;
	}
}
