package fentero.ANDROID;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import java.util.Hashtable;
import java.util.Vector;

public class PROTO extends XController implements XEventReceiver
{
	protected static String licencedBanner="*****************\nLicencedProduct\n*****************";
	protected boolean licenced =false;
	protected boolean dataLoaded;
	protected String pendingUrl=null;
	protected int currentIndex=-1;
	/**
	 * Created without a Looper argument, so this and every other Handler field is bound to the
	 * Looper of the thread running the constructor. PROTO must be built on a thread that has one,
	 * normally the UI thread.
	 */
	Handler uiHandler=new Handler() {
    	@Override
		public void handleMessage(Message msg)
		{
    		Hashtable obj=(Hashtable)msg.obj;
			try
			{
				// The form is built first, because the navigation controller is given the
				// initialised controller held under "this".
				initForm((Context)obj.get("th"),(String)obj.get("url"),(Hashtable)obj.get("bundle"),(Hashtable)obj.get("plistData"),navigationController);
				if(navigationController!=null) 
					navigationController.InitNavigationController((XController)obj.get("this"));
			} catch (Exception e) {
				MANAGER.log("==================================Form init fail "+e.toString());
			}
		}
    };
	
	/**
	 * The "pos" array, if present, needs at least four entries. Index 3 becomes currentIndex, cut
	 * toward zero, so 2.9 gives 2; without "pos" it stays -1.
	 */
	protected PROTO(final Context act,final String plistUrl,final Hashtable bundle, final Hashtable plistData ,XNavigationController controller,Hashtable properties) throws Exception
	{
		String n=(String)properties.get("type");
		double []pos= MANAGER.getRealArray(properties,"pos");
		if(pos!=null)
			currentIndex=(int)pos[3];
		// The match ignores case and looks anywhere in the type, so "MainActivity" and "activity"
		// both mark the data as already loaded.
		if(n!=null && n.toLowerCase().indexOf("activity")>=0)
			dataLoaded=true;
		if(properties!=null)
			html=(String)properties.get("htmlData");
		initForm(act,plistUrl,bundle,plistData,controller);
	}
	
	/**
	 * This constructor starts with an empty plist cache and no loaded data. Any failure is
	 * rethrown with the XFORM:START: prefix, so callers can tell startup errors apart.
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
	
	Handler componentsHandler=new Handler() {
    	@Override
		public void handleMessage(Message msg)
		{
    		
    		Hashtable obj=(Hashtable)msg.obj;
    		Hashtable components=null;
			try
			{
				components = (Hashtable) obj.get("components");
				String cn=(String)obj.get("containerName");
				XLayout layout=view;
				if(cn!=null)layout=(XLayout)objects.get(cn);
				// The components are laid out into the container named by "containerName" when one
				// is given, otherwise into the root view.
				components = createComponents(act, layout,components, null, y,objects);
				if (components != null)
				{
					// Components are registered before they are added to objects, so lookups by
					// name only find ones that are already registered.
					registerComponents(components);
					objects.putAll(components);
				}
			} catch (Exception e) {
				MANAGER.log("createComponentsHandler "+e.toString());
				// If creation fails, the return means checkClassLoad never starts for a half-built
				// set.
				return;
			}
			try
			{
				checkClassLoad cc=new checkClassLoad(components,obj);			
				// checkClassLoad runs on its own thread, so it must not touch views directly.
				new Thread(cc).start();
			} catch (Exception e) {	}	
		}
    };
    Handler headActionHandler=new Handler() {
    	
    	@Override
		public void handleMessage(Message msg) {
    		Hashtable obj=(Hashtable)msg.obj;
    		try
			{
				doAction(act,obj);
				MANAGER.log("--processed HeadAction--");
			}
			catch (Exception e)
			{
				MANAGER.log("processItemClick fail "+e.toString());
			}
		}
	};
	
	Handler pickerHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			Hashtable obj=(Hashtable)msg.obj;
			obj.get("record");
			Hashtable dict=(Hashtable)obj.get("dict");
			PROTO m=(PROTO)obj.get("proto");
    		try
			{
       			AlertDialog alert=null;
       			String t=(String)dict.get("title");
       			if(t!=null)alert = new AlertDialog.Builder(getActivity()).setTitle("title").create();
    			else alert = new AlertDialog.Builder(getActivity()).create();
    			getNavigationController();
    			String columnType=(String)dict.get("columnType");
    			// Only a columnType of exactly "list" gets the list picker. A missing or other
    			// value falls back to the custom picker.
    			if(columnType!=null && columnType.equals("list")){
    				XListPicker formEdit = new XListPicker(getActivity(),dict,alert,m);
    				alert.setView(formEdit);
    				alert.show();
    			}else{
    				XCustomPicker picker = new XCustomPicker(getActivity(),dict,alert,m);	    				
    				alert.setView(picker);
    				alert.show();
    			}
			}
			catch (Exception e)
			{
				MANAGER.log("processItemClick fail "+e.toString());
			}
			
		}
	};
	
	
	Handler refreshHandler=new Handler() {
		
    	@Override
		public void handleMessage(Message msg)
		{
			try
			{
		    	licenced=false;
			}
			catch (Exception e)
			{
			}
		}
    };
	
	
    private Handler plistDismissHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only message code 0 is handled; other codes are ignored.
            switch (msg.what) {
                case 0:
                	Hashtable obj=(Hashtable)msg.obj;
    				try {
    					processXmlData((Hashtable)obj.get("plist"),(Hashtable)obj.get("dataProvider"));
                	} catch (Exception e) {
                	MANAGER.log("Handle Error :"+e.toString());
                	}
    				((AlertDialog)obj.get("alert")).dismiss();
                break;
               
                default:
                    break;
            }
        }
    };
    
    private Handler cvsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                	Hashtable obj=(Hashtable)msg.obj;
    				try {
    					processXmlData((Hashtable)obj.get("plist"),(Hashtable)obj.get("dataProvider"));
                	} catch (Exception e) {
                	MANAGER.log("Handle Error :"+e.toString());
                	}
    				((AlertDialog)obj.get("alert")).dismiss();
                break;
               
                default:
                    break;
            }
        }
    };
    
    private Handler actionHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Code 0 runs the action described by the message's Hashtable; errors are printed and
            // not passed on.
            switch (msg.what) {
                case 0:
					try
					{
						Hashtable obj=(Hashtable)msg.obj;
		            	doAction(act,obj);
					}
					catch (Exception e)
					{
						System.out.println("Handle Error :"+e.toString());
					}
                break;
               
                default:
                    break;
            }
        }
    };
    
    private Handler eventHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The "target" entry must implement XEventReceiver, because the cast failure is only
            // printed.
            switch (msg.what) {
                case 0:
					try
					{
						Hashtable obj=(Hashtable)msg.obj;
						((XEventReceiver)obj.get("target")).sendEvent((Hashtable)obj.get("data"));
					}
					catch (Exception e)
					{
						System.out.println("Handle Error :"+e.toString());
					}
                break;
               
                default:
                    break;
            }
        }
    };
    
    Handler clearUrlHandler=new Handler() {
    	
    	@Override
		public void handleMessage(Message msg) {
    		try
			{
				pendingUrl=null;
			}
			catch (Exception e)
			{
				
			}
		}
	};
    
	/**
	 * This form has no navigation controller and no properties, so currentIndex stays -1 and
	 * dataLoaded stays false.
	 */
	protected PROTO(final XAbsLayout view,final Context act,final String plistUrl, final Hashtable bundle, final Hashtable plistData) throws Exception
	{
		this.view=view;
		animations = new Vector<>();
		this.navigationStack = new Vector<>();
        this.initForm(act,plistUrl,bundle,plistData,null);
	}
	
	/**
	 * This mirrors the Context-first constructor but sets the layout view before initForm runs, so
	 * initForm can use it.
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
}
