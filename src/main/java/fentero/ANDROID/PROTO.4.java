package fentero.ANDROID;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import java.util.Hashtable;

public class PROTO extends XController implements XEventReceiver
{	protected static String licencedBanner="*****************\n"	
									+"LicencedProduct\n"
									+"*****************";
							
	protected static String unlicencedBanner="*****************\n"
									+"UnlicencedProduct\n"
									+"*****************";
	
	protected boolean licenced=false;
	private boolean headActionRunning=false;
	protected boolean dataLoaded=false;
	protected String currentName=null;
	protected int currentIndex=-1;
	
	Handler uiHandler;
	Handler headActionHandler;
	Handler pickerHandler;
	Handler refreshHandler;
	Handler eventHandler;
		
	/**
	 * Posts an empty message to refreshHandler about one second later from a worker thread; if the
	 * sleep is interrupted, no refresh is sent.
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
	 * Builds a single-choice list from either a literal "values" array or a "dataList" of record
	 * tables; "values" takes priority when both are present. Returns null on any exception, or
	 * when neither source is given.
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
			Object tdata=(Object) dict.get("dataList");
			int x=0;
			
			AlertDialog alertDialog=null;
			XController.DialogClickListener listener=
				new XController.DialogClickListener(getActivity(), dict);

			// A missing showButton counts as "NO", so the listener handles a choice as soon as an
			// item is tapped.
			if (showButton==null || showButton.equals("NO"))
				listener.selectOne=true;
		
			AlertDialog.Builder dialogBuilder;

			if (alertRecords!=null)
			{
				final String[] items=new String[alertRecords.length];

				for (x=0; x<alertRecords.length; x++)
					items[x]=(String) alertRecords[x];
				
				listener.listItem=alertRecords;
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
			
				// A String dataList names a list to look up in records; after lookup tdata is
				// replaced by the array, so the OK handler below can cast it to Object[].
				if (MANAGER.isKindOfClass(tdata,"String"))
				{
					records_=(Object[]) getDataList((String)tdata, records);
					items=new String[records_.length];
					for (x=0; x<records_.length; x++)
						items[x]=(String)((Hashtable)records_[x]).get(titleName);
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
				// OK and Cancel buttons are added only when showButton is exactly "YES".
				if (showButton!=null && showButton.equals("YES"))
				{
					final Object[] fo=alertRecords;
					final Object[] fo1=(Object[]) tdata;
					final PROTO proto=this;
					alertDialog.setButton(
						DialogInterface.BUTTON_POSITIVE,"확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								// Holds the same array the list was built from; used only for the
								// log line.
								Object[] shown=fo!=null ? fo : fo1;
								MANAGER.log("process ok:"+listener.selected+
										":"+(listener.selected>=0 && shown!=null
												? String.valueOf(shown[listener.selected]) : null));
								// selected is -1 when nothing is chosen, so objectKey is applied
								// only after a real selection.
								if (listener.selected>=0 && objectKey!=null)
								{
									if (fo!=null)
										proto.applyObjectKey(objectKey, 
												fo[listener.selected], path);
									else
										proto.applyObjectKey(objectKey, 
												fo1[listener.selected], path);
								}
								// The dialog is cancelled before closeAction runs, and an
								// exception from that action is logged instead of being thrown to
								// the caller.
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
	 * The picker is built later by pickerHandler after a 50 ms delay on a worker thread, so this
	 * method always returns null.
	 */
	private AlertDialog createPickerView(Hashtable dict, Hashtable records)
	throws Exception
	{			
		AlertDialog alert=null;
		
		try {
			final Hashtable pickerParams=new Hashtable();
			pickerParams.put("dict", dict);
			// The "record" key is added only when records is non-null, because Hashtable.put
			// rejects null values.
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
	 * Runs the "extra" command, then each entry of "extraactions", then closeAction. A top-level
	 * closeAction takes priority over the one inside extra.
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
				extra.get("dataProvider");
				String target=(String)extra.get("target");
				
				if (target!=null)
				{
					Object tObject=(Object) getTargetObject(target, null);
					if (tObject!=null)
					{
						if (MANAGER.isKindOfClass(tObject, "XLIST"))
						{
							XLIST xlist=(XLIST) tObject;
							// The target XLIST is given requestDict, not the dataProvider value
							// read on the line above.
							xlist.applyComponents(requestDict);
						}
					}
				}
			}
			else if (command.equals("appendSelected"))
			{
				String fieldName1=(String) extra.get("fieldName");
				String target=(String)extra.get("target");
				Hashtable parameter=(Hashtable) extra.get("parameter");

				if (target!=null)
				{
					Object tObject=(Object) getTargetObject(target, null);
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
					Object tObject=(Object) getTargetObject(target, null);
					if (MANAGER.isKindOfClass(tObject, "XLIST"))
						((XLIST)tObject).addNewRecord(parameter);
				}
			}
			else if (command.equals("custom"))
			{
				Object[] updates=(Object[])extra.get("update");
				DELEGATE delegate=getDelegate();
				
				// updates is not checked for null, so a "custom" command with no "update" array
				// throws here.
				for (int i=0; i<updates.length; i++)
				{
					// Each update is copied so that the "method", "command" and "parameter"
					// entries put below are not written into the caller's table.
					Hashtable update=new Hashtable((Hashtable)updates[i]);
					String function=(String) update.get("function");
					String _target=(String) update.get("target");
					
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
							Object tObject=(Object) getTargetObject(_target, null);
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
						if (_target!=null)
						{
							Object tObject=(Object) getTargetObject(_target, null);
							
							update.put("method","evaluate");
							update.put("command", function);
							update.put("parameter", (Hashtable) extra.get("parameter"));
							delegate.applyObjectData(update, tObject);
						}
					}
				}
			}
			
			Object[] extraActions=(Object[]) extra.get("extraactions");
			if (extraActions!=null)
			{
				for (int i=0; i<extraActions.length; i++)
				{
					// Each extra action is wrapped in its own try, so one failure is logged and
					// the remaining actions still run.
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

	protected final void processActivityResult(Hashtable data) throws Exception
	{
		data.get("resultCode");
		
        // The handler is read from responseDict; data is only read here and does not change which
        // action runs.
        Hashtable onActivityResult=(Hashtable) responseDict.get("onActivityResult");
        if (onActivityResult!=null)
        {
        	Hashtable code=(Hashtable) onActivityResult.get("code");
        	doAction(act, code);
        }
	}
	
	protected final void processXmlData(Hashtable data, Hashtable config)
											throws Exception
	{	
		// Cleared before any branch, so an earlier head action that never got dispatched does not
		// keep the flag set for this response.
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
	 						// A head action given as a String is a key into MANAGER.gStyle; an
	 						// unknown key schedules nothing and raises no error.
	 						new Thread()
	 						{
	 							private Hashtable action;
	 							
	 							// Returns the thread itself so the action table can be bound and
	 							// the thread started in one expression, since an anonymous class
	 							// has no constructor to take it.
	 							public Thread initThread(Hashtable action)
	 							{
	 								this.action=action;
	 								
	 								return this;
	 							}
	 							
	 							public void run()
	 							{
	 								try
	 								{
	 									// Waits one second on a worker thread, then hands the
	 									// action to headActionHandler, so the action runs through
	 									// that handler rather than on this thread.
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
			// A null requestAction means no load request is pending, so only the on-did-load
			// action runs and the method returns without the reset below.
			if (requestAction==null)
			{
				processOnDidLoadAction(config, data);
				return;
			}
			else if (requestAction.equals("loadData"))
			{
			        	try {
					afterLoadData(data, config);
					doViewWillAppear(true);
				} catch (Exception e) {
					MANAGER.log("loadData "+e.toString());
				}
				// After a first load, the on-did-load action runs only while dataLoaded is still
				// false, so a later loadData does not repeat it.
				if (dataLoaded==false)
	                processOnDidLoadAction(config, data);
			}
			else if (requestAction.equals("reloadData"))
			{
				afterReloadData(data, config);
				// Puts an empty onDidLoad table in the config when it has none, so a reload always
				// passes a non-null entry to processOnDidLoadAction.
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
				processOnDidLoadAction(config, data);
			}

			// Cleared only after a branch finishes without throwing; if a branch throws,
			// requestAction stays set for the next call.
			requestAction=null;
		}
		catch (Exception e)
		{
			MANAGER.log("processXmlData error :"+requestAction+":"+data+":"+config+
					":"+e.toString());
		}
	}

	@SuppressWarnings("deprecation")
	private XEditText createEditText(XEditText editText, Context context, 
			Hashtable dict, Hashtable data) throws Exception
	{
		return createEditText(editText, context, dict, data, false);
	}

	private XEditText createEditText(XEditText editText, Context context, 
			Hashtable dict, Hashtable data, boolean isMultiLine) throws Exception
	{	
		XEditText view;
		
		// API level 12 and below gets a plain XEditText and later levels get XEditTextEx; a
		// passed-in editText is reused and re-initialised on both paths.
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
    		view.setWidth((int)pos[2]);
    		view.setHeight((int)pos[3]);
    	}
    	int textcolor=MANAGER.getColor(dict, "textcolor");
    	// MANAGER.getColor gives -1 when no colour is set, and then black is used. An explicit
    	// colour whose int value is -1 is treated the same way.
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
		
		// With ignoreHorizontalAlign set, gravity holds only the vertical bits. An unknown align
		// value leaves the horizontal part at 0.
		int gravity=0;
			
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
		
		// A default background is used when none is given, so the null check that follows always
		// passes.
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
		// Zero or a negative maxlength, including the -1 default, installs no length filter.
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
			
		// When mode is set, the input type is applied only for "password": the visible-password
		// variation is OR'd with keyType and masked by the transformation. For any other mode the
		// keyboardtype is ignored.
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
					keyType=InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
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
					view.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
		}
			
		if (returnType!=null)
		{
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
		
		// A literal text value is passed through resolveValue only when a data record is supplied.
		if (textStr!=null)
		{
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
		if (font!=null)
			view.setTypeface(Typeface.create(Typeface.createFromFile(font), bold));
		else if (assetFont!=null)
			view.setTypeface(Typeface.create(MANAGER.getFontAsset(assetFont), bold));

		view.setTextSize(fontsize);

		// Password fields are not made single-line here, so their single-line setting is never
		// changed.
		if (isMultiLine==false)
		{
			if (inputMode==null || !inputMode.equals("password"))
				view.setSingleLine();
		}
		
		view.setPadding(5, 3, 5, 3);
		
		if (startFirstResponder!=null)
		{
			if (startFirstResponder.equals("YES"))
				view.becomeFirstResponder();
		}
		
		// The fileName contents are set last and replace any text or placeholder-resolved value
		// set above.
		if (fileName!=null)
		{
			view.setText(MANAGER.readFile(fileName));
		}
			
		return view;
	}

	protected final void processLoadAction(Hashtable data, String loadAction)
											throws Exception
	{
		// requestAction is set before handleXmlData runs, so processXmlData can choose its branch
		// by it.
		requestAction=loadAction;
		if (data!=null)
		{
			// When data is null, requestDict keeps its previous value and that value is handled
			// again.
			requestDict=(Hashtable)applyAllVariables(data, initData);
			requestDict.put("loadAction", loadAction);
		}
		handleXmlData(requestDict);
	}
}
