/*
 * Runs a stack-style page navigator for an activity: one controller's view is on screen inside a
 * view flipper, under a navigation bar with a title, a back button and optional header views, and
 * above it a prompt strip. Push and modal calls push the old current controller onto controllers
 * and add the new view to the flipper at position index; replace swaps the view at index-1. Back,
 * pop and dismiss calls lower index and flip back. The pop itself (stack pop, view removal, title
 * refresh) runs in closeLastView or removeLastView, either directly or from an animation listener
 * when the out-animation ends. The controller most recently taken off stays in
 * lastRemovedController, and its drawables are released only at the next navigation step; bar
 * visibility and the last title are mirrored into MANAGER fields so setTitle2 can restore them.
 */
package fentero.ANDROID;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XNavigationController
{
	/**
	 * Controllers below the current one, oldest at the bottom; currentController itself is not in
	 * it. pushViewController and modalViewController push onto it, closeLastView and
	 * removeLastView pop it, and makeViewAsFirst removes from position 1 through the Vector
	 * methods of Stack.
	 */
	public Stack controllers;
	/**
	 * Full-size overlay added by showActivityIndicator and removed by hideActivityIndicator; null
	 * while touch is enabled.
	 */
	private XButton activityIndicator;
	public Hashtable objects;
	public Hashtable objIds;
	/**
	 * Page count at which a back step still stays inside this activity. goBack, closeActivity and
	 * popViewController flip back only while index > rootIndex-1 (two or more pages) and otherwise
	 * finish or refuse. popToRootViewController trims the flipper down to this count.
	 */
	public int rootIndex = 2;

	/**
	 * Click handler that createBackButton sets on the back button. It calls goBack() and drops any
	 * exception, so a failed back step never reaches the click dispatcher.
	 */
	public class ButtonListener implements View.OnClickListener {
		private XNavigationController owner;
		public ButtonListener(XNavigationController o){
			owner = o;
		}
		@Override
		public void onClick(View v) {
			try {
				owner.goBack();
			}catch (Exception e){
			}
	    }
	}
	
	/**
	 * Gives an ImageButton press feedback through its drawable level: 1 while the finger is
	 * inside, 0 otherwise. goBack runs only on a release inside. The view must be an ImageButton,
	 * because each handled action casts it.
	 */
	public class TouchListener implements View.OnTouchListener {
		private XNavigationController owner;
		public TouchListener(XNavigationController o){
			owner = o;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	        boolean result = true;
	        final int action = event.getAction();
	        final int x = (int)event.getX();
	        final int y = (int)event.getY();
	        final int width = v.getMeasuredWidth();
	        final int height = v.getMeasuredHeight();
	        // Edge pixels count as outside, so a release on the border does not trigger goBack.
	        boolean inRange = (x > 0 && x < width && y > 0 && y < height);
	        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
	            if (inRange) {
	                ((ImageButton)v).setImageLevel(1);
	            } else {
	                // Move outside of button, simulate cancel
	                ((ImageButton)v).setImageLevel(0);
	            }
	        } else if (action == MotionEvent.ACTION_UP){
	            // Perform action
	            ((ImageButton)v).setImageLevel(0);
				try {
					if (inRange) owner.goBack();
				}catch (Exception e){
				}
	        } else if (action == MotionEvent.ACTION_CANCEL) {
                // Cancel button
                ((ImageButton)v).setImageLevel(0);
	        } else if (action == MotionEvent.ACTION_OUTSIDE) {
                // Cancel button
                ((ImageButton)v).setImageLevel(0);
	        } else {
	            // Other actions are left unconsumed. Returning true for ACTION_DOWN above is what
	            // keeps the move and up events of the same gesture coming to this listener.
	            result = false;
	        }
	        return result;
        }
	}

	public XLayout background = null;
	public Activity _activity = null;
	public Context _context = null;
	/**
	 * The delegate as a Context; both constructors set _activity and _context from the same
	 * object.
	 */
	public Context act = null;
	/**
	 * Holds one child per page in stack order; its displayed child is the current page.
	 */
	public XViewFlipper contentView = null;
	/**
	 * Bar holding titleLabel, backButton and the current header views; setTitle rebuilds its
	 * contents for each controller.
	 */
	public XAbsLayout navigationBar = null;
	public View toolBar = null;
	/**
	 * Vertical column of prompt, bar and flipper, centered inside the absolute-layout root so
	 * movePortrait and moveLandscape can resize it. It stays null on the older-platform path,
	 * where the column is the root itself.
	 */
	public LinearLayout linearView = null;
	/**
	 * Outermost view built here: a vertical LinearLayout on older platforms, otherwise an
	 * XAbsLayout that wraps linearView.
	 */
	public ViewGroup view = null;
	public int objId = 0;

	private TextView titleLabel;
	public TextView promptLabel;
	public XButton backButton = null;

	public XController currentController;
	/**
	 * Controller that was current before the latest pushViewController.
	 */
	public XController lastController;
	/**
	 * Controller popped by the latest close or remove step. Its drawables stay bound until the
	 * next back, modal, close or remove call releases them, so the page that is still sliding out
	 * keeps its images.
	 */
	public XController lastRemovedController;

	/**
	 * 0 means touch is enabled. disableTouchEvent only ever sets it to 1, so disables do not stack
	 * and a single enableTouchEvent call removes the indicator.
	 */
	private int touchDisableDepth = 0;
	
	/**
	 * Header views currently inside navigationBar, kept so setTitle can take them out before
	 * adding the next controller's headers.
	 */
	public XLayout currentHeaderRight = null;
	public XLayout currentHeaderLeft = null;
	public XLayout headerLayout = null;

	public boolean isPortrait = true;

	/**
	 * Number of pages in contentView. The visible page sits at index-1; a push adds at index and
	 * then increments it. After InitNavigationController the root alone gives 1.
	 */
	public int index ;
	/**
	 * Set by makeViewAsFirst and popToRootViewController; AnimationListener.onAnimationEnd clears
	 * it once the pop completes.
	 */
	public boolean goHome = false;
	/**
	 * Guards against overlapping back steps: goBack, closeActivity, popViewController and popup
	 * set it, and do nothing further while it is already true. closeLastView and removeLastView
	 * clear it.
	 */
	public boolean duringAnimation = false;
	
	/**
	 * In-animation listener used by pushFirstController. When the slide ends, makeViewAsFirst
	 * drops the pages between the root and the new one. The boolean argument is ignored.
	 */
	public class firstAnimationListener implements Animation.AnimationListener{
		private XNavigationController owner = null;
		public firstAnimationListener(XNavigationController obj,boolean r){
			owner = obj;
		}
	    public void onAnimationEnd(Animation animation) {
	    	try {
	    		
	    		owner.makeViewAsFirst();
	    		
	    	}catch (Exception e){
	    		System.out.println("onAnimationEnd:"+e.toString());
	    	}
	    }
	    public void onAnimationRepeat(Animation animation) {
	    	
	    }
	    public void onAnimationStart(Animation animation) {
	    	
	    }
	};

	/**
	 * Both constructors ignore their arguments and bind owner to the enclosing instance.
	 */
	public class unloadAnimationListener implements Animation.AnimationListener{
		private XNavigationController owner = null;
		public unloadAnimationListener(XNavigationController obj,boolean r){
			owner = XNavigationController.this;
		}
		public unloadAnimationListener(XNavigationController o, boolean r, String afterAnimation,
				Hashtable extra) {
			owner = XNavigationController.this;
		}
		public void onAnimationEnd(Animation animation) {
	    	try {
	    		
	    		XController c = owner.lastController;
	    		
	    	}catch (Exception e){
	    		System.out.println("onAnimationEnd:"+e.toString());
	    	}
	    }
	    public void onAnimationRepeat(Animation animation) {
	    	
	    }
	    public void onAnimationStart(Animation animation) {
	    	
	    }
	};

	/**
	 * Finishes a navigation step when its animation ends, choosing the step by actionName.
	 * pushActivity runs the new page's did-load hook, any other name closes the top page through
	 * closeLastView, and a null name uses removeLastView. refreshData is handed to that close
	 * step, and extra is applied afterwards for modal and closeActivity.
	 */
	public class AnimationListener implements android.view.animation.Animation.AnimationListener{
		/**
		 * Enclosing instance, used for currentController and goHome. navigationController is the
		 * instance passed in, which every shown caller sets to this.
		 */
		private XNavigationController outer = XNavigationController.this;
		private XNavigationController navigationController = null;
		private boolean refreshData = false;
		private String actionName = null;
		private Hashtable extra = null;

		/**
		 * refreshData is later passed to closeLastView or removeLastView.
		 */
		public AnimationListener(XNavigationController obj,boolean r){
			refreshData = r;
			navigationController = obj;
		}
		
		public AnimationListener(XNavigationController obj,boolean r, String an,Hashtable e){
			refreshData = r;
			navigationController = obj;
			actionName = an;
			extra = e;
		}

		
	    public void onAnimationEnd(Animation animation) {
	    	// Step marker printed with any exception, showing how far onAnimationEnd got.
	    	String where = "01";
	    	try {
	    		
	    		System.out.println("setDone:"+extra+":"+outer.currentController.plistUrl);
	    		// Push in-animations carry pushActivity. runOnDidLoad runs only if the page's data
	    		// has already loaded; a page that is not a PROTO throws ClassCastException, which
	    		// is caught below.
	    		if (actionName!=null){
	    			where = "02";
	    			if (actionName.equals("pushActivity")){
	    				if (((PROTO)outer.currentController).dataLoaded)  {
	    					where = "02a";
		    				((PROTO)outer.currentController).runOnDidLoad(null);
	    				}
	    			} else {
	    				where = "02b";
	    				// The out-animations of back steps and dismissModal end here. The top page
	    				// is popped off controllers and its view removed at index, which the
	    				// caller has already lowered.
	    				navigationController.closeLastView(refreshData);
	    			}
	    		} else {
	    			where = "03";
	    			navigationController.removeLastView(refreshData);
	    		}
    			where = "04";
	    		// Runs after the close, so extra goes to the page that is now current, for example
	    		// the one below a dismissed modal.
	    		if (outer.currentController!=null && extra!=null){
	    			if (actionName !=null && actionName.equals("modal")){
	    				where = "05";
	    				((PROTO)outer.currentController).processExtraActions(extra);	    				
	    			} else if (actionName!=null && actionName.equals("closeActivity")){
	    				where = "06";
	    				((PROTO)outer.currentController).processActivityResult(extra);	    				
	    			}
	    			// Cleared after use, so this listener applies its extra at most once.
	    			extra = null;
	    		}
	    		// Ends the go-home state set by makeViewAsFirst or popToRootViewController.
	    		outer.goHome = false;
	    	}catch (Exception e){
	    		System.out.println("onAnimationEnd:"+where+":"+e.toString());
	    	}
	    }
	    public void onAnimationRepeat(Animation animation) {
	    	
	    }
	    public void onAnimationStart(Animation animation) {
	    	
	    }
	};

	/**
	 * Builds the chrome with no page: prompt strip, navigation bar with title and hidden back
	 * button, and an empty flipper. It then restores the bar state from MANAGER through setTitle2.
	 * index stays 0, so setTitle does nothing until a page is added, for example by
	 * InitNavigationController2. DELEGATE is used as both Activity and Context.
	 */
	public XNavigationController(DELEGATE act){
		
		this.act = act;
		this._activity = act;
		this._context = this.act;

		controllers = new Stack();
		String where = "01";
		// Older platforms stack prompt, bar and flipper directly in a vertical LinearLayout. Newer
		// ones put that column inside an absolute layout sized to the device, which lets
		// movePortrait and moveLandscape resize it.
		if (Build.VERSION.SDK_INT<=12){
			try {
				view = new LinearLayout(this.act);
				view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				((LinearLayout)view).setOrientation(LinearLayout.VERTICAL);
		
				// Prompt label style: centered both ways, truncated at the end, font size 12, with
				// the promptbg.xml background.
				Hashtable pprop = new Hashtable();
				pprop.put("align","center");
				pprop.put("valign","center");
				pprop.put("truncate","end");
				pprop.put("fontsize",new Double(12));
				pprop.put("backgroundimage","promptbg.xml");
				where = "02";
				promptLabel = MANAGER.createLabel(this.act, pprop);

				contentView = new XViewFlipper(this.act);
				contentView.setAnimationCacheEnabled(true);
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));
				navigationBar = new XAbsLayout(this.act);
				titleLabel = new TextView(this.act);
				titleLabel.setTextColor(0xffffffff);
				titleLabel.setTextSize(MANAGER.scaleFontSize((float)MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
				Drawable navBarBackground=null;
				navBarBackground = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				// Falls back to titlebar.png when loadDrawable returns null for the configured
				// navigation background.
				if (navBarBackground==null){
					navBarBackground = MANAGER.loadDrawable("titlebar.png");
				}
				navigationBar.setBackgroundDrawable(navBarBackground);
				navigationBar.addViewToLeft(titleLabel, 0,0, 0,0);
				backButton = createBackButton();
				// createBackButton returns null on failure, and the bar is then built without a
				// back button.
				if (backButton!=null){	
					// backButtonMargin is used only if it yields at least four numbers, passed in
					// order. Otherwise the default puts navigationBarHeight/6 in the second and
					// fourth slots; for example, a bar height of 44 gives 7 by integer division.
					if (MANAGER.backButtonMargin != null ){
						float[] bmargins = MANAGER.getRealArray(MANAGER.backButtonMargin);
						if (bmargins!=null && bmargins.length>=4){
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, (int)bmargins[0],(int)bmargins[1],(int)bmargins[2],(int)bmargins[3]);
						} else {
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
						}
					} else {
						navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
					}
					// Hidden until a page is pushed. INVISIBLE keeps the button's space in the
					// bar.
					backButton.setVisibility(View.INVISIBLE);
				}
				headerLayout = new XAbsLayout(this.act,(Hashtable)null);
		
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
				// The prompt and bar get fixed heights from scaled MANAGER sizes; the flipper
				// fills the rest of the column.
				view.addView(promptLabel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.promptHeight)));
				view.addView(navigationBar, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.navigationBarHeight)));
				view.addView(contentView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				view.setBackgroundColor(MANAGER.getColor(MANAGER.frameBgColor));

				// Restores the bar, back-button and title state that an earlier setTitle saved in
				// MANAGER.
				setTitle2();
			}catch (Exception e){
				System.out.println("InitNavigationController01 init error "+where+":"+e.toString());
			}
		} else {
			try {
				// The outer absolute layout fills the window. linearView is placed centered at the
				// top, sized deviceWidth by deviceHeight-deviceHeightGap.
				view = new XAbsLayout(this.act,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				linearView = new LinearLayout(this.act);
				linearView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				linearView.setOrientation(LinearLayout.VERTICAL);
		
				Hashtable pprop = new Hashtable();
				pprop.put("align","center");
				pprop.put("valign","center");
				pprop.put("truncate","end");
				pprop.put("fontsize",new Double(12));
				pprop.put("backgroundimage","promptbg.xml");
				promptLabel = MANAGER.createLabel(this.act, pprop);
		
				contentView = new XViewFlipper(this.act);
				contentView.setAnimationCacheEnabled(true);
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));
				navigationBar = new XAbsLayout(this.act);
				titleLabel = new TextView(this.act);
				titleLabel.setTextColor(0xffffffff);
				titleLabel.setTextSize(MANAGER.scaleFontSize((float)MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
				Drawable navBarBackground=null;
				navBarBackground = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				if (navBarBackground==null){
					navBarBackground = MANAGER.loadDrawable("titlebar.png");
				}
				navigationBar.setBackgroundDrawable(navBarBackground);
				navigationBar.addViewToLeft(titleLabel, 0,0, 0,0);
				backButton = createBackButton();
				if (backButton!=null){	
					if (MANAGER.backButtonMargin != null ){
						float[] bmargins = MANAGER.getRealArray(MANAGER.backButtonMargin);
						if (bmargins!=null && bmargins.length>=4){
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, (int)bmargins[0],(int)bmargins[1],(int)bmargins[2],(int)bmargins[3]);
						} else {
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
						}
					} else {
						navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
					}
					backButton.setVisibility(View.INVISIBLE);
				}
				headerLayout = new XAbsLayout(this.act,(Hashtable)null);
		
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
				linearView.addView(promptLabel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.promptHeight)));
				linearView.addView(navigationBar, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.navigationBarHeight)));
				linearView.addView(contentView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				linearView.setBackgroundColor(MANAGER.getColor(MANAGER.innerFrameBgColor));
				((XAbsLayout)view).addViewToCenterTopReal(linearView, MANAGER.deviceWidth, MANAGER.deviceHeight-MANAGER.deviceHeightGap);				
				
				view.setBackgroundColor(MANAGER.getColor(MANAGER.frameBgColor));
		
				setTitle2();
			}catch (Exception e){
				System.out.println("InitNavigationController02 init error "+e.toString());
			}
		}
	}
	/**
	 * Starts with controller as the root page and currentController. If MANAGER.useVirtualActivity
	 * is set and the controller has no virtual activity, only the outer views are made and no
	 * flipper or bar is built. Otherwise InitNavigationController builds the whole chrome and adds
	 * the controller's view.
	 */
	public XNavigationController(DELEGATE act,XController controller) {
		
		this.act = act;
		this._activity = act;
		this._context = this.act;
		
		try {
			currentController = controller;
			controllers = new Stack();
			
			controller.navigationController = this;
			
			if (MANAGER.useVirtualActivity && controller.virtualActivity==null) {
				view = new XAbsLayout(this.act,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				linearView = new LinearLayout(this.act);
				linearView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				linearView.setOrientation(LinearLayout.VERTICAL);
				controller.navigationController = this;
			} else {	
				InitNavigationController(controller);
			}
		}catch (Exception e){
			System.out.println("XNavigationController init error "+e.toString());
		};
	}

	/**
	 * Inflates an animation resource by id from the app's resources through
	 * createAnimationFromXml; the result's duration is set to MANAGER.activityDuration. Parse and
	 * I/O failures are rethrown as Resources.NotFoundException carrying the cause. The finally
	 * block closes the parser whether or not an exception is thrown.
	 */
	public static Animation loadAnimation(int id) throws Resources.NotFoundException {
        XmlResourceParser parser = null;
        
		Context context = MANAGER.getAppDel();
        
        try {
            parser = context.getResources().getAnimation(id);
            return createAnimationFromXml(context, parser, null, Xml.asAttributeSet(parser));

        } catch (XmlPullParserException ex) {
            Resources.NotFoundException rnf = new Resources.NotFoundException("Can't load animation resource ID #0x" + Integer.toHexString(id));
            rnf.initCause(ex);
            throw rnf;
        } catch (IOException ex) {
            Resources.NotFoundException rnf = new Resources.NotFoundException("Can't load animation resource ID #0x" + Integer.toHexString(id));
            rnf.initCause(ex);
            throw rnf;
        } finally {
            if (parser != null) parser.close();
        }
    }
	
	/**
	 * Walks the tags under the parser's current depth and builds one animation per start tag. A
	 * set tag recurses to fill its AnimationSet with children, and each animation built is added
	 * to parent when there is one. attrs reads the attributes of whatever tag the parser is on.
	 * The animation returned is the last one built at this level, with its duration set to
	 * activityDuration; an unknown tag name throws.
	 */
	private final static Animation createAnimationFromXml(Context c, XmlPullParser parser, AnimationSet parent,AttributeSet attrs) throws XmlPullParserException, IOException {
        final int depth = parser.getDepth();
        Animation anim = null;
        int type;
        // Stops at the end tag that closes the starting depth, or at the end of the document; end
        // tags at deeper levels are skipped.
        while (((type=parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) 
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("set")) {
                anim = new AnimationSet(c, attrs);
                createAnimationFromXml(c, parser, (AnimationSet) anim,attrs);
            } else if (name.equals("alpha")) {
                anim = new AlphaAnimation(c, attrs);
            } else if (name.equals("scale")) {
                anim = new ScaleAnimation(c, attrs);
            } else if (name.equals("rotate")) {
                anim = new RotateAnimation(c, attrs);
            } else if (name.equals("translate")) {
                anim = new TranslateAnimation(c, attrs);
            } else {
                throw new RuntimeException("Unknown animation name: " + parser.getName());
            }
            if (parent != null) {
                parent.addAnimation(anim);
            }
        }
        anim.setDuration(MANAGER.activityDuration);
        return anim;
    }

	/**
	 * In-animation for a back step. A pushRightIn of zero or more is used as a resource id.
	 * Otherwise the page slides from one parent width to the left (-1.0) into place at
	 * accelerating speed.
	 */
	private static Animation createPushRightInAnimation(){
		Animation inAnimation = null;
		if (MANAGER.pushRightIn>=0) {
			inAnimation = loadAnimation(MANAGER.pushRightIn); 
		} else {
			inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			inAnimation.setDuration(MANAGER.activityDuration);
			inAnimation.setInterpolator(new AccelerateInterpolator());
		}
		return inAnimation;
	}
	/**
	 * Out-animation for a back step: the page slides one width to the right unless pushRightOut
	 * names a resource. Its listener carries actionName closeActivity, so the pop completes in
	 * closeLastView when the slide ends. animated becomes that listener's refreshData, and extra
	 * later goes to processActivityResult.
	 */
	private Animation createPushRightOutAnimation(boolean animated,Hashtable extra){
		Animation outAnimation = null;
		if (MANAGER.pushRightOut>=0) {
			outAnimation = loadAnimation(MANAGER.pushRightOut);
			outAnimation.setAnimationListener(new AnimationListener(this,animated,"closeActivity",extra));
		} else {
			outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			outAnimation.setDuration(MANAGER.activityDuration);
			outAnimation.setInterpolator(new AccelerateInterpolator());
			outAnimation.setAnimationListener(new AnimationListener(this,animated,"closeActivity",extra));
		}
		return outAnimation;
	}
	
	public String getTitle()
	{
		String title= (String) titleLabel.getText();
		return title;
	}

	/**
	 * Also stores the title on the current controller, so a later setTitle() keeps it and the next
	 * push uses it as back text.
	 */
	public void setTitle(String title){
		if (currentController!=null) currentController.title = title;
		titleLabel.setText(title);
	}
	public void setPrompt(String text)
	{
		promptLabel.setText(text);
		promptLabel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rebuilds the bar for currentController in this order: tint, bar and back-button visibility,
	 * right header, title and prompt text, left header, then the title's position. It does nothing
	 * while index is 0. Each visibility choice and the title are also written to MANAGER, so
	 * setTitle2 can restore them later.
	 */
	public void setTitle()
	{
		XController controller = currentController;
		
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);

		// 1. reset NavigationBar
		int width = 0;
		if (index>0) {
			if (controller!=null) {
				if (controller.tintColor != null){
					setTintColor(controller.tintColor);
				}
			}
			// Only the exact string YES hides the bar; null or any other value shows it.
			if (controller!=null && controller.hidenavbar!=null && controller.hidenavbar.equals("YES")){
				navigationBar.setVisibility(View.GONE);
				MANAGER.navigationBarVisible = false; 
			} else {
				navigationBar.setVisibility(View.VISIBLE);
				MANAGER.navigationBarVisible = true; 
			}
			if (controller!=null && controller.hidebackbtn!=null && controller.hidebackbtn.equals("YES")){
				backButton.setVisibility(View.GONE);
				MANAGER.backButtonVisible = false;
				width = 0;
			} else {
				backButton.setVisibility(View.VISIBLE);
				MANAGER.backButtonVisible = true;
				// the bar lays out the new back title later: the title is fitted to what it measures
				backButton.measure(0, 0);
				width = backButton.getMeasuredWidth();
			}

			// 2. get headerRight
			if (currentHeaderRight!=null) navigationBar.removeView((View)currentHeaderRight);
			// right stays 0 when there is no right header. Otherwise it is the header's measured
			// width, which moveView keeps clear of the title.
			int right = 0;
			if (controller!=null && controller.headerRight != null){
				currentHeaderRight = controller.headerRight;
				navigationBar.addViewToRight((View)currentHeaderRight, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0,6,0,6 );
				((View)currentHeaderRight).measure(0, 0);
				right = ((View)currentHeaderRight).getMeasuredWidth();
			} else currentHeaderRight = null;
			
			// 3. get headerLeft			
			if (currentHeaderLeft!=null) navigationBar.removeView((View)currentHeaderLeft);
			// 4. get titleText
			String titleText = null;
			// The title also goes to MANAGER.lastTitle, which setTitle2 uses as the back text in a
			// bar built later.
			if (controller!=null && controller.title != null){
				titleText = controller.title;
				titleLabel.setText(titleText);
				MANAGER.lastTitle = titleText; 
			} else {
				titleLabel.setText("");
				MANAGER.lastTitle = ""; 
			}
			// A non-null prompt shows the strip above the bar and sets MANAGER.promptVisible.
			// Otherwise the strip is emptied and set GONE, so it takes no height.
			if (controller!=null && controller.prompt != null){
				titleText = controller.prompt;
				promptLabel.setText(titleText);
				promptLabel.setVisibility(View.VISIBLE);
				MANAGER.promptVisible = true; 
			} else {
				promptLabel.setText("");
				promptLabel.setVisibility(View.GONE);
				MANAGER.promptVisible = false; 
			}
			if (controller!=null && controller.headerLeft != null){
				currentHeaderLeft = controller.headerLeft;
				navigationBar.addViewToLeft((View)currentHeaderLeft, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0,6,0,6);
			} else currentHeaderLeft = null;
			// 5. set titleRect
			if (controller!=null && controller.titleRect != null){
				// titleRect holds x, y, width and height. For example, {40, 0, 200, 44} places a
				// 200 by 44 title 40 from the left and 0 from the top.
				RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(controller.titleRect[2],controller.titleRect[3]);
				pm.setMargins(controller.titleRect[0], controller.titleRect[1], 0, 0);
				navigationBar.updateViewLayout(titleLabel, pm);
			} else {
				// Without an explicit rectangle the title is fitted between the back button width
				// and the right header width, in the bar's width less its padding and the 2 units
				// that moveView leaves after the back button.
				titleLabel.measure(0, 0);
				// The padding is unscaled back to layout units to match vWidth. For example,
				// vWidth 320 with padding that unscales to 6 leaves 312 for the title between
				// width and right.
				int barPadding = (int)MANAGER.unscaleX(navigationBar.getPaddingLeft()+navigationBar.getPaddingRight());
				navigationBar.moveView(titleLabel,MANAGER.vWidth-barPadding-2,width,right);
			}
		}
	}

	/**
	 * Reapplies visibility saved in MANAGER by setTitle, for a bar built without a page. The back
	 * button shows MANAGER.lastTitle, or Back when that is empty, and the bar follows
	 * navigationBarVisible.
	 */
	public void setTitle2()
	{
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		if (MANAGER.backButtonVisible){
			backButton.setVisibility(View.VISIBLE);
			if (MANAGER.lastTitle!=null && MANAGER.lastTitle.length()>0){
				setBackButtonTitle(MANAGER.lastTitle);
			} else setBackButtonTitle("Back");
			navigationBar.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.GONE);			
		}
		if (MANAGER.navigationBarVisible){
			navigationBar.setVisibility(View.VISIBLE);
		} else {
			navigationBar.setVisibility(View.GONE);
		}
		if (MANAGER.promptVisible){
			promptLabel.setVisibility(View.VISIBLE);
		} else {
			promptLabel.setVisibility(View.GONE);
		}
		int width = backButton.getWidth();
		promptLabel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the back button: configured text colour, size and background; ellipsis at the start,
	 * so a long title keeps its end; default text; and a click listener that calls goBack. Any
	 * failure is logged and yields null instead of an exception.
	 */
	public XButton createBackButton() throws Exception {
		XButton button;
		try {
			button = new XButton(this._context, (XController)null);
			button.setTextColor(MANAGER.backButtonTextColor);
			double fs = MANAGER.backButtonFontSize;
			button.setEllipsize(TextUtils.TruncateAt.START);
			Drawable bd = null;
			bd = MANAGER.loadDrawable(MANAGER.backButtonBackground);  
			button.setTextSize((float)fs);
			button.setBackgroundDrawable(bd);
			
			ButtonListener eventHandler = new ButtonListener(this);
			button.setText(MANAGER.backButtonDefaultText);
			button.setOnClickListener(eventHandler);	
		}catch (Exception e){
			button = null;
			System.out.println("createTextButton error"+e.toString());
		}
		return button;
	}
	/**
	 * Replaces the bar background with a top-to-bottom gradient through the given colours.
	 * setTitle calls it for a page that has a tintColor.
	 */
	public void setTintColor(int[] colors){
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
		navigationBar.setBackgroundDrawable(gradient);				
	}

	/**
	 * Resizes the centered column to deviceWidth by deviceHeight-deviceHeightGap, then tells the
	 * current page and every stacked page about the change. It sets MANAGER.isPortrait, not this
	 * object's isPortrait field. Errors are only logged.
	 */
	public void movePortrait(){
		try { 
			MANAGER.isPortrait = true;
			RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(MANAGER.deviceWidth,MANAGER.deviceHeight-MANAGER.deviceHeightGap);
			pm.addRule(RelativeLayout.CENTER_IN_PARENT);
			pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			view.updateViewLayout(linearView, pm);
			
			if (currentController!=null){
				currentController.onPortrait();
				MANAGER.log("PORTRAIT:"+currentController);
				Object[] ac = controllers.toArray();
				for (int i=0;i<ac.length;i++){
					MANAGER.log("PORTRAIT01:"+ac[i]);
					((XController)ac[i]).onPortrait();
				}
			}
		}catch (Exception e) {
			System.out.println("MovePortrait error:"+e.toString());
		}
	}

	/**
	 * Landscape swaps the device dimensions: width becomes deviceHeight and height becomes
	 * deviceWidth-deviceHeightGap. For example, a 480x800 device with a gap of 50 gives 800x430.
	 */
	public void moveLandscape(){
		try {
			MANAGER.isPortrait = false;
			RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(MANAGER.deviceHeight,MANAGER.deviceWidth-MANAGER.deviceHeightGap);
			pm.addRule(RelativeLayout.CENTER_IN_PARENT);
			pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			view.updateViewLayout(linearView, pm);
			
			if (currentController!=null){
				currentController.onLandscape();
				Object[] ac = controllers.toArray();
				for (int i=0;i<ac.length;i++){
					((XController)ac[i]).onLandscape();
				}
			}
		}catch (Exception e) {
			System.out.println("MovePortrait error:"+e.toString());
		}
	}
	/**
	 * Shows the covering activity indicator on the first call only; further calls while touch is
	 * disabled change nothing.
	 */
	public void disableTouchEvent(){
		try {
			if (touchDisableDepth <= 0) {
				touchDisableDepth = 1;
				showActivityIndicator(null);
			}
		}catch (Exception e){
			System.out.println("disableTouchEvent "+e.toString());
		}
	}

	/**
	 * disableTouchEvent never raises the depth above 1, so one call here ends the disabled state
	 * and removes the indicator.
	 */
	public void enableTouchEvent(){
		if (touchDisableDepth > 1){
			touchDisableDepth--;
		} else {
			touchDisableDepth = 0;
			hideActivityIndicator();
		}
	}
	
	/**
	 * Adds a new full-size XButton over the layout, with the current page's activityindicator
	 * image as its background; pp may supply backgroundcolor. It needs view to be an XAbsLayout
	 * and a current controller; otherwise the exception is swallowed.
	 */
	protected final void showActivityIndicator(Hashtable pp){
		// 0x00ffdddd has zero alpha, so the default colour is fully transparent.
		int backgroundColor = 0x00ffdddd;
		try {
			this.activityIndicator = new XButton(this.act, (XController)null);
			if (pp!=null) backgroundColor = MANAGER.getColor(pp,"backgroundcolor",0x00ffdddd);
			activityIndicator.setBackgroundColor(backgroundColor);
			Drawable d = currentController.getImage("activityindicator");
			activityIndicator.setBackgroundDrawable(d);
			((XAbsLayout)view).addViewToCenter(activityIndicator,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,0,0,0,0);
		}catch (Exception e){
			
		}
    }

    /**
     * With no indicator present, only the field is cleared.
     */
    protected final void hideActivityIndicator(){
    	if (activityIndicator!=null){
    		view.removeView(activityIndicator);
        }
        activityIndicator = null;
    }

	/**
	 * Builds the full chrome with controller's view as the flipper's first child, so index ends at
	 * 1 and controllers stays empty; a back step from there finishes the activity. The caller must
	 * already have set currentController to controller, because setTitle reads it to lay out the
	 * bar.
	 */
	public void InitNavigationController(XController controller)
	{
		index = 0;
		DELEGATE app = (DELEGATE)_activity;
		if (Build.VERSION.SDK_INT<12){
			try {
				view = new LinearLayout(app);
				view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				((LinearLayout)view).setOrientation(LinearLayout.VERTICAL);
		
				Hashtable pprop = new Hashtable();
				pprop.put("align","center");
				pprop.put("valign","center");
				pprop.put("truncate","end");
				pprop.put("fontsize",new Double(12));
				pprop.put("backgroundimage","promptbg.xml");
				promptLabel = MANAGER.createLabel(app, pprop);

				contentView = new XViewFlipper(app);
				contentView.setAnimationCacheEnabled(true);
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));
				// The root page goes in at position 0, and index becomes 1.
				contentView.addView((View) controller.view, index++, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				MANAGER.log("INIT "+controller.plistUrl);
				navigationBar = new XAbsLayout(app);
				titleLabel = new TextView(app);
				titleLabel.setTextColor(0xffffffff);
				titleLabel.setTextSize(MANAGER.scaleFontSize((float)MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
				Drawable navBarBackground=null;
				navBarBackground = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				if (navBarBackground==null){
					navBarBackground = MANAGER.loadDrawable("titlebar.png");
				}
				navigationBar.setBackgroundDrawable(navBarBackground);
				navigationBar.addViewToLeft(titleLabel, 0,0, 0,0);
				backButton = createBackButton();
				if (backButton!=null){	
					if (MANAGER.backButtonMargin != null ){
						float[] bmargins = MANAGER.getRealArray(MANAGER.backButtonMargin);
						if (bmargins!=null && bmargins.length>=4){
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, (int)bmargins[0],(int)bmargins[1],(int)bmargins[2],(int)bmargins[3]);
						} else {
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
						}
					} else {
						navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
					}
					backButton.setVisibility(View.INVISIBLE);
				}
				
				// A non-empty backTitle on the root is shortened to fit a third of the screen,
				// with ... added if it was cut.
				if (controller.backTitle!=null && controller.backTitle.length()>0) {
					setBackButtonTitle(controller.backTitle);
				} 
				
				headerLayout = new XAbsLayout(app,(Hashtable)null);
		
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
				view.addView(promptLabel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.promptHeight)));
				view.addView(navigationBar, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.navigationBarHeight)));
				view.addView(contentView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				view.setBackgroundColor(MANAGER.getColor(MANAGER.frameBgColor));

				setTitle();
				setTitle();
			}catch (Exception e){
				System.out.println("InitNavigationController init error "+e.toString());
			}		
		} else {
			try {
				view = new XAbsLayout(app,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				linearView = new LinearLayout(app);
				linearView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				linearView.setOrientation(LinearLayout.VERTICAL);
		
				Hashtable pprop = new Hashtable();
				pprop.put("align","center");
				pprop.put("valign","center");
				pprop.put("truncate","end");
				pprop.put("fontsize",new Double(12));
				pprop.put("backgroundimage","promptbg.xml");
				promptLabel = MANAGER.createLabel(app, pprop);

				contentView = new XViewFlipper(app);
				contentView.setAnimationCacheEnabled(true);
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));

				contentView.addView((View) controller.view, index++, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				MANAGER.log("INIT "+controller.plistUrl);
				navigationBar = new XAbsLayout(app);
				titleLabel = new TextView(app);
				titleLabel.setTextColor(0xffffffff);
				titleLabel.setTextSize(MANAGER.scaleFontSize((float)MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
				Drawable navBarBackground=null;
				navBarBackground = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				if (navBarBackground==null){
					navBarBackground = MANAGER.loadDrawable("titlebar.png");
				}
				navigationBar.setBackgroundDrawable(navBarBackground);
				navigationBar.addViewToLeft(titleLabel, 0,0, 0,0);
				backButton = createBackButton();
				if (backButton!=null){	
					if (MANAGER.backButtonMargin != null ){
						float[] bmargins = MANAGER.getRealArray(MANAGER.backButtonMargin);
						if (bmargins!=null && bmargins.length>=4){
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, (int)bmargins[0],(int)bmargins[1],(int)bmargins[2],(int)bmargins[3]);
						} else {
							navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
						}
					} else {
						navigationBar.addViewToLeft(backButton, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0, MANAGER.navigationBarHeight/6,0, MANAGER.navigationBarHeight/6 );
					}
					backButton.setVisibility(View.INVISIBLE);
				}
				
				if (controller.backTitle!=null && controller.backTitle.length()>0) {
					setBackButtonTitle(controller.backTitle);
				} 
				
				headerLayout = new XAbsLayout(app,(Hashtable)null);
		
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
				linearView.addView(promptLabel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.promptHeight)));
				linearView.addView(navigationBar, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, MANAGER.scaleSize(MANAGER.navigationBarHeight)));
				linearView.addView(contentView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				linearView.setBackgroundColor(MANAGER.getColor(MANAGER.innerFrameBgColor));
				((XAbsLayout)view).addViewToCenterTopReal(linearView, MANAGER.deviceWidth, MANAGER.deviceHeight-MANAGER.deviceHeightGap);				
				
				view.setBackgroundColor(MANAGER.getColor(MANAGER.frameBgColor));

				setTitle();
			}catch (Exception e){
				System.out.println("InitNavigationController init error "+e.toString());
			}		
		}
	}
	
	/**
	 * Makes controller the root of an already built chrome: index restarts at 0 and its view is
	 * added at position 0. A view that still has a parent is detached by clearing all of that
	 * parent's children. controllers and the flipper's existing children are left as they are.
	 */
	public void InitNavigationController2(XController controller) {
		index = 0;
		currentController = controller;
		ViewGroup pp = (ViewGroup) ((View) controller.view).getParent();
		if (pp!=null)pp.removeAllViews();
		
		contentView.addView((View) controller.view, index++, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		if (controller.backTitle!=null && controller.backTitle.length()>0) {
			setBackButtonTitle(controller.backTitle);
		} 
		setTitle();
	}
	
	public XController getTopController()
	{
		return this.currentController;
	}
	
	public void pushViewController(XController controller)
	{
		pushViewController(controller,true);
	}

	public void pushViewController(XController controller,boolean animated)
	{
		pushViewController(controller,animated,null);
	}

	/**
	 * Counts how many leading characters of text fit in a third of deviceWidth with the label's
	 * paint, dropping one character at a time but never going below 3. For example, deviceWidth
	 * 720 gives a limit of 240 px, so a title measuring 300 px is shortened until its prefix
	 * measures 240 or less. Text of 3 characters or fewer is returned whole.
	 */
	public int getProperTextLength(TextView label,String text){
		// Shorten the text until it fits in a third of the screen width
		Rect bounds = new Rect(); 
		Paint textPaint = label.getPaint(); 
		textPaint.getTextBounds(text, 0, text.length(), bounds); 
		int textWidth = bounds.width(); 					
		int length = text.length();
		int maxwidth = MANAGER.deviceWidth / 3;
		while (textWidth>maxwidth && length>3){
			length--;
			textPaint.getTextBounds(text, 0, length, bounds);
			textWidth = bounds.width(); 					
		}
		return length;
	}
	
	/**
	 * Cuts the title to the measured length and appends ... when anything was dropped, so the
	 * shown text can end up slightly wider than the third.
	 */
	public void setBackButtonTitle(String backTitle){
		int length = getProperTextLength(backButton, backTitle);
		String btext = backTitle.substring(0, length);
		if (length<backTitle.length()){
			btext = btext+"...";
		}
		backButton.setText(btext);		
	}

	/**
	 * Makes controller the new top page. The current page gets its leave hooks and lends its
	 * shortened title as the new page's backTitle; it is then pushed on controllers, and the new
	 * view is added at index, which is incremented. Animated pushes slide in from the right while
	 * the old page slides left; unanimated pushes call runOnDidLoad at once. currentController
	 * must not be null, because its modalManager is read.
	 */
	public void pushViewController(XController controller, boolean animated,Animation animation)
	{
		System.out.println("controlers size0 "+index+":"+controllers.size()+":"+currentController);
		// Only a PROTO page gets the leave hooks and donates its title; otherwise the new page
		// keeps whatever backTitle it had.
		if (currentController!=null && MANAGER.isKindOfClass(currentController, "PROTO")){
			currentController.viewWillDisappear();
			((PROTO)currentController).onLeave();
			// A null title falls back to the default back text and an empty backTitle;
			// removeLastView and closeLastView also read an empty backTitle as the default.
			if (currentController.title!=null){
				String backTitle = currentController.title;
				int length = getProperTextLength(backButton, backTitle);
				backTitle = backTitle.substring(0, length);
				if (length<currentController.title.length()){
					backTitle = backTitle+"...";
				}
				backButton.setText(backTitle);
				controller.backTitle = backTitle;
			} else {
				backButton.setText(MANAGER.backButtonDefaultText);
				controller.backTitle = "";
			}
		}
		// The new page inherits the current page's modalManager.
		controller.modalManager = currentController.modalManager;
		
		lastController = currentController;
		controllers.push(currentController);
		currentController = controller;
		
		controller.navigationController = this;

		// A contentsize entry in the page properties wraps the view in an XScrollLayout. XLIST
		// pages get the flipper's current measured pixel size instead of FILL_PARENT; other pages
		// fill it.
		if (currentController.properties!=null){
			String csize = (String)MANAGER.getProp(currentController.properties, "contentsize");
			if (csize!=null){
				XScrollLayout scrollView = new XScrollLayout(this._activity);
				scrollView.addView((ViewGroup)controller.view);
				contentView.addView(scrollView, index++, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				System.out.println("push scrollable view");
			} else {
				if (MANAGER.isKindOfClass(controller, "XLIST")){
					contentView.addView((View)controller.view, index++, new ViewGroup.LayoutParams(this.contentView.getMeasuredWidth(), this.contentView.getMeasuredHeight()));				
				} else {
					contentView.addView((View)controller.view, index++, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				}
			}
		} else {
			contentView.addView((View)controller.view, index++, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		

		if (animated) {
			// A caller-supplied animation replaces the default in-animation and keeps its own
			// listener, as with pushFirstController. The default one has a pushActivity listener.
			if (animation==null){
				Animation inAnimation = null;
				if (MANAGER.pushLeftIn>=0) {
					inAnimation = loadAnimation(MANAGER.pushLeftIn); 
					inAnimation.setAnimationListener(new AnimationListener(this,false,"pushActivity",null));
				} else {
					// The default slides from one parent width to the right (1.0) to 0; the
					// outgoing page moves from 0 to -1, to the left.
					inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
					inAnimation.setDuration(MANAGER.activityDuration);
					inAnimation.setInterpolator(new AccelerateInterpolator());
					inAnimation.setAnimationListener(new AnimationListener(this,false,"pushActivity",null));
				}
				animation = inAnimation;
			}
			
			contentView.setInAnimation(animation);

			Animation outAnimation = null;
			if (MANAGER.pushLeftOut>=0) {
				outAnimation = loadAnimation(MANAGER.pushLeftOut);
			} else {
				outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
				outAnimation.setDuration(MANAGER.activityDuration);
				outAnimation.setInterpolator(new AccelerateInterpolator());
			}
			contentView.setOutAnimation(outAnimation);

			Thread thread=new Thread(){
				public void run(){
					try{
						sleep(10);
						Message msg = Message.obtain();
						flipHandler.sendMessage(msg);
					}catch(Exception e){
					}
				}
			};
		} else {
			// With no animation, no listener will fire, so runOnDidLoad runs here. The
			// ClassCastException from a non-PROTO page is ignored.
			contentView.setInAnimation(null);
			contentView.setOutAnimation(null);
			try {
				if (((PROTO)currentController).dataLoaded) {
					((PROTO)currentController).runOnDidLoad(null);
				}
			} catch (Exception rc) {
				
			}
		}
		// setTitle runs before showNext, so the bar already shows the new page while the flip
		// runs.
		backButton.setVisibility(View.VISIBLE);
		setTitle();
		contentView.showNext();
	}

	/**
	 * Pushes controller with an in-animation whose end calls makeViewAsFirst, leaving only the
	 * root and this page in the flipper and the stack. With animated false the animation is never
	 * used, so nothing is trimmed.
	 */
	public void pushFirstController(XController controller, boolean animated)
	{
		Animation animation = null;
		if (MANAGER.pushLeftIn>=0) {
			animation = loadAnimation(MANAGER.pushLeftIn); 
			animation.setAnimationListener(new firstAnimationListener(this,false));
		} else {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			animation.setDuration(MANAGER.activityDuration);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new firstAnimationListener(this,false));
		}
		
		pushViewController(controller,animated,animation);
	}

	/**
	 * Advances the flipper in response to a message. A Handler made without a Looper argument runs
	 * handleMessage on the thread that built this object.
	 */
	@SuppressLint("HandlerLeak")
	Handler flipHandler = new Handler(){
		public void handleMessage(Message msg){
			try {
				contentView.showNext();
			} catch (Exception e) {
				MANAGER.log("==================================Form init fail "+e.toString());
			}
		}
	};
	
	/**
	 * Swaps the top page for controller without touching the controllers stack or index. The new
	 * page inherits modalManager and modalRoot, the old page's drawables are released at once, its
	 * view at index-1 is removed, and the new view goes in at the same position with no animation.
	 * It needs a current controller and a PROTO controller; failures are logged with the step
	 * marker.
	 */
	public void replaceViewController(XController controller)
	{
		String where = "01";
		try {

			if (currentController!=null){
				
				controller.modalManager = currentController.modalManager;
				controller.modalRoot = currentController.modalRoot;
				
				where = "02";
	
				((PROTO)controller).navigationController = this;
				
				MANAGER.log("unbind at replaceViewController");
				currentController.unbindDrawables();
				where = "03";
				
				currentController = controller;
				if (contentView!=null){
					contentView.removeViewAt(index - 1);
					where = "04";
					contentView.setInAnimation(null);
					contentView.setOutAnimation(null);
					where = "05";
					if (controller.view!=null){
				        contentView.addView((View)controller.view, index-1, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				        contentView.showNext();
					}
			        where = "06";
			        
				    System.out.println("current.navigator:"+((PROTO)controller).plistUrl+":"+index+":"+controllers.size());
				}
				setTitle();
			} else {
				System.out.println("currentController no assigned:");				
			}
		}catch (Exception e){
			System.out.println("replaceViewController:"+where+":"+controller.plistUrl+":"+e.toString());
		}
	}
	
	public void modalViewController(XController controller)
	{
		modalViewController(controller,null);
	}
	
	/**
	 * Shows controller as a modal page. The current page is pushed and becomes its modalManager,
	 * controller is marked modalRoot so dismissModal knows where to stop, and hidebackbtn YES
	 * keeps setTitle from showing the back button. Unless withAnimation is NO, the new page slides
	 * up from the bottom while the old one slides off the top. No listener is attached, so nothing
	 * runs when the slide ends.
	 */
	public void modalViewController(XController controller,String withAnimation)
	{
		currentController.viewWillDisappear();
		// As on the back paths, the page kept from the last back step is released before a new
		// page goes on screen.
		if (lastRemovedController!=null){
			lastRemovedController.unbindDrawables();
			lastRemovedController = null;
		}
		
		controller.modalManager = currentController;
		controllers.push(currentController);
		controller.modalRoot = true;
	
		controller.hidebackbtn = "YES";
		currentController = controller;
		controller.navigationController = this;
		if (currentController.properties!=null){
			String csize = (String)MANAGER.getProp(currentController.properties, "contentsize");
			if (csize!=null){
				XScrollLayout scrollView = new XScrollLayout(this._activity);
				scrollView.addView((ViewGroup)controller.view);
				contentView.addView(scrollView, index++, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));				
			} else {
				contentView.addView((View)controller.view, index++, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			}
		} else {
			contentView.addView((View)controller.view, index++, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		}

		System.out.println("controolers size "+index+":"+controllers.size());
		
		if (withAnimation!=null && withAnimation.equals("NO")) {
			contentView.setInAnimation(null);
			contentView.setOutAnimation(null);
		} else {
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			animation.setDuration(MANAGER.inFromBottomDuration);
			animation.setInterpolator(new AccelerateInterpolator());
			contentView.setInAnimation(animation);
			
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
			animation.setDuration(MANAGER.outToTopDuration);
			animation.setInterpolator(new AccelerateInterpolator());
			contentView.setOutAnimation(animation);
		}
		
		contentView.showNext();
		
		backButton.setVisibility(View.GONE);
		setTitle();
	}

	public void removeLastView() throws Exception 
	{
		removeLastView(false);
	}
	
	/**
	 * Completes a back step whose index was already lowered. It removes the flipper child at index
	 * and sets back-button visibility. It releases the page kept from the previous step, keeps the
	 * closing page in lastRemovedController, and pops the page below into currentController,
	 * restoring its back text and title. With refreshData an XFORM reloads and an XLIST rebuilds
	 * its header buttons. Errors are logged with the step marker and rethrown.
	 */
	public void removeLastView(boolean refreshData) throws Exception 
	{
		String where = "01";
		try {
			duringAnimation = false;
			contentView.removeViewAt(index);
			
			// index now counts the remaining pages. Going from three pages to two keeps the
			// button, because a page is still below; one page hides it.
			if (index > 1)
			{
				backButton.setVisibility(View.VISIBLE);
			}
			else
			{
				backButton.setVisibility(View.INVISIBLE);
			}
			where +="02";
			// previous view can be current because of goback... So we had to unbind
			if (lastRemovedController!=null){
				MANAGER.log("unbind at removeLastView");
				lastRemovedController.unbindDrawables();
			}
			lastRemovedController = currentController;
			currentController = (XController) controllers.pop();
			where +="03";
			if(currentController.backTitle!=null&&currentController.backTitle.length()>0)
			{
				where +="04";
				backButton.setText(currentController.backTitle);
			}
			else
			{
				where +="05";
				backButton.setText(MANAGER.backButtonDefaultText);
			}
			
			setTitle();
			if (refreshData){
				System.out.println("refresh data");
				if (MANAGER.isKindOfClass(currentController, "XFORM")){
					((XFORM)currentController).reloadData();					
				} else if (MANAGER.isKindOfClass(currentController, "XLIST")){
					((XLIST)currentController).initHeaderButtons();
				}
			}
		}catch (Exception e){
			System.out.println("removeLastView Error :"+where+":"+e.toString());
			throw e;
		}
	}

	/**
	 * Performs the same pop as removeLastView in a different order. The stack is popped before the
	 * view is removed, a failed view removal is only logged, and at the end the page returned to
	 * gets onReturn(refreshData). That page must be a PROTO; otherwise the cast fails and the
	 * error is rethrown.
	 */
	public void closeLastView(boolean refreshData) throws Exception 
	{
		String where = "01";
		try {
			duringAnimation = false;

			System.out.println("Close And Unbind "+currentController);
			if (lastRemovedController!=null){
				MANAGER.log("unbind at closeLastView");
				lastRemovedController.unbindDrawables();
			}
			lastRemovedController = currentController;
			currentController = (XController) controllers.pop();
			try {
				contentView.removeViewAt(index);
				if (index > 1)
				{
					backButton.setVisibility(View.VISIBLE);
				}
				else
				{
					backButton.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				System.out.println("close last view error:"+e.toString());
			}
			
			System.out.println("controlers closed size "+index+":"+controllers.size());
			if (currentController!=null){
				where +="03";

				if(currentController.backTitle!=null&&currentController.backTitle.length()>0)
				{
					where +="04";
					backButton.setText(currentController.backTitle);
				}
				else
				{
					where +="05";
					backButton.setText(MANAGER.backButtonDefaultText);
				}
				setTitle();
				if (refreshData){
					System.out.println("refresh data");
					if (MANAGER.isKindOfClass(currentController, "XFORM")){
						((XFORM)currentController).reloadData();					
					} else if (MANAGER.isKindOfClass(currentController, "XLIST")){
						((XLIST)currentController).initHeaderButtons();
					}
				}
				((PROTO)currentController).onReturn(refreshData);
			} else {
				System.out.println("close last view error:-currentController not defiend");
			}
		}catch (Exception e){
			System.out.println("closeLastView Error :"+where+":"+e.toString());
			throw e;
		}
	}

	/**
	 * Closes the modal that the current page belongs to. Pages above the modal root are popped and
	 * released, and their views are removed from just below the top. The remaining step slides the
	 * top page down and lets the listener close it with extra. Example: root, page1, modal, page3
	 * (index 4). One pop finds the modal, and its view at position 2 is removed. index goes to 2,
	 * and the listener pops page1 and removes page3, leaving root and page1.
	 */
	public void dismissModal(Hashtable extra) throws Exception
	{
		if (currentController!=null && MANAGER.isKindOfClass(currentController, "PROTO"))  {
			
			currentController.viewWillDisappear();
			((PROTO)currentController).onLeave();

			int dismissCount = 0;
			System.out.println("dismiss "+index+":"+currentController.plistUrl+":"+controllers.size());
			if (!currentController.modalRoot) {
				XController ctrl = (XController)controllers.pop();
				index--;
				dismissCount++;
				// Further pages inside the modal are popped until a modalRoot is reached, but
				// never below two pages.
				while (!ctrl.modalRoot && index>2){
					index--;
					dismissCount++;
					System.out.println("dismissController:"+index+":"+ctrl.plistUrl);
					ctrl.unbindDrawables();				
					ctrl = (XController)controllers.pop();
				}
				//	We must relese last controller, because current is modal-controller
				ctrl.unbindDrawables();				
			}
			// Each removal is at index-1 with index already lowered, so the top view, still
			// displayed, stays in place for the closing slide.
			for(int i=0;i<dismissCount;i++){
				try {
					if (contentView!=null){
						contentView.removeViewAt(index-1);
					}
				} catch (Exception rc) {
					System.out.println("dismissView fail "+(index+i-1));
				}
			}
			// The slide down runs only while a page remains below. Its end calls closeLastView and
			// then processExtraActions(extra) on the page returned to.
			if (index>1) {
				
				index--;
				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
				animation.setDuration(MANAGER.inFromTopDuration);
				animation.setInterpolator(new AccelerateInterpolator());
				
				contentView.setInAnimation(animation);
				animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
				animation.setDuration(MANAGER.outToBottomDuration);
				animation.setAnimationListener(new AnimationListener(this,false,"modal",extra));
				animation.setInterpolator(new AccelerateInterpolator());
				contentView.setOutAnimation(animation);
				contentView.showPrevious();
			}
			System.out.println("dismissed "+index+":"+currentController.plistUrl+":"+controllers.size());
			
		} else {
			System.out.println("current controller not defined.");
		}
	}

	/**
	 * Null when there is no current page; a page that is not a PROTO throws ClassCastException.
	 */
	public String getCurrentPlistName()
	{
		String plistName = currentController!=null?((PROTO)currentController).plistUrl:null;
		return plistName;
	}
	
	public boolean goBack()
	{
		return goBack(false);
	}

	/**
	 * Immediate back step with no animation: index drops by one, the flipper shows the previous
	 * child, and closeLastView completes the pop right away. It returns true even when an
	 * animation was already running and nothing was done, and false only on an exception.
	 */
	public boolean popup(){
		currentController.viewWillDisappear();
		boolean result = false;
		try {
			if (lastRemovedController!=null){
				MANAGER.log("unbind at popup");
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			if (!duringAnimation){
				duringAnimation = true;
				if (currentController!=null && MANAGER.isKindOfClass(currentController, "PROTO"))  {
					((PROTO)currentController).onLeave();
				}
				index--;
				contentView.setInAnimation(null);
				contentView.setOutAnimation(null);
				contentView.showPrevious();
				closeLastView(false);
			}
			result = true;
		}catch (Exception e){
		}
		return result;
	}
	
	/**
	 * Pops one page without flipping or leave hooks, and only while more than rootIndex pages
	 * exist, so this path never goes below two pages.
	 */
	public void goBackIfPossible() {
		if (index > rootIndex){
			index--;
			try {
				closeLastView(false);
			} catch (Exception e){
				System.out.println("goBackException "+e.toString());
			}
		}
	}
	
	/**
	 * Back-button path. MANAGER.goBackHandler, if set, first gets a message with what 0, and the
	 * page gets viewWillDisappear; unless a transition is running, it also gets onLeave and its
	 * backAction. With two or more pages the view slides back, and the listener finishes the pop
	 * with animated as refreshData. With only the root, the activity finishes and the method
	 * returns false.
	 */
	public boolean goBack(boolean animated){
		MANAGER.log("goback "+animated);
		boolean result = true;
		if (MANAGER.goBackHandler!=null){
			Message msg = Message.obtain();
			msg.what = 0;
			MANAGER.goBackHandler.sendMessage(msg);
		}
		currentController.viewWillDisappear();
		try {
			if (lastRemovedController!=null){
				MANAGER.log("unbind at goback");
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			if (!duringAnimation){
				duringAnimation = true;
				if (currentController!=null && MANAGER.isKindOfClass(currentController, "PROTO"))  {
					((PROTO)currentController).onLeave();
					// the page's back-button action (event "setbackbuttonaction")
					currentController.doAction(_activity, currentController.backAction);
				}
				// index > 1 means a page lies below. For example, index 3 becomes 2 and the
				// flipper shows the page at position 1.
				if (index>rootIndex-1) {
					index--;
					contentView.setInAnimation(createPushRightInAnimation());
					contentView.setOutAnimation(createPushRightOutAnimation(animated,null));
					contentView.showPrevious();
					result = true;
				} else {
					duringAnimation = false;
					_activity.finish();						
					// Custom transitions are used only when both resource ids are set (zero or
					// more).
					if (MANAGER.pushRightIn>=0 && MANAGER.pushRightOut>=0){
						_activity.overridePendingTransition(MANAGER.pushRightIn, MANAGER.pushRightOut);
					}
					result =  false;
				}
			} else {
				result = true;
			}
		}catch (Exception e){
			System.out.println("goBAck error "+e.toString()+":"+animated+":"+duringAnimation+":"+index);
			result = false;
		}
		return result;
	}

	/**
	 * Works like goBack but carries a result. Inside the activity it slides back, and after
	 * closeLastView the listener hands extra to processActivityResult on the page below. From the
	 * root it ends the activity: resultCode (default 0) becomes the result code, and a Hashtable
	 * under extra's key extra is sent as XML in an intent extra of the same name. With extra null
	 * no result is set. A non-numeric resultCode throws NumberFormatException, and the catch
	 * returns false before finish runs.
	 */
	@SuppressWarnings("rawtypes")
	public boolean closeActivity(Hashtable extra)
	{
		boolean result = true;
		try {
			if (lastRemovedController!=null){
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			if (!duringAnimation){
				String resultCode = extra!=null ? (String)extra.get("resultCode") : null;
				duringAnimation = true;
				if (currentController!=null && MANAGER.isKindOfClass(currentController, "PROTO"))  {
					((PROTO)currentController).onLeave();
				}
				if (index>rootIndex-1) {
					index--;
					contentView.setInAnimation(createPushRightInAnimation());
					contentView.setOutAnimation(createPushRightOutAnimation(false,extra));
					contentView.showPrevious();
					result =  true;
				} else {
					//	Return to previous Activity...
					Hashtable p = null;
					String code = "0";
					if (resultCode!=null) code = resultCode;
					if (extra!=null){
						p = (Hashtable)extra.get("extra");
						Intent intent = new Intent();
						if (p!=null){
							try {
								String xml = MANAGER.plistToXml(p);
								intent.putExtra("extra", xml);
							} catch (Exception e) {
								System.out.println("Launch activity error:"+e.toString());
							}
						}
						_activity.setResult(Integer.parseInt(code), intent);
			
					}
					duringAnimation = false;
					_activity.finish();						
					if (MANAGER.pushRightIn>=0 && MANAGER.pushRightOut>=0){
						_activity.overridePendingTransition(MANAGER.pushRightIn, MANAGER.pushRightOut);
					}
					result =  false;
				}
				
			} else {
				result = true;
			}
		}catch (Exception e){
			System.out.println("goBAck error "+e.toString());
			result = false;
		}
		return result;
	}
	
	/**
	 * Programmatic pop that returns false at the root instead of finishing the activity. Animated
	 * pops complete in the listener's closeLastView; unanimated ones flip at once and complete
	 * with removeLastView, which does not call onReturn.
	 */
	public boolean popViewController(boolean animated) throws Exception 
	{
		boolean result = true;
		if (!duringAnimation){
			duringAnimation = true;
			if (currentController!=null && MANAGER.isKindOfClass(currentController, "PROTO"))  {
				((PROTO)currentController).onLeave();
			}
			if (index>rootIndex-1) {
				index--;
				if (animated) {
					contentView.setInAnimation(createPushRightInAnimation());
					contentView.setOutAnimation(createPushRightOutAnimation(false,null));
					contentView.showPrevious();
				} else {
					contentView.setInAnimation(null);
					contentView.setOutAnimation(null);
					contentView.showPrevious();
					removeLastView(false);
				}
				result =  true;
			} else {
				result =  false;
			}
		} else {
			result = true;
		}
		return result;
	}

	public void popToRootViewController()
	{
		popToRootViewController(false);
	}
	
	/**
	 * Releases the drawables of the kept page, the current page and every stacked page, popping
	 * the stack empty along the way. currentController and index are left unchanged.
	 */
	public void unbindAllDrawables() {
		if (lastRemovedController!=null){
			MANAGER.log("unbind at unbinfall");
			lastRemovedController.unbindDrawables();
			lastRemovedController = null;
		}
		if (currentController!=null){
			currentController.unbindDrawables();
		}
		if (controllers!=null && !controllers.empty()) {
			XController c = (XController) controllers.pop();
			while(c!=null) {
				c.unbindDrawables();					
				
				if (!controllers.empty()) c = (XController) controllers.pop(); else c = null;
			}
		}
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Collapses the stack so only the root and the top page remain. It removes the flipper child
	 * and the stacked controller at position 1, index-2 times, then sets index to 2. Example:
	 * index 4 with stack [root, p1, p2] and p3 on top loses views 1 and 2 and controllers p1 and
	 * p2. That leaves views root and p3, stack [root] and index 2.
	 */
	public void makeViewAsFirst() {
		try {
			goHome = true;
			if (index>1){
				for(int i=1;i<index-1;i++){
					contentView.setInAnimation(null);
					contentView.setOutAnimation(null);
					if (contentView!=null){
						contentView.removeViewAt(1);
					}
					XController c = (XController) controllers.remove(1);
					MANAGER.log("unbind at makeViewAsFirst");
					c.unbindDrawables();					
				}
				index = 2;
			}
		}catch (Exception e){
			System.out.println("popToRootViewController "+e.toString());
		}
		
	}
	
	/**
	 * Returns to the root page. The views between the root and the top are removed from position
	 * 1, and the matching stacked controllers are popped and released until index equals
	 * rootIndex. The top page gets onPopToRoot, and a final slide back lets the listener's
	 * closeLastView pop to the root and remove the old top view. Example: index 4 removes two
	 * views, pops two controllers, then flips from index 2 to 1.
	 */
	public void popToRootViewController(boolean animated)
	{
		try {
			if (lastRemovedController!=null){
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			goHome = true;
			if (index>rootIndex) {
				// Runs index-rootIndex times, each time taking the view at position 1, so the root
				// at 0 and the displayed top view both stay.
				for(int i= rootIndex;i<index;i++){
					if (contentView!=null){
						contentView.removeViewAt(rootIndex-1);
					}
				}
				
			}
			while (index>rootIndex) {
				index--;
				if (controllers!=null) {
					XController c = (XController) controllers.pop();
					c.unbindDrawables();					
				}
			}
			
			if (currentController!=null && MANAGER.isKindOfClass(currentController, "PROTO"))  {
				((PROTO)currentController).onPopToRoot();
			}
			if (index>rootIndex-1) {
				index--;
				contentView.setInAnimation(createPushRightInAnimation());
				contentView.setOutAnimation(createPushRightOutAnimation(animated,null));
				contentView.showPrevious();
			}
		}catch (Exception e){
			System.out.println("popToRootViewController "+e.toString());
		}
	}
	
}
