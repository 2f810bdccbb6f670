package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Form controller whose work is dispatched through several Handlers; each handler expects msg.obj
 * to be a Hashtable with the keys it reads.
 */
public  class PROTO extends XController implements XEventReceiver
{
	public  DELEGATE myActivity;
	protected  static String licencedBanner="*****************\nLicencedProduct\n*****************";
	protected static String unlicencedBanner="*****************\nUnlicencedProduct\n*****************";
	protected boolean licenced=false;
    private boolean busy = false;

    protected boolean dataLoaded = false;
    protected String pendingUrl = null;
    protected int currentIndex = -1;

	Handler uiHandler	= new Handler(){

            @Override
            public void handleMessage(Message msg) {
					// Keys read: "th", "url", "bundle", "plistData" and "this"; any may be absent
					// and is passed on as null.
					Hashtable data = (Hashtable)msg.obj;
					try {

						initForm(
								(Context)data.get("th"),
                                (String)data.get("url"),
                                (Hashtable)data.get("bundle"),(Hashtable)data.get("plistData"),
                                navigationController);
						// The navigation controller is initialized only after initForm succeeds,
						// with the controller stored under "this".
						if (navigationController!=null) {
                            navigationController.InitNavigationController((XController) data.get("this"));
						}
					}catch (Exception e){
						MANAGER.log("==================================Form init fail "+e.toString());
					}
            }//end method
        };//end handler

	Handler componentsHandler	= new Handler(){

            @Override
            public void handleMessage(Message msg){
                    Hashtable data;
                    Hashtable components;
					try {
                        data=(Hashtable)msg.obj;
						Hashtable componentsArray = (Hashtable)data.get("components");
						String containerName = (String)data.get("containerName");
						// Components go into the root view unless "containerName" names an entry
						// in objects, which must then be an XLayout or the cast throws.
						XLayout container = view;

						if (containerName != null) {
                            container = (XLayout)objects.get(containerName);
						}//end if

						// Only a non-null result is registered and merged into objects, so names
						// already in objects are overwritten by new components with the same key.
						components = createComponents(act,container,componentsArray,null,formData,objects);
						if (components != null) {
							registerComponents(components);
                            objects.putAll(components);
						}//end if
					}catch (Exception e){
						MANAGER.log("createComponentsHandler "+e.toString());
						// Returning here skips the class-load check, which needs both components
						// and data to be assigned.
						return;
					}

                try {
                    // The class-load check runs on a separate thread, not on the handler's thread.
                    XController.checkClassLoad runable=new XController.checkClassLoad(components,data);
                    new Thread(runable).start();
                }catch (Exception z){

                }
            }
        };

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
					// Only a columnType of exactly "list" selects the list picker; null or any
					// other value falls back to the custom picker.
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

    private Handler plistDismissHandler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                // Messages with a non-zero what are ignored.
                if(msg.what==0){
                    Hashtable data=(Hashtable) msg.obj;
                    try{
                        processXmlData((Hashtable) data.get("plist"),(Hashtable)data.get("dataProvider"));
                    }catch (Exception e){
                        MANAGER.log("Handle Error :"+e.toString());
                    }
                    // The dialog is dismissed even when processXmlData throws, but a missing
                    // "alert" entry makes this throw outside the try.
                    AlertDialog alert=(AlertDialog)data.get("alert");
                    alert.dismiss();
                }
            }
        };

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

    private Handler eventHandler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(msg.what==0){
                    try {
                        Hashtable data = (Hashtable) msg.obj;
                        XEventReceiver target=(XEventReceiver)data.get("target");
                        // The event is delivered to the receiver stored under "target", on this
                        // handler's thread rather than the sender's.
                        target.sendEvent((Hashtable)data.get("data"));
                    }catch (Exception e)
                    {
                        System.out.println("Handle Error :"+e.toString());
                    }
                }
            }
        };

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
     * Only stores the context; unlike the other constructors it creates no view, animations or
     * pending-view vectors and starts no form initialization.
     */
    protected PROTO(Context act) throws Exception{
        this.act=act;
    }

	protected PROTO(Context th, String staticXml, Hashtable bundle) throws Exception
	{
        animations=new Vector<>();
        pendingViews=new Vector<>();
        pendingViews=new Vector<>();
        cache = new Hashtable();
		// Only non-null arguments are put, because Hashtable rejects null values; a missing key
		// later reads back as null in the UI handler.
		final Hashtable data = new Hashtable();
        if (th != null) data.put("th", th);
		if (staticXml != null) data.put("url",staticXml);
		if (bundle != null) data.put("bundle", bundle);
        data.put("this",this);
		// The root view is created synchronously so it exists before the delayed initForm runs on
		// the handler.
		view=new XAbsLayout(th);
			
			// Form initialization is posted to the UI handler after a short delay.
			new Thread() 
                {

					public void run() 
					{
						try 
						{
							// initForm is deferred 100 ms and handed to uiHandler, so this
							// constructor returns before the form is built and callers must not
							// rely on form state right after construction.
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

    protected PROTO(Context th, String staticXml, Hashtable bundle, Hashtable controllerData) throws Exception{

        animations=new Vector<>();
        pendingViews=new Vector<>();
        // This overload builds the form synchronously on the calling thread, with no navigation
        // controller.
        initForm(th, staticXml,bundle,controllerData,null);

    }

    protected PROTO(Context th, String staticXml, Hashtable bundle, Hashtable controllerData,XNavigationController navigationController)throws Exception{

        animations=new Vector<>();

        // Synchronous like the four-argument overload, but pendingViews is not allocated here.
        initForm(th,staticXml,bundle,controllerData,navigationController);

    }

}
