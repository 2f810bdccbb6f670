package fentero.ANDROID;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * Base controller that runs plist-described actions. It dispatches on the action's "type" and
 * falls back through up to three parent controllers to find a navigation controller.
 */
public class PROTO extends XController implements XEventReceiver {
	protected static String licencedBanner = "*****************\n"+
			"LicencedProduct"+"\n"+
			"*****************";
	protected static String unlicencedBanner = "*****************\n"+
			"UnlicencedProduct"+"\n"+
			"*****************";

	protected boolean licenced=false;
	private boolean headActionRunning=false;
	protected boolean processing=false;
	// action type that stops processing when it is met
	protected String blockedType=null;
	protected int currentIndex=-1;
	Handler timerHandler;
	Handler loopHandler;
	Handler batchHandler;
	Handler eventHandler;
	Handler pickerHandler;
	Handler uiHandler;

	/**
	 * Starts a frame animation from a posted Runnable. The "start" event posts it to the view
	 * rather than calling start() directly.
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
		PROTO scon=this;
		// The loop only repeats through the executeAtTop "continue", which reruns the same action
		// on the top controller. Every other path breaks or returns after one pass.
		while(true) {
			// The source record is stored inside the action itself so later variable substitution
			// can reach it.
			if( m != null ) tmpAction.put("sourceRecord",m);

			String url;
			if( (url = (String) tmpAction.get("onwebview")) != null ) {
				// run script on the web view
				Object targetCon=scon.getTargetObject(url,null);
				MANAGER.log("onWebView:" + targetCon);
				if( targetCon != null && MANAGER.isKindOfClass(targetCon,"XWebView")) {
					String d=MANAGER.plistToXml(tmpAction);
					((XWebView)targetCon).executeLanriniaScript(d);
				}
				// Web view actions are fully handed to the script engine. Nothing below runs for
				// them, even when no web view matches.
				return true;
			}
			if ( tmpAction.get("delay") != null ) {
				// The delay is in seconds and may be fractional. It is resolved through the record
				// first, so "1.5" schedules the action 1500 ms later.
				float delay=Float.parseFloat((String)scon.getRecordValue(m,(String)tmpAction.get("delay")));
				// The copy has "delay" removed so the rescheduled action runs instead of delaying
				// itself again. The original dictionary is left untouched.
				Hashtable newPlist=(Hashtable)tmpAction.clone();
				newPlist.remove("delay");
				scon.doAction(act,newPlist,(long)(delay*1000));
				return true;
			}
			if(tmpAction==null) {
				Toast.makeText(act,  "Action is not defined.",Toast.LENGTH_SHORT).show();
				break;
			}
			String command=(String)tmpAction.get("command");
			String rcv=(String)tmpAction.get("resignFirstResponder");

			// Focus is dropped unless the action says "NO", and never for a transition command.
			if(rcv==null || !rcv.equals("NO") ) {
				if(command==null || !command.equals("transition")) {
					scon.resignFirstResponder();
				}
			}
			String executeAtTop=(String)tmpAction.get("executeAtTop");
			if(executeAtTop!=null) {
				// Rerouting only happens when this controller has no navigation controller of its
				// own. The key is removed first so the second pass does not reroute again.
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
			String s=(String)tmpAction.get("delegate");
			if(s!=null) {
				// customized action
				Object delegate=scon.getTargetObject(s,null);
				// The key is removed before handing off so the delegate's own processAction does
				// not forward the action again.
				tmpAction.remove("delegate");
				if(MANAGER.isKindOfClass(delegate,"PROTO")) {
					((PROTO)delegate).processAction(act,tmpAction,m);
				}
				return true;
			}
			s=(String)tmpAction.get("saveAs");
			// saveAs stores the raw source record, while saveParameterAs stores the evaluated
			// extra parameter.
			if(s!=null && m!=null) {
				MANAGER.saveValue(s, m);
			}
			s=(String)tmpAction.get("saveParameterAs");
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
				// already there, and a URL is pending.
				if(extra.get("recorddata")==null) {
					if(fw!=null && fw.equals("YES")) {
						if(scon.pendingUrl!=null) {
							extra.put("recorddata",m);
						}
					}
				}
			}
			// From here on, the variable-substituted copy is read, not the original action.
			Hashtable plist=(Hashtable)scon.applyAllVariables(tmpAction,m);
			// Debug mode 10000 reports each action to the debug server unless the action carries
			// its own "debug" key.
			if(MANAGER.debug==10000) {
				if(plist.get("debug")==null) {
					MANAGER.postActionInfo(MANAGER.debugServer, plist, scon);
				}
			}
			String nextPassParameter=(String)plist.get("passParameter");
			// passParameter copies this controller's incoming "parameter" into the outgoing
			// action's extra, creating extra when absent.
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
					parameter.put("parameter",(Hashtable)scon.prepareParameter((Hashtable)_parameter));
				}
				plist.put("extra",parameter);
			}

			Object validTest[]=(Object[]) plist.get("validTest");
			if(validTest!=null){
				try {
					// A failed validation ends the action quietly with true. An exception while
					// validating is only logged, and the action then proceeds as if it had passed.
					if(!scon.runValidTests(act,validTest)) {
						break;
					}
				}catch(Exception e) {
					MANAGER.log("DoAction validTest error:"+e.toString());
				}
			}

			Hashtable values=(Hashtable) plist.get("setValues");
			if(values!=null){
				scon.setObjectValues(values);
			}
			String type;
			String className=null;
			if( (type = (String) plist.get("type")) != null && type.toLowerCase().indexOf("activity") >= 0 ) {
				// the class option only applies to activity types
				className=(String) plist.get("class");
			}
			String step="01";
			try {
				// A "processsequence" type runs its sequence in its own branch, so it is skipped
				// here to avoid running it twice.
				if((type==null || !type.toLowerCase().equals("processsequence"))
				&& plist.get("sequence")!=null) {
					Object[] subSequence=(Object[])plist.get("sequence");
					if(subSequence!=null) {
						scon.processSequence(subSequence,m);
					}
				}
				// With no type but an actionName, the action is a named bundle called with its
				// evaluated parameter.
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
				// Reaching the blocked type returns false so enclosing loops and batches stop.
				if(scon.blockedType!=null && scon.blockedType.equals(type)) {
					return false;
				}
				if(type==null) break;
				if(type.equals("break")){
					String conds=scon.expandMacros((String) plist.get("conditions"));
					if(conds==null || conds.indexOf("@")>=0) {
						MANAGER.log("break condition may have error:"+conds);
					}
					String testValue=scon.evaluateCondition(conds,m);
					// The break type returns false (stop) exactly when the condition evaluates to
					// "YES".
					return !testValue.equals("YES");
				}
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
					// With a selector, the record value picks the branch key. A null value or a
					// missing branch falls back to "_default". When no branch dictionary exists at
					// all, the key is called as a named action instead.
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
							// breakOnYes stops the enclosing sequence only after the YES branch
							// has run.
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
					String btcase=(String) plist.get("breakOnCase");

					parameter=null;
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
					}
					values=(Hashtable)scon.applyAllVariables(scon.prepareParameter(parameter==null?new Hashtable():parameter),m);
					values=(Hashtable)scon.evaluateObject(values);
					// The case comes from getCaseValue, then from the "caseValue" parameter. The
					// matching branch falls back to "default".
					String caseName=scon.getCaseValue(values);

					if(caseName==null)	caseName=(String) values.get("caseValue");
					if(caseName!=null){
						Hashtable nextAction=(Hashtable)plist.get(caseName);
						if(nextAction==null) {
							nextAction=(Hashtable)plist.get("default");
						}
						if(nextAction!=null){
							scon.processAction(act,nextAction,m);
							// breakOnCase returns false only when it names the selected case, and
							// only after that case's action ran.
							if(btcase!=null && btcase.equals(caseName)) return false;
						}
					} else {
						Hashtable nextAction=(Hashtable)plist.get("default");
						if(nextAction!=null) {
							// With no case at all, the default runs through doAction rather than
							// inline.
							scon.doAction(act,nextAction);
						}
					}
				} else if(type.toLowerCase().equals("callaction")){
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
								// The target key is removed before the call.
								plist.remove("target");
								((XController)targetController).callAction(act,callActionName,values);
							}
						}
					} else{
						scon.callAction(act,callActionName,values);
					}
				} else if(type.toLowerCase().equals("processsequence")){
					Object[] subSequence=(Object[])plist.get("sequence");
					if(subSequence!=null) {
						scon.processSequence(subSequence,m);
					}
				} else if(type.equals("manager")) {
					try {
						// headActionRunning gates manager actions. It is set true unless
						// "syncronize" (spelled that way as the key) is "NO", and while it is
						// true, further manager actions are skipped.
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
						// Manager failures are rethrown with a tag, so they escape the outer catch
						// and reach the caller.
						throw new Exception("processAction:manager0:02:"+ex.toString());
					}
				} else if(type.equals("custom")){
					// delegate
					try {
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
						// A class or adapterName routes to an adapter. Otherwise the hosting
						// activity performs the custom action, and its result is applied with any
						// error ignored.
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
					try {
						scon.showActivityIndicator(plist);
					} catch(Exception ez) {
					}
					// Indicator actions return at once and ignore their own failures.
					return true;
				} else if(type.equals("closeActivityIndicator")) {
					try {
						scon.closeActivityIndicator();
					} catch(Exception ez) {
					}
					return true;
				} else if(type.toLowerCase().equals("dismissmodal")) {
					extra=(Hashtable)plist.get("extra");
					// The modal is dismissed from the nearest controller, up to two parents, that
					// has a navigation controller.
					if(scon.navigationController!=null) {
						scon.navigationController.dismissModal(plist);
					} else if(scon.parentController.navigationController!=null) {
						scon.parentController.navigationController.dismissModal(plist);
					} else if(scon.parentController.parentController.navigationController!=null) {
						scon.parentController.parentController.navigationController.dismissModal(plist);
					}
				} else if(type.toLowerCase().equals("loaddbdataas")) {
					DELEGATE appDel=MANAGER.getAppDel();
					String keyName=(String) plist.get("keyName");
					s=(String) plist.get("saveAs");
					String tmpDataHolder=appDel.selectDataHolder(keyName);
					if(tmpDataHolder!=null) {
						// The stored XML text is parsed back into a dictionary before saving under
						// saveAs.
						MANAGER.saveValue(s,
						new XMLPROP(new ByteArrayInputStream(tmpDataHolder.getBytes("utf8"))).getPlist());
					}
				} else if(type.toLowerCase().equals("filedownload")) {
					DELEGATE terminator=(DELEGATE) MANAGER.getTopActivity();
					terminator.startDownload(scon,plist);
				} else if(type.toLowerCase().equals("exit")) {
					MANAGER.exit();
				} else if((className==null || !className.equals("XWEB")) &&
					(type.equals("Activity") ||
					(type.equals("activity") &&
						(MANAGER.useVirtualActivity==false || plist.get("activityName")!=null)))) {
					// The navigation controller is searched on this controller and up to three
					// parents. The result is read below for the back title.
					XNavigationController nav=((scon.navigationController!=null)?
						(scon.navigationController):
							(scon.parentController.navigationController!=null)?
								(scon.parentController.navigationController):
									(scon.parentController.parentController.navigationController!=null)?
										(scon.parentController.parentController.navigationController):
											(scon.parentController.parentController.parentController.navigationController!=null)?
												(scon.parentController.parentController.parentController.navigationController):
											null);
					Intent intent;
					String activityName=(String)plist.get("activityName");
					boolean closeAct=MANAGER.getBool(plist,"closeActivity",false);
					Class nextClass=null;
					// An explicit activityName is loaded by class name; otherwise the shared
					// DELEGATE activity is started.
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
					if(nav.getTitle()!=null) {
						intent.putExtra("backTitle",nav.getTitle());
					}
					if(orientation!=null) {
						intent.putExtra("orientation",orientation);
					}
					extra=(Hashtable)plist.get("extra");
					// closeActivity pops the sub-activity before launch and finishes the current
					// activity after it. The order keeps the new activity started before the old
					// one goes away.
					if(closeAct) {
						MANAGER.popSubActivity();
					}
					try {
						if(extra!=null) {
							intent.putExtra("extra",MANAGER.plistToXml(extra));
						}
						((DELEGATE) scon.getActivity()).startActivityForAction(intent,plist);
						// Transition animations are applied only when both resource ids are set
						// (non-negative).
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
						// A firstActivity pushed at stack index 1 clears the remembered first URL
						// so it can be pushed again.
						if(type.equals("firstActivity") && nav.getIndex()==1) {
							// clear firstActivity
							MANAGER.firstActivityUrl=null;
						}
						step="04";
						String getPlist=(String) plist.get("plist");
						if(getPlist==null) getPlist="";
						// A plist equal to the remembered first-activity URL is not pushed again.
						// A missing plist compares as "".
						if( (MANAGER.firstActivityUrl==null) || (!MANAGER.firstActivityUrl.equals(getPlist)) ) {
							if(type.equals("firstActivity")) {
								MANAGER.firstActivityUrl=getPlist;
							}
							// The licenced flag is checked and then set before the transition, so
							// a second transition request on this controller returns false instead
							// of pushing again.
							if(scon.licenced) {
								MANAGER.log("doAction disabled");
								return false;
							}
							scon.licenced=true;
							scon.startTransition();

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
					// The parameter passed here is whatever an earlier step last assigned, not
					// this action's own extra.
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
					// Sub-activities are closed before the root navigator pops, so the root is
					// what remains.
					MANAGER.closeAllSubActivity();
					MANAGER.getAppDel().rootNavigator.popToRootViewController();
				} else if(type.equals("makehome")){
					Intent intent;
					String activityName=(String)plist.get("activityName");
					if(activityName==null) {
						// Without an activityName, the app delegate's own class is relaunched as
						// home.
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
							// The new home is started before sub-activities close and the current
							// activity finishes, so the task always has a running activity.
							MANAGER.closeAllSubActivity();
							((DELEGATE) scon.getActivity()).finish();
							if(MANAGER.pushLeftIn>=0 && MANAGER.pushLeftOut>=0) ((DELEGATE)scon.getActivity()).overridePendingTransition(MANAGER.pushLeftIn,MANAGER.pushLeftOut);
						} catch(Exception ez) {
							MANAGER.log("Launch activity error:"+ez.toString());
						}
					}
				} else if(type.equals("makeroot")){
					scon.releaseControllers();
					String getPlist=(String) plist.get("plist");
					scon.getDelegate().makeNewRoot(getPlist);
				} else if(type.equals("doMainAction")){
					DELEGATE thisAct=MANAGER.getAppDel();
					thisAct.doMainAction(plist);
				} else if(type.equals("executeSql")){
					Activity thisAct=MANAGER.getAppDel();
					extra=(Hashtable)plist.get("extra");
					Object[] sqls;
					// Inline SQL runs before the SQL file when both are given.
					if((sqls=(Object[])plist.get("sqls"))!=null) {
						MANAGER.dbAdapter.executeSqls(sqls);
					}
					String sqlFile;
					if((sqlFile=(String)plist.get("sqlFile"))!=null) {
						MANAGER.dbAdapter.executeSqlFile(sqlFile);
					}
				} else if(type.equals("saveParameterToDB")){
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
							// Update merges new keys over the stored dictionary. Stored keys that
							// are not overwritten survive.
							tmpPlist.putAll(p);
							if(keyName!=null && p!=null) {
								appDel.updateDataHolder(keyName,MANAGER.plistToXml(tmpPlist));
							}
						}
					}
				} else if(type.equals("initializeParameterToDB")){
					DELEGATE appDel=MANAGER.getAppDel();
					extra=(Hashtable)plist.get("extra");
					if(extra!=null) {
						parameter=(Hashtable)extra.get("parameter");
						if(parameter!=null) {
							Hashtable p=(Hashtable)scon.prepareParameter(parameter);
							String keyName=(String)plist.get("keyName");
							String tmpDataHolder=appDel.selectDataHolder(keyName);
							// Initialize writes only when nothing is stored yet under the key.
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
					String source;
					// A missing source or "camera" takes a photo; "album" or "library" opens the
					// gallery; any other source does nothing.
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
					scon.getAdapter(plist);
				} else if(type.equals("useAdapter")){
					scon.getAdapter(plist);
				} else if(type.equals("launchtel")) {
					extra=(Hashtable)MANAGER.getProp(plist,"extra");
					if(extra!=null) {
						Hashtable telParameter=(Hashtable)MANAGER.getProp(extra,"parameter");
						String phoneNo=(String) telParameter.get("tel");
						act.startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phoneNo)));
					}
				} else if(type.equals("loop")) {
					boolean cLoop=MANAGER.getBool(plist,"onMainThread",true);
					// The loop runs inline only when both the global flag and onMainThread
					// (default true) allow it. Otherwise it runs in the background.
					if(MANAGER.eventOnMainThread==true && cLoop==true) {
						Object looping[]=(Object[])scon.getRecordValue(m,(String) plist.get("iterator"));
						String eachActionXml=MANAGER.plistToXml((Hashtable) plist.get("eachAction"));

						if(eachActionXml==null) break;
						for(int i=0;i<looping.length;i++) {
							try {
								// Each item expands the eachAction XML with the item's macros and
								// its index. The third item gets "{$sequence}" = "2". The result
								// is parsed back into a dictionary.
								String eachAction=MANAGER.processMacro(eachActionXml,looping[i],"");
								eachAction=MANAGER.replaceStr(eachAction,"{$sequence}",""+i);
								Hashtable t=new XMLPROP(new ByteArrayInputStream(eachAction.getBytes())).getPlist();
								// A false result ends the loop. A failing item is only logged, and
								// the loop continues with the next one.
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
					Object[] batchActions;
					int repeat=MANAGER.getInt(plist, "repeat", -1);
					float delay=MANAGER.getReal(plist, "interval", -1f);
					boolean startNow=MANAGER.getBool(plist,"startNow",true);
					if((batchActions=(Object[])plist.get("actions"))==null) {
						batchActions=(Object[])plist.get("Actions");
					}
					if(batchActions!=null) {
						// With both repeat and interval non-negative, the batch is scheduled. Any
						// schedule already registered under its actionName is removed first, so
						// only one runs at a time.
						if(repeat>=0 && delay>=0) {
							String objectKey=(String) plist.get("actionName");
							if(scon.scheduledActions!=null) {
								if(objectKey!=null) {
									scon.scheduledActions.remove(objectKey);
								}
							}
							// startNow (default true) also runs the actions once immediately,
							// before the first scheduled interval.
							if(startNow==true) {
								for(int i=0;i<batchActions.length;i++) {
									try {
										if(scon.processAction(act,(Hashtable)batchActions[i],m)==false) break;
									} catch(Exception ez) {
										MANAGER.log("BATCH ACTION FAIL : "+ez.toString());
									}
								}
							}
							// A clone is scheduled so the reused dictionary is separate from this
							// one.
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
					Object[] cacheActions;
					if((cacheActions=(Object[])plist.get("actions"))==null) {
						cacheActions=(Object[])plist.get("Actions");
					}
					if(cacheActions!=null) {
						for(int i=0;i<cacheActions.length;i++) {
							try {
								XController cCon=scon.makeController(act,(Hashtable)cacheActions[i],scon.extraData);
								// Controllers are prebuilt and registered by their hash key only
								// when global caching is off.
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
					try {
						String target;

						// A missing target or "self" prepares the event on this controller. For
						// other targets, "start" and "stop" drive a background animation, and any
						// other command is sent as an event.
						if( (target = (String) plist.get("target")) != null && !target.equals("self") ) {
							Object targetView=scon.getTargetObject(target,null);
							if(targetView!=null) {
								String eventCommand=(String)plist.get("command");
								if(!eventCommand.equals("stop") && !eventCommand.equals("start")) {
									plist.remove("target");
									scon.prepareEvent(targetView,plist);
									((XEventReceiver)targetView).sendEvent(plist);
								} else if(eventCommand!=null && eventCommand.equals("stop")) {
									Drawable dd=(Drawable)((View)targetView).getBackground();
									if(MANAGER.isKindOfClass(dd,"AnimationDrawable")) {
										((AnimationDrawable) dd).stop();
										((View) targetView).setVisibility(View.INVISIBLE);
									}
								} else if(eventCommand!=null && eventCommand.equals("start") ) {
									Drawable dd=(Drawable)((View)targetView).getBackground();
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
					scon.createActionSheet(scon.act,plist).show();
				} else if(type.equals("custompicker")){
					scon.createCustomPicker(plist,m);
				} else if(type.equals("datepicker")){
					String ds=(String) plist.get("mode");
					if(ds==null || ds.equals("date")) {
						scon.showDatePicker(plist);
					} else if(ds.equals("time")) {
						scon.showTimePicker(plist);
					}
				} else if(type.equals("singleChoiceAlert")){
					AlertDialog alert=scon.createSingleChoiceAlert(plist,m);
					if(alert!=null) {
						alert.show();
					}
				} else if(type.equals("playmp3")){
					String fileName=(String) plist.get("file");
					if(fileName!=null) {
						// Any current playback is stopped and replaced by a new player.
						if(scon.mediaPlayer!=null) {
							scon.mediaPlayer.stop();
						}
						scon.mediaPlayer=new MediaPlayer();
						File dir=MANAGER.getAppDel().getFilesDir();
						// The name is appended to the files directory path with no separator, so
						// it must start with "/". For example, "/a.mp3" resolves to
						// "<files>/a.mp3". If no such file exists, an asset of the same name is
						// played.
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
					if(scon.mediaPlayer!=null) {
						scon.mediaPlayer.stop();
						scon.mediaPlayer=null;
					}
				} else if(type.equals("removeDile")){
					String fileName=(String) plist.get("file");
					MANAGER.getAppDel().removeFile(fileName);
				} else if(type.equals("removeDir")){
					String fileName=(String) plist.get("file");
					MANAGER.getAppDel().removeDir(fileName);
				} else if(type.equals("alert")){
					scon.reportAction(type,1000);
					// Any button key shows a dialog on the top activity. Otherwise only a toast
					// appears, with the message or a fixed notice.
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
				// The step marker shows how far dispatch got: "01" before the type checks,
				// "02"–"05" through the virtual-activity push.
				MANAGER.log("DoAction exception:"+type+":"+step+":"+e.toString());
			}
			break;
		}
		return true;
	}
}
