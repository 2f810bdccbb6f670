package fentero.ANDROID;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class PROTO extends XController implements XEventReceiver
{	
  protected static String licencedBanner = "*****************\nLicencedProduct\n*****************";
  
  protected static String unlicencedBanner = "*****************\nUnlicencedProduct\n*****************";

  protected boolean licenced = false;
  
  protected boolean dataLoaded = false;
  
  protected String pendingUrl = null;
  
  Handler uiHandler;
  
  Handler refreshHandler;
  
  public class Starter implements Runnable
  {
   private AnimationDrawable animation;
   
   public Starter(AnimationDrawable animation)
   {
    this.animation = animation;
   }
   
   @Override
   public void run()
   {
    animation.start();
   }
  }
  
  protected final Hashtable buildLayout(boolean trans, Context context, XLayout loader,Hashtable data, Hashtable q, Hashtable y, Hashtable last, int scroll, Object darr) throws Exception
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
					if(gk.length() <= 0)
					{
						continue;
					}
					Object zz = resolveComponent(data,gk,y);
					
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
					Hashtable n = new Hashtable((Hashtable) zz);
					
					View parent = null;
					if (te != null)
					{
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

					if(t != null && t.equals("custom"))
					{
						Hashtable custom = ((DELEGATE)MANAGER.getTopActivity()).getCustomComponent(n, y);
						n = custom;
						t = (String) MANAGER.getProp(n, "type");
					}
					
					if (t == null) {
						stage = "03";
						continue;
					}

					if (y != null) {
						n.put("currentDataRecord", y);
					}
					
					if(q != null){
						Hashtable e = (Hashtable) q.get(gk);
						
						if (e != null) {
							n.put("element", e);
						}
					}
							
					Hashtable prop = (Hashtable) applyAllVariables(n, y);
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
						val = (String) resolveBinding(y, bd);
					}
					
					if (val != null
							&& (val.indexOf("@") == 0 || val.indexOf("{@") >= 0)) {
						val = expandExpression(val);
					}
					
					Hashtable n2 = (Hashtable) applyAllVariables(prop, y);
					if (fmt != null && val != null) {
						val = (String) formatValue(fmt, val, n2, false);
					}
					if ((def != null)
							&& ((val == null)
									|| (val != null && val.length() == 0) || ((val
									.indexOf("@")) > 0))) {
						val = def;
					}

					String enabled = (String) MANAGER.getProp(n2, "enabled");

					String h = (String) MANAGER.getProp(n2, "hidden");
					String hidden = "NO";

					if(h != null)
					{
						hidden = h;
					}
					// build button
					if (t.equals("button")) {
						Button bu = null;
						if(chg){
							bu = (Button)createButton((View)null,
								context, n2, null,true,scroll,y); 
						}else
						{
							bu = (Button)createButton((View)lu,
									context, n2, null,true,scroll,y);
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

						l.addView(chg, (View) bu, n2);
						l.replaceViews(objects, parent,(View)bu, n2,this);
					} else if (t.equals("radiobutton")) {
						RadioGroup bu = null;
						
						if(chg){
						bu = (RadioGroup)createRadioGroup((View)null,
								act, n2);
						}
						else
						{
							bu = (RadioGroup)createRadioGroup((View)lu,
									act, n2);
						}

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						l.addView(chg, bu, n2);
						l.replaceViews(objects, parent,bu, n2,this);
						
						if(val != null){
						// set the selected item
						  Object[] btns = (Object[])MANAGER.getProp(n2,"button");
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
							   if(selected.equals(((RadioButton) cb).getText().toString()))
							   {
								 ((RadioButton) cb).setChecked(true);
							   }
							}
							}
						}
					} else if (t.equals("switch") || t.equals("switchplus")) {
						View bu = null;
						
						stage = "s01 "+chg;
						
						if(!chg){
							bu = (View)createSwitch((View)lu,act,n2, this,darr);
						}
						else
						{
							bu = (View)createSwitch((View)null,act,n2, this,darr);
						}
						
						stage = "s02 "+chg;
						if(hidden.equals("YES"))
						{
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, n2);
						stage = "s03 "+chg;
						
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent, bu, n2,this);
					} else if (t.equals("progressbar")) {
						XProgressBar bu = null;
						if(!chg && lu != null){
							bu = (XProgressBar)lu;
							bu.initXProgressBar(act, n2,this);
						}
						else
						{
							bu = new  XProgressBar(act, n2,this);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(bu, n2);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent, bu, n2,this);
					} else if (t.equals("bislider")) {
						float st = MANAGER.getReal(n2, "minimum", 0.0F);
						float mx = MANAGER.getReal(n2, "maximum", 100.0F);
						RangeSeekBar<Float> bu = new RangeSeekBar<Float>((Hashtable) n2, new Float(st),
								new Float(mx), act);
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, n2);
						
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, n2,this);
					} else if (t.equals("volumeslider")) {
						XVolumeSlider bu = null;
						
						if(!chg && lu != null){
							bu = (XVolumeSlider)lu;
							bu.initXSlider(act, n2,this);
						}
						else
						{
							bu = new XVolumeSlider(act, n2,this);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, n2);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, n2,this);
					}else if (t.equals("verticalslider")) {
						XVerticalSlider bu = null;

						if(!chg && lu != null){
							bu = (XVerticalSlider)lu;
							bu.initXSlider(act, n2,this);
						}
						else
						{
							bu = new XVerticalSlider(act, n2,this);
						}

						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}

						ans.put(gk, bu);

						l.addView(chg, bu, n2);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}

						l.replaceViews(objects, parent,bu, n2,this);
					}
					else if (t.equals("slider")) {
						XSlider bu = null;
						
						if(!chg && lu != null){
							bu = (XSlider)lu;
							bu.initXSlider(act, n2,this);
						}
						else
						{
							bu = new XSlider(act, n2,this);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, bu);
						
						l.addView(chg, bu, n2);

						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, n2,this);
					}
					else if (t.equals("scroll")) {
						Object[] scrolls = (Object[])n2.get("views");
						
						boolean repeat = MANAGER.getBool(n2, "repeat",false);
						
						int sposition[] =  MANAGER.getIntArray(n2, "pos");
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
								
								Hashtable extra = (Hashtable)applyAllVariables((Hashtable)o.get("extra"),y);
								
								if(extra != null){
									Object o2 = MANAGER.getProp(extra, "passRecord");
									if(o2 != null && ((String)o2).equals("YES") && this.basehashtable != null)
									{
										extra.put("recorddata",this.basehashtable);
									}
									o.put("extra",extra);
								}
								
								Hashtable oe = (Hashtable)applyAllVariables(o,y);
								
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
								
								Hashtable sh = this.drawSubLayout(trans, context, cq, comp,q,y,last,scroll,darr);
								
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

								Hashtable sh = this.drawSubLayout(trans, context, cq, comp,q,y,last,scroll,darr);
								
								cq.componentViews = sh;
								
								cont.add(cq);
								views.add(cq);
							}

							ans.put(gk, cont.toArray());
						}
						
						View sc = null;
						
						if(repeat)
						{
							sc = new XInfiniteViewPager(context,views,n2,y,this);
						}
						else
						{
							sc = new XViewPager(context,views,n2,y,this);
						}
						if(hidden.equals("YES"))
						{
							sc.setVisibility(View.INVISIBLE);
						}
						
						l.addView(sc,n2);

						ans.put(gk+"_pager", sc);
						
						if (enabled != null && enabled.equals("NO")) {
							sc.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,sc, n2,this);
					} else if ((t.equals("scroll") && Build.VERSION
							.SDK_INT > 12) || t.equals("scroll2")) {
						Object[] scrolls = (Object[])n2.get("views");
						
						int sposition[] =  MANAGER.getIntArray(n2, "pos");
						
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
							
							Hashtable extra = (Hashtable)applyAllVariables((Hashtable)o.get("extra"),y);
							if(extra != null){
									Object o2 = MANAGER.getProp(extra, "passRecord");
										if(o2 != null && ((String)o2).equals("YES") && this.basehashtable != null)
										{
											extra.put("recorddata",this.basehashtable);
										}
									o.put("extra",extra);
								}
								
							Hashtable oe = (Hashtable)applyAllVariables(o,y);
							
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
									
									Hashtable sh = this.drawSubLayout(trans, context, cq, comp,q,y,last,scroll,darr);
									
									if(sh != null)
										ans.putAll(sh);
									
									cont.add(cq);
									views.add(cq);
								}

								ans.put(gk, cont.toArray());
							}

							XViewFlipper sc = new XViewFlipper(context,views.toArray(),n2,y,this);
							if(hidden.equals("YES"))
							{
								sc.setVisibility(View.INVISIBLE);
							}
							l.addView(sc,n2);

							ans.put(gk+"_pager", sc);

							if (enabled != null && enabled.equals("NO")) {
								sc.setEnabled(false);
							}

							l.replaceViews(objects, parent,sc, n2,this);
					}
					// checkbox	
					else if (t.equals("checkbox")) {
						ViewGroup bu = null;
						if(!chg){
						bu = (ViewGroup)  createCheckBox((View)lu, act, n2);
						}
						else
						{
							bu =   (ViewGroup) createCheckBox((View)null, act, n2);
						}
						
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						ans.put(gk, bu);
						
						l.addView(chg, bu, n2);
						
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						
						l.replaceViews(objects, parent,bu, n2,this);
					}
					else if (t.equals("toolbar")) {
						// build toolbar
						ViewGroup bu = null;
						if(!chg){
						bu = (ViewGroup) createToolBar((View)lu, act, n2);
						} else
						{
							bu = (ViewGroup) createToolBar((View)null, act, n2);
						}
						ans.put(gk, bu);
						if (hidden.equals("YES")) {
							bu.setVisibility(View.INVISIBLE);
						}
						l.addView(chg, bu, n2);
						if (enabled != null && enabled.equals("NO")) {
							bu.setEnabled(false);
						}
						l.replaceViews(objects, parent,(View)bu, n2,this);
					} else if (t.equals("segment")) {
						XSegment v =  null;
						if(!chg && lu != null){
							v = (XSegment)lu;
							v.initXSegment(act, this, n2);
						}
						else
						{
							v =  new XSegment(act, this, n2);
						}
						if (hidden.equals("YES")) {
							v.setVisibility(View.INVISIBLE);
						}
						ans.put(gk, v);
						l.addView(chg, v, n2);
						if (enabled != null && enabled.equals("NO")) {
							MANAGER.log("segment diabled " + gk);
							v.setEnabled(false);
						}
						l.replaceViews(objects, parent,v, n2,this);
					} else if (t.equals("label")) {
						stage = "la";
						TextView v = null;
					if(!chg){
						v = (TextView)(createLabel((View)lu,act,n2,y));
					}
					else
					{
						v = (TextView)createLabel((View)null,act,n2,y);
					}
					
					MANAGER.getProp(n2, "title");
					
					if (hidden.equals("YES")) {
						v.setVisibility(View.INVISIBLE);
					}
					
					ans.put(gk, v);
					
					stage = "lb";
					l.addView(chg, v, n2);
						if (val != null) {
							v.setText(val);
						}
						
						if (enabled != null && enabled.equals("NO")) {
							v.setEnabled(false);
						}
						
						stage = "lc";
						l.replaceViews(objects, parent,v, n2,this);
						
					} else if (t.equals("html")) {
						stage = "la";
						XWebView wb = new XWebView(act,this,n2);
						wb.setBackgroundColor(0x00000000);
						String fl = (String) MANAGER.getProp(n2, "title");
						String font = (String) MANAGER.getProp(n2,"assetfont");
						String align = (String) MANAGER.getProp(n2,"align");
						String color = (String) MANAGER.getProp(n2,"textcolor");
						String bcolor = (String) MANAGER.getProp(n2,"backgroundcolor");
						String fsize = (String) MANAGER.getProp(n2,"fontsize");
						if (hidden.equals("YES")) {
							wb.setVisibility(View.INVISIBLE);
						}
						
						ans.put(gk, wb);
						
						stage = "lb";
						l.addView(chg, wb, n2);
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

						wb.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);
						
						if (enabled != null && enabled.equals("NO")) {
							wb.setEnabled(false);
						}
						
						stage = "lc";
						l.replaceViews(objects, parent,wb, n2,this);
						
					} else if (t.equals("layout")) {
						View v = null;

						String layName = (String) MANAGER.getProp(n2,"layoutName");
						String ctr = (String)n2.get("controller");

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

						l.addView(v, n2);
						if (enabled != null && enabled.equals("NO")) {
							v.setEnabled(false);
						}
						if(ctr != null)
						{
						  try
						  {
							  XViewController xp = (XViewController) Class.forName(ctr).newInstance();
							  xp.initialize(act, (View)v, null);
						  }catch(Exception iy)
						   {        	                                                 
								MANAGER.log("View Controller initialize fail "+iy.toString());
						   }          	                                                                                                                                                                            
						}
						
						l.replaceViews(objects, parent,v, n2,this);
					} else if (t.equals("XPANEL")) {
						XAbsLayout cq = new XAbsLayout(act, n2,this);
						
						Hashtable comp = (Hashtable)n2.get("components");
						
						if(comp == null){

							String file = (String)((Hashtable)zz).get("plist");
							
							if(file != null)
							{
								Hashtable dst = MANAGER.loadPlist(file,true);
								
								comp = (Hashtable)dst.get("components");
							}
						}
						String ctr = (String)n2.get("controller");

						int bcolor= MANAGER.getColor(n2,"backgroundcolor");
						if(bcolor != -1)
						{
							((View)cq).setBackgroundColor(bcolor);
						}

						String imageName = (String)MANAGER.getProp(n2,"backgroundimage","bgimage");
						MANAGER.getProp(n2,"autoresize");

						if(imageName != null)
						{
							((View)cq).setBackgroundDrawable(getImage(imageName));
						}
						
						Hashtable sh = this.drawSubLayout(trans, context, cq, comp,q,y,last,scroll,darr);	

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
						
						l.addView((View)cq, n2);
						
						l.replaceViews(objects, parent,(View)cq, n2,this);
					} else if (t.equals("panel")) {
						XAbsLayout cq = null;
						
						if(!chg && lu != null){
							cq = (XAbsLayout)lu;
							cq.initXAbsLayout(act, n2,this, null);
						}else
						{
							cq= new XAbsLayout(act, n2,this);
						}
						
						Hashtable comp = (Hashtable)n2.get("components");
						
						String ctr = (String)n2.get("controller");

						int bcolor= MANAGER.getColor(n2,"backgroundcolor");
						if(bcolor != -1)
						{
							((View)cq).setBackgroundColor(bcolor);
						}
						
						String imageName = (String)MANAGER.getProp(n2,"backgroundimage","bgimage");

						String autoResize = (String)MANAGER.getProp(n2,"autoresize");
						
						// shift the children so that their bounding box follows the panel's alignment
						if(autoResize != null && autoResize.equals("YES")) {

							String align = (String) MANAGER.getProp(n2, "align");
							double pos[] = MANAGER.getRealArray(n2, "pos");
							MANAGER.getRealArray(n2, "spacing");
							double sim
									[] = null;
							Enumeration keys = comp.keys();

							while (keys.hasMoreElements()) {
								Object o2 = comp.get(keys.nextElement());
								if (!MANAGER.isKindOfClass(o2, "Hashtable")) {
									continue;
								}
								sim = MANAGER.getRealArray((Hashtable) o2, "pos");
								if (sim != null) {
									break;
								}
							}

							while (keys.hasMoreElements()) {
								Object o2 = comp.get(keys.nextElement());

								if (!MANAGER.isKindOfClass(o2, "Hashtable")) {
									continue;
								}

								double[] pp2 = MANAGER.getRealArray((Hashtable) o2, "pos");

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

							keys = comp.keys();

							while (keys.hasMoreElements()) {
								Object o2 = comp.get(keys.nextElement());
								if (!MANAGER.isKindOfClass(o2, "Hashtable")) {
									continue;
								}
								sim = MANAGER.getRealArray((Hashtable) o2, "pos");
								if (sim != null) {
									sim[0] += minus;
								}
							}

						}
						
						String contentSize = (String)MANAGER.getProp(n2,"contentsize");
						
						if(contentSize != null)
						{
							String value = (String)MANAGER.getProp(n2,"scrollable");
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
							
							Hashtable sh = this.drawSubLayout(trans, context, cq, comp,q,y,last,scroll,darr);	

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
							
								if(chg){
								sc.addView(cq);
								}
								l.addView(chg, sc, n2);
							
							l.replaceViews(objects, parent, (View)sc, n2,this);
							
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
							
							Hashtable sh = this.drawSubLayout(trans, context, cq, comp,q,y,last,scroll,darr);	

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

								l.addView(chg, cq, n2);
								l.replaceViews(objects, parent, (View)cq, n2,this);
						}
					} else if (t.equals("chart")) {
						XLayout cq = null;
						
						if(!chg && lu != null){
							cq = (XLayout)lu;
							((XChartBase)cq).initXChartBase(act, n2,this);
						}else
						{
							cq = new XChartBase(act, n2,this);
						}
						
						Hashtable comp = (Hashtable)n2.get("components");
						
						int bcolor= MANAGER.getColor(n2,"backgroundcolor");
						if(bcolor != -1)
						{
							((View)cq).setBackgroundColor(bcolor);
						}
						
						String imageName = (String)MANAGER.getProp(n2,"backgroundimage","bgimage");
						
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
						
						Hashtable sh = this.drawSubLayout(trans, context, cq, comp,q,y,last,scroll,darr);	

						if(sh != null)
						ans.putAll(sh);
						
						ans.put(gk, cq);			

						l.addView(chg, (View)cq, n2);
						l.replaceViews(objects, parent, (View)cq, n2,this);
					} else if (t.equals("canvas")) {
						View cq = null;
						
						if(!chg && lu != null){
							cq = (View)lu;
							((XSimpleCanvas)cq).initXSimpleCanvas(act, n2,this);
						}else
						{
							cq = new XSimpleCanvas(act, n2,this);
						}
						
						int bcolor= MANAGER.getColor(n2,"backgroundcolor");
						if(bcolor != -1)
						{
							((View)cq).setBackgroundColor(bcolor);
						}
						
						String imageName = (String)MANAGER.getProp(n2,"backgroundimage","bgimage");

						if(imageName != null)
						{
							((View)cq).setBackgroundDrawable(getImage(imageName));
						}
						
						ans.put(gk, cq);
						l.addView(chg, (View)cq, n2);
						l.replaceViews(objects, parent, (View)cq, n2,this);
					} else if (t.equals("textview")) {
						MANAGER.getProp(n2, "title");
						String editable = (String) MANAGER.getProp(n2,"editable");
						String evrSscr = (String) MANAGER.getProp(n2,"horizontalScroller");
						TextView v = null;

						if(!chg){
							if(editable != null && editable.equals("NO")){
								v = (TextView)createPlainTextView((View)lu,act,n2,y);
							} else
							{
								v = (TextView)createEditText((XEditText)lu,act,n2,y,true);
							}
						}else {
							if(editable != null && editable.equals("NO")){
								v = (TextView)createPlainTextView((View)null,act,n2,y);
							} else
							{
								v = (TextView)createEditText((XEditText)null,act,n2,y,true);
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
							
							l.addView(chg, sc, n2);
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
							
							l.addView(chg, sc, n2);
							}
						}
						else
						{
							l.addView(chg, v, n2);
							if(evrSscr != null && evrSscr.equals("YES")){
								v.setHorizontalScrollBarEnabled(true);
								v.setHorizontallyScrolling(true);
							}
						}
							
							if (enabled != null && enabled.equals("NO")) {
								v.setEnabled(false);
							}
							
							l.replaceViews(objects, parent, (View)v, n2,this);
						
					} else if (t.equals("textfield")) {
						XEditText v = null;
						if(chg){
							v = (XEditText)createEditText((XEditText)null, act, n2,y);
						}
						else
						{
							v = (XEditText)createEditText((XEditText)lu, act, n2,y);
						}
						String outlet = (String) n2.get("outlet");

					if (outlet != null) {
						v.setOutlet(outlet, y);
					}

					if (val != null ) {
						v.setText(val);
					}
					
					ans.put(gk, v);
					if (n2.get("action") != null) {
						v.setOnKeyListener(new KeyListener(act, n2, v));
					}
					if (hidden.equals("YES")) {
						v.setVisibility(View.INVISIBLE);
					}
					l.addView(chg, v, n2);
					if (enabled != null && enabled.equals("NO")) {
						v.setEnabled(false);
					}
					l.replaceViews(objects, parent, v, n2,this);
						
					} else if (t.equals("searchbar")) {

						if(n2.get("leftImage") == null)
						{
							n2.put("leftImage", "search_btn.png");
						} 
						
						XEditText v = null;
						
						if(!chg){
							v = (XEditText)createEditText((XEditText)lu, act, n2,y);
						}
						else
						{
							v = (XEditText)createEditText((XEditText)null, act, n2,y);
						}
						
							if (hidden.equals("YES")) {
								v.setVisibility(View.INVISIBLE);
							}
							
							v.setOnKeyListener(new KeyListener(act, n2, v));
							v.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

							ans.put(gk, v);

							l.addView(chg, v, n2);

							if (enabled != null && enabled.equals("NO")) {
								v.setEnabled(false);
							}
							
							l.replaceViews(objects, parent, v, n2,this);
						
					} else if (t.equals("spinner")) {
						XSpinner v = null;
						
						if(!chg && lu != null){
							v = (XSpinner)lu;
							v.initXSpinner(context, n2,this.basehashtable);
						}else
						{
							v = new XSpinner(context, n2,this.basehashtable);
						}
						ans.put(gk, v);
						l.addView(chg, v, n2);
						l.replaceViews(objects, parent, v, n2,this);
					} else if (t.equals("shape")) {
						XShape shape = new XShape(context, n2);
						ans.put(gk, shape);
						l.addView(shape, n2);
						l.replaceViews(objects, parent, shape, n2,this);
						shape.invalidate();
					} else if (t.equals("customview")) {
						n2.get("class");
						XAdapter adapter = getAdapter(n2);
						if(adapter == null)
						{
							View customView = MANAGER.getAppDel().getCustomView(act, n2, y, this);
							if(customView != null)
							{
								ans.put(gk, customView);
								l.addView(customView, n2);
							}
							l.replaceViews(objects, parent, customView, n2,this);
						}
						else if(adapter instanceof XAdapter)
						{
							((XAdapter)adapter).initWithDict(act, n2, this);
							View av = ((XAdapter)adapter).getView();
							if(av != null)
							{
								ans.put(gk+"_adapter", adapter);
								ans.put(gk, av);
								l.addView(av, n2);
								l.replaceViews(objects, parent, av, n2,this);
							}
						}
					} else if (t.equals("coverflow")) {
						XCoverFlow flow = new XCoverFlow(context, n2, this);
						ans.put(gk, flow);
						l.addView(flow, n2);
						l.replaceViews(objects, parent, flow, n2,this);
					} else if (t.equals("image")) {
						
						String imageStage = "01";
						
						XLayout cq = null;
						
						if(!chg && lu != null){
							cq = (XLayout)lu;
							((XAbsLayout)lu).initXAbsLayout(act, n2,this, null);
						}else
						{
							cq = new XAbsLayout(act, n2);
						}
						
						Object arr[] = null;

						try {
							String urrl = (String)MANAGER.getProp(n2,"URL");

							if(urrl != null)
							{
								ImageView iv = new ImageView(context.getApplicationContext());

								ImageLoader imageLoader = new ImageLoader(iv);

								imageLoader.execute(urrl);

								imageStage = "08";
								String order = (String)data.get("componentsOrder");
								
								((XAbsLayout)cq).addView(iv, -1,-1);
								
								ans.put(gk, (View) cq);

								if (order == null) {
									l.addView((View) cq, n2, false);
								} else {
									l.addView((View) cq, n2);
								}

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}

								l.replaceViews(objects, parent, (View) cq, n2,this);

							}
							else
							{

							Object image = MANAGER.getProp(n2, "image");
							Object image2 = MANAGER.getProp(n2,"images");

							if(MANAGER.isKindOfClass(image,"Ljava") && image2 == null)
							{
								image2 = image;
							}
							
							imageStage = "02";
							
							if (image2 != null) {
								arr = (Object[])image2;

								int l1 = arr.length;

								Double dur = null;

								dur = MANAGER.getDoubleObject(n2,"duration");
								String animate = (String)MANAGER.getProp(n2,"animate");

								if (dur == null) {
									dur = new Double(2);
								}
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
							
								if (animate == null || !animate.equals("NO"))
									((View)cq).post(new Starter(myAnim));

								ans.put(gk, (View) cq);

								if ((String)data.get("componentsOrder") == null) {
									l.addView((View) cq, n2, false);
								} else {
									l.addView((View) cq, n2);
								}

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}
								imageStage = "02";

							} else if (image != null) {
								data.get("componentsOrder");
								MANAGER.getInt(n2, "imageWidth", -1);
								MANAGER.getInt(n2, "imageHeight", -1);

								if(lu == null){
									((View)cq).setBackgroundDrawable(loadDrawable(image, true));
								} else
									lu.setBackgroundDrawable(loadDrawable(image, true));

								imageStage = "03 "+ chg;

								ans.put(gk, (View) cq);
								
								l.addView(chg, (View) cq, n2);

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}
							} else {
								l.addView(chg, (View) cq, n2);

								if (hidden.equals("YES")) {
									((View) cq).setVisibility(View.INVISIBLE);
								}
								imageStage = "02";
							}
						
						l.replaceViews(objects, parent, (View)cq, n2,this);
							}
						} catch (Exception al) {
								MANAGER.log("processing image "
										+ imageStage+":" + gk + ":" + n2 + ":" + al.toString());
						}
					} else if (t.equals("pinchimage")) {
						Object image = MANAGER.getProp(n2, "image");
						double[] pos = MANAGER.getRealArray(n2, "pos");
						ImageView iv = new ImageView(context.getApplicationContext());
						Drawable sd = createScaledDrawable((String) image,
								(int) pos[2], (int) pos[3]);
						iv.setImageDrawable(sd);
						ScaleImageView pinchImg = new ScaleImageView(iv);
						ans.put(gk, pinchImg);
						l.addView(pinchImg, n2);

						if (hidden.equals("YES")) {
							pinchImg.setVisibility(View.INVISIBLE);
						}
						l.replaceViews(objects, parent, pinchImg, n2,this);
					} else if (t.equals("webview")) {
						
						try
						{
							XWebView wv = new XWebView(act,this,n2);
							
							boolean scrl = MANAGER.getBool(n2, "scrolling", true);

							String ass = (String)MANAGER.getProp(n2,"url");
							String zs = (String)MANAGER.getProp(n2,"supportZoom");
							String zm = (String)MANAGER.getProp(n2,"zoomDensity");
							MANAGER.getProp(n2,"base");
						String html = expandExpression((String)MANAGER.getProp(n2,"htmlbody"));
						
						String scale = (String)MANAGER.getProp(n2,"scalePageToFit");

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
						
						int is = MANAGER.getInt(n2, "initialScale",-1);
						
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
						
						MANAGER.getProp(n2, "character-encoding");
						String encode = (String)MANAGER.getProp(n2, "encoding");
						
						WebSettings ws = wv.getSettings();     
					  
						ws.setSavePassword(false);         
					   
						ws.setSaveFormData(false);			
						
						ws.setJavaScriptEnabled(true);
						
						ws.setSupportZoom(true);
					    
					    if(scale != null && scale.equals("YES"))
					    {
							ws.setUseWideViewPort(true);
							wv.setInitialScale(0);
					    }

						if (ass != null ) {
							if( ass.indexOf("/") == 0) {
								String uri = "file:///android_asset/" + ass.substring(1);
								wv.loadUrl(uri);

							} else if (ass.indexOf("file://") >= 0 || ass.indexOf("http://") >= 0 ) {
								String params = null;
								Hashtable extra = (Hashtable)n2.get("extra");
								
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
							hb = MANAGER.replaceStr(hb, "%", "%25");
							hb = MANAGER.replaceStr(hb, "#", "%23");
							hb = MANAGER.replaceStr(hb, "\\", "%27");
							hb = MANAGER.replaceStr(hb, "?", "%3f");
							
							wv.loadDataWithBaseURL("file:///android_asset/", hb, "text/html", "utf-8", null);
						}
						
						ans.put(gk, wv);

						l.addView((View)wv, n2);
						l.replaceViews(objects, parent, (View)wv, n2,this);
						}
						catch(Exception e)
						{
							MANAGER.log("MAKE WEB VIEW:"+e.toString());
						}
					}
					else if (t.equals("class")) {
						try
						{
							Hashtable extra = (Hashtable)applyAllVariables((Hashtable)n2.get("extra"),y);
							if(extra != null)
							{
								String passRecord = (String)MANAGER.getProp(extra, "passRecord");
								if(passRecord != null && passRecord.equals("YES") && this.basehashtable != null)
								{
									extra.put("recorddata",this.basehashtable);
								}
								n2.put("extra",extra);
							}
							Hashtable oe = (Hashtable)applyAllVariables(n2,y);
							int bcolor = MANAGER.getColor(oe,"backgroundcolor");
							XController controller = createClassController(lu, context, oe, extra);
							stage = "aa";
							if(bcolor != -1)
							{
								((View)controller.view).setBackgroundColor(bcolor);
							}
							controller.parentController = this;
							String cls = (String)MANAGER.getProp(oe,"class");
							if(controller == null)
							{
								stage = "aa";
								continue;
							}
							stage = "bb";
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
								Double[] doubleArray = MANAGER.getDoubleArray(n2,"pos");
								if((String)MANAGER.getProp(n2,"contentsize") != null && cls.equals("XFORM"))
								{
									XScrollLayout sl = new XScrollLayout(act);
									sl.addView((ViewGroup)controller.view);
									stage = "dd";
									if(te instanceof PROTO)
									{
										l.tempController = (XController)te;
									}
									l.replaceView(parent, sl, n2, doubleArray);
									stage = "dd";
								}
								else
								{
									stage = "ee";
									if(te instanceof PROTO)
									{
										l.tempController = (XController)te;
									}
									l.replaceView(parent, (View)controller.view, n2, doubleArray);
									stage = "ee";
								}
							}
							else
							{
								stage = "ff";
								if((String)MANAGER.getProp(n2,"contentsize") != null && cls.equals("XFORM"))
								{
									if(lu != null)
									{
										((ViewGroup)lu.getParent()).removeView(lu);
									}
									XScrollLayout sl = new XScrollLayout(act);
									sl.addView((ViewGroup)controller.view);
									l.addViewPlus(sl, objects, n2, this);
									stage = "ff";
								}
								else if(lu != null && cls.equals("XFORM"))
								{
									l.addView(chg, (View)controller.view, n2);
									stage = "ff";
								}
								else
								{
									if(lu != null)
									{
										((ViewGroup)lu.getParent()).removeView(lu);
									}
									l.addViewPlus((View)controller.view, objects, n2, this);
									stage = "ff";
								}
							}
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

						String registered = (String)n2.get("class");

						if(registered != null)
						{
							Class registeredClass = Class.forName(registered);                                   
                                       
                            if(registeredClass != null)
							{
							Object instance = registeredClass.newInstance();
							
							if(instance instanceof XAdapter)
							{
								((XAdapter)instance).initWithDict(act, n2, this);
								View obv = ((XAdapter)instance).getView();
								
								if(obv != null)
								{
									ans.put(gk, obv);
									
									l.addView(obv,n2);
								}
							}
							}

						}
						else
						{
							View v = MANAGER.getAppDel().getCustomController(act,this, n2);

							if(v != null)
							{
								ans.put(gk, v);
									
								l.addView(v,n2);	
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
				
	Enumeration en = ((Hashtable)alt).keys();
	
	while(en.hasMoreElements())
		{
		String k2 = (String)en.nextElement();
		
		View v3 = (View)alt.get(k2);
		Hashtable l3 = (Hashtable)alt5.get(k2);
		l.addView(v3, l3);
		}
	}
	
	return ans;
	}
}
