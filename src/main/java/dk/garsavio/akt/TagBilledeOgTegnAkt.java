/*
 * Takes a photo with the camera app, then lets the user draw on it and save the result. The camera
 * writes to KamerabilledeProvider.URI, and the photo is then read from billede.jpg in the app's
 * files directory, decoded with 1024×1024 limits and rotated by its EXIF orientation. It is shown
 * in a TegneImageView with colour buttons and a tag button, which opens ImageTagListeAkt, whose OK
 * result sets hasTags. OK writes the photo and drawing, merged, over billede.jpg and returns
 * RESULT_OK with hasTags in the original intent.
 */
package dk.garsavio.akt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.KamerabilledeProvider;
import dk.garsavio.diverse.Utils;

import java.io.FileOutputStream;
import java.io.IOException;

import syvetec.Garsavio.R;

/** Aktiviteten tager først et billede og lader derefter brugeren tegne på det.
 * Billedet roteres 90, 180 eller 270 grader ud fra billedets exif-orientering.
 */
public class TagBilledeOgTegnAkt extends Activity implements View.OnClickListener {
	/**
	 * The two request codes tell the camera result apart from the tag list result in
	 * onActivityResult.
	 */
	private static final int IMAGE_TAG_REQUEST_CODE = 12;
	private static final int PICTURE_REQUEST_CODE = 11;
	TegneImageView tegning;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera stores the full picture at the URI instead of returning it
		// in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, KamerabilledeProvider.URI); 
		startActivityForResult(intent, PICTURE_REQUEST_CODE);
	}

	/**
	 * Stays false unless the tag list returns OK, and keeps its last value otherwise.
	 */
	private boolean hasTags = false;
	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == PICTURE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) { 
				String filename = App.ctx.getFilesDir()+"/billede.jpg";
				Bitmap bitmap = Utils.decodeSampledBitmapFromFile(filename, 1024, 1024);
				try  {
					// A photo without an orientation tag reads as ORIENTATION_NORMAL and is left
					// as is.
					int orientation = new ExifInterface(filename).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Matrix matrix = new Matrix();
					// Only 90, 180 and 270 rotate, and createBitmap returns a rotated copy, e.g.
					// 1024×768 with ROTATE_90 becomes 768×1024; mirrored or transposed values fall
					// to default unchanged.
					switch (orientation) {
					case ExifInterface.ORIENTATION_UNDEFINED: break;	
					case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); break;
					case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); break;
					case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); break;
					default:
					}
					Log.d("orientation = "+orientation +"  matrix rot = "+matrix);
				} catch (Exception e)  {
					// A null bitmap with a rotation tag throws here, is reported, and then reaches
					// the null check below.
					Log.rapporterFejl(e);
				}
				if(bitmap == null) {
					Log.rapporterFejl(new IllegalStateException("bitmap==null for resultat OK med "+intent));
					// Finishing without setResult gives the caller RESULT_CANCELED.
					finish();
				} else {
					setContentView(R.layout.tag_billede_og_tegn_akt);
					tegning = (TegneImageView) findViewById(R.id.tegning);
					findViewById(R.id.slet).setOnClickListener(this);
					findViewById(R.id.rød).setOnClickListener(this);
					findViewById(R.id.grøn).setOnClickListener(this);
					findViewById(R.id.sort).setOnClickListener(this);
					findViewById(R.id.ok).setOnClickListener(this);
					findViewById(R.id.tag).setOnClickListener(this);
					titleEt = (EditText) findViewById(R.id.EtImagTag);
					
					tegning.setImageBitmap(bitmap); 
					// Focus is cleared and the keyboard hidden so the picture is fully visible
					// before anything is typed.
					titleEt.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(
							  Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(titleEt.getWindowToken(), 0);
				}
			} else {
				// A cancelled or failed capture closes this activity too.
				finish();
			}
		} else if (requestCode==IMAGE_TAG_REQUEST_CODE && resultCode==RESULT_OK) {
			// Other request codes and non-OK tag results are ignored.
			hasTags = intent.getBooleanExtra("hasTags", false);
		}
	}
	
	private EditText titleEt = null;
	
	@Override public void onClick(View knap) {
		// TRANSPARENT is the eraser: the view then draws with SRC mode and a 30 px stroke,
		// clearing drawn pixels.
		if (knap.getId() == R.id.slet) tegning.setTegnefarve(Color.TRANSPARENT);
		if (knap.getId() == R.id.rød) tegning.setTegnefarve(Color.RED);
		if (knap.getId() == R.id.grøn) tegning.setTegnefarve(Color.GREEN);
		if (knap.getId() == R.id.sort) tegning.setTegnefarve(Color.BLACK);	
		if (knap.getId() == R.id.tag) {
			Intent intent = new Intent(this,ImageTagListeAkt.class);
			startActivityForResult(intent, IMAGE_TAG_REQUEST_CODE);
		}
		if (knap.getId() == R.id.ok) {
			try {
				// The merged bitmap overwrites the same billede.jpg; a false compress is turned
				// into an IOException so that the failure path below is taken, and finally closes
				// the stream in both cases.
				Bitmap bmp = tegning.getSamletTegning();
				FileOutputStream os = new FileOutputStream(App.ctx.getFilesDir()+"/billede.jpg");
				try {
					if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("compress");
				} finally {
					os.close();
				}
				bmp.recycle();
				Log.d("Skrevet fil");
			} catch (Exception e)  {
				// Without the edited picture the caller gets no RESULT_OK; the user stays here.
				Log.rapporterFejl(e);
				App.kortToast("Picture not saved");
				return;
			}
			// The incoming intent is reused as the result, so the caller gets its own extras back
			// together with hasTags.
			Intent intent = getIntent();	
			intent.putExtra("hasTags", hasTags);
			// An empty title removes the stored one, so an earlier title is not used again.
			if (!titleEt.getText().toString().isEmpty()) {
				App.prefs.edit().putString("imageTitle", titleEt.getText().toString()).commit();	 
			} else 	App.prefs.edit().remove("imageTitle").commit();	
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
