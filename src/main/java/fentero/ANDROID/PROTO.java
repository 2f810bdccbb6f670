/*
 * Turns plist tables (nested Hashtables) into a running Android page: it loads a page description,
 * builds or reuses views for each component in its order list, and fills them from the current
 * data record. The actions that buttons, events and responses trigger are run by processAction,
 * and sendEvent answers named commands sent to the page. Work started on worker threads comes back
 * through Handler fields, which run on the looper of the thread that built the PROTO. initForm
 * fixes the plist, data and header buttons before initWithPlist runs. processLoadAction records a
 * request kind in requestAction, and processXmlData later dispatches on it and clears it. The
 * shared state is view, objects (name to built view or child controller), data (the bound record)
 * and plist.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Most members read and written below (act, view, objects, data, plist, navigationController,
 * templates and others) are inherited, since this class declares only a handful of fields itself.
 * Every Handler field is created in a field initialiser with the no-argument constructor, so a
 * PROTO must be constructed on a thread that has a Looper, normally the UI thread.
 */
public  class PROTO extends XController implements XEventReceiver
{
	public  DELEGATE myActivity;
	protected  static String licencedBanner="*****************\nLicencedProduct\n*****************";
	protected static String unlicencedBanner="*****************\nUnlicencedProduct\n*****************";
	/**
	 * Gate on pushing a new virtual controller in processAction. A push sets it to true and starts
	 * sendDelayedRefresh. A further push is refused with false while it is still true.
	 * refreshHandler sets it back to false about one second later.
	 */
	protected boolean licenced=false;
    private boolean busy = false;

    /**
     * Set by the property-taking constructors when the type contains "activity". In
     * processXmlData, a true value skips the onDidLoad action after a loadData request.
     */
    protected boolean dataLoaded = false;
    /**
     * processAction reads it before attaching the source record as recorddata, and clearUrlHandler
     * sets it back to null.
     */
    protected String pendingUrl = null;
    /**
     * Filled by the property-taking constructors from the fourth number of the properties' pos
     * array, cast to int.
     */
    protected int currentIndex = -1;
	/**
	 * Busy flag for head actions. While it is true, processAction skips actions of type manager.
	 * processXmlData clears it, and the two loader runnables clear it when loading fails.
	 */
	private boolean headActionRunning=false;
	protected String currentName=null;
	protected boolean processing=false;
	// action type that stops processing when it is met
	protected String blockedType=null;
	Handler timerHandler;
	Handler loopHandler;
	Handler batchHandler;
    protected boolean loaded = false;

	/**
	 * Completes the three-argument constructor. Its message carries the Context under th, the url,
	 * the bundle and the PROTO under this. handleMessage runs on the constructing thread's looper,
	 * so initForm runs there and not on the sleeping worker thread.
	 */
	Handler uiHandler	= new Handler(){

            @Override
            public void handleMessage(Message msg) {
					// The constructor never puts plistData into this map, so initForm receives a
					// null plist on this path and loads it from the url.
					Hashtable data = (Hashtable)msg.obj;
					try {

						initForm(
								(Context)data.get("th"),
                                (String)data.get("url"),
                                (Hashtable)data.get("bundle"),(Hashtable)data.get("plistData"),
                                navigationController);
						// The navigation controller is initialised only after initForm has
						// succeeded; a failing initForm skips it and is only logged.
						if (navigationController!=null) {
                            navigationController.InitNavigationController((XController) data.get("this"));
						}
					}catch (Exception e){
						MANAGER.log("==================================Form init fail "+e.toString());
					}
            }//end method
        };//end handler

	/**
	 * Builds the components described in a message into a container. The message needs components
	 * and may name containerName. The new components are registered, merged into objects, and then
	 * checked for class loading on a separate thread.
	 */
	Handler componentsHandler	= new Handler(){

            @Override
            public void handleMessage(Message msg){
                    Hashtable data;
                    Hashtable components;
					try {
                        data=(Hashtable)msg.obj;
						// containerName selects a layout already stored in objects. When it is
						// absent, the page's root view is the container.
						Hashtable componentsArray = (Hashtable)data.get("components");
						String containerName = (String)data.get("containerName");
						XLayout container = view;

						if (containerName != null) {
                            container = (XLayout)objects.get(containerName);
						}//end if

						// Passes null templates, and passes the page data from the outer PROTO,
						// because the local variable data shadows the field here.
						components = createComponents(act,container,componentsArray,null,PROTO.this.data,objects);
						if (components != null) {
							registerComponents(components);
                            objects.putAll(components);
						}//end if
					}catch (Exception e){
						MANAGER.log("createComponentsHandler "+e.toString());
						// A failed build returns before the class-load check, so that check runs
						// only on components that were actually created.
						return;
					}

                try {
                    // The class-load check runs on a separate thread, not on the handler's thread.
				// checkClassLoad runs on its own thread, so it must not touch views directly.
                    XController.checkClassLoad runable=new XController.checkClassLoad(components,data);
                    new Thread(runable).start();
                }catch (Exception z){

                }
            }
        };

	/**
	 * Runs a head action that processXmlData scheduled one second earlier. The message obj is the
	 * action table, and it goes straight to doAction. A failure is logged, not rethrown.
	 */
	Handler headActionHandler	= new Handler(){

            @Override
            public void handleMessage(Message msg){
				Hashtable data = (Hashtable)msg.obj;
				try {
					doAction(act, data);
					MANAGER.log("--processed HeadAction--");
				}catch (Exception e){
                    MANAGER.log("processItemClick fail "+e.toString());
                }
            }
        };

	/**
	 * Shows the picker dialog for a custompicker action; createPickerView posts its parameters
	 * here 50 ms after the action. The message map holds dict, which is required because its title
	 * is read first, together with the optional record and the PROTO as proto.
	 */
	Handler pickerHandler	= new Handler(){
            @Override
            public void handleMessage(Message msg){
				Hashtable data = (Hashtable)msg.obj;
				data.get("record");
				Hashtable dict = (Hashtable)data.get("dict");
				PROTO proto = (PROTO)data.get("proto");
				try {
					AlertDialog alert;
					String  dictTitle=(String)dict.get("title");
					if (dictTitle != null) {
						alert = new AlertDialog.Builder(PROTO.this.getActivity()).setTitle(dictTitle).create();
					
					}else {
						alert = new AlertDialog.Builder(PROTO.this.getActivity()).create();
					}

					PROTO.this.getNavigationController();

					String columnType =(String) dict.get("columnType");
					// A columnType of "list" picks XListPicker. Any other value, or none, picks
					// XCustomPicker. Both pickers receive the dialog and the PROTO.
					if (columnType != null && columnType.equals("list")) { 
						alert.setView(new XListPicker(PROTO.this.getActivity(), dict, alert, proto));
						alert.show();
					}else {
						alert.setView(new XCustomPicker(PROTO.this.getActivity(), dict, alert, proto));
						alert.show();
					}
				}catch (Exception e){
                    MANAGER.log("processItemClick fail "+e.toString());
                }
            }
        };

    /**
     * Second half of the push gate. sendDelayedRefresh messages this handler after 1000 ms, and
     * clearing licenced here lets processAction push controllers again.
     */
    Handler refreshHandler=new Handler(){
            @Override
            public void  handleMessage(Message msg){
                try {
                    licenced = false;

                }
                catch (Exception e){
                }
            }
        };

    /**
     * Receiver for xmlLoadData. A message with what 0 carries the parsed plist, its dataProvider
     * and the wait dialog. processXmlData runs first, and the dialog is dismissed even if that
     * processing threw. Other what values are ignored.
     */
    private Handler plistDismissHandler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(msg.what==0){
                    Hashtable data=(Hashtable) msg.obj;
                    try{
                        processXmlData((Hashtable) data.get("plist"),(Hashtable)data.get("dataProvider"));
                    }catch (Exception e){
                        MANAGER.log("Handle Error :"+e.toString());
                    }
                    AlertDialog alert=(AlertDialog)data.get("alert");
                    alert.dismiss();
                }
            }
        };

    /**
     * Same as plistDismissHandler but fed by cvsLoadData. CSV data parsed into a table takes the
     * same processXmlData path and then closes the wait dialog.
     */
    private Handler cvsHandler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(msg.what==0){
                    Hashtable data=(Hashtable) msg.obj;
                    try{
                        processXmlData((Hashtable) data.get("plist"),(Hashtable)data.get("dataProvider"));
                    }catch (Exception e){
                        MANAGER.log("Handle Error :"+e.toString());
                    }
                    AlertDialog alert=(AlertDialog)data.get("alert");
                    alert.dismiss();
                }
            }
        };

    /**
     * Runs an action table posted with what 0 through doAction on this handler's thread. Other
     * what values are ignored. Errors go to standard output instead of MANAGER.log.
     */
    Handler actionHandler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(msg.what==0){
                    try {
                        Hashtable data = (Hashtable) msg.obj;
                        doAction(act,data);
                    }catch (Exception e)
                    {
                        System.out.println("Handle Error :"+e.toString());
                    }
                }
            }
        };

    /**
     * Delivers an event on this handler's thread. The message map needs target, an XEventReceiver,
     * and data, the event table passed to its sendEvent.
     */
    private Handler eventHandler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(msg.what==0){
                    try {
                        Hashtable data = (Hashtable) msg.obj;
                        XEventReceiver target=(XEventReceiver)data.get("target");
                        target.sendEvent((Hashtable)data.get("data"));
                    }catch (Exception e)
                    {
                        System.out.println("Handle Error :"+e.toString());
                    }
                }
            }
        };

    /**
     * Clears pendingUrl when messaged, which stops processAction from attaching the source record
     * as recorddata.
     */
    Handler clearUrlHandler=new Handler(){
            @Override
            public void  handleMessage(Message msg){
                try
                {
                    pendingUrl = null;
                }catch(Exception e){
            }
            }
        };


    /**
     * Stores only the context. No collection, view or plist is created here, unlike the other
     * constructors.
     */
    protected PROTO(Context act) throws Exception{
        this.act=act;
    }

	/**
	 * Creates the root XAbsLayout at once but defers initForm. A worker thread sleeps 100 ms and
	 * then posts the arguments to uiHandler, so the plist is loaded later on the constructing
	 * thread's looper. Between the constructor returning and that message, the page has a view but
	 * no plist.
	 */
	protected PROTO(Context th, String staticXml, Hashtable bundle) throws Exception
	{
        animations=new Vector<>();
        pendingViews=new Vector<>();
        pendingViews=new Vector<>();
        cache = new Hashtable();
		// Final so that the anonymous worker thread below can read the map.
		final Hashtable data = new Hashtable();
        if (th != null) data.put("th", th);
		if (staticXml != null) data.put("url",staticXml);
		if (bundle != null) data.put("bundle", bundle);
        // Stored so that uiHandler can pass this PROTO to InitNavigationController.
        data.put("this",this);
		view=new XAbsLayout(th);
			
			// Form initialization is posted to the UI handler after a short delay.
			new Thread() 
                {

					public void run() 
					{
						try 
						{
							Thread.sleep(100);
							Message msg = Message.obtain();
							msg.what = 0;
							msg.obj = data;
							uiHandler.sendMessage(msg);
						} 
						catch (Exception e) 
						{
						}
					}
				}.start();
         }

    /**
     * Initialises synchronously without a navigation controller. controllerData becomes the plist.
     * When it is null, initForm loads the plist from staticXml.
     */
    protected PROTO(Context th, String staticXml, Hashtable bundle, Hashtable controllerData) throws Exception{

        animations=new Vector<>();
        pendingViews=new Vector<>();
        initForm(th, staticXml,bundle,controllerData,null);

    }

    /**
     * Synchronous initialisation with a navigation controller. It does not create pendingViews or
     * cache, unlike the deferred constructor.
     */
    protected PROTO(Context th, String staticXml, Hashtable bundle, Hashtable controllerData,XNavigationController navigationController)throws Exception{

        animations=new Vector<>();

        initForm(th,staticXml,bundle,controllerData,navigationController);

    }

	/**
	 * properties must be non-null, because type and pos are read from it before the null check two
	 * statements later. pos[3], when pos exists, becomes currentIndex. A type containing
	 * "activity" in any case sets dataLoaded, and htmlData fills html before initForm runs.
	 */
	protected PROTO(final Context act,final String plistUrl,final Hashtable bundle, final Hashtable plistData ,XNavigationController controller,Hashtable properties) throws Exception
	{
		String n=(String)properties.get("type");
		double []pos= MANAGER.getRealArray(properties,"pos");
		if(pos!=null)
			currentIndex=(int)pos[3];
		if(n!=null && n.toLowerCase().indexOf("activity")>=0)
			dataLoaded=true;
		if(properties!=null)
			html=(String)properties.get("htmlData");
		initForm(act,plistUrl,bundle,plistData,controller);
	}
	
	/**
	 * Starts directly from an in-memory plist without calling initForm. plistUrl, formArgs,
	 * fieldValues and responseDict therefore keep whatever they held, and only header buttons and
	 * initWithPlist run. Any failure is rethrown with the prefix XFORM:START.
	 */
	protected PROTO(final Context act, final Hashtable plistData) throws Exception
	{
		this.act = act;
		animations = new Vector<>();
		this.navigationStack = new Vector<>();
		new Hashtable<>();
		dataLoaded = false;
		plistCache=new Hashtable<>();
		try {
            this.plistData = plistData;
            initHeaderButtons();
			initWithPlist();
		} catch (Exception e) {
			throw new Exception("XFORM:START:"+e.toString());
		}
	}

	/**
	 * Uses a root view supplied by the caller. initForm keeps it, because initForm only inflates a
	 * layout resource when view is null.
	 */
	protected PROTO(final XAbsLayout view,final Context act,final String plistUrl, final Hashtable bundle, final Hashtable plistData) throws Exception
	{
		this.view=view;
		animations = new Vector<>();
		this.navigationStack = new Vector<>();
        this.initForm(act,plistUrl,bundle,plistData,null);
	}
	
	/**
	 * Same property handling as the constructor without a view argument (properties required,
	 * pos[3] to currentIndex, activity type to dataLoaded), but the root view is supplied by the
	 * caller.
	 */
	protected PROTO(final XAbsLayout view,final Context act,final String plistUrl,final Hashtable bundle,final Hashtable plistData,XNavigationController controller,Hashtable properties) throws Exception
	{
		this.view=view;
		String n=(String)properties.get("type");
		double []pos= MANAGER.getRealArray(properties,"pos");
		if(pos!=null)
			currentIndex=(int)pos[3];
		if(n!=null && n.toLowerCase().indexOf("activity")>=0)
			dataLoaded=true;
		if(properties!=null)
			html=(String)properties.get("htmlData");
		this.initForm(act,plistUrl,bundle,plistData,controller);
	}

	/**
	 * Fills a horizontal XLinearLayout, reused when aView is given (it must then be an
	 * XLinearLayout), with one XBarButtonItem per entry of items. The background is the named
	 * image, or toolbarbg.xml when none is named. A tintcolor list then replaces it with a
	 * top-to-bottom gradient, and toolbarbg.xml is used again if the gradient cannot be built.
	 */
	private ViewGroup createToolBar(View aView,Context cx,Hashtable prop)throws Exception{
		XLinearLayout tb=null;
		if(aView==null){
			tb=new XLinearLayout(cx);
		}else
			tb=(XLinearLayout)aView;
		
		tb.setOrientation(LinearLayout.HORIZONTAL);
		MANAGER.getProp(prop,"barstyle");
		String s=null;
		MANAGER.getProp(prop,"translucent");
		if((s=(String)MANAGER.getProp(prop,"background"))!=null){
			Drawable d=getImage(s);
			if(d!=null)
				tb.setBackgroundDrawable(d);
		}else{
			Drawable d=getImage("toolbarbg.xml");
			if(d!=null){
				tb.setBackgroundDrawable(d);
			}
		}
		int colors[]=null;
		if((colors=MANAGER.getColors(prop,"tintcolor"))!=null){
			
			try{
				GradientDrawable grad=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
				
				tb.setBackgroundDrawable(grad);
				
			}catch(Exception e){
				Drawable d=getImage("toolbarbg.xml");
				if(d!=null){
					tb.setBackgroundDrawable(d);
				}
			}
		}
		
		// Each item must be a table describing one bar button. A bad item is logged and skipped,
		// and the remaining items are still added. Without items the toolbar is returned empty
		// apart from its background.
		Object items[]=(Object[])MANAGER.getProp(prop,"items");
		
		if(items!=null){
			for(int i=0;i<items.length;i++){
				 Hashtable actionProp=null;
				try{
					
					 actionProp=(Hashtable)items[i];
					tb.addView(new XBarButtonItem(cx,this,actionProp),(Hashtable)items[i],-2,-1,0,0,6,6);
						
					}catch(Exception e){
						MANAGER.log("createToolBar "+e.toString());
					}
			}
			return tb;
		}
			return tb;
	}
	
	/**
	 * Settles where the page description comes from, sets up form state, then runs
	 * initHeaderButtons and initWithPlist in that order. The log variable records the last step
	 * reached (START, then 00 to 04) and is written into the rethrown exception. A failure message
	 * therefore shows how far initialisation got.
	 */
	protected final void initForm(Context aAct,String actionUrl,Hashtable aActionArgs,Hashtable actionPlist,XNavigationController navigationController)throws Exception{
		
		MANAGER.log("init01 ");
		String log="START";
		try{
			
			// When no view was supplied and the url names an .xml file, a packaged layout is tried
			// first. The url is lower-cased, each "/" becomes "_", and the result is prefixed:
			// "forms/Main.xml" becomes "assets_forms_main.xml". Inflation needs an Activity
			// context, and any failure leaves view null.
			if(view==null&&actionUrl!=null&&actionUrl.endsWith(".xml")){
				
				String apurl=MANAGER.replaceStr(actionUrl.toLowerCase(),"/","_");
			
				int resID=MANAGER.getAppDel().getResourceID("layout", "assets_"+apurl);
			
				if(resID>0){
					try{
					if(aAct instanceof Activity)
						view=(XAbsLayout)(((Activity)aAct).getLayoutInflater().inflate(resID,null));
					}catch(Exception e){
					
					}
				}
			}
			log="00";
			
			// formState and fieldValues start empty on every call, so a re-initialised form drops
			// earlier field state.
			formState=new Hashtable();
			Hashtable headerActions=new Hashtable();
			
			
			
			act=aAct;
			
			fieldValues=new Hashtable();
			
			this.navigationController=navigationController;
			
			plist=actionPlist;
			if(actionUrl!=null){
				
				plistUrl=actionUrl;
				// An /entity/ url is kept in entityUrl, and the plist is read from the android
				// path instead. For example, "app/entity/list.xml" is loaded as
				// "app/android/list.xml".
				if(plistUrl.indexOf("/entity/")>=0){
					entityUrl=plistUrl;
					plistUrl=MANAGER.replaceStr(entityUrl,"/entity/","/"+"android"+"/");
				}
			}
			// Without new args, formArgs keeps its earlier value. Because of that, a
			// re-initialisation still sees the record passed in before.
			if(aActionArgs!=null){
				formArgs=aActionArgs;
			}
			
			log="01";
			
			if(formArgs!=null){
				// A recorddata table in the args replaces data, so a record handed over by the
				// previous page becomes this page's bound record.
				Hashtable fData=(Hashtable)formArgs.get("recorddata");
				
				if(fData!=null){
					
					data=fData;
				}
				
			}
			if(actionPlist!=null){
				plist=actionPlist;
			}
			log="02";
			if(plistUrl!=null){
				// An .html url is remembered in htmlUrl, and its .xml twin supplies the plist:
				// "help/page.html" loads "help/page.xml". it > 0 leaves a url that starts with
				// ".html" unchanged.
				int it=plistUrl.indexOf(".html");
				if(it>0){
					htmlUrl=plistUrl;
					plistUrl=plistUrl.substring(0,it)+".xml";
				}
				
				// The plist is loaded from the url only when the caller did not pass one in.
				if(plist==null)
					plist=MANAGER.loadPlist(plistUrl,true);
			}
			// responseDict keeps the page plist. processActivityResult later reads
			// onActivityResult from it.
			responseDict=plist;
			log="03";
			initHeaderButtons();
			log="04";
			initWithPlist();
		}catch(Exception e){
			throw new Exception("--XFORM:"+log+":"+e.toString());
		}
		
	}
	/**
	 * Pushes record d into views that already exist in objects, using the plist's components and
	 * the templates as adaptors. The -1 is the row index given to any button listener created
	 * while doing so.
	 */
	private void applyComponents(Hashtable d)throws Exception{
		Hashtable components=(Hashtable)plist.get("components");
		applyLayoutData(objects,components,templates,d,-1);
		
	}
	/**
	 * Empty hooks. processXmlData calls afterLoadNewData for addNewData requests, afterLoadData
	 * for loadData requests and afterReloadData for reloadData requests, each with the parsed data
	 * and the request config. sendEvent's setnewdata calls afterReloadData with a null config.
	 */
	public void afterLoadNewData(Object o,Hashtable prop)throws Exception{
	}
	public void afterLoadData(Object o,Hashtable prop)throws Exception{
		
	}
	public void afterReloadData(Object o,Hashtable prop)throws Exception{
		
	}
	/**
	 * Handles a responseAction result. The response is stored in data under saveResponseAs
	 * (default responseData), and a wait page is popped if one is configured. Then the action
	 * named by the response's _state_ (default onDidLoad) runs from the request table, or from a
	 * global style entry when the request has none.
	 */
	private void handleResponse(Hashtable ret,Hashtable loadDataAction)throws Exception{
		try{
			// A null response leaves data untouched and runs nothing.
			if(ret==null)
				return;
		if(data==null){
			data=new Hashtable();
		}
		String dataName=(String)loadDataAction.get("saveResponseAs");
		if(dataName==null)dataName="responseData";
		
		data.put(dataName,ret);
		Object waitAction=loadDataAction.get("waitAction");
		if(waitAction==null){
			waitAction=MANAGER.gStyle.get("waitAction");
		}
		// A waitAction, from the request or else from the global style, means a wait page was
		// pushed for this request, so one controller is popped without animation. A navigation
		// controller must exist at this point.
		if(waitAction!=null){
			
			XNavigationController nav=this.getNavigationController();
			nav.popViewController(false);
		}
		
		String _state_=(String)ret.get("_state_");
		
		MANAGER.log("RESPONSE:"+_state_+":"+loadDataAction.get("xmlUrl")+":"+loadDataAction.get("xmlData"));
		
		if(_state_==null)_state_="onDidLoad";
		
		if(_state_!=null){
			// The state is trimmed before lookup, so a _state_ of " onError " still selects the
			// request's onError entry.
			Hashtable firAction=(Hashtable)loadDataAction.get(_state_.trim());
			
			
			if(firAction==null){
				firAction=MANAGER.getGlobalStyle("01 ");
			}
			
			Enumeration ea=loadDataAction.keys();
			
			while(ea.hasMoreElements()){
				Object key=ea.nextElement();
			}
			
			if(firAction!=null){
				
				// The state entry may wrap its action under an action key, or it may be the action
				// table itself.
				Hashtable action=(Hashtable)firAction.get("action");
				if(action==null){
					action=firAction;
				}
				if(action!=null){
					// Works on a shallow copy, so the request table keeps its original action for
					// later responses.
					action=new Hashtable(action);
					
					String saveAs=(String)action.get("saveAs");
					if (saveAs!=null){
						// saveAs stores the whole raw response globally before any placeholders
						// are resolved.
						MANAGER.saveGlobal(saveAs,ret);
					}
					// Placeholders are resolved against the page data first and against the
					// response second. processAction then receives the response as its source
					// record.
					action=(Hashtable)applyAllVariables(action,data);
					action=(Hashtable)applyAllVariables(action,ret);
					processAction(act,action,ret);
					return;
				}
						
				
			}
		}
	}catch(Exception e){
		MANAGER.log("responseLoadData 01 :"+e.toString()+":ret="+ret+":data="+loadDataAction);
		throw e;
	}
	}
	/**
	 * Empty here. initForm and the plist-only constructor call it last, after the plist, data and
	 * header buttons are in place.
	 */
	protected void initWithPlist()throws Exception{
	
		
	}
	
	
	/**
	 * Reads the hidenavbar and hidebackbtn flags and builds the header buttons from headerlayout.
	 * A side without buttonTextColor gets "1,1,1,1", written into the plist's own table, so the
	 * default stays there for later reads. Errors are logged and leave the remaining header state
	 * as it was.
	 */
	private void initHeaderButtons()throws Exception{
		
		if(plist!=null){
			hidenavbar=(String)plist.get("hidenavbar");
			
			hidebackbtn=(String)plist.get("hidebackbtn");
		
			MANAGER.getColors(plist,"tintcolor");
			
			Hashtable headerLayout=(Hashtable)plist.get("headerlayout");
			
			if(headerLayout!=null){
				try{
					
					Hashtable right=(Hashtable)headerLayout.get("headerRight");
					if(right!=null){
						
						if(right.get("buttonTextColor")==null)
							right.put("buttonTextColor","1,1,1,1");
						
						headerRight=new XBarButtonItem(act,this,right);
						
						MANAGER.log("HeaderRight "+headerRight);
					}
					
					
					
					Hashtable left=(Hashtable)headerLayout.get("headerLeft");
					if(left!=null){
						
						if(left.get("buttonTextColor")==null)
							left.put("buttonTextColor","1,1,1,1");
						headerLeft=new XBarButtonItem(act,this,left);
						MANAGER.log("HeaderLeft "+headerLeft);
					}
					
					
				}catch(Exception e){
					MANAGER.log("initFrame error "+e.toString());
				}
			}
		}
	}
	
	/**
	 * Resolves placeholders in the title against data. The result is shown on the navigation
	 * controller when there is one and is kept in title either way. A null title changes nothing.
	 */
	public void setTitle(String newTitle){
		if(newTitle!=null){
			String resolvedTitle=(String)resolveText(data,newTitle);
			XNavigationController navigationConroller=getNavigationController();
			if(navigationConroller!=null)
				navigationConroller.setTitle(resolvedTitle);
			title=resolvedTitle;
		}
	}
	
	/**
	 * dataProvider must already be set, because its template is read first. With a template, the
	 * new values are substituted into it and the result becomes data; without one, newData is used
	 * as it is. Views are then refilled, each child XFORM reloads and each child XLIST reloads its
	 * rows.
	 */
	protected final void reloadWithData(Hashtable newData)throws Exception{
		
		Hashtable template=(Hashtable)dataProvider.get("template");
		if(template!=null){
			data=(Hashtable)applyAllVariables(template,newData);
		}else{
			data=newData;
		}
		
		applyComponents(data);
		
		if(objects!=null){
			Enumeration enu=objects.keys();
			while(enu.hasMoreElements()){
				String pro=(String)enu.nextElement();
				Object o=objects.get(pro);
				
				// An object that matches XFORM is not also tested as XLIST.
				if(MANAGER.isKindOfClass(o,"XFORM")){
					((XFORM)o).loadData();
					continue;
				}
				
				if(MANAGER.isKindOfClass(o,"XLIST")){
					((XLIST)o).reloadData();
				}
			}
		}
	}
	
	/**
	 * Takes data from one of three sources. Inline xmlData is parsed at once. Otherwise a
	 * dataProvider is handed to processLoadAction as a reloadData request, and the method returns
	 * without touching the views. Otherwise the current data is used. Only in the first and last
	 * cases are views refilled and child forms and lists reloaded here.
	 */
	protected final void loadData()throws Exception{
		
		xmlData=(String)plist.get("xmlData");
		
		if(xmlData!=null){
			data=new XMLPROP(xmlData).getPlist();
			
		}else{
		 dataProvider=(Hashtable)plist.get("dataProvider");
		if(dataProvider!=null){
			
			processLoadAction(dataProvider,"reloadData");
			return;
		}
		
		
		
		}
		
		applyComponents(data);
		
		if(objects!=null){
			Enumeration enu=objects.keys();
			while(enu.hasMoreElements()){
				String pro=(String)enu.nextElement();
				Object o=objects.get(pro);
				
				if(MANAGER.isKindOfClass(o,"XFORM")){
					((XFORM)o).loadData();
					continue;
				}
				
				if(MANAGER.isKindOfClass(o,"XLIST")){
					((XLIST)o).reloadData();
					continue;
				}
				
				
			}
		}
		
	}
	/**
	 * Resolves the class or adapterName entry of prop to an XAdapter. A value containing "@" is
	 * looked up as an existing object, and a class name is loaded and instantiated. A new adapter
	 * is kept in objects, marked with isDataAdapter, initialised with prop and optionally saved
	 * under saveAdapterAs. Any adapter found then receives applyCommand with prop. Null is
	 * returned when no adapter results.
	 */
	public XAdapter getAdapter(Hashtable prop,boolean isDataAdapter){
		Object clz=prop.get("class");
		if(clz==null)
			clz=prop.get("adapterName");
			
		if(clz instanceof String){
			try{
			String clzString=(String)clz;	
			if(clzString.indexOf("@")>=0){
				clz=getTargetObject(clzString,data);
			}
			else{
				Class newClass;
				try{
					newClass=Class.forName(clzString);
				}catch(Exception e){
					newClass=null;
				}
				// A bare class name (no dot) is tried as given, then under fentero.EXTENDED, then
				// under fentero.ANDROID. The first class that loads wins, so an EXTENDED class
				// shadows an ANDROID class of the same name.
				if(newClass==null&&clzString.indexOf(".")<0){
					
					try{
						newClass=Class.forName("fentero.EXTENDED."+clzString);
					}catch(Exception e){
						newClass=null;
					}
				}
				
				if(newClass==null&&clzString.indexOf(".")<0){
					
					try{
						newClass=Class.forName("fentero.ANDROID."+clzString);
					}catch(Exception e){
						newClass=null;
					}
				}
				MANAGER.log("loadAdapter:"+newClass);
				if(newClass!=null){
					
					Object o=newClass.newInstance();
					
					if(o instanceof XAdapter){
						
							// A random key keeps every new adapter in objects without one
							// overwriting another made from the same definition.
							objects.put("forRelease"+Math.random(),o);
						
						((XAdapter)o).isDataAdapter=isDataAdapter;
						((XAdapter)o).initWithDict(prop,this);
						
						
						String adapterName=(String)prop.get("saveAdapterAs");
						
						if(adapterName!=null){
							saveObject(adapterName,o,data);
						}
						clz=o;
						
					}
				}
			}
			
			}catch(Exception e){
				// A failure while loading is only logged. The method then returns null unless clz
				// was already an adapter object.
				MANAGER.log("loadAdpater exception:"+e.toString());
			}
		}
		
		// An adapter object passed directly under class skips the loading above and only receives
		// the command.
		if((clz instanceof XAdapter)){
		
			((XAdapter)clz).applyCommand(prop,this);	
			return (XAdapter)clz;
			
		}
		
		return null;
		
	}
	/**
	 * Adapters obtained through this overload are not data adapters.
	 */
	public XAdapter getAdapter(Hashtable prop){
		return getAdapter(prop,false);
		
	}
	/**
	 * Runs the plist's closeAction on the previous controller, with placeholders resolved against
	 * this page's data, and then navigates back. Every failure is logged, not thrown, so a caller
	 * never sees an error from here.
	 */
	public void goBack(){
		try{
			
			XNavigationController nav=getNavigationController();
			Hashtable action=(Hashtable)plist.get("closeAction");
			if(action!=null){
				
				if(nav.lastController!=null){
					action=(Hashtable)applyAllVariables(action,data);
					nav.lastController.doAction(act,action);
				}
			}
			if(nav!=null){
				nav.goBack();
				
			}
		}catch(Exception e){
			MANAGER.log("goBack exception :"+e.toString());
			
		}
	}
	
	@Override
	public boolean sendEvent(final Hashtable event) throws Exception{
		// Dispatches on the lower-cased command. A recognised command runs afterEvent and returns
		// true. An unknown command runs afterEvent and returns false. Without a command,
		// afterEvent runs and false is returned. Any exception is rethrown with the event text
		// appended.
		String command=(String)event.get("command");
		Hashtable afterEvent=(Hashtable)event.get("afterEvent");
		XNavigationController nav=this.getNavigationController();
		try{
			if(command!=null){
			
			command=command.toLowerCase();
			if(command.equals("goback")){
				// A goback closeAction runs on the previous controller when one exists. Under
				// virtual activities it runs directly on that controller; otherwise it runs on the
				// current controller of the last activity's root navigator. Without a previous
				// controller, the action is also stored in MANAGER.closeAction and run on that
				// root navigator's current controller.
				Hashtable action=(Hashtable)event.get("closeAction");
				
				if(action!=null){
					if(nav.lastController!=null){
						action=(Hashtable)applyAllVariables(action,data);
						if(MANAGER.useVirtualActivity){
							nav.lastController.doAction(act,action);
						}else{
							DELEGATE del=((DELEGATE)MANAGER.getLastActivity());
							del.rootNavigator.currentController.doAction(((DELEGATE)MANAGER.getLastActivity()),action);
						}
					}
					else if(action!=null){
						MANAGER.closeAction=(Hashtable)applyAllVariables(action,data);
						DELEGATE del=((DELEGATE)MANAGER.getLastActivity());
						del.rootNavigator.currentController.doAction(((DELEGATE)MANAGER.getLastActivity()),MANAGER.closeAction);
					}
				}
				
				if(nav!=null){
					nav.goBack();
				}
			}
			else if(command.equals("dismissmodal")){
				// dismissmodal passes the whole event to the navigation controller, so options in
				// the event reach the dismiss.
				if(nav!=null){
					nav.dismissModal(event);
					
				}
			}else if(command.equals("update")){
				Hashtable parameter=(Hashtable)event.get("parameter");
				if(parameter!=null){
					applyUpdate(parameter);
				}
				
			}else if(command.equals("setbackbuttonaction")){
				// The stored backAction replaces any earlier one. Nothing in this method runs it.
				backAction=(Hashtable)event.get("action");
			}else if(command.equals("setobjectvalues")||command.equals("setvalues")){
					// setobjectvalues and setvalues are synonyms. Both need a values table.
					Hashtable values=(Hashtable)event.get("values");
					if(values!=null){
						setObjectValues(values);
					}
			}else if(command.equals("loaddata")){
				
				
				
			}else if(command.equals("setnewdata")){
				// setnewdata with a dataProvider resolves it against the current data, stores it,
				// and starts a reloadData request. With only newData, afterReloadData receives it
				// directly.
				MANAGER.log("SetNewData0 "+event);
				
				// an event with only newData keeps the page's dataProvider, which reloadWithData reads
				Hashtable newProvider=(Hashtable)event.get("dataProvider");
				if(newProvider!=null){
					dataProvider=(Hashtable)applyAllVariables(newProvider,data);
					processLoadAction(dataProvider,"reloadData");
					
				}else{
					Object newData=event.get("newData");	
					MANAGER.log("SetNewData "+newData);
					if(newData!=null){
							afterReloadData(newData,null);
					}
				}
			}else if(command.equals("stopaction")){
				// stopaction affects a running action that has a repeat count of 0 or more by
				// setting repeat to "1". An action without repeat (read as -1) is left alone.
				String actionName=(String)event.get("name");
				if(runningActions!=null&&actionName!=null){
					Hashtable action=(Hashtable)runningActions.get(actionName);
					if(action!=null){
						int times=MANAGER.getInt(action,"repeat",-1);	
						
							if(times>=0)
								action.put("repeat","1");
					}
				}
				
			}else if(command.equals("appendrecord")){
				// appendrecord adds the parameter table as a new row to an XLIST found by name. A
				// target of another kind is ignored.
				String target=(String)event.get("target");
				Hashtable newRecord=(Hashtable)event.get("parameter");
				Object o=getTargetObject(target,null);
				if(MANAGER.isKindOfClass(o,"XLIST")){
					((XLIST)o).addNewRecord(newRecord);
				}
			}else if(command.equals("settitle")){
				
				 // Same as setTitle, inlined: placeholders are resolved against data, the
				 // navigation bar is updated, and title is stored.
				 Object newTitle=(String)event.get("title");
				
				if(newTitle!=null){
					newTitle=resolveText(data,(String)newTitle);
					XNavigationController navigationConroller=getNavigationController();
					if(navigationConroller!=null)
						navigationConroller.setTitle((String)newTitle);
					title=(String)newTitle;
						
				}
				
			}else if(command.equals("setprompt")){
				 // The prompt is resolved against data, shown on the navigation controller when
				 // there is one, and kept in prompt.
				 String newPrompt=(String)event.get("prompt");
				
				if(newPrompt!=null){
					newPrompt=(String)resolveText(data,newPrompt);
					XNavigationController navigationConroller=getNavigationController();
					if(navigationConroller!=null)
						navigationConroller.setPrompt(newPrompt);
					prompt=newPrompt;
						
				}
				
			}
			else if(command.equals("createcomponents")){
				// With disableTouchEvent set to YES, components are built on the UI thread with
				// touches blocked until done. Otherwise they are built, initialised and merged
				// into objects right here on the caller's thread. In both cases templates serve as
				// the adaptor tables.
				Hashtable components=(Hashtable)event.get("components");
				
				if(components!=null){
				
					String disableEvent=(String)event.get("disableTouchEvent");
					if(disableEvent!=null&&disableEvent.equals("YES")){
						disableTouchEvent();
						// The handler is created lazily and bound to the main looper, so the
						// components are built, initialised and registered later on the UI thread,
						// the only one that may add views to the shown page.
						if(componentsHandler==null)
							componentsHandler=new Handler(Looper.getMainLooper());
						componentsHandler.post(new Runnable() {
							
							public void run() {
								
								try {
									Hashtable components=(Hashtable)event.get("components");
									String containerName=(String)event.get("containerName");
									
									XLayout container=PROTO.this.view;
									if(containerName!=null)
										container=(XLayout)objects.get(containerName);
									Hashtable dtemp=createComponents(act,container,components,templates,data,objects);	
									
									try{
										initComponents(dtemp);
									}catch(Exception e){
										MANAGER.log("Exception In createComponents 02 "+e.toString());
									}
									objects.putAll(dtemp);
								}catch(Exception e){
									MANAGER.log("Exception In createComponents 01 "+e.toString());
								}
							
								// Touch events come back once the components are in.
								enableTouchEvent();
							}
							
						});
					}else{
						String containerName=(String)event.get("containerName");
						
						XLayout container=this.view;
						if(containerName!=null)
							container=(XLayout)objects.get(containerName);
						
						
						Hashtable dtemp=createComponents(act,container,components,templates,data,objects);	
						initComponents(dtemp);
						objects.putAll(dtemp);
						
					}
					
				}
			}else if(command.equals("transition")){	
				// transition changes components that already exist instead of building new ones.
				// See moveComponents.
				Hashtable components=(Hashtable)event.get("components");
				if(components!=null){
					moveComponents(components);
				}
			}
			else if(command.equals("reloadform")){
					// Rebuilds the page as a new XFORM from the same plistUrl and formArgs and
					// swaps it in for this controller. Nothing happens without a navigation
					// controller.
					if(navigationController!=null){
						MANAGER.log("event:reloadForm "+plistUrl);
						XFORM form=new XFORM(act,plistUrl,formArgs,null,navigationController);
						navigationController.replaceViewController(form);
						
					}
				
			}else if(command.equals("launchtel")){
				// The number is read from extra.parameter.tel, and a missing level throws into the
				// rethrow below. ACTION_CALL dials directly, which Android permits only with the
				// CALL_PHONE permission.
				String tel=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("tel");
				MANAGER.log("LaunchTel:"+tel);
			
				this.getActivity().startActivity(new Intent(   
			    		 Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
			}else if(command.equals("launchweb")){
				// Opens extra.parameter.url with whichever app handles ACTION_VIEW for it.
				String url=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("url");
				  Intent i = new Intent(Intent.ACTION_VIEW,   
			                 Uri.parse(url));   
				  this.getActivity().startActivity(i);	
				
			}else if(command.equals("launchsms")){
					// smsto: opens a message composer addressed to extra.parameter.tel.
					String tel=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("tel");
					
					Intent intent = new Intent(Intent.ACTION_SENDTO,   
			                 Uri.parse("smsto:" + tel)); 
					this.getActivity().startActivity(intent);
			}else if(command.equals("launchmail")){
					// Reads the address from extra.parameter.mail and opens a mail composer
					// through a mailto: uri.
					String tel=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("mail");
					
					Intent intent = new Intent(Intent.ACTION_SENDTO,   
			                 Uri.parse("mailto:" + tel)); 
					this.getActivity().startActivity(intent);
					
			}
			else if(command.equals("refresh")){
				  
				// refresh reloads through loadData. When a dataProvider is used, the views change
				// only after the response arrives.
				loadData();
				
			}else if(command.equals("gobackandrefresh")){
				  
				// gobackandrefresh passes true to goBack, and it does nothing without a navigation
				// controller.
				if(nav!=null){
					nav.goBack(true);
				}
				
				
			}
			else if(command.equals("gohome")){
				// Closes every sub activity first, then pops the app delegate's root navigator to
				// its root controller.
				MANAGER.closeAllSubActivity();
				MANAGER.getAppDel().rootNavigator.popToRootViewController();
			}else{
				if(afterEvent!=null){
					MANAGER.log("doAfterEvent 01");
					doAction(act,afterEvent);
				}
				return false;
			}
			
			
			if(afterEvent!=null){
				MANAGER.log("doAfterEvent 02");
				doAction(act,afterEvent);
			}
			return true;
			
			}
		
	 if(afterEvent!=null){
		 MANAGER.log("doAfterEvent 03");
		 doAction(act,afterEvent);
	 }
	}catch(Exception e){
		throw new Exception("XFORM sendEvent:"+e.toString()+":"+event);
	}
	 
	
		return false;
}
	
	/**
	 * Checks conditions in order and returns false at the first failure. isNotFirstResponder fails
	 * when the named EditText has focus, and isFirstResponder fails when it lacks focus. Both are
	 * tested before MANAGER.isValid, which also applies to those conditions. A failed isValid runs
	 * invalidAction before returning. A condition that throws is logged and counts as passed, and
	 * a null array passes.
	 */
	private  boolean evaluateValidations(Context c,Object validations[])throws Exception{
		
		if(validations!=null){
			
			for(int i=0;i<validations.length;i++){
				Hashtable condition=(Hashtable)validations[i];
				
				if(condition!=null){
					try{
					
						String validFunction=(String)condition.get("validFunction");
						if(validFunction!=null){
						if(validFunction.equals("isNotFirstResponder")){
							String targetName=(String)condition.get("targetObject");
							if(targetName!=null){
								Object temp=getTargetObject(targetName,null);
								if(MANAGER.isKindOfClass(temp,"EditText")){
									
									if(((EditText)temp).isFocused()){
											
										return false;
									}
									
								}
									
								}
								
							}else	
								if(validFunction.equals("isFirstResponder")){
									String targetName=(String)condition.get("targetObject");
									if(targetName!=null){
										Object temp=getTargetObject(targetName,null);
										if(MANAGER.isKindOfClass(temp,"EditText")){
											
											if(!((EditText)temp).isFocused()){
													
												return false;
											}
											
										}
											
										}
										
								}	
							}
						if(!MANAGER.isValid(condition)){
							
							
							
							Hashtable action=(Hashtable)condition.get("invalidAction");
							
							if(action!=null){
								MANAGER.log("invalidAction "+action);
								doAction(c,action);
						}
							return false;
						}
					}catch(Exception e){
							MANAGER.log("evaluateValid error:"+condition+":"+e.toString());
					}
				}
				}
			
		}
		return true;
		
	}
		
	/**
	 * Sends an empty message to refreshHandler after 1000 ms from a worker thread. Together with
	 * licenced this holds back a second controller push for about a second.
	 */
	private void sendDelayedRefresh()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(1000);
					Message msg=Message.obtain();
					refreshHandler.sendMessage(msg);
				}
				catch (Exception e) {}
			}
		}.start();
	}
	
	/**
	 * Builds a single-choice list dialog. Items come from values, an array of strings, or else
	 * from dataList. A string dataList is resolved by getDataList against records; an array is
	 * used as it is. Each row is titled by its titleName field (default title). Returns null when
	 * neither source exists or anything fails.
	 */
	private AlertDialog createSingleChoiceAlertDialog(Hashtable dict,
											Hashtable records)
	{
		try
		{		
			prepareDialog();
			
			String showButton=(String) MANAGER.getProp(dict, "showButton");
			String title=(String) MANAGER.getProp(dict, "title");
			Object objectKey=MANAGER.getProp(dict, "objectKey");
			String path=(String) MANAGER.getProp(dict, "dataName");
			String theme=(String) MANAGER.getProp(dict, "theme");
			Hashtable closeAction=(Hashtable) MANAGER.getProp(dict, "closeAction");
			String titleName=(String) MANAGER.getProp(dict, "titleName");
			String initData=(String) MANAGER.getProp(dict, "initData");
			
			Object[] alertRecords=(Object[]) dict.get("values");		
			Object tdata=dict.get("dataList");
			int x=0;
			
			AlertDialog alertDialog=null;
			XController.DialogClickListener listener=
				new XController.DialogClickListener(getActivity(), dict);

			// selectOne is set when showButton is absent or NO. OK and Cancel buttons are added
			// below only when showButton is YES, so any other value gets neither behaviour.
			if (showButton==null || showButton.equals("NO"))
				listener.selectOne=true;
		
			AlertDialog.Builder dialogBuilder;

			if (alertRecords!=null)
			{
				final String[] items=new String[alertRecords.length];

				for (x=0; x<alertRecords.length; x++)
					items[x]=(String) alertRecords[x];
				
				listener.listItem=alertRecords;
				// The row matching initData under path is preselected. The same index is stored in
				// the listener and checked in the dialog.
				listener.selected=findItemIndex(items, initData, path);
				
				if (theme==null)
					dialogBuilder=new AlertDialog.Builder(getActivity());
				else
				{
					dialogBuilder=new AlertDialog.Builder(getThemedContext(theme));
					MANAGER.log("builder made by custom theme:"+theme
							+":"+dialogBuilder);
				}
					
				alertDialog=dialogBuilder.setTitle(title)
					.setSingleChoiceItems(items, listener.selected, listener)
					.create();
			}
			else if (tdata!=null)
			{
				final String[] items;
				Object[] records_;
			
				if (titleName==null)
					titleName="title";
			
				if (MANAGER.isKindOfClass(tdata,"String"))
				{
					records_=(Object[]) getDataList((String)tdata, records);
					items=new String[records_.length];
					for (x=0; x<records_.length; x++)
						items[x]=(String)((Hashtable)records_[x]).get(titleName);
					// tdata is replaced by the resolved rows, so the listener and the OK handler
					// index real records and not the path string.
					tdata=records_;
				}
				else if (MANAGER.isKindOfClass(tdata,"Ljava"))
				{
					records_=(Object[]) tdata;
					items=new String[records_.length];
					for (x=0; x<records_.length; x++)
						items[x]=(String)((Hashtable)records_[x]).get(titleName);
				}
				else
					items=null;

				listener.frecords=tdata;
				listener.selected=findRecordIndex((Object[])tdata, initData, path);

				if (theme==null)
					dialogBuilder=new AlertDialog.Builder(getActivity());
				else
				{
					dialogBuilder=new AlertDialog.Builder(getThemedContext(theme));
					MANAGER.log("builder made by custom theme:"+theme
							+":"+dialogBuilder);
				}
					
				alertDialog=dialogBuilder.setTitle(title)
					.setSingleChoiceItems(items, listener.selected, listener)
					.create();
			}
			
			if (alertDialog!=null)
            {
				if (showButton!=null && showButton.equals("YES"))
				{
					// fo is the string list. fo1 holds the records only when no string list
					// exists, so exactly one of them describes what the dialog shows. OK applies
					// the selected entry of that list to objectKey, closes the dialog and runs
					// closeAction.
					final Object[] fo=alertRecords;
					final Object[] fo1=fo!=null ? null : (Object[]) tdata;
					final PROTO proto=this;
					alertDialog.setButton(
						DialogInterface.BUTTON_POSITIVE,"확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								Object[] shown=fo!=null ? fo : fo1;
								MANAGER.log("process ok:"+listener.selected+
										":"+(listener.selected>=0 && shown!=null
												? String.valueOf(shown[listener.selected]) : null));
								// Nothing is applied when no row is selected (index -1) or no
								// objectKey is configured.
								if (listener.selected>=0 && objectKey!=null)
								{
									if (fo!=null)
										proto.applyObjectKey(objectKey, 
												fo[listener.selected], path);
									else
										proto.applyObjectKey(objectKey, 
												fo1[listener.selected], path);
								}
								dialog.cancel();
								try
								{
									if (closeAction!=null)
										doAction(proto.getActivity(), closeAction);
								}
								catch (Exception e) {
									MANAGER.log("singleChoiceAlert error:"+e.toString());
								}
							}
						});
					alertDialog.setButton(
						DialogInterface.BUTTON_NEGATIVE,"취소",
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						});
				}
            }
			return alertDialog;
		}
		catch (Exception e)
		{
			MANAGER.log("createSingleChoiceAlertDialog error:01:"+e.toString());
		}
		return null;
	}
	
	/**
	 * Returns null at once. pickerHandler shows the picker 50 ms later from the parameters
	 * gathered here. records is optional and travels as record.
	 */
	private AlertDialog createPickerView(Hashtable dict, Hashtable records)
	throws Exception
	{			
		AlertDialog alert=null;
		
		try {
			final Hashtable pickerParams=new Hashtable();
			pickerParams.put("dict", dict);
			if (records!=null)
				pickerParams.put("record", records);
			pickerParams.put("proto", this);
			
			MANAGER.log("CreatePickerView");

			new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(50);
						Message msg=Message.obtain();
						msg.what=0;
						msg.obj=pickerParams;
						pickerHandler.sendMessage(msg);
					}
					catch (Exception e) {}
				}
			}.start();
		}
		catch (Exception e)
		{
			MANAGER.log("createPicker error:"+e.toString());
		}
				
		return alert;
	}
	
	/**
	 * Runs the command in extra, then each extraactions entry, then a closeAction. The closeAction
	 * comes from data, or from extra when data has none. The known commands are update,
	 * setDataProvider, appendSelected, appendRecord and custom; anything else, or none, runs no
	 * command. The closeAction runs even when extra is absent.
	 */
	protected final void processExtraActions(Hashtable data) throws Exception
	{
		Hashtable extra=(Hashtable) data.get("extra");
		Hashtable closeAction=(Hashtable) data.get("closeAction");
		
		if (extra!=null)
		{
			String command;
			
			if (closeAction==null)
				closeAction=(Hashtable)extra.get("closeAction");
			
			command=(String) extra.get("command");
			if (command==null)
				command="noaction";
			
			if (command.equals("update"))
			{
				Hashtable parameter=(Hashtable) extra.get("parameter");
				if (parameter!=null)
				{
					applyUpdate(parameter);
				}
			}
			else if (command.equals("setDataProvider"))
			{
				// setDataProvider applies requestDict, the request table built last by
				// processLoadAction, to the target XLIST. extra's own dataProvider value is only
				// read.
				extra.get("dataProvider");
				String target=(String)extra.get("target");
				
				if (target!=null)
				{
					Object tObject=getTargetObject(target, null);
					if (tObject!=null)
					{
						if (MANAGER.isKindOfClass(tObject, "XLIST"))
						{
							XLIST xlist=(XLIST) tObject;
							xlist.applyComponents(requestDict);
						}
					}
				}
			}
			else if (command.equals("appendSelected"))
			{
				// fieldName names the array inside parameter whose records are appended to the
				// target XLIST.
				String fieldName1=(String) extra.get("fieldName");
				String target=(String)extra.get("target");
				Hashtable parameter=(Hashtable) extra.get("parameter");

				if (target!=null)
				{
					Object tObject=getTargetObject(target, null);
					if (tObject!=null && fieldName1!=null && parameter!=null)
						if (MANAGER.isKindOfClass(tObject, "XLIST"))
						{
							Object[] records=(Object[])parameter.get(fieldName1);
							if (records!=null)
								((XLIST)tObject).appendData(records);
						}
				}
			}
			else if (command.equals("appendRecord"))
			{
				extra.get("fieldName");
				String target=(String)extra.get("target");
				Hashtable parameter=(Hashtable) extra.get("parameter");

				if (target!=null)
				{
					Object tObject=getTargetObject(target, null);
					if (MANAGER.isKindOfClass(tObject, "XLIST"))
						((XLIST)tObject).addNewRecord(parameter);
				}
			}
			else if (command.equals("custom"))
			{
				// custom needs an update array, and every entry needs a function. Each entry is
				// copied, so the method, command and parameter keys added below stay out of the
				// original action.
				Object[] updates=(Object[])extra.get("update");
				DELEGATE delegate=getDelegate();
				
				for (int i=0; i<updates.length; i++)
				{
					Hashtable update=new Hashtable((Hashtable)updates[i]);
					String function=(String) update.get("function");
					String _target=(String) update.get("target");
					
					// saveObject stores the parameter value found under sourceField under the
					// entry's target name.
					if (function.equals("saveObject"))
					{
						String srcField=(String)update.get("sourceField");
						Hashtable parameter=(Hashtable) extra.get("parameter");
						
						if (srcField!=null && parameter!=null)
							saveObject(_target, parameter.get(srcField));
					}
					else if (function.equals("appendSelected"))
					{
						String fieldName1=(String) extra.get("fieldName");
						Hashtable parameter=(Hashtable) extra.get("parameter");

						if (_target!=null)
						{
							Object tObject=getTargetObject(_target, null);
							if (tObject!=null && fieldName1!=null && parameter!=null)
								if (MANAGER.isKindOfClass(tObject, "XLIST"))
								{
									Object[] records=(Object[])parameter.get(fieldName1);
									if (records!=null)
										((XLIST)tObject).appendData(records);
								}
						}
					}
					else
					{
						// Any other function goes to the delegate as an evaluate request. The
						// function becomes the command, and extra's parameter is attached when
						// present.
						if (_target!=null)
						{
							Object tObject=getTargetObject(_target, null);
							
							update.put("method","evaluate");
							update.put("command", function);
							if (extra.get("parameter")!=null)
								update.put("parameter", (Hashtable) extra.get("parameter"));
							delegate.applyObjectData(update, tObject);
						}
					}
				}
			}
			
			// Each extra action runs on its own. A failing one is logged and the remaining ones
			// still run.
			Object[] extraActions=(Object[]) extra.get("extraactions");
			if (extraActions!=null)
			{
				for (int i=0; i<extraActions.length; i++)
				{
					Hashtable extraAction=(Hashtable)extraActions[i];
					try
					{
						MANAGER.log("Do ExtraAction  "+i+":"
								+extraAction+":"+act);
						doAction(act, extraAction);
					}
					catch (Exception e)
					{
						MANAGER.log("ExtraAction Fail "+i+":"+e.toString());
					}
				}
			}
		}
		
		if (closeAction!=null)
			doAction(act, closeAction);
	}

	/**
	 * The action under onActivityResult's code entry in the page plist (responseDict) runs
	 * whatever resultCode the result carries. responseDict must be set, which initForm does.
	 */
	protected final void processActivityResult(Hashtable data) throws Exception
	{
		data.get("resultCode");
		
        Hashtable onActivityResult=(Hashtable) responseDict.get("onActivityResult");
        if (onActivityResult!=null)
        {
        	Hashtable code=(Hashtable) onActivityResult.get("code");
        	doAction(act, code);
        }
	}
	
	/**
	 * Called with parsed response data and the request's config. It first schedules any head
	 * action (data.action, else data.head.action) for one second later on headActionHandler; a
	 * string names an entry of the global style. It then dispatches on requestAction, which
	 * processLoadAction set, and clears it so that the next response starts without a request
	 * kind.
	 */
	protected final void processXmlData(Hashtable data, Hashtable config)
											throws Exception
	{	
		// Cleared before anything else, so manager actions blocked by a running head action can
		// run again.
		headActionRunning=false;
		
		if (data!=null)
		{
			MANAGER.log("processHeadAction "+data);
			
			Object headAction=data.get("action");
			if (headAction==null)
			{
				Hashtable head=(Hashtable)data.get("head");
	 			if (head!=null)
	 				headAction=head.get("action");
	 		}
			
	 		if (headAction!=null)
	 		{
				try {
		 			if (MANAGER.isKindOfClass(headAction, "String"))
		 			{
		 				Hashtable actionTbl=(Hashtable) MANAGER.gStyle.get((String)headAction);
		 				if (actionTbl!=null)
		 				{
	 						new Thread()
	 						{
	 							private Hashtable action;
	 							
	 							public Thread initThread(Hashtable action)
	 							{
	 								this.action=action;
	 								
	 								return this;
	 							}
	 							
	 							public void run()
	 							{
	 								try
	 								{
	 									Thread.sleep(1000);
	 									Message msg=Message.obtain();
	 									msg.obj=action;
	 									headActionHandler.sendMessage(msg);
	 								}
	 								catch (Exception e) {
	 									MANAGER.log("processHeadAction error:"+e.toString());
	 								}
	 							}
	 						}.initThread(actionTbl).start();
		 				}
		 			}
		 			else if (MANAGER.isKindOfClass(headAction, "Hashtable"))
		 			{
		 				final Hashtable headAction1=(Hashtable) headAction;
		 				
	 					new Thread()
	 					{
	 						public void run()
	 						{
	 							try
	 							{
	 								Thread.sleep(1000);
	 								Message msg=Message.obtain();
	 								msg.obj=headAction1;
	 								headActionHandler.sendMessage(msg);
	 							}
	 							catch (Exception e) {
	 								MANAGER.log("headAction error:"+e.toString());
	 							}
	 						}
	 					}.start();
		 			}
				}
				catch (Exception e) {
					MANAGER.log("headAction error "+e.toString());
				}
	 		}
		}
		
 		MANAGER.log("processXmldata: loadAction="+requestAction);
		
		try
		{
			// Without a pending request kind, only the onDidLoad handling runs and the method
			// returns.
			if (requestAction==null)
			{
				processOnDidLoadAction(config, data);
				return;
			}
			else if (requestAction.equals("loadData"))
			{
			        	try {
					afterLoadData(data, config);
					// The appear notification follows afterLoadData. A failure in either is
					// logged, and the onDidLoad check below still runs.
					doViewWillAppear(true);
				} catch (Exception e) {
					MANAGER.log("loadData "+e.toString());
				}
				// A page built from an activity-type property set skips onDidLoad here.
				if (dataLoaded==false)
	                processOnDidLoadAction(config, data);
			}
			else if (requestAction.equals("reloadData"))
			{
				afterReloadData(data, config);
				// config must be non-null for reloadData. A missing onDidLoad entry is stored as
				// an empty table before the onDidLoad handling runs.
				if (config.get("onDidLoad")==null)
					config.put("onDidLoad", new Hashtable());
				processOnDidLoadAction(config, data);
			}
			else if (requestAction.equals("addNewData"))
			{
				afterLoadNewData(data, config);
			}
			else if (requestAction.equals("responseAction"))
			{
				handleResponse(data, config);
			}
			else
			{
				// An unrecognised request kind behaves like no request, but requestAction is still
				// cleared afterwards.
				processOnDidLoadAction(config, data);
			}

			requestAction=null;
		}
		catch (Exception e)
		{
			// When processing throws, the reset above is skipped and requestAction keeps its
			// value.
			MANAGER.log("processXmlData error :"+requestAction+":"+data+":"+config+
					":"+e.toString());
		}
	}

	/**
	 * Single-line variant: passes isMultiLine false, so the field is made single-line unless it is
	 * a password field.
	 */
	@SuppressWarnings("deprecation")
	private XEditText createEditText(XEditText editText, Context context, 
			Hashtable dict, Hashtable data) throws Exception
	{
		return createEditText(editText, context, dict, data, false);
	}

	/**
	 * Builds an XEditText from dict, or re-initialises the one given, then applies size, colours,
	 * gravity, background and side images, max length, input type, IME action, hint, text, font,
	 * line mode and focus in that order. Up to SDK 12 a new field is a plain XEditText; later ones
	 * get an XEditTextEx. A passed field is re-initialised on any SDK.
	 */
	private XEditText createEditText(XEditText editText, Context context, 
			Hashtable dict, Hashtable data, boolean isMultiLine) throws Exception
	{	
		XEditText view;
		
		if (Build.VERSION.SDK_INT<=12)
			if (editText==null)
				view=new XEditText(context, dict, this);
			else
			{
				view=editText;
				view.initXEditText(context, dict, this);
			}
		else
			if (editText==null)
				view=new XEditTextEx(context, dict, this);
			else
			{
				view=editText;
				view.initXEditText(context, dict, this);
			}
		
    	double[] pos=MANAGER.getRealArray(dict,"pos");
    	if (pos!=null)
    	{
    		// pos[2] and pos[3] are width and height in pixels. The position values pos[0] and
    		// pos[1] are left to the layout.
    		view.setWidth((int)pos[2]);
    		view.setHeight((int)pos[3]);
    	}
    	int textcolor=MANAGER.getColor(dict, "textcolor");
    	// getColor returns -1 when no colour is set, so a missing textcolor means black. A missing
    	// backgroundcolor leaves the background as it is.
    	if (textcolor==-1)
    		textcolor=Color.BLACK;
    	
    	view.scaleFontSize=(String) MANAGER.getProp(dict, "scaleFontSize");
		
		view.setTextColor(textcolor);
		int bgcolor=MANAGER.getColor(dict, "backgroundcolor");
		if (bgcolor!=-1)
			view.setBackgroundColor(bgcolor);
		
		String leftImage,rightImage,editable,textstyle;
		
		String fileName=(String)MANAGER.getProp(dict, "fileName");
		textstyle=(String)MANAGER.getProp(dict, "textstyle");
		if (textstyle!=null)
		{
			// textstyle none writes backgroundimage "blank" into the record data, not into dict.
			// The field's own background is still taken from dict below.
			if (textstyle.equals("none"))
			{
				if (data!=null)
					data.put("backgroundimage", "blank");
			}
		}

		String align;
		String valign;
		String textStr=(String)MANAGER.getProp(dict, "text");
		String keyboardType=(String)MANAGER.getProp(dict, "keyboardtype");
		String returnType=(String)MANAGER.getProp(dict, "returntype");
		String placeHolder=(String)MANAGER.getProp(dict, "placeholder");
		String inputMode=(String)MANAGER.getProp(dict, "mode");
		leftImage=(String)MANAGER.getProp(dict, "leftImage");
		rightImage=(String)MANAGER.getProp(dict, "rightImage");
		editable=(String)MANAGER.getProp(dict, "editable");
		String backgroundImage=(String)MANAGER.getProp(dict, "backgroundimage");
		align=(String)MANAGER.getProp(dict, "align");
		valign=(String)MANAGER.getProp(dict, "valign");
			
		String startFirstResponder=(String)MANAGER.getProp(dict, "becomeFirstResponder");
		
		int gravity=0;
			
		// With ignoreHorizontalAlign the horizontal bits stay 0. A missing align means left, and
		// an unknown value adds no horizontal bits. A missing valign means top. For example, align
		// center with valign bottom gives CENTER_HORIZONTAL|BOTTOM. When both parts stay 0, the
		// field keeps its existing gravity.
		if (ignoreHorizontalAlign)
			;
		else if (align==null)
			gravity=Gravity.LEFT;
		else if (align.equals("left"))
			gravity=Gravity.LEFT;
		else if (align.equals("right"))
			gravity=Gravity.RIGHT;
		else if (align.equals("center"))
			gravity=Gravity.CENTER_HORIZONTAL;
		else if (align.equals("fill"))
			gravity=Gravity.FILL_HORIZONTAL;
		
		if (valign==null)
			gravity|=Gravity.TOP;
		else if (valign.equals("center"))
			gravity|=Gravity.CENTER_VERTICAL;
		else if (valign.equals("top"))
			gravity|=Gravity.TOP;
		else if (valign.equals("bottom"))
			gravity|=Gravity.BOTTOM;
		else if (valign.equals("fill"))
			gravity|=Gravity.FILL_VERTICAL;
			
		if (gravity!=0)
			view.setGravity(gravity);
		
		// Without backgroundimage the textfield_default image is used. If that image cannot be
		// found, the field keeps its current background.
		if (backgroundImage==null)
			backgroundImage="textfield_default";
			
		if (backgroundImage!=null)
		{
			Drawable bg=getImage(backgroundImage);
			if (bg!=null)
				view.setBackgroundDrawable(bg);
		}
			
		Drawable leftDrawable=null;
		Drawable rightDrawable=null;
			
		if (leftImage!=null)
			leftDrawable=getImage(leftImage);
		if (rightImage!=null)
			rightDrawable=getImage(rightImage);
			
		int maxLength=MANAGER.getInt(dict, "maxlength",-1);
		// Only a max length above 0 installs the filter, and it replaces any filters the field
		// already had. maxlengthAction goes to the filter with the limit.
		if (maxLength>0)
		{
			InputFilter[] FILT=new InputFilter[1];
			Hashtable lengthAction=
				(Hashtable)MANAGER.getProp(dict, "maxlengthAction");
			FILT[0]=new XController.MaxLengthFilter(maxLength, context, lengthAction);
			view.setFilters(FILT);
		}
			
		if (editable!=null)
		{
			if (editable.equals("NO"))
				view.lockUnlock(true);
		}
			
		view.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
													rightDrawable, null);

		String imeOptions=(String) MANAGER.getProp(dict, "imeoptions");
		if (imeOptions!=null)
			view.setPrivateImeOptions(imeOptions);
			
		// With a mode set, keyboardtype only feeds the password input type, and the input type
		// changes only for mode password. For example, mode password with keyboardtype number
		// gives VISIBLE_PASSWORD|CLASS_NUMBER, masked by the password transformation. Without a
		// mode, keyboardtype sets the input type directly, and unknown values change nothing.
		if (inputMode!=null)
		{
			int keyType=InputType.TYPE_CLASS_TEXT;
			
			if (keyboardType!=null)
			{
				if (keyboardType.equals("ascii"))
					keyType=InputType.TYPE_CLASS_TEXT;
				else if(keyboardType.equals("numberandpunctuation"))
					keyType=InputType.TYPE_CLASS_NUMBER;
				else if(keyboardType.equals("number"))
					keyType=InputType.TYPE_CLASS_NUMBER;
				else if(keyboardType.equals("phone"))
					keyType=InputType.TYPE_CLASS_PHONE;
				else if(keyboardType.equals("email"))
					keyType=InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			}
				
			if (inputMode.equals("password"))
			{
				MANAGER.log("SET PASSWORD");
				view.setInputType(
					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | keyType);
				view.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		} else {
			if (keyboardType!=null)
			{
				if (keyboardType.equals("ascii"))
					view.setInputType(InputType.TYPE_CLASS_TEXT);
				else if(keyboardType.equals("numberandpunctuation"))
					view.setInputType(InputType.TYPE_CLASS_NUMBER);
				else if(keyboardType.equals("number"))
					view.setInputType(InputType.TYPE_CLASS_NUMBER);	
				else if(keyboardType.equals("phone"))
					view.setInputType(InputType.TYPE_CLASS_PHONE);
				else if (keyboardType.equals("email"))
					view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
		}
			
		if (returnType!=null)
		{
			// google, search and yahoo all map to the search IME action. An unknown returntype
			// leaves the IME options unchanged.
			if (returnType.equals("go"))
				view.setImeOptions(EditorInfo.IME_ACTION_GO);
			else if (returnType.equals("google"))
				view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			else if (returnType.equals("search"))
				view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			else if (returnType.equals("next"))
				view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			else if (returnType.equals("send"))
				view.setImeOptions(EditorInfo.IME_ACTION_SEND);
			else if (returnType.equals("yahoo"))
				view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
		
		if (placeHolder!=null)
		{
			view.setHint(placeHolder);
		}
		
		if (textStr!=null)
		{
			// Placeholders in the text are resolved only when a record is present. Otherwise the
			// raw text is shown.
			if (data!=null)
			{
				textStr=(String) resolveValue(data, textStr);
			}
		}
		
		if (textStr!=null)
			view.setText(textStr);
			
		float fontsize=MANAGER.getReal(dict, "fontsize",
											MANAGER.defaultFontSize);
		String font=(String) MANAGER.getProp(dict, "font");
		String isBold=(String) MANAGER.getProp(dict, "bold");
		int bold=Typeface.NORMAL;
		if (isBold!=null)
		{
			if (isBold.equals("YES"))
				bold=Typeface.BOLD;
		}
		String assetFont=(String) MANAGER.getProp(dict, "assetfont");
		// font is read as a font file path and assetfont as a packaged font. When both are given,
		// font wins. bold applies to either.
		if (font!=null)
			view.setTypeface(Typeface.create(Typeface.createFromFile(font), bold));
		else if (assetFont!=null)
			view.setTypeface(Typeface.create(MANAGER.getFontAsset(assetFont), bold));

		view.setTextSize(fontsize);

		if (isMultiLine==false)
		{
			// Fields are single-line unless created as multi-line. Password fields skip
			// setSingleLine, so their input type stays as set above.
			if (inputMode==null || !inputMode.equals("password"))
				view.setSingleLine();
		}
		
		// Padding is fixed at 5 px horizontally and 3 px vertically, whatever dict says.
		view.setPadding(5, 3, 5, 3);
		
		if (startFirstResponder!=null)
		{
			if (startFirstResponder.equals("YES"))
				view.becomeFirstResponder();
		}
		
		// The file's content replaces any text set above, because this step comes last.
		if (fileName!=null)
		{
			view.setText(MANAGER.readFile(fileName));
		}
			
		return view;
	}

	/**
	 * Records the request kind (loadData, reloadData, addNewData, responseAction) in requestAction
	 * for processXmlData. The request table is resolved against initData and tagged with
	 * loadAction, then handed to handleXmlData. With null data, the previous requestDict is sent
	 * again under the new kind.
	 */
	protected final void processLoadAction(Hashtable data, String loadAction)
											throws Exception
	{
		requestAction=loadAction;
		if (data!=null)
		{
			requestDict=(Hashtable)applyAllVariables(data, initData);
			requestDict.put("loadAction", loadAction);
		}
		handleXmlData(requestDict);
	}


	/**
	 * Starts an AnimationDrawable when run. It is handed to View.post so that the start happens on
	 * the UI thread, once the view can run posted work.
	 */
	public class Starter implements Runnable {
		private AnimationDrawable animation;

		public Starter(AnimationDrawable animation) {
			this.animation = animation;
		}

		@Override
		public void run() {
			animation.start();
		}
	}

	//****************************************************************************/
	@Override
	protected final boolean processAction(Context act, Hashtable tmpAction, Hashtable m) throws Exception {
		// scon is the controller that runs the action. executeAtTop can switch it to the top
		// controller of the navigation stack and go round the loop once more. Every other path
		// leaves the loop by break or return. false tells a caller such as a sequence or batch to
		// stop: a blocked type, a break whose condition is YES, breakOnYes, breakOnCase, or a
		// refused push. Everything else returns true.
		PROTO scon=this;
		while(true) {
			if(tmpAction==null) {
				// A missing action shows a toast and returns true, so a sequence carries on.
				Toast.makeText(act,  "Action is not defined.",Toast.LENGTH_SHORT).show();
				break;
			}
			// The source record is put into the caller's table itself, not a copy, so it is still
			// there if the same table runs again.
			if( m != null ) tmpAction.put("sourceRecord",m);

			String url;
			// onwebview sends the whole action, serialised as XML, to the named XWebView. It
			// returns without running anything else, even when the target is missing or of another
			// kind.
			if( (url = (String) tmpAction.get("onwebview")) != null ) {
				// run script on the web view
				Object targetCon=scon.getTargetObject(url,null);
				MANAGER.log("onWebView:" + targetCon);
				if( targetCon != null && MANAGER.isKindOfClass(targetCon,"XWebView")) {
					String d=MANAGER.plistToXml(tmpAction);
					((XWebView)targetCon).executeLanriniaScript(d);
				}
				return true;
			}
			if ( tmpAction.get("delay") != null ) {
				// delay is resolved from the record and read in seconds; "1.5" becomes 1500 ms.
				// The copy without delay is what gets rescheduled, so it does not wait a second
				// time.
				float delay=Float.parseFloat((String)scon.getRecordValue(m,(String)tmpAction.get("delay")));
				Hashtable newPlist=(Hashtable)tmpAction.clone();
				newPlist.remove("delay");
				scon.doAction(act,newPlist,(long)(delay*1000));
				return true;
			}
			String command=(String)tmpAction.get("command");
			String rcv=(String)tmpAction.get("resignFirstResponder");

			// Keyboard focus is dropped first unless resignFirstResponder is NO or the command is
			// transition.
			if(rcv==null || !rcv.equals("NO") ) {
				if(command==null || !command.equals("transition")) {
					scon.resignFirstResponder();
				}
			}
			String executeAtTop=(String)tmpAction.get("executeAtTop");
			// executeAtTop only applies when this controller has no navigation controller of its
			// own. The key is removed before repeating, so the second pass runs the action
			// normally on the top controller.
			if(executeAtTop!=null) {
				if(scon.navigationController==null) {
					// go to top controller
					XNavigationController nav=scon.findNavigationController();
					if(nav!=null) {
						PROTO rootCon=(PROTO)nav.getTopController();
						if(rootCon!=null) {
							scon=rootCon;
							tmpAction.remove("executeAtTop");
							MANAGER.log("DO AT PARENT ");
							continue;
						}
					}
				}
			}
			// The action, minus its delegate key, is run by the named PROTO instead. The method
			// returns true even when the target is missing or not a PROTO.
			String s=(String)tmpAction.get("delegate");
			if(s!=null) {
				// customized action
				Object delegate=scon.getTargetObject(s,null);
				tmpAction.remove("delegate");
				if(MANAGER.isKindOfClass(delegate,"PROTO")) {
					((PROTO)delegate).processAction(act,tmpAction,m);
				}
				return true;
			}
			s=(String)tmpAction.get("saveAs");
			// saveAs stores the source record itself, not the action, and only when there is a
			// record.
			if(s!=null && m!=null) {
				MANAGER.saveValue(s, m);
			}
			s=(String)tmpAction.get("saveParameterAs");
			// saveParameterAs stores the parameter after resolving it against the record and
			// evaluating it, before any other processing of extra.
			if(s!=null) {
				Hashtable extra=(Hashtable)tmpAction.get("extra");
				if(extra!=null) {
					Hashtable parameter=(Hashtable)extra.get("parameter");
					if(parameter!=null) {
						MANAGER.saveValue(s, scon.evaluateObject((Hashtable)scon.applyAllVariables(parameter,m)));
					}
				}

			}
			Hashtable extra=(Hashtable)tmpAction.get("extra");
			if(extra!=null) {
				String fw=(String) extra.get("passRecord");
				// The record is attached as "recorddata" only when passRecord is YES, nothing is
				// already there, a URL is pending and there is a record.
				if(extra.get("recorddata")==null) {
					if(fw!=null && fw.equals("YES")) {
						if(scon.pendingUrl!=null && m!=null) {
							extra.put("recorddata",m);
						}
					}
				}
			}
			// From here on this local plist, the action with placeholders resolved against the
			// record, shadows the form's plist field. Later lookups of type, extra and the rest
			// read the resolved copy.
			Hashtable plist=(Hashtable)scon.applyAllVariables(tmpAction,m);
			// In debug mode 10000 each action is posted to the debug server, unless the action
			// carries its own debug key.
			if(MANAGER.debug==10000) {
				if(plist.get("debug")==null) {
					MANAGER.postActionInfo(MANAGER.debugServer, plist, scon);
				}
			}
			String nextPassParameter=(String)plist.get("passParameter");
			// passParameter YES copies the parameter from this controller's extraData into the
			// action's extra, creating extra when missing.
			if(nextPassParameter!=null && nextPassParameter.equals("YES")) {
				Hashtable encztmp=(Hashtable)plist.get("extra");
				if(encztmp==null) {
					encztmp=new Hashtable();
				}
				if(scon.extraData!=null) {
					Object o=scon.extraData.get("parameter");
					if(o!=null) {
						encztmp.put("parameter",o);
					}
				}
				plist.put("extra",encztmp);
			}

			Hashtable parameter=(Hashtable)plist.get("extra");
			if(parameter!=null) {
				Object _parameter;
				if((_parameter=parameter.get("parameter"))!=null) {
					// The parameter passes through prepareParameter once here. The branches below
					// read this prepared value.
					parameter.put("parameter",(Hashtable)scon.prepareParameter((Hashtable)_parameter));
				}
				plist.put("extra",parameter);
			}

			Object validTest[]=(Object[]) plist.get("validTest");
			// A failing validation leaves the loop and the method returns true, so the rest of the
			// action is skipped without stopping the caller. A validation that throws is only
			// logged, and the action goes on.
			if(validTest!=null){
				try {
					if(!scon.evaluateValidations(act,validTest)) {
						break;
					}
				}catch(Exception e) {
					MANAGER.log("DoAction validTest error:"+e.toString());
				}
			}

			// setValues is applied before the type is examined, so it takes effect whatever the
			// type.
			Hashtable values=(Hashtable) plist.get("setValues");
			if(values!=null){
				scon.setObjectValues(values);
			}
			String type;
			String className=null;
			// class is read only for types containing "activity". An XWEB class sends such an
			// action down the virtual-controller branch instead of starting an Android activity.
			if( (type = (String) plist.get("type")) != null && type.toLowerCase().indexOf("activity") >= 0 ) {
				// the class option only applies to activity types
				className=(String) plist.get("class");
			}
			String step="01";
			try {
				// A sequence attached to any other type runs first, before that type's own
				// handling. processsequence runs its sequence itself further down.
				if((type==null || !type.toLowerCase().equals("processsequence"))
				&& plist.get("sequence")!=null) {
					Object[] subSequence=(Object[])plist.get("sequence");
					if(subSequence!=null) {
						scon.processSequence(subSequence,m);
					}
				}
				// A table with actionName but no type calls that named action with the resolved
				// parameter, then leaves with true.
				if( type == null && plist.get("actionName")!=null ) {
					// action bundle
					Hashtable encptmp=(Hashtable) plist.get("extra");
					parameter=null;
					if(encptmp!=null) {
						parameter=(Hashtable)encptmp.get("parameter");
					}
					values=(Hashtable)scon.applyAllVariables(scon.prepareParameter(parameter==null?new Hashtable():parameter),m);

					scon.callAction(act,(String) plist.get("actionName"),values);
				}
				if( type == null )	break;

				step="02";
				// A type equal to blockedType stops the action with false before anything of that
				// type runs.
				if(scon.blockedType!=null && scon.blockedType.equals(type)) {
					return false;
				}
				if(type==null) break;
				// break returns false, stopping the enclosing sequence, when the expanded
				// condition evaluates to YES; any other result returns true. A null condition, or
				// one still holding "@", is logged as suspect and still evaluated.
				if(type.equals("break")){
					String conds=scon.expandMacros((String) plist.get("conditions"));
					if(conds==null || conds.indexOf("@")>=0) {
						MANAGER.log("break condition may have error:"+conds);
					}
					String testValue=scon.evaluateCondition(conds,m);
					return !testValue.equals("YES");
				}
				// With a selector, the record value under that key picks the sub-action of the
				// same name, falling back to _default. If neither exists, the value is called as a
				// named action. For example, selector status with a record value "open" runs
				// plist.open, else plist._default, else callAction("open"). Without a selector,
				// testCondition on the evaluated parameters runs YES or NO, and breakOnYes set to
				// YES makes a YES result return false.
				if(type.toLowerCase().equals("condition")){
					//Condition
					Object selector=plist.get("selector");
					extra=(Hashtable)plist.get("extra");
					String bY=(String)plist.get("breakOnYes");

					parameter=null;
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
					}
					values=(Hashtable)scon.applyAllVariables(scon.prepareParameter(parameter==null?new Hashtable():parameter),m);
					values=(Hashtable)scon.evaluateObject(values);
					if(selector!=null) {
						String key=(String)selector;
						Object selectedKey=scon.getRecordValue(m,key);
						MANAGER.log("SELECTOR:"+selectedKey);
						if(selectedKey==null) {
							selectedKey="_default";
						}

						Hashtable nextAction=(Hashtable)plist.get(selectedKey);
						if(nextAction==null) {
							nextAction=(Hashtable)plist.get("_default");
						}
						if(nextAction!=null) {
							scon.processAction(act,nextAction,m);
						} else {
							scon.callAction(act,(String)selectedKey,values);
						}
					} else {
						MANAGER.log("TESTCONDITION "+MANAGER.plistToXml(values));
						Hashtable nextAction;
						if(scon.testCondition(values)) {
							MANAGER.log("DO YES ACTION");
							nextAction=(Hashtable)plist.get("YES");
							if(nextAction!=null) {
								scon.processAction(act,nextAction,m);
							}
							if(bY!=null && bY.equals("YES")) return false;
						} else {
							MANAGER.log("DO NO ACTION");
							nextAction=(Hashtable)plist.get("NO");
							if(nextAction!=null) {
								scon.processAction(act,nextAction,m);
							}
						}
					}
				} else if(type.toLowerCase().equals("switch")){
					// Switch Statement
					extra=(Hashtable)plist.get("extra");
					// getCaseValue picks the case, with the caseValue parameter as fallback. The
					// case's table, or default, runs through processAction, and a breakOnCase
					// equal to the case returns false afterwards. With no case at all, default
					// runs through doAction instead.
					String btcase=(String) plist.get("breakOnCase");

					parameter=null;
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
					}
					values=(Hashtable)scon.applyAllVariables(scon.prepareParameter(parameter==null?new Hashtable():parameter),m);
					values=(Hashtable)scon.evaluateObject(values);
					String caseName=scon.getCaseValue(values);

					if(caseName==null)	caseName=(String) values.get("caseValue");
					if(caseName!=null){
						Hashtable nextAction=(Hashtable)plist.get(caseName);
						if(nextAction==null) {
							nextAction=(Hashtable)plist.get("default");
						}
						if(nextAction!=null){
							scon.processAction(act,nextAction,m);
							if(btcase!=null && btcase.equals(caseName)) return false;
						}
					} else {
						Hashtable nextAction=(Hashtable)plist.get("default");
						if(nextAction!=null) {
							scon.doAction(act,nextAction);
						}
					}
				} else if(type.toLowerCase().equals("callaction")){
					// callaction calls the named action with the resolved parameter on the target
					// controller when one is named, else on this controller. A target that is
					// missing or not an XController gets nothing.
					extra=(Hashtable)plist.get("extra");

					parameter=null;
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
					}
					values=(Hashtable)scon.applyAllVariables(scon.prepareParameter(parameter==null?new Hashtable():parameter),m);

					String callActionName=(String) plist.get("name");
					String target;

					if( (target = (String) plist.get("target")) != null ) {
						Object targetController=scon.getTargetObject(target,null);
						if(targetController!=null) {
							if(MANAGER.isKindOfClass(targetController,"XController")) {
								plist.remove("target");
								((XController)targetController).callAction(act,callActionName,values);
							}
						}
					} else{
						scon.callAction(act,callActionName,values);
					}
				} else if(type.toLowerCase().equals("processsequence")){
					// processsequence runs the attached sequence with the current record.
					Object[] subSequence=(Object[])plist.get("sequence");
					if(subSequence!=null) {
						scon.processSequence(subSequence,m);
					}
				} else if(type.equals("manager")) {
					// Skipped entirely while a head action is running. Unless syncronize is NO,
					// headActionRunning is set, so later manager actions wait until processXmlData
					// or a loader failure clears it. A wait page is pushed without animation
					// before runManagerAction. It is either a table, or one table picked at random
					// from an array: with 3 entries and nextFloat 0.7 the index is 2.
					try {
						if(!scon.headActionRunning) {
							// run head action first
							Object o=plist.get("waitAction");
							String synchronize;
							if((synchronize=(String)plist.get("syncronize"))!=null && synchronize.equals("NO")) {
								scon.headActionRunning=false;
							} else{
								scon.headActionRunning=true;
							}
							if(o==null)
								o=MANAGER.gStyle.get("waitAction");
							if(o!=null) {
								MANAGER.log("waitActionStart:"+o);
								if(MANAGER.isKindOfClass(o, "Hashtable")) {
									XController con=scon.makeController(scon.act,(Hashtable)o,null);
									XNavigationController nav=scon.findNavigationController();
									if(nav!=null) {
										MANAGER.log("waitAction:"+o);
										nav.pushViewController(con,false);
									}
								} else if(MANAGER.isKindOfClass(o, "Ljava")) {
									Object[] waitToChoose=(Object[])o;
									int index=(int)(new Random().nextFloat()*waitToChoose.length);
									XController con=scon.makeController(scon.act,(Hashtable)waitToChoose[index],null);
									XNavigationController nav=scon.findNavigationController();
									if(nav!=null) {
										MANAGER.log("waitAction:"+o);
										nav.pushViewController(con,false);
									}
								}
							}
							scon.runManagerAction(plist);
						}
					} catch(Exception ex) {
						throw new Exception("processAction:manager0:02:"+ex.toString());
					}
				} else if(type.equals("custom")){
					// delegate
					try {
						// Pushes the same wait page, then hands the action to an adapter when
						// class or adapterName is set, and otherwise to the activity's
						// doCustomAction. A non-null result goes to applyCustomResult, whose
						// failures are ignored. Any other failure is rethrown with step c01.
						Object o=plist.get("waitAction");
						if(o==null && MANAGER.gStyle!=null) {
							o=MANAGER.gStyle.get("waitAction");
						}
						if(o!=null) {
							MANAGER.log("waitActionStart:"+o);
							if(MANAGER.isKindOfClass(o, "Hashtable")) {
								XController con=scon.makeController(scon.act,(Hashtable)o,null);
								XNavigationController nav=scon.findNavigationController();
								if(nav!=null) {
									MANAGER.log("waitAction:"+o);
									nav.pushViewController(con,false);
								}
							} else if(MANAGER.isKindOfClass(o, "Ljava")) {
								Object[] waitToChoose=(Object[])o;
								int index=(int)(new Random().nextFloat()*waitToChoose.length);
								XController con=scon.makeController(scon.act,(Hashtable)waitToChoose[index],null);
								XNavigationController nav=scon.findNavigationController();
								if(nav!=null) {
									MANAGER.log("waitAction:"+o);
									nav.pushViewController(con,false);
								}
							}
						}
						Object adapterClass=plist.get("class");
						if(adapterClass==null) {
							adapterClass=plist.get("adapterName");
						}
						if(adapterClass!=null) {
							scon.getAdapter(plist);
						} else {
							DELEGATE appDelegate=(DELEGATE) scon.getActivity();
							if(appDelegate==null) {
								MANAGER.log("appDel not defined");
							} else {
								Hashtable result=appDelegate.doCustomAction(plist);
								String trace="c02 "+scon.pendingUrl;
								if(result!=null) {
									try {
										scon.applyCustomResult(result,plist);
									} catch(Exception ex) {
									}
								}
							}
						}
					} catch(Exception ez) {
						step="c01";
						throw new Exception("processAction:manager1:"+step+":"+ez.toString());
					}
				} else if(type.equals("showActivityIndicator")) {
					// Indicator actions return true at once, and their failures are ignored.
					try {
						scon.showActivityIndicator(plist);
					} catch(Exception ez) {
					}
					return true;
				} else if(type.equals("closeActivityIndicator")) {
					try {
						scon.closeActivityIndicator();
					} catch(Exception ez) {
					}
					return true;
				} else if(type.toLowerCase().equals("dismissmodal")) {
					// The navigation controller is searched on this controller and up to two
					// parents. A parent must exist at each level reached, because the chain is
					// read without null checks.
					extra=(Hashtable)plist.get("extra");
					if(scon.navigationController!=null) {
						scon.navigationController.dismissModal(plist);
					} else if(scon.parentController.navigationController!=null) {
						scon.parentController.navigationController.dismissModal(plist);
					} else if(scon.parentController.parentController.navigationController!=null) {
						scon.parentController.parentController.navigationController.dismissModal(plist);
					}
				} else if(type.toLowerCase().equals("loaddbdataas")) {
					// Reads the XML stored under keyName, parses it as UTF-8 and saves the table
					// under saveAs. Nothing is saved when no entry exists.
					DELEGATE appDel=MANAGER.getAppDel();
					String keyName=(String) plist.get("keyName");
					s=(String) plist.get("saveAs");
					String tmpDataHolder=appDel.selectDataHolder(keyName);
					if(tmpDataHolder!=null) {
						MANAGER.saveValue(s,
						new XMLPROP(new ByteArrayInputStream(tmpDataHolder.getBytes("utf8"))).getPlist());
					}
				} else if(type.toLowerCase().equals("filedownload")) {
					// The download is started by the top activity, with this controller and the
					// resolved action.
					DELEGATE terminator=(DELEGATE) MANAGER.getTopActivity();
					terminator.startDownload(scon,plist);
				} else if(type.toLowerCase().equals("exit")) {
					MANAGER.exit();
				} else if((className==null || !className.equals("XWEB")) &&
					(type.equals("Activity") ||
					(type.equals("activity") &&
						(MANAGER.useVirtualActivity==false || plist.get("activityName")!=null)))) {
					// The navigation controller is searched on this controller and its parents. The
					// result, if any, is read below for the back title.
					XNavigationController nav=scon.findNavigationController();
					// Starts a real Android activity: type Activity, or activity with virtual
					// activities off or an activityName given, and no XWEB class. activityName
					// must name a loadable class; the default is DELEGATE. plistData and extra
					// travel in the intent as XML text, and the navigation title becomes
					// backTitle. closeActivity pops the sub-activity record before launch and
					// finishes the current activity afterwards.
					Intent intent;
					String activityName=(String)plist.get("activityName");
					boolean closeAct=MANAGER.getBool(plist,"closeActivity",false);
					Class nextClass=null;
					if(activityName!=null) {
						// call specific activity
						nextClass=Class.forName(activityName);
					} else {
						nextClass=Class.forName("fentero.ANDROID.DELEGATE");
					}
					intent = new Intent(scon.getActivity(),nextClass);

					String pfile=(String) plist.get("plist");
					String plistClass=(String) plist.get("class");
					String orientation=(String) plist.get("orientation");
					Hashtable p=(Hashtable) plist.get("plistData");
					if(p!=null) {
						intent.putExtra("plistData",MANAGER.plistToXml(p));
					}
					if(pfile!=null) {
						intent.putExtra("plist",pfile);
					}
					if(plistClass!=null) {
						intent.putExtra("class",plistClass);
					}
					if(nav!=null && nav.getTitle()!=null) {
						intent.putExtra("backTitle",nav.getTitle());
					}
					if(orientation!=null) {
						intent.putExtra("orientation",orientation);
					}
					extra=(Hashtable)plist.get("extra");
					if(closeAct) {
						MANAGER.popSubActivity();
					}
					try {
						if(extra!=null) {
							intent.putExtra("extra",MANAGER.plistToXml(extra));
						}
						((DELEGATE) scon.getActivity()).startActivityForAction(intent,plist);
						// The slide animation is applied only when both resource ids are set (0 or
						// more).
						if(MANAGER.pushLeftIn>=0 && MANAGER.pushLeftOut>=0) ((DELEGATE)scon.getActivity()).overridePendingTransition(MANAGER.pushLeftIn,MANAGER.pushLeftOut);
					} catch(Exception ez) {
						MANAGER.log("Launch activity error:"+ez.toString());
					}
					if(closeAct) {
						MANAGER.log("CLOSEACTIVITY:"+scon.plistUrl);
						((Activity)act).finish();
					}

				} else if((className!=null && className.equals("XWEB")) ||
					type.equals("virtualactivity") ||
					(MANAGER.useVirtualActivity==true && (type.equals("activity") || type.equals("firstActivity")))) {
					// Virtual branch: an XWEB class, virtualactivity, or activity or firstActivity
					// while virtual activities are on. A controller is built and pushed on the
					// nearest navigation controller found up to three parents up. Nothing happens
					// when none is found.
					step="03";
					XController newCon=null;
					XNavigationController nav=((scon.navigationController!=null)?
						(scon.navigationController):
							(scon.parentController.navigationController!=null)?
								(scon.parentController.navigationController):
									(scon.parentController.parentController.navigationController!=null)?
										(scon.parentController.parentController.navigationController):
											(scon.parentController.parentController.parentController.navigationController!=null)?
												(scon.parentController.parentController.parentController.navigationController):
											null);
					// activity policy
					if(nav!=null) {
						// A firstActivity at stack index 1 clears the remembered url, so the same
						// first page can be pushed again from the root.
						if(type.equals("firstActivity") && nav.getIndex()==1) {
							// clear firstActivity
							MANAGER.firstActivityUrl=null;
						}
						step="04";
						String getPlist=(String) plist.get("plist");
						if(getPlist==null) getPlist="";
						// A push is skipped when its plist equals the remembered first-activity
						// url, and a missing plist counts as "". For example, with "home.xml"
						// remembered, another action for "home.xml" does nothing. A firstActivity
						// push remembers its own plist.
						if( (MANAGER.firstActivityUrl==null) || (!MANAGER.firstActivityUrl.equals(getPlist)) ) {
							if(type.equals("firstActivity")) {
								MANAGER.firstActivityUrl=getPlist;
							}
							// A push within about a second of the previous one is refused and
							// returns false. Otherwise licenced is set here, and
							// sendDelayedRefresh clears it a second later.
							if(scon.licenced) {
								MANAGER.log("doAction disabled");
								return false;
							}
							scon.licenced=true;
							scon.sendDelayedRefresh();

							((View) scon.view).setClickable(false);
							step="05";
							newCon=scon.makeController(act,plist,scon.extraData);
							newCon.actionPlist=plist;
							newCon.navigationController=scon.navigationController;
							((View) scon.view).setClickable(true);
							if(type.equals("firstActivity")) {
								nav.pushFirstController(newCon,true);
							} else {
								nav.pushViewController(newCon);
							}
						}
					}
				} else if(type.equals("modal")) {
					// modal view controller
					XController modalController=null;
					String animated;
					modalController=scon.makeController(act,plist,parameter);
					animated=(String) plist.get("animated");
					modalController.actionPlist=plist;
					modalController.navigationController=scon.navigationController;
					((View) scon.view).setClickable(true);
					if(scon.navigationController!=null) {
						scon.navigationController.modalViewController(modalController,animated);
					} else if(scon.parentController.navigationController!=null)	{
						scon.parentController.navigationController.modalViewController(modalController,animated);
					} else if(scon.parentController.parentController.navigationController!=null)	{
						scon.parentController.parentController.navigationController.modalViewController(modalController,animated);
					} else if(scon.parentController.parentController.parentController.navigationController!=null)	{
						scon.parentController.parentController.parentController.navigationController.modalViewController(modalController,animated);
					}
				}else if(type.toLowerCase().equals("gohome")) {
					// Same as sendEvent's gohome: sub activities close, then the root navigator
					// pops to its root.
					MANAGER.closeAllSubActivity();
					MANAGER.getAppDel().rootNavigator.popToRootViewController();
				} else if(type.equals("makehome")){
					// activityName falls back to the app delegate's class name. The named class is
					// started with makehome YES and the plist, class, orientation and extra
					// settings. Then all sub activities close and the current activity finishes,
					// with the slide animation applied around the finish.
					Intent intent;
					String activityName=(String)plist.get("activityName");
					if(activityName==null) {
						activityName=MANAGER.getAppDel().getClass().getName();
					}
					MANAGER.log("MAKEHOME:"+activityName);
					if(activityName==null) {
						intent = new Intent();
						intent.setAction("android.intent.action.MAIN");
						intent.addCategory("android.intent.category.LAUNCHER");

						String pfile=(String) plist.get("plist");
						String plistClass=(String) plist.get("class");
						String orientation=(String) plist.get("orientation");
						String direction=(String) plist.get("direction");
						if(pfile!=null) {
							intent.putExtra("plist",pfile);
						}
						if(plistClass!=null) {
							intent.putExtra("class",plistClass);
						}
						intent.putExtra("makehome","YES");
						if(orientation!=null) {
							intent.putExtra("orientation",orientation);
						}
						extra=(Hashtable)plist.get("extra");
						try {
							if(extra!=null) {
								intent.putExtra("extra",MANAGER.plistToXml(extra));
							}
							MANAGER.log("makehome");
							scon.getActivity();
							intent.setComponent(new ComponentName((DELEGATE)scon.getActivity(),MANAGER.getAppDel().getClass()));
							((DELEGATE) scon.getActivity()).startActivity(intent);
							// direction right uses the right-push animation. Any other non-null
							// value except left uses none, and left or no direction uses the
							// left-push animation.
							if(direction!=null && !direction.equals("left")) {
								if(direction.equals("right")) {
									if(MANAGER.pushRightIn>=0 && MANAGER.pushRightOut>=0) ((DELEGATE)scon.getActivity()).overridePendingTransition(MANAGER.pushRightIn,MANAGER.pushRightOut);
								}
							} else {
								if(MANAGER.pushLeftIn>=0 && MANAGER.pushLeftOut>=0) ((DELEGATE)scon.getActivity()).overridePendingTransition(MANAGER.pushLeftIn,MANAGER.pushLeftOut);
							}
						} catch(Exception ez) {
							MANAGER.log("Launch activity error:"+ez.toString());
						}
						MANAGER.closeAllSubActivity();
					} else if((activityName!=null))	 {
						Class nextClass=Class.forName(activityName);
						intent = new Intent(scon.getActivity(),nextClass);

						String pfile=(String) plist.get("plist");
						String plistClass=(String) plist.get("class");
						String orientation=(String) plist.get("orientation");
						if(pfile!=null) {
							intent.putExtra("plist",pfile);
						}
						if(plistClass!=null) {
							intent.putExtra("class",plistClass);
						}
						intent.putExtra("makehome","YES");
						if(orientation!=null) {
							intent.putExtra("orientation",orientation);
						}
						extra=(Hashtable)plist.get("extra");
						try {
							if(extra!=null) {
								intent.putExtra("extra",MANAGER.plistToXml(extra));
							}
							MANAGER.log("makehome");
							scon.getActivity();
							((DELEGATE) scon.getActivity()).startActivity(intent);
							if(MANAGER.pushLeftIn>=0 && MANAGER.pushLeftOut>=0) ((DELEGATE)scon.getActivity()).overridePendingTransition(MANAGER.pushLeftIn,MANAGER.pushLeftOut);
							MANAGER.closeAllSubActivity();
							((DELEGATE) scon.getActivity()).finish();
							if(MANAGER.pushLeftIn>=0 && MANAGER.pushLeftOut>=0) ((DELEGATE)scon.getActivity()).overridePendingTransition(MANAGER.pushLeftIn,MANAGER.pushLeftOut);
						} catch(Exception ez) {
							MANAGER.log("Launch activity error:"+ez.toString());
						}
					}
				} else if(type.equals("makeroot")){
					// Existing controllers are released before the delegate builds a new root from
					// the plist.
					scon.releaseControllers();
					String getPlist=(String) plist.get("plist");
					scon.getDelegate().makeNewRoot(getPlist);
				} else if(type.equals("doMainAction")){
					DELEGATE thisAct=MANAGER.getAppDel();
					thisAct.doMainAction(plist);
				} else if(type.equals("executeSql")){
					// executeSql runs the sqls array and then the sqlFile, either or both, through
					// the shared database adapter.
					Activity thisAct=MANAGER.getAppDel();
					extra=(Hashtable)plist.get("extra");
					Object[] sqls;
					if((sqls=(Object[])plist.get("sqls"))!=null) {
						MANAGER.dbAdapter.executeSqls(sqls);
					}
					String sqlFile;
					if((sqlFile=(String)plist.get("sqlFile"))!=null) {
						MANAGER.dbAdapter.executeSqlFile(sqlFile);
					}
				} else if(type.equals("saveParameterToDB")){
					// Overwrites the stored entry for keyName with the prepared parameter as XML.
					DELEGATE appDel=MANAGER.getAppDel();
					extra=(Hashtable)plist.get("extra");
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
						if(parameter!=null) {
							Hashtable p=(Hashtable)scon.prepareParameter(parameter);
							String keyName=(String)plist.get("keyName");
							if(keyName!=null && p!=null) {
								appDel.updateDataHolder(keyName,MANAGER.plistToXml(p));
							}
						}
					}
				} else if(type.equals("updateParameterToDB")){
					// Merges the prepared parameter into the stored table, with new values
					// winning: stored {a:1,b:2} plus {b:3} is written back as {a:1,b:3}. A missing
					// entry starts from an empty table.
					Hashtable tmpPlist;
					DELEGATE appDel=MANAGER.getAppDel();
					extra=(Hashtable)plist.get("extra");
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
						if(parameter!=null) {
							Hashtable p=(Hashtable)scon.prepareParameter(parameter);
							String keyName=(String)plist.get("keyName");
							String tmpDataHolder=appDel.selectDataHolder(keyName);
							if(tmpDataHolder!=null) {
								tmpPlist=
								new XMLPROP(new ByteArrayInputStream(tmpDataHolder.getBytes("utf8"))).getPlist();
							} else {
								tmpPlist=new Hashtable();
							}
							tmpPlist.putAll(p);
							if(keyName!=null && p!=null) {
								appDel.updateDataHolder(keyName,MANAGER.plistToXml(tmpPlist));
							}
						}
					}
				} else if(type.equals("initializeParameterToDB")){
					// Writes the prepared parameter only when nothing is stored under keyName yet,
					// so an existing entry is never changed.
					DELEGATE appDel=MANAGER.getAppDel();
					extra=(Hashtable)plist.get("extra");
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
						if(parameter!=null) {
							Hashtable p=(Hashtable)scon.prepareParameter(parameter);
							String keyName=(String)plist.get("keyName");
							String tmpDataHolder=appDel.selectDataHolder(keyName);
							if(tmpDataHolder==null) {
								Hashtable tmpPlist=new Hashtable();
								tmpPlist.putAll(p);
								if(keyName!=null && p!=null) {
									appDel.updateDataHolder(keyName,MANAGER.plistToXml(tmpPlist));
								}
							}
						}
					}
				} else if(type.equals("imagepicker")){
					// A source other than camera opens the image picker only for album or library;
					// other sources do nothing. No source, or camera, captures to a fresh
					// temporary JPEG. The File, the objectkey, the closeAction and this controller
					// travel with the request for handling the result.
					String source;
					if((source=(String)plist.get("source"))!=null && !source.equals("camera")) {
						if(source.equals("album") || source.equals("library")) {
							// pick image from album
							Hashtable hash=new Hashtable();
							if(plist.get("objectkey")!=null) hash.put("objectkey",plist.get("objectkey"));
							if(plist.get("closeAction")!=null) hash.put("closeAction",plist.get("closeAction"));
							hash.put("parent", scon);
							hash.put("actionType","album");

							Intent f = new Intent(Intent.ACTION_PICK);
							f.setType("vnd.android.cursor.dir/image");
							((DELEGATE)act).startActivityForAction(f,hash);
						}
					} else {
						// get image from camera
						File camerafile=MANAGER.getTempFile("img_","jpg");
						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra( android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(camerafile));
						Hashtable hash=new Hashtable();
						if(plist.get("objectkey")!=null) hash.put("objectkey",plist.get("objectkey"));
						if(plist.get("closeAction")!=null) hash.put("closeAction",plist.get("closeAction"));
						hash.put("file",camerafile);
						hash.put("parent", scon);
						hash.put("actionType","camera");

						((DELEGATE) act).startActivityForAction(cameraIntent,hash);
					}
				} else if(type.equals("loadAdapter")){
					// loadAdapter and useAdapter both resolve the adapter through getAdapter,
					// which also applies the action to it as a command.
					scon.getAdapter(plist);
				} else if(type.equals("useAdapter")){
					scon.getAdapter(plist);
				} else if(type.equals("launchtel")) {
					// launchtel needs extra.parameter, and the tel value is dialled directly
					// through ACTION_CALL.
					extra=(Hashtable)MANAGER.getProp(plist,"extra");
					if(extra!=null) {
						Hashtable telParameter=(Hashtable)MANAGER.getProp(extra,"parameter");
						String phoneNo=(String) telParameter.get("tel");
						act.startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phoneNo)));
					}
				} else if(type.equals("loop")) {
					// On the main thread, which needs eventOnMainThread and onMainThread (default
					// true), the iterator array from the record is walked. eachAction is turned
					// into XML once, each element is macro-expanded into it and {$sequence}
					// becomes the index ("2" for the third element), then the text is parsed back
					// and run. A false result stops the loop, and a failing item is logged while
					// the loop goes on. Otherwise runLoopInBackground takes over.
					boolean cLoop=MANAGER.getBool(plist,"onMainThread",true);
					if(MANAGER.eventOnMainThread==true && cLoop==true) {
						// the iterator is named in the action itself: the copy holds its array
						Object looping[]=(Object[])scon.getRecordValue(m,(String) tmpAction.get("iterator"));
						String eachActionXml=MANAGER.plistToXml((Hashtable) plist.get("eachAction"));

						if(eachActionXml==null) break;
						for(int i=0;i<looping.length;i++) {
							try {
								String eachAction=MANAGER.processMacro(eachActionXml,looping[i],"");
								eachAction=MANAGER.replaceStr(eachAction,"{$sequence}",""+i);
								Hashtable t=new XMLPROP(new ByteArrayInputStream(eachAction.getBytes())).getPlist();
								if(scon.processAction(act,t,m)==false) {
									break;
								}
							} catch(Exception ez) {
								MANAGER.log("BATCH ACTION FAIL : "+ez.toString());
							}
						}
					} else {
						scon.runLoopInBackground(plist,m);
					}
				} else if(type.equals("batch")){
					// actions, or Actions, run in order until one returns false, and a failing one
					// is logged and skipped. With repeat and interval both 0 or more, the batch
					// runs now unless startNow is NO. A batch already scheduled under the same
					// actionName is dropped from scheduledActions, and a copy is scheduled after
					// the interval.
					Object[] batchActions;
					int repeat=MANAGER.getInt(plist, "repeat", -1);
					float delay=MANAGER.getReal(plist, "interval", -1f);
					boolean startNow=MANAGER.getBool(plist,"startNow",true);
					if((batchActions=(Object[])plist.get("actions"))==null) {
						batchActions=(Object[])plist.get("Actions");
					}
					if(batchActions!=null) {
						if(repeat>=0 && delay>=0) {
							String objectKey=(String) plist.get("actionName");
							if(scon.scheduledActions!=null) {
								if(objectKey!=null) {
									scon.scheduledActions.remove(objectKey);
								}
							}
							if(startNow==true) {
								for(int i=0;i<batchActions.length;i++) {
									try {
										if(scon.processAction(act,(Hashtable)batchActions[i],m)==false) break;
									} catch(Exception ez) {
										MANAGER.log("BATCH ACTION FAIL : "+ez.toString());
									}
								}
							}
							Hashtable nextPlist=(Hashtable)plist.clone();
							scon.scheduleBatch(act,nextPlist,delay);
						} else {
							for(int i=0;i<batchActions.length;i++) {
								try {
									if(scon.processAction(act,(Hashtable)batchActions[i],m)==false) break;
								} catch(Exception ez) {
									MANAGER.log("BATCH ACTION FAIL : "+ez.toString());
								}
							}
						}
					}
				}else if(type.equals("cache")){
					// Each entry builds its controller ahead of time. When MANAGER's
					// controllerCaching is false, the controller is marked isCaching and kept in
					// controllerHash under its own hash key.
					Object[] cacheActions;
					if((cacheActions=(Object[])plist.get("actions"))==null) {
						cacheActions=(Object[])plist.get("Actions");
					}
					if(cacheActions!=null) {
						for(int i=0;i<cacheActions.length;i++) {
							try {
								XController cCon=scon.makeController(act,(Hashtable)cacheActions[i],scon.extraData);
								if(MANAGER.controllerCaching==false) {
									cCon.isCaching=true;
									MANAGER.controllerHash.put(cCon.myHashKey,cCon);
								}
							} catch(Exception ez) {
								MANAGER.log("BATCH ACTION FAIL : "+ez.toString());
							}
						}
					}
				}else if(type.equals("event")){
					// With a target other than self, start and stop drive an AnimationDrawable
					// background. start shows the view and starts the animation via Starter; stop
					// stops it and hides the view. Any other command is sent to the target as an
					// event with target removed. Without a target, or with self, only prepareEvent
					// runs on this controller.
					try {
						String target;

						if( (target = (String) plist.get("target")) != null && !target.equals("self") ) {
							Object targetView=scon.getTargetObject(target,null);
							if(targetView!=null) {
								String eventCommand=(String)plist.get("command");
								if(eventCommand==null || !eventCommand.equals("stop") && !eventCommand.equals("start")) {
									plist.remove("target");
									scon.prepareEvent(targetView,plist);
									((XEventReceiver)targetView).sendEvent(plist);
								} else if(eventCommand!=null && eventCommand.equals("stop")) {
									Drawable dd=((View)targetView).getBackground();
									if(MANAGER.isKindOfClass(dd,"AnimationDrawable")) {
										((AnimationDrawable) dd).stop();
										((View) targetView).setVisibility(View.INVISIBLE);
									}
								} else if(eventCommand!=null && eventCommand.equals("start") ) {
									Drawable dd=((View)targetView).getBackground();
									if(MANAGER.isKindOfClass(dd,"AnimationDrawable")) {
										((View) targetView).setVisibility(View.VISIBLE);
										((View) targetView).post(scon.new Starter((AnimationDrawable)dd));
									}
								}
							}
						}	else{
							scon.prepareEvent(scon,plist);
						}
					} catch(Exception ez) {
						MANAGER.log("EVENT FAIL "+scon.plistUrl+":"+plist+":"+ez.toString());
					}
				} else if(type.equals("actionsheet")){
					// Runs on the action's controller, scon, so an executeAtTop action shows the
					// sheet from the top page.
					scon.createActionSheet(scon.act,plist).show();
				} else if(type.equals("custompicker")){
					scon.createPickerView(plist,m);
				} else if(type.equals("datepicker")){
					// Mode date, or no mode, shows the date picker and time shows the time picker.
					// Other modes show nothing.
					String ds=(String) plist.get("mode");
					if(ds==null || ds.equals("date")) {
						scon.showDatePicker(plist);
					} else if(ds.equals("time")) {
						scon.showTimePicker(plist);
					}
				} else if(type.equals("singleChoiceAlert")){
					AlertDialog alert=scon.createSingleChoiceAlertDialog(plist,m);
					if(alert!=null) {
						alert.show();
					}
				} else if(type.equals("playmp3")){
					// Stops any current player, then plays the file from the app's files directory
					// when it exists there, else from assets. The path is the directory plus the
					// name with no separator added, so a name like "/a.mp3" gives
					// ".../files/a.mp3". prepare() loads the file before start.
					String fileName=(String) plist.get("file");
					if(fileName!=null) {
						if(scon.mediaPlayer!=null) {
							scon.mediaPlayer.stop();
						}
						scon.mediaPlayer=new MediaPlayer();
						File dir=MANAGER.getAppDel().getFilesDir();
						File f=new File(dir.getPath()+fileName);
						MANAGER.log("PLAY "+dir.getPath()+fileName+":"+((f.exists()==true)?"true":"false"));
						if(f.exists())
						{
							FileInputStream fis = new FileInputStream(f);
							scon.mediaPlayer.setDataSource(fis.getFD());
						} else {
							AssetFileDescriptor afd = act.getAssets().openFd(fileName);
							scon.mediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
							afd.close();
						}
						scon.mediaPlayer.prepare();
						scon.mediaPlayer.start();
					}
				} else if(type.equals("stopmp3")){
					// Stopping also drops the player, so the next playmp3 creates a fresh one.
					if(scon.mediaPlayer!=null) {
						scon.mediaPlayer.stop();
						scon.mediaPlayer=null;
					}
				} else if(type.equals("removeDile") || type.equals("removeFile")){
					// Both spellings, removeDile and removeFile, delete the file through the app
					// delegate.
					String fileName=(String) plist.get("file");
					MANAGER.getAppDel().removeFile(fileName);
				} else if(type.equals("removeDir")){
					String fileName=(String) plist.get("file");
					MANAGER.getAppDel().removeDir(fileName);
				} else if(type.equals("alert")){
					// A dialog is shown when getProp finds a button or morebuttons entry (each
					// with cancelbutton as the other key). Otherwise a short toast shows msg or
					// message, or a fixed notice when neither is set.
					scon.reportAction(type,1000);
					if( MANAGER.getProp(plist, "button", "cancelbutton") != null ||
					    MANAGER.getProp(plist, "morebuttons", "cancelbutton") != null ) {
						scon.createAlertDialog( MANAGER.getTopActivity(), plist,null).show();
					} else {
						String message=(String) MANAGER.getProp(plist, "msg", "message");
						if( message != null ) {
							Toast.makeText(act,  message,Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act,  "Need system message.",Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch(Exception e) {
				// Any failure inside the type dispatch is logged with the type and the step
				// reached, and the action still returns true.
				MANAGER.log("DoAction exception:"+type+":"+step+":"+e.toString());
			}
			break;
		}
		return true;
	}

// Controller that applies component data to the view tree, builds layouts and moves components.
    @Override
    protected final void applyComponentsData(Hashtable layoutDic, Hashtable pageDic, Hashtable adaptorDic, Hashtable data) throws Exception {
        // The page's components table is applied to the existing views in layoutDic with
        // adaptorDic and data. The msg steps record how far it got for the failure log.
        final Hashtable components;
        String msg = "STATE ";
        try {
            msg = new StringBuilder(String.valueOf("STATE ")).append("01").toString();
            components = (Hashtable)pageDic.get("components");
            msg = new StringBuilder(String.valueOf(msg)).append("02").toString();
            applyLayoutData(layoutDic, components, adaptorDic, data, -1);
        }
        catch (Exception ex) {
            MANAGER.log("applyComponentsData:" + ex.toString() + ":" + msg + ":" + pageDic.toString());
        }
    }

    /**
     * Walks the names in componentsOrder, else order, of pageDic and pushes a bound value into the
     * matching existing view in layoutDic; nothing is created here. The value comes from bind or
     * field, gets an "@" prefix when it lacks one and is resolved against data, then formatted. It
     * is replaced by default when empty or still holding "@". n is the row index given to new
     * button listeners. A component that fails is logged on its own, and the rest still run.
     */
    protected final void applyLayoutData(final Hashtable layoutDic, final Hashtable pageDic, final Hashtable adaptorDic, final Hashtable data, final int n) throws Exception {
        String key = "STATE ";
        try {
            if (pageDic == null || layoutDic == null) {
                return;
            }
            key = new StringBuilder(String.valueOf(key)).append("01").toString();
            String order = (String)pageDic.get("componentsOrder");
            if (order == null) {
                order = (String)pageDic.get("order");
            }
            key = new StringBuilder(String.valueOf(key)).append("02").toString();
            if (order == null) {
                return;
            }
            key = new StringBuilder(String.valueOf(key)).append("03").toString();
            final StringTokenizer stringTokenizer = new StringTokenizer(order, ",");
            while (stringTokenizer.hasMoreTokens()) {
                Hashtable component = null;
                String prop = null;
                final String nextToken = stringTokenizer.nextToken();
                key = new StringBuilder(String.valueOf(key)).append("04 ").append(nextToken).toString();
                if (nextToken == null) {
                    continue;
                }
                try {
                    if (nextToken.length() <= 0) {
                        continue;
                    }
                    final Object valueFromKey = this.getValueFromKey(pageDic, nextToken, data);
                    if (!MANAGER.isKindOfClass(valueFromKey, "Hashtable")) {
                        key = new StringBuilder(String.valueOf(key)).append("05 ").append(nextToken).toString();
                        // A non-table entry named rowSelected is copied into data. Other plain
                        // settings are skipped.
                        if (nextToken != null && nextToken.equals("rowSelected") && data != null) {
                            data.put(nextToken, pageDic.get(nextToken));
                        }
                        continue;
                    }
                    component = (Hashtable)valueFromKey;
                    if (adaptorDic != null) {
                        final Hashtable element = (Hashtable)adaptorDic.get(nextToken);
                        if (element != null) {
                            component.put("element", element);
                        }
                    }
                    prop = (String)MANAGER.getProp(component, "type");
                    final String replaceStr = (String)MANAGER.getProp(component, "bind");
                    String s = replaceStr;
                    if (s == null) {
                        s = (String)MANAGER.getProp(component, "field");
                    }
                    if (s != null && s.length() == 0) {
                        s = null;
                    }
                    // A bare field name is treated as a variable: field "name" becomes "@name"
                    // before resolving.
                    if (s != null && s.indexOf("@") < 0 && s.length() > 0) {
                        s = "@" + s;
                    }
                    if (s != null && s.length() > 0) {
                        s = (String)resolveBinding(data, s);
                    }
                    String placeholder = (String)MANAGER.getProp(component, "placeholder");
                    if (placeholder != null) {
                        placeholder = (String)resolveVariable(data, placeholder);
                    }
                    final String fmt = (String)MANAGER.getProp(component, "format");
                    final String defaultValue = (String)MANAGER.getProp(component, "default");
                    if (fmt != null && s != null) {
                        try {
                            s = (String)this.applyFormat(fmt, s, component, false);
                        }
                        catch (Exception ex) {
                            // A format failure shows the error text as the value, not the raw
                            // value.
                            s = "filter error:" + ex.toString();
                        }
                    }
                    // default replaces a value that is null, empty, or still contains "@", meaning
                    // it was not resolved.
                    if (defaultValue != null && (s == null || (s != null && s.length() == 0) || s.indexOf("@") >= 0)) {
                        s = defaultValue;
                    }
                    String text = s;
                    // A value starting with "@" or holding "{@" gets one more variable pass for
                    // display.
                    if (s != null && (s.indexOf("@") == 0 || s.indexOf("{@") >= 0)) {
                        text = replaceVariables(s);
                    }
                    // Without a type the component is skipped after its value was computed.
                    if (prop == null) {
                        continue;
                    }
                    if (prop.equals("button")) {
                        // Only an image name containing "@" is reloaded, so fixed images set at
                        // build time stay. The pressed image defaults to the normal one.
                        final XButton xButton = (XButton)layoutDic.get(nextToken);
                        if (text != null) {
                            xButton.setText(text);
                        }
                        String buttonImage = (String)component.get("buttonimage");
                        if (buttonImage != null && buttonImage.indexOf("@") >= 0) {
                            String pressedImage;
                            if ((pressedImage = (String)component.get("buttonimagepressed")) == null) {
                                pressedImage = buttonImage;
                            }
                            final Drawable normal = this.loadDrawable(buttonImage, false);
                            final Drawable pressed = this.loadDrawable(pressedImage, false);
                            this.loadDrawable(pressedImage, false);
                            xButton.setBackgroundDrawable(MANAGER.createStateDrawable(normal, pressed));
                        }
                        // The component is resolved against data before the listener gets it, so a
                        // click acts on this record. The button state comes from currentState on
                        // the component or its action, or from the action's defaultState when that
                        // is empty.
                        if ((Hashtable)component.get("action") != null) {
                            component = (Hashtable)this.applyAllVariables(component, data);
                            xButton.setOnClickListener(new ButtonListener(this.act, component, null, xButton, n, data));
                            final Hashtable action = (Hashtable)MANAGER.getProp(component, "action");
                            String state = (String)MANAGER.getProp(component, "currentState");
                            if (action != null) {
                                if (state == null) {
                                    state = (String)MANAGER.getProp(action, "currentState");
                                }
                                xButton.setState(state != null && state.length() != 0 ? state
                                        : (String)MANAGER.getProp(action, "defaultState"));
                            }
                        }
                    }
                    else if (prop.equals("radiobutton")) {
                        // The bound text is a key into data, and the value found there selects the
                        // button. The loop keeps the title of the last button whose value matches,
                        // or "" when none does. For example, buttons Yes=1 and No=0 with a stored
                        // "0" check the radio titled No.
                        final RadioGroup radioGroup = (RadioGroup)layoutDic.get(nextToken);
                        if (text != null) {
                            final String strVal = (String)data.get(text);
                            String title = "";
                            if (strVal != null) {
                                final Object[] arrayProp = (Object[])MANAGER.getProp(component, "button");
                                if (arrayProp != null) {
                                    // pick the title of the button whose value matches the bound value
                                    for (int i = 0; i < arrayProp.length; ++i) {
                                        final Hashtable button = (Hashtable)arrayProp[i];
                                        String title2 = (String)button.get("title");
                                        if (!strVal.equals((String)button.get("value"))) {
                                            title2 = title;
                                        }
                                        title = title2;
                                    }
                                    for (int childCount = radioGroup.getChildCount(), i = 0; i < childCount; ++i) {
                                        final RadioButton rb = (RadioButton)radioGroup.getChildAt(i);
                                        final String title3 = rb.getText().toString();
                                        if (title.equals(title3)) {
                                            rb.setChecked(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (prop.equals("checkbox")) {
                        layoutDic.get(nextToken);
                    }
                    else if (prop.equals("label")) {
                        // Labels take the bound text only when both the text and the view exist.
                        final XTextView xTextView = (XTextView)layoutDic.get(nextToken);
                        if (text != null && xTextView != null) {
                            xTextView.setText(text);
                        }
                    }
                    else if (prop.equals("panel")) {
                        // Nested panels recurse with the same flat layoutDic, so a panel's
                        // children are looked up by their own names.
                        final Hashtable panelComponents = (Hashtable)component.get("components");
                        this.applyLayoutData(layoutDic, panelComponents, adaptorDic, data, n);
                    }
                    else if (prop.equals("switch") || prop.equals("switchplus")) {
                        // An enabled setting is resolved against data. YES enables the switch, and
                        // any other result disables it.
                        final XSwitch xSwitch = (XSwitch)layoutDic.get(nextToken);
                        if (text != null && xSwitch != null) {
                            xSwitch.setSwitchValue(text);
                        }
                        final String enabled = (String)MANAGER.getProp(component, "enabled");
                        if (enabled != null && enabled.length() > 0) {
                            if (((String)resolveVariable(data, enabled)).equals("YES")) {
                                xSwitch.setEnabled(true);
                            }
                            else {
                                xSwitch.setEnabled(false);
                            }
                        }
                    }
                    else if (prop.equals("textfield")) {
                        // Text fields refresh hint, text, outlet, list adaptor and format. A
                        // format failure is only logged.
                        final XEditText xEditText = (XEditText)layoutDic.get(nextToken);
                        if (placeholder != null) {
                            xEditText.setHint(placeholder);
                        }
                        if (text != null) {
                            xEditText.setText(text);
                        }
                        xEditText.setOutlet((String)component.get("outlet"), data);
                        xEditText.listAdaptor = pageDic.get("listAdaptor");
                        final String format = (String)component.get("format");
                        try {
                            xEditText.setFormat(format, data);
                        }
                        catch (Exception ex2) {
                            MANAGER.log("TextFiled formatting:" + format);
                        }
                    }
                    else if (prop.equals("image")) {
                        // image and Image only change when the name contains "@". The old
                        // drawable's callback is cleared first. image replaces the view's
                        // background, while Image replaces an ImageView's drawable.
                        final String imageName = (String)component.get("image");
                        if (imageName != null && imageName.indexOf("@") >= 0) {
                            final String resolvedImage = (String)resolveVariable(data, imageName);
                            final View view = (View)layoutDic.get(nextToken);
                            final Drawable background = view.getBackground();
                            if (background != null) {
                                background.setCallback(null);
                            }
                            final Drawable image = this.getImage(resolvedImage);
                            if (image != null) {
                                view.setBackgroundDrawable(image);
                            }
                        }
                    }
                    else if (prop.equals("Image")) {
                        final String imageName = (String)component.get("image");
                        if (imageName != null && imageName.indexOf("@") >= 0) {
                            final String resolvedImage = (String)resolveVariable(data, imageName);
                            final ImageView imageView = (ImageView)layoutDic.get(nextToken);
                            final Drawable drawable = imageView.getDrawable();
                            if (drawable != null) {
                                drawable.setCallback(null);
                            }
                            final Drawable image = this.getImage(resolvedImage);
                            if (image != null) {
                                imageView.setImageDrawable(image);
                            }
                        }
                    }
                    else if (prop.equals("customview")) {
                        // Custom views are refilled by the app delegate, and only when the named
                        // view exists.
                        if ((View)layoutDic.get(nextToken) != null) {
                            MANAGER.getAppDel().setCustomViewData(component, data, this);
                        }
                    }
                    else if (prop.equals("webview")) {
                        final XWebView xWebView = (XWebView)layoutDic.get(nextToken);
                        if (xWebView != null) {
                            // Without a bound value the page keeps what its url/htmlbody loaded.
                            if (text != null)
                            // The HTML entities for ">" and "<" are turned back into literal
                            // characters before loading.
                            xWebView.loadDataWithBaseURL("/", MANAGER.replaceStr(MANAGER.replaceStr(text, "&gt;", ">"), "&lt;", "<"), "text/html", "utf-8", (String)null);
                            // The app delegate refreshes the web view whether or not a bound value
                            // was loaded.
                            MANAGER.getAppDel().setCustomViewData(component, data, this);
                        }
                    }
                    else if (prop.equals("textview")) {
                        final XTextView xTextView = (XTextView)layoutDic.get(nextToken);
                        if (text != null) {
                            xTextView.setText(text);
                        }
                    }
                    else if (prop.equals("class")) {
                        // A child controller applies the same component table to its own objects,
                        // with the same adaptors and data.
                        final XController xController = (XController)layoutDic.get(nextToken);
                        if (xController != null) {
                            xController.applyComponentsData(xController.objects, component, adaptorDic, data);
                        }
                    }
                }
                catch (Exception ex3) {
                    MANAGER.log("applyLayoutData exception 02  " + nextToken + ":" + prop + ":" + key + ":" + component + ":" + pageDic + ":" + ex3.toString());
                }
            }
        }
        catch (Exception ex5) {
            MANAGER.log("applyLayoutData exception 03 " + key + ":" + ex5.toString());
        }
    }

    /**
     * Builds the page's components into xLayout as a re-layout: trans false makes buildLayout
     * reuse views already in the layout under the same names. prepareComponents then runs on the
     * resulting name map.
     */
    @Override
    public Hashtable drawComponents(final Context context, final XLayout xLayout, final Hashtable page, final Hashtable adaptorDic, final Hashtable record) throws Exception {
        try {
            final Hashtable components = this.buildLayout(false, context, xLayout, (Hashtable)page.get("components"), null, record, this.objects, -1, null);
            this.prepareComponents(components);
            return components;
        }
        catch (Exception ex) {
            throw new Exception("drawComponents:" + ex.toString() + ":" + page.toString());
        }
    }

    // Applies hidden, thumbnail and effect settings to components that are already drawn.
    private void moveComponents(final Hashtable components) throws Exception {
        // Handles only the order entries of components that resolve to tables, with values
        // resolved against pageData. Targets come from objects, and a PROTO target stands for its
        // view. hidden, or effect.hidden when hidden is absent, set to YES hides the view, NO
        // shows it, and REMOVE detaches it and drops it from objects. A null table throws.
        if (components == null) {
            throw new Exception("PARSING ERROR::" + components);
        }
        String s = (String)components.get("componentsOrder");
        if (s == null) {
            s = (String)components.get("order");
        }
        if (s != null) {
            final StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
            while (stringTokenizer.hasMoreTokens()) {
                final String nextToken = stringTokenizer.nextToken();
                try {
                    final Object value = this.getValueFromKey(components, nextToken, this.pageData);
                    if (!MANAGER.isKindOfClass(value, "Hashtable")) {
                        continue;
                    }
                    // A copy of the resolved table is used, so the stored definition is not
                    // changed.
                    final Hashtable component = new Hashtable<Object, Object>((Hashtable<? extends Object, ? extends Object>)value);
                    final Object target = this.objects.get(nextToken);
                    View o;
                    if (MANAGER.isKindOfClass(target, "PROTO")) {
                        o = (View)((PROTO)target).view;
                    }
                    else if (MANAGER.isKindOfClass(target, "View")) {
                        o = (View)target;
                    }
                    else {
                        o = null;
                    }
                    String thumbnail = (String)component.get("makeThumbnail");
                    final Hashtable effect = (Hashtable)MANAGER.getProp(component, "effect");
                    String hidden = (String)component.get("hidden");
                    if (effect != null && hidden == null) {
                        hidden = (String)effect.get("hidden");
                    }
                    if (hidden != null && hidden.equals("YES")) {
                        o.setVisibility(View.INVISIBLE);
                    }
                    else if (hidden != null && hidden.equals("NO")) {
                        o.setVisibility(View.VISIBLE);
                    }
                    else if (hidden != null && hidden.equals("REMOVE")) {
                        ((ViewGroup)o.getParent()).removeView(o);
                        this.objects.remove(nextToken);
                        if (MANAGER.isKindOfClass(target, "PROTO")) {
                            ((PROTO)target).unbindDrawables();
                        }
                    }
                    // makeThumbnail swaps the view for a bitmap snapshot of itself. An older
                    // snapshot named key_thumb is removed first. The copy of the drawing cache
                    // goes into a new ImageView added to the same parent with the view's
                    // RelativeLayout params, and the view is hidden. With REMOVE the view is also
                    // detached and dropped from objects. Any effect then animates the snapshot,
                    // not the view.
                    if (thumbnail != null) {
                        // replace the view by a bitmap snapshot of itself
                        final Object thumb = this.objects.get(String.valueOf(nextToken) + "_thumb");
                        if (thumb != null) {
                            if (MANAGER.isKindOfClass(thumb, "View")) {
                                ((ViewGroup)((View)thumb).getParent()).removeView((View)thumb);
                            }
                            this.objects.remove(String.valueOf(nextToken) + "_thumb");
                        }
                        final ImageView imageView = new ImageView(this.act.getApplicationContext());
                        o.setDrawingCacheEnabled(true);
                        o.buildDrawingCache();
                        final Bitmap copy = Bitmap.createBitmap(o.getDrawingCache());
                        o.setDrawingCacheEnabled(false);
                        imageView.setImageBitmap(copy);
                        this.objects.put(String.valueOf(nextToken) + "_thumb", imageView);
                        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)o.getLayoutParams();
                        imageView.getDrawable().setCallback(null);
                        o.setVisibility(View.INVISIBLE);
                        final ViewGroup viewGroup = (ViewGroup)o.getParent();
                        viewGroup.indexOfChild(o);
                        viewGroup.addView(imageView, layoutParams);
                        if (thumbnail.equals("REMOVE")) {
                            viewGroup.removeView(o);
                            this.objects.remove(nextToken);
                            if (MANAGER.isKindOfClass(target, "PROTO")) {
                                ((PROTO)target).unbindDrawables();
                            }
                        }
                        o = imageView;
                    }
                    // An effect runs only when hidden is unset or NO, so hidden or removed views
                    // are not animated.
                    if (effect == null) {
                        continue;
                    }
                    if (hidden != null && !hidden.equals("NO")) {
                        continue;
                    }
                    // The effect is resolved against pageData and animated by the parent, which
                    // must be an XAbsLayout. Any other parent is only logged.
                    final Hashtable resolvedEffect = (Hashtable)this.applyAllVariables(effect, this.pageData);
                    final ViewParent parent = o.getParent();
                    if (MANAGER.isKindOfClass(parent, "XAbsLayout")) {
                        ((XAbsLayout)parent).animateView(o, this.objects, resolvedEffect, this);
                    }
                    else {
                        MANAGER.log("Moving Key " + nextToken + "= XabsLayout 에 포함되지 않은 뷰입니다.");
                    }
                }
                catch (Exception ex) {
                    MANAGER.log("Moving Key " + nextToken + ":" + ex.toString());
                }
            }
        }
    }

    /**
     * trans true means new views are always created and any view with the same name in the layout
     * is ignored.
     */
    protected final Hashtable createComponents(final Context context, final XLayout xLayout, final Hashtable components, final Hashtable adaptorDic, final Hashtable record, final Hashtable last) throws Exception {
        return this.buildLayout(true, context, xLayout, components, adaptorDic, record, last, -1, null);
    }

    /**
     * As createComponents, but with a row index and an extra object passed through to buttons,
     * switches and sub-layouts.
     */
    protected final Hashtable createIndexedComponents(final Context context, final XLayout xLayout, final Hashtable components, final Hashtable adaptorDic, final Hashtable record, final Hashtable last, final int n, final Object o) throws Exception {
        return this.buildLayout(true, context, xLayout, components, adaptorDic, record, last, n, o);
    }

    public Hashtable drawSubLayout(final boolean b, final Context context, final XLayout xLayout, final Hashtable components, final Hashtable adaptorDic, final Hashtable record, final Hashtable last, final int n, final Object o) throws Exception {
        if (components != null) {
            String s = (String)components.get("componentsOrder");
            if (s == null) {
                s = (String)components.get("order");
            }
            if (s != null) {
                final StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
                while (stringTokenizer.hasMoreTokens()) {
                    final String nextToken = stringTokenizer.nextToken();
                    if (nextToken != null) {
                        try {
                            if (nextToken.length() > 0) {
                                final Object valueFromKey = this.getValueFromKey(components, nextToken, record);
                                // Existing entries in last for keys that are component
                                // definitions are cleared, so the map holds no earlier value for
                                // them when buildLayout runs.
                                if (MANAGER.isKindOfClass(valueFromKey, "Hashtable") && last != null) {
                                    if (last.get(nextToken) != null) {
                                        last.remove(nextToken);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }
        // With those entries gone, buildLayout finds no previous object for these names and adds
        // the views instead of replacing an older one.
        return this.buildLayout(b, context, xLayout, components, adaptorDic, record, last, n, o);
    }

    // Walks up to the nearest XAbsLayout ancestor, or null if there is none.
    private static ViewParent findLayoutParent(View view) {
        ViewParent p = view.getParent();

        while (p != null && !MANAGER.isKindOfClass(p, "XAbsLayout")) {
            p = p.getParent();
        }
        return p;
    }

  /**
   * Creates or reuses one view per component named in data's componentsOrder (else order), adds it
   * to the layout, and returns a map from name to the new view or controller. trans true always
   * creates views. With false, a view of that name in loader is reused and re-initialised, and a
   * new one is made only when none is found. When last holds an object under the same name, that
   * object's view is the one replaced, inside its nearest XAbsLayout. Each failing component is
   * logged with its stage, and the rest still build.
   */
  protected final Hashtable buildLayout(boolean trans, Context context, XLayout loader,Hashtable data, Hashtable adaptorDic, Hashtable record, Hashtable last, int scroll, Object darr) throws Exception
  {
	Hashtable ans = new Hashtable();
	Hashtable alt = new Hashtable();
	Hashtable alt5 = new Hashtable();
	XAbsLayout l = (XAbsLayout)loader;
	if(data != null)
	{
		String names = (String)data.get("componentsOrder");
		
		if(names == null)
		{
			names = (String)data.get("order");
		}
		
		if(names != null)
		{
			StringTokenizer tok
					= new StringTokenizer(names, ",");
			
			String stage = "01";
			String gk = null;
			
			while(tok.hasMoreTokens())
			{
				gk= tok.nextToken();
				if(gk != null)
				{
				try
				{
					Object te;
					boolean chg = trans;
					// The target layout is reset for each component, because the previous one may
					// have redirected it to another parent layout.
					l = (XAbsLayout)loader;
					if(gk.length() <= 0)
					{
						continue;
					}
					// Entries that do not resolve to tables, such as plain settings, are skipped.
					Object zz = resolveComponent(data,gk,record);
					
					if(!MANAGER.isKindOfClass(zz,"Hashtable"))
					{
						continue;
					}
					
					te = null;
					if(last != null)
					{
						te = last.get(gk);
					}
					
					View lu = null;
					
					if(!chg)
					{
						lu = MANAGER.getView(l,gk);
						
						prepareView(lu,gk);
						// an existing layout without this view needs a new one
						if (lu == null)
						{
							chg = true;
						}
					}

					stage = "02";
					// A copy, so adding currentDataRecord and element below does not change the
					// page definition.
					Hashtable n = new Hashtable((Hashtable) zz);
					
					View parent = null;
					if (te != null)
					{
						// A previous PROTO under this name gives its view as the one to replace.
						// The new view goes into that view's nearest XAbsLayout when it has a
						// parent.
						if(MANAGER.isKindOfClass(te,"PROTO"))
						{
							PROTO eu = (PROTO) te;
							
							parent =  (View) eu.view;
							stage = "02a "+parent;
							
							ViewParent found = null;
							
							if(parent.getParent() != null)
							{
								found = findLayoutParent(parent);
							}
							
							if(found != null)
							{
								l = (XAbsLayout) found;
							}
						}
						else if(MANAGER.isKindOfClass(te,"View"))
						{
							MANAGER.log("LAST:"+te+":"+trans+":"+chg);
							parent =  (View)te;
							if(parent.getParent() != null)
							{
								ViewParent v = findLayoutParent(parent);
								l = (XAbsLayout)v;
							}
							
						}
						else if(MANAGER.isKindOfClass(te,"Ljava"))
						{
							te = last.get(gk+"_pager");
							MANAGER.log("LAST:"+te+":"+trans+":"+chg);
							parent =  (View)te;
							if(parent.getParent() != null)
							{
								ViewParent v = findLayoutParent(parent);
								l = (XAbsLayout)v;
							}
						}
					}
					
					stage = "03";
					
					String t = (String) MANAGER.getProp(n, "type");

					// A custom component asks the top activity for its real definition, and the
					// type is read again from that.
					if(t != null && t.equals("custom"))
					{
						n = ((DELEGATE)MANAGER.getTopActivity()).getCustomComponent(n, record);
						t = (String) MANAGER.getProp(n, "type");
					}
					
					if (t == null) {
						stage = "03";
						continue;
					}

					if (record != null) {
						n.put("currentDataRecord", record);
					}
					
					if(adaptorDic != null){
						Hashtable e = (Hashtable) adaptorDic.get(gk);
						
						if (e != null) {
							n.put("element", e);
						}
					}
							
					Hashtable prop = (Hashtable) applyAllVariables(n, record);
					MANAGER.getProp(prop, "pos");
					
					stage = "04";
					prop.put("name", gk);

					String fmt = (String) MANAGER.getProp(prop, "format");
					String def = (String) MANAGER.getProp(prop, "default");
					String bd = (String) MANAGER.getProp(prop, "bind");
					
					if (bd == null) {
						bd = (String) MANAGER.getProp(prop, "field");
					}
					
					if (bd != null && bd.length() == 0) {
						bd = null;
					}
					
					int ind = -1;
					if(bd != null)
					ind = bd.indexOf("@");
					String val = null;
					
					if (bd != null) {
						val = (String) resolveBinding(record, bd);
					}
					
					if (val != null
							&& (val.indexOf("@") == 0 || val.indexOf("{@") >= 0)) {
						val = expandExpression(val);
					}
					
					Hashtable props = (Hashtable) applyAllVariables(prop, record);
					if (fmt != null && val != null) {
						val = (String) formatValue(fmt, val, props, false);
					}
					// default replaces a value that is null, empty, or holds "@" after its first
					// character. "x@y" takes the default, while "@name", with "@" at index 0,
					// keeps its value.
					if ((def != null)
							&& ((val == null)
									|| (val != null && val.length() == 0) || ((val
									.indexOf("@")) > 0))) {
						val = def;
					}

					String enabled = (String) MANAGER.getProp(props, "enabled");

					String h = (String) MANAGER.getProp(props, "hidden");
					// Components are visible unless hidden is set. YES hides them with INVISIBLE,
					// which keeps their space in the layout.
					String hidden = "NO";

					if(h != null)
					{
						hidden = h;
					}
					// build button
					if (t.equals("button")) {
						// Buttons are created or reused, report events to this controller, and
						// take the bound value as text; a failed setText keeps the old text. They
						// are added with the reuse flag and then swapped for any previous view.
						Button bu = null;
						if(chg){
							bu = (Button)createButton((View)null,
								context, props, null,true,scroll,record); 
						}else
						{
							bu = (Button)createButton(lu,
									context, props, null,true,scroll,record);
						}
						
						 ((XButton)bu).eventReceiver = this;
						
						if (val != null) {
							try {
								bu.setText(val);
							} catch (Exception e2) {
								// the button keeps its current text
							}
						}

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}

						ans.put(gk, bu);

						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}

						l.addView(chg, (View) bu, props);
						l.replaceViews(objects, parent,(View)bu, props,this);
					} else if (t.equals("radiobutton")) {
						// The radio group is built first. Then the button whose value equals the
						// bound value, the last match when several do, is checked by comparing
						// titles. Unlike applyLayoutData, the bound value here is compared
						// directly and not used as a key into the record.
						RadioGroup bu = null;
						
						if(chg){
						bu = (RadioGroup)createRadioGroup((View)null,
								act, props);
						}
						else
						{
							bu = (RadioGroup)createRadioGroup(lu,
									act, props);
						}

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						l.addView(chg, bu, props);
						l.replaceViews(objects, parent,bu, props,this);
						
						if(val != null){
						// set the selected item
						  Object[] btns = (Object[])MANAGER.getProp(props,"button");
							if(btns != null)
							{
								String selected = "";
								for(int i=0;i<btns.length;i++)
								{
									Hashtable curr = (Hashtable)btns[i];
									String t2 = (String)curr.get("title");
									
									if(val.equals((String)curr.get("value")))
									{
										selected= t2;
									}
								}
								
							
							RadioGroup rdb = (RadioGroup)ans.get(gk);
							int ln = rdb.getChildCount();
							for(int i=0;i<ln;i++)
							{
							  RadioButton cb = (RadioButton)rdb.getChildAt(i);
							   if(selected.equals(cb.getText().toString()))
							   {
								 cb.setChecked(true);
							   }
							}
							}
						}
					} else if (t.equals("switch") || t.equals("switchplus")) {
						// Switches receive the extra object darr and this controller. A reused
						// switch comes from the layout.
						View bu = null;
						
						stage = "s01 "+chg;
						
						if(!chg){
							bu = createSwitch(lu,act,props, this,darr);
						}
						else
						{
							bu = createSwitch((View)null,act,props, this,darr);
						}
						
						stage = "s02 "+chg;
						if(hidden.equals("YES"))
						{
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, props);
						stage = "s03 "+chg;
						
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent, bu, props,this);
					} else if (t.equals("progressbar")) {
						// Progress bars are re-initialised when reused, but they are added without
						// the reuse flag.
						XProgressBar bu = null;
						if(!chg && lu != null){
							bu = (XProgressBar)lu;
							bu.initXProgressBar(act, props,this);
						}
						else
						{
							bu = new  XProgressBar(act, props,this);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(bu, props);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent, bu, props,this);
					} else if (t.equals("bislider")) {
						// Range sliders are always new, with a minimum default of 0 and a maximum
						// default of 100.
						float st = MANAGER.getReal(props, "minimum", 0.0F);
						float mx = MANAGER.getReal(props, "maximum", 100.0F);
						RangeSeekBar<Float> bu = new RangeSeekBar<Float>(props, new Float(st),
								new Float(mx), act);
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, props);
						
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, props,this);
					} else if (t.equals("volumeslider")) {
						// volumeslider, verticalslider and slider follow one pattern: reuse and
						// re-initialise when a view exists, else build new, then hide, add,
						// disable and swap out any previous view.
						XVolumeSlider bu = null;
						
						if(!chg && lu != null){
							bu = (XVolumeSlider)lu;
							bu.initXSlider(act, props,this);
						}
						else
						{
							bu = new XVolumeSlider(act, props,this);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, props);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, props,this);
					}else if (t.equals("verticalslider")) {
						XVerticalSlider bu = null;

						if(!chg && lu != null){
							bu = (XVerticalSlider)lu;
							bu.initXSlider(act, props,this);
						}
						else
						{
							bu = new XVerticalSlider(act, props,this);
						}

						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}

						ans.put(gk, bu);

						l.addView(chg, bu, props);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}

						l.replaceViews(objects, parent,bu, props,this);
					}
					else if (t.equals("slider")) {
						XSlider bu = null;
						
						if(!chg && lu != null){
							bu = (XSlider)lu;
							bu.initXSlider(act, props,this);
						}
						else
						{
							bu = new XSlider(act, props,this);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, props);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, props,this);
					}
					else if (t.equals("scroll")) {
						// Each entry of views becomes one page. A class entry is a child
						// controller, receiving this controller's basehashtable as recorddata when
						// passRecord is YES. A panel entry is a layout whose children join the
						// result. An XPANEL entry takes its components, or those of the plist it
						// names, and keeps its children only in componentViews. An untyped entry
						// is a class if it has class and a panel if it has components. repeat
						// chooses the infinite pager.
						Object[] scrolls = (Object[])props.get("views");
						
						boolean repeat = MANAGER.getBool(props, "repeat",false);
						
						int sposition[] =  MANAGER.getIntArray(props, "pos");
						if(sposition == null)
						{
							sposition = new int[4];
							sposition[0] = 0;
							sposition[1] = 0;
							sposition[2] = -1;
							sposition[3] = -1; 
						}
						
						Vector views = new Vector();
						
						Vector cont = new Vector();
						
						for(int i=0;i<scrolls.length;i++) {
							Hashtable o = (Hashtable)scrolls[i];
							String tp = (String)o.get("type");
							if(tp == null){
								if(o.get("class") != null)
								{
									tp = "class";
								} else if(o.get("components") != null)
								{
									tp = "panel";
								}
							}

							if(tp != null && tp.equals("class")){
								
								Hashtable extra = (Hashtable)applyAllVariables((Hashtable)o.get("extra"),record);
								
								if(extra != null){
									Object passRecord = MANAGER.getProp(extra, "passRecord");
									if(passRecord != null && ((String)passRecord).equals("YES") && this.basehashtable != null)
									{
										extra.put("recorddata",this.basehashtable);
									}
									o.put("extra",extra);
								}
								
								Hashtable oe = (Hashtable)applyAllVariables(o,record);
								
								XController cqq = makeController(act, oe,extra);
								cqq.parentController = this;
								
								cont.add(cqq);
								views.add(cqq.view);
							}
							else if(tp != null && tp.equals("panel")){
								XAbsLayout cq = new XAbsLayout(act, o,this);

								Hashtable comp = (Hashtable)o.get("components");
								
								int bcolor= MANAGER.getColor(o,"backgroundcolor");
								
								if(bcolor != -1)
								{
									((View)cq).setBackgroundColor(bcolor);
								}
								 
								String imageName = (String)MANAGER.getProp(o,"backgroundimage","bgimage");
								
								if(imageName != null)
								{
									((View)cq).setBackgroundDrawable(getImage(imageName));
								}
								
								Hashtable sh = this.drawSubLayout(trans, context, cq, comp,adaptorDic,record,last,scroll,darr);
								
								if(sh != null)
									ans.putAll(sh);
								
								cont.add(cq);
								views.add(cq);
								
							}else if(tp != null && tp.equals("XPANEL")){
								XAbsLayout cq = new XAbsLayout(act, o,this);
								
								Hashtable comp = (Hashtable)o.get("components");
								
								if(comp == null){

									String file = (String)o.get("plist");
									
									if(file != null)
									{
										Hashtable dst = MANAGER.loadPlist(file,true);
										
										comp = (Hashtable)dst.get("components");
									}
								}
								
								int bcolor= MANAGER.getColor(o,"backgroundcolor");
								if(bcolor != -1)
								{
									((View)cq).setBackgroundColor(bcolor);
								}
								
								String imageName = (String)MANAGER.getProp(o,"backgroundimage","bgimage");
								
								if(imageName != null)
								{
									((View)cq).setBackgroundDrawable(getImage(imageName));
								}

								Hashtable sh = this.drawSubLayout(trans, context, cq, comp,adaptorDic,record,last,scroll,darr);
								
								cq.componentViews = sh;
								
								cont.add(cq);
								views.add(cq);
							}

							// The pages are stored under the name as an array, and the pager
							// itself under name_pager. buildLayout looks for that key when it
							// later meets an array.
							ans.put(gk, cont.toArray());
						}
						
						View sc = null;
						
						if(repeat)
						{
							sc = new XInfiniteViewPager(context,views,props,record,this);
						}
						else
						{
							sc = new XViewPager(context,views,props,record,this);
						}
						if(hidden.equals("YES"))
						{
							sc.setVisibility(View.INVISIBLE);
						}
						
						l.addView(sc,props);

						ans.put(gk+"_pager", sc);
						
						if (enabled != null && enabled.equals("NO")) {
							sc.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,sc, props,this);
					} else if ((t.equals("scroll") && Build.VERSION
							.SDK_INT > 12) || t.equals("scroll2")) {
						// scroll2 builds an XViewFlipper from class and panel pages only; an
						// XPANEL entry is not turned into a page here.
						Object[] scrolls = (Object[])props.get("views");
						
						int sposition[] =  MANAGER.getIntArray(props, "pos");
						
						if(sposition == null)
						{
							sposition = new int[4];
							sposition[0] = 0;
							sposition[1] = 0;
							sposition[2] = -1;
							sposition[3] = -1;
						}

						Vector cont = new Vector();
						Vector views = new Vector();

						for(int i=0;i<scrolls.length;i++) {
							Hashtable o = (Hashtable)scrolls[i];
							String tp = (String)o.get("type");
							if(tp == null){
								if(o.get("class") != null)
								{
									tp = "class";
								} else if(o.get("components") != null)
								{
									tp = "panel";
								}
							}

							if(tp != null && tp.equals("class")){
							
							Hashtable extra = (Hashtable)applyAllVariables((Hashtable)o.get("extra"),record);
							if(extra != null){
									Object passRecord = MANAGER.getProp(extra, "passRecord");
										if(passRecord != null && ((String)passRecord).equals("YES") && this.basehashtable != null)
										{
											extra.put("recorddata",this.basehashtable);
										}
									o.put("extra",extra);
								}
								
							Hashtable oe = (Hashtable)applyAllVariables(o,record);
							
							XController cqq = makeController(act, oe,extra);
							cqq.parentController = this;
							
							cont.add(cqq);
							views.add(cqq.view);
								}
								else if(tp != null && tp.equals("panel")){
									XAbsLayout cq = new XAbsLayout(act, o,this);

									Hashtable comp = (Hashtable)o.get("components");

									int bcolor= MANAGER.getColor(o,"backgroundcolor");
									if(bcolor != -1)
									{
										((View)cq).setBackgroundColor(bcolor);
									}
									
									String imageName = (String)MANAGER.getProp(o,"backgroundimage","bgimage");
									
									if(imageName != null)
									{
										((View)cq).setBackgroundDrawable(getImage(imageName));
									}
									
									Hashtable sh = this.drawSubLayout(trans, context, cq, comp,adaptorDic,record,last,scroll,darr);
									
									if(sh != null)
										ans.putAll(sh);
									
									cont.add(cq);
									views.add(cq);
								}

								ans.put(gk, cont.toArray());
							}

							XViewFlipper sc = new XViewFlipper(context,views.toArray(),props,record,this);
							if(hidden.equals("YES"))
							{
								sc.setVisibility(View.INVISIBLE);
							}
							l.addView(sc,props);

							ans.put(gk+"_pager", sc);

							if (enabled != null && enabled.equals("NO")) {
								sc.setEnabled(false);
							}

							l.replaceViews(objects, parent,sc, props,this);
					}
					// checkbox	
					else if (t.equals("checkbox")) {
						// Check boxes are built or reused as a view group and then follow the
						// usual hide, add, disable and replace steps.
						ViewGroup bu = null;
						if(!chg){
						bu = (ViewGroup)  createCheckBox(lu, act, props);
						}
						else
						{
							bu =   (ViewGroup) createCheckBox((View)null, act, props);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						ans.put(gk, bu);
						
						l.addView(chg, bu, props);
						
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, props,this);
					}
					else if (t.equals("toolbar")) {
						// build toolbar
						ViewGroup bu = null;
						// Toolbars are built by createToolBar, which reuses the existing view when
						// one is found.
						if(!chg){
						bu = createToolBar(lu, act, props);
						} else
						{
							bu = createToolBar((View)null, act, props);
						}
						ans.put(gk, bu);
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						l.addView(chg, bu, props);
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						l.replaceViews(objects, parent,(View)bu, props,this);
					} else if (t.equals("segment")) {
						// Segments are re-initialised with this controller when reused. A disabled
						// segment is logged by name.
						XSegment v =  null;
						if(!chg && lu != null){
							v = (XSegment)lu;
							v.initXSegment(act, this, props);
						}
						else
						{
							v =  new XSegment(act, this, props);
						}
						if (hidden.equals("YES")) {
							v.setVisibility(View.INVISIBLE);
						}
						ans.put(gk, v);
						l.addView(chg, v, props);
						if (enabled != null && enabled.equals("NO")) {
							MANAGER.log("segment diabled " + gk);
							v.setEnabled(false);
						}
						l.replaceViews(objects, parent,v, props,this);
					} else if (t.equals("label")) {
						// Labels are created or reused. The bound value, when present, replaces
						// the label's text after it is added.
						stage = "la";
						TextView v = null;
					if(!chg){
						v = (TextView)(createLabel(lu,act,props,record));
					}
					else
					{
						v = (TextView)createLabel((View)null,act,props,record);
					}
					
					MANAGER.getProp(props, "title");
					
					if (hidden.equals("YES")) {
						v.setVisibility(View.INVISIBLE);
					}
					
					ans.put(gk, v);
					
					stage = "lb";
					l.addView(chg, v, props);
						if (val != null) {
							v.setText(val);
						}
						
						if (enabled != null && enabled.equals("NO")) {
							v.setEnabled(false);
						}
						
						stage = "lc";
						l.replaceViews(objects, parent,v, props,this);
						
					} else if (t.equals("html")) {
						// Wraps the bound value, or title when there is none, in a small HTML
						// page. With an assetfont, an @font-face rule loads it, a .unicode class
						// uses it, and body colours, size and alignment are written. Without an
						// assetfont the style block is empty and the text goes into a plain span.
						stage = "la";
						XWebView wb = new XWebView(act,this,props);
						// The web view gets a fully transparent background, so the layout behind
						// shows through.
						wb.setBackgroundColor(0x00000000);
						String fl = (String) MANAGER.getProp(props, "title");
						String font = (String) MANAGER.getProp(props,"assetfont");
						String align = (String) MANAGER.getProp(props,"align");
						String color = (String) MANAGER.getProp(props,"textcolor");
						String bcolor = (String) MANAGER.getProp(props,"backgroundcolor");
						String fsize = (String) MANAGER.getProp(props,"fontsize");
						if (hidden.equals("YES")) {
							wb.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, wb);
						
						stage = "lb";
						l.addView(chg, wb, props);
						if (val == null) {
							val = fl;
						}
						String content = "";
						String body = "";
						
						body += content + ("<html><head>");
						body += "<style>";
						if(font != null)
						{
							body += "@font-face { ";
							body += "    font-family: 'customfont';";
							body += "    src: url('" + font + "'); ";
				    		body += "}";
							body += ".unicode";
					    	body += "{";
					    	body += "    display: inline;    ";
							body += "    font-family: 'customfont', Verdana, sans-serif;  ";
				    	    body += "    font-size: 14pt;";
				    	    body += "    font-weight: 500;";
				    	    body += "    font-style:normal;";
				    	    body += "    color: black;";
				    	    body += "}";
				    	    body += "body{";
				    	    	if(bcolor != null)
				    	    	{
				    	    		body += "    background-color: "+bcolor+";";	
				    	    	}
				    	    	if(color != null)
				    	    	{
				    	    		body += "    color: "+color+";";	
				    	    	}
				    	    	if(fsize != null)
				    	    	{
				    	    		body += "    font-size: "+fsize+"pt;";
				    	    	}
								if(align != null)
								{
									body += "    text-align: " + align + ";";
								}
				    	    body+= "}";
						}

						body += "</style>";
						body += ("</head><body>");
						
						if(font != null)
						{
							body += "<span class='unicode'>" + val+ "</span>";
						}
						else{
							body += "<span>" + val+ "</span>";
						}
						
						body = body + ("</body></html>");
						
						// swallow move events so the content does not scroll
						wb.setOnTouchListener(new View.OnTouchListener() 
						{ 
				   @Override
				   public boolean onTouch(View v, MotionEvent event) 
				   { 
				       switch(event.getAction()){ 
				       case MotionEvent.ACTION_MOVE: return true; 
				       } 
				 return false; 
				   } 
					});		

						// The asset base url lets the font's relative url, and any relative links
						// in the text, resolve against the app's packaged assets.
						wb.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);
						
						if (enabled != null && enabled.equals("NO")) {
							wb.setEnabled(false);
						}
						
						stage = "lc";
						l.replaceViews(objects, parent,wb, props,this);
						
					} else if (t.equals("layout")) {
						// Inflates the layout resource named by layoutName. A controller class, if
						// one is named, is instantiated and initialised with the inflated view and
						// no component map.
						View v = null;

						String layName = (String) MANAGER.getProp(props,"layoutName");
						String ctr = (String)props.get("controller");

						if(layName != null)
						{
							int vid = MANAGER.getAppDel().getResourceID("layout",layName);

							if(vid >= 0)
							{
								v = View.inflate(act,vid,null);
							}
						}
						if (hidden.equals("YES")) {
							v.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, v);

						l.addView(v, props);
						if (enabled != null && enabled.equals("NO")) {
							v.setEnabled(false);
						}
						if(ctr != null)
						{
						  try
						  {
							  XViewController xp = (XViewController) Class.forName(ctr).newInstance();
							  xp.initialize(act, v, null);
						  }catch(Exception iy)
						   {        	                                                 
								MANAGER.log("View Controller initialize fail "+iy.toString());
						   }          	                                                                                                                                                                            
						}
						
						l.replaceViews(objects, parent,v, props,this);
					} else if (t.equals("XPANEL")) {
						// XPANEL is always built new. Its components come from props, or else from
						// the plist file named in the unresolved definition. Its children stay in
						// componentViews and are not merged into the result, unlike panel. A named
						// controller class receives the panel and those children.
						XAbsLayout cq = new XAbsLayout(act, props,this);
						
						Hashtable comp = (Hashtable)props.get("components");
						
						if(comp == null){

							String file = (String)((Hashtable)zz).get("plist");
							
							if(file != null)
							{
								Hashtable dst = MANAGER.loadPlist(file,true);
								
								comp = (Hashtable)dst.get("components");
							}
						}
						String ctr = (String)props.get("controller");

						int bcolor= MANAGER.getColor(props,"backgroundcolor");
						if(bcolor != -1)
						{
							((View)cq).setBackgroundColor(bcolor);
						}

						String imageName = (String)MANAGER.getProp(props,"backgroundimage","bgimage");
						MANAGER.getProp(props,"autoresize");

						if(imageName != null)
						{
							((View)cq).setBackgroundDrawable(getImage(imageName));
						}
						
						Hashtable sh = this.drawSubLayout(trans, context, cq, comp,adaptorDic,record,last,scroll,darr);	

						cq.componentViews = sh;
						
						if(ctr != null)
						{
						  try
						  {
							  XViewController xp = (XViewController) Class.forName(ctr).newInstance();
							  xp.initialize(act, (View)cq, sh);
						  }catch(Exception iy)
						   {        	                                                 
								MANAGER.log("View Controller initialize fail "+iy.toString());
						   }          	                                                                                                                                                                            
						}

						ans.put(gk, cq);
						
						l.addView((View)cq, props);
						
						l.replaceViews(objects, parent,(View)cq, props,this);
					} else if (t.equals("panel")) {
						// Panels are reused or built, coloured and filled with their sub-layout,
						// and the children are merged into the result. With contentsize the panel
						// sits in an HScrollView; on reuse the scroller comes from name_scroll,
						// and scrollable NO locks it. A missing background image clears the
						// background.
						XAbsLayout cq = null;
						
						if(!chg && lu != null){
							cq = (XAbsLayout)lu;
							cq.initXAbsLayout(act, props,this, null);
						}else
						{
							cq= new XAbsLayout(act, props,this);
						}
						
						Hashtable comp = (Hashtable)props.get("components");
						
						String ctr = (String)props.get("controller");

						int bcolor= MANAGER.getColor(props,"backgroundcolor");
						if(bcolor != -1)
						{
							((View)cq).setBackgroundColor(bcolor);
						}
						
						String imageName = (String)MANAGER.getProp(props,"backgroundimage","bgimage");

						String autoResize = (String)MANAGER.getProp(props,"autoresize");
						
						// shift the children so that their bounding box follows the panel's alignment
						if(autoResize != null && autoResize.equals("YES")) {

							String align = (String) MANAGER.getProp(props, "align");
							double pos[] = MANAGER.getRealArray(props, "pos");
							MANAGER.getRealArray(props, "spacing");
							double sim
									[] = null;
							// Needs a components table with at least one child that has a pos. The
							// first such child seeds the bounding box sim. The next loop continues
							// the same enumeration and widens sim with each later child. For
							// example, children at [10,0,50,20] and [80,5,40,20] give x 10 and
							// width 110.
							Enumeration keys = comp.keys();

							while (keys.hasMoreElements()) {
								Object child = comp.get(keys.nextElement());
								if (!MANAGER.isKindOfClass(child, "Hashtable")) {
									continue;
								}
								sim = MANAGER.getRealArray((Hashtable) child, "pos");
								if (sim != null) {
									break;
								}
							}

							while (keys.hasMoreElements()) {
								Object child = comp.get(keys.nextElement());

								if (!MANAGER.isKindOfClass(child, "Hashtable")) {
									continue;
								}

								double[] pp2 = MANAGER.getRealArray((Hashtable) child, "pos");
								if (pp2 == null) {
									continue;
								}

								double minX = sim[0];
								double maxX = sim[0] + sim[2];

								double minY = sim[1];
								double maxY = sim[1] + sim[3];

								double minX1 = pp2[0];
								double maxX1 = pp2[0] + pp2[2];

								double minY1 = pp2[1];
								double maxY1 = pp2[1] + pp2[3];

								double left = Math.min(minX, minX1);
								double top = Math.min(minY, minY1);
								double width = Math.max(maxX, maxX1) - left;
								double height = Math.max(maxY, maxY1) - top;

								sim[0] = left;
								sim[1] = top;
								sim[2] = width;
								sim[3] = height;

							}

							// Works out the horizontal shift. With panel width 200 and box x 10,
							// width 110: center gives (200-110)/2-10 = 35, so the box spans 45 to
							// 155. Any other non-left value aligns right: 200-110-10 = 80, so the
							// box spans 90 to 200. Left or none gives -10, so the box starts at 0.
							double minus = 0;

							if (align != null && !align.equals("left")) {
								if (align.equals("center")) {
									minus = (pos[2] - sim[2]) / 2;
									minus -= sim[0];
								} else {
									minus = (pos[2] - sim[2]);
									minus -= sim[0];
								}

							} else {
								minus = -sim[0];
							}

							// Adds the shift to the x value of each child's pos array as returned
							// by getRealArray, before the sub-layout is drawn below.
							keys = comp.keys();

							while (keys.hasMoreElements()) {
								Object child = comp.get(keys.nextElement());
								if (!MANAGER.isKindOfClass(child, "Hashtable")) {
									continue;
								}
								sim = MANAGER.getRealArray((Hashtable) child, "pos");
								if (sim != null) {
									sim[0] += minus;
								}
							}

						}
						
						String contentSize = (String)MANAGER.getProp(props,"contentsize");
						
						if(contentSize != null)
						{
							String value = (String)MANAGER.getProp(props,"scrollable");
							HScrollView sc = null;
							if(!chg && lu != null){
								sc = (HScrollView) MANAGER.getView(l,gk+"_scroll");	
							}
							else
							{
								sc = new HScrollView(act);
							}
							if(value != null && value.equals("NO"))
							{
								sc.scrollable = false;
							}
							
							if(imageName != null)
							{
								Drawable dd = getImage(imageName);
								
								if(dd != null)
								{
								((View)cq).setBackgroundDrawable(dd);
									
								}else
									((View)cq).setBackgroundDrawable(null);
								}
							
							Hashtable sh = this.drawSubLayout(trans, context, cq, comp,adaptorDic,record,last,scroll,darr);	

							if(ctr != null) {

								try {
									XViewController xp = (XViewController) Class.forName(ctr).newInstance();
									xp.initialize(act, (View) cq, sh);
								} catch (Exception iy) {
									MANAGER.log("View Controller initialize fail " + iy.toString());
								}
							}

							if(sh != null)
								ans.putAll(sh);

							ans.put(gk, cq);			
							
								// On reuse the panel is already inside the scroller, so it is
								// added only to a newly made one.
								if(chg){
								sc.addView(cq);
								}
								l.addView(chg, sc, props);
							
							l.replaceViews(objects, parent, (View)sc, props,this);
							
							} else {
							
							if(imageName != null)
							{
								Drawable dd = getImage(imageName);
								
								if(dd != null)
								{
								((View)cq).setBackgroundDrawable(dd);
									
								}else
									((View)cq).setBackgroundDrawable(null);
								}
							
							Hashtable sh = this.drawSubLayout(trans, context, cq, comp,adaptorDic,record,last,scroll,darr);	

							if(ctr != null)
							{
							  try
							  {
								  XViewController xp = (XViewController) Class.forName(ctr).newInstance();
								  xp.initialize(act, (View)cq,sh);
							  }catch(Exception iy)
							   {        	                                                 
									MANAGER.log("View Controller initialize fail "+iy.toString());
							   }          	                                                                                                                                                                            
							}

							if(sh != null)
								ans.putAll(sh);
							
							ans.put(gk, cq);			

								l.addView(chg, cq, props);
								l.replaceViews(objects, parent, (View)cq, props,this);
						}
					} else if (t.equals("chart")) {
						// Charts are XChartBase views, reused or new. They draw their own
						// components as a sub-layout, and those children join the result.
						XLayout cq = null;
						
						if(!chg && lu != null){
							cq = (XLayout)lu;
							((XChartBase)cq).initXChartBase(act, props,this);
						}else
						{
							cq = new XChartBase(act, props,this);
						}
						
						Hashtable comp = (Hashtable)props.get("components");
						
						int bcolor= MANAGER.getColor(props,"backgroundcolor");
						if(bcolor != -1)
						{
							((View)cq).setBackgroundColor(bcolor);
						}
						
						String imageName = (String)MANAGER.getProp(props,"backgroundimage","bgimage");
						
						if(imageName != null)
						{
							Drawable dd = getImage(imageName);
							
							if(dd != null)
							{
								((View)cq).setBackgroundDrawable(dd);
								
							}else {
								((View)cq).setBackgroundDrawable(null);
							}
						}
						
						Hashtable sh = this.drawSubLayout(trans, context, cq, comp,adaptorDic,record,last,scroll,darr);	

						if(sh != null)
						ans.putAll(sh);
						
						ans.put(gk, cq);			

						l.addView(chg, (View)cq, props);
						l.replaceViews(objects, parent, (View)cq, props,this);
					} else if (t.equals("canvas")) {
						// Canvases are XSimpleCanvas views, reused or new, with optional
						// background colour and image.
						View cq = null;
						
						if(!chg && lu != null){
							cq = lu;
							((XSimpleCanvas)cq).initXSimpleCanvas(act, props,this);
						}else
						{
							cq = new XSimpleCanvas(act, props,this);
						}
						
						int bcolor= MANAGER.getColor(props,"backgroundcolor");
						if(bcolor != -1)
						{
							cq.setBackgroundColor(bcolor);
						}
						
						String imageName = (String)MANAGER.getProp(props,"backgroundimage","bgimage");

						if(imageName != null)
						{
							cq.setBackgroundDrawable(getImage(imageName));
						}
						
						ans.put(gk, cq);
						l.addView(chg, cq, props);
						l.replaceViews(objects, parent, cq, props,this);
					} else if (t.equals("textview")) {
						// editable NO gives a plain text view wrapped in a scroller: an
						// HScrollView when horizontalScroller is YES, else a vertical ScrollView.
						// On reuse the scroller comes from name_scroll. Editable text views are
						// multi-line edit fields added directly. The result map holds the text
						// view, not its scroller.
						MANAGER.getProp(props, "title");
						String editable = (String) MANAGER.getProp(props,"editable");
						String evrSscr = (String) MANAGER.getProp(props,"horizontalScroller");
						TextView v = null;

						if(!chg){
							if(editable != null && editable.equals("NO")){
								v = (TextView)createPlainTextView(lu,act,props,record);
							} else
							{
								v = (TextView)createEditText((XEditText)lu,act,props,record,true);
							}
						}else {
							if(editable != null && editable.equals("NO")){
								v = (TextView)createPlainTextView((View)null,act,props,record);
							} else
							{
								v = (TextView)createEditText((XEditText)null,act,props,record,true);
							}
						}
						
						if (hidden.equals("YES")) {
							v.setVisibility(View.INVISIBLE);
						}
							
							ans.put(gk, v);
							
							if (val != null) {
								v.setText(val);
							}
							
						if(editable != null && editable.equals("NO"))
						{
							if(evrSscr != null && evrSscr.equals("YES")){
								HScrollView sc = null;
								if(!chg && lu != null){
									sc = (HScrollView) MANAGER.getView(l,gk+"_scroll");	
								}
								else
								{
									sc = new HScrollView(act);
								}
								sc.addView(v,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
								v.setHorizontalScrollBarEnabled(true);
								v.setHorizontallyScrolling(true);
							
							l.addView(chg, sc, props);
							}else
							{
								ScrollView sc = null;
								if(!chg && lu != null){
									sc = (ScrollView) MANAGER.getView(l,gk+"_scroll");	
								}
								else
								{
									sc = new ScrollView(act);
								}
								sc.addView(v,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
								v.setHorizontalScrollBarEnabled(true);
								v.setHorizontallyScrolling(true);
							
							l.addView(chg, sc, props);
							}
						}
						else
						{
							l.addView(chg, v, props);
							if(evrSscr != null && evrSscr.equals("YES")){
								v.setHorizontalScrollBarEnabled(true);
								v.setHorizontallyScrolling(true);
							}
						}
							
							if (enabled != null && enabled.equals("NO")) {
								v.setEnabled(false);
							}
							
							l.replaceViews(objects, parent, (View)v, props,this);
						
					} else if (t.equals("textfield")) {
						// Text fields take their outlet and bound value. A key listener is
						// attached only when the component has an action.
						XEditText v = null;
						if(chg){
							v = createEditText((XEditText)null, act, props,record);
						}
						else
						{
							v = createEditText((XEditText)lu, act, props,record);
						}
						String outlet = (String) props.get("outlet");

					if (outlet != null) {
						v.setOutlet(outlet, record);
					}

					if (val != null ) {
						v.setText(val);
					}
					
					ans.put(gk, v);
					if (props.get("action") != null) {
						v.setOnKeyListener(new KeyListener(act, props, v));
					}
					if (hidden.equals("YES")) {
						v.setVisibility(View.INVISIBLE);
					}
					l.addView(chg, v, props);
					if (enabled != null && enabled.equals("NO")) {
						v.setEnabled(false);
					}
					l.replaceViews(objects, parent, v, props,this);
						
					} else if (t.equals("searchbar")) {

						// Search bars are edit fields with search_btn.png as the default left
						// image, the search IME action, and a key listener always attached.
						if(props.get("leftImage") == null)
						{
							props.put("leftImage", "search_btn.png");
						} 
						
						XEditText v = null;
						
						if(!chg){
							v = createEditText((XEditText)lu, act, props,record);
						}
						else
						{
							v = createEditText((XEditText)null, act, props,record);
						}
						
							if (hidden.equals("YES")) {
								v.setVisibility(View.INVISIBLE);
							}
							
							v.setOnKeyListener(new KeyListener(act, props, v));
							v.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

							ans.put(gk, v);

							l.addView(chg, v, props);

							if (enabled != null && enabled.equals("NO")) {
								v.setEnabled(false);
							}
							
							l.replaceViews(objects, parent, v, props,this);
						
					} else if (t.equals("spinner")) {
						// Spinners are built or re-initialised with this controller's
						// basehashtable.
						XSpinner v = null;
						
						if(!chg && lu != null){
							v = (XSpinner)lu;
							v.initXSpinner(context, props,this.basehashtable);
						}else
						{
							v = new XSpinner(context, props,this.basehashtable);
						}
						ans.put(gk, v);
						l.addView(chg, v, props);
						l.replaceViews(objects, parent, v, props,this);
					} else if (t.equals("shape")) {
						// Shapes are always new and redrawn once added.
						XShape shape = new XShape(context, props);
						ans.put(gk, shape);
						l.addView(shape, props);
						l.replaceViews(objects, parent, shape, props,this);
						shape.invalidate();
					} else if (t.equals("customview")) {
						// An adapter, when one resolves, supplies the view and is kept under
						// name_adapter. Otherwise the app delegate supplies a custom view, and
						// nothing is stored when it returns null.
						props.get("class");
						XAdapter adapter = getAdapter(props);
						if(adapter == null)
						{
							View customView = MANAGER.getAppDel().getCustomView(act, props, record, this);
							if(customView != null)
							{
								ans.put(gk, customView);
								l.addView(customView, props);
							}
							l.replaceViews(objects, parent, customView, props,this);
						}
						else if(adapter instanceof XAdapter)
						{
							adapter.initWithDict(act, props, this);
							View av = adapter.getView();
							if(av != null)
							{
								ans.put(gk+"_adapter", adapter);
								ans.put(gk, av);
								l.addView(av, props);
								l.replaceViews(objects, parent, av, props,this);
							}
						}
					} else if (t.equals("coverflow")) {
						// Cover flows are always new and are given this controller.
						XCoverFlow flow = new XCoverFlow(context, props, this);
						ans.put(gk, flow);
						l.addView(flow, props);
						l.replaceViews(objects, parent, flow, props,this);
					} else if (t.equals("image")) {
						
						// An image component is an XAbsLayout. A URL loads into a child ImageView
						// through ImageLoader. An image array, or images, becomes a looping frame
						// animation. A single image becomes the background. imageStage records the
						// branch for the failure log.
						String imageStage = "01";
						
						XLayout cq = null;
						
						if(!chg && lu != null){
							cq = (XLayout)lu;
							((XAbsLayout)lu).initXAbsLayout(act, props,this, null);
						}else
						{
							// the controller runs the image's touch actions, as on reuse above
							cq = new XAbsLayout(act, props, this);
						}
						
						Object arr[] = null;

						try {
							String urrl = (String)MANAGER.getProp(props,"URL");

							if(urrl != null)
							{
								ImageView iv = new ImageView(context.getApplicationContext());

								ImageLoader imageLoader = new ImageLoader(iv);

								imageLoader.execute(urrl);

								imageStage = "08";
								String order = (String)data.get("componentsOrder");
								
								((XAbsLayout)cq).addView(iv, -1,-1);
								
								ans.put(gk, (View) cq);

								// Without componentsOrder in data, the three-argument addView with
								// false is used instead of the default.
								if (order == null) {
									l.addView((View) cq, props, false);
								} else {
									l.addView((View) cq, props);
								}

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}

								l.replaceViews(objects, parent, (View) cq, props,this);

							}
							else
							{

							Object image = MANAGER.getProp(props, "image");
							Object image2 = MANAGER.getProp(props,"images");

							if(MANAGER.isKindOfClass(image,"Ljava") && image2 == null)
							{
								image2 = image;
							}
							
							imageStage = "02";
							
							if (image2 != null) {
								arr = (Object[])image2;

								int l1 = arr.length;

								Double dur = null;

								dur = MANAGER.getDoubleObject(props,"duration");
								String animate = (String)MANAGER.getProp(props,"animate");

								if (dur == null) {
									dur = new Double(2);
								}
								// Each frame gets an equal share of duration in seconds, which
								// defaults to 2. Three images in 2 s give (2 × 1000) / 3 = 666 ms
								// per frame. Frames whose image cannot be found are left out.
								int ti = (int) ((dur * 1000) / l1);

								AnimationDrawable myAnim;
								myAnim = new AnimationDrawable();

								for (int i = 0; i < l1; i++) {
									Drawable imgDraw = getImage((String) arr[i]);

									if(imgDraw != null)
									{
										myAnim.addFrame(imgDraw, ti);
									}
								}

								myAnim.setOneShot(false);

								((View)cq).setBackgroundDrawable(myAnim);
							
								// The animation is started on the UI thread through Starter unless
								// animate is NO.
								if (animate == null || !animate.equals("NO"))
									((View)cq).post(new Starter(myAnim));

								ans.put(gk, (View) cq);

								if ((String)data.get("componentsOrder") == null) {
									l.addView((View) cq, props, false);
								} else {
									l.addView((View) cq, props);
								}

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}
								imageStage = "02";

							} else if (image != null) {
								data.get("componentsOrder");
								MANAGER.getInt(props, "imageWidth", -1);
								MANAGER.getInt(props, "imageHeight", -1);

								// When a view exists in the layout, the image is set on that view
								// directly.
								if(lu == null){
									((View)cq).setBackgroundDrawable(loadDrawable(image, true));
								} else
									lu.setBackgroundDrawable(loadDrawable(image, true));

								imageStage = "03 "+ chg;

								ans.put(gk, (View) cq);
								
								l.addView(chg, (View) cq, props);

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}
							} else {
								l.addView(chg, (View) cq, props);

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}
								imageStage = "02";
							}
						
						l.replaceViews(objects, parent, (View)cq, props,this);
							}
						} catch (Exception al) {
								MANAGER.log("processing image "
										+ imageStage+":" + gk + ":" + props + ":" + al.toString());
						}
					} else if (t.equals("pinchimage")) {
						// pinchimage needs a pos. The image is scaled to pos width and height
						// before it goes into the pinch view.
						Object image = MANAGER.getProp(props, "image");
						double[] pos = MANAGER.getRealArray(props, "pos");
						ImageView iv = new ImageView(context.getApplicationContext());
						Drawable sd = createScaledDrawable((String) image,
								(int) pos[2], (int) pos[3]);
						iv.setImageDrawable(sd);
						ScaleImageView pinchImg = new ScaleImageView(iv);
						ans.put(gk, pinchImg);
						l.addView(pinchImg, props);

						if (hidden.equals("YES")) {
							pinchImg.setVisibility(View.INVISIBLE);
						}
						l.replaceViews(objects, parent, pinchImg, props,this);
					} else if (t.equals("webview")) {
						
						// Web views ignore move events when scrolling is false. Zoom is on with
						// built-in controls unless supportZoom is something other than YES;
						// setSupportZoom(true) is applied again below in any case, so such a value
						// only leaves the controls off. zoomDensity FAR, MEDIUM or CLOSE sets the
						// default zoom. Any failure is logged and nothing is added.
						try
						{
							XWebView wv = new XWebView(act,this,props);
							
							boolean scrl = MANAGER.getBool(props, "scrolling", true);

							String ass = (String)MANAGER.getProp(props,"url");
							String zs = (String)MANAGER.getProp(props,"supportZoom");
							String zm = (String)MANAGER.getProp(props,"zoomDensity");
							MANAGER.getProp(props,"base");
						String html = expandExpression((String)MANAGER.getProp(props,"htmlbody"));
						
						String scale = (String)MANAGER.getProp(props,"scalePageToFit");

						if(!scrl)
						{
							// swallow move events so the page does not scroll
							wv.setOnTouchListener(new View.OnTouchListener() 
							{ 
					   @Override
					   public boolean onTouch(View v, MotionEvent event) 
					   { 
					       switch(event.getAction()){ 
					       case MotionEvent.ACTION_MOVE: return true; 
					       } 
					 return false; 
					   } 
						});		
						}
						
						int is = MANAGER.getInt(props, "initialScale",-1);
						
						// A missing or negative initialScale means 100, multiplied by
						// webScaleFactor: with a factor of 1.5 the scale is 150.
						if(is < 0)
						{
							is = 100;
						}
						
						if(is >= 0)
						{
							wv.setInitialScale((int)(is *  MANAGER.webScaleFactor));
						}
						
						if(zs == null || zs.equals("YES"))
		                {
	                    wv.getSettings().setSupportZoom(true);
	                    wv.getSettings().setBuiltInZoomControls(true);
		                }
							
						if(zm != null)
						{
							if(zm.equals("FAR"))
							{
								wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
							}
							else if(zm.equals("MEDIUM"))
							{
								wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
							}
							else if(zm.equals("CLOSE"))
							{
								wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
							}
						}
						
						MANAGER.getProp(props, "character-encoding");
						String encode = (String)MANAGER.getProp(props, "encoding");
						
						WebSettings ws = wv.getSettings();     
					  
						// Password and form saving are turned off, and JavaScript is enabled for
						// every page.
						ws.setSavePassword(false);         
					   
						ws.setSaveFormData(false);			
						
						ws.setJavaScriptEnabled(true);
						
						ws.setSupportZoom(true);
					    
					    // scalePageToFit YES turns on the wide viewport and resets the initial
					    // scale to 0, overriding the value set above.
					    if(scale != null && scale.equals("YES"))
					    {
							ws.setUseWideViewPort(true);
							wv.setInitialScale(0);
					    }

						if (ass != null ) {
							if( ass.indexOf("/") == 0) {
								String uri = "file:///android_asset/" + ass.substring(1);
								wv.loadUrl(uri);

							} else if (ass.indexOf("file://") >= 0 || ass.indexOf("http://") >= 0 || ass.indexOf("https://") >= 0 ) {
								String params = null;
								Hashtable extra = (Hashtable)props.get("extra");
								
								if(extra != null){
									Hashtable parameters = (Hashtable)extra.get("parameter");
									
									if(parameters != null)
									{
									if(encode == null)
									{
										params = encodeParameters(parameters, "I");
									}
									else if(encode.equals("simple"))
									{
										params = encodeParameters(parameters, (String) null);
									}
									else if(encode.equals("encryptedxml"))
									{
										params = getDelegate().makeParameter(parameters);
									}
									
									MANAGER.log("WEBVIEWPOST:"+ass+":"+params);
									wv.postUrl(ass, params.getBytes());
									}
									else{
										wv.loadUrl(ass);
									}
								}
								else{
									wv.loadUrl(ass);
								}
							} else {
								String uri = "file:///android_asset/" + ass;
								wv.loadUrl(uri);
							}
						} else if (html != null) {
							String hb = html;
							
							wv.loadDataWithBaseURL("file:///android_asset/", hb, "text/html", "utf-8", null);
						}
						
						ans.put(gk, wv);

						l.addView((View)wv, props);
						l.replaceViews(objects, parent, (View)wv, props,this);
						}
						catch(Exception e)
						{
							MANAGER.log("MAKE WEB VIEW:"+e.toString());
						}
					}
					else if (t.equals("class")) {
						// A class component becomes a child controller built by
						// createClassController. It receives its extra, with this controller's
						// basehashtable as recorddata when passRecord is YES. A null controller
						// skips the component.
						try
						{
							Hashtable extra = (Hashtable)applyAllVariables((Hashtable)props.get("extra"),record);
							if(extra != null)
							{
								String passRecord = (String)MANAGER.getProp(extra, "passRecord");
								if(passRecord != null && passRecord.equals("YES") && this.basehashtable != null)
								{
									extra.put("recorddata",this.basehashtable);
								}
								props.put("extra",extra);
							}
							Hashtable oe = (Hashtable)applyAllVariables(props,record);
							int bcolor = MANAGER.getColor(oe,"backgroundcolor");
							XController controller = createClassController(lu, context, oe, extra);
							stage = "aa";
							if(controller == null)
							{
								stage = "aa";
								continue;
							}
							if(bcolor != -1)
							{
								((View)controller.view).setBackgroundColor(bcolor);
							}
							controller.parentController = this;
							String cls = (String)MANAGER.getProp(oe,"class");
							stage = "bb";
							// When a previous object exists, its view is swapped for the new
							// controller's view in place, and the previous controller is kept in
							// tempController. An XFORM with contentsize is wrapped in an
							// XScrollLayout first.
							if(parent != null)
							{
								if(te instanceof PROTO)
								{
									final XController previous = (XController)te;
									new Animation.AnimationListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											try {
												previous.unbindDrawables();
											} catch (Exception e3) {
											}
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
										}

										@Override
										public void onAnimationStart(Animation animation) {
										}
									};
								}
								stage = "cc";
								Double[] doubleArray = MANAGER.getDoubleArray(props,"pos");
								if((String)MANAGER.getProp(props,"contentsize") != null && cls.equals("XFORM"))
								{
									XScrollLayout sl = new XScrollLayout(act);
									sl.addView((ViewGroup)controller.view);
									stage = "dd";
									if(te instanceof PROTO)
									{
										l.tempController = (XController)te;
									}
									l.replaceView(parent, sl, props, doubleArray);
									stage = "dd";
								}
								else
								{
									stage = "ee";
									if(te instanceof PROTO)
									{
										l.tempController = (XController)te;
									}
									l.replaceView(parent, (View)controller.view, props, doubleArray);
									stage = "ee";
								}
							}
							else
							{
								stage = "ff";
								// With nothing to replace, an XFORM with contentsize goes into an
								// XScrollLayout, and a reused XFORM is added with the reuse flag.
								// In every other case any old view is removed and the new one is
								// added through addViewPlus.
								if((String)MANAGER.getProp(props,"contentsize") != null && cls.equals("XFORM"))
								{
									if(lu != null)
									{
										((ViewGroup)lu.getParent()).removeView(lu);
									}
									XScrollLayout sl = new XScrollLayout(act);
									sl.addView((ViewGroup)controller.view);
									l.addViewPlus(sl, objects, props, this);
									stage = "ff";
								}
								else if(lu != null && cls.equals("XFORM"))
								{
									l.addView(chg, (View)controller.view, props);
									stage = "ff";
								}
								else
								{
									if(lu != null)
									{
										((ViewGroup)lu.getParent()).removeView(lu);
									}
									l.addViewPlus((View)controller.view, objects, props, this);
									stage = "ff";
								}
							}
							// Both the controller and its view are recorded, under the name and
							// name_view. A PROTO child also triggers childControllerAdded.
							ans.put(gk, controller);
							ans.put(gk+"_view", controller.view);
							if(MANAGER.isKindOfClass(controller,"PROTO"))
							{
								childControllerAdded();
							}
						}
						catch(Exception e1)
						{
							MANAGER.log("make class error::" + stage + ":" + plistUrl + ":" + gk + ":" + e1.toString());
						}
					}

					else  {

						// For any other type, a class name that yields an XAdapter supplies the
						// view. With no class, the app delegate's custom controller view is used.
						// Nothing is added when the class is not an adapter or no view comes back.
						String registered = (String)props.get("class");

						if(registered != null)
						{
							Class registeredClass = Class.forName(registered);                                   
                                       
                            if(registeredClass != null)
							{
							Object instance = registeredClass.newInstance();
							
							if(instance instanceof XAdapter)
							{
								((XAdapter)instance).initWithDict(act, props, this);
								View obv = ((XAdapter)instance).getView();
								
								if(obv != null)
								{
									ans.put(gk, obv);
									
									l.addView(obv,props);
								}
							}
							}

						}
						else
						{
							View v = MANAGER.getAppDel().getCustomController(act,this, props);

							if(v != null)
							{
								ans.put(gk, v);
									
								l.addView(v,props);	
							}
						}
							
					}
				}catch(Exception y2)
				{
					MANAGER.log("PROTO Processing Key " + stage+":"+plistUrl + ":" + gk+":"+y2.toString());
				}
				}
			}
		}
				
	Enumeration en = alt.keys();
	
	while(en.hasMoreElements())
		{
		String k2 = (String)en.nextElement();
		
		View v3 = (View)alt.get(k2);
		Hashtable l3 = (Hashtable)alt5.get(k2);
		l.addView(v3, l3);
		}
	}
	
	// The map holds only what this call built, and callers merge it into objects themselves.
	return ans;
	}

	/**
	 * Runs on a worker thread. It loads the text through loadPlistText, parses it as CSV limited
	 * to dataProvider's range, and posts the table, the dataProvider and the wait dialog to
	 * cvsHandler, which processes them and closes the dialog. On failure it clears
	 * headActionRunning and dismisses the dialog itself.
	 */
	class cvsLoadData implements Runnable
	{
		private String plistUrl;
		private String plistName;
		private Hashtable dataProvider;
		private AlertDialog alert;
		public Hashtable plist=null;
		private PROTO proto;
		public cvsLoadData(DELEGATE m,AlertDialog dialog,String purl,String  pname,Hashtable pdataProvider)
		{
			proto=PROTO.this;
			plistName=pname;
			plistUrl=purl;
			alert=dialog;
			dataProvider=pdataProvider;
		}
		public void run()
		{
			System.currentTimeMillis();
			try {
				String data= loadPlistText(plistUrl,plistName);
 				CVSPROP parser=new CVSPROP(new ByteArrayInputStream(data.getBytes()));
 				parser.setRange((String)dataProvider.get("range"));
				plist=parser.getPlist();
				Message msg = Message.obtain();
				Hashtable params=new Hashtable();
				params.put("alert",alert);
				params.put("plist", plist);
				params.put("dataProvider",dataProvider);
				msg.what = 0;// 设置消息的what,消息的标识,相当于一个汤姆猫标识一样，方便有AAA,BBB,CCC三个线程的时候 决定执行BBB方法
				msg.obj = params;
				proto.cvsHandler.sendMessage(msg) ;
			} catch (Exception e) {
				MANAGER.log("loadData run0 "+e.toString());
				headActionRunning=false;
				alert.dismiss();
			} 
		}
	}
	/**
	 * The XML counterpart of cvsLoadData. The loaded text is parsed with XMLPROP and posted to
	 * plistDismissHandler. A load or parse failure clears headActionRunning and dismisses the
	 * dialog.
	 */
	class xmlLoadData implements Runnable
	{
		private String plistUrl;
		private String plistName;
		private Hashtable dataProvider;
		private AlertDialog alert;
		public Hashtable plist=null;
		private PROTO proto;
		public xmlLoadData(DELEGATE m,AlertDialog dialog,String purl,String  pname,Hashtable pdataProvider)
		{
			proto=PROTO.this;
			plistName=pname;
			plistUrl=purl;
			alert=dialog;
			dataProvider=pdataProvider;
		}
		public void run()
		{
			try {
				System.currentTimeMillis();
				try {
					String data= loadPlistText(plistUrl,plistName);
	 				XMLPROP parser=new XMLPROP(new ByteArrayInputStream(data.getBytes()));
					plist=parser.getPlist();
					Message msg = Message.obtain();
					Hashtable params=new Hashtable();
					params.put("alert",alert);
					params.put("plist", plist);
					params.put("dataProvider",dataProvider);
					msg.what = 0;// 设置消息的what,消息的标识,相当于一个汤姆猫标识一样，方便有AAA,BBB,CCC三个线程的时候 决定执行BBB方法
					msg.obj = params;
					proto.plistDismissHandler.sendMessage(msg) ;
				} catch (Exception e) {
					MANAGER.log("loadData run0 "+e.toString());
					headActionRunning=false;
					alert.dismiss();
				}
			} catch (Exception e) {
				MANAGER.log("loadData run1 "+e.toString());
			}
			 
			 
		}
	}

	/**
	 * Calls doAction on this controller with a null action from its own thread. Failures are
	 * logged.
	 */
	class PerformAction extends Thread {
		private PROTO proto=PROTO.this;

		public void run() {
			try {
				Thread.sleep(0);
				proto.doAction(proto.act, null);
			} catch (Exception e) {
				MANAGER.log("PerformAction " + e.toString());
			}
		}
	}

	/**
	 * Every text is displayed as a single "*" whatever its length: "secret" shows as "*". Focus
	 * changes do nothing.
	 */
	class PasswordTransform implements TransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence sequence, View view) {
			return "*";
		}

		@Override
		public void onFocusChanged(View view, CharSequence sequence, boolean focused,
				int direction, Rect previouslyFocusedRect) {

		}

	}
}
