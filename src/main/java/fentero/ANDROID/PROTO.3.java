package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.Enumeration;
import java.util.Hashtable;

public class PROTO extends XController implements XEventReceiver{

	protected static String licencedBanner="*****************\nLicencedProduct\n*****************";
	protected boolean licenced=false;
	protected boolean dataLoaded=false;
	protected String  pendingUrl;
	protected int currentIndex=-1;
	
	
	Handler uiHandler;
	
	Handler componentsHandler;
	Handler headActionHandler;
	Handler clearUrlHandler;
	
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
		// A tint colour replaces any background image with a vertical gradient. If the gradient
		// cannot be built, the default toolbar background is used.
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
		
		Object items[]=(Object[])MANAGER.getProp(prop,"items");
		
		if(items!=null){
			for(int i=0;i<items.length;i++){
				 Hashtable actionProp=null;
				try{
					
					 actionProp=(Hashtable)items[i];
					// The width and height arguments -2 and -1 follow Android's WRAP_CONTENT and
					// MATCH_PARENT values. A bad item is logged and skipped, so one broken entry
					// does not stop the rest of the toolbar.
					tb.addView(new XBarButtonItem(cx,this,actionProp),(Hashtable)items[i],-2,-1,0,0,6,6);
						
					}catch(Exception e){
						MANAGER.log("createToolBar "+e.toString());
					}
			}
			return tb;
		}
			return tb;
	}
	
	protected final void initForm(Context aAct,String actionUrl,Hashtable aActionArgs,Hashtable actionPlist,XNavigationController navigationController)throws Exception{
		
		MANAGER.log("init01 ");
		String log="START";
		try{
			
			// A form whose URL ends in .xml may ship a compiled layout named "assets_" plus the
			// lowercased path with "/" replaced by "_". For example "forms/a.xml" gives
			// "assets_forms_a.xml". If inflation fails, view stays null.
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
			
			formState=new Hashtable();
			Hashtable headerActions=new Hashtable();
			
			
			
			act=aAct;
			
			fieldValues=new Hashtable();
			
			this.navigationController=navigationController;
			
			plist=actionPlist;
			if(actionUrl!=null){
				
				plistUrl=actionUrl;
				// Entity URLs keep their original form in entityUrl while plistUrl points at the
				// android variant. For example "a/entity/b.xml" becomes "a/android/b.xml".
				if(plistUrl.indexOf("/entity/")>=0){
					entityUrl=plistUrl;
					plistUrl=MANAGER.replaceStr(entityUrl,"/entity/","/"+"android"+"/");
				}
			}
			if(aActionArgs!=null){
				formArgs=aActionArgs;
			}
			
			log="01";
			
			if(formArgs!=null){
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
				// An .html URL is kept in htmlUrl and its layout plist is read from the same path
				// with ".xml". For example "x/page.html" gives "x/page.xml". The test is it>0, so
				// a URL that starts with ".html" is left unchanged.
				int it=plistUrl.indexOf(".html");
				if(it>0){
					htmlUrl=plistUrl;
					plistUrl=plistUrl.substring(0,it)+".xml";
				}
				
				if(plist==null)
					plist=MANAGER.loadPlist(plistUrl,true);
			}
			log="03";
			// Header buttons are built before initWithPlist and need plist and act, which are set
			// above.
			initHeaderButtons();
			log="04";
			initWithPlist();
		}catch(Exception e){
			// The log marker records the last step reached, so a failure reports which stage of
			// initialisation broke.
			throw new Exception("--XFORM:"+log+":"+e.toString());
		}
		
	}
	private void applyComponents(Hashtable d)throws Exception{
		Hashtable components=(Hashtable)plist.get("components");
		applyLayoutData(objects,components,templates,d,-1);
		
	}
	public void afterLoadNewData(Object o,Hashtable prop)throws Exception{
	}
	public void afterLoadData(Object o,Hashtable prop)throws Exception{
		
	}
	public void afterReloadData(Object o,Hashtable prop)throws Exception{
		
	}
	private void handleResponse(Hashtable ret,Hashtable loadDataAction)throws Exception{
		try{
			if(ret==null)
				return;
		if(data==null){
			data=new Hashtable();
		}
		String dataName=(String)loadDataAction.get("saveResponseAs");
		if(dataName==null)dataName="responseData";
		
		// The response is stored in data under saveResponseAs, or "responseData" by default,
		// before variables are applied, so the action below can refer to it through data.
		data.put(dataName,ret);
		Object waitAction=loadDataAction.get("waitAction");
		if(waitAction==null){
			waitAction=MANAGER.gStyle.get("waitAction");
		}
		// A wait action from the action or from the global style means a waiting screen was
		// pushed, so one controller is popped without animation before the response is handled.
		if(waitAction!=null){
			
			XNavigationController nav=this.getNavigationController();
			nav.popViewController(false);
		}
		
		String _state_=(String)ret.get("_state_");
		
		MANAGER.log("RESPONSE:"+_state_+":"+loadDataAction.get("xmlUrl")+":"+loadDataAction.get("xmlData"));
		
		// A response without _state_ is handled as "onDidLoad". The state string is trimmed before
		// it is used as a key into loadDataAction.
		if(_state_==null)_state_="onDidLoad";
		
		if(_state_!=null){
			Hashtable firAction=(Hashtable)loadDataAction.get(_state_.trim());
			
			
			if(firAction==null){
				firAction=MANAGER.getGlobalStyle("01 ");
			}
			
			Enumeration ea=loadDataAction.keys();
			
			while(ea.hasMoreElements()){
				Object key=ea.nextElement();
			}
			
			if(firAction!=null){
				
				Hashtable action=(Hashtable)firAction.get("action");
				if(action==null){
					action=firAction;
				}
				if(action!=null){
					// The action is copied so that applying variables does not change the plist
					// entry, which stays reusable for later responses.
					action=new Hashtable(action);
					
					String saveAs=(String)action.get("saveAs");
					if (saveAs!=null){
						MANAGER.saveGlobal(saveAs,ret);
					}
					// Variables are applied from data first, then from the response, so
					// placeholders still left after data are filled from the response fields.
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
	protected void initWithPlist()throws Exception{
	
		
	}
	
	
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
						
						// Header buttons default to the colour string "1,1,1,1" when none is
						// given. This default is written into the plist entry itself.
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
	
	public void setTitle(String newTitle){
		if(newTitle!=null){
			String resolvedTitle=(String)resolveText(data,newTitle);
			XNavigationController navigationConroller=getNavigationController();
			if(navigationConroller!=null)
				navigationConroller.setTitle(resolvedTitle);
			title=resolvedTitle;
		}
	}
	
	protected final void reloadWithData(Hashtable newData)throws Exception{
		
		Hashtable template=(Hashtable)dataProvider.get("template");
		if(template!=null){
			// A dataProvider template reshapes the new data by variable substitution. Without a
			// template the new data is used as it is.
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
				
				// Child forms and lists are refreshed after this form's components get the new
				// data. Objects that are neither are skipped.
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
	
	protected final void loadData()throws Exception{
		
		// Inline xmlData takes precedence over dataProvider. With a dataProvider the load is
		// asynchronous, so this returns early and components are applied later by the load action.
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
	public XAdapter getAdapter(Hashtable prop,boolean isDataAdapter){
		Object clz=prop.get("class");
		if(clz==null)
			clz=prop.get("adapterName");
			
		if(clz instanceof String){
			try{
			String clzString=(String)clz;	
			// A name containing "@" is resolved as a reference against data instead of as a class
			// name. Whatever object it yields is used only if it is an XAdapter.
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
						
							// The adapter goes into objects under a random "forRelease" key so it
							// is held and reachable by whatever walks objects. The key cannot be
							// looked up by name, so saveAdapterAs is the only way to fetch it
							// again.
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
				MANAGER.log("loadAdpater exception:"+e.toString());
			}
		}
		
		// Both a newly created adapter and an existing one found through "@" get applyCommand with
		// this prop. Anything else, including a class that failed to load or is not an XAdapter,
		// returns null.
		if((clz instanceof XAdapter)){
		
			((XAdapter)clz).applyCommand(prop,this);	
			return (XAdapter)clz;
			
		}
		
		return null;
		
	}
	public XAdapter getAdapter(Hashtable prop){
		return getAdapter(prop,false);
		
	}
	/**
	 * The closeAction is run on the previous controller before navigating back. Errors are logged
	 * and never thrown to the caller.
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
		String command=(String)event.get("command");
		Hashtable afterEvent=(Hashtable)event.get("afterEvent");
		XNavigationController nav=this.getNavigationController();
		try{
			if(command!=null){
			
			command=command.toLowerCase();
			if(command.equals("goback")){
				Hashtable action=(Hashtable)event.get("closeAction");
				
				// A closeAction is run on the previous controller before going back. Without a
				// previous controller it is stored in MANAGER.closeAction and run on the current
				// controller of the last activity.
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
						del.rootNavigator.currentController.doAction(((DELEGATE)MANAGER.getLastActivity()),action);
					}
				}
				
				if(nav!=null){
					nav.goBack();
				}
			}
			else if(command.equals("dismissmodal")){
				if(nav!=null){
					nav.dismissModal(event);
					
				}
			}else if(command.equals("update")){
				Hashtable parameter=(Hashtable)event.get("parameter");
				if(parameter!=null){
					applyUpdate(parameter);
				}
				
			}else if(command.equals("setbackbuttonaction")){
				backAction=(Hashtable)event.get("action");
			}else if(command.equals("setobjectvalues")||command.equals("setvalues")){
					Hashtable values=(Hashtable)event.get("values");
					if(values!=null){
						setObjectValues(values);
					}
			}else if(command.equals("loaddata")){
				
				
				
			}else if(command.equals("setnewdata")){
				MANAGER.log("SetNewData0 "+event);
				
				dataProvider=(Hashtable)event.get("dataProvider");
				if(dataProvider!=null){
					dataProvider=(Hashtable)applyAllVariables(dataProvider,data);
					processLoadAction(dataProvider,"reloadData");
					
				}else{
					Object newData=event.get("newData");	
					MANAGER.log("SetNewData "+newData);
					if(newData!=null){
							afterReloadData(newData,null);
					}
				}
			}else if(command.equals("stopaction")){
				String actionName=(String)event.get("name");
				if(runningActions!=null&&actionName!=null){
					Hashtable action=(Hashtable)runningActions.get(actionName);
					if(action!=null){
						// Stopping a repeating action sets its remaining repeat count to 1, so it
						// ends after its current run instead of being cancelled at once. An action
						// with no repeat (-1) is left alone.
						int times=MANAGER.getInt(action,"repeat",-1);	
						
							if(times>=0)
								action.put("repeat","1");
					}
				}
				
			}else if(command.equals("appendrecord")){
				String target=(String)event.get("target");
				Hashtable newRecord=(Hashtable)event.get("parameter");
				Object o=getTargetObject(target,null);
				if(MANAGER.isKindOfClass(o,"XLIST")){
					((XLIST)o).addNewRecord(newRecord);
				}
			}else if(command.equals("settitle")){
				
				 Object newTitle=(String)event.get("title");
				
				if(newTitle!=null){
					newTitle=resolveText(data,(String)newTitle);
					XNavigationController navigationConroller=getNavigationController();
					if(navigationConroller!=null)
						navigationConroller.setTitle((String)newTitle);
					title=(String)newTitle;
						
				}
				
			}else if(command.equals("setprompt")){
				 String newPrompt=(String)event.get("prompt");
				
				if(newPrompt!=null){
					newPrompt=(String)resolveText(data,newPrompt);
					XNavigationController navigationConroller=getNavigationController();
					if(navigationConroller!=null)
						navigationConroller.setPrompt((String)newPrompt);
					prompt=(String)newPrompt;
						
				}
				
			}
			else if(command.equals("createcomponents")){
				Hashtable components=(Hashtable)event.get("components");
				
				if(components!=null){
				
					String disableEvent=(String)event.get("disableTouchEvent");
					if(disableEvent!=null&&disableEvent.equals("YES")){
						disableTouchEvent();
						// builds the components off the UI thread and registers them on it
						new Thread(new Runnable() {
							

							// Runs off the UI thread, so only the component build happens here;
							// initComponents and the objects registration are posted to the main
							// looper because view setup must run there.
							public void run() {
								
								try {
									Hashtable components=(Hashtable)event.get("components");
									String containerName=(String)event.get("containerName");
									
									XLayout container=(XLayout)PROTO.this.view;
									if(containerName!=null)
										container=(XLayout)objects.get(containerName);
									Hashtable dtemp=(Hashtable)createComponents(act,container,components,templates,data,objects);	
									
									// The handler is created lazily and bound to the main looper,
									// so it posts to the UI thread whichever thread creates it.
									if(componentsHandler==null)
										componentsHandler=new Handler(Looper.getMainLooper());
									final Hashtable fdTemp=dtemp;
									componentsHandler.post(new Runnable() {
										
										public void run() {
											try{
												initComponents(fdTemp);
											}catch(Exception e){
												MANAGER.log("Exception In createComponents 02 "+e.toString());
											}
											// objects is filled only after initComponents has run
											// (or failed and been logged), so other code never
											// sees a component that has not been initialised. A
											// failure in initComponents still registers the
											// components.
											objects.putAll(fdTemp);
										}
									});
								}catch(Exception e){
									try {
										enableTouchEvent();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									MANAGER.log("Exception In createComponents 01 "+e.toString());
								}
							
								// Touch events are re-enabled after the post is queued, not after
								// it runs, so touches can arrive before the posted initComponents
								// finishes. On failure enableTouchEvent is called twice.
								try {
									enableTouchEvent();
								} catch (Exception e) {
								
									e.printStackTrace();
								}
								
							}
							
						}).start();
					}else{
						String containerName=(String)event.get("containerName");
						
						XLayout container=(XLayout)this.view;
						if(containerName!=null)
							container=(XLayout)objects.get(containerName);
						
						
						Hashtable dtemp=(Hashtable)createComponents(act,container,components,templates,data,objects);	
						initComponents(dtemp);
						objects.putAll(dtemp);
						
					}
					
				}
			}else if(command.equals("transition")){	
				Hashtable components=(Hashtable)event.get("components");
				if(components!=null){
					moveComponents(components);
				}
			}
			else if(command.equals("reloadform")){
					if(navigationController!=null){
						MANAGER.log("event:reloadForm "+plistUrl);
						XFORM form=new XFORM(act,plistUrl,formArgs,null,navigationController);
						navigationController.replaceViewController(form);
						
					}
				
			}else if(command.equals("launchtel")){
				String tel=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("tel");
				MANAGER.log("LaunchTel:"+tel);
			
				this.getActivity().startActivity(new Intent(   
			    		 Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
			}else if(command.equals("launchweb")){
				String url=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("url");
				  Intent i = new Intent(Intent.ACTION_VIEW,   
			                 Uri.parse(url));   
				  this.getActivity().startActivity(i);	
				
			}else if(command.equals("launchsms")){
					String tel=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("tel");
					
					Intent intent = new Intent(Intent.ACTION_SENDTO,   
			                 Uri.parse("smsto:" + tel)); 
					this.getActivity().startActivity(intent);
			}else if(command.equals("launchmail")){
					String tel=(String)((Hashtable)((Hashtable)event.get("extra")).get("parameter")).get("mail");
					
					Intent intent = new Intent(Intent.ACTION_SENDTO,   
			                 Uri.parse("mailto:" + tel)); 
					this.getActivity().startActivity(intent);
					
			}
			else if(command.equals("refresh")){
				  
				loadData();
				
			}else if(command.equals("gobackandrefresh")){
				  
				if(nav!=null){
					nav.goBack(true);
				}
				
				
			}
			else if(command.equals("gohome")){
				MANAGER.closeAllSubActivity();
				MANAGER.getAppDel().rootNavigator.popToRootViewController();
			}else{
				// Unknown commands still run afterEvent but return false, so the caller can handle
				// the command itself.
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
		
	 // Reached only when the event has no command; afterEvent still runs.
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
	 * Returns false at the first failing condition, after running its invalidAction if there is
	 * one. A condition that throws is logged and treated as passed.
	 */
	private  boolean evaluateValidations(Context c,Object validations[])throws Exception{
		
		if(validations!=null){
			
			for(int i=0;i<validations.length;i++){
				Hashtable condition=(Hashtable)validations[i];
				
				if(condition!=null){
					try{
					
						String validFunction=(String)condition.get("validFunction");
						if(validFunction!=null){
						// Focus checks apply only to EditText targets. A failed focus check
						// returns false without running invalidAction.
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
	
}
