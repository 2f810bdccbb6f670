/*
 * Keeps the framework's process-wide state in static fields and offers static helpers that pages
 * call: typed readers that pull strings, numbers, colours and geometry out of plist dictionaries;
 * conversion between virtual units and device pixels; resource, font and asset loading; plist, XML
 * and JSON conversion; HTTP posting; and a registry of running DELEGATE activities. initDelegate
 * has to run before the device-aware helpers give real results. Until deviceWidth is set the scale
 * factor is 1, and until an activity is registered context() is null, so resource lookups return
 * null, 0 or -1. Most readers return a default or null on missing or malformed values instead of
 * throwing.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Global state and static helpers of the framework.
 * Plist geometry is given in virtual units of a screen vWidth wide; one pixel factor,
 * deviceWidth/vWidth, serves both axes.
 */
public class MANAGER {

	// animation durations (ms)
	public static int activityDuration=300;
	public static int inFromBottomDuration=300;
	public static int outToTopDuration=300;
	public static int inFromTopDuration=300;
	public static int outToBottomDuration=300;

	// transition animation resource ids, -1 means none (set by initDelegate)
	public static int pushLeftIn=-1;
	public static int pushLeftOut=-1;
	public static int pushRightIn=-1;
	public static int pushRightOut=-1;

	// navigation bar look
	public static String backButtonBackground=null;
	public static String backButtonDefaultText="Back";
	public static double backButtonFontSize=12;
	public static String backButtonMargin=null;
	public static int backButtonTextColor=0xffffffff;
	public static boolean backButtonVisible=false;
	public static boolean navigationBarVisible=true;
	public static boolean promptVisible=false;
	public static String lastTitle=null;
	public static double titleFontSize=20;
	public static String navigationBackground=null;
	public static String contentBgColor="1,1,1,1";
	public static String frameBgColor="1,1,1,1";
	public static String innerFrameBgColor="1,1,1,1";
	public static int navigationBarHeight=44;
	public static int promptHeight=30;

	// screen: device sizes in pixels (portrait), vWidth in virtual units
	public static int deviceWidth=0;
	/**
	 * initDelegate sets this to the longer screen side and deviceWidth to the shorter one, so both
	 * keep their portrait meaning in either orientation.
	 */
	public static int deviceHeight=0;
	/**
	 * Height of the status bar in pixels, or 0 when the platform has no status_bar_height
	 * dimension.
	 */
	public static int deviceHeightGap=0;
	/**
	 * Divisor of factor(). A value of zero or less makes factor() fall back to 1, so coordinates
	 * then pass through unscaled.
	 */
	public static int vWidth=320;
	public static boolean isPortrait=true;
	public static float webScaleFactor=1f;
	public static String targetDevice=null;
	public static float defaultFontSize=14;

	// lists, actions and controllers
	public static float listLockTime=0.5f;
	public static boolean listMemManager=false;
	public static boolean useVirtualActivity=false;
	public static boolean eventOnMainThread=true;
	public static boolean controllerCaching=false;
	public static Hashtable controllerHash=new Hashtable();
	public static String firstActivityUrl=null;
	public static Hashtable closeAction=null;
	public static Handler goBackHandler=null;

	// global data
	public static Hashtable gData=new Hashtable();
	public static Hashtable gStyle=null;
	/**
	 * Alias table that loadPlist checks before it reads. The replaced URL is also the key used by
	 * the plist cache.
	 */
	public static Hashtable map=null;
	/**
	 * loadPlist caches only when this and hotCaching are both true.
	 */
	public static boolean plistCaching=false;
	public static boolean hotCaching=true;
	public static DBAdapter dbAdapter=null;

	// system services, set by DBAdapter.loadLicensedForm
	public static SensorManager mSensorManager=null;
	public static PowerManager mPowerManager=null;
	public static WindowManager mWindowManager=null;
	public static Display mDisplay=null;

	// debug server mode is debug==10000
	public static int debug=0;
	public static String debugServer=null;

	// assets.zip password, none
	public static String password=null;

	// written only by DBAdapter
	public static boolean licenceValid=false;

	/**
	 * Preferred context for every resource, asset and file lookup. The activity registry is the
	 * fallback.
	 */
	private static DELEGATE appDel=null;
	/**
	 * Registered DELEGATE activities, oldest first, so the last element is the top. initDelegate
	 * puts the delegate at index 0 and the lifecycle callbacks append newer activities.
	 */
	private static Vector activities=new Vector();
	/**
	 * The Application whose lifecycle callbacks are registered. A delegate from a different
	 * Application clears the registry and caches and registers again.
	 */
	private static Application watchedApp=null;
	/**
	 * Holds deep copies of parsed plists, keyed by the URL after the map alias.
	 */
	private static Hashtable plistCache=new Hashtable();
	/**
	 * Typefaces keyed by asset path. Only successful loads are stored, so a failing font is tried
	 * again on each call.
	 */
	private static Hashtable fontCache=new Hashtable();

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private MANAGER() {
	}

	// ---------------------------------------------------------------- plist accessors

	public static Object getProp(Hashtable d,String key) {
		// Hashtable.get throws on a null key, so a null key is answered here with null.
		if(d==null||key==null) {
			return null;
		}
		return d.get(key);
	}

	/**
	 * The alternate key is read when the first key is absent.
	 */
	public static Object getProp(Hashtable d,String key,String altKey) {
		Object o=getProp(d,key);
		if(o==null) {
			o=getProp(d,altKey);
		}
		return o;
	}

	public static String getStr(Hashtable d,String key) {
		return getStr(d,key,null);
	}

	public static String getStr(Hashtable d,String key,String def) {
		Object o=getProp(d,key);
		if(o==null) {
			return def;
		}
		// A value that is not a String is turned into text with toString, so a Number gives its
		// decimal form.
		return o.toString();
	}

	/**
	 * Numbers are truncated. A string is tried as an integer first and then as a double cast to
	 * int, so " 12.7 " gives 12. A Boolean, an unparseable string or a missing key gives def.
	 */
	public static int getInt(Hashtable d,String key,int def) {
		Object o=getProp(d,key);
		if(o instanceof Number) {
			return ((Number)o).intValue();
		}
		if(o instanceof String) {
			String s=((String)o).trim();
			try {
				return Integer.parseInt(s);
			} catch(Exception e) {
			}
			try {
				return (int)Double.parseDouble(s);
			} catch(Exception e) {
			}
		}
		return def;
	}

	/**
	 * The default is given as a double and narrowed to float, the same as the value that is found.
	 */
	public static float getReal(Hashtable d,String key,double def) {
		Double v=getDouble(d,key);
		if(v==null) {
			return (float)def;
		}
		return v.floatValue();
	}

	/**
	 * Only the exact spellings YES/true and NO/false count, after trimming. "yes" or "1" gives
	 * def.
	 */
	public static boolean getBool(Hashtable d,String key,boolean def) {
		Object o=getProp(d,key);
		if(o instanceof Boolean) {
			return ((Boolean)o).booleanValue();
		}
		if(o instanceof String) {
			String s=((String)o).trim();
			if(s.equals("YES")||s.equals("true")) {
				return true;
			}
			if(s.equals("NO")||s.equals("false")) {
				return false;
			}
		}
		return def;
	}

	/**
	 * Returns a boxed value so that callers can tell an absent or unparseable value (null) apart
	 * from 0.
	 */
	public static Double getDouble(Hashtable d,String key) {
		Object o=getProp(d,key);
		if(o instanceof Number) {
			return new Double(((Number)o).doubleValue());
		}
		if(o instanceof String) {
			try {
				return new Double(Double.parseDouble(((String)o).trim()));
			} catch(Exception e) {
			}
		}
		return null;
	}

	public static Double getDoubleObject(Hashtable d,String key) {
		return getDouble(d,key);
	}

	/**
	 * A Vector is copied into a new array. Any other type, a String included, gives null.
	 */
	public static Object[] getArray(Hashtable d,String key) {
		Object o=getProp(d,key);
		if(o instanceof Object[]) {
			return (Object[])o;
		}
		if(o instanceof Vector) {
			return ((Vector)o).toArray();
		}
		return null;
	}

	public static Object[] getDictArray(Hashtable d,String key) {
		return getArray(d,key);
	}

	public static Hashtable getDict(Hashtable d,String key) {
		Object o=getProp(d,key);
		if(o instanceof Hashtable) {
			return (Hashtable)o;
		}
		return null;
	}

	/**
	 * Elements keep their position, and null elements stay null instead of becoming "null".
	 */
	public static String[] getStrArray(Hashtable d,String key) {
		Object a[]=getArray(d,key);
		if(a==null) {
			return null;
		}
		String s[]=new String[a.length];
		for(int i=0;i<a.length;i++) {
			s[i]=(a[i]==null)?null:a[i].toString();
		}
		return s;
	}

	/**
	 * Numbers of a value: a Number, a "a,b,c" string (braces are ignored), an array or Vector
	 * of numbers or numeric strings, or a float[]/double[]/int[]. null when it is none of them.
	 */
	private static double[] parseNumbers(Object v) {
		if(v==null) {
			return null;
		}
		try {
			// The array is cloned, so changes made by the caller do not reach the stored plist
			// value.
			if(v instanceof double[]) {
				return ((double[])v).clone();
			}
			if(v instanceof float[]) {
				float f[]=(float[])v;
				double r[]=new double[f.length];
				for(int i=0;i<f.length;i++) {
					r[i]=f[i];
				}
				return r;
			}
			if(v instanceof int[]) {
				int n[]=(int[])v;
				double r[]=new double[n.length];
				for(int i=0;i<n.length;i++) {
					r[i]=n[i];
				}
				return r;
			}
			if(v instanceof Number) {
				return new double[] {((Number)v).doubleValue()};
			}
			// A Vector is turned into an array and then falls through to the Object[] branch
			// below.
			if(v instanceof Vector) {
				v=((Vector)v).toArray();
			}
			if(v instanceof Object[]) {
				Object a[]=(Object[])v;
				double r[]=new double[a.length];
				for(int i=0;i<a.length;i++) {
					if(a[i] instanceof Number) {
						r[i]=((Number)a[i]).doubleValue();
					}
					else {
						// An element that is not a Number is parsed from its text. A null element
						// throws here, and that failure empties the whole result.
						r[i]=Double.parseDouble(a[i].toString().trim());
					}
				}
				return r;
			}
			if(v instanceof String) {
				// Braces are dropped, so "{10, 20}" gives "10, 20", which splits to [10.0, 20.0].
				String s=replaceStr(replaceStr((String)v,"{",""),"}","").trim();
				if(s.length()==0) {
					return null;
				}
				String parts[]=s.split(",");
				double r[]=new double[parts.length];
				for(int i=0;i<parts.length;i++) {
					r[i]=Double.parseDouble(parts[i].trim());
				}
				return r;
			}
		} catch(Exception e) {
		}
		return null;
	}

	private static float[] toFloats(double d[]) {
		if(d==null) {
			return null;
		}
		float f[]=new float[d.length];
		for(int i=0;i<d.length;i++) {
			f[i]=(float)d[i];
		}
		return f;
	}

	/**
	 * Each number is truncated toward zero, so "1.9,-1.9" gives [1, -1].
	 */
	public static int[] getIntArray(Hashtable d,String key) {
		double v[]=parseNumbers(getProp(d,key));
		if(v==null) {
			return null;
		}
		int r[]=new int[v.length];
		for(int i=0;i<v.length;i++) {
			r[i]=(int)v[i];
		}
		return r;
	}

	public static float[] getFloatArray(Hashtable d,String key) {
		return toFloats(parseNumbers(getProp(d,key)));
	}

	public static Double[] getDoubleArray(Hashtable d,String key) {
		double v[]=parseNumbers(getProp(d,key));
		if(v==null) {
			return null;
		}
		Double r[]=new Double[v.length];
		for(int i=0;i<v.length;i++) {
			r[i]=new Double(v[i]);
		}
		return r;
	}

	public static double[] getRealArray(Hashtable d,String key) {
		return parseNumbers(getProp(d,key));
	}

	public static float[] getRealArray(Object v) {
		return toFloats(parseNumbers(v));
	}

	/**
	 * Needs at least four numbers. Any beyond four are ignored, and "0,0,320" gives null.
	 */
	public static CGRect getCGRect(Hashtable d,String key) {
		double v[]=parseNumbers(getProp(d,key));
		if(v==null||v.length<4) {
			return null;
		}
		return new CGRect((float)v[0],(float)v[1],(float)v[2],(float)v[3]);
	}

	public static CGRect getRect(Hashtable d,String key) {
		return getCGRect(d,key);
	}

	/**
	 * Unlike getSize and getCGRect, a missing or short value gives the point (0,0), never null.
	 */
	public static CGPoint getPoint(Hashtable d,String key) {
		double v[]=parseNumbers(getProp(d,key));
		if(v==null||v.length<2) {
			return new CGPoint(0,0);
		}
		return new CGPoint((float)v[0],(float)v[1]);
	}

	public static CGSize getSize(Hashtable d,String key) {
		double v[]=parseNumbers(getProp(d,key));
		if(v==null||v.length<2) {
			return null;
		}
		return new CGSize((float)v[0],(float)v[1]);
	}

	/**
	 * "r,g,b[,a]" with components 0..1 to ARGB; -1 when there is no colour.
	 */
	public static int getColor(String s) {
		return getColor(getRealArray(s));
	}

	/**
	 * Fewer than three components gives -1. Alpha defaults to 1. Example: "1,0.5,0" gives alpha
	 * 255, red 255, green round(127.5)=128 and blue 0, which is 0xFFFF8000.
	 */
	public static int getColor(float rgba[]) {
		if(rgba==null||rgba.length<3) {
			return -1;
		}
		float a=(rgba.length>=4)?rgba[3]:1f;
		return Color.argb(colorByte(a),colorByte(rgba[0]),colorByte(rgba[1]),colorByte(rgba[2]));
	}

	/**
	 * Clamps to 0..255: 1.2 gives 306 and then 255, -0.1 gives -26 and then 0.
	 */
	private static int colorByte(float c) {
		int b=Math.round(c*255);
		return b<0?0:(b>255?255:b);
	}

	public static int getColor(Hashtable d,String key) {
		Object o=getProp(d,key);
		if(o==null) {
			return -1;
		}
		// An Integer or Long is already a packed ARGB value. Any other value, a Double included,
		// is read as a component list, so a lone Double has fewer than three parts and gives -1.
		if(o instanceof Integer||o instanceof Long) {
			return ((Number)o).intValue();
		}
		return getColor(getRealArray(o));
	}

	/**
	 * def covers only an absent key. A value that is present but unparseable still gives -1.
	 */
	public static int getColor(Hashtable d,String key,int def) {
		if(getProp(d,key)==null) {
			return def;
		}
		return getColor(d,key);
	}

	/**
	 * Inside an array, Number stops are taken as packed ARGB and other stops as component lists.
	 */
	public static int[] getColors(Hashtable d,String key) {
		Object o=getProp(d,key);
		if(o==null) {
			return null;
		}
		if(o instanceof Object[]) {
			Object a[]=(Object[])o;
			int c[]=new int[a.length];
			for(int i=0;i<a.length;i++) {
				c[i]=(a[i] instanceof Number)?((Number)a[i]).intValue():getColor(getRealArray(a[i]));
			}
			return c;
		}
		// a single colour is a gradient of two equal stops
		int c=getColor(d,key);
		return new int[] {c,c};
	}

	// ---------------------------------------------------------------- scaling and geometry

	private static float factor() {
		if(deviceWidth<=0||vWidth<=0) {
			return 1f;
		}
		return (float)deviceWidth/(float)vWidth;
	}

	/**
	 * -1 and -2 equal LayoutParams MATCH_PARENT and WRAP_CONTENT, so they pass unchanged. Other
	 * values are scaled and rounded: 100 at factor 3.375 gives 337.5, which rounds to 338.
	 */
	private static int scaleInt(int v) {
		if(v==-1||v==-2) {
			return v;
		}
		return Math.round(v*factor());
	}

	/**
	 * The inverse of scaleInt, without rounding: 338 at factor 3.375 gives about 100.15. The same
	 * two sentinels are kept.
	 */
	private static float unscaleInt(int px) {
		if(px==-1||px==-2) {
			return px;
		}
		return px/factor();
	}

	public static int scaleX(int x) {
		return scaleInt(x);
	}

	public static int scaleY(int y) {
		return scaleInt(y);
	}

	public static int scaleSize(int s) {
		return scaleInt(s);
	}

	/**
	 * The float variants neither round nor check for sentinels, so -1 scales like any other
	 * number.
	 */
	public static float scalePositionX(float x) {
		return x*factor();
	}

	public static float scalePositionY(float y) {
		return y*factor();
	}

	public static float toScreenX(float x) {
		return x*factor();
	}

	public static float toScreenY(float y) {
		return y*factor();
	}

	/**
	 * Unlike unscaleX, -1 and -2 are divided by the factor here too.
	 */
	public static float fromScreenX(int x) {
		return x/factor();
	}

	public static float fromScreenY(int y) {
		return y/factor();
	}

	public static float unscaleX(int x) {
		return unscaleInt(x);
	}

	public static float unscaleY(int y) {
		return unscaleInt(y);
	}

	public static float scaleWidth(float w) {
		return w*factor();
	}

	public static float scaleHeight(float h) {
		return h*factor();
	}

	/**
	 * A virtual font size to the sp value TextView.setTextSize takes.
	 */
	public static float scaleFontSize(float fs) {
		// Example: fs 14 at factor 3.375 gives 47.25 px. With scaledDensity 3 the result is 15.75
		// sp, and setTextSize turns that back into 47.25 px on screen. Without a context the pixel
		// value is returned.
		float px=fs*factor();
		Context c=context();
		if(c!=null) {
			float sd=c.getResources().getDisplayMetrics().scaledDensity;
			if(sd>0) {
				return px/sd;
			}
		}
		return px;
	}

	/**
	 * Returns a new rectangle and leaves the argument unchanged.
	 */
	public static CGRect toScreenRect(CGRect r) {
		if(r==null) {
			return null;
		}
		float f=factor();
		return new CGRect(r.origin.x*f,r.origin.y*f,r.size.width*f,r.size.height*f);
	}

	/**
	 * Raw pixels, as XAbsLayout.setFrame.
	 */
	public static void setFrame(View v,CGRect r) {
		if(r!=null) {
			setFrame(v,r.origin.x,r.origin.y,r.size.width,r.size.height);
		}
	}

	/**
	 * Coordinates are truncated, not rounded. The new params pin the view to its parent's top-left
	 * corner and place it through the margins. They replace any params set before, so earlier
	 * rules and margins are lost.
	 */
	public static void setFrame(View v,float x,float y,float w,float h) {
		if(v==null) {
			return;
		}
		RelativeLayout.LayoutParams r=new RelativeLayout.LayoutParams((int)w,(int)h);
		r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		r.setMargins((int)x,(int)y,0,0);
		v.setLayoutParams(r);
	}

	/**
	 * The frame of a view in virtual units, as XAbsLayout.getFrame.
	 */
	public static CGRect getFrame(View v) {
		// Reads back what setFrame wrote, margins as origin. -1/-2 sizes stay as they are through
		// unscaleX. Params of another type give an empty rectangle.
		if(v!=null&&v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)v.getLayoutParams();
			return new CGRect(unscaleX(p.leftMargin),unscaleY(p.topMargin),unscaleX(p.width),unscaleY(p.height));
		}
		return new CGRect();
	}

	// ---------------------------------------------------------------- resources and views

	private static Context context() {
		// The delegate comes first, then the most recently registered activity. null until
		// initDelegate or a lifecycle callback has added one.
		if(appDel!=null) {
			return appDel;
		}
		if(activities.size()>0) {
			return (Context)activities.lastElement();
		}
		return null;
	}

	/**
	 * Drops the folder and the extension: "images/icon.png" gives "icon". A name that starts with
	 * a dot keeps it, because the cut needs a dot after index 0.
	 */
	private static String baseName(String name) {
		int i=name.lastIndexOf('/');
		if(i>=0) {
			name=name.substring(i+1);
		}
		i=name.lastIndexOf('.');
		if(i>0) {
			name=name.substring(0,i);
		}
		return name;
	}

	/**
	 * Id of an app resource by type and name, from the resources or else from R; 0 if none.
	 */
	private static int resourceId(String type,String name) {
		Context c=context();
		// getIdentifier gives 0 when no such resource exists, and 0 is also returned when there is
		// no context.
		return (c!=null)?c.getResources().getIdentifier(name,type,c.getPackageName()):0;
	}

	public static Drawable loadDrawable(String name) {
		if(name==null||name.length()==0) {
			return null;
		}
		Context c=context();
		if(c==null) {
			return null;
		}
		// A bundled drawable found by base name wins over an asset at the full path. Any failure
		// falls through to the asset and finally to null.
		int id=resourceId("drawable",baseName(name));
		if(id!=0) {
			try {
				return c.getResources().getDrawable(id);
			} catch(Exception e) {
			}
		}
		InputStream is=openInputStream(name);
		if(is!=null) {
			try {
				return Drawable.createFromStream(is,name);
			} catch(Exception e) {
			} finally {
				// The stream is closed whether or not decoding succeeded.
				try {
					is.close();
				} catch(IOException e) {
				}
			}
		}
		return null;
	}

	public static int getDrawableId(String name) {
		if(name==null) {
			return -1;
		}
		int id=resourceId("drawable",baseName(name));
		// Uses -1 rather than 0 to mean no drawable.
		return (id!=0)?id:-1;
	}

	public static Drawable getSelector(String normal,String pressed) {
		return createStateDrawable(loadDrawable(normal),loadDrawable(pressed));
	}

	public static Drawable createStateDrawable(Drawable normal,Drawable pressed) {
		// StateListDrawable uses the first state that matches, so the pressed state has to be
		// added before the empty catch-all state or it would never show. With both arguments null
		// the drawable is empty.
		StateListDrawable d=new StateListDrawable();
		if(pressed!=null) {
			d.addState(new int[] {android.R.attr.state_pressed},pressed);
		}
		if(normal!=null) {
			d.addState(new int[] {},normal);
		}
		return d;
	}

	public static Typeface getFontAsset(String name) {
		if(name==null) {
			return null;
		}
		Typeface t=(Typeface)fontCache.get(name);
		if(t==null) {
			try {
				t=Typeface.createFromAsset(context().getAssets(),name);
				fontCache.put(name,t);
			} catch(Exception e) {
				log("getFontAsset "+name+":"+e.toString());
			}
		}
		return t;
	}

	/**
	 * A framework animation or interpolator resource id, 0 if there is none.
	 */
	public static int getAndroidResourceID(String name) {
		// Only the platform's own package is searched: an anim first, then an interpolator of that
		// name.
		Resources r=Resources.getSystem();
		int id=r.getIdentifier(name,"anim","android");
		if(id==0) {
			id=r.getIdentifier(name,"interpolator","android");
		}
		return id;
	}

	public static LayoutInflater getInflater() {
		return LayoutInflater.from(context());
	}

	/**
	 * The view named name inside a layout: by the layout's own name table, by resource id
	 * name, or by tag. null if there is none.
	 */
	public static View getView(XAbsLayout l,String name) {
		if(l==null||name==null) {
			return null;
		}
		View v=null;
		try {
			// Ids of 0 or less from the layout's table count as missing. Exceptions from the table
			// are ignored so that the next lookup can run.
			int id=l.getId(name);
			if(id>0) {
				v=l.findViewById(id);
			}
		} catch(Exception e) {
		}
		if(v==null) {
			int id=resourceId("id",name);
			if(id!=0) {
				v=l.findViewById(id);
			}
		}
		if(v==null) {
			v=l.findViewWithTag(name);
		}
		return v;
	}

	public static TextView createLabel(Context ctx,Hashtable prop) {
		TextView label=new TextView(ctx);
		// Defaults are left and top. Other alignment words fall through to those defaults.
		int gravity;
		String align=getStr(prop,"align");
		if("center".equals(align)) {
			gravity=Gravity.CENTER_HORIZONTAL;
		}
		else if("right".equals(align)) {
			gravity=Gravity.RIGHT;
		}
		else {
			gravity=Gravity.LEFT;
		}
		String valign=getStr(prop,"valign");
		if("center".equals(valign)) {
			gravity|=Gravity.CENTER_VERTICAL;
		}
		else if("bottom".equals(valign)) {
			gravity|=Gravity.BOTTOM;
		}
		else {
			gravity|=Gravity.TOP;
		}
		label.setGravity(gravity);
		String truncate=getStr(prop,"truncate");
		// Any truncate value other than start or middle ellipsizes at the end. Every truncate
		// value makes the label single-line.
		if(truncate!=null) {
			label.setSingleLine(true);
			if(truncate.equals("start")) {
				label.setEllipsize(TextUtils.TruncateAt.START);
			}
			else if(truncate.equals("middle")) {
				label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			}
			else {
				label.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		if(getProp(prop,"fontsize")!=null) {
			// The fontsize number is handed to setTextSize as it is.
			label.setTextSize(getReal(prop,"fontsize",defaultFontSize));
		}
		Drawable bg=loadDrawable(getStr(prop,"backgroundimage"));
		if(bg!=null) {
			label.setBackgroundDrawable(bg);
		}
		return label;
	}

	/**
	 * Applies a whenSelected/whenDeSelected style: an entry whose value is a dictionary styles
	 * the object of that name; the style's own keys style the layout itself.
	 */
	public static void applyStyle(XAbsLayout layout,Hashtable objects,Hashtable style) {
		if(style==null) {
			return;
		}
		// The layout is styled first with the top-level keys. After that, each entry whose value
		// is a dictionary styles one child.
		applyViewStyle(layout,style);
		Enumeration e=style.keys();
		while(e.hasMoreElements()) {
			Object key=e.nextElement();
			Object value=style.get(key);
			if(!(value instanceof Hashtable)) {
				continue;
			}
			// The objects table is checked first. getView is the fallback when the entry there is
			// missing or is not a View.
			Object target=(objects!=null)?objects.get(key):null;
			if(!(target instanceof View)) {
				target=getView(layout,key.toString());
			}
			if(target instanceof View) {
				applyViewStyle((View)target,(Hashtable)value);
			}
		}
	}

	private static void applyViewStyle(View v,Hashtable p) {
		if(v==null) {
			return;
		}
		try {
			// Each key is applied only when present, so absent keys leave the view as it was.
			// hidden uses INVISIBLE, so the view keeps its space in the layout.
			if(getProp(p,"hidden")!=null) {
				v.setVisibility(getBool(p,"hidden",false)?View.INVISIBLE:View.VISIBLE);
			}
			if(getProp(p,"backgroundcolor")!=null) {
				v.setBackgroundColor(getColor(p,"backgroundcolor"));
			}
			// Runs after backgroundcolor, so when both are given the image replaces the colour.
			Drawable bg=loadDrawable(getStr(p,"backgroundimage"));
			if(bg!=null) {
				v.setBackgroundDrawable(bg);
			}
			if(v instanceof TextView&&getProp(p,"textcolor")!=null) {
				((TextView)v).setTextColor(getColor(p,"textcolor"));
			}
			if(v instanceof ImageView) {
				Drawable img=loadDrawable(getStr(p,"image"));
				if(img!=null) {
					((ImageView)v).setImageDrawable(img);
				}
			}
		} catch(Exception e) {
			// Failures are logged and not passed on, so a bad style entry stops only the rest of
			// this view's style.
			log("applyStyle:"+e.toString());
		}
	}

	public static InputStream openAsset(String name) {
		try {
			// A missing asset and a missing context both end up in the catch and give null.
			return context().getAssets().open(name);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Opens a local source from the assets; null when there is none.
	 */
	public static InputStream openInputStream(String path) {
		if(path==null||context()==null) {
			return null;
		}
		InputStream is=openAsset(path);
		// Asset paths have no leading slash, so "/forms/a.xml" is tried again as "forms/a.xml".
		if(is==null&&path.startsWith("/")) {
			is=openAsset(path.substring(1));
		}
		return is;
	}

	/**
	 * Neither stream is closed here. The caller owns both.
	 */
	public static void copyStream(InputStream in,OutputStream out) throws IOException {
		byte buf[]=new byte[4096];
		int n;
		while((n=in.read(buf))!=-1) {
			out.write(buf,0,n);
		}
	}

	/**
	 * The input is always closed, even when copying fails. Bytes are decoded as UTF-8.
	 */
	private static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try {
			copyStream(in,out);
		} finally {
			in.close();
		}
		return new String(out.toByteArray(),"UTF-8");
	}

	/**
	 * Text of a file in the app's files folder, else of an asset; null when missing.
	 */
	public static String readFile(String name) {
		if(name==null||context()==null) {
			return null;
		}
		try {
			// A file of that name in the files folder takes the place of the asset of the same
			// name.
			File f=new File(context().getFilesDir(),name);
			if(f.isFile()) {
				return readStream(new FileInputStream(f));
			}
		} catch(Exception e) {
		}
		return readAsset(name);
	}

	private static String readAsset(String name) {
		InputStream is=openInputStream(name);
		if(is==null) {
			return null;
		}
		try {
			return readStream(is);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Uses the external pictures folder when there is one, otherwise internal storage. ext is
	 * given without its dot: ("img","jpg") gives a name such as img1234.jpg in that folder. null
	 * on failure.
	 */
	public static File getTempFile(String prefix,String ext) {
		try {
			Context c=context();
			File dir=c.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if(dir==null) {
				dir=c.getFilesDir();
			}
			dir.mkdirs();
			return File.createTempFile(prefix,"."+ext,dir);
		} catch(Exception e) {
			log("getTempFile:"+e.toString());
			return null;
		}
	}

	// ---------------------------------------------------------------- plist, xml and json

	/**
	 * The plist at url (asset, file or http(s) URL, after the map alias); null when it cannot
	 * be read. With plistCaching (and hotCaching) local plists are parsed once.
	 */
	public static Hashtable loadPlist(String url,boolean decrypt) {
		if(url==null) {
			return null;
		}
		// The alias is resolved before caching, so the cache key is the resolved URL.
		if(map!=null&&map.get(url)!=null) {
			url=(String)map.get(url);
		}
		// indexOf rather than startsWith: an http address anywhere in the string turns caching
		// off.
		boolean cache=plistCaching&&hotCaching&&url.indexOf("http://")<0&&url.indexOf("https://")<0;
		if(cache&&plistCache.get(url)!=null) {
			// A copy is both stored and returned, so callers can change their tree without
			// touching the cache.
			return (Hashtable)copyTree(plistCache.get(url));
		}
		try {
			Hashtable h=new XMLPROP(url,decrypt).getPlist();
			if(cache&&h!=null) {
				plistCache.put(url,copyTree(h));
			}
			return h;
		} catch(Exception e) {
			log("loadPlist "+url+":"+e.toString());
			return null;
		}
	}

	/**
	 * Copies dictionaries and Object[] arrays deeply. Vectors and leaf values are shared with the
	 * source.
	 */
	private static Object copyTree(Object o) {
		if(o instanceof Hashtable) {
			Hashtable h=(Hashtable)o;
			Hashtable c=new Hashtable();
			Enumeration e=h.keys();
			while(e.hasMoreElements()) {
				Object k=e.nextElement();
				c.put(k,copyTree(h.get(k)));
			}
			return c;
		}
		if(o instanceof Object[]) {
			Object a[]=(Object[])o;
			Object c[]=new Object[a.length];
			for(int i=0;i<a.length;i++) {
				c[i]=copyTree(a[i]);
			}
			return c;
		}
		return o;
	}

	/**
	 * A plist document of the tree that XMLPROP.getPlist reads back; values that are not plist
	 * values are left out.
	 */
	public static String plistToXml(Hashtable h) {
		if(h==null) {
			return null;
		}
		StringBuffer b=new StringBuffer();
		// Boolean values fail isPlistValue and are dropped. JSON booleans survive because
		// parseJSON has already turned them into YES/NO strings.
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">");
		appendXml(b,h);
		b.append("</plist>");
		return b.toString();
	}

	private static boolean isPlistValue(Object o) {
		return o instanceof String||o instanceof Double||o instanceof Float||o instanceof Integer
			||o instanceof Short||o instanceof Byte||o instanceof Long||o instanceof Hashtable
			||o instanceof Object[]||o instanceof Vector;
	}

	private static void appendXml(StringBuffer b,Object o) {
		if(o instanceof String) {
			b.append("<string>").append(xmlEscape((String)o)).append("</string>");
		}
		else if(o instanceof Double||o instanceof Float) {
			b.append("<real>").append(o.toString()).append("</real>");
		}
		else if(o instanceof Long) {
			// Long values are written with their own <long> tag, kept apart from <integer>.
			b.append("<long>").append(o.toString()).append("</long>");
		}
		else if(o instanceof Integer||o instanceof Short||o instanceof Byte) {
			b.append("<integer>").append(o.toString()).append("</integer>");
		}
		else if(o instanceof Hashtable) {
			Hashtable h=(Hashtable)o;
			b.append("<dict>");
			// Keys come out in the order the Hashtable enumerates them, not in the order they were
			// inserted.
			Enumeration e=h.keys();
			while(e.hasMoreElements()) {
				Object k=e.nextElement();
				Object v=h.get(k);
				if(isPlistValue(v)) {
					b.append("<key>").append(xmlEscape(k.toString())).append("</key>");
					appendXml(b,v);
				}
			}
			b.append("</dict>");
		}
		else if(o instanceof Object[]||o instanceof Vector) {
			Object a[]=(o instanceof Vector)?((Vector)o).toArray():(Object[])o;
			b.append("<array>");
			for(int i=0;i<a.length;i++) {
				if(isPlistValue(a[i])) {
					appendXml(b,a[i]);
				}
			}
			b.append("</array>");
		}
	}

	private static String xmlEscape(String s) {
		// "&" is replaced first. If it came later, the "&" inside the "&lt;" and "&gt;" just
		// written would be escaped again.
		return replaceStr(replaceStr(replaceStr(s,"&","&amp;"),"<","&lt;"),">","&gt;");
	}

	public static Hashtable parseJSON(JSONObject json) {
		Hashtable h=new Hashtable();
		if(json==null) {
			return h;
		}
		Iterator keys=json.keys();
		while(keys.hasNext()) {
			String k=(String)keys.next();
			Object v=fromJSON(json.opt(k));
			// Hashtable cannot hold null, so JSON null members are left out of dictionaries. In
			// arrays the null stays as an element.
			if(v!=null) {
				h.put(k,v);
			}
		}
		return h;
	}

	public static Object[] parseJSONArray(JSONArray array) {
		if(array==null) {
			return new Object[0];
		}
		Object a[]=new Object[array.length()];
		for(int i=0;i<a.length;i++) {
			a[i]=fromJSON(array.opt(i));
		}
		return a;
	}

	private static Object fromJSON(Object v) {
		if(v==null||v==JSONObject.NULL) {
			return null;
		}
		if(v instanceof JSONObject) {
			return parseJSON((JSONObject)v);
		}
		if(v instanceof JSONArray) {
			return parseJSONArray((JSONArray)v);
		}
		if(v instanceof Boolean) {
			// Booleans become the YES/NO strings that getBool reads.
			return ((Boolean)v).booleanValue()?"YES":"NO";
		}
		return v;
	}

	/**
	 * Replaces each "{$"+prefix+key+"}" of the XML with the item's value, XML-escaped; nested
	 * dictionaries use prefix+key+".".
	 */
	public static String processMacro(String xml,Object item,String prefix) {
		if(xml==null||!(item instanceof Hashtable)) {
			return xml;
		}
		if(prefix==null) {
			prefix="";
		}
		// Example: item {user: {name: "A&B"}} with prefix "" replaces "{$user.name}" with
		// "A&amp;B". Placeholders with no matching key stay in the text, and array values are not
		// substituted.
		Hashtable h=(Hashtable)item;
		Enumeration e=h.keys();
		while(e.hasMoreElements()) {
			Object k=e.nextElement();
			Object v=h.get(k);
			if(v instanceof Hashtable) {
				xml=processMacro(xml,v,prefix+k+".");
			}
			else if(v instanceof String||v instanceof Number) {
				xml=replaceStr(xml,"{$"+prefix+k+"}",xmlEscape(v.toString()));
			}
		}
		return xml;
	}

	public static Hashtable getGlobalStyle(String key) {
		Object o=getProp(gStyle,key);
		return (o instanceof Hashtable)?(Hashtable)o:null;
	}

	/**
	 * The place a plist is read from: http(s) URLs as they are, a file of that name in the app's
	 * files folder, an existing absolute file, or else the name itself (an asset). decrypt
	 * changes nothing.
	 */
	public static String resolvePath(String name,boolean decrypt) {
		if(name==null) {
			return "";
		}
		if(name.startsWith("http://")||name.startsWith("https://")) {
			return name;
		}
		try {
			// Checks in order: an absolute path that exists, then a file in the files folder.
			// Errors are ignored and the bare name, treated as an asset, is returned.
			if(name.startsWith("/")&&new File(name).isFile()) {
				return name;
			}
			Context c=context();
			if(c!=null) {
				File f=new File(c.getFilesDir(),name);
				if(f.isFile()) {
					return f.getPath();
				}
			}
		} catch(Exception e) {
		}
		return name;
	}

	public static void prepareLocalSource(String name) {
	}

	public static String resolvePostUrl(String url) {
		return (url==null)?"":url;
	}

	/**
	 * Raw text of the named plist source; null when it cannot be read.
	 */
	public static String stringNamed(String name) {
		String path=resolvePath(name,false);
		try {
			if(path.startsWith("http://")||path.startsWith("https://")) {
				return readStream(new URL(path).openStream());
			}
			// The name is tried as an asset first and then as a file path. A missing file throws,
			// which gives null.
			InputStream is=openInputStream(path);
			if(is==null) {
				is=new FileInputStream(path);
			}
			return readStream(is);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Literal replace-all; null input gives "".
	 */
	public static String replaceStr(String in,String pattern,String repl) {
		if(in==null) {
			return "";
		}
		// indexOf("") matches without moving forward, so an empty pattern would loop forever. The
		// input is returned instead.
		if(pattern==null||pattern.length()==0) {
			return in;
		}
		if(repl==null) {
			repl="";
		}
		StringBuffer buf=new StringBuffer(in.length()<<1);
		int idx0=0;
		int idx1;
		// Matches are replaced left to right without overlap: replaceStr("aaa","aa","b") gives
		// "ba".
		while((idx1=in.indexOf(pattern,idx0))!=-1) {
			buf.append(in.substring(idx0,idx1)).append(repl);
			idx0=idx1+pattern.length();
		}
		buf.append(in.substring(idx0));
		return buf.toString();
	}

	public static float parseFloat(String s) {
		try {
			// A null or non-numeric string gives 0 (the NullPointerException from trim is caught
			// too).
			return Float.parseFloat(s.trim());
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * Today as yyyyMMdd, the sortable form getLicenceDeadline uses.
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyyMMdd",Locale.US).format(new Date());
	}

	// ---------------------------------------------------------------- http and debug server

	/**
	 * Posts data as a plist and reads the answer as a plist; null on any failure.
	 */
	public static Hashtable postToUrl(String url,Hashtable data) {
		try {
			// Runs synchronously and returns only after the whole answer has been read.
			String answer=post(url,plistToXml(data));
			return new XMLPROP(new ByteArrayInputStream(answer.getBytes("UTF-8"))).getPlist();
		} catch(Exception e) {
			log("postToUrl "+url+":"+e.toString());
			return null;
		}
	}

	private static String post(String url,String body) throws IOException {
		HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
		try {
			// The connect timeout is 15 s and the read timeout 30 s. A non-2xx status makes
			// getInputStream throw an IOException, which the callers turn into null or a log line.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type","text/xml; charset=utf-8");
			OutputStreamWriter w=new OutputStreamWriter(c.getOutputStream(),"UTF-8");
			w.write(body==null?"":body);
			w.close();
			return readStream(c.getInputStream());
		} finally {
			// Releases the connection on success and on failure alike.
			c.disconnect();
		}
	}

	/**
	 * URL-encoded "key=value&..." of a table.
	 */
	public static String makeParameter(Hashtable params) {
		StringBuffer b=new StringBuffer();
		if(params==null) {
			return "";
		}
		Enumeration e=params.keys();
		while(e.hasMoreElements()) {
			Object k=e.nextElement();
			Object v=params.get(k);
			// Only String and Number values are sent. Pairs are joined by "&" in enumeration
			// order, and URLEncoder turns spaces into "+": {q:"a b"} gives "q=a+b".
			if(!(v instanceof String||v instanceof Number)) {
				continue;
			}
			try {
				if(b.length()>0) {
					b.append("&");
				}
				b.append(URLEncoder.encode(k.toString(),"UTF-8")).append("=").append(URLEncoder.encode(v.toString(),"UTF-8"));
			} catch(Exception ex) {
			}
		}
		return b.toString();
	}

	/**
	 * Debug: sends the text of a loaded source to the debug server, in the background.
	 */
	public static void postData(final String server,final String content,final String name) {
		if(server==null||content==null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					String url=server+(server.indexOf('?')>=0?"&":"?")+"name="+URLEncoder.encode(name==null?"":name,"UTF-8");
					post(url,content);
				} catch(Throwable e) {
					log("postData:"+e.toString());
				}
			}
		}.start();
	}

	/**
	 * Debug: reports a processed action and the page of its controller to the debug server.
	 */
	public static void postActionInfo(String server,Hashtable action,PROTO controller) {
		try {
			postData(server,plistToXml(action),(controller!=null)?controller.plistUrl:null);
		} catch(Throwable e) {
			log("postActionInfo:"+e.toString());
		}
	}

	// ---------------------------------------------------------------- activities and store

	/**
	 * Records the app delegate, the screen size and the transition animations. The running
	 * DELEGATE activities are kept from their lifecycle from here on.
	 */
	public static void initDelegate(DELEGATE delegate) {
		if(delegate==null) {
			return;
		}
		if(delegate.getApplication()!=watchedApp) {
			// a new application (process) starts with an empty registry and caches
			activities.removeAllElements();
			plistCache.clear();
			fontCache.clear();
		}
		appDel=delegate;
		// The delegate goes to the bottom of the registry, under any activities registered before
		// it.
		if(!activities.contains(delegate)) {
			activities.insertElementAt(delegate,0);
		}
		if(gData==null) {
			gData=new Hashtable();
		}
		DisplayMetrics dm=delegate.getResources().getDisplayMetrics();
		// Example: a 1920x1080 screen held in landscape still gives deviceWidth 1080 and
		// deviceHeight 1920.
		deviceWidth=Math.min(dm.widthPixels,dm.heightPixels);
		deviceHeight=Math.max(dm.widthPixels,dm.heightPixels);
		int sb=delegate.getResources().getIdentifier("status_bar_height","dimen","android");
		deviceHeightGap=(sb>0)?delegate.getResources().getDimensionPixelSize(sb):0;
		// -1 for any transition animation the app does not bundle.
		pushLeftIn=animId("push_left_in");
		pushLeftOut=animId("push_left_out");
		pushRightIn=animId("push_right_in");
		pushRightOut=animId("push_right_out");
		// Callbacks last as long as the Application, so they are registered only once for it.
		// Registering again would add a second, duplicate set.
		if(delegate.getApplication()!=watchedApp) {
			watchedApp=delegate.getApplication();
			watchedApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityCreated(Activity a,Bundle b) {
					// Only DELEGATE activities are tracked. Each one is appended at the top unless
					// initDelegate has already placed it.
					if(a instanceof DELEGATE&&!activities.contains(a)) {
						activities.add(a);
					}
				}
				public void onActivityDestroyed(Activity a) {
					activities.remove(a);
				}
				public void onActivityStarted(Activity a) {
				}
				public void onActivityResumed(Activity a) {
				}
				public void onActivityPaused(Activity a) {
				}
				public void onActivityStopped(Activity a) {
				}
				public void onActivitySaveInstanceState(Activity a,Bundle b) {
				}
			});
		}
	}

	private static int animId(String name) {
		int id=resourceId("anim",name);
		return (id!=0)?id:-1;
	}

	public static DELEGATE getAppDel() {
		return appDel;
	}

	public static Activity getTopActivity() {
		if(activities.size()>0) {
			return (Activity)activities.lastElement();
		}
		return appDel;
	}

	/**
	 * The activity below the top one, the one going back reveals.
	 */
	public static Activity getLastActivity() {
		// With a single activity this is the same as the top one.
		if(activities.size()>=2) {
			return (Activity)activities.elementAt(activities.size()-2);
		}
		return getTopActivity();
	}

	public static void popSubActivity() {
		// The delegate is never removed. The activity is only taken off the registry, not
		// finished.
		if(activities.size()>0&&activities.lastElement()!=appDel) {
			activities.removeElementAt(activities.size()-1);
		}
	}

	public static void closeAllSubActivity() {
		// Works on a snapshot, because removing from the registry while walking it would shift the
		// indexes. Everything except the delegate is finished, top first.
		Object a[]=activities.toArray();
		for(int i=a.length-1;i>=0;i--) {
			if(a[i]!=appDel) {
				activities.remove(a[i]);
				((Activity)a[i]).finish();
			}
		}
	}

	public static void exit() {
		Object a[]=activities.toArray();
		// The registry is emptied before the finish calls. The delegate is finished separately
		// when it was not in the registry, so it is finished once either way.
		boolean rootListed=activities.contains(appDel);
		activities.removeAllElements();
		for(int i=a.length-1;i>=0;i--) {
			((Activity)a[i]).finish();
		}
		if(appDel!=null&&!rootListed) {
			appDel.finish();
		}
	}

	public static void saveValue(String key,Object value) {
		if(key==null) {
			return;
		}
		// A null value removes the key, because a Hashtable cannot store null.
		if(value==null) {
			gData.remove(key);
		}
		else {
			gData.put(key,value);
		}
	}

	public static void saveGlobal(String key,Object value) {
		saveValue(key,value);
	}

	// ---------------------------------------------------------------- licence

	/**
	 * The licence code expected for this installation: the digest of the file's name, the
	 * project name and the shipped file's content. null when the file or the project is missing.
	 * The code being checked plays no part.
	 */
	public static String loadLicenceCode(String fileName,String licenceCode) {
		try {
			if(fileName==null||appDel==null||appDel.projectName==null) {
				return null;
			}
			String used=readAsset(fileName);
			if(used==null) {
				return null;
			}
			// The parts are joined with no separator, so the digest covers fileName, then
			// projectName, then the file text.
			return encodeString(fileName+appDel.projectName+used);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * SHA-256 of the UTF-8 text, as lower-case hex.
	 */
	public static String encodeString(String s) {
		try {
			// String.valueOf turns null into the text "null", which is then hashed.
			byte d[]=MessageDigest.getInstance("SHA-256").digest(String.valueOf(s).getBytes("UTF-8"));
			StringBuffer b=new StringBuffer();
			for(int i=0;i<d.length;i++) {
				// OR-ing with 0x100 and dropping the first digit pads each byte to two hex digits:
				// 0x0a gives "10a" and then "0a". The result is 64 characters.
				b.append(Integer.toHexString((d[i]&0xff)|0x100).substring(1));
			}
			return b.toString();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Installs dated before this day (getCurrentDate's form) count as expired.
	 */
	public static String getLicenceDeadline() {
		// yyyyMMdd strings sort the same way as the dates they stand for, so callers can compare
		// them as plain strings.
		return "20120101";
	}

	/**
	 * Appends the project's files: every asset, by path.
	 */
	public static void collectFileList(Vector files) {
		Context c=context();
		if(c==null||files==null) {
			return;
		}
		// Adds to the given list without clearing it.
		collectAssets(c,"",files);
	}

	private static void collectAssets(Context c,String dir,Vector files) {
		String names[];
		try {
			names=c.getAssets().list(dir);
		} catch(IOException e) {
			return;
		}
		if(names==null) {
			return;
		}
		for(int i=0;i<names.length;i++) {
			String path=(dir.length()==0)?names[i]:dir+"/"+names[i];
			String sub[]=null;
			try {
				sub=c.getAssets().list(path);
			} catch(IOException e) {
			}
			// A path whose listing is not empty counts as a folder and is walked recursively. An
			// empty folder is added as if it were a file.
			if(sub!=null&&sub.length>0) {
				collectAssets(c,path,files);
			}
			else {
				files.add(path);
			}
		}
	}

	// ---------------------------------------------------------------- logging and tests

	public static void log(String s) {
		// String.valueOf makes a null message log as "null" instead of throwing.
		Log.d("fentero",String.valueOf(s));
	}

	/**
	 * Whether o is an instance of a class, or of a subclass of one, whose name contains name.
	 */
	public static boolean isKindOfClass(Object o,String name) {
		if(o==null||name==null) {
			return false;
		}
		// Only superclasses are walked, not interfaces. The match is a substring of the fully
		// qualified name, so "LIST" matches fentero.ANDROID.XLIST.
		for(Class c=o.getClass();c!=null;c=c.getSuperclass()) {
			if(c.getName().indexOf(name)>=0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validation of a form condition: its "condition" (or "conditions") tested as the
	 * "condition" action tests it, with the validation as its record; without one it is valid.
	 */
	public static boolean isValid(Hashtable condition) throws Exception {
		// A value under either key starts the test. The test runs on the current page of the top
		// activity's navigator.
		if(getStr(condition,"condition")==null&&getStr(condition,"conditions")==null) {
			return true;
		}
		return ((DELEGATE)getTopActivity()).rootNavigator.currentController.testCondition(condition);
	}
}
