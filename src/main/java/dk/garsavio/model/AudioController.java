/*
 * Records microphone audio into a 3GPP file inside a given folder and plays files back under an
 * on-screen media controller. The class is itself the MediaPlayerControl handed to that
 * controller, so the controller's buttons call back into start, pause, seekTo and the getters.
 * Each of these does nothing, or returns 0 or false, while no player exists. startRecording and
 * stopRecording share the recorder and the isRecording flag. startPlaying and stopPlaying share
 * the player and the controller, and stopPlaying frees both.
 */
package dk.garsavio.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.widget.MediaController;

import dk.garsavio.Log;

import java.io.File;
import java.io.IOException;

public class AudioController implements MediaController.MediaPlayerControl {

	public static final String fileExtension = ".3gpp";
	/**
	 * The recorder stops writing by itself once either limit is reached: 2,097,152 bytes or
	 * 120,000 ms. The recorder object still has to be released through stopRecording.
	 */
	private static final int MAX_RECORDING_FILE_SIZE = 1024 * 1024 * 2; // allow no more than 2mb data to be saved in temp dir when making the recording
	private static final int MAX_RECORDING_DURATION = 1000 * 120; // stop recording after 120 seconds

	private MediaPlayer mediaPlayer;
	/**
	 * A new controller is built on every startPlaying call. stopPlaying sets this back to null.
	 */
	private CustomMediaController mediaController = null;

	private MediaRecorder mediaRecorder = null;
	/**
	 * The full path is built in startRecording. For example, folder /x/rec and filename "a" give
	 * /x/rec/a.3gpp.
	 */
	private String outputFile = null;
	private File destinationsmappe = null;
	private Context context = null;
	private boolean isRecording = false;



	/**
	 * Missing folders are created up front. A null folder is accepted here, but startRecording
	 * needs a non-null one to build its path.
	 */
	public AudioController(Context context, File destinationsmappe) {
		this.destinationsmappe = destinationsmappe;
		this.context = context;
		if (destinationsmappe != null && !destinationsmappe.exists())
			destinationsmappe.mkdirs();
	}

	// MEDIA PLAYER

	public class CustomMediaController extends MediaController {
		public CustomMediaController(Context context) {
			super(context);
		}

		/**
		 * Left empty so the controller stays on screen instead of auto-hiding after a timeout;
		 * conceal is the way to really hide it.
		 */
		@Override
		public void hide() {
		}

		/**
		 * Volume keys return false so they reach the system. Any other key, such as back, releases
		 * the outer player and sets it to null, which makes every control method inert, then hides
		 * the view.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
					|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return false;
			} else {
				if (mediaPlayer != null) {
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				super.hide();
				return true;
			}
		}

		/**
		 * Calls the real MediaController.hide, which the empty hide override above otherwise
		 * blocks.
		 */
		public void conceal() {
			super.hide();
		}
	}
	
	/*
	 * MediaPlayer Interface Metoder Her er alle metoder der er krævede fra MediaPlayerControl Interface
	 */

	// starter afspilningen af optagelsen
	@Override
	public void start() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	// pausere afspilningen
	@Override
	public void pause() {
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}

	/**
	 * With no player this returns 0, so the controller shows an empty progress bar.
	 */
	@Override
	public int getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	@Override
	public int getBufferPercentage() {
		// Only local files are played, so there is never buffering progress to report.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() { return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0; }

	public void startRecording(String filename) {
		outputFile = destinationsmappe.getAbsolutePath() + "/" + filename + fileExtension;

		mediaRecorder = new MediaRecorder();
		// Optionerne til optagelsen - IKKE RØR.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// MediaRecorder requires this order: audio source, then output format, then output file
		// and encoder, all before prepare. Reordering these calls makes it throw
		// IllegalStateException.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setOutputFile(outputFile);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// Tidsbegrænsning
		mediaRecorder.setMaxDuration(MAX_RECORDING_DURATION);
		// Størrelsesbegrænsning
		mediaRecorder.setMaxFileSize(MAX_RECORDING_FILE_SIZE);

		// isRecording turns true only if both prepare and start succeed. On failure the recorder
		// stays assigned but unstarted, and stopRecording still resets and releases it.
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecording = true;
		} catch (IllegalStateException e) {
			Log.e("IllegalStateException", e);
		} catch (IOException e) {
			Log.e("IOException",e);
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
	}

	public void stopRecording() {
		if (mediaRecorder != null) {
			// stop() throws a RuntimeException when no data was recorded; the recorder is
			// released all the same.
			try {
				// Her hvor brugeren selv stopper optagelsen
				mediaRecorder.stop();
			}
			catch (IllegalStateException e) {
				Log.e("IllegalStateException", e);
			} 
			catch (RuntimeException e) {
				Log.e("RuntimeException", e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.rapporterFejl(e);
			} finally {
				// Runs whether stop succeeded or threw, so the recorder is always freed and the
				// flag cleared.
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
				isRecording = false;
			}
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Each call makes a fresh controller and player. prepare reads the file synchronously before
	 * start. If a step fails, the error is logged and the player may be left assigned but
	 * unprepared.
	 */
	public void startPlaying(File file) {

		try {
			mediaController = new CustomMediaController(context);
			mediaController.setMediaPlayer(this);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(file.getPath());
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// On finishing, the player is stopped and the controller hidden, but the
						// player is not released; that is left to stopPlaying.
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
							if (mediaController != null)
								mediaController.conceal();
						}
					});
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			Log.e("IllegalArgumentException", e);
		} catch (SecurityException e) {
			Log.e("SecurityException", e);
		} catch (IllegalStateException e) {
			Log.e("IllegalStateException", e);
		} catch (IOException e) {
			Log.e("IOException", e);
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
	}

	// Stopper derefter afspilningen i systemet
	public void stopPlaying() {
		// The controller is hidden and dropped before the player is stopped, reset and released.
		// Any exception along the way is reported rather than thrown.
		if (mediaPlayer != null) {
			try {
			if (mediaController != null) {
				mediaController.conceal();
				mediaController = null;
			}
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
		}
	}

	/**
	 * These return the live objects, which are null whenever nothing is recording or playing.
	 */
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public MediaRecorder getMediaRecorder() {
		return mediaRecorder;
	}

	public CustomMediaController getMediaController() {
		return mediaController;
	}

}
