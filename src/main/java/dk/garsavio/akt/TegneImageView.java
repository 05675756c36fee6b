package dk.garsavio.akt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import dk.garsavio.Log;

/** Denne ImageView viser en baggrund. Baggrundens størrelse er afgørende for tegningens størrelse.
 * Brugeren tegner på et separat bitmap, som vises oven på baggrunden. */
public class TegneImageView extends ImageView implements View.OnTouchListener {
	private Canvas tegningCanvas;
	/** setImageBitmap udfylder disse. getSamletTegning returnerer et helt nyt Bitmap. */
	private Bitmap tegning, baggrund; 
	private Paint stregtype;
	/** Sidste berøringspunkt i tegningens koordinater samt billedmatricens skala og forskydning. */
	private float posX,posY, skala, transX, transY;

	public TegneImageView(Context context) {
		super(context);
		init();
	}

	public TegneImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		setOnTouchListener(this);
		setFocusableInTouchMode(true);
		setAdjustViewBounds(true);
		stregtype = new Paint();
		stregtype.setDither(true);
		stregtype.setStyle(Paint.Style.STROKE);
		stregtype.setStrokeJoin(Paint.Join.ROUND);
		stregtype.setStrokeCap(Paint.Cap.ROUND);
		setTegnefarve(Color.GREEN);
	}

	/**Sætter valgt farve og bredde af penslens streg. Sæt 0 for at slette.*/
	public void setTegnefarve(int tegnefarve) {
		stregtype.setColor(tegnefarve);
		// 0 is Color.TRANSPARENT. SRC writes the transparent pixels straight into the overlay,
		// which erases, with a wider 30 px stroke.
		if (tegnefarve == Color.TRANSPARENT) {
			stregtype.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			stregtype.setStrokeWidth(30);
		} else {
			stregtype.setXfermode(null);
			stregtype.setStrokeWidth(5);
		}
	}

	/** Returnerer kun tegningen, uden baggrund. */
	public Bitmap getTegning() {
		return tegning;
	}

	/** Tegner graphics oven på den nuværende tegning. */
	public void setTegning(Bitmap graphics) {
		// Requires setImageBitmap first, since tegningCanvas is created there.
		tegningCanvas.drawBitmap(graphics, new Matrix(), null);
		invalidate();
	}

	@Override public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		baggrund = bitmap;
		// The overlay has the background's pixel size, and ARGB_8888 keeps unpainted areas
		// transparent.
		tegning = Bitmap.createBitmap(baggrund.getWidth(), baggrund.getHeight(), Bitmap.Config.ARGB_8888);
		tegningCanvas = new Canvas(tegning);	
		invalidate();
	}

	/** Denne metode tegner baggrund og tegningen ind på et nyt Bitmap, der returneres. */
	public Bitmap getSamletTegning() {
		// Uses the background's config, so the composite matches the photo's format.
		Bitmap samlet = Bitmap.createBitmap(baggrund.getWidth(), baggrund.getHeight(), baggrund.getConfig());
		Canvas canvas = new Canvas(samlet);
		canvas.drawBitmap(baggrund, new Matrix(), null);
		canvas.drawBitmap(tegning, 0, 0, null);
		return samlet;
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the image matrix, so it is read again on the next touch.
		skala = 0; // beregnes igen ved næste berøring
	}

	@Override public boolean onTouch(View v, MotionEvent event) {
		Log.d("onTouch "+event);
		if (skala == 0) {		
			float[] imageMatrix = new float[9];
			getImageMatrix().getValues(imageMatrix);
			skala = imageMatrix[Matrix.MSCALE_X];
			transX = imageMatrix[Matrix.MTRANS_X];
			transY = imageMatrix[Matrix.MTRANS_Y];
		}
		// Vi oversætter imageviewets koordinat til tegningens koordinat.
		float sidsteX = posX, sidsteY = posY;
		// Example: skala 0.5, transX 20 and a touch at x=120 give (120-20)/0.5 = 200 in bitmap
		// pixels.
		posX = (event.getX() - transX) / skala;
		posY = (event.getY() - transY) / skala;
		// Only MOVE draws. DOWN just sets the start point, so no line joins the end of the
		// previous stroke.
		if (event.getAction() == MotionEvent.ACTION_MOVE) tegningCanvas.drawLine(sidsteX,sidsteY,posX,posY,stregtype); // eller drawPath, for ikke at se siksak ved lange streger
		invalidate();
		return true;
	}

	/** Tegner tegningen oven på baggrundsbilledet med samme billedmatrix. */
	@Override public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn with the same image matrix as the background, so the strokes stay aligned with the
		// photo.
		canvas.drawBitmap(tegning, getImageMatrix(), null);
	}
}
