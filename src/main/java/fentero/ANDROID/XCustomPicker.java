/*
 * Builds a vertical panel of up to five spinner columns from one configuration Hashtable, with a
 * row of two buttons below them. Each column's items come from a list in the config, unless that
 * column's data provider has a "template" whose "subfolders" array replaces it. The constructor
 * seeds selectedData from the init values and positions each spinner with indexOfData. Spinner
 * listeners then record each choice through selectData under "first" to "fifth". A ButtonListener
 * click runs applyResult, which copies selectedData into proto properties, then dismisses the
 * dialog and runs closeAction against the same selectedData.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Hashtable;

public class XCustomPicker extends XLinearLayout  {

	/**
	 * Each width and height below is passed to MANAGER.getInt as the third argument when the
	 * constructor reads the config key with the same name.
	 */
	private int firstColumnWidth = 300;
	private int secondColumnWidth = 300;
	private int thirdColumnWidth = 300;
	private int forthColumnWidth = 300;
	private int fifthColumnWidth = 300;

	private int firstColumnHeight = 44;
	private int secondColumnHeight = 44;
	private int thirdColumnHeight = 44;
	private int forthColumnHeight = 44;
	private int fifthColumnHeight = 44;

	/**
	 * A provider holding a "template" Hashtable makes that template's "subfolders" array the
	 * column's list, overriding whatever list the config gave directly.
	 */
	private Hashtable firstDataProvider = null;
	private Hashtable secondDataProvider = null;
	private Hashtable thirdDataProvider = null;
	private Hashtable forthDataProvider = null;
	private Hashtable fifthDataProvider = null;

	private Hashtable firstColumnStyle = null;
	private Hashtable secondColumnStyle = null;
	private Hashtable thirdColumnStyle = null;
	private Hashtable forthColumnStyle = null;
	private Hashtable fifthColumnStyle = null;

	/**
	 * Passed with the column's list to the XSpinner constructor.
	 */
	private String firstTitleColumnName = null;
	private String secondTitleColumnName = null;
	private String thirdTitleColumnName = null;
	private String forthTitleColumnName = null;
	private String fifthTitleColumnName = null;

	/**
	 * Key used to read the stored value out of Hashtable items in indexOfData and selectData;
	 * String items are used as they are and ignore it.
	 */
	String firstDataColumnName = null;
	String secondDataColumnName = null;
	String thirdDataColumnName = null;
	String forthDataColumnName = null;
	String fifthDataColumnName = null;

	/**
	 * Starting value for each column: it is put into selectedData at construction and matched by
	 * indexOfData to choose the spinner's first position.
	 */
	private String firstInitData = null;
	private String secondInitData = null;
	private String thirdInitData = null;
	private String forthInitData = null;
	private String fifthInitData = null;

	/**
	 * Stays 0, the first item, when a column has no init value or indexOfData finds no match.
	 */
	private int firstSelectedIndex = 0;
	private int secondSelectedIndex = 0;
	private int thirdSelectedIndex = 0;
	private int forthSelectedIndex = 0;
	private int fifthSelectedIndex = 0;

	/**
	 * Read from the config key "objectkey". It is a String naming the property that receives the
	 * "first" value, or a Hashtable mapping property names to expressions resolved against
	 * selectedData; applyResult handles only these two kinds.
	 */
	private Object objectKey;
    /**
     * Action evaluated against selectedData and run by ButtonListener after the dialog is
     * dismissed; when it is null, a click only applies the result and dismisses.
     */
    Hashtable closeAction;

	/**
	 * A null list means that column gets no spinner, and no listener ever writes its key into
	 * selectedData.
	 */
	Object[] firstList;
	Object[] secondList;
	Object[] thirdList;
	Object[] forthList;
	Object[] fifthList;

	XSpinner firstSpinner;
	XSpinner secondSpinner;
	XSpinner thirdSpinner;
	XSpinner forthSpinner;
	XSpinner fifthSpinner;

	private AlertDialog dialog;
	PROTO proto;

	/**
	 * Maps "first" to "fifth" to the chosen values. It starts with the non-null init values, is
	 * overwritten by selectData, and is read by applyResult and by the closeAction evaluation.
	 */
	Hashtable selectedData;

	protected XCustomPicker(Context context, Hashtable data,
			AlertDialog dialog, PROTO proto) throws Exception {
		super(context);
		this.proto = proto;
		this.dialog = dialog;
		try {
			int columnNum = MANAGER.getInt(data, "columnNum", 1);
			firstColumnWidth = MANAGER.getInt(data, "firstColumnWidth",
					firstColumnWidth);
			secondColumnWidth = MANAGER.getInt(data, "secondColumnWidth",
					secondColumnWidth);
			thirdColumnWidth = MANAGER.getInt(data, "thirdColumnWidth",
					thirdColumnWidth);
			forthColumnWidth = MANAGER.getInt(data, "forthColumnWidth",
					forthColumnWidth);
			fifthColumnWidth = MANAGER.getInt(data, "fifthColumnWidth",
					fifthColumnWidth);

			firstColumnHeight = MANAGER.getInt(data, "firstColumnHeight",
					firstColumnHeight);
			secondColumnHeight = MANAGER.getInt(data, "secondColumnHeight",
					secondColumnHeight);
			thirdColumnHeight = MANAGER.getInt(data, "thirdColumnHeight",
					thirdColumnHeight);
			forthColumnHeight = MANAGER.getInt(data, "forthColumnHeight",
					forthColumnHeight);
			fifthColumnHeight = MANAGER.getInt(data, "fifthColumnHeight",
					fifthColumnHeight);

			// The config key is all lowercase, unlike the field name.
			objectKey = MANAGER.getProp(data, "objectkey");
			closeAction = (Hashtable) MANAGER.getProp(data,"closeAction");

			firstDataProvider = (Hashtable) MANAGER.getProp(data,
					"firstDataProvider");
			secondDataProvider = (Hashtable) MANAGER.getProp(data,
					"secondDataProvider");
			thirdDataProvider = (Hashtable) MANAGER.getProp(data,
					"thirdDataProvider");
			forthDataProvider = (Hashtable) MANAGER.getProp(data,
					"forthDataProvider");
			fifthDataProvider = (Hashtable) MANAGER.getProp(data,
					"fifthDataProvider");

			firstColumnStyle = (Hashtable) MANAGER.getProp(data,
					"firstColumnStyle");
			secondColumnStyle = (Hashtable) MANAGER.getProp(data,
					"secondColumnStyle");
			thirdColumnStyle = (Hashtable) MANAGER.getProp(data,
					"thirdColumnStyle");
			forthColumnStyle = (Hashtable) MANAGER.getProp(data,
					"forthColumnStyle");
			fifthColumnStyle = (Hashtable) MANAGER.getProp(data,
					"fifthColumnStyle");

			// "values" takes precedence: when both "values" and "firstList" are present,
			// "firstList" is never read.
			firstList = (Object[]) MANAGER.getProp(data, "values");
			if (firstList == null) {
				firstList = (Object[]) MANAGER.getProp(data, "firstList");
			}
			secondList = (Object[]) MANAGER.getProp(data, "secondList");
			thirdList = (Object[]) MANAGER.getProp(data, "thirdList");
			forthList = (Object[]) MANAGER.getProp(data, "forthList");
			fifthList = (Object[]) MANAGER.getProp(data, "fifthList");
			
			firstTitleColumnName = (String) MANAGER.getProp(data,
					"firstTitleColumnName");
			secondTitleColumnName = (String) MANAGER.getProp(data,
					"secondTitleColumnName");
			thirdTitleColumnName = (String) MANAGER.getProp(data,
					"thirdTitleColumnName");

			forthTitleColumnName = (String) MANAGER.getProp(data,
					"forthTitleColumnName");

			fifthTitleColumnName = (String) MANAGER.getProp(data,
					"fifthTitleColumnName");

			firstDataColumnName = (String) data.get("firstDataColumnName");
			secondDataColumnName = (String) MANAGER.getProp(data,
					"secondDataColumnName");
			thirdDataColumnName = (String) MANAGER.getProp(data,
					"thirdDataColumnName");
			forthDataColumnName = (String) MANAGER.getProp(data,
					"forthDataColumnName");
			fifthDataColumnName = (String) MANAGER.getProp(data,
					"fifthDataColumnName");

			firstInitData = (String) MANAGER.getProp(data, "firstInitData");
			secondInitData = (String) MANAGER.getProp(data, "secondInitData");
			thirdInitData = (String) MANAGER.getProp(data, "thirdInitData");
			forthInitData = (String) MANAGER.getProp(data, "forthInitData");
			fifthInitData = (String) MANAGER.getProp(data, "fifthInitData");

			// Only non-null init values get an entry, so a column with no init data has no key
			// until its spinner reports a selection.
			selectedData = new Hashtable();

			if (firstInitData != null) {
				selectedData.put("first", firstInitData);
			}
			if (secondInitData != null) {
				selectedData.put("second", secondInitData);
			}
			if (forthInitData != null) {
				selectedData.put("forth", forthInitData);
			}
			if (thirdInitData != null) {
				selectedData.put("third", thirdInitData);
			}
			if (fifthInitData != null) {
				selectedData.put("fifth", fifthInitData);
			}

			// a data provider's template replaces the column's list
			Hashtable template;
			// A template without "subfolders" sets the list to null, because Hashtable.get returns
			// null for a missing key, so that column then gets no spinner even if the config
			// supplied a list.
			if (firstDataProvider != null) {
				template = (Hashtable) firstDataProvider.get("template");
				if (template != null) {
					firstList = (Object[]) template.get("subfolders");
				}
			}
			if (secondDataProvider != null) {
				template = (Hashtable) secondDataProvider.get("template");
				if (template != null) {
					secondList = (Object[]) template.get("subfolders");
				}
			}

			if (thirdDataProvider != null) {
				template = (Hashtable) thirdDataProvider.get("template");
				if (template != null) {
					thirdList = (Object[]) template.get("subfolders");
				}
			}
			if (forthDataProvider != null) {
				template = (Hashtable) forthDataProvider.get("template");
				if (template != null) {
					forthList = (Object[]) template.get("subfolders");
				}
			}
			if (fifthDataProvider != null) {
				template = (Hashtable) fifthDataProvider.get("template");
				if (template != null) {
					fifthList = (Object[]) template.get("subfolders");
				}
			}

			// This runs after the provider overrides because the search must use the list the
			// spinner will actually show.
			firstSelectedIndex = indexOfData(firstList, firstInitData,
					firstDataColumnName);
			secondSelectedIndex = indexOfData(secondList, secondInitData,
					secondDataColumnName);
			thirdSelectedIndex = indexOfData(thirdList, thirdInitData,
					thirdDataColumnName);
			forthSelectedIndex = indexOfData(forthList, forthInitData,
					forthDataColumnName);
			fifthSelectedIndex = indexOfData(fifthList, fifthInitData,
					fifthDataColumnName);

			// Views stack top to bottom in the order they are added, so the columns appear first
			// to fifth and the button row is added last below them.
			this.setOrientation(LinearLayout.VERTICAL);
			if (firstList != null) {
				firstSpinner = new XSpinner(context, this.firstColumnStyle,
						firstList, firstTitleColumnName);
				// Setting the selection can fire onItemSelected once the view is laid out, which
				// overwrites the init value with the value at that index.
				firstSpinner.setSelection(firstSelectedIndex);
				// The spinner fills the panel's width and takes its own height.
				this.addView(firstSpinner, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				firstSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(
									AdapterView<?> adapterView, View v, int i,
									long k) {
								// The position is read from the spinner itself, and the choice is
								// stored under "first" by selectData using this column's data
								// column name.
								int index = firstSpinner
										.getSelectedItemPosition();
								selectData(firstList, "first", index,
										firstDataColumnName);
							}

							public void onNothingSelected(
									AdapterView<?> adapterView) {
							}
						});
			}

			// Same pattern as the first column; choices are recorded under "second".
			if (secondList != null) {
				secondSpinner = new XSpinner(context, this.secondColumnStyle,
						secondList, secondTitleColumnName);
				secondSpinner.setSelection(secondSelectedIndex);
				this.addView(secondSpinner, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				secondSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(
									AdapterView<?> adapterView, View v, int i,
									long k) {
								int index = secondSpinner
										.getSelectedItemPosition();
								selectData(secondList, "second", index,
										secondDataColumnName);
							}

							public void onNothingSelected(
									AdapterView<?> adapterView) {
							}
						});
			}

			// Same pattern; choices are recorded under "third".
			if (thirdList != null) {
				thirdSpinner = new XSpinner(context, this.thirdColumnStyle,
						thirdList, thirdTitleColumnName);
				thirdSpinner.setSelection(thirdSelectedIndex);
				this.addView(thirdSpinner, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				thirdSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(
									AdapterView<?> adapterView, View v, int i,
									long k) {
								int index = thirdSpinner
										.getSelectedItemPosition();
								selectData(thirdList, "third", index,
										thirdDataColumnName);

							}

							public void onNothingSelected(
									AdapterView<?> adapterView) {
							}
						});
			}

			// Same pattern; choices are recorded under "forth", spelled as in the key used for the
			// init value.
			if (forthList != null) {
				forthSpinner = new XSpinner(context, forthColumnStyle,
						forthList, forthTitleColumnName);
				forthSpinner.setSelection(forthSelectedIndex);
				this.addView(forthSpinner, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				forthSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(
									AdapterView<?> adapterView, View v, int i,
									long k) {
								int index = forthSpinner
										.getSelectedItemPosition();
								selectData(forthList, "forth", index,
										forthDataColumnName);

							}

							public void onNothingSelected(
									AdapterView<?> adapterView) {
							}
						});
			}

			// Same pattern; choices are recorded under "fifth".
			if (fifthList != null) {
				fifthSpinner = new XSpinner(context, fifthColumnStyle,
						fifthList, fifthTitleColumnName);
				fifthSpinner.setSelection(fifthSelectedIndex);
				this.addView(fifthSpinner, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				fifthSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(
									AdapterView<?> adapterView, View v, int i,
									long k) {
								int index = fifthSpinner
										.getSelectedItemPosition();
								selectData(fifthList, "fifth", index,
										fifthDataColumnName);
							}

							public void onNothingSelected(
									AdapterView<?> adapterView) {
							}
						});
			}
			
			// ---------- OK , Cancel Button Start ---- //
			
			XAbsLayout buttonLayout = new XAbsLayout(context);
			
			// With no "okButton" config, a default config is built in place and the button is
			// placed with addViewToRight and fixed size arguments. A supplied config is passed to
			// buttonLayout.addView, which positions the button from that same Hashtable.
			Hashtable okData = (Hashtable) data.get("okButton");
			if (okData == null) {				
				okData = new Hashtable();
				okData.put("type", "button");
				okData.put("title", "확인");
				okData.put("textcolor", "0,0,0,1");				
				okData.put("backgroundimage", "generalbutton.xml");
				View btn = createButton(context, okData, dialog);				
				// The default title and colour strings are put into the button config before
				// createButton reads them.
				buttonLayout.addViewToRight(btn,100,LayoutParams.WRAP_CONTENT,20,0,20,0);					
			}
			else {
				View btn = createButton(context, okData, dialog);
				buttonLayout.addView(btn,okData);							
			}

		
			// The cancel button is built by proto.createButton, not by the local createButton, and
			// its default goes on the left side through addViewToLeft.
			Hashtable cancelData = (Hashtable) data.get("cancelButton");
			if (cancelData == null) {
				cancelData = new Hashtable();		
				cancelData.put("textcolor", "0,0,0,1");
				cancelData.put("type", "button");
				cancelData.put("title", "취소");			
				cancelData.put("backgroundimage", "generalbutton.xml");
				View btn = proto.createButton(context, cancelData, dialog);
				buttonLayout.addViewToLeft(btn,100,LayoutParams.WRAP_CONTENT,20,0,20,0);				
			}
			else {				
				View btn = proto.createButton(context, cancelData, dialog);
				buttonLayout.addView(btn,cancelData);				
			}

			// The button row spans the full width under the last spinner.
			this.addView(buttonLayout, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);

			// ---------- OK , Cancel Button End ---- //

		} catch (Exception e) {
			// Every failure, including a ClassCastException from a config value of the wrong type,
			// reaches the caller as a plain Exception whose message is "XCustomPicker:" followed
			// by the cause's toString.
			throw new Exception("XCustomPicker:" + e.toString());
		}

	}

	/**
	 * Builds an XButton from a config Hashtable. It sets the title, optional text colour,
	 * background colour and font size, then picks one background source, wires a ButtonListener
	 * bound to the dialog, and copies the action's state onto the button.
	 */
	private View createButton(Context context, Hashtable buttonData, AlertDialog dialog)
			throws Exception {
		String title = (String) MANAGER.getProp(buttonData, "title");
		String normalImage = (String) MANAGER.getProp(buttonData, "buttonimage");
		String pressedImage = (String) MANAGER.getProp(buttonData,"buttonimagepressed");
		String selectedImage = (String) MANAGER.getProp(buttonData,"selectedimage");

		// With no pressed image the selector gets the normal image for both states.
		if (pressedImage == null) {
			pressedImage = normalImage;
		}

		XButton b = new XButton(context,proto);
		b.setText(title);

		int textColor = MANAGER.getColor(buttonData, "textcolor");
		// A result of -1 skips the call, so the button keeps its own text colour; the same rule
		// applies to the background colour below.
		if (textColor != -1) {
			b.setTextColor(textColor);
		}
		int backgroundcolor = MANAGER.getColor(buttonData, "backgroundcolor");
		if (backgroundcolor != -1) {
			b.setBackgroundColor(backgroundcolor);
		}
		Double fontsize = MANAGER.getDouble(buttonData, "fontsize");
		if (fontsize != null) {
			b.setTextSize(fontsize.floatValue());
		}
		
		
		String bimage = (String) MANAGER.getProp(buttonData, "backgroundimage");
		// Background priority: "backgroundimage" through proto.getImage first, then a selector
		// built from "buttonimage" and the pressed image, then the image "generalbutton.xml" from
		// proto. The last one is applied only when proto returns a non-null drawable.
		if (bimage != null ) {			    		
    		Drawable background = proto.getImage(bimage);  	                                             		                    		
    		b.setBackgroundDrawable(background);
    	}
		else if ((normalImage!=null) && (normalImage.indexOf("/")<0)) {			    		
    		Drawable selector = MANAGER.getSelector(normalImage, pressedImage);  	                                             		                    		
    		b.setBackgroundDrawable(selector);
    	}
		else {
			Drawable d = proto.getImage("generalbutton.xml");
			if (d != null) {
				b.setBackgroundDrawable(d);

			}
		}
		
		
		// Every button built here applies the result and dismisses the dialog when clicked.
		b.setOnClickListener(new ButtonListener(context,buttonData, dialog,b));

    	Hashtable action = (Hashtable)MANAGER.getProp(buttonData,"action");
    	if (action!=null) {        		        		    		
    		String s = (String)MANAGER.getProp(action, "currentState");
    		// A null or empty "currentState" falls back to "defaultState", which may itself be
    		// null, leaving state null.
    		if ((s==null) || (s.length()==0)) {
    			s = (String)MANAGER.getProp(action, "defaultState");
    		}        		
    		b.state = s;      		
    	}
    	
		return b;
	}
	
	/**
	 * With a String objectKey, only the "first" column's value is written, and only when it is
	 * non-null. With a Hashtable, each entry's value is resolved through proto.resolveValue
	 * against selectedData and written under the entry's key when the result is non-null. Any
	 * other objectKey, or null, writes nothing. Keys and values are cast to String, so other types
	 * throw, and ButtonListener catches that.
	 */
	protected final void applyResult() {
		Hashtable data;
		if (objectKey!=null) {			
			if (MANAGER.isKindOfClass(objectKey,"String")) {																				
				String v = (String)selectedData.get("first");
				if (v!=null) {
					proto.setProperty((String)objectKey, v);								
				}
			}
			else if (MANAGER.isKindOfClass(objectKey,"Hashtable")) {
				data = (Hashtable)objectKey;
				if (data!=null) {
					Enumeration e = data.keys();
					while (e.hasMoreElements()) {
						String objectkey = (String)e.nextElement();
						String v1 = (String)data.get(objectkey);
						String v2 = (String) proto.resolveValue(selectedData, v1);						
						if (v2!=null)  {
							proto.setProperty(objectkey, v2);							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Click handler for the picker's buttons. The order is fixed: properties are set by
	 * applyResult before the dialog closes and before closeAction runs, so the action sees the
	 * updated properties.
	 */
	public class ButtonListener implements View.OnClickListener {
		private Hashtable data;
		private Context context;
		private AlertDialog dialog;
		
		
		
		/**
		 * This constructor leaves dialog null, so a click applies the result and runs closeAction
		 * but leaves the dialog open.
		 */
		public ButtonListener(Context context,Hashtable data, XButton button) {
			this.data = data;					 
			this.context = context;
		}

		public ButtonListener(Context context,Hashtable data,AlertDialog dialog,XButton button) {
			this.data = data;					 
			this.context = context;		
			this.dialog = dialog; 
		}
		
		
		public void onClick(View view) {			
			try {				
				applyResult();
				if (dialog!=null) {						
					dialog.dismiss();
				}
				
				
			    if (closeAction!=null) {
			    	// The action is evaluated with selectedData as its data; the resulting
			    	// "actions" array is printed entry by entry to standard output before doAction
			    	// runs it.
			    	Hashtable appliedData = (Hashtable)proto.evaluateAction(closeAction, selectedData, true);
			    	System.out.println ("appliedAction "+appliedData);
			    	Object[] actions = (Object[])appliedData.get("actions");
			    	if (actions!=null) {
			    		for (int i=0;i<actions.length;i++) {
			    			System.out.println("action " +actions[i]);
			    		}
			    	}
			    	proto.doAction(context,appliedData);
			    }
			}
			catch (Exception e) {
				// Any exception from these steps is shown as a short toast holding the message and
				// this button's config.
				Toast.makeText(this.context, e.toString()+":"+data, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Touch handler giving image buttons pressed feedback through image levels. Level 1 is shown
	 * while a down or move event stays inside the view's measured bounds, and level 0 otherwise.
	 * Release inside applies the result and dismisses the dialog; release outside only dismisses.
	 */
	public class TouchListener implements View.OnTouchListener {
		private Hashtable data;
		private AlertDialog dialog;
		
		public TouchListener(Context context,Hashtable data,XImageButton imageButton) {
			this.data = data;
		}
		
		public TouchListener(Context context,Hashtable data,AlertDialog dialog,XImageButton imageButton) {
			this.data = data;						
			this.dialog = dialog;
		}
		
		
        public boolean onTouch(View view, MotionEvent event) {
        	boolean processed = false;
        	boolean inside = false;
        	
        	int eventaction = event.getAction(); 
            int X = (int)event.getX(); 
            int Y = (int)event.getY(); 
            int w = view.getMeasuredWidth();
        	int h = view.getMeasuredHeight();				
			// The bounds are strict, so with a width of 100 only X from 1 to 99 counts as inside;
			// a touch at exactly 0 or 100 is outside.
			if (X>0 && X<w && Y>0 && Y<h) {
				inside = true;
			}
   			 
            switch (eventaction) { 
            case MotionEvent.ACTION_DOWN:             
                if (inside) {
                	((ImageButton)view).setImageLevel(1);
                }
                else {
                	((ImageButton)view).setImageLevel(0);
                }
                processed = true;
                break; 
            case MotionEvent.ACTION_MOVE:
                if (inside) {
                	((ImageButton)view).setImageLevel(1);
                }
                else {
                	((ImageButton)view).setImageLevel(0);
                }
                processed = true;
                break; 
            // The level is reset to 0 on release whatever the position, before any result is
            // applied.
            case MotionEvent.ACTION_UP: 
            	((ImageButton)view).setImageLevel(0);
            	try {
            		if (inside) {
            			
            			applyResult();
                        if (dialog!=null) {
                        	dialog.dismiss();
                        }
    		    	}
            		else if (dialog!=null) {
                       	dialog.dismiss();
                    }
    		    				
    			}
    			catch (Exception e) {
    				// Failures here are logged through MANAGER.log, not toasted as in
    				// ButtonListener.
    				MANAGER.log("PROTO-ProcessAction :" +e.toString() + ":"+data);												
    			}
   		    	
                processed = true;
                break;                
            case MotionEvent.ACTION_CANCEL :
            	((ImageButton)view).setImageLevel(0);
            	processed = true;
            	break; 
            case MotionEvent.ACTION_OUTSIDE :
            	((ImageButton)view).setImageLevel(0);
            	processed = true;
            	break; 
            }
            // True for the five handled actions; any other action returns false so it is not
            // consumed.
            return processed;
        }
		
	}
	/**
	 * Returns the first position whose value equals initData, or 0 when initData or the list is
	 * null or nothing matches. For example, with ["a","b","c"], "b" gives 1 and "z" gives 0, the
	 * same as a match on the first item. With a column name, Hashtable items are compared by their
	 * value under that name; without one, only String items can match.
	 */
	private static int indexOfData(Object[] list, String initData,
			String dataColumnName) {
		int selectedIndex = 0;
		String s = null;
		Object o;
		if (initData!=null && list!=null) 
		{		
			if (dataColumnName!=null) 
			{		
				for (int i = 0; i < list.length; i++) {
					o = list[i];
					if (MANAGER.isKindOfClass(o, "String")) {
						s = (String) o;
						if (initData.equals(s)) {
							selectedIndex = i;
							break;
						}
					}
					else if (MANAGER.isKindOfClass(o, "Hashtable")) {
						s = (String) ((Hashtable) o).get(dataColumnName);
						if (s != null) {
							if (s.equals(initData)) {
								selectedIndex = i;
								break;
							}
						}
					}
				}			
			}
			else 
			{
				for (int i = 0; i < list.length; i++) {
					o = list[i];
					if (MANAGER.isKindOfClass(o, "String")) {
						s = (String) o;
						if (initData.equals(s)) {
							selectedIndex = i;
							break;
						}
					}
					else {
						// Printed once for every non-String item checked before a match is found.
						System.out.println("CustomPicker error:no dataColumnName:"+initData+":"+o);
					}
				}
			}
		}
		return selectedIndex;
	}

	/**
	 * A String item is stored as it is, a Hashtable item by its dataColumnName value; an
	 * out-of-range index is caught and only logged.
	 */
	protected final void selectData(Object[] list, String key, int index, String dataColumnName) {
		try {
			// An index outside the array throws ArrayIndexOutOfBoundsException, which lands in the
			// catch below.
			Object data = list[index];
			if (MANAGER.isKindOfClass(data, "String")) {
				selectedData.put(key,data);
			}
			else {
				// Hashtable rejects null keys and values, so a null dataColumnName or an item
				// lacking that field throws here. The catch then logs it, and the column keeps its
				// previous value in selectedData.
				selectedData.put(key,((Hashtable) data).get(dataColumnName));
			}
		} catch (Exception e) {
			System.out.println("SetSelectedData  " +e.toString()+":"+key+":"+index+":"+dataColumnName);
		}
	}
    
}
