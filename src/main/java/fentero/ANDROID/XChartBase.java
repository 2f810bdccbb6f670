/*
 * Renders a chart view described by a "chart" table. A line chart is painted into a cached bitmap
 * together with its fill, border, axes, grid lines and labels. Item layouts, pie segments, paths
 * and net charts are built instead as child views, kept in viewRegistry. Every position goes
 * through calcPoint or calcRect, which map the data rectangle viewSpace onto the viewPort
 * rectangle with y flipped, so larger data y lies higher on screen. sendEvent receives the
 * commands and takes new data only while animationCount is 0 or below. A line chart animates by
 * having drawRect draw one more point per frame and call repeatRefresh; after itemInterval
 * seconds, needDisplay drops the bitmap and the next onDraw draws again.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class XChartBase extends XAbsLayout implements XEventReceiver,XLayout  {

	private boolean drawAxis = false;
	private boolean drawBorder = false;
	private boolean animated = false;
	private String axColor;
	private String viewPortColor;
	private String fillColor;
	private String pathColor;
	private String borderColor;
	/**
	 * The "chart" table of the component. While it is null, initialization skips every chart
	 * setting, and onDraw and drawRect paint nothing.
	 */
	private Hashtable chart;
	private Object[] plotData;
	private Object[] colorTable;
	/**
	 * 0 for line, 1 for pie, 2 for net; the layout commands in sendEvent set -1. drawRect draws a
	 * data path only for 0.
	 */
	private int chartType = 0;
	/**
	 * Frames left in the line-chart animation. -1 means not animating; a positive count falls to 0
	 * through repeatRefresh; sendEvent takes new data only while it is 0 or below.
	 */
	private int animationCount = -1;
	/**
	 * Seconds. repeatRefresh waits itemInterval*1000 ms per frame, so 0.05 gives 50 ms, and the
	 * item layouts delay item i by i*itemInterval.
	 */
	private float itemInterval = (float) 0.05;
	/**
	 * Target rectangle on the canvas that the view space is mapped onto by calcPoint and calcRect.
	 */
	private float viewPortX ;
	private float viewPortY ;
	private  float viewPortWidth ;
	private  float viewPortHeight ;
	/**
	 * Holds the last output of drawRect. onDraw repaints from it until needDisplay or a
	 * needsDisplay command sets it to null.
	 */
	private Bitmap cachedBitmap;
	private Canvas bitmapCanvas = null;
	private float pathThick;
	private Object[] customHorizontalLabels;
	private Object[] customVerticalLabels;
	private float verticalGridGap;
	private float horizontalGridGap;
	private Hashtable animationEndAction = null;
	/**
	 * Data rectangle: x runs from viewSpaceX over viewSpaceWidth and y from viewSpaceY over
	 * viewSpaceHeight, with viewSpaceY mapped to the bottom edge of the view port.
	 */
	private float viewSpaceX;
	private float viewSpaceY;
	private float viewSpaceWidth;
	private float viewSpaceHeight;
	/**
	 * Child views and paths by key: layer_i is the layer of layout entry i. item_k_i, panel_k_i
	 * and pie_k_i hold entry i of plot item k. item_i and itemlayer_i hold the XPath and XShape of
	 * a path entry, and borderlayer holds the net grid.
	 */
	private Hashtable viewRegistry;
	private PROTO proto;
	private CGPoint translateVerticalLabel;
	private CGRect positionRect;
	// Maps a point in view space to view port coordinates.
	public CGPoint calcPoint(float x,float y) {
		// With viewPort 0,0,300,200 and viewSpace -10,-5,20,10, the point (0,0) gives rx =
		// 10*300/20 = 150 and ry = 200 - 5*200/10 = 100. The point (10,5) gives (300,0), so larger
		// data y ends up higher.
		float ry = viewPortHeight  - (y - viewSpaceY)* viewPortHeight/viewSpaceHeight + viewPortY;
		float rx = (x - viewSpaceX)* viewPortWidth/viewSpaceWidth + viewPortX;
		return new CGPoint(rx,ry);
	}
	public CGPoint calcCGPoint(CGPoint p) {
		return calcPoint(p.x,p.y);
	}
	private static float degreesToRadians(float degrees) { return (float)(Math.PI * degrees / 180.0); } 
	private float  translateVerticalLabelAngle;
	private float horizontalLabelFontSize;
	private float horizontalLabelAngle;
	private String horizontalLabelFormat;
	private String verticalLabelFormat;
	private float verticalLabelFontSize;

	/**
	 * All setup is done by initXChartBase.
	 */
	public XChartBase(Context context,Hashtable component,PROTO p) {
		super(context);
		initXChartBase(context, component, p);
	}
	/**
	 * Copies most settings from the component's "chart" table into fields. drawRect, drawGrid and
	 * the layout methods still read a few keys from the table on each call, such as direction,
	 * gridLabelColor and axColor.
	 */
	public void initXChartBase(Context context,Hashtable component,PROTO p) {

		// Layouts are created with drawing switched off. Without this flag, onDraw, and so the
		// chart itself, would never run.
		setWillNotDraw(false);

		viewRegistry = new Hashtable();
		proto = p;
		// The frame is read from "pos", but its origin is zeroed so that positionRect describes
		// the chart in its own coordinates.
		positionRect = MANAGER.getCGRect(component, "pos");
		positionRect.origin.x=0;
		positionRect.origin.y=0;
		chart = (Hashtable)component.get("chart");
		if (chart != null) {
			// A missing chartType means line. An unknown string leaves chartType as it was, which
			// is 0 on a new instance.
			String chartTypeStr = (String) chart.get("chartType");
			if (chartTypeStr == null) chartType = 0;
			else if (chartTypeStr.equals("line")) chartType = 0;
			else if (chartTypeStr.equals("pie")) chartType = 1;
			else if (chartTypeStr.equals("net")) chartType = 2;
			
			// The color table comes from the component itself, not from the chart table. Without
			// one, 15 default color strings are used, in the same comma-separated form as the
			// other color defaults here.
			colorTable = MANAGER.getArray(component,"colorTable");
			if (colorTable == null) {
				int it = 0;
				colorTable = new Object[15];
				colorTable[it++]=new String("1,0,0,1");
				colorTable[it++]=new String("0,1,0,1");
				colorTable[it++]=new String("0,0,1,1");
				colorTable[it++]=new String("1,0.5,0,1");
				colorTable[it++]=new String("0,0,0.5,1");
				colorTable[it++]=new String("0.5,0,0,1");
				colorTable[it++]=new String("0.5,0.5,0,1");
				colorTable[it++]=new String("0.5,0,0.5,1");
				colorTable[it++]=new String("0.25,0,0,1");
				colorTable[it++]=new String("0,0.25,0,1");
				colorTable[it++]=new String("0,0,0.25,1");
				colorTable[it++]=new String("0.25,0.25,0,1");
				colorTable[it++]=new String("0,0.25,0.25,1");
				colorTable[it++]=new String("0.25,0,0.25,1");
				colorTable[it++]=new String("0.75,0,0,1");
			}
			axColor = MANAGER.getStr(chart, "axColor","0,0,0,1");
			String gridColor = MANAGER.getStr(chart, "gridColor","0.7,0.7,0.7,1");
			String gridLabelColor = MANAGER.getStr(chart,"gridLabelColor", "0.7,0.7,0.7,1");
			fillColor = MANAGER.getStr(chart,"fillColor", "0.8,0.8,0.8,1");
			String chartColor = MANAGER.getStr(chart,"viewPortColor");
			// viewPortColor falls back to the chartColor key. If both are absent it stays null and
			// drawRect paints no background.
			viewPortColor= MANAGER.getStr(chart,"viewPortColor");
			if (viewPortColor == null) viewPortColor=MANAGER.getStr(chart,"chartColor");
			borderColor = MANAGER.getStr(chart,"borderColor", "0,0,0,1");
			pathColor = MANAGER.getStr(chart,"pathColor", "0,0,0,1");
			// Label text goes through String.format with these patterns, so the default "%10.2f"
			// turns 2.5 into "2.50" right-aligned in ten characters.
			horizontalLabelFormat = MANAGER.getStr(chart,"horizontalLabelFormat","%10.2f");
			verticalLabelFormat = MANAGER.getStr(chart,"verticalLabelFormat", "%10.2f");
			translateVerticalLabelAngle = MANAGER.getReal(chart,"verticalLabelAngle", 0);
			horizontalLabelFontSize = MANAGER.getReal(chart,"horizontalLabelFontSize", 12);
			// Horizontal labels get a default angle of 90 and vertical labels a default of 0.
			// drawLabel rotates the canvas by the negated angle.
			horizontalLabelAngle = MANAGER.getReal(chart,"horizontalLabelAngle", 90);
			verticalLabelFontSize = MANAGER.getReal(chart,"verticalLabelFontSize", 12);

			pathThick = MANAGER.getReal(chart,"pathThick", 3);
			itemInterval = MANAGER.getReal(chart,"itemInterval", (float) 0.05);
			verticalGridGap = MANAGER.getReal(chart,"verticalGridGap", 0);
			horizontalGridGap = MANAGER.getReal(chart,"horizontalGridGap", 0);

			// The array order is x, y, width, height. Without the array, the view port starts at
			// zero and takes its size from getPosition with 3 and 4.
			float[] viewPort = MANAGER.getFloatArray(chart,"viewPort");
			if (viewPort != null) {
				viewPortX = viewPort[0];
				viewPortY = viewPort[1];
				viewPortWidth = viewPort[2];
				viewPortHeight = viewPort[3];
			} else {
				viewPortX = 0;
				viewPortY = 0;
				viewPortWidth = this.getPosition(this,3);
				viewPortHeight = this.getPosition(this,4);
			}

			// The view space falls back the same way. Without both arrays a data unit equals a
			// view-port unit, and only the y flip remains.
			float[] viewSpace = MANAGER.getFloatArray(chart,"viewSpace");
			if (viewSpace != null) {
				viewSpaceX = viewSpace[0];
				viewSpaceY = viewSpace[1];
				viewSpaceWidth = viewSpace[2];
				viewSpaceHeight = viewSpace[3];
			} else {
				viewSpaceX = 0;
				viewSpaceY = 0;
				viewSpaceWidth = this.getPosition(this,3);
				viewSpaceHeight = this.getPosition(this,4);
			}

			animationEndAction = MANAGER.getDict(chart,"onAnimationEnd");
			plotData = MANAGER.getArray(chart,"plotData");
			customHorizontalLabels =  MANAGER.getArray(chart,"customHorizontalLabel");
			customVerticalLabels =  MANAGER.getArray(chart,"customVerticalLabel");
			Object[] pieLabels = MANAGER.getArray(chart,"pieLabel");
			translateVerticalLabel = MANAGER.getPoint(chart,"translateVerticalLabel");
			CGPoint horizontalTrans = MANAGER.getPoint(chart,"translateHorizontalLabel");
			drawBorder = MANAGER.getBool(chart,"drawBorder", false);
			drawAxis = MANAGER.getBool(chart,"drawAxis", false);
			boolean drawHorizontalGrid = MANAGER.getBool(chart,"drawHorizontalGrid", false);
			boolean drawVerticalGrid = MANAGER.getBool(chart,"drawVerticalGrid", false);
			boolean drawHorizontalLabel = MANAGER.getBool(chart,"drawHorizontalLabel", false);
			boolean drawVerticalLabel = MANAGER.getBool(chart,"drawVerticalLabel", false);
			animated = MANAGER.getBool(chart,"animated", true);

			// A non-animated chart keeps -1, and an animated one counts down from the number of
			// plot points. With no plotData the count stays at its earlier value.
			if (animated == false)
				animationCount = -1;
			else {
				if (plotData != null) 
					animationCount = plotData.length;
			}
		}
		CGRect rect = getFrame();
		XAbsLayout layout = new XAbsLayout(this.context,(int)rect.size.width,(int)rect.size.height);
	}
	/**
	 * Draws through a bitmap cache. Only the first draw after the cache is cleared runs drawRect;
	 * later draws copy the bitmap, so a changed field shows only once cachedBitmap is set to null.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cachedBitmap == null && chart != null) {
			CGRect rect = getFrame();
			// The bitmap takes the view's current width and height, so a size change is picked up
			// only after the cache is dropped.
			cachedBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(cachedBitmap);
			this.drawRect(bitmapCanvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawBitmap(cachedBitmap, 0, 0, paint);
		} else
		if (cachedBitmap != null)  {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawBitmap(cachedBitmap, 0, 0, paint);
		}
	}

	/**
	 * Paints, in this order, the view-port fill, the border, the axes, the grid lines with numeric
	 * labels, the custom labels and, for a line chart, the data path. Later steps draw over
	 * earlier ones.
	 */
	public void drawRect(Canvas canvas) {
		if (chart == null) return;
		// This paint is shared by the fill and every grid step below. Style, color, text size and
		// dash effect set in one step carry into the next.
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		if (viewPortColor != null) {

			XPath apath = new XPath();
			apath.moveTo(viewPortX, viewPortY);
			apath.lineTo(viewPortX+viewPortWidth, viewPortY);
			apath.lineTo(viewPortX+viewPortWidth,viewPortY+viewPortHeight);
			apath.lineTo(viewPortX,viewPortY+viewPortHeight);
			apath.close();

			paint.setColor(MANAGER.getColor(viewPortColor));
			paint.setStyle(Style.FILL);
			canvas.drawPath(apath,paint);
		}
		if (drawBorder == true) {
			XPath apath = new XPath();
			apath.moveTo(viewPortX, viewPortY);
			apath.lineTo(viewPortX+viewPortWidth, viewPortY);
			apath.lineTo(viewPortX+viewPortWidth,viewPortY+viewPortHeight);
			apath.lineTo(viewPortX,viewPortY+viewPortHeight);
			apath.close();

			Paint bpaint = new Paint();
			bpaint.setAntiAlias(true);
			bpaint.setColor(MANAGER.getColor(borderColor));
			bpaint.setStrokeWidth(2);
			bpaint.setStyle(Style.STROKE);

			canvas.drawPath(apath,bpaint);
		}
		// The axes are the data lines y = 0 and x = 0, drawn across the whole view space. They
		// fall outside the view port when zero lies outside the view space.
		if (drawAxis ==true) {
			Paint apaint = new Paint();
			apaint.setAntiAlias(true);
			apaint.setStrokeWidth(2);
			XPath bPath = new XPath();
			apaint.setStyle(Style.STROKE);
			apaint.setColor(MANAGER.getColor(axColor));
			CGPoint a = calcPoint(viewSpaceX,(float)0.0);
			CGPoint b = calcPoint(viewSpaceX+viewSpaceWidth,(float)0.0);
			bPath.moveTo(a);
			bPath.lineTo(b);
			canvas.drawPath(bPath, apaint);
			XPath aPath = new XPath();
			a = calcPoint((float)(0.0), viewSpaceY);
			b = calcPoint((float)(0.0), viewSpaceY+viewSpaceHeight);
			aPath.moveTo(a);
			aPath.lineTo(b);

			canvas.drawPath(aPath,apaint);
		}

		// Labels read gridLabelColor again, this time as a float array, apart from the string read
		// during setup. Without it, the fixed four-value default here is used.
		float[] intervals = new float[]{4, 2};
		float[] gridLabelColor = MANAGER.getFloatArray(chart,"gridLabelColor");
		if (gridLabelColor== null) gridLabelColor = new float[]{(float)0.6,(float)0.6,(float)0.6,(float)1.0};

		// Horizontal grid lines are drawn in two passes. The first goes up from one gap above zero
		// to the top of the view space; the second goes down from zero while above its bottom.
		if (horizontalGridGap > 0) {
			float posY;
			for (posY = horizontalGridGap;posY < viewSpaceY + viewSpaceHeight;
			posY+=horizontalGridGap ) {
				// Numeric labels are skipped when custom vertical labels exist, because those are
				// drawn later at their own positions.
				if (customVerticalLabels == null) {
					CGPoint base = calcPoint(viewSpaceX,posY);
					Rect rect = new Rect();
					String verticalLabel = String.format(verticalLabelFormat,posY);
					Paint labelPaint = new Paint();
					labelPaint.setAntiAlias(true);
					labelPaint.setTextSize(verticalLabelFontSize); 
					labelPaint.getTextBounds(verticalLabel, 0, verticalLabel.length(), rect);
					CGSize labelSize = new CGSize(sx(rect.left + rect.width()),sy(rect.height()));

					paint.setColor(MANAGER.getColor(gridLabelColor));
					// The text ends 2 units left of where the grid line starts, and its baseline
					// lies 5 units below the line. It is then shifted by translateVerticalLabel;
					// drawLabel uses only the rectangle's origin.
					CGRect labelRectangle = new CGRect(MANAGER.toScreenX(base.x) - labelSize.width -2	+MANAGER.toScreenX(translateVerticalLabel.x) , MANAGER.toScreenY(base.y+5 + translateVerticalLabel.y) ,
							labelSize.width,labelSize.height);
						drawLabel(canvas,labelRectangle,verticalLabel, MANAGER.toScreenX(verticalLabelFontSize),gridLabelColor,translateVerticalLabelAngle);
				}


				XPath aPath = new XPath();
				// The dash pattern, 3 on and 2 off, stays set on the shared paint for all later
				// grid lines.
				paint.setPathEffect(new DashPathEffect(new float[]{3,2},1)); 
				aPath.moveTo(calcPoint(viewSpaceX, posY));
				aPath.lineTo(calcPoint(viewSpaceX+viewSpaceWidth,posY));
				paint.setStyle(Style.STROKE);
				canvas.drawPath(aPath,paint);

			}

			// This pass starts at zero, so the zero line and its label come only from here. The
			// pass runs only when viewSpaceY is below zero.
			for (posY = (float)0.0;posY > viewSpaceY;posY-=horizontalGridGap) {
				if (customVerticalLabels == null) {
					CGPoint base = calcPoint(viewSpaceX,posY);
					Rect hrect=new Rect();
					String sVerticalLabel = String.format(verticalLabelFormat,posY);
					paint.setTextSize(verticalLabelFontSize); 

					paint.getTextBounds(sVerticalLabel, 0, sVerticalLabel.length(), hrect);

					CGSize labelSize = new CGSize(sx(hrect.left + hrect.width()),sy(hrect.height()));

					paint.setColor(MANAGER.getColor(gridLabelColor));

					CGRect labelRectangle = new CGRect(MANAGER.toScreenX(base.x) - labelSize.width - sx(3) +MANAGER.toScreenX(translateVerticalLabel.x)  , MANAGER.toScreenY(base.y) + sy(5) + MANAGER.toScreenY(translateVerticalLabel.y),
							labelSize.width,labelSize.height);
						drawLabel(canvas,labelRectangle,sVerticalLabel, MANAGER.toScreenX(verticalLabelFontSize),gridLabelColor,translateVerticalLabelAngle);
				}
				// With axes on, the zero line is left to the solid axis drawn earlier.
				if (drawAxis == false || posY != (float)0.0) {
					XPath hPath = new XPath();
					paint.setPathEffect(new DashPathEffect(new float[]{3,2},1)); 
					hPath.moveTo(calcPoint(viewSpaceX,posY));
					hPath.lineTo(calcPoint(viewSpaceX+viewSpaceWidth,posY));
					canvas.drawPath(hPath, paint);
				}
			}
		}
		// Vertical lines also go in two passes: up from zero inclusive, and down from zero while
		// right of viewSpaceX.
		if (verticalGridGap > 0) {
			float posX;
			paint.setStyle(Style.STROKE);
			for (posX = (float)0.0;posX < viewSpaceX+viewSpaceWidth;posX+=verticalGridGap) {
				if (customHorizontalLabels == null) {
					String sHorizontalLabel = String.format(horizontalLabelFormat,posX);
					Rect hrect=new Rect();

					paint.setTextSize(horizontalLabelFontSize); 
					paint.getTextBounds(sHorizontalLabel, 0, sHorizontalLabel.length(), hrect);
					CGSize labelSize = new CGSize(sx(hrect.left + hrect.width()),sy(hrect.height()));

					CGPoint base =  calcPoint(posX,viewSpaceY);
					paint.setColor(MANAGER.getColor(gridLabelColor));

					// At the default angle 90, sin is 1 and cos about 0. The origin moves right by
					// half the label height and down by the label width. drawLabel then turns the
					// text by -90 degrees around that origin, so it reads upward and ends just
					// below the axis.
					CGRect labelRectangle = new CGRect(MANAGER.toScreenX(base.x) + labelSize.height*(float)Math.sin(degreesToRadians(horizontalLabelAngle))/2, 
							MANAGER.toScreenY(base.y + 3) + MANAGER.toScreenX(horizontalLabelFontSize)*(float)Math.cos(degreesToRadians(horizontalLabelAngle)
							) + labelSize.width*(float)Math.sin(degreesToRadians(horizontalLabelAngle)),
							labelSize.width,labelSize.height);

						drawLabel(canvas,labelRectangle,sHorizontalLabel, MANAGER.toScreenX(horizontalLabelFontSize),gridLabelColor,horizontalLabelAngle);
				}
				XPath aPath = new XPath();
				paint.setPathEffect(new DashPathEffect(new float[]{3,2},1)); 
				aPath.moveTo(calcPoint(posX,viewSpaceY));	
				aPath.lineTo(calcPoint(posX,viewSpaceY+viewSpaceHeight));
				canvas.drawPath(aPath, paint);
			}
			// In the downward pass the line at zero is skipped when axes are drawn, and the grid
			// label color is set on the paint before each line.
			for (posX = (float)0.0;posX > viewSpaceX ;posX-=verticalGridGap) {
				Rect hrect = new Rect();
				if (customHorizontalLabels == null ) {
					String sHorizontalLabel = String.format(horizontalLabelFormat,posX);
					paint.setTextSize(horizontalLabelFontSize);
					paint.getTextBounds(sHorizontalLabel, 0, sHorizontalLabel.length(), hrect);

					CGSize labelSize = new CGSize(sx(hrect.left + hrect.width()),sx(hrect.height()));
					paint.setColor(MANAGER.getColor(gridLabelColor));

					CGPoint base = calcPoint(posX,viewSpaceY);

					CGRect labelRectangle = new CGRect(MANAGER.toScreenX(base.x) + labelSize.height*(float)Math.sin(degreesToRadians(horizontalLabelAngle))/2,
							MANAGER.toScreenY((base.y+3))+MANAGER.toScreenX(horizontalLabelFontSize)*(float)Math.cos(degreesToRadians(horizontalLabelAngle)) + labelSize.width*(float)Math.sin(degreesToRadians(horizontalLabelAngle)),
							labelSize.width,labelSize.height);

						drawLabel(canvas,labelRectangle,sHorizontalLabel, MANAGER.toScreenX(horizontalLabelFontSize),gridLabelColor,horizontalLabelAngle);
				}

				if (drawAxis == false || posX != (float)0.0) {
					XPath aPath = new XPath();
					CGSize labelSize = new CGSize(hrect.width(),hrect.height());
					paint.setColor(MANAGER.getColor(gridLabelColor));
					aPath.moveTo(calcPoint(posX,viewSpaceY));
					aPath.lineTo(calcPoint(posX,viewSpaceY+viewSpaceHeight));
					canvas.drawPath(aPath, paint);
				}
			}
		}

		// Each custom label is a "value,text" string; "2.5,High" puts High beside data height 2.5.
		// Entries with fewer than two fields are skipped, and text after a second comma is
		// dropped.
		if (customVerticalLabels != null) {
			for (int II =0;II < customVerticalLabels.length;II++) {
				String labels[] = ((String)customVerticalLabels[II]).split(",");
				if (labels.length < 2) continue;
				float posY = MANAGER.parseFloat(labels[0]);
				CGPoint base = calcPoint(viewSpaceX,posY);
				String sVerticalLabel = labels[1];
				Rect hrect = new Rect();

				paint.setTextSize(verticalLabelFontSize); 
				paint.getTextBounds(sVerticalLabel, 0, sVerticalLabel.length(), hrect);

				CGSize labelSize = new CGSize(sx(hrect.left + hrect.width()),sy(hrect.height()));

				paint.setColor(MANAGER.getColor(gridLabelColor));
				CGRect labelRectangle = new CGRect(MANAGER.toScreenX(base.x) - labelSize.width - sx(3) +MANAGER.toScreenX(translateVerticalLabel.x), MANAGER.toScreenY(base.y) + 5 + MANAGER.toScreenY(translateVerticalLabel.y),
						labelSize.width,labelSize.height);
					drawLabel(canvas,labelRectangle,sVerticalLabel, MANAGER.toScreenX(verticalLabelFontSize),gridLabelColor,translateVerticalLabelAngle);
			}
		}

		// Uses the same "value,text" form, with the value giving an x position. The label is
		// placed and rotated like the numeric horizontal labels.
		if (customHorizontalLabels != null) {
			for (int II = 0;II< customHorizontalLabels.length;II++) {
				String labels[]  = ((String)customHorizontalLabels[II]).split(",");
				if (labels.length < 2) continue;
				float posX = MANAGER.parseFloat(labels[0]);
				String sHorizontalLabel = labels[1];
				Rect hrect = new Rect();

				paint.setTextSize(horizontalLabelFontSize); 
				paint.getTextBounds(sHorizontalLabel, 0, sHorizontalLabel.length(), hrect);
				CGSize labelSize = new CGSize(sx(hrect.left + hrect.width()),sy(hrect.height()));
				CGPoint base =  calcPoint(posX,viewSpaceY);
				paint.setColor(MANAGER.getColor(gridLabelColor));

				CGRect labelRectangle = new CGRect(MANAGER.toScreenX(base.x) + labelSize.height*(float)Math.sin(degreesToRadians(horizontalLabelAngle))/2, 
						MANAGER.toScreenY(base.y + 3) + MANAGER.toScreenX(horizontalLabelFontSize)*(float)Math.cos(degreesToRadians(horizontalLabelAngle)) + 
						labelSize.width*(float)Math.sin(degreesToRadians(horizontalLabelAngle)),
						labelSize.width,labelSize.height);

					drawLabel(canvas,labelRectangle,sHorizontalLabel, MANAGER.toScreenX(horizontalLabelFontSize),gridLabelColor,horizontalLabelAngle);
			}
		}


		// Only chartType 0 draws data here. Pie, net and item-layout charts draw nothing in this
		// step.
		if (chartType == 0)  {
			if (plotData == null || MANAGER.isKindOfClass(plotData,"Ljava" ) == false) return;
			XPath aPath = new XPath();
			Paint apaint = new Paint();
			apaint.setAntiAlias(true);
			apaint.setStrokeWidth(pathThick);
			apaint.setStyle(Style.STROKE);
			apaint.setColor(MANAGER.getColor(pathColor));

			// With direction "horizontal", the first value of each point is placed vertically; see
			// calcPointWithDirection.
			String direction = MANAGER.getStr(chart,"direction");
			aPath.moveTo(calcPointWithDirection(plotData[0],direction));
			for (int i = 1; i < plotData.length; i++) {
				CGPoint apoint = calcPointWithDirection(plotData[i],direction);

				aPath.lineTo(apoint);
				// While animating, draw one more point per refresh
				if (animationCount >= 0) {
					// With 3 points and animationCount 3, the first frame stops after point 1 and
					// the count becomes 2. The next frame stops after point 1 again, the third
					// after point 2. At count 0 nothing breaks, so the full path is drawn and no
					// further frame is scheduled.
					if (i>=plotData.length-animationCount) {
						repeatRefresh(null);					
						break;
					}
				}
			}
			canvas.drawPath(aPath,apaint);
		}
	}
	/**
	 * Converts a data length to view-port units along x only: 5 with viewPortWidth 300 and
	 * viewSpaceWidth 20 gives 75. Pie radii use it, so they scale with the horizontal axis.
	 */
	public float calcLength(float xpos) {
		float lx = (xpos) *viewPortWidth/viewSpaceWidth ;
		return lx;
	}
	/**
	 * Adds a child whose "pos" is in data space: calcRect maps it into the view port, then
	 * toScreenRect converts it for setFrame. nextId advances on every call, but a component
	 * without pos is never added. Ordinary children go in at viewIndex, event children at the end.
	 */
	@Override
	public void addView(View childView,Hashtable component,boolean isEvent) {
		Integer vID = new Integer(nextId);
		String viewName = (String)component.get("name");
		if (viewName != null) viewIds.put(viewName, vID );
		nextId++;
		CGRect rect = MANAGER.getCGRect(component, "pos");
		if (rect != null) {
			MANAGER.setFrame(childView,MANAGER.toScreenRect(calcRect(rect)));

			if (isEvent == false)
				this.addView(childView,viewIndex++);
			else
				this.addView(childView);
		}

	}
	/**
	 * With a component, the child is placed from its data-space "pos" and skipped when there is
	 * none. With a null component it fills parentLayout from the origin, its size passed through
	 * toScreenX and toScreenY.
	 */
	public void addSubviewAt(View childView,Hashtable component,XAbsLayout parentLayout) {
		if (component != null) {
		CGRect pos = MANAGER.getCGRect(component, "pos");
		if (pos != null) {

			MANAGER.setFrame(childView, MANAGER.toScreenRect(calcRect(pos)));
			parentLayout.addView(childView);
		}
		} else {
			CGRect pos = MANAGER.getFrame(parentLayout);
			pos.origin.x=0;
			pos.origin.y=0;
			pos.size.width = MANAGER.toScreenX(pos.size.width);
			pos.size.height = MANAGER.toScreenY(pos.size.height);
			MANAGER.setFrame(childView, pos);
			parentLayout.addView(childView);
		}
	}
	/**
	 * Accepts an "x,y" string, a table with a "point" string, or a CGPoint. Anything else, or a
	 * table without a point, gives (0,0) in view-port coordinates, not the data origin.
	 */
	public CGPoint calcPoint(Object o) {
		String point = null;
		CGPoint base = null;
		if (MANAGER.isKindOfClass(o,"String")) {
			point = (String) o;
		} else if (MANAGER.isKindOfClass(o, "Hashtable")) {
			Hashtable h = (Hashtable) o;
			point = (String) h.get("point");
		} else if (MANAGER.isKindOfClass(o, "CGPoint")) {
			CGPoint p = (CGPoint) o;
			return calcPoint(p.x,p.y);
		}
		if (point != null) {
			// Needs at least two comma fields; any later fields are ignored.
			String[] subitem = point.split(",");
			float px = MANAGER.parseFloat(subitem[0]);
			float py = MANAGER.parseFloat(subitem[1]);
			float ry = viewPortHeight  - (py - viewSpaceY)* viewPortHeight/viewSpaceHeight + viewPortY;
			float rx = (px - viewSpaceX)* viewPortWidth/viewSpaceWidth + viewPortX;
			base = new CGPoint(rx,ry);
		} else base = new CGPoint(0,0);
		return base;
	}
	// In horizontal direction the first value of a point is the vertical position
	public CGPoint calcPointWithDirection(Object o,String direction) {
		CGPoint base = null;
		// Any other direction, null included, uses plain calcPoint.
		if (direction != null && direction.equals("horizontal")) {
			String point = null;
			if (MANAGER.isKindOfClass(o, "String")) point = (String) o;
			else if (MANAGER.isKindOfClass(o, "Hashtable")) {
				Hashtable obj = (Hashtable) o;
				point = (String) obj.get("point");
			}
			if (point != null) {
				String[] subitem = point.split(",");
				float px = MANAGER.parseFloat(subitem[0]);
				float py = MANAGER.parseFloat(subitem[1]);
				// The fields are swapped: "2,7" uses 2 as data y and 7 as data x. Unlike
				// calcPoint, this branch turns a CGPoint argument into (0,0).
				float ry = viewPortHeight - (px - viewSpaceY)* viewPortHeight/viewSpaceHeight + viewPortY;
				float rx = (py - viewSpaceX)* viewPortWidth/viewSpaceWidth + viewPortX;
				base = new CGPoint(rx,ry);
			} else base = new CGPoint(0,0);

		} else {
			base = calcPoint(o);
		}
		return base;
	}

	/**
	 * For the horizontal direction, the data width is scaled along the vertical axis and the data
	 * height along the horizontal axis, while the origin is mapped unswapped. Other directions use
	 * calcRect.
	 */
	public  CGRect calcRectWithDirection(CGRect pos,String direction) {
		CGRect nRect = null;
		if (direction.equals("horizontal")) {
			float posX = pos.origin.x;
			float posY = pos.origin.y;
			CGPoint point = calcPoint(posX,posY);
			float pw = pos.size.height * this.viewPortWidth/this.viewSpaceWidth;
			float ph = pos.size.width * this.viewPortHeight/this.viewSpaceHeight;
			if (ph < 0) ph = -ph;
			else point.y -= ph;
			if (pw < 0) { pw = -pw; point.x -= pw; }
			nRect = new CGRect(point.x,point.y,pw,ph);
			return nRect;
		}
		return calcRect(pos);
	}

	/**
	 * Array form of calcRect, in the order x, y, width, height; null is returned as null.
	 */
	public  float[] calcRect(float pos[]) {
		if (pos == null) return null;
		return calcRect(new CGRect(pos)).toArray();
	}
	/**
	 * Maps a data rectangle whose origin is its lower-left corner. With the mapping shown in
	 * calcPoint, pos 0,0,5,2 gives point (150,100), pw 75 and ph 40. Because ph is positive the
	 * top moves up to 60, so the result is 150,60,75,40.
	 */
	public  CGRect calcRect(CGRect pos) {
		if (pos == null) return null;
		CGRect nRect = null;
		float posX = pos.origin.x;
		float posY = pos.origin.y;
		CGPoint point = calcPoint(posX,posY);
		float pw = pos.size.width * this.viewPortWidth/this.viewSpaceWidth;
		float ph = pos.size.height * this.viewPortHeight/this.viewSpaceHeight;
		// A negative data height means the rectangle hangs below its origin, so its top stays at
		// the mapped point. A negative width likewise moves the left edge left by the width.
		if (ph < 0) ph = -ph;
		else point.y -= ph;
		if (pw < 0) { pw = -pw; point.x -= pw; }
		nRect = new CGRect(point.x,point.y,pw,ph);
		return nRect;
	}

	/**
	 * Returns the data height that is drawn as tall as posX is wide. With viewPort 300x200 and
	 * viewSpace 20x10, 2 becomes 30 view-port units, and 30 units of height is 1.5 in data.
	 */
	public float sameHeight(float posX) {

		float pw = posX * this.viewPortWidth/this.viewSpaceWidth;
		float ph = pw * this.viewSpaceHeight / this.viewPortHeight;
		return ph;
	}
	/**
	 * Returns (x*sin - y*cos, x*cos + y*sin). At angle 0 that is (-y, x), a quarter turn of the
	 * input point.
	 */
	public CGPoint calcRotate(CGPoint base,float targetAngle) {
		float sin = (float)Math.sin(degreesToRadians(targetAngle));
		float cos = (float)Math.cos(degreesToRadians(targetAngle));
		float d1 = base.x *sin - base.y * cos;//基点回転
		float d2 = base.x *cos + base.y* sin;
		return new CGPoint(d1,d2);
	}
	/**
	 * Places radius r at angle a as (r*sin a, r*cos a) in data space. 0 degrees points to +y,
	 * which is up on screen, and 90 to +x, so angles grow clockwise; r 4 at 90 gives about (4, 0).
	 */
	public CGPoint rotateRealPoint(float radius,float targetAngle) {
		CGPoint base = new CGPoint();
		base.x = radius;
		base.y = 0;
		float sin = (float)Math.sin(degreesToRadians(targetAngle));
		float cos = (float)Math.cos(degreesToRadians(targetAngle));
		float d1 = base.x *sin - base.y * cos;//基点回転
		float d2 = base.x *cos + base.y* sin;
		CGPoint target = new CGPoint(d1,d2);
		return target;	
	}
	/**
	 * Same as rotateRealPoint, then mapped through calcCGPoint into view-port coordinates.
	 */
	public  CGPoint rotatePoint(float radius,float targetAngle) {
		CGPoint base = new CGPoint();
		base.x = radius;
		base.y = 0;
		float sin = (float)Math.sin(degreesToRadians(targetAngle));
		float cos = (float)Math.cos(degreesToRadians(targetAngle));
		float d1 = base.x *sin - base.y * cos;//基点回転
		float d2 = base.x *cos + base.y* sin;
		CGPoint target = new CGPoint(d1,d2);
		return this.calcCGPoint(target);
	}
	/**
	 * Offsets the rotated point by center; the result stays in data space.
	 */
	public CGPoint rotateRealPoint(float radius,float targetAngle,CGPoint center) {
		CGPoint base = new CGPoint();
		base.x = radius;
		base.y = 0;
		float sin = (float)Math.sin(degreesToRadians(targetAngle));
		float cos = (float)Math.cos(degreesToRadians(targetAngle));
		float d1 = base.x *sin - base.y * cos;//基点回転
		float d2 = base.x *cos + base.y* sin;
		CGPoint abase = new CGPoint(center.x+d1,center.y+d2);
		return abase;
	}
	/**
	 * Bounding box of a size turned with calcRotate around its corner at the origin, and the box
	 * always includes the origin. At angle 0, a 10x4 size maps its corners to (0,0), (-4,0),
	 * (-4,10) and (0,10), giving -4,0,4,10, so width and height swap.
	 */
	public  CGRect calcBound(CGSize pos,float angle) {
		CGPoint baseA = new CGPoint((float)0,(float)0);
		CGPoint baseB = new CGPoint((float)0,pos.height);
		CGPoint baseC = new CGPoint(pos.width,pos.height);
		CGPoint baseD = new CGPoint(pos.width,(float)0);
		CGPoint targetA = baseA;
		CGPoint targetB = calcRotate(baseB,angle);
		CGPoint targetC = calcRotate(baseC,angle);
		CGPoint targetD = calcRotate(baseD,angle);
		float maxX = 0;
		if (targetA.x > 0)
			maxX = targetA.x;
		if (targetB.x > maxX)
			maxX = targetB.x;
		if (targetD.x > maxX)
			maxX = targetD.x;
		if (targetC.x > maxX)
			maxX = targetC.x; 


		float minX = 0;
		if (targetA.x < 0)
			minX = targetA.x;
		if (targetB.x < minX)
			minX = targetB.x;
		if (targetD.x < minX)
			minX = targetD.x;
		if (targetC.x < minX)
			minX = targetC.x; 

		float maxY = 0;
		if (targetA.y > 0)
			maxY = targetA.y;
		if (targetB.y > maxY)
			maxY = targetB.y;
		if (targetD.y > maxY)
			maxY = targetD.y;
		if (targetC.y > maxY)
			maxY = targetC.y; 


		float minY = 0;
		if (targetA.y < 0)
			minY = targetA.y;
		if (targetB.y < minY)
			minY = targetB.y;
		if (targetD.y < minY)
			minY = targetD.y;
		if (targetC.y < minY)
			minY = targetC.y; 

		return new CGRect(minX,minY,maxX-minX,maxY-minY);
	}
	/**
	 * Offsets the rotated point by a data-space center, then maps the sum to view-port
	 * coordinates, so center must be in data units.
	 */
	public CGPoint rotatePoint(float radius,float targetAngle,CGPoint center) {
		CGPoint base = new CGPoint();
		base.x = radius;
		base.y = 0;
		float sin = (float)Math.sin(degreesToRadians(targetAngle));
		float cos = (float)Math.cos(degreesToRadians(targetAngle));
		float d1 = base.x *sin - base.y * cos;//基点回転
		float d2 = base.x *cos + base.y* sin;
		CGPoint abase = new CGPoint(center.x+d1,center.y+d2);
		return this.calcCGPoint(abase);
	}

	/**
	 * Draws label with its baseline starting at the rectangle's origin; the rectangle's size is
	 * not used. A nonzero angle turns the canvas by -angle around that origin and turns it back
	 * afterwards, so later drawing is unrotated.
	 */
	private static void drawLabel(Canvas canvas,CGRect rectangle,
			String label,float fontSize, float color[],float angle) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setColor(MANAGER.getColor(color));
		paint.setTextSize(fontSize);
		Rect rect = new Rect();
		if (angle != 0) {
			canvas.rotate(-angle,rectangle.origin.x,rectangle.origin.y);
		}
		canvas.drawText(label, rectangle.origin.x,rectangle.origin.y, paint);
		if (angle != 0) {
			canvas.rotate(angle,rectangle.origin.x,rectangle.origin.y);
		}
	}
	// Builds the shape commands for the border, axes and circle grid of a net chart
	public Object[] drawGrid(Hashtable gridInfo) {

		// Commands are collected as a flat list, each command name followed by its string
		// argument, such as "moveTo" then "x,y". drawNetItemLayout passes the resulting array to
		// XShape.setPath.
		Vector destCommands = new Vector();

		String borderColor = MANAGER.getStr(chart,"borderColor","0,0,0,1");
		String lineWidth = MANAGER.getStr(chart,"borderThick", "1");
		String gridLineWidth = MANAGER.getStr(chart,"gridPathThick","0.5");
		String axLineWidth = MANAGER.getStr(chart,"axThick","1");
		// The border uses view-port coordinates directly, without calcPoint.
		destCommands.add("pathColor");
		destCommands.add(borderColor);
		destCommands.add("pathThick");
		destCommands.add(lineWidth);
		destCommands.add("moveTo");
		CGPoint apoint =  new CGPoint(viewPortX,viewPortY);
		destCommands.add(apoint.toString());
		destCommands.add("lineTo");
		apoint =  new CGPoint(viewPortX+viewPortWidth,viewPortY);
		destCommands.add(apoint.toString());
		destCommands.add("addLine");
		apoint = new CGPoint(viewPortX+viewPortWidth,viewPortY+viewPortHeight);
		destCommands.add(apoint.toString());
		destCommands.add("addLine");
		apoint = new CGPoint(viewPortX,viewPortY+viewPortHeight);
		destCommands.add(apoint.toString());
		destCommands.add("closePath");
		destCommands.add("strokePath");
		// the spokes and rings start a new path, so that their strokes don't draw over the border
		destCommands.add("beginPath");
		// Spoke length in data units: the larger of |viewSpaceX| and half the width, capped by 0.9
		// times the larger of |viewSpaceY| and half the height. viewSpace -10,-10,20,20 gives
		// min(10, 9) = 9.
		float maxPoint = Math.min(Math.max(Math.abs(viewSpaceX), viewSpaceWidth/2),(float)(Math.max(Math.abs(viewSpaceY),viewSpaceHeight/2)*0.9));
		// One spoke per plot point. plotData must hold at least one entry, because the angle step
		// divides by its length.
		int N = plotData.length;
		// 360/N is divided as integers before the cast, so the step is in whole degrees: 6 points
		// give 60.
		float angle = (float) (360/N) ;
		float grid = MANAGER.getReal(chart,"circleGridGap", 0);

		// drawCircleGrid "YES", or no value, draws rings; "NO" draws ticks on the spokes instead.
		// Any other value draws neither.
		String showCircleGrid = MANAGER.getStr(chart,"drawCircleGrid", "YES");

		// Each spoke runs from its outer end to the mapped origin and sets its own thickness and
		// axis color before its strokePath.
		for (int i = N -1 ;i >=0;i--) {
			CGPoint apoint1 = rotateRealPoint(maxPoint,i*angle);
			CGPoint apoint2 = rotateRealPoint(0,i*angle);
			CGPoint cpoint1 = calcCGPoint(apoint1);
			CGPoint cpoint2 = calcCGPoint(apoint2);
			destCommands.add("moveTo");
			// Locale.US keeps a period as the decimal mark, so in every device locale the comma
			// stays the only separator between the numbers.
			destCommands.add(String.format(Locale.US,"%f,%f",cpoint1.x,cpoint1.y));
			destCommands.add("lineTo");
			destCommands.add(String.format(Locale.US,"%f,%f",cpoint2.x,cpoint2.y));
			destCommands.add("pathThick");
			destCommands.add(axLineWidth);
			destCommands.add("pathColor");
			String axColor = MANAGER.getStr(chart,"axColor","0,0,0,1");
			destCommands.add(axColor);
			destCommands.add("strokePath");


			if (grid > 0) {
				for (int j = 1;j <=  Math.floor(maxPoint/grid);j++) {
					// Without circles, mark each grid step with a short tick across the axis
					if (showCircleGrid != null && showCircleGrid.equals("NO")) {
						// For each grid step j, a short tick crosses the spoke at radius j*grid
						// and reaches maxPoint*0.025 to each side at right angles to it.
						// rotatePoint maps the tick's ends to view-port coordinates.
						CGPoint agrid = rotateRealPoint(j*grid,i*angle);
						double getRatio = 0.025;
						CGPoint cgrid1 = rotatePoint((float)(maxPoint*getRatio),(i*angle)+90,new CGPoint(agrid.x,agrid.y));
						CGPoint cgrid2 = rotatePoint((float)(maxPoint*getRatio),(i*angle)+270,new CGPoint(agrid.x,agrid.y));
						destCommands.add("moveTo");
						destCommands.add(String.format(Locale.US,"%f,%f",cgrid1.x,cgrid1.y));
						destCommands.add("lineTo");
						destCommands.add(String.format(Locale.US,"%f,%f",cgrid2.x,cgrid2.y));
					}
				}
			}
		}		
		// Rings are ellipses around the data origin with radius j*grid, for j up to
		// floor(maxPoint/grid): grid 3 and maxPoint 9 give radii 3, 6 and 9. calcRect turns each
		// square into view-port units, so unequal axis scales give ellipses.
		if (grid > 0 && (showCircleGrid == null || showCircleGrid.equals("YES")  )) {
			for (int j = 1; j<= Math.floor(maxPoint/grid);j++) {
				CGRect rect=calcRect(new CGRect(0 -j*grid,0-j*grid,2*j*grid,2*j*grid));
				destCommands.add("addEllipse");
				destCommands.add(String.format(Locale.US,"%f,%f,%f,%f",rect.origin.x,rect.origin.y,rect.size.width,rect.size.height));
			}
		}

		// The closing strokePath uses gridPathThick and the axis color.
		destCommands.add("pathThick");
		destCommands.add(gridLineWidth);
		destCommands.add("pathColor");
		String axColor = MANAGER.getStr(chart,"axColor","0,0,0,1");
		destCommands.add(axColor);
		destCommands.add("strokePath");
		return destCommands.toArray();

	}

	public void removeAllLayer() {
	}
	/**
	 * Detaches each registered View from its parent, then empties the registry, which also drops
	 * the XPath entries. The parent is cast to XAbsLayout, so registered views must sit in one.
	 */
	public void removeAllObjects() {
		if (this.viewRegistry != null) {
			Enumeration enu = this.viewRegistry.keys();
			while(enu.hasMoreElements()) {
				String key = (String)enu.nextElement();
				Object aobj = viewRegistry.get(key);
				if (MANAGER.isKindOfClass(aobj, "View")) {
					XAbsLayout parent = (XAbsLayout) ((View) aobj).getParent();
					parent.removeView((View) aobj);
				}
			}
			viewRegistry.clear();
		}
	}

	/**
	 * Moves or restyles a child by an animation table whose positions are in data space. The start
	 * frame comes from the child's current layout params unless "startPos" is given. Movement
	 * needs "endPos"; "changeDepth", "insertAbove", "insertBelow" and "hidden" change stacking and
	 * visibility first.
	 */
	@Override
	public void animateView(View cell,Hashtable componentRegistry,Hashtable animation,PROTO p,AnimationListener listener) {
		// Current margins and size, converted back with fromScreenX and fromScreenY. If the params
		// are missing, the start stays all zero.
		float startPos[]=new float[4];
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) cell.getLayoutParams();
		if (param != null) {
			startPos[0]=MANAGER.fromScreenX(param.leftMargin);
			startPos[1]=MANAGER.fromScreenY(param.topMargin);
			startPos[2]=MANAGER.fromScreenX(param.width);
			startPos[3]=MANAGER.fromScreenY(param.height);
		}

		if (animation != null) {
			Double duration = MANAGER.getDouble(animation,"duration");
			Double delay = MANAGER.getDouble(animation,"delay");

			// Times are in seconds: a missing duration becomes 0.01 and a missing delay 0.
			if (duration == null) duration = 0.01;
			if (delay == null) delay = 0.0;
			// Both positions are data rectangles mapped by calcRect; a missing one stays null.
			float endPos[] = calcRect(MANAGER.getFloatArray(animation,"endPos"));
			float startRect[] = calcRect(MANAGER.getFloatArray(animation,"startPos"));
			if (startRect != null) startPos = startRect;

			// sendToBack re-adds the child at index 0 with its old params, which puts it first in
			// drawing order, beneath its siblings.
			String changeDepthStr = (String)animation.get("changeDepth");
			if (changeDepthStr != null) {
				if (changeDepthStr.equals("bringToFront")) this.bringChildToFront(cell);
				else if (changeDepthStr.equals("sendToBack")) { this.removeView(cell); this.addView(cell,0,param);} 
			}

			String insertAbove = (String) animation.get("insertAbove");
			String insertBelow = (String) animation.get("insertBelow");

			// The reference is looked up in componentRegistry and may be a View or a PROTO holding
			// one. The child is re-added at the reference's index plus one, taken before the child
			// is removed.
			if (insertAbove != null) {
				Object referenceObject = componentRegistry.get(insertAbove);
				if (MANAGER.isKindOfClass(referenceObject, "View")) {
					View referenceView = (View)referenceObject;
					int index = this.indexOfChild(referenceView);
					RelativeLayout.LayoutParams templayoutParams = (RelativeLayout.LayoutParams) cell.getLayoutParams();
					this.removeView(cell);
					this.addView(cell,index+1,templayoutParams);
				} else if (MANAGER.isKindOfClass(referenceObject, "PROTO")) {
					PROTO theProto = (PROTO) referenceObject;
					View referenceView = (View) theProto.view;
					int index = this.indexOfChild(referenceView);
					RelativeLayout.LayoutParams templayoutParams = (RelativeLayout.LayoutParams) cell.getLayoutParams();
					this.removeView(cell);
					this.addView(cell,index+1,templayoutParams);
				}
			} 
			if (insertBelow != null) {
				Object referenceObject = componentRegistry.get(insertBelow);
				if (MANAGER.isKindOfClass(referenceObject, "View")) {
					View referenceView = (View)referenceObject;
					int index = this.indexOfChild(referenceView);
					// An index of 0 or -1 is raised to 1 so that index-1 is never negative. A
					// reference that is first, or not a child at all, puts the child at index 0.
					if (index <= 0 ) index = 1;
					RelativeLayout.LayoutParams templayoutParams = (RelativeLayout.LayoutParams) cell.getLayoutParams();
					this.removeView(cell);
					this.addView(cell,index-1,templayoutParams);
				} else if (MANAGER.isKindOfClass(referenceObject, "PROTO")) {
					PROTO theProto = (PROTO) referenceObject;
					View referenceView = (View) theProto.view;
					int index = this.indexOfChild(referenceView);
					if (index <= 0 ) index = 1;
					RelativeLayout.LayoutParams templayoutParams = (RelativeLayout.LayoutParams) cell.getLayoutParams();
					this.removeView(cell);
					this.addView(cell,index-1,templayoutParams);
				}
			} 
			// YES hides the child but keeps its space, NO shows it, and REMOVE detaches it; other
			// values change nothing.
			String visibleStr = (String)MANAGER.getProp(animation,"hidden");
			if (visibleStr != null && visibleStr.equals("YES"))
				cell.setVisibility(View.INVISIBLE);
			else if (visibleStr != null && visibleStr.equals("NO"))
				cell.setVisibility(View.VISIBLE);
			else if (visibleStr != null && visibleStr.equals("REMOVE"))	{
				this.removeView(cell);	
			}

			if (endPos != null) {

				if (duration != null) {
					Hashtable eAction = (Hashtable) animation.get("onAnimationEnd");
					AnimationListener mlistener = null;
					// A listener is built only when there is an end action or an outer listener.
					// It runs the action first, then forwards the event, and any exception from
					// either is ignored.
					if (eAction != null || listener != null)
						mlistener = new AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							try {
								if (eAction != null) {
									p.doAction(context,eAction);
								}
								if (listener != null) listener.onAnimationEnd(animation);
							} catch (Exception e) {
							}

						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					};

					// Seconds become milliseconds, so a duration of 0.5 is passed as 500.
					startAnimationPlus(animation,cell,
							duration.floatValue()*1000,
							startPos,
							endPos,
							delay.floatValue()*1000,p,mlistener);
				} else {
					moveView(cell,endPos);
				}

			}
		}
	}

	/**
	 * Re-runs a layout for plot item keyValue on views that DisplayObject made earlier. Labels get
	 * new text, registered views get their new effect, and path entries grow point by point.
	 * Entries whose layer_i is missing are skipped.
	 */
	public void ReplaceObject(Object[] layout,Hashtable firstComponent,
			int keyValue,float delay) throws Exception {
		if (layout ==null) return ;
		int NN = layout.length;

		for (int i =0;i < NN;i++) {
			XAbsLayout placeView = (XAbsLayout) viewRegistry.get(String.format("layer_%d",i));
			if (placeView == null) continue;
			Object item = layout[i];

			Hashtable itemData = firstComponent;

			String direction = MANAGER.getStr(chart,"direction");
			if (MANAGER.isKindOfClass(item, "Hashtable")) {
				// The entry's variables are resolved against the plot item table firstComponent.
				itemData = (Hashtable) proto.applyAllVariables((Hashtable)item,firstComponent);
				String type = MANAGER.getStr(itemData,"type");
				// An "import" entry is replaced by a table loaded from its plist. The
				// extra.parameter values are resolved first, then applied to that table.
				if (type != null && type.equals("import")) {
					String aplist = MANAGER.getStr(itemData,"plist");
					Hashtable xextra = MANAGER.getDict(itemData,"extra");	
					Hashtable commonData = null;
					if (xextra != null) {
						commonData = MANAGER.getDict(xextra,"parameter");
					}
					Hashtable srcTable = MANAGER.loadPlist(aplist, true);
					if (commonData != null) {	
						Hashtable xparam =  (Hashtable) proto.applyAllVariables(commonData,firstComponent);
						srcTable = (Hashtable)proto.applyAllVariables(srcTable,xparam);
					}
					itemData = new Hashtable(srcTable);
					type = MANAGER.getStr(itemData,"type");
				} 
				String point = MANAGER.getStr(itemData,"bind");
				String shapeName = MANAGER.getStr(itemData,"default");
				if (point == null)
					point = MANAGER.getStr(itemData,"field");
				if (shapeName == null || (point != null && point.length()==0)) 
					shapeName = point;
				// A path or pie entry has neither "bind" nor "field".
				int atIndex = point != null ? point.indexOf("@") : -1;

				// Only item_k_i keys are looked up, so panels and pies, stored under panel_ and
				// pie_ keys, are not updated here.
				Object obj = viewRegistry.get(String.format("item_%d_%d",keyValue,i)) ;
				if (obj != null && MANAGER.isKindOfClass(obj, "View")) {
					View referenceView = (View) viewRegistry.get(String.format("item_%d_%d",keyValue,i));
					if (MANAGER.isKindOfClass(referenceView, "TextView")) this.changeLabel(itemData,(TextView)referenceView);
					// Set effect
					Hashtable effectionData = MANAGER.getDict(itemData, "showEffect");
					if (effectionData == null) effectionData = new Hashtable();
					// The stagger delay goes into the effect as the string "after".
					effectionData.put("after",""+delay);
					if (referenceView != null) {
						float duration = MANAGER.getReal(itemData, "duration",-1);
						String effection = MANAGER.getStr(itemData,"effect");
						CGPoint center = calcPoint(MANAGER.getPoint(itemData,"center"));

						// A non-negative duration on the entry is written into the effect;
						// otherwise the effect's own duration entry is left as it is.
						if (duration < 0 && effectionData != null) 
							MANAGER.getReal(effectionData, "duration", 0.3);
						else {
							effectionData.put("duration",""+duration);
						}
						// endPos in the effect is a data rectangle and is replaced by its
						// view-port form.
						if (effectionData.get("endPos") != null) {
							CGRect endPos = MANAGER.getCGRect(effectionData, "endPos");	
							if (endPos != null) {
								effectionData.put("endPos",calcRect(endPos).toString());
							}
						}
						if (center != null) {
							effectionData.put("startCenter",center.toString());
						}
						if (center != null) {
							effectionData.put("endCenter",center.toString());
						}
						// The effect's startPos is set to the view's current frame.
						effectionData.put("startPos",(MANAGER.getFrame(referenceView)).toString());
						placeView.animateView(referenceView,viewRegistry,effectionData,proto,null);

					} else if (referenceView != null) {
						float imgRect[] = MANAGER.getFloatArray(itemData,"frame");
						if (imgRect != null) {
							MANAGER.setFrame(referenceView,calcRect(new CGRect(imgRect)));
						}
					}
				} else if (type != null && type.equals("path")) {

					XPath aPath = (XPath)viewRegistry.get(String.format("item_%d",i));

					XShape sv = (XShape)viewRegistry.get(String.format("itemlayer_%d",i)); 
					// Plot item 0 starts a fresh path at its point and replaces any earlier shape.
					// Later items draw a line to their point, so keyValue must run from 0 upward.
					if (keyValue ==0 ) {
						int pathColor = MANAGER.getColor(itemData,"pathColor",MANAGER.getColor(this.pathColor));
						int fillColor = MANAGER.getColor(itemData,"fillColor",MANAGER.getColor(this.fillColor));
						int pathThick = (int) MANAGER.getReal(itemData,"pathThick",this.pathThick);

						XPath ePath = new XPath();
						CGPoint center = calcCGPoint(MANAGER.getPoint(itemData,"point"));
						ePath.moveTo(center);

						if (sv != null) placeView.removeView(sv);
						sv = new XShape(context);
						sv.path = ePath;
						sv.strokeColor = pathColor;
						sv.lineWidth = pathThick;
						sv.fillColor = -1;
						addSubviewAt(sv,null,placeView);
						viewRegistry.put(String.format("itemlayer_%d",i),sv);
						viewRegistry.put(String.format("item_%d",i),ePath);
					} else {
						String smoothLine = MANAGER.getStr(itemData, "smoothdrawing");
						aPath.lineTo(this.calcCGPoint(MANAGER.getPoint(itemData, "point")));	

						// Only the last plot item hands the path to the shape, closed if closepath
						// is YES and with the pathDuration when smoothdrawing is YES.
						if (keyValue >= plotData.length-1) {
							String closePath = MANAGER.getStr(itemData,"closepath");
							float duration = MANAGER.getReal(itemData,"pathDuration",(float)1);
							if (closePath != null && closePath.equals("YES")) sv.closePath();
							if (smoothLine != null && smoothLine.equals("YES")) sv.setDuration(duration);
							sv.setPath(aPath);
							sv.setNeedsDisplay(); 
						}
					}
				}
			}
		}
	}		

	/**
	 * Runs an action table through the PROTO; exceptions are ignored.
	 */
	public void processAction(Hashtable table) {
		try {
			proto.executeAction(context, table);
		} catch (Exception e) {
		}
	}
	/**
	 * Refreshes a TextView from the component through the PROTO and its dataTable.
	 */
	public void changeLabel(Hashtable component,TextView label) {
		proto.updateLabel(label, component,proto.dataTable);
	}
	/**
	 * Builds the views of one layout for plot item keyValue. Each entry goes on its own full-size
	 * layer, so entry i of every plot item shares layer_i. Entries may be events, imports,
	 * buttons, labels, panels, images, shapes, arcs, pie segments or path points. Each view made
	 * here then gets its show effect with the given delay.
	 */
	public void DisplayObject(Object[] layout,Hashtable firstComponent,int keyValue,float delay) throws Exception {
		CGRect rect = this.getFrame();

		rect.size.width = getWidth();
		rect.size.height = getHeight();
		if (layout == null) return;

		int NN = layout.length;

		for (int i =0;i < NN;i++) {
			Object item = layout[i];
			if (MANAGER.isKindOfClass(item, "Hashtable")) {
				// Layers are created once per layout index, then reused by later plot items and by
				// ReplaceObject.
				XAbsLayout placeView = (XAbsLayout) viewRegistry.get(String.format("layer_%d",i));
				if (placeView == null) {
					placeView = new XAbsLayout(context);
					CGRect pos = this.getFrame();
					MANAGER.setFrame(placeView,0,0,MANAGER.toScreenX(pos.size.width),MANAGER.toScreenY(pos.size.height));
					// Each layer covers the whole chart and is added as a direct child of it.
					addView(placeView);
					viewRegistry.put(String.format("layer_%d",i),placeView);
				}
				Hashtable componentData = (Hashtable)item;

				// An _angle on the plot item, as set by drawNetItemLayout, wins over one in the
				// layout entry.
				String itemAngle = MANAGER.getStr(firstComponent,"_angle");
				if (itemAngle == null) itemAngle = MANAGER.getStr(componentData,"_angle");
				if (itemAngle != null) {
					itemAngle = (String)proto.resolveValue(firstComponent,itemAngle);
				}

				String xposition = MANAGER.getStr(componentData,"position");
				if (xposition == null) xposition = MANAGER.getStr(componentData,"radius");
				if (xposition != null) {
					xposition = (String)proto.resolveValue(firstComponent,xposition);
				}

				// Items of a net chart are placed by angle and radius
				if (itemAngle != null && xposition != null) {
					String radius = (String)proto.resolveValue(firstComponent,xposition);
					float angle = MANAGER.parseFloat(itemAngle);
					// For net charts, the angle and radius give a data point through
					// rotateRealPoint. The point is stored in the plot item as _xPos and _yPos
					// before the entry's variables are resolved against it; angle 90 and radius 4
					// give about 4.000000 and 0.000000.
					CGPoint newPoint = rotateRealPoint(MANAGER.parseFloat(radius),angle);
					firstComponent.put("_xPos", String.format(Locale.US,"%f",newPoint.x));
					firstComponent.put("_yPos", String.format(Locale.US,"%f",newPoint.y));
				}

				componentData = (Hashtable) proto.applyAllVariables((Hashtable)item, firstComponent);
				String type = MANAGER.getStr(componentData, "type");

				// Event entries are sent to the PROTO and create no view; errors are logged.
				if (type != null && type.equals("event")) {
					try {
						proto.sendEvent(componentData);
					} catch (Exception e) {
						MANAGER.log("XChartBase event error:"+componentData+":"+e.toString());
					}
				} else if (type != null && type.equals("import")) {
					String aplist = MANAGER.getStr(componentData,"plist");
					Hashtable xextra = MANAGER.getDict(componentData,"extra");	
					Hashtable commonData = null;
					if (xextra != null) {
						commonData = MANAGER.getDict(xextra,"parameter");
					}
					Hashtable srcTable = MANAGER.loadPlist(aplist, true);
					if (commonData != null) {	
						Hashtable xparam =  (Hashtable) proto.applyAllVariables(commonData,firstComponent);
						srcTable = (Hashtable)proto.applyAllVariables(srcTable,xparam);
					}
					// An import replaces the entry with the loaded table, and that table's own
					// type decides which view is built.
					componentData = new Hashtable(srcTable);
					type = MANAGER.getStr(componentData,"type");
				}

				// applyAllVariables keeps a binding as written: the value shown is the one it names
				String point = (String)proto.resolveVariable(firstComponent,MANAGER.getStr(componentData,"bind"));
				String shapeName = MANAGER.getStr(componentData,"default");
				if (point == null)
					point = MANAGER.getStr(componentData,"field");
				// shapeName, the text for buttons and labels, takes the bound value when it is
				// non-empty and has no @ after its first character. An empty value or one like
				// "a@b" keeps "default"; no value at all sets it to null.
				if ((shapeName == null || point == null || point.length() != 0)
						&& (point == null || point.indexOf("@") <= 0)) 
					shapeName = point;

				CGRect pos= calcRect(MANAGER.getCGRect(componentData,"pos"));

				View ev = null;
				// Every view type here is stored as item_k_i except panels and pies. ev holds the
				// view that gets the show effect, and path entries leave it null.
				if (type.equals("button")) {
					XButton button = (XButton)proto.createButton(context,componentData);
					button.itemData=firstComponent;
					if (shapeName != null) button.setText(shapeName);
					addSubviewAt(button,componentData,placeView);
					viewRegistry.put(String.format("item_%d_%d",keyValue,i),button);
					ev = button;
				}
				else if (type.equals("label")) {
					XTextView view = (XTextView)proto.createLabel(null, context, componentData,firstComponent);
					if (shapeName != null) view.setText(shapeName);
					view.setPadding(0, 0, 0, 0);

					addSubviewAt(view,componentData,placeView);
					viewRegistry.put(String.format("item_%d_%d",keyValue,i),view);
					ev = view;
				} 
				else if (type.equals("panel")) {
					// A panel is a container filled by createIndexedComponents from its
					// "components" table, with the plot item as data. A color value of -1 leaves
					// the background unset.
					XAbsLayout containerView = new XAbsLayout(context);

					Hashtable componentTable = (Hashtable)componentData.get("components");

					int backgroundColor = MANAGER.getColor(componentData,"backgroundcolor");
					if (backgroundColor != -1) containerView.setBackgroundColor(backgroundColor);
					String bgimg = (String)MANAGER.getProp(componentData,"backgroundimage","bgimage");

					if (bgimg != null)
						containerView.setBackgroundDrawable(proto.getImage(bgimg));
					proto.createIndexedComponents(context, containerView,componentTable,null,firstComponent, null,-1, null);
					addSubviewAt(containerView,componentData,placeView);
					viewRegistry.put(String.format("panel_%d_%d",keyValue,i),containerView);

					ev = containerView;

				} else if (type.equals("image")) {
					String imgName = (String)componentData.get("image");
					// The image named by "image" is loaded through proto.getImage into a plain
					// ImageView.
					ImageView ivm = new ImageView(context);
					Drawable aimage = proto.getImage(imgName);
					ivm.setImageDrawable(aimage);
					addSubviewAt(ivm,componentData,placeView);
					viewRegistry.put(String.format("item_%d_%d",keyValue,i),ivm);
					ev = ivm;				
				} else if (type.equals("shape")) {
					// A shape is built entirely from the resolved entry.
					XShape shapeView = new XShape(context,componentData);

					addSubviewAt(shapeView,componentData,placeView);
					viewRegistry.put(String.format("item_%d_%d",keyValue,i),shapeView);
					ev = shapeView;		
				} else if (type.equals("arc")) {
					String pathThick = (String) MANAGER.getProp(componentData,"pathThick");
					String pathColor = (String) MANAGER.getProp(componentData,"pathColor");
					String fillColor = (String) MANAGER.getProp(componentData,"fillColor");
					// Missing arc style values get the fixed string defaults given here.
					if (pathThick == null) pathThick = "1";
					if (pathColor == null) pathColor = "0,0,0,1";
					if (fillColor == null) fillColor = "0,0,0,0";
					// The three arc points are mapped into view-port coordinates before the
					// commands are written.
					CGPoint startPoint = calcCGPoint(MANAGER.getPoint(componentData, "startPoint"));
					CGPoint endPoint = calcCGPoint(MANAGER.getPoint(componentData, "endPoint"));
					CGPoint topPoint = calcCGPoint(MANAGER.getPoint(componentData, "topPoint"));
					// Two quadratic curves from the start point over the top point to the end point
					Vector xcommands = new Vector();	
					xcommands.add("beginPath");
					xcommands.add("pathThick");
					xcommands.add(pathThick);
					xcommands.add("pathColor");
					xcommands.add(pathColor);
					xcommands.add("fillColor");
					xcommands.add(fillColor);
					xcommands.add("moveTo");
					xcommands.add(startPoint.x+","+startPoint.y);
					// Each curve's control point lies halfway across horizontally, at the top
					// point's height. Start (0,100), top (50,20) and end (100,100) give controls
					// (25,20) and (75,20), so both halves meet flat at the top.
					xcommands.add("quadTo");
					xcommands.add((startPoint.x+(topPoint.x-startPoint.x)/2)+","+
							topPoint.y + ","+topPoint.x+","+topPoint.y);
					xcommands.add("quadTo");
					xcommands.add((endPoint.x-(endPoint.x-topPoint.x)/2)+","+
							topPoint.y + ","+endPoint.x+","+endPoint.y);
					xcommands.add("drawPath");

					componentData.put("commands",xcommands.toArray());
					xcommands.add("beginPath");
					componentData.put("movecenter","NO");
					XShape arcView = new XShape(context,componentData);

					addSubviewAt(arcView,null,placeView);
					viewRegistry.put(String.format("item_%d_%d",keyValue,i),arcView);
					ev = arcView;

				} else if (type.equals("pie")) {
					XPath pieArc = new XPath();
					XShape pieView = new XShape(context,componentData,firstComponent,proto);

					// Radii are scaled by calcLength, along x only. Angles are shifted by -90, so
					// startAngle 0 and endAngle 90 become -90 and 0, a sweep of 90.
					float radius = this.calcLength(MANAGER.getReal(componentData,"radius",(float)100.0));
					float iradius = this.calcLength(MANAGER.getReal(componentData,"innerradius",(float)0.0));
					float startAngle = MANAGER.getReal(componentData,"startAngle",(float)0.0) - 90;
					float endAngle = MANAGER.getReal(componentData,"endAngle",(float)0.0) - 90;
					CGPoint center = calcPoint(MANAGER.getPoint(componentData,"center"));
					int pathColor = MANAGER.getColor(componentData,"pathColor",MANAGER.getColor(this.pathColor));
					int fillColor = MANAGER.getColor(componentData,"fillColor",MANAGER.getColor(this.fillColor));
					int pathThick = MANAGER.getInt(componentData,"pathThick",0);

					pieView.normalFillColor = fillColor;
					pieView.normalStrokeColor = pathColor;
					pieView.normalLineWidth = pathThick;

					RectF outerRect = new RectF(
							center.x-radius,center.y-radius,
							center.x+radius,center.y+radius);
					// innerradius falls back to 0, which makes the inner rectangle a single point
					// at the center.
					RectF innerRect = new RectF(
							center.x-iradius,center.y-iradius,
							center.x+iradius,center.y+iradius);
					// Outer arc forward, inner arc back to close the ring segment
					float iWidth = endAngle - startAngle;
					pieArc.addArc(outerRect, startAngle, iWidth);
					pieArc.arcTo(innerRect,
							endAngle,-iWidth);

					pieView.setPath(pieArc);
					pieView.closePath();
					pieView.fillColor = fillColor;
					pieView.strokeColor = pathColor;
					pieView.lineWidth = pathThick;
					pieView.setNeedsDisplay();
					addSubviewAt(pieView,null,placeView);
					viewRegistry.put(String.format("pie_%d_%d",keyValue,i),pieView);
					ev = pieView;

				} else if (type.equals("path")) {					
					XPath aPath = (XPath)viewRegistry.get(String.format("item_%d",i)) ;


					XShape sv = (XShape) viewRegistry.get(String.format("itemlayer_%d",i));
					CGPoint center = null;
					if (keyValue ==0 ) {
						int pathColor = MANAGER.getColor(componentData,"pathColor",MANAGER.getColor(this.pathColor));
						int fillColor = MANAGER.getColor(componentData,"fillColor",MANAGER.getColor(this.fillColor));
						int pathThick = (int) MANAGER.getReal(componentData,"pathThick",this.pathThick);

						XPath ePath = new XPath();
						center = calcCGPoint(MANAGER.getPoint(componentData,"point"));
						ePath.moveTo(center);

						sv = new XShape(context);
						sv.path = ePath;
						sv.strokeColor = pathColor;
						sv.lineWidth = pathThick;
						sv.fillColor = fillColor;
						CGRect frame = getFrame();
						MANAGER.setFrame(sv,0,0,MANAGER.toScreenX(frame.size.width),MANAGER.toScreenY(frame.size.height));
						addSubviewAt(sv,null,placeView);
						viewRegistry.put(String.format("itemlayer_%d",i),sv);
						viewRegistry.put(String.format("item_%d",i),ePath);
					} else {
						String smoothLine = MANAGER.getStr(componentData, "smoothdrawing");
						aPath.lineTo(this.calcCGPoint(MANAGER.getPoint(componentData, "point")));	

						// keyValue must reach plotData.length-1 for the path to be shown at all;
						// until then, points only collect in the XPath.
						if (keyValue >= plotData.length-1) {
							String closePath = MANAGER.getStr(componentData,"closepath");
							float duration = MANAGER.getReal(componentData,"pathDuration",(float)1);
							if (closePath != null && closePath.equals("YES")) sv.closePath();
							if (smoothLine != null && smoothLine.equals("YES")) sv.setDuration(duration);

							if (smoothLine != null && smoothLine.equals("YES")) 
								sv.animatePath(aPath);
							else 
								sv.setPath(aPath);
							sv.setNeedsDisplay(); 
						}
					}
				}
				// Set effect
				Hashtable effectionData = MANAGER.getDict(componentData, "showEffect");
				if (effectionData == null) effectionData = new Hashtable();
				effectionData.put("after",""+delay);
				if (ev != null) {
					// As in ReplaceObject, a non-negative duration on the entry overrides the
					// effect's own, and the start frame is the new view's frame.
					float duration = MANAGER.getReal(componentData, "duration",-1);
					String effection = MANAGER.getStr(componentData,"effect");
					CGPoint center = calcPoint(MANAGER.getPoint(componentData,"center"));

					if (duration < 0 && effectionData != null) 
						MANAGER.getReal(effectionData, "duration", 0.3);
					else {
						effectionData.put("duration",""+duration);
					}
					if (effectionData.get("endPos") != null) {
						CGRect endPos = MANAGER.getCGRect(effectionData, "endPos");	
						if (endPos != null) {
							effectionData.put("endPos",calcRect(endPos).toString());
						}
					}
					if (center != null) {
						effectionData.put("startCenter",center.toString());
					}
					if (center != null) {
						effectionData.put("endCenter",center.toString());
					}
					effectionData.put("startPos",(MANAGER.getFrame(ev)).toString());
					MANAGER.log("ANIMATE "+ev+":"+effectionData);
					// The effect is run by the layer that holds the view, a plain XAbsLayout, not
					// by this chart's own animateView.
					placeView.animateView(ev,viewRegistry,effectionData,proto,null);
				}
			}
		}
	}

	/**
	 * Replays the layout for each plotData item, staggering item i by i·itemInterval seconds, then
	 * ends the animation state.
	 */
	public void changeItemLayout(int indexValue,Hashtable firstComponent) throws Exception {
		float interval = this.itemInterval;

		// The layout comes from the command's changeLayout, then the chart's changeLayout, then
		// its itemLayout.
		Object[] layoutObjs =  MANAGER.getArray(firstComponent,"changeLayout");
		if (layoutObjs == null) layoutObjs =  MANAGER.getArray(this.chart,"changeLayout");
		if (layoutObjs == null) layoutObjs =  MANAGER.getArray(this.chart,"itemLayout");
		if (layoutObjs != null) {

			int N = plotData.length;
			for (int i = 0; i < N; i++) {
				Object itemObj = plotData[i];
				Hashtable itemTable = null;
				if (MANAGER.isKindOfClass(itemObj, "Hashtable")) {
					// Table items are copied with "point" set, defaulting to "0,0"; any other item
					// becomes the point itself.
					itemTable = new Hashtable((Hashtable) itemObj);
					String point = MANAGER.getStr((Hashtable)itemObj,"point");
					if (point == null) point = "0,0";
					itemTable.put("point",point);
				} else {
					itemTable = new Hashtable();
					itemTable.put("point",plotData[i]);
				}
				CGSize tsize = MANAGER.getSize(itemTable,"point");

				String direction = MANAGER.getStr(itemTable,"direction");
				// Item i is delayed by i*itemInterval seconds: 0.15 for item 3 with the default
				// 0.05. indexValue does not change the delay here, unlike in drawItemLayout.
				ReplaceObject(layoutObjs,itemTable,i,i*interval);
			}

			if (indexValue >= 0) {
				int xNN = this.plotData.length - 1;
			} 
		}
		// Reset even when no layout was found, so sendEvent accepts the next command.
		this.animationCount = -1;

	}
	/**
	 * Builds the item layout views for every plot item through DisplayObject. All registered views
	 * are removed first when indexValue is 0 or below.
	 */
	public void drawItemLayout(int indexValue,Hashtable firstComponent) throws Exception {
		Object[] layoutObjs =  MANAGER.getArray(firstComponent,"itemLayout");
		if (layoutObjs == null) layoutObjs =  MANAGER.getArray(this.chart,"itemLayout");
		if (layoutObjs != null) {
			int N = plotData.length;
			float interval = 0;
			// indexValue -1, sent for sequential "NO", shows all items at once with no delay. 0
			// and above stagger them by itemInterval, and only 0 or below clears the old views.
			if (indexValue <=0 ) {
				this.removeAllObjects();
				if (indexValue == 0 ) interval = itemInterval;
			} else interval = itemInterval;
			sameHeight((float)(this.viewSpaceWidth / (float)this.plotData.length * 0.7));

			for (int i = 0; i < N; i++) {
				Object itemObj = plotData[i];
				Hashtable component = null;
				if (MANAGER.isKindOfClass(itemObj,"Hashtable") ) {
					component = new Hashtable((Hashtable)itemObj);
					String point = MANAGER.getStr((Hashtable)itemObj,"point");
					if (point == null) point = "0,0";
					component.put("point",point);
				} else {
					component = new Hashtable();
					component.put("point",plotData[i]);
				}
				// Each item is passed as the table its layout entries resolve their variables
				// against.
				DisplayObject(layoutObjs,component, i,interval * i);
			}

			if (indexValue >= 0 ) {
				int xNN = plotData.length - 1;
			}
		}
		// Always reset, as in changeItemLayout.
		this.animationCount = -1;
	}

	/**
	 * Draws a net chart. With indexValue 0 or below, it clears the registry and adds the
	 * borderlayer with the grid shape from drawGrid. It then lays out each plot item at its own
	 * angle through DisplayObject.
	 */
	public void drawNetItemLayout(int indexValue,Hashtable firstComponent) throws Exception {
		Object[] layoutObjs =  MANAGER.getArray(firstComponent,"itemLayout");
		if (layoutObjs == null) layoutObjs =  MANAGER.getArray(this.chart,"itemLayout");
		if (layoutObjs != null) {
			int N = plotData.length;
			float interval = 0;

			if (indexValue <=0 ) {
				this.removeAllObjects();
				XAbsLayout placeView = new XAbsLayout(context);
				CGRect pos = this.getFrame();
				MANAGER.setFrame(placeView,0,0,MANAGER.toScreenX(pos.size.width),MANAGER.toScreenY(pos.size.height));
				addView(placeView);
				viewRegistry.put("borderlayer", placeView);

				Object[] gridCommands = drawGrid(MANAGER.getDict(firstComponent, "chartInfo"));
				Hashtable component = new Hashtable();
				component.put("movecenter","NO");
				// The grid shape's frame is the chart's current pixel size, taken from getWidth
				// and getHeight.
				component.put("pos",String.format("0,0,%d,%d",this.getWidth(),this.getHeight()));
				component.put("commands",gridCommands);
				XShape sv = new XShape(context);
				sv.setPath(gridCommands);
				MANAGER.setFrame(sv,MANAGER.getCGRect(component, "pos"));
				placeView.addView(sv);
				if (indexValue == 0 ) interval = itemInterval;
			} else interval = itemInterval;

			// Whole-degree angle step from integer division: 5 items sit at 0, 72, 144, 216 and
			// 288 degrees, matching the spokes of drawGrid.
			float angle = 360/N ;
			for (int i = 0; i < N; i++) {
				Object itemObj = plotData[i];
				Hashtable component = null;
				if (MANAGER.isKindOfClass(itemObj,"Hashtable") ) {
					component = new Hashtable((Hashtable)itemObj);
					// Table items keep their own keys without a default point, unlike in
					// drawItemLayout.
					component.put("_angle",""+i*angle);
				} else {
					component = new Hashtable();
					component.put("point",plotData[i]);
					component.put("_angle",""+i*angle);
				}
				DisplayObject(layoutObjs,component, i,interval * i);
			}

			if (indexValue >= 0 ) {
				int xNN = plotData.length - 1;
				if (indexValue < xNN) {
					Hashtable transTag = new Hashtable();
					transTag.put("param", firstComponent);
					transTag.put("idx",""+(indexValue+1));
				}


			}
			// Unlike the other layout methods, this one resets the count only when a layout
			// exists.
			animationCount = -1;
		}
	}


	/**
	 * Turns target around base with targetAngle in radians, not degrees as in the other rotation
	 * helpers. As in calcRotate, angle 0 gives a quarter turn.
	 */
	public CGPoint calcRotation(CGPoint target,CGPoint base,float targetAngle) {
		CGPoint s = new CGPoint((float)0.0,(float)0.0);
		CGPoint p = new CGPoint();
		s.x = target.x - base.x;
		s.y = target.y - base.y;	
		p.x = s.x*(float)Math.sin(targetAngle) + s.y*(float)Math.cos(targetAngle) + base.x;
		p.y = -s.x*(float)Math.cos(targetAngle) + s.y*(float)Math.sin(targetAngle) + base.y;
		return p;
	}

	/**
	 * Drops the cached bitmap and asks for a redraw, so onDraw runs drawRect again. When the count
	 * has reached 0, the chart's onAnimationEnd action runs, with exceptions ignored.
	 */
	public void needDisplay(Object o) {
		cachedBitmap = null;
		invalidate();
		if (animationEndAction != null && animationCount == 0) {
			try {
				proto.executeAction(context,animationEndAction);
			} catch (Exception e) {
			}
		}

	}
	// Schedules the next animation frame on the UI thread after the item interval
	public void repeatRefresh(Object obj) {
		// The count is lowered before the check, so the call that brings it to 0 still schedules
		// one more frame: the one that draws the full path and fires the end action.
		animationCount--;
		long interval = (long)(this.itemInterval * 1000);
		final Object cObj = obj;
		if (animationCount >= 0) {
			final XChartBase chartView = this;
			// The Handler is bound to the looper of the calling thread. For calls from drawRect
			// that is the UI thread, so needDisplay runs there.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						try { 
							chartView.needDisplay(msg.obj);
						} catch (Exception e) {
							System.out.println("Handle Error :"+e.toString());
						}
					}
				}
			};
			// A short-lived thread waits one frame interval, then posts message 0 carrying obj. An
			// interrupted sleep drops the frame.
			Thread timerThread = new Thread() {
				@Override
				public void run() {
					try {
						sleep(interval);
						Message msg = Message.obtain();
						msg.what  = 0;
						msg.obj = cObj;
						handler.sendMessage(msg);
					} catch (Exception e) {
					}
				}
			};
			timerThread.start();
		} else {MANAGER.log("ANIMATION END");}

	}

	/**
	 * Handles the "command" key: needsDisplay, setNewData, drawItemLayout, changeItemLayout and
	 * drawNetChart. Other commands do nothing, and the method always returns false.
	 */
	@Override
	public boolean sendEvent(Hashtable obj) throws Exception {
		String command = MANAGER.getStr(obj, "command");
		Hashtable animationEndAction = MANAGER.getDict(obj, "onAnimationEnd");

		// onDraw copies the cached bitmap while there is one: a redraw drops it first
		if (command.equals("needsDisplay")) { cachedBitmap = null; invalidate(); }
		else if (command.equals("setNewData")) {
			// New data is taken only while no animation runs, that is, with the count at 0 or
			// below; otherwise the command is dropped.
			if (animationCount <= 0) {
				String chartType = MANAGER.getStr(obj, "chartType");
				String sequential = MANAGER.getStr(obj, "sequential");

				// Line for a missing or "line" type, pie for "pie"; other values keep the current
				// chart type.
				if (chartType == null || chartType.equals("line")) this.chartType = 0;
				else if (chartType == null || chartType.equals("pie")) this.chartType = 1;
				if (plotData != null) {
					plotData = null;
				}
				// Here plotData is read with getDictArray, while the layout commands take the raw
				// array from the table.
				plotData =  MANAGER.getDictArray(obj,"plotData");
				// sequential "NO" draws all points at once; otherwise an animation over
				// plotData.length frames starts. Empty data gives a count of 0, so needDisplay
				// fires the end action at once.
				if (sequential != null && sequential.equals("NO")) {
					animationCount = -1;
				} else 
					animationCount = plotData.length;
				needDisplay(null);
			}
		}else if (command.equals("drawItemLayout")) {
			// -1 keeps drawRect from drawing a data path while the layout views show the items.
			this.chartType = -1;
			if (animationCount <= 0) {
				// The count is held at 1 during the call, which blocks new data; drawItemLayout
				// sets it back to -1.
				animationCount = 1;
				Object oArray = obj.get("plotData");		
				if (oArray != null) {
					// Without new plotData the earlier array is reused.
					plotData = (Object[]) oArray;
				}
				String sequential = MANAGER.getStr(obj, "sequential");
				if (sequential != null && sequential.equals("NO")) 
					drawItemLayout(-1,obj);
				else 
					drawItemLayout(0,obj);
			}
		} else if (command.equals("changeItemLayout")) {
			this.chartType = -1;
			if (animationCount <= 0) {
				// Same guard as for drawItemLayout; changeItemLayout sets the count back to -1.
				animationCount = 1;
				Object oArray = obj.get("plotData");		
				if (oArray != null) {
					plotData = (Object[]) oArray;
				}
				String sequential = MANAGER.getStr(obj, "sequential");
				if (sequential != null && sequential.equals("NO")) 
					changeItemLayout(-1,obj);
				else 
					changeItemLayout(0,obj);
			}
		} else if (command.equals("drawNetChart")) {
			this.chartType = -1;
			// No count is set here; drawNetItemLayout resets it to -1 only when a layout exists.
			if (animationCount <= 0) {
				Object oArray = obj.get("plotData");		
				if (oArray != null) {
					plotData = (Object[]) oArray;
				}
				String sequential = MANAGER.getStr(obj, "sequential");
				if (sequential != null && sequential.equals("NO")) 
					drawNetItemLayout(-1,obj);
				else 
					drawNetItemLayout(0,obj);
			}
		} 

		return false;
	}
}
