package dk.garsavio.sted;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;
import android.view.View;

/**
 * Tracer på skærmen
 */
public class StedplaceringsView extends View {
	
	
	Paint tekstStregtype = new Paint();
	
	public StedplaceringsView(Context context) {
		super(context);
		tekstStregtype.setColor(Color.GREEN);
		tekstStregtype.setTextSize( 24 );
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		tekstStregtype.setColor(Color.GREEN);
		// Draws stedplaceringslog relative to its first point, with that point at the view centre.
		if ( !NyStedplacering.stedplaceringslog.isEmpty() ) {
			Location first = NyStedplacering.stedplaceringslog.get( 0 );
			// find største afvigelse fra første punkt
			double maxFactor = 0;
			for ( Location loc : NyStedplacering.stedplaceringslog ) {
				double forK = ( loc.getLongitude() - first.getLongitude() );
				double forB = ( loc.getLatitude() - first.getLatitude() );
				
				maxFactor = Math.max( maxFactor, Math.abs( forK ) );
				maxFactor = Math.max( maxFactor, Math.abs( forB ) );
				Log.d( "XXX",  ( forK ) + ", " + ( forB ) + "   " + maxFactor );
			}
			// When every point equals the first, the offset is 0; the check keeps the scale from
			// dividing by zero, and nothing is drawn.
			if( maxFactor != 0 ) {
				// The largest offset reaches half the smaller side. Example: w 480, h 800, max 0.01
				// degrees gives 24000 pixels per degree, so 0.01 degrees is 240 px from centre.
				double forh = Math.min( w, h ) / maxFactor / 2;
				
				Log.d( "XXX",  "FORH " + forh );
				
				int x = 0;
				int y = 0;
				
				tekstStregtype.setColor(Color.RED);
				for ( Location loc : NyStedplacering.stedplaceringslog ) {
					double forK = ( loc.getLongitude() - first.getLongitude() );
					double forB = ( loc.getLatitude() - first.getLatitude() );
					
					// ud fra midten
					x = w / 2 + (int) (forK * forh);
					// Screen y grows downward, so latitude is subtracted to draw north upward.
					y = h / 2 - (int) (forB * forh);
				
					Log.d( "XXX",  ( x ) + ", " + ( y ) );
					canvas.drawCircle( x, y, 3, tekstStregtype );
					// Only the first point is red; the rest are blue.
					tekstStregtype.setColor(Color.BLUE);
				}
				
				tekstStregtype.setColor(Color.GREEN);
				// The last point is drawn again, larger and green, to mark the latest position.
				canvas.drawCircle( x, y, 4, tekstStregtype );
				
			}
		}
	}

}
