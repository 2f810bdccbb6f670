/*
 * Keeps a persistent bitmap as the drawing surface, sized from the scaled "pos" attribute, and
 * paints into it with solid lines or with stamps of a brush mask; onDraw only copies that bitmap
 * to the screen. moveTo sets the pen, lineTo(x,y) draws a segment and invalidates, and curveTo
 * smooths a stroke by stamping along a quadratic curve between midpoints of successive points.
 * moveTo must come before curveTo so that lastPoint is set. clear swaps in a fresh empty bitmap.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.util.Hashtable;

public class XSimpleCanvas extends XAbsLayout {
	
	private CGPoint lastPoint;

	
	public int normalFillColor;
    public int fillColor = -1;
    public int strokeColor = -1;
    public int lineWidth;
    
    public int normalStrokeColor;
    public int normalLineWidth;
    
    public int highlightFillColor;
    public int highlightStrokeColor;
    public int highlightLineWidth;
    
	private float lastX;
	private float lastY;

	private CGRect bounds;

	private Canvas canvas = null;
	
	private Bitmap bitmap;
	private Paint paint;
	
	/**
	 * Alpha-only copy of brush.png that stamps are drawn with, tinted by the paint color; it stays
	 * null if the image cannot be loaded.
	 */
	private Bitmap brushMask = null;
	
	private Rect dirtyRect = new Rect();
	
	public XSimpleCanvas(Context c,Hashtable attributes, PROTO proto) {
		super(c);
	    initXSimpleCanvas(c,attributes,proto);
	}
	
	public void setLineWidth(int lineWidth) {
		paint.setStrokeWidth(lineWidth);
	}

	public void initXSimpleCanvas(Context c,Hashtable attributes, PROTO proto) {
		setWillNotDraw(false);
	
		bounds    = MANAGER.getRect(attributes,"pos");
		// All drawing coordinates are in pixels of this scaled bitmap.
		bitmap    = Bitmap.createBitmap(
				(int) MANAGER.scaleWidth(bounds.size.width),
				(int) MANAGER.scaleHeight(bounds.size.height),Bitmap.Config.ARGB_8888);
		canvas    = new Canvas(bitmap);
		paint     = new Paint();
		paint.setAntiAlias(true);

        // Lines and stamps use FILL_AND_STROKE with this fill color; strokeColor only decides
        // whether the width and join are set.
        fillColor = MANAGER.getColor("0.2,0.2,0.2,1");
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (fillColor!=-1) {
        	paint.setColor(fillColor);
        } 
        
        // When "backgroundcolor" is absent, a fixed default color is used; it shows through
        // wherever the bitmap is transparent.
        setBackgroundColor(MANAGER.getColor(attributes,"backgroundcolor",MANAGER.getColor("1,0.9,0.9,0")));
        
        lineWidth   = 2;
        strokeColor = MANAGER.getColor("0,0,0,1");
        
        MANAGER.log("INIT XSimpleCanvas");
       
        if (strokeColor != -1) {
	        paint.setStrokeWidth(lineWidth);
	        paint.setStrokeJoin(Paint.Join.ROUND);        
        }
        try {
			BitmapDrawable drawable = (BitmapDrawable) MANAGER.getAppDel().getImage("brush.png");
			final Bitmap src = drawable.getBitmap();
			int w = src.getWidth();
			int h = src.getHeight();
			
			Paint pt = new Paint();
			
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas c1 = new Canvas(b );
			
			// extractAlpha keeps only the image's transparency, so the stamp takes its color from
			// the paint.
			brushMask = src.extractAlpha();
		} catch (Exception e) {
			MANAGER.log("BITMAP EXCEPTION " + e.toString());
		}
	}
	
	/**
	 * Updates both the field and the paint, while setColor(int) changes only the paint.
	 */
	public void setColor(String str) {
		fillColor = MANAGER.getColor(str);
		paint.setColor(fillColor);
	}
	
	public void setColor(int color) {
		paint.setColor(color);
	}
	
	/**
	 * Recycles the old bitmap before replacing it; the new bitmap is fully transparent.
	 */
	public void clear() {
		bitmap.recycle();
		bitmap = Bitmap.createBitmap(
				(int) MANAGER.scaleWidth(bounds.size.width),
				(int) MANAGER.scaleHeight(bounds.size.height),
				        Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		invalidate();
	}
	
	public void moveTo(float x,float y) {
		lastX = x;
		lastY = y;
		lastPoint = new CGPoint(x,y);
	}
	
	public void lineTo(float x,float y) {
		MANAGER.log("to " + lastX + ":" + x + "," + lastY + ":" + y);
		canvas.drawLine(lastX, lastY, x, y, paint);
		lastX = x;
		lastY = y;
		invalidate();
	}
	
	/**
	 * Stamps the brush mask scaled into a square of side range centered on x,y; x=50, y=50,
	 * range=10 gives 45,45 to 55,55. Does not invalidate, so callers such as curveTo invalidate
	 * once afterwards.
	 */
	public void lineTo(float x,float y,float range) {
		dirtyRect.left = (int) ((x) - range/2);
		dirtyRect.top = (int) ((y) - range/2);
		dirtyRect.right = (int) ((x) + range/2);
		dirtyRect.bottom = (int) ((y) + range/2);
		
		canvas.drawBitmap(brushMask, null, dirtyRect, paint);
	}
	
	public void curveTo(CGPoint cp, CGPoint end, float range) {
		
		CGPoint start = midPoint(lastPoint, cp);
		CGPoint stop = midPoint(cp, end);
		
		double distance = Math.ceil( Math.sqrt((stop.x-start.x)*(stop.x-start.x) 
		+ (stop.y-start.y)*(stop.y-start.y)) );
		
		// Forces at least one step, so equal midpoints still get stamped and t never divides by
		// zero.
		distance = Math.max(distance,1);
		
		// Step along the quadratic curve between the two midpoints, one brush stamp per unit of distance
		for (int i = 0; i<=distance; i++) {
			
			// A distance of 4 gives t = 0, 0.25, 0.5, 0.75 and 1, which means five stamps from
			// start to stop.
			float t = (float) i/(int) distance;
			
			float xa = start.x*(1-t) + cp.x*t;
			float xb = cp.x*(1-t) + stop.x*t;
			float x = xa * (1-t) + xb * t;
			
			float ya = start.y*(1-t) + cp.y*t;
			float yb = cp.y*(1-t) + stop.y*t;
			float y = ya * (1-t) + yb * t;
			
			lineTo(x, y,range);
		}
		
		Rect dirtyRect = new Rect();
		// The bounds of start and stop padded by range on each side; start 10,10, stop 30,20 and
		// range 5 give 5,5 to 35,25.
		dirtyRect.left = Math.min((int)start.x, (int)stop.x) - (int)range;
		dirtyRect.top = Math.min((int)start.y, (int)stop.y) - (int)range;
		dirtyRect.right = Math.max((int)start.x, (int)stop.x) + (int)range;
		dirtyRect.bottom = Math.max((int)start.y, (int)stop.y) + (int)range;
		
		invalidate(dirtyRect);
		
		// If each call's end becomes the next call's cp, the next curve starts at the midpoint
		// where this one stopped, so the strokes join without a gap.
		lastPoint = cp;
	}
	
	public CGPoint midPoint(CGPoint p1, CGPoint p2) {
		return new CGPoint( (float) ((p1.x + p2.x) * 0.5) , (float) ((p1.y + p2.y) * 0.5));
	}
	
	protected void onDraw(Canvas canvas1) {
		super.onDraw(canvas1);
		try {
			MANAGER.log("onDraw:"+bitmap);
			if (bitmap != null) {
		        Paint paint = new Paint();
				canvas1.drawBitmap(bitmap,0,0,paint);
			} 
		} catch (Exception e) {
			MANAGER.log("XShape onDraw exception " + e.toString());
		}
	}
}
