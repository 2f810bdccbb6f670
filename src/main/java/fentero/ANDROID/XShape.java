/*
 * Draws a vector shape inside a layout view, either from a list of command names with argument
 * arrays or from a prebuilt XPath, and can reveal its stroked lines one step at a time. onDraw
 * picks one source in this order: the offscreen animation bitmap if present, else the command list
 * through drawCommands, else the path through drawPath. drawPath with a nonzero duration starts
 * the animation: it takes the path's commands, draws each line into the offscreen bitmap from
 * Handler messages paced by a background thread, and at the end drops the bitmap and commands so
 * later draws fall back to the static path. Touch handling swaps the normal and highlight colors
 * on press and, on a release inside the shape, runs the configured action through proto.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Hashtable;

public class XShape extends XAbsLayout {
	
	/**
	 * Receives variable substitution and action dispatch when the shape is tapped; when it is
	 * null, a tap never runs an action.
	 */
	PROTO proto;
	
	public XShape(Context context) {
		super(context);
		// Layouts skip onDraw by default; clearing this flag lets the shape paint itself.
		setWillNotDraw(false);
	}
	
	public XShape(Context c,AttributeSet attributes) {
		super(c,attributes);
	}
	
	/**
	 * The normal fields hold the values in effect before a press so that release can restore them;
	 * they are written only on ACTION_DOWN inside the hit region.
	 */
	public int normalFillColor;
    public int fillColor;
    public int strokeColor;
    public int lineWidth;
    
    public int normalStrokeColor;
    public int normalLineWidth;
    
    /**
     * A value of -1 turns the matching highlight off; the line width is only swapped together with
     * the stroke color.
     */
    public int highlightFillColor;
    public int highlightStrokeColor;
    public int highlightLineWidth;
    
	/**
	 * Set only by closePath; drawPath fills the path only when this is true.
	 */
	private boolean closed = false;
	
	Paint paint;
	
	/**
	 * Built by setPath(XPath); while it is null, onTouch ignores every event.
	 */
	Region hitRegion;
	
	public XShape(Context c, Hashtable attributes) {
		super(c);
		params = attributes;
		// Entries alternate: a command name, then for most names its argument array in the next
		// slot.
		commands = MANAGER.getStrArray(attributes,"commands");
		this.frame = MANAGER.getCGRect(attributes,"pos");
		// Any value under "movecenter" turns centering off. When the key is absent, drawCommands
		// shifts every coordinate by half the frame size, so a 200x100 frame draws moveTo 0,0 at
		// 100,50.
		if (attributes.get("movecenter")==null) {
			moveCenter = true;
		} else {
			moveCenter = false;
		}
		setWillNotDraw(false);
	}
	
	Hashtable params;
	Hashtable variables;

	
	public XShape(Context c, Hashtable attributes, Hashtable data, PROTO proto) {
		super(c);
		params = attributes;
		variables = data;
		this.proto = proto;
		setOnTouchListener(new TouchListener(c, data));
		
		if (attributes.get("movecenter")==null) {
			moveCenter = true;
		} else {
			moveCenter = false;
		}
		// The stroke highlight reads the attributes highlightPathColor and highlightPathThick, not
		// names that match the fields.
		highlightFillColor   = MANAGER.getColor(attributes,"highlightFillColor",-1);
		highlightStrokeColor = MANAGER.getColor(attributes,"highlightPathColor",-1);
		highlightLineWidth   = MANAGER.getInt(attributes,"highlightPathThick",0);
		setWillNotDraw(false);
	}
		
	class TouchListener implements OnTouchListener {
		private XShape shape=XShape.this;
		private Context context;
		
		public TouchListener(Context c,Hashtable t) {
			context = c;
		}
		
		/**
		 * Consumes ACTION_DOWN only inside the hit region, so the view keeps receiving that
		 * gesture. UP and CANCEL undo the highlight, and only an UP inside the region fires the
		 * action.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			Region r = shape.hitRegion;
			try {
				if (r!=null) {
					int eventAction = event.getAction();
					int x = (int) event.getX();
					int y = (int) event.getY();
					
					// The hit test uses view-local coordinates truncated to int.
					boolean isOnShape = shape.hitRegion.contains(x, y); 
					
					int w = v.getMeasuredWidth();
					int h = v.getMeasuredHeight();
						
					if (event.getAction() == MotionEvent.ACTION_DOWN ) {
						if (isOnShape) {
							if (shape.highlightStrokeColor != -1) {
								// Saving the current values before overwriting them lets UP or
								// CANCEL restore them.
								shape.normalStrokeColor = shape.strokeColor;
								shape.strokeColor       = shape.highlightStrokeColor;
								shape.normalLineWidth   = shape.lineWidth;
								shape.lineWidth         = shape.highlightLineWidth;
							}
							if (shape.highlightFillColor != -1) {		
								shape.normalFillColor = shape.fillColor;			
								shape.fillColor = shape.highlightFillColor;
							}
							if (shape.highlightStrokeColor != -1 || shape.highlightFillColor != -1) {
								shape.invalidate();
							}
						} else {
							// Returning false on a press outside the shape lets the touch fall
							// through to views below and stops the rest of that gesture from
							// reaching this listener.
							return false;
						}
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						// Unhighlight
						if (shape.highlightStrokeColor != -1) {
							shape.strokeColor = shape.normalStrokeColor;
							shape.lineWidth   = shape.normalLineWidth;
						}
						if (shape.highlightFillColor != -1) {						
							shape.fillColor   = shape.normalFillColor;
						}
						if (shape.highlightStrokeColor != -1 || shape.highlightFillColor != -1) {
							shape.invalidate();
						}
						// Doaction
						if (isOnShape && event.getAction() == MotionEvent.ACTION_UP) {		
							Hashtable action = (Hashtable) shape.params.get("action");
							MANAGER.log("UP:" + shape.params);
							if (shape.proto != null && action != null) {
								try {
									// Substitutes the shape's variables into the action table
									// before dispatch; any failure is logged, so a bad action does
									// not break touch handling.
									action = (Hashtable) shape.proto.applyAllVariables(action,shape.variables);	
									shape.proto.processAction(context, action, shape.variables);
								} catch (Exception e) {
									MANAGER.log("TouchException " + e.toString());
								}
							}
						}
						return true;
					}
				}
			} catch (Exception e) {
				MANAGER.log("TouchException " + e.toString());
			}
			return false;
		}
	}
	
	public void setDuration(float duration) {
		this.duration = duration;
	}
	
	public void closePath() {
		path.close();
		closed = true;
	}
	
	/*CONVENIENCE METHODS*/
	public void setNeedsDisplay() {
		invalidate();
	}
	
	/**
	 * Stores the path and derives the hit region as the path clipped to its bounding box, with the
	 * box edges truncated to int. Does not invalidate the view.
	 */
	public void setPath(XPath p) {
		path = p;		    
		
		RectF rectF = new RectF();
		path.computeBounds(rectF, true);
		
		hitRegion = new Region();
		hitRegion.setPath(path, new Region((int) rectF.left,(int) rectF.top,(int) rectF.right,(int) rectF.bottom));
	}
	
	/**
	 * onDraw prefers the command list over the path, so these commands replace a path drawn
	 * earlier unless an animation bitmap is being shown.
	 */
	public void setPath(Object[] commands) {
		this.commands = commands;
		invalidate();
	}
	
	/**
	 * Replaces the path without rebuilding hitRegion or redrawing, so touches still test the
	 * previous outline.
	 */
	public void animatePath(XPath p) {
		path = p;		    
	}
	
	Object[] commands;	
	private CGRect frame;
	
	/**
	 * Stores a fresh Paint in the shared field on every call. With no duration, it fills only a
	 * closed path and strokes only when strokeColor is not -1. With a duration, it draws nothing
	 * now and restarts the animation from the first command.
	 */
	public void drawPath(XPath path, Canvas canvas) {
	
		paint = new Paint();
		paint.setAntiAlias(true);

		if (duration==0) {
			if (closed) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fillColor);
				canvas.drawPath(path, paint);
			}
			if (strokeColor != -1) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(strokeColor);
				paint.setStrokeWidth(lineWidth);
				paint.setStrokeJoin(Paint.Join.ROUND);  
				canvas.drawPath(path, paint);
			} 
		} else {
			if (strokeColor != -1) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(strokeColor);
				paint.setStrokeWidth(lineWidth);
				paint.setStrokeJoin(Paint.Join.ROUND);  
				commandIndex = 0;
				// The argument becomes the per-step delay, so 0.01 gives 10 ms between commands.
				animationStart(0.01f);
			} 
		}
	}
	
	
	/**
	 * Zero means the path is drawn at once; any other value only selects the animated branch of
	 * drawPath, and its size is never used as a time.
	 */
	float duration = 0;
	float currentX;
	float currentY;
	/**
	 * Added to every coordinate. drawCommands sets them when centering, and startAnimation resets
	 * them to zero.
	 */
	float offsetX = 0;
	float offsetY = 0;
	
	
	/**
	 * Blocks the calling thread for 50 ms and then handles one command the same way as a frame
	 * message in startAnimation.
	 */
	public void processStep() {	
		try {
			Thread.sleep(50);
			if (commandIndex < commands.length) {
				Object command = commands[commandIndex];
				if (command.equals("moveTo")) {
					float[] args = MANAGER.getRealArray(commands[commandIndex+1]);
					if (args != null && args.length >= 2) {
						currentX = args[0] + offsetX;
						currentY = args[1] + offsetY;
						// This increment skips the argument slot; together with the one after the
						// branches, a command with arguments advances the index by 2.
						commandIndex++;
					}
				} else if (command.equals("addLine") || command.equals("lineTo")) {
					float[] args = MANAGER.getRealArray(commands[commandIndex+1]);
					if (args != null && args.length >= 2) {
						animCanvas.drawLine(currentX, currentY, args[0]+offsetX, args[1]+offsetX, paint);
						currentX = args[0] + offsetX;
						currentY = args[1] + offsetX;
						commandIndex++;
					}
				}
				commandIndex++;
				invalidate();
			}
		} catch (Exception e) {
			System.out.println("Handle Error :" + commandIndex + ":" + e.toString());
		}
	}
	
	
	/**
	 * A background thread sends one frame message every animationTime seconds until commandIndex
	 * reaches the end, then sends one end message; for example, 0.01 gives delayMillis 10. Only
	 * the handler advances commandIndex, so the thread's loop depends on those messages being
	 * handled.
	 */
	public void startAnimation(final float animationTime)
	{
		offsetX = 0;
		offsetY = 0;
		final long delayMillis = (long) (1000*animationTime);
		final XShape shape = this;
		if (commands != null) {
			// A Handler made this way binds to the calling thread's Looper, so this method must
			// run on a thread with a looper, such as the UI thread during drawing.
			final Handler frameHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						int what = msg.what;
						try {
							if (what==0) {
								if (commandIndex < commands.length) {
									Object command = commands[commandIndex];
									if (command.equals("moveTo")) {
										float[] args = MANAGER.getRealArray(commands[commandIndex+1]);
										if (args != null && args.length >= 2) {
											currentX = args[0] + offsetX;
											currentY = args[1] + offsetY;
											commandIndex++;
										}
									} else if (command.equals("addLine") || command.equals("lineTo")) {
										float[] args = MANAGER.getRealArray(commands[commandIndex+1]);
										if (args != null && args.length >= 2) {
											animCanvas.drawLine(currentX, currentY, args[0]+offsetX, args[1]+offsetX, paint);
											currentX = args[0] + offsetX;
											currentY = args[1] + offsetX;
											commandIndex++;
										}
									}
									commandIndex++;
									invalidate();
								}
							}
						} catch (Exception e) {
							System.out.println("Handle Error :" + commandIndex + ":" + e.toString());
						}
					}
			};
		
			final Handler endHandler = new Handler() {
	    					@Override
	    					public void handleMessage(Message msg) {
	    						if (msg.what==0)  {
	    							try {
		    							// With the bitmap and commands cleared and duration at
		    							// zero, onDraw falls back to drawPath, which then draws
		    							// the whole path statically instead of restarting the
		    							// animation.
		    							offscreenBitmap = null;
		    							animCanvas = null;
		    							commands = null;
		    							shape.setDuration(0);
	    								shape.invalidate();
	    							} catch (Exception e) {
	    								System.out.println("onAnimationEnd Error :" + e.toString());
	    							}
	    						}
		    				}
	    	};
	    	
		    Thread doActionThread = new Thread() {
	    		@Override
	    		public void run() {
	    			try {	    				
	    				while (commandIndex < commands.length) {
	    					Thread.sleep(delayMillis);
        					Message msg = Message.obtain();
	    					msg.what = 0;
	    					frameHandler.sendMessage(msg);    					
	    				}
    					Message msg = Message.obtain();
    					msg.what = 0;
	    				endHandler.sendMessage(msg);    					
	    			
	    			} catch (Exception e) {
	    					System.out.println("doActionThread Error :" + e.toString());
	    			}
	    			return ;
	    		}
	    	};
	    	doActionThread.start();
		} else {
			MANAGER.log("ANIMATION END");
		}

	}
	
	private boolean moveCenter = false;

	/**
	 * Does nothing if there is no path or the path yields no commands. The bitmap takes the view
	 * frame's size truncated to int; a zero width or height makes createBitmap throw, and that
	 * exception reaches the catch in onDraw.
	 */
	public void animationStart(float animationTime) {
		
		if (path != null) {
			// Reuses the commands field; while offscreenBitmap is set, onDraw shows the bitmap
			// instead of drawing these commands.
			commands = path.getCommands();
			this.frame = MANAGER.getFrame(this);
		
			// animate start path
			if (commands != null) {
				offscreenBitmap = Bitmap.createBitmap((int) frame.size.width, (int) frame.size.height,
			            Bitmap.Config.ARGB_8888);			
				animCanvas = new Canvas(offscreenBitmap);
				paint = new Paint();
				paint.setAntiAlias(true);
				if (strokeColor != -1) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(strokeColor);
					paint.setStrokeWidth(lineWidth);
					paint.setStrokeJoin(Paint.Join.ROUND);  
				} 
				startAnimation(animationTime);
			}
		}
	}
	
	Bitmap offscreenBitmap;
	Canvas animCanvas = null;
	XPath path = null;
	int commandIndex = 0;
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (offscreenBitmap != null) {
		        Paint paint = new Paint();
		        paint.setAntiAlias(true);
				canvas.drawBitmap(offscreenBitmap,0,0,paint);
			} else if (commands != null) {
				drawCommands(canvas);
			} else if (path != null) {
				drawPath(path,canvas);
			} 
		} catch (Exception e) {
			MANAGER.log("XShape onDraw exception " + e.toString());
		}
	}
			
	/**
	 * Rebuilds the whole drawing on every frame. Path commands add to one XPath, style commands
	 * change the current paint or colors, and strokePath, fillPath and drawPath paint the path
	 * built so far. Fill and stroke start from fixed default colors.
	 */
	private void drawCommands(Canvas canvas) throws Exception {
		
		if (moveCenter) {
			CGRect frame = MANAGER.getFrame(this);
			if (params != null && params.get("movecenter")==null && frame != null) {
				offsetX = frame.size.width / 2;
				offsetY = frame.size.height / 2;
			} else {
				offsetX = 0;
				offsetY = 0;
			}
		} 
		
		if (commands != null) {
			Paint paint = new Paint();
	        paint.setAntiAlias(true);

			int fillColor   = MANAGER.getColor("1,1,0,1");
			int strokeColor = MANAGER.getColor("0,0,0,1");
			int i=0;
			XPath path = new XPath();

			while (i < commands.length) {
				Object command = commands[i]; 
			
				if (command.equals("moveTo")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					if (args != null && args.length >= 2) {
						path.moveTo(args[0]+offsetX,args[1]+offsetY);
						i++;
					}
				} else if (command.equals("addLine") || command.equals("lineTo")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					if (args != null && args.length >= 2) {
						path.lineTo(args[0]+offsetX,args[1]+offsetY);
						i++;
					} 
				} else if (command.equals("pathThick")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					paint.setStrokeWidth(args[0]);
					i++;	
				} else if (command.equals("pathColor")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					strokeColor = MANAGER.getColor(args);
					i++;
				} else if (command.equals("fillColor")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					fillColor = MANAGER.getColor(args);
					i++;		
				} else if (command.equals("quadTo")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					path.quadTo(args[0]+offsetX, args[1]+offsetY,args[2] + offsetX, args[3] +offsetY);

				} else if (command.equals("addRect")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					// Arguments are x, y, width and height; with no offset, 10,20,30,40 gives a
					// rectangle from 10,20 to 40,60.
					path.addRect(args[0]+offsetX, args[1]+offsetY,args[2] + args[0] + offsetX, args[3] + args[1] +offsetY, Path.Direction.CW);
				} else if (command.equals("addEllipse") || command.equals("fillEllipse")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					if (args != null) {
						// Uses the same x, y, width and height layout as addRect for the oval's
						// bounding box.
						path.addOval(new RectF(args[0]+offsetX, args[1]+offsetY,args[0]+offsetX+args[2], args[1]+offsetY+args[3]), Path.Direction.CW);
						i++;
					} 
				} else if (command.equals("addArc")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					path.moveTo(offsetX, offsetY);
					if (args != null) {
						// Arguments are center x, center y, radius, start angle and end angle in
						// degrees; the sweep is end minus start, so 0 and 90 sweep 90 degrees.
						path.addArc(new RectF(args[0]+offsetX-args[2], args[1]+offsetY-args[2],args[0]+offsetX+args[2], args[1]+offsetY+args[2]),  args[3], args[4]-args[3]);
						i++;
					} 
				} else if (command.equals("arcTo")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					if (args != null) {
						// Unlike addArc, arcTo joins the arc to the current point with a line.
						path.arcTo(new RectF(args[0]+offsetX-args[2], args[1]+offsetY-args[2],args[0]+offsetX+args[2], args[1]+offsetY+args[2]),  args[3], args[4]-args[3]);
						i++;
					} 
				} else if (command.equals("setDashLine")) {
					float[] args = MANAGER.getRealArray(commands[i+1]);
					// The whole array, an even count of two or more values, becomes the dash
					// intervals with a phase of 1.
					if (args != null && args.length >= 2 && args.length % 2 == 0) {
						paint.setPathEffect(new DashPathEffect(args, 1));
						i++;
					}
				} else if (command.equals("strokePath")) { 
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(strokeColor);
					canvas.drawPath(path,paint);
				} else if (command.equals("fillPath")) {				
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(fillColor);
					canvas.drawPath(path,paint);
				} else if (command.equals("closePath")) { 
					path.close();
				} else if (command.equals("beginPath")) { 
					// Resets the path and the paint, which also drops stroke width and dash; the
					// chosen colors are locals and carry over.
					path = new XPath();
					paint = new Paint();
					paint.setAntiAlias(true);
				} else if (command.equals("drawPath")) { 
					// Fills and then strokes the same path with the current paint.
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(fillColor);
					canvas.drawPath(path,paint);
					
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(strokeColor);
					canvas.drawPath(path,paint);
				} 
			
				// Every command advances by one here; commands that consumed an argument slot have
				// already added one more.
				i++;
			}
		}
	}
}
