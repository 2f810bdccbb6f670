package fentero.ANDROID;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the sensor and gesture listener interfaces itself, so registSensor registers the
 * instance with the SensorManager and the property-reading constructors pass it to GestureDetector
 * as the listener.
 */
public class XAbsLayout extends RelativeLayout implements SensorEventListener, GestureDetector.OnGestureListener, XEventReceiver,XLayout {

    // runs an "onAnimationEnd" action of the parent controller on the UI thread
    Handler  actionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message object must be a Hashtable holding the controller under "parent" and the
            // action under "action". The listener built in animateView posts exactly that pair
            // when an effect has an "onAnimationEnd" entry. A failed cast or an exception from the
            // action is logged rather than thrown.
            try {
                Hashtable tempData = (Hashtable) msg.obj;
                PROTO parent = (PROTO) tempData.get("parent");
                Hashtable action = (Hashtable) tempData.get("action");
                parent.doAction(context, action);
            } catch (Exception e) {
                MANAGER.log("onAnimationEndler exception:" + e.toString());
            }
        }
    };

    // removes the "target" view on the UI thread
    Handler removeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages come from unloadAnimationListener when a hide animation ends, and from
            // startAnimation2 after its last step when hidden is set. removeController runs after
            // the removal, so tempController's drawables are released whenever a child is dropped
            // this way. The target lookup sits outside the try, so only failures of the removal
            // itself are caught.
            View target = (View) ((Hashtable) msg.obj).get("target");
            try {
                removeView(target);
                removeController();
            } catch (Exception e) {
                System.out.println("removeHandler fail " + e.toString());
            }
        }
    };

    // applies the "params" layout to the "target" view on the UI thread
    Handler  animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Fed by the stepping threads of endAnimation and startAnimation2. Each thread sends
            // all its steps with one shared Hashtable and overwrites "params" before every send.
            // This handler therefore applies whatever params the Hashtable holds when the message
            // is handled, which can be a later step than the one that sent it.
            Hashtable tempData = (Hashtable) msg.obj;
            View target = (View) tempData.get("target");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tempData.get("params");
            try {
                updateViewLayout(target, params);
            } catch (Exception e) {
                System.out.println("animationHandler fail " + target + ":" + e.toString());
            }
        }
    };

    /**
     * Set from the "doNotScale" property. When true, onMeasure hands RelativeLayout measure specs
     * of 0, which is MeasureSpec mode UNSPECIFIED with size 0, so the layout and its children are
     * measured without the parent's limits.
     */
    private boolean doNotScale = false;
    /**
     * Next insertion index for addView with bottom set to false. It starts at 0 and increments
     * after each such insert. Those children therefore stay in call order beneath views appended
     * at the end: the first goes to index 0, the second to index 1, and so on.
     */
    int viewIndex = 0;
    private String pendingName = null;
    public boolean inflated = false;
    private double[] frameValues = null;
    /**
     * Controller whose drawables removeController releases. removeHandler and replaceView call
     * removeController after they take a child out.
     */
    public XController tempController = null;
    
    /**
     * With no controller the method only logs. Afterwards tempController is null until something
     * assigns it again.
     */
    public void removeController(){
    	System.out.println("REMOVE CONTROLLER");
    	if(tempController != null){
    		System.out.println("REPLACE CONTROLLER:"+tempController.plistUrl);
    		tempController.unbindDrawables();
    	}
    	tempController = null;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (doNotScale) {
            super.onMeasure(0, 0);
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    	
    }
    
    /**
     * Returns false for every event, so the layout claims no Hashtable event offered through
     * XEventReceiver.
     */
    @Override
    public boolean sendEvent(Hashtable eventData) throws Exception {
        return false;
    }

    /**
     * Acts only when an "onAccellAction" property was read, which only the four-argument
     * constructor and initXAbsLayout do. It pairs with registSensor.
     */
    public void unregistSensor() {
        if (onAccelAction != null)
            MANAGER.mSensorManager.unregisterListener(this);
    }

    /**
     * Registers this layout as the accelerometer listener at the UI rate and records it in
     * proto.sensorLayouts. proto is assigned on the same two paths that read onAccelAction, so the
     * guard ties this call to a layout set up with a proto.
     */
    public void registSensor() {
        if (onAccelAction != null) {
            accelerometer = MANAGER.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            MANAGER.mSensorManager.registerListener(this, accelerometer, MANAGER.mSensorManager.SENSOR_DELAY_UI);
            proto.sensorLayouts.add(this);
        }
    }

    /**
     * Point mass whose position is kept in meters. computePhysics advances it with a
     * position-Verlet step, and resolveCollisionWithBounds converts it to pixels through the
     * owner's pxPerMeterX and pxPerMeterY and clamps it to the floating area.
     */
    class Particle {

        private float posX;
        private float posY;

        private float accelX;
        private float accelY;

        private float prevX;
        private float prevY;

        private XAbsLayout owner = XAbsLayout.this;
        private float width = 100;
        private float height = 100;
        private float damping;

        /**
         * Takes the layout's size at construction time; resolveCollisionWithBounds reads the size
         * again on each call.
         */
        Particle() {
            width = XAbsLayout.this.getWidth();
            height = XAbsLayout.this.getHeight();
            // Damping is 0.9 plus a random spread. Math.random() in [0,1) minus 0.5 gives
            // [-0.5,0.5); times DRAG 0.2 that is [-0.1,0.1), so each particle damps with a factor
            // in [0.8,1.0).
            damping = ((float) Math.random() - 0.5f) * DRAG + DAMPING;
        }

        public void computePhysics(float gx, float gy, float dt, float velocityScale) {

            // The velocity is implied by posX−prevX, scaled by damping and velocityScale, and the
            // stored acceleration is added times dt². Example: posX 1.0, prevX 0.9, damping 0.9,
            // velocityScale 1, accelX −2, dt 0.1 gives 1.0 + 0.09 − 0.02 = 1.07. The new
            // acceleration is stored only after the move, so gx and gy first act on the next call.
            float dt2 = dt * dt;
            float x = posX + damping * velocityScale * (posX - prevX) + accelX * dt2;
            float y = posY + damping * velocityScale * (posY - prevY) + accelY * dt2;

            prevX = posX;
            prevY = posY;

            posX = x;
            posY = y;

            // Multiplying by 1000 and then by 0.001 leaves about −gx, so gx 9.8 gives an accelX of
            // about −9.8.
            accelX = -gx * 1000 * 0.001f;
            accelY = -gy * 1000 * 0.001f;

        }

        /**
         * Clamps the particle in pixel space and writes the result back in meters. xmax and ymax
         * are the largest left and top offsets at which the layout still fits the floating area.
         * Example: floating width 400 and layout width 300 give xmax 100. At 160 dpi pxPerMeterX
         * is about 6299, so posX 0.02 m is about 126 px and is reset to 100/6299 ≈ 0.0159 m.
         * Negative positions snap to 0.
         */
        public void resolveCollisionWithBounds() {

            float xmax = 100;
            float ymax = 100;

            width = owner.getWidth();
            height = owner.getHeight();

            // Without a "floatingArea" property, an area 100 px larger than the layout in each
            // direction is created and kept on the owner. That gives a travel range from 0 to 100
            // px on each axis.
            if (owner.floatingArea==null) {
                owner.floatingArea = new CGRect();
                owner.floatingArea.size.width = (width + 100);
                owner.floatingArea.size.height = (height + 100);
            }

            if (owner.floatingArea != null) {
                xmax = owner.floatingArea.size.width - width;
                ymax = owner.floatingArea.size.height - height;
            }
            float x = posX;
            float y = posY;

            float px = owner.pxPerMeterX;
            float py = owner.pxPerMeterY;

            x = x * px;
            y = y * py;

            if (x > xmax) {
                posX = xmax / px;
            } else if (x < 0) {
                posX = 0;
            }

            if (y > ymax) {
                posY = ymax / py;
            } else if (y < 0) {
                posY = 0f;
            }

        }

    }

    /**
     * Removes the target when its animation ends, but only when it was built with a null endFrame.
     * startAnimation builds it that way for hide animations. Move animations pass their end frame
     * and keep the view. The removal is posted to removeHandler instead of being done inside the
     * callback, and the posted Hashtable carries the view under "target".
     */
    public class unloadAnimationListener implements Animation.AnimationListener {

        private XAbsLayout owner = XAbsLayout.this;
        private float[] endFrame = null;

        public unloadAnimationListener(ViewGroup group, View child, float[] endFrame){
            parentGroup = group;
            target = child;
            this.endFrame = endFrame;
        }

        private ViewGroup parentGroup;
        private View target;
        @Override
        public void onAnimationEnd(Animation arg0) {
            try {
                if (endFrame == null) {
                    if (parentGroup != null && target != null) {
                        Hashtable tempData = new Hashtable();
                        tempData.put("target", target);
                        Message m = Message.obtain();
                        m.what = 0;
                        m.obj = tempData;

                        owner.removeHandler.sendMessage(m);

                    }
                }

            }catch(Exception e){
                System.out.println("onAnimationEnd:"+e.toString());
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }
    }

    private Sensor accelerometer;
    Context context;      private Hashtable properties;
    /**
     * Action descriptions from the properties, each passed to parentController.doAction. Before
     * each dispatch the four touch tables get the MotionEvent, this layout and the controller
     * written into them under "MotionEvent", "TargetObject" and "ParentController". The same
     * Hashtable therefore carries the latest event from one call to the next.
     */
    private Hashtable onTouchAction;
    private Hashtable onTouchBegin;
    private Hashtable onTouchMove;
    private Hashtable onTouchEnd;
    private Hashtable leftSwipeEvent;
    private Hashtable rightSwipeEvent;
    private Hashtable upSwipeEvent;
    private Hashtable downSwipeEvent;
    private Hashtable onSingleTapUp;
    private Hashtable onLongPress;

    /**
     * Created only when a swipe, single-tap or long-press action exists. Whether it exists also
     * decides whether onTouchEvent returns early after a touch action.
     */
    private GestureDetector gestureDetector;

    private float dpiX;
    private float dpiY;

    /**
     * Pixels per meter: the screen dpi divided by 0.0254 m per inch, so 320 dpi gives about 12598.
     * They are set only where DisplayMetrics are read, in the four-argument constructor and
     * initXAbsLayout. Particle uses them to convert between meters and pixels.
     */
    private float pxPerMeterX;
    private float pxPerMeterY;
    private PROTO proto;
    /**
     * Read from the properties key "onAccellAction", spelled as it stands. A non-null value
     * enables registSensor and unregistSensor.
     */
    private Hashtable onAccelAction;
    /**
     * Region in pixels that the Particle is kept inside. It comes from the "floatingArea"
     * property, or resolveCollisionWithBounds creates it when absent.
     */
    CGRect floatingArea;
    /**
     * Where the last ACTION_DOWN landed. onTouchEvent compares the ACTION_UP point against it to
     * tell a tap from a drag.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;

    /**
     * DAMPING is the mean and DRAG the width of each Particle's random damping factor.
     */
    private static final float DAMPING = 0.9f;
    private static final float DRAG = 0.2f;

    /**
     * Target of every doAction dispatch. Only the four-argument constructor and initXAbsLayout
     * assign it. The animation methods also collect their animations in its animations Vector when
     * it is set.
     */
    PROTO parentController;
    public XAdapter adapter;

    /**
     * Returning true claims the down event. The GestureDetector then returns true for ACTION_DOWN,
     * so onTouchEvent keeps receiving the move and up events that flings, taps and long presses
     * need.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    /**
     * Turns a fling into one of four swipe actions. More than 250 px of vertical travel rejects
     * the fling at once. Otherwise left, right, down and up are tested in that order. Each needs
     * more than 120 px of travel along its axis and more than 200 px/s of speed on that axis.
     * Because the first test caps vertical travel, a down or up swipe needs more than 120 and at
     * most 250 px, and is only reached when both horizontal tests fail.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                           float velocityY) {

        try {
            MANAGER.log("FLING");
            final int SWIPE_MIN_DISTANCE = 120;
            final int SWIPE_THRESHOLD_VELOCITY = 200;
            if (Math.abs(event1.getY() - event2.getY()) > 250)
                return false;

            // Example: down at x 400 and up at x 250, with 30 px of vertical drift and velocityX
            // −900. 150 > 120 and 900 > 200, so the left swipe action runs.
            if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                if (leftSwipeEvent != null) {

                    try {
                        parentController.doAction(context, leftSwipeEvent);
                    } catch (Exception e) {
                    }

                    return true;

                }

            } else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                // The return values differ by direction. Left returns true after dispatch. Right,
                // down and up return false when doAction completes and true when it throws. A
                // direction with no configured action falls through to the final true.
                if (rightSwipeEvent != null) {
                    try {
                        parentController.doAction(context, rightSwipeEvent);
                        return false;
                    } catch (Exception e) {
                        return true;
                    }

                }

            } else if (event2.getY() - event1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (downSwipeEvent != null) {

                    try {
                        parentController.doAction(context, downSwipeEvent);
                        return false;
                    } catch (Exception e) {
                        return true;
                    }

                }

            } else if (event1.getY() - event2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (upSwipeEvent != null) {

                    try {
                        parentController.doAction(context, upSwipeEvent);
                        return false;
                    } catch (Exception e) {
                        return true;
                    }

                }

            }
        } catch (Exception e) {
        }
        return true;

    }

    /**
     * Runs the onLongPress action. Exceptions from doAction, including one from a missing
     * controller, are discarded.
     */
    @Override
    public void onLongPress(MotionEvent arg0) {
        if (onLongPress != null) {

            try {
                parentController.doAction(context, onLongPress);
            } catch (Exception e) {
            }

        }

    }

    /**
     * Reports every scroll as handled without running an action.
     */
    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {

        return true;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    /**
     * Returns true whenever an onSingleTapUp action exists, even when doAction throws, and false
     * otherwise.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        boolean result = false;

        if (onSingleTapUp != null) {

            try {
                parentController.doAction(context, onSingleTapUp);
            } catch (Exception e) {
            }

            result = true;
        }

        return result;
    }

    /**
     * For each event the branches run in a fixed order: tap on ACTION_UP, end on ACTION_UP, begin
     * on ACTION_DOWN, move on ACTION_MOVE, then the GestureDetector. With no detector, an up event
     * that reaches the tap branch returns there whether or not the tap fired. onTouchEnd therefore
     * runs on an up only when onTouchAction is unset or a detector exists.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }

        if (onTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {

            // The squared distance avoids a square root: below 100 means the finger moved less
            // than 10 px. Example: down at (50,50) and up at (56,57) give 36 + 49 = 85, so the
            // action fires. Up at (58,57) gives 64 + 49 = 113, so it does not.
            float dist2 = (touchDownX - event.getX())
                    * (touchDownX - event.getX()) + (touchDownY - event.getY())
                    * (touchDownY - event.getY());

            if (dist2 < 100) {

                onTouchAction.put("MotionEvent", event);
                onTouchAction.put("TargetObject", this);

                if (parentController != null) {
                    onTouchAction.put("ParentController", parentController);

                    try {
                        parentController.doAction(context, onTouchAction);
                    } catch (Exception e) {
                    }

                }
            }

            if (gestureDetector == null)
                return true;

        }

        // Unlike the tap branch, the end action fires on every up it reaches, however far the
        // finger moved.
        if (onTouchEnd != null && event.getAction() == MotionEvent.ACTION_UP) {

            onTouchEnd.put("MotionEvent", event);
            onTouchEnd.put("TargetObject", this);

            if (parentController != null) {
                onTouchEnd.put("ParentController", parentController);

                try{ parentController.doAction(context, onTouchEnd);}catch(Exception e){}

                if (gestureDetector == null)
                    return true;
            }

        }

        // Begin and move actions run on each down and move event. Like the end action, they return
        // early only when a controller exists and no GestureDetector does.
        if (onTouchBegin != null && event.getAction() == MotionEvent.ACTION_DOWN) {

            onTouchBegin.put("MotionEvent", event);
            onTouchBegin.put("TargetObject", this);

            if (parentController != null) {
                onTouchBegin.put("ParentController", parentController);
                try {
                    parentController.doAction(context, onTouchBegin);
                } catch (Exception e) {
                }

                if (gestureDetector == null)
                    return true;
            }

        }

        if (onTouchMove != null && event.getAction() == MotionEvent.ACTION_MOVE) {

            onTouchMove.put("MotionEvent", event);
            onTouchMove.put("TargetObject", this);

            if (parentController != null) {
                onTouchMove.put("ParentController", parentController);

                 try {
                     parentController.doAction(context, onTouchMove);
                 }catch(Exception e){
                 }
                if (gestureDetector == null)
                    return true;
            }
       }
        // The gesture detector exists only when a swipe, single-tap or long-press action was
        // configured, as checked in the constructors. Without it the down is still taken when a tap,
        // move or end action waits for the events that follow it.
        if (gestureDetector != null)
            return gestureDetector.onTouchEvent(event);
        else
            return onTouchAction != null || onTouchMove != null || onTouchEnd != null;

    }

    /**
     * These three overloads place the child at its wrapped size by passing WRAP_CONTENT to the
     * sized versions below.
     */
    public void addViewToLeft(View childView, int leftMargin,
                              int topMargin, int rightMargin, int bottomMargin) {

        addViewToLeft(childView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, leftMargin,
                topMargin, rightMargin, bottomMargin);
    }

    public void addViewToRight(View childView, int leftMargin,
                               int topMargin, int rightMargin, int bottomMargin) {

        addViewToRight(childView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, leftMargin,
                topMargin, rightMargin, bottomMargin);
    }

    public void addViewToCenter(View childView, int leftMargin,
                                int topMargin, int rightMargin, int bottomMargin) {

        addViewToCenter(childView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, leftMargin,
                topMargin, rightMargin, bottomMargin);
    }

    /**
     * sx and sy scale sizes and margins, and psx and psy scale positions. All four delegate to
     * MANAGER, so the placement and animation methods here share its conversion.
     */
    public int sx(int x) {
        return MANAGER.scaleX(x);
    }

    public int sy(int y) {
        return MANAGER.scaleY(y);
    }

    public float psx(float x) {
        return MANAGER.scalePositionX(x);
    }

    public float psy(float y) {
        return MANAGER.scalePositionY(y);
    }

    /**
     * Width, height and margins are given unscaled and converted here. The child is pinned to the
     * parent's left edge and centered vertically; the right and center versions below differ only
     * in the horizontal rule.
     */
    public void addViewToLeft(View childView, int width, int height,
                              int leftMargin, int topMargin, int rightMargin,
                              int bottomMargin) {

        int W = sx(width);
        int H = sy(height);
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(W, H);

        RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RP.addRule(RelativeLayout.CENTER_VERTICAL);
        RP.setMargins(sx(leftMargin), sy(topMargin), sx(rightMargin), sy(bottomMargin));
        addView(childView, RP);

    }

    public void addViewToRight(View childView, int width, int height,
                               int leftMargin, int topMargin, int rightMargin,
                               int bottomMargin) {

        int W = sx(width);
        int H = sy(height);
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(W, H);

        RP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RP.addRule(RelativeLayout.CENTER_VERTICAL);
        RP.setMargins(sx(leftMargin), sy(topMargin), sx(rightMargin), sy(bottomMargin));
        addView(childView, RP);

    }

    public void addViewToCenter(View childView, int width, int height,
                                int leftMargin, int topMargin, int rightMargin,
                                int bottomMargin) {

        int W = sx(width);
        int H = sy(height);
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(W, H);

        RP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RP.addRule(RelativeLayout.CENTER_VERTICAL);
        RP.setMargins(sx(leftMargin), sy(topMargin), sx(rightMargin), sy(bottomMargin));
        addView(childView, RP);

    }

    /**
     * Unlike the other placement helpers, width and height are used as pixel values, without sx or
     * sy.
     */
    public void addViewToCenterTopReal(View childView, int width, int height) {

        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(width, height);

        RP.addRule(RelativeLayout.CENTER_IN_PARENT);
        RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(childView, RP);

    }

    /**
     * Appends the child at the end of the child list, so it draws above earlier children.
     */
    @Override
    public void addView(View childView, Hashtable regionData) {

        addView(childView, regionData, true);

    }

    /**
     * With append false nothing is added. The child is re-laid out in place by whichever
     * XAbsLayout already holds it, this one or another. A child with no parent, or held by another
     * kind of parent, is left unchanged.
     */
    public void addView(boolean append, View childView, Hashtable regionData) {

        if (append) {

            addView(childView, regionData, true);

        } else {

            ViewParent parent = childView.getParent();

            if (parent != null && parent.equals(this)) {

                updateView(childView, regionData);

            } else if (parent instanceof XAbsLayout){
                ((XAbsLayout) parent).updateView(childView, regionData);

            }

        }
    }
    /**
     * Width and height are scaled by sx and sy before RelativeLayout receives them.
     */
    @Override
    public void addView(View childView, int width, int height) {
        super.addView(childView, sx(width), sy(height));
    }

    /**
     * Computes the union of the frames of every View value, in unscaled units. It then shifts each
     * such View left so the leftmost edge sits at 0, keeping top positions. The returned box keeps
     * the left offset from before the shift. Non-View values are skipped. When no View is present,
     * zeros are returned and nothing moves.
     */
    public double[] setAutoResize(Hashtable childViews) {

        Enumeration e = childViews.keys();

        double[] objBounds = new double[4];
        // The first loop only seeds the box from the first View found and then breaks. The second
        // loop continues the same Enumeration from there, so no element is counted twice.
        // Hashtable order is unspecified, but the union does not depend on it.
        while (e.hasMoreElements()) {

            Object obj = childViews.get(e.nextElement());

            if (MANAGER.isKindOfClass(obj, "View")) {

                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((View) obj)
                        .getLayoutParams();
                objBounds[0] = MANAGER.unscaleX(p.leftMargin);
                objBounds[1] = MANAGER.unscaleY(p.topMargin);
                objBounds[2] = MANAGER.unscaleX(p.width);
                objBounds[3] = MANAGER.unscaleY(p.height);
                break;
            }
        }

        while (e.hasMoreElements()) {

            Object obj = childViews.get(e.nextElement());

            if (MANAGER.isKindOfClass(obj, "View")) {
                View childView = (View) obj;
                double[] objNBounds = new double[4];
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) childView
                        .getLayoutParams();
                objNBounds[0] = MANAGER.unscaleX(p.leftMargin);
                objNBounds[1] = MANAGER.unscaleY(p.topMargin);
                objNBounds[2] = MANAGER.unscaleX(p.width);
                objNBounds[3] = MANAGER.unscaleY(p.height);

                // Edges merge as the minimum of left and top and the maximum of right and bottom.
                // Example: A at (30,10,50,20) and B at (100,0,40,40) give left 30, top 0, right
                // max(80,140) = 140 and bottom max(30,40) = 40, so the box is (30,0,110,40).
                double newLeftMargin = objBounds[0];
                double newRightMargin = objBounds[0] + objBounds[2];
                double newTopMargin = objBounds[1];
                double newBottomMargin = objBounds[1] + objBounds[3];
                double objLeftMargin = objNBounds[0];
                double objRightMargin = objNBounds[0] + objNBounds[2];
                double objTopMargin = objNBounds[1];
                double objBottomMargin = objNBounds[1] + objNBounds[3];

                double newMinLeftMargin = Math.min(newLeftMargin,
                        objLeftMargin);
                double newMinTopMargin = Math.min(newTopMargin, objTopMargin);
                double newMaxRightMargin = Math.max(newRightMargin,
                        objRightMargin);
                double newMaxBottomMargin = Math.max(newBottomMargin,
                        objBottomMargin);

                objBounds[0] = newMinLeftMargin;
                objBounds[1] = newMinTopMargin;
                objBounds[2] = newMaxRightMargin - newMinLeftMargin;
                objBounds[3] = newMaxBottomMargin - newMinTopMargin;

            }
        }

        // With the box above, leftShift is −30, so A moves to left 0 and B to left 70.
        double leftShift = -objBounds[0];

        e = childViews.keys();

        while (e.hasMoreElements()) {

            Object obj = childViews.get(e.nextElement());
            double[] originalFrame = new double[4];

            if (MANAGER.isKindOfClass(obj, "View")) {
                View childView = (View) obj;
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) childView
                        .getLayoutParams();
                originalFrame[0] = MANAGER.unscaleX(p.leftMargin);
                originalFrame[1] = MANAGER.unscaleY(p.topMargin);
                originalFrame[2] = MANAGER.unscaleX(p.width);
                originalFrame[3] = MANAGER.unscaleY(p.height);
                originalFrame[0] += leftShift;
                // The new LayoutParams carry no rules and zero right and bottom margins, so
                // relative rules or margins set earlier are dropped. Values are truncated to int
                // before scaling.
                RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                        sx((int) originalFrame[2]), sy((int) originalFrame[3]));

                RP.setMargins(sx((int) originalFrame[0]),

                        sy((int) originalFrame[1]), 0, 0);
                updateViewLayout(childView, RP);

            }
        }
        return objBounds;

    }

    /**
     * Appends the child, then plays the "showEffect" from regionData through animateView, with
     * frames used to resolve insertAbove and insertBelow names. Errors from the effect are
     * printed, and the child stays added.
     */
    public void addViewPlus(View childView, Hashtable frames,
                            Hashtable regionData, PROTO proto) {
        addView(childView, regionData, true);

        try {
            Hashtable showEffect = (Hashtable) regionData.get("showEffect");
            if (showEffect != null) {

                animateView(childView, frames, showEffect, proto);
            }
        } catch (Exception e) {
            System.out.println("showEffect error:" + e.toString());
        }

    }

    /**
     * Counter for ids handed to named views. It advances on every add or update, even for views
     * without a name. It starts at 1, as RelativeLayout takes an anchor id of 0 for none.
     */
    int nextId = 1;

    /**
     * Maps region names to the ids set on their views. getId turns the names in relative rules
     * into anchor ids and returns −1 for a name not yet registered, so an anchor must be added
     * before the views that refer to it.
     */
    Hashtable viewIds;
    public Hashtable componentViews;

    /**
     * Re-applies a region description to a child that is already in this layout, using
     * updateViewLayout instead of addView. It also takes a fresh id from nextId, so for a named
     * region both the view's id and the name's entry change to the new value.
     */
    public void updateView(View childView, Hashtable regionData) {

        Integer idValue = new Integer(nextId);

        String key = (String) regionData.get("name");

        if (key != null) {
            viewIds.put(key, idValue);
            childView.setId(idValue);
        }
        nextId++;
        // A "relative" table switches to RelativeLayout rules. The size comes from its "width" and
        // "height" Integers, else from frame[2] and frame[3], else WRAP_CONTENT. Margins come only
        // from the table's own "margin" array. Unlike the frame branch, a zero size is kept as
        // zero here.
        Hashtable relativeCons = (Hashtable) regionData.get("relative");

        if (relativeCons != null) {

            Integer w = (Integer) relativeCons.get("width");
            Integer h = (Integer) relativeCons.get("height");
            double W = ViewGroup.LayoutParams.WRAP_CONTENT;
            double H = ViewGroup.LayoutParams.WRAP_CONTENT;

            Object[] frame = (Object[]) MANAGER.getProp(regionData, "frame");

            if (frame != null && frame.length >= 4) {

                W = (Double) frame[2];
                H = (Double) frame[3];
            }

            int width = (w != null) ? w : (int) W;
            int height = (h != null) ? h : (int) H;

            RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                    sx(width), sy(height));

            int[] margin = MANAGER.getIntArray(relativeCons, "margin");

            if (margin != null && margin.length >= 4) {

                RP.setMargins(sx(margin[0]), sy(margin[1]), sx(margin[2]),
                        sy(margin[3]));
            }

            // Each anchor rule names another region, and the name is resolved through getId at
            // this moment, so the order of adds decides which anchors exist.
            String name = (String) MANAGER.getProp(relativeCons, "alignleft");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_LEFT, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "alignright");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_RIGHT, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "below");

            if (name != null) {
                RP.addRule(RelativeLayout.BELOW, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "above");

            if (name != null) {
                RP.addRule(RelativeLayout.ABOVE, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "rightof");

            if (name != null) {
                RP.addRule(RelativeLayout.RIGHT_OF, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "leftof");

            if (name != null) {
                RP.addRule(RelativeLayout.LEFT_OF, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "aligntop");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_TOP, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "alignbottom");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_BOTTOM, getId(name));
            }

            // The alignparent keys only need to be present; their value is read as a String, but
            // its content is not used.
            name = (String) MANAGER.getProp(relativeCons, "alignparenttop");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            }

            name = (String) MANAGER.getProp(relativeCons, "alignparentleft");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            name = (String) MANAGER.getProp(relativeCons, "alignparentright");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            name = (String) MANAGER
                    .getProp(relativeCons, "alignparentbottom");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            this.updateViewLayout(childView, RP);

        } else {

            // Without relative rules, the child is pinned top-left and positioned by margins. A
            // four-element "margin" array wins over the frame's left and top, and it also sets the
            // right and bottom margins.
            Object[] frame = (Object[]) MANAGER.getProp(regionData, "frame");

            if (frame != null && frame.length >= 4) {

                Double dw = (Double) frame[2];
                Double dh = (Double) frame[3];

                int w = (dw != null) ? (int) dw.doubleValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
                int h = (dh != null) ? (int) dh.doubleValue() : ViewGroup.LayoutParams.WRAP_CONTENT;

                // A zero size in the frame means WRAP_CONTENT. Example: frame (10,20,0,44) with no
                // margin array gives width WRAP_CONTENT, height sy(44) and margins sx(10), sy(20),
                // 0, 0.
                if (w == 0)
                    w = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (h == 0)
                    h = ViewGroup.LayoutParams.WRAP_CONTENT;

                RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                        sx(w), sy(h));

                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                int[] margin = MANAGER.getIntArray(regionData, "margin");

                if (margin != null && margin.length >= 4)

                {

                    RP.setMargins(sx(margin[0]), sy(margin[1]), sx(margin[2]),
                            sy(margin[3]));
                }

                else{
                    RP.setMargins(sx((int) ((Double) frame[0]).doubleValue()),
                            sy((int) ((Double) frame[1]).doubleValue()), 0, 0);
                }

                this.updateViewLayout(childView, RP);

            }

            else {

                // With neither rules nor a frame, the child wraps its content at the top-left
                // corner.
                RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                this.updateViewLayout(childView, RP);

            }
        }

    }

    /**
     * Adds a child from a region description, following the same size, margin and rule handling as
     * updateView. The bottom flag matters only when a frame is given: false inserts at viewIndex,
     * which then advances, instead of appending. The relative-rule branch and the no-frame branch
     * append.
     */
    public void addView(View childView, Hashtable regionData, boolean bottom) {

        Integer idValue = new Integer(nextId);

        String key = (String) regionData.get("name");

        if (key != null) {
            viewIds.put(key, idValue);
            childView.setId(idValue);
        }
        nextId++;
        Hashtable relativeCons = (Hashtable) regionData.get("relative");

        if (relativeCons != null) {

            Integer w = (Integer) relativeCons.get("width");
            Integer h = (Integer) relativeCons.get("height");
            double W = ViewGroup.LayoutParams.WRAP_CONTENT;
            double H = ViewGroup.LayoutParams.WRAP_CONTENT;

            Object[] frame = (Object[]) MANAGER.getProp(regionData, "frame");

            if (frame != null && frame.length >= 4) {

                W = (Double) frame[2];
                H = (Double) frame[3];
            }

            int width = (w != null) ? w : (int) W;
            int height = (h != null) ? h : (int) H;

            RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                    sx(width), sy(height));

            int[] margin = MANAGER.getIntArray(relativeCons, "margin");

            if (margin != null && margin.length >= 4) {

                RP.setMargins(sx(margin[0]), sy(margin[1]), sx(margin[2]),
                        sy(margin[3]));
            }

            String name = (String) MANAGER.getProp(relativeCons, "alignleft");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_LEFT, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "alignright");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_RIGHT, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "below");

            if (name != null) {
                RP.addRule(RelativeLayout.BELOW, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "above");

            if (name != null) {
                RP.addRule(RelativeLayout.ABOVE, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "rightof");

            if (name != null) {
                RP.addRule(RelativeLayout.RIGHT_OF, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "leftof");

            if (name != null) {
                RP.addRule(RelativeLayout.LEFT_OF, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "aligntop");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_TOP, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "alignbottom");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_BOTTOM, getId(name));
            }

            name = (String) MANAGER.getProp(relativeCons, "alignparenttop");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            }

            name = (String) MANAGER.getProp(relativeCons, "alignparentleft");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            name = (String) MANAGER.getProp(relativeCons, "alignparentright");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            name = (String) MANAGER
                    .getProp(relativeCons, "alignparentbottom");

            if (name != null) {
                RP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            this.addView(childView, RP);

        } else {

            Object[] frame = (Object[]) MANAGER.getProp(regionData, "frame");

            if (frame != null && frame.length >= 4) {

                Double dw = (Double) frame[2];
                Double dh = (Double) frame[3];

                int w = (dw != null) ? (int) dw.doubleValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
                int h = (dh != null) ? (int) dh.doubleValue() : ViewGroup.LayoutParams.WRAP_CONTENT;

                if (w == 0)
                    w = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (h == 0)
                    h = ViewGroup.LayoutParams.WRAP_CONTENT;

                RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                        sx(w), sy(h));

                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                int[] margin = MANAGER.getIntArray(regionData, "margin");

                if (margin != null && margin.length >= 4)

                {

                    RP.setMargins(sx(margin[0]), sy(margin[1]), sx(margin[2]),
                            sy(margin[3]));
                }

                else
                    RP.setMargins(sx((int) ((Double) frame[0]).doubleValue()),
                            sy((int) ((Double) frame[1]).doubleValue()), 0, 0);

                if (!bottom)
                    this.addView(childView, viewIndex++, RP);
                else
                    this.addView(childView, RP);
                // A "rotate" string rotates the child by that many degrees. The pivot is the
                // frame's width and height in screen pixels, which is the child's bottom-right
                // corner. The value must parse as a float.
                String rotate = (String)MANAGER.getProp(regionData, "rotate");

                if (rotate!=null){
                    childView.setPivotX(MANAGER.toScreenX(dw.floatValue()));
                    childView.setPivotY(MANAGER.toScreenY(dh.floatValue()));
                    childView.setRotation(Float.parseFloat(rotate));

                }

            }

            else {

                RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                this.addView(childView, RP);

            }
        }
    }

    /**
     * Swaps oldView for newView at oldView's position in the child list, with optional hide and
     * show effects from regionData. oldView may be nested: the loop below climbs to the ancestor
     * that is a direct child, and that ancestor is what gets hidden or removed.
     */
    public void replaceView(View oldView, View newView, Hashtable regionData, Object[] frame) {

        int oldIndex = indexOfChild(oldView);
        View child;

        // walk up until an ancestor of oldView is a direct child of this layout
        for (child = oldView; oldIndex < 0 && child.getParent() instanceof View; child = (View) child.getParent(), oldIndex = indexOfChild(child)) {
        }

        // When a direct child was found, it is either animated out or removed at once, and newView
        // goes in at the same index.
        if (oldIndex >= 0) {

            // The old child's frame from its LayoutParams is where the hide starts, and "endPos"
            // is where it ends while fading.
            Hashtable hideEffect = (Hashtable) regionData.get("hideEffect");
            Double hideDuration = null;

            if (hideEffect != null) {

                Double[] startFrame = new Double[4];
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                startFrame[0] = new Double(MANAGER.unscaleX(params.leftMargin));
                startFrame[1] = new Double(MANAGER.unscaleY(params.topMargin));
                startFrame[2] = new Double(MANAGER.unscaleX(params.width));
                startFrame[3] = new Double(MANAGER.unscaleY(params.height));

                hideDuration = MANAGER.getDouble(hideEffect, "duration");
                if (hideDuration == null)
                    hideDuration = new Double(0.3);

                Double[] endFrame = MANAGER.getDoubleArray(hideEffect, "endPos");
                Double delayD = MANAGER.getDouble(hideEffect, "delay");
                Double delay = (delayD == null) ? new Double(0.0) : delayD;

                // Durations and delays in the effect are seconds, multiplied by 1000 for the
                // millisecond animation API, with 0.3 s as the default duration. The hide path
                // ends in unloadAnimationListener, which removes the old child when its translate
                // ends.
                startAnimation(child, hideDuration.floatValue() * 1000, startFrame, endFrame, true, 1000 * delay.floatValue(), null);

            } else {

                // Removed immediately, so the index is free for newView.
                removeViewAt(oldIndex);
                removeController();
            }

            if (frame != null && frame.length >= 4) {

                Double dw = (Double) frame[2];
                Double dh = (Double) frame[3];

                int w = (dw != null) ? dw.intValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
                int h = (dh != null) ? dh.intValue() : ViewGroup.LayoutParams.WRAP_CONTENT;

                if (w == 0)
                    w = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (h == 0)
                    h = ViewGroup.LayoutParams.WRAP_CONTENT;

                RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                        sx(w), sy(h));

                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                int[] margin = MANAGER.getIntArray(regionData, "margin");

                if (margin != null && margin.length >= 4) {

                    RP.setMargins(sx(margin[0]), sy(margin[1]), sx(margin[2]),
                            sy(margin[3]));
                } else {
                    RP.setMargins(sx(((Double) frame[0]).intValue()),
                            sy(((Double) frame[1]).intValue()), 0, 0);
                }

                newView.setLayoutParams(RP);
                // While the old child is still animating out, inserting at oldIndex pushes it up
                // by one, so newView lies just beneath it as it fades. When the old child was
                // removed, newView takes its exact place.
                addView(newView, oldIndex);

            } else {

                RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                newView.setLayoutParams(RP);
                addView(newView, oldIndex);
            }

            Hashtable showEffect = (Hashtable) regionData.get("showEffect");

            if (showEffect != null) {

                Double duration = MANAGER.getDouble(showEffect, "duration");
                if (duration == null)
                    duration = new Double(0.3);

                Double[] endFrame = MANAGER.getDoubleArray(showEffect, "endPos");
                Double delayD = MANAGER.getDouble(showEffect, "delay");
                Double delay = (delayD == null) ? new Double(0.0) : delayD;

                // The frame argument is the start and "endPos" the end. startAnimation makes the
                // end frame the layout and animates back from the start geometry.
                startAnimation(newView, 1000 * duration.floatValue(), frame, endFrame, false, delay.floatValue() * 1000);
            }

        } else {

            // Reached when neither oldView nor any ancestor is a child of this layout. child is
            // then the topmost View the loop reached, and newView is appended through addView with
            // the frame.
            Double hideDuration = null;

            if (child != null) {

                Hashtable hideEffect = (Hashtable) regionData.get("hideEffect");

                if (hideEffect != null) {

                    hideDuration = MANAGER.getDouble(hideEffect, "duration");
                    if (hideDuration == null)
                        hideDuration = new Double(0.3);

                    Double[] endFrame = MANAGER.getDoubleArray(hideEffect, "endPos");

                    startAnimation(child, 1000 * hideDuration.floatValue(), frame, endFrame, true);

                } else {

                    removeView(child);
                    removeController();
                }
            }

            addView(newView, regionData, frame);

            Hashtable showEffect = (Hashtable) regionData.get("showEffect");

            if (showEffect != null) {

                Double durationD = MANAGER.getDouble(showEffect, "duration");
                Double duration = (durationD == null) ? new Double(0.3) : durationD;

                Double[] endFrame = MANAGER.getDoubleArray(showEffect, "endPos");
                // The show delay is the hide duration when a hide ran, and 0 otherwise.
                float delay = (hideDuration != null) ? hideDuration.floatValue() : 0;

                startAnimation(newView, duration.floatValue() * 1000, frame, endFrame, false, delay);
            }
        }
    }

    /**
     * Reports this layout's own frame in unscaled units from its LayoutParams, or an empty CGRect
     * before any are set.
     */
    public CGRect getFrame() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        if (params != null) {
            return new CGRect(MANAGER.unscaleX(params.leftMargin),
                    MANAGER.unscaleY(params.topMargin),
                    MANAGER.unscaleX(params.width),
                    MANAGER.unscaleY(params.height));
        }
        return new CGRect();
    }

    /**
     * loc 1 to 4 picks left, top, width or height in unscaled units. Any other loc, or a view
     * without LayoutParams, gives 0.
     */
    public float getPosition(View v, int loc) {
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) v
                .getLayoutParams();
        if (rp != null) {
            if (loc == 1)
                return MANAGER.unscaleX(rp.leftMargin);
            else if (loc == 2)
                return MANAGER.unscaleY(rp.topMargin);
            else if (loc == 3)
                return MANAGER.unscaleX(rp.width);
            else if (loc == 4)
                return MANAGER.unscaleY(rp.height);

        }
        return 0;
    }

    /**
     * Moves a child to a frame given in unscaled units, with duration in seconds. A request made
     * while the child's animation is still running is ignored, so calls do not stack. With
     * duration ≤ 0 the layout jumps at once. Otherwise the animation starts from the current
     * LayoutParams frame, or from all zeros when the view has none.
     */
    public void animateView(View v, float left, float top, float width, float height, float duration){
        final Animation animation = v.getAnimation();
        if ((animation == null) || animation.hasEnded()) {

            float[] frameArray = new float[4];
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (params != null) {
                frameArray[0] = MANAGER.unscaleX(params.leftMargin);
                frameArray[1] = MANAGER.unscaleY(params.topMargin);
                frameArray[2] = MANAGER.unscaleX(params.width);
                frameArray[3] = MANAGER.unscaleY(params.height);

            }
            Double finaldur = new Double(duration);
            float[] finalFrame = {left, top, width, height};


            // Seconds become milliseconds here; no delay, definition, controller or listener is
            // passed.
            if (duration > 0)
                startAnimationPlus(null, v, duration * 1000,
                        frameArray, finalFrame, 0, null,null);
            else
                moveView(v, finalFrame);
        }
    }


    public void replaceViews(Hashtable frames,  final View oldView, final View newView, Hashtable effects, final PROTO p) {
        replaceViews(frames, oldView, newView, effects, p, null);

    }

    /**
     * Plays a hide effect on oldView and a show effect on newView at the same time. With no
     * "hideEffect", a default of "hidden" set to "REMOVE" makes animateView remove oldView at
     * once. Only the hide animation receives animationListener.
     */
    public void replaceViews(Hashtable frames,  final View oldView, final View newView, Hashtable effects, final PROTO p, final Animation.AnimationListener animationListener) {

        Hashtable showEffect = (Hashtable) effects.get("showEffect");
        Hashtable hideEffect = (Hashtable) effects.get("hideEffect");

        if (hideEffect == null) {
            hideEffect = new Hashtable();
            hideEffect.put("hidden", "REMOVE");
        }

        // Moves newView directly above oldView in drawing order. oldIndex is read before newView
        // is removed. Example: children [O, X, N] give oldIndex 0; removing N leaves [O, X];
        // inserting at 1 yields [O, N, X].
        if (oldView != null && newView != null) {

            int oldIndex = indexOfChild(oldView);
            LayoutParams p1 = (RelativeLayout.LayoutParams) newView.getLayoutParams();
            removeView(newView);

            addView(newView, oldIndex + 1, p1);

        }

        if (oldView != null && hideEffect != null) {

            animateView(oldView, frames, hideEffect, p, animationListener);

        }

        if (newView!=null) {

            if (showEffect != null) {

                animateView(newView, frames, showEffect, p);

            }
        }

    }


    public void animateView(View targetView, Hashtable frames, Hashtable effect, PROTO p) {
        animateView(targetView, frames, effect, p, null);
    }

    /**
     * Interprets one effect Hashtable for a child, in order: read the current frame, apply
     * "hidden", restack by "changeDepth", "insertAbove" or "insertBelow", then animate to "endPos"
     * or jump there. Times in the effect are seconds. "startPos" replaces the current frame as the
     * starting point. Names in insertAbove and insertBelow are looked up in frames and may be a
     * View or a PROTO whose view is used.
     */
    public void animateView(View targetView, Hashtable frames, Hashtable effect, PROTO p, Animation.AnimationListener animationListener) {

        // mode records the last step reached and is included in the logged message when an
        // exception is caught.
        String mode="01";
        try {

            Double[] frame = new Double[4];

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();

            if (params != null) {
                frame[0] = new Double(MANAGER.unscaleX(params.leftMargin));
                frame[1] = new Double(MANAGER.unscaleY(params.topMargin));
                frame[2] = new Double(MANAGER.unscaleX(params.width));
                frame[3] = new Double(MANAGER.unscaleY(params.height));

            }
            mode = "04";
            // "REMOVE" takes the child out at once and returns, so no animation or onAnimationEnd
            // action runs. "YES" and "NO" only change visibility, and processing continues.
            String hidden = (String) MANAGER.getProp(effect, "hidden");

            if (hidden != null && hidden.equals("YES")) {

                targetView.setVisibility(View.INVISIBLE);

            } else if (hidden != null && hidden.equals("NO")) {

                targetView.setVisibility(View.VISIBLE);
            } else if (hidden != null && hidden.equals("REMOVE")) {

                removeView(targetView);

                return;
            }

            if (effect != null) {

                Double durationD = MANAGER.getDouble(effect, "duration");
                Double delayD = MANAGER.getDouble(effect, "delay");

                // A missing duration becomes 0.01 s, below the 0.05 s threshold further down, so
                // an effect without "duration" moves the view straight to "endPos" instead of
                // animating.
                Double duration = (durationD == null) ? new Double(0.01) : durationD;
                Double delay = (delayD == null) ? new Double(0) : delayD;

                float after = MANAGER.getReal(effect, "after", 0);

                Double[] endFrame = MANAGER.getDoubleArray(effect, "endPos");
                Double[] startFrame = MANAGER.getDoubleArray(effect, "startPos");
                if (startFrame != null)
                    frame = startFrame;

                mode = "02";
                String depth = (String) effect.get("changeDepth");

                if (depth != null) {
                    if (depth.equals("bringToFront")) {
                        this.bringChildToFront(targetView);
                    } else if (depth.equals("sendToBack")) {
                        this.removeView(targetView);
                        // sendToBack re-inserts the child at index 0 with the params read at the
                        // start, so it draws beneath all siblings.
                        this.addView(targetView, 0, params);
                    }
                }

                String above = (String) effect.get("insertAbove");
                String below = (String) effect.get("insertBelow");
                mode = "03";

                if (above != null) {
                    Object o1 = frames.get(above);
                    if (MANAGER.isKindOfClass(o1, "View")) {

                        View v1 = (View) o1;
                        removeView(targetView);
                        int searchIndex = indexOfChild(v1);

                        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) targetView
                                .getLayoutParams();
                        // Index + 1 puts the target just above the reference view, counted once
                        // the target is out. A reference that is not a child gives -1 + 1 = 0,
                        // the bottom.
                        addView(targetView, searchIndex + 1, p1);

                    } else if (MANAGER.isKindOfClass(o1, "PROTO")) {

                        View v1 = (View) ((PROTO) o1).view;
                        removeView(targetView);
                        int searchIndex = indexOfChild(v1);
                        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) targetView
                                .getLayoutParams();
                        addView(targetView, searchIndex + 1, p1);

                    }

                }

                if (below != null) {
                    Object o1 = frames.get(below);
                    if (MANAGER.isKindOfClass(o1, "View")) {

                        View v1 = (View) o1;
                        removeView(targetView);
                        int searchIndex = indexOfChild(v1);
                        // The target takes the reference's index, counted once the target is out,
                        // so it lies just below it. A reference that is not a child still
                        // inserts at 0.
                        if (searchIndex < 0) {

                            searchIndex = 0;
                        }

                        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) targetView
                                .getLayoutParams();
                        addView(targetView, searchIndex, p1);

                    } else if (MANAGER.isKindOfClass(o1, "PROTO")) {

                        View v1 = (View) ((PROTO) o1).view;
                        removeView(targetView);
                        int searchIndex = indexOfChild(v1);
                        if (searchIndex < 0) {

                            searchIndex = 0;
                        }
                        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) targetView
                                .getLayoutParams();
                        addView(targetView, searchIndex, p1);

                    }

                }

                // Durations of 0.05 s or less are not animated. Example: duration 0.4 and delay
                // 0.1 reach startAnimationPlus as 400 ms and 100 ms, and "after" 0.2 as 200 ms.
                if (duration != null && duration.floatValue() > 0.05) {

                    Animation.AnimationListener aL = null;

                    // An "onAnimationEnd" action takes precedence. When present, it is posted to
                    // actionHandler with controller p, and animationListener is not called; the
                    // listener runs only when no such action exists.
                    final Hashtable endAction = (Hashtable) effect.get("onAnimationEnd");

                    if (endAction != null || animationListener != null) {

                        aL = new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation arg0) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                try {
                                    if (endAction != null) {
                                        Message m = Message.obtain();
                                        Hashtable tempData = new Hashtable();
                                        tempData.put("parent", p);
                                        tempData.put("action", endAction);
                                        m.obj = tempData;

                                        actionHandler.sendMessage(m);
                                    } else if (animationListener != null) {
                                        animationListener.onAnimationEnd(arg0);
                                    }
                                } catch (Exception e) {

                                    MANAGER.log("onAnimationEnd exception:" + e + ":" + endAction);
                                }

                            }
                        };
                    }

                    mode = "05";
                    startAnimationPlus(effect, targetView, duration.floatValue() * 1000, frame, endFrame, delay.floatValue() * 1000, p, aL, after * 1000);

                } else {
                    // Without "endPos" nothing more happens beyond the visibility and stacking
                    // changes above.
                    if (endFrame != null) {

                        moveView(targetView, endFrame);
                    }
                }

            }
        } catch (Exception e) {
            MANAGER.log("ANIMATE VIEW " + mode + ":" + e.toString());
        }

    }


    /**
     * Passes 0 for the "after" wait.
     */
    public void startAnimationPlus(Hashtable objAnimationDef, final View targetView, final float duration, final Double[] startFrameObj, final Double[] endFrameObj, final float delay, final PROTO p, final Animation.AnimationListener finalUnloadAnimationListener) {
        startAnimationPlus(objAnimationDef, targetView, duration, startFrameObj, endFrameObj, delay, p, finalUnloadAnimationListener, 0);

    }

    /**
     * Unboxes the Double frames into float arrays for the main overload. A null array stays null,
     * which that overload treats as no frame.
     */
    public void startAnimationPlus(Hashtable objAnimationDef, final View targetView, final float duration, final Double[] startFrameObj, final Double[] endFrameObj, final float delay, final PROTO p, final Animation.AnimationListener finalUnloadAnimationListener, final float after) {

        float[] startFrame = null;
        float[] endFrame = null;

        if (startFrameObj != null) {
            startFrame = new float[startFrameObj.length];
            for (int i = 0; i < startFrameObj.length; i++) {

                startFrame[i] = startFrameObj[i].floatValue();
            }

        }

        if (endFrameObj != null) {
            endFrame = new float[endFrameObj.length];
            for (int i = 0; i < endFrameObj.length; i++) {

                endFrame[i] = endFrameObj[i].floatValue();
            }

        }

        startAnimationPlus(objAnimationDef, targetView, duration, startFrame, endFrame, delay, p, finalUnloadAnimationListener, after);

    }

    public void startAnimationPlus(Hashtable objAnimationDef, final View targetView, final float duration, float[] startFrame, final float[] endFrame, final float delay, final PROTO p, final Animation.AnimationListener finalUnloadAnimationListener) {
        startAnimationPlus(objAnimationDef, targetView, duration, startFrame, endFrame, delay, p, finalUnloadAnimationListener, 0);
    }

    public Animation makeAnimation(View view, Hashtable val) {

        AnimationSet set = new AnimationSet(true);

        float startScaleX = MANAGER.getReal(val, "scalex", -1);
        float startScaleY = MANAGER.getReal(val, "scaley", -1);

        float translateX = MANAGER.getReal(val, "translatex", 0);
        float translateY = MANAGER.getReal(val, "translatey", 0);

        float roation = MANAGER.getReal(val, "rotate", 0);

        float startAlpha = MANAGER.getReal(val, "alpha", 1);

        return set;
    }

    /**
     * Builds the chain back to front: the recursion first creates the animation for index + 1,
     * then makes the current one start it on the same view when it ends. Only the last animation
     * gets targetAnimationListener. Example with three entries: c0 ends and starts c1, c1 ends and
     * starts c2, and c2's end calls the listener. An index at or past the end returns null.
     */
    public Animation makeAnimationChain(View view, Hashtable[] chain, int index, Animation.AnimationListener targetAnimationListener) {

        Animation current = null;

        if (index < chain.length) {
            final Animation next = makeAnimationChain(view, chain, index + 1, targetAnimationListener);

            current = makeAnimation(view, chain[index]);

            if (next != null) {

                current.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        view.startAnimation(next);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }

                });

            } else if (targetAnimationListener != null) {
                current.setAnimationListener(targetAnimationListener);
            }
        }
        return current;

    }


    /**
     * Builds one AnimationSet for a child from frames in unscaled units and an optional definition
     * Hashtable, then starts it, possibly after an invisible wait of after ms. duration and delay
     * are milliseconds. When a controller exists, each animation made here is added to
     * parentController.animations, and so is the set once it starts. The set shares its
     * interpolator, so the "interpolator" choice applies to all of its parts.
     */
    public void startAnimationPlus(Hashtable objAnimationDef, final View targetView, final float duration, float[] startFrame, final float[] endFrame, final float delay, final PROTO p, final Animation.AnimationListener finalUnloadAnimationListener, final float after) {

        String mode = "01";
        try {

            // Creates the list on first use, so the add calls below can rely on it whenever
            // parentController is set.
            if (parentController != null && parentController.animations == null)
                parentController.animations = new Vector();

            final AnimationSet set = new AnimationSet(true);

            float[] startAngle = MANAGER.getFloatArray(objAnimationDef, "startAngle");
            float[] endAngle = MANAGER.getFloatArray(objAnimationDef, "endAngle");

            float[] startCenter = MANAGER.getFloatArray(objAnimationDef, "startCenter");
            float[] endCenter = MANAGER.getFloatArray(objAnimationDef, "endCenter");

            // Pivot selection: "endCenter" replaces "startCenter". With an end frame, a "center"
            // keyword picks a point from the end size, and no keyword picks its bottom-right
            // corner (width, height). An unknown keyword leaves (0, 0).
            String centerType = MANAGER.getStr(objAnimationDef, "center");

            if (endCenter != null) {
                startCenter = endCenter;
            }

            if (endFrame != null) {
                if (centerType != null) {
                    startCenter = new float[2];
                    if (centerType.equals("center")) {
                        startCenter[0] = endFrame[2] / (float) 2.0;
                        startCenter[1] = endFrame[3] / (float) 2.0;
                    } else if (centerType.equals("lefttop")) {
                        startCenter[0] = 0;
                        startCenter[1] = 0;
                    } else if (centerType.equals("leftmiddle")) {
                        startCenter[0] = 0;
                        startCenter[1] = endFrame[3] / (float) 2.0;
                    } else if (centerType.equals("rightbottom")) {
                        startCenter[0] = endFrame[2];
                        startCenter[1] = endFrame[3];
                    } else if (centerType.equals("rightmiddle")) {
                        startCenter[0] = endFrame[2];
                        startCenter[1] = endFrame[3] / (float) 2.0;
                    }

                } else {
                    startCenter = new float[]{endFrame[2], endFrame[3]};
                }

            }

            mode = "01a";

            // Angle arrays hold two numbers: index 0 is a scale factor for both axes around the
            // view's middle, and index 1 is a rotation in degrees. A missing end copies the start;
            // a missing start defaults to scale 1 and 0°. Example: only "endAngle" (1.5, 90)
            // scales 1→1.5 and rotates 0→90°.
            if (endAngle == null && startAngle != null)
                endAngle = startAngle;

            if (endAngle != null) {

                float start1 = (float) 1.0;
                float start2 = (float) 0;

                if (startAngle == null) {
                    startAngle = new float[]{start1, start2};
                }

                mode = "01b " + startFrame + ":" + endFrame;

                try {

                    if (startCenter == null) {
                        startCenter = new float[2];
                        if (endFrame != null) {
                            startCenter[0] = endFrame[2] / (float) 2.0;
                            startCenter[1] = endFrame[3] / (float) 2.0;
                        } else if (startFrame != null) {
                            startCenter[0] = startFrame[2] / (float) 2.0;
                            startCenter[1] = startFrame[3] / (float) 2.0;

                        }

                    }

                    mode = "01c";

                    // When either frame exists, the pivot is reset to half of that frame's width
                    // and height, so the pivot chosen above stays in effect only when both frames
                    // are null. The pivot is converted to screen pixels for RotateAnimation.
                    if (endFrame != null) {
                        startCenter[0] = endFrame[2] / (float) 2.0;
                        startCenter[1] = endFrame[3] / (float) 2.0;
                    } else if (startFrame != null) {
                        startCenter[0] = startFrame[2] / (float) 2.0;
                        startCenter[1] = startFrame[3] / (float) 2.0;

                    }
                    // RELATIVE_TO_SELF 0.5 scales around the middle of the view, and fill-after
                    // keeps the final scale and angle once the animation is over.
                    ScaleAnimation aS = new ScaleAnimation(startAngle[0],
                            endAngle[0], startAngle[0], endAngle[0],
                            Animation.RELATIVE_TO_SELF, .5f,
                            Animation.RELATIVE_TO_SELF, .5f);

                    aS.setDuration((long) duration);
                    aS.setStartOffset((long) delay);
                    aS.setFillAfter(true);
                    set.addAnimation(aS);

                    mode = "r02";

                    if (parentController != null) {
                        parentController.animations.add(aS);
                    }

                    RotateAnimation aR = new RotateAnimation(startAngle[1],
                            endAngle[1], MANAGER.toScreenX(startCenter[0]),
                            MANAGER.toScreenY(startCenter[1]));
                    aR.setDuration((long) duration);

                    mode = "r03";

                    aR.setStartOffset((long) delay);
                    aR.setFillAfter(true);
                    set.addAnimation(aR);
                    if (parentController != null) {
                        parentController.animations.add(aR);
                    }

                } catch (Exception e) {
                    MANAGER.log("rotation exception " + mode
                            + ":" + e.toString() + ":" + startAngle[0] + ":"
                            + startAngle[1] + ":" + endAngle + ":"
                            + startCenter);

                }

            }

            mode = "01b";

            // "showAfterEffect" defaults to true. When it is true, or the height grows, the layout
            // jumps to the end frame first and the animation plays the old geometry back to it.
            // Otherwise the layout stays at the start frame and is moved to the end frame when the
            // translate ends.
            boolean showAfter = MANAGER.getBool(objAnimationDef,
                    "showAfterEffect", true);

            if (startFrame != null && endFrame != null) {
                if (endFrame[3] > startFrame[3] || showAfter) {

                    mode = "01c";

                    // Committing the end frame first makes the LayoutParams hold the final frame
                    // for the whole animation; the transforms only change how the view is drawn
                    // meanwhile.
                    RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                            sx((int) endFrame[2]), sy((int) endFrame[3]));
                    r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    r.setMargins(sx((int) endFrame[0]),
                            sy((int) endFrame[1]), 0, 0);

                    try {
                        updateViewLayout(targetView, r);
                    } catch (Exception e) {
                        MANAGER.log("SAP error:" + e.toString());
                    }

                    if (endFrame[2] >= 0 && endFrame[3] >= 0) {

                        // Zero end sizes become 1 so the start/end ratio below stays finite. This
                        // writes into endFrame itself, which the caller may still hold.
                        if (endFrame[2] == 0)
                            endFrame[2] = 1.0f;

                        if (endFrame[3] == 0) {

                            endFrame[3] = 1.0f;
                        }

                        // The four-argument ScaleAnimation pivots at the top-left corner, so it
                        // scales from the start size to the laid-out end size while the translate
                        // runs the position offset down to 0. Example: start (0,0,100,50) and end
                        // (200,0,200,100) give scale 0.5→1 on both axes and a translate from
                        // psx(0)−psx(200) to 0. A negative end size, such as WRAP_CONTENT, skips
                        // the scaling.
                        ScaleAnimation aS = new ScaleAnimation(
                                startFrame[2] / endFrame[2],
                                1.0f,
                                startFrame[3] / endFrame[3],
                                1.0f);

                        aS.setDuration((long) duration);
                        aS.setStartOffset((long) delay);
                        set.addAnimation(aS);

                        if (parentController != null) {
                            parentController.animations.add(aS);
                        }

                    }

                    TranslateAnimation aT = new TranslateAnimation(
                            psx(startFrame[0])
                                    - psx(endFrame[0]), 0,
                            psy(startFrame[1])
                                    - psy(endFrame[1]), 0);

                    aT.setDuration((long) duration);

                    // The unload listener gets endFrame, so its end callback does not remove the
                    // view.
                    aT.setAnimationListener(new unloadAnimationListener(this, targetView, endFrame));
                    aT.setStartOffset((long) delay);

                    if (parentController != null) {
                        parentController.animations.add(aT);
                    }

                    set.addAnimation(aT);
                } else {
                    mode = "01d";

                    // In this branch the layout stays at the start frame. Scale and translate run
                    // forward from identity to the end geometry and fill after, and the listener
                    // set below commits the end frame.
                    RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                            sx((int) startFrame[2]), sy((int) startFrame[3]));
                    r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    r.setMargins(sx((int) startFrame[0]),
                            sy((int) startFrame[1]), 0, 0);

                    try {
                        updateViewLayout(targetView, r);
                    } catch (Exception e) {
                    }

                    if (endFrame[2] >= 0 && endFrame[3] >= 0) {

                        if (startFrame[2] == 0) {
                            startFrame[2] = 1.0f;
                        }

                        if (startFrame[3] == 0) {

                            startFrame[3] = 1.0f;
                        }

                        ScaleAnimation aS = new ScaleAnimation(1.0f,
                                endFrame[2] / startFrame[2],
                                1.0f, endFrame[3]
                                / startFrame[3]);

                        aS.setDuration((long) duration);
                        aS.setStartOffset((long) delay);
                        aS.setFillAfter(true);
                        set.addAnimation(aS);

                        if (parentController != null) {
                            parentController.animations.add(aS);
                        }

                    }

                    TranslateAnimation aT = new TranslateAnimation(0, psx(endFrame[0])
                            - psx(startFrame[0]), 0,
                            psy(endFrame[1])
                                    - psy(startFrame[1])
                    );

                    aT.setDuration((long) duration);

                    aT.setAnimationListener(new unloadAnimationListener(this, targetView, endFrame));
                    aT.setStartOffset((long) delay);
                    aT.setFillAfter(true);

                    if (parentController != null) {
                        parentController.animations.add(aT);
                    }

                    // An Animation keeps a single listener, so this one replaces the
                    // unloadAnimationListener set above. When the translate ends, it applies the
                    // end frame as LayoutParams.
                    aT.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                                    sx((int) endFrame[2]), sy((int) endFrame[3]));
                            r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            r.setMargins(sx((int) endFrame[0]),
                                    sy((int) endFrame[1]), 0, 0);

                            try {

                                updateViewLayout(targetView, r);
                            } catch (Exception e) {
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }

                    });

                    set.addAnimation(aT);

                }

            }

            mode = "02";

            // Alpha defaults to 1 at both ends, so a fade is added only when the definition gives
            // different values.
            float startAlpha = MANAGER.getReal(objAnimationDef,
                    "startAlpha", 1);
            float endAlpha = MANAGER
                    .getReal(objAnimationDef, "endAlpha", 1);

            if (startAlpha != endAlpha) {
                AlphaAnimation aA = new AlphaAnimation(startAlpha, endAlpha);
                aA.setDuration((long) duration);
                aA.setStartOffset((long) delay);
                aA.setFillAfter(true);

                set.addAnimation(aA);

                if (parentController != null) {
                    parentController.animations.add(aA);
                }
            } else if (after > 0) {

                // With no fade but an after wait, this 1 ms step from 0 to 1 restores full
                // opacity, since the wait animation leaves the view at alpha 0.
                AlphaAnimation aA = new AlphaAnimation(0, 1);

                aA.setDuration(1);
                aA.setStartOffset(0);
                aA.setFillAfter(true);

                set.addAnimation(aA);
            }

            // Fill-after on the set keeps the final transforms once all parts finish.
            set.setFillAfter(true);

            if (finalUnloadAnimationListener != null) {

                set.setAnimationListener(finalUnloadAnimationListener);
            }

            if (objAnimationDef != null) {

                // Keyword interpolators take their optional "factor", "tension", "extratension" or
                // "cycles" from the same definition, each defaulting to 0.5. Any other string is
                // resolved as an Android resource through MANAGER.getAndroidResourceID and loaded
                // with AnimationUtils.
                String interpolator = (String) objAnimationDef
                        .get("interpolator");

                if (interpolator != null) {

                    if (interpolator.equals("bounce")) {

                        set
                                .setInterpolator(new BounceInterpolator());

                    } else if (interpolator.equals("acceleratedecelerate"))

                    {

                        set
                                .setInterpolator(new AccelerateDecelerateInterpolator());

                    } else if (interpolator.equals("accelerate")) {
                        float factor = MANAGER
                                .getReal(objAnimationDef, "factor",
                                        0.5);
                        set
                                .setInterpolator(new AccelerateInterpolator(
                                        factor));

                    } else if (interpolator.equals("anticipate")) {
                        float tension = MANAGER
                                .getReal(objAnimationDef, "tension",
                                        0.5);
                        set
                                .setInterpolator(new AnticipateInterpolator(
                                        tension));

                    } else if (interpolator.equals("anticipateovershoot")) {
                        float tension = MANAGER
                                .getReal(objAnimationDef, "tension",
                                        0.5);
                        float extratension = MANAGER
                                .getReal(objAnimationDef, "extratension",
                                        0.5);

                        set
                                .setInterpolator(new AnticipateOvershootInterpolator(
                                        tension, extratension));

                    } else if (interpolator.equals("cycles")) {
                        float cycles = MANAGER.getReal(objAnimationDef,
                                "cycles", 0.5);

                        set
                                .setInterpolator(new CycleInterpolator(
                                        cycles));

                    } else if (interpolator.equals("decelerate")) {
                        float factor = MANAGER
                                .getReal(objAnimationDef, "factor",
                                        0.5);

                        set
                                .setInterpolator(new DecelerateInterpolator(
                                        factor));

                    } else if (interpolator.equals("overshoot")) {
                        float tension = MANAGER
                                .getReal(objAnimationDef, "tension",
                                        0.5);

                        set
                                .setInterpolator(new OvershootInterpolator(
                                        tension));

                    } else {

                        set
                                .setInterpolator(AnimationUtils
                                        .loadInterpolator(
                                                context,
                                                MANAGER
                                                        .getAndroidResourceID(interpolator)));
                    }

                }

            }

            // The after wait is an alpha 0→0 animation lasting after ms: the view stays invisible,
            // and when the wait ends the prepared set starts. Each part's delay then counts from
            // that moment. Example: after 200 and delay 100 start the motion 300 ms after this
            // call.
            if (after > 0) {

                AlphaAnimation aA = new AlphaAnimation(0, 0);

                aA.setDuration((long) after);
                aA.setFillAfter(true);

                if (parentController != null) {
                    parentController.animations.add(aA);
                }

                aA.setAnimationListener(
                        new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation arg0) {

                                // The set is added to parentController.animations only once it
                                // actually starts.
                                targetView.startAnimation(set);

                                if (parentController != null) {
                                    parentController.animations.add(set);
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationStart(Animation arg0) {

                            }

                        });
                targetView.startAnimation(aA);

                if (parentController != null) {
                    parentController.animations.add(aA);
                }

            } else {

                targetView.startAnimation(set);

                if (parentController != null) {
                    parentController.animations.add(set);
                }

            }

        } catch (Exception e) {
            MANAGER.log("Start Animation " + mode + ":" + e.toString());

        }

    }

    /**
     * Places a view between two side insets within contentWidth. All values are compared in
     * unscaled units after the pixel insets and the measured width are converted. The width is
     * first cut to fit between the insets. A view whose midpoint lies left of the content center
     * is centered at its wrapped size; otherwise it is pinned 2 units right of the left inset at
     * the cut width.
     */
    public void moveView(View v, int contentWidth, int xLeft, int xRight) {

        double[] frame = new double[4];

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v
                .getLayoutParams();

        if (params != null) {

            int thumbLeft = (int) MANAGER.unscaleX(xLeft);
            int thumbRight = (int) MANAGER.unscaleX(xRight);
            int w1 = (int) MANAGER.unscaleX(v.getMeasuredWidth());

            // Example with contentWidth 320 and insets of 40 and 40. A width of 200 fits, since
            // 280 ≤ 320; its midpoint 140 < 160, so it is centered. A width of 300 exceeds 320 and
            // is cut to 240; its midpoint 160 is not < 160, so it goes to left 42 with width 240.
            // Integer division applies to both halves.
            if ((w1 + thumbLeft + thumbRight) > contentWidth) {
                w1 = contentWidth - thumbLeft - thumbRight;
            }
            if ((w1 / 2 + thumbLeft) < contentWidth / 2) {

                RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                r.addRule(RelativeLayout.CENTER_HORIZONTAL);
                r.addRule(RelativeLayout.CENTER_VERTICAL);
                updateViewLayout(v, r);

            } else {

                frame[0] = thumbLeft + 2;
                frame[1] = MANAGER.unscaleY(params.topMargin);
                frame[2] = MANAGER.unscaleX(params.width);
                frame[3] = MANAGER.unscaleY(params.height);

                RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                        sx(w1), sy((int) frame[3]));
                r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                r.addRule(RelativeLayout.CENTER_VERTICAL);
                r.setMargins(sx(((int) frame[0])),
                        sy(((int) frame[1])), 0, 0);
                updateViewLayout(v, r);
            }
        } else {

            RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            r.addRule(RelativeLayout.CENTER_HORIZONTAL);
            r.addRule(RelativeLayout.CENTER_VERTICAL);
            updateViewLayout(v, r);
        }

    }

    /**
     * Moves a PROTO's view by a description Hashtable. An "effect" with "endPos" animates over
     * "duration" seconds, or jumps when no duration is given. Without "endPos", only "hidden"
     * applies. Without an effect, a "frame" entry is animated over a fixed 300 ms. XLIST targets
     * also get the new height through applyHeight.
     */
    public void moveView(PROTO pr, Hashtable frame) {

        View v = (View) pr.view;

        Double[] frameO = new Double[4];

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

        Hashtable effect = (Hashtable) frame.get("effect");

        if (params != null) {
            frameO[0] = new Double(MANAGER.unscaleX(params.leftMargin));
            frameO[1] = new Double(MANAGER.unscaleY(params.topMargin));
            frameO[2] = new Double(MANAGER.unscaleX(params.width));
            frameO[3] = new Double(MANAGER.unscaleY(params.height));

        }

        if (effect != null) {

            Double durationD = MANAGER.getDouble(effect,
                    "duration");
            Double[] endFrame = MANAGER.getDoubleArray(effect,
                    "endPos");

            if (endFrame != null) {

                String hidden = (String) MANAGER.getProp(effect,
                        "hidden");

                if (hidden != null && hidden.equals("YES"))

                {

                    v.setVisibility(View.INVISIBLE);

                } else if (hidden != null && hidden.equals("NO")) {

                    v.setVisibility(View.VISIBLE);

                }

                if (durationD != null) {

                    startAnimation(v, durationD.floatValue() * 1000, frameO,
                            endFrame);

                } else {

                    moveView(v, endFrame);

                }
                // applyHeight gets the end height truncated to int, whether the move animates or
                // jumps.
                if(pr instanceof XLIST)
                    ((XLIST) pr).applyHeight((int) endFrame[3].doubleValue());

            } else {
                String hidden = (String) MANAGER.getProp(effect,
                        "hidden");

                if (hidden != null && hidden.equals("YES"))

                {

                    v.setVisibility(View.INVISIBLE);

                } else if (hidden != null && hidden.equals("NO")) {

                    v.setVisibility(View.VISIBLE);

                }

            }
        } else {

            Object[] frame1 = (Object[]) MANAGER.getProp(frame,
                    "frame");
            // 0.3 s times 1000 gives 300 ms, and the current LayoutParams frame is the start.
            Double durationD = 0.3;

            if (frame1 != null) {

                startAnimation(v, durationD.floatValue() * 1000, frameO,
                        frame1, false);

                if(pr instanceof XLIST)
                    ((XLIST) pr).applyHeight((int) ((Double) frame1[3]).doubleValue());
            }

        }

    }

    /**
     * Same handling as the PROTO version, without the XLIST height update.
     */
    public void moveView(View v, Hashtable frame) {

        Double[] frameO = new Double[4];

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

        Hashtable effect = (Hashtable) frame.get("effect");

        if (params != null) {
            frameO[0] = new Double(MANAGER.unscaleX(params.leftMargin));
            frameO[1] = new Double(MANAGER.unscaleY(params.topMargin));
            frameO[2] = new Double(MANAGER.unscaleX(params.width));
            frameO[3] = new Double(MANAGER.unscaleY(params.height));

        }

        if (effect != null) {

            Double durationD = MANAGER.getDouble(effect,
                    "duration");
            Double[] endFrame = MANAGER.getDoubleArray(effect,
                    "endPos");

            if (endFrame != null) {

                String hidden = (String) MANAGER.getProp(effect,
                        "hidden");

                if (hidden != null && hidden.equals("YES"))

                {

                    v.setVisibility(View.INVISIBLE);

                } else if (hidden != null && hidden.equals("NO")) {

                    v.setVisibility(View.VISIBLE);

                }

                if (durationD != null) {

                    startAnimation(v, durationD.floatValue() * 1000, frameO,
                            endFrame);

                } else {

                    moveView(v, endFrame);

                }

            } else {
                String hidden = (String) MANAGER.getProp(effect,
                        "hidden");

                if (hidden != null && hidden.equals("YES"))

                {

                    v.setVisibility(View.INVISIBLE);

                } else if (hidden != null && hidden.equals("NO")) {

                    v.setVisibility(View.VISIBLE);

                }

            }
        } else {

            Object[] frame1 = (Object[]) MANAGER.getProp(frame,
                    "frame");
            Double durationD = 0.3;

            if (frame1 != null) {

                startAnimation(v, durationD.floatValue() * 1000, frameO,
                        frame1, false);
            }

        }

    }

    /**
     * Sets a frame at once, in unscaled units, pinned top-left. Sizes are truncated first, so 0.6
     * becomes 0 and turns into WRAP_CONTENT. A null or short array wraps the view at the top-left
     * corner.
     */
    public void moveView(View v, float[] frame) {

        if (frame != null && frame.length >= 4) {

            float w = frame[2];
            float h = frame[3];

            int width = ((int) w != 0) ? (int) w : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ((int) h != 0) ? (int) h : ViewGroup.LayoutParams.WRAP_CONTENT;

            RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                    sx(width), sy(height));

            RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            RP.setMargins(sx((int) frame[0]), sy(((int) frame[1])), 0, 0);
            updateViewLayout(v, RP);

        }

        else {

            RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            updateViewLayout(v, r);
        }

    }


    /**
     * Same placement for boxed values; a null width or height element means WRAP_CONTENT, just as
     * a zero does.
     */
    public void moveView(View v, Double[] frame) {

        if (frame != null && frame.length >= 4) {

            Double w = frame[2];
            Double h = frame[3];

            int width = (w != null) ? w.intValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = (h != null) ? h.intValue() : ViewGroup.LayoutParams.WRAP_CONTENT;

            if (width == 0) // Smart Size
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (height == 0) // Smart Size
                height = ViewGroup.LayoutParams.WRAP_CONTENT;

            RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                    sx(width), sy(height));

            RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            RP.setMargins(sx(frame[0].intValue()), sy(frame[1].intValue()), 0, 0);

            updateViewLayout(v, RP);

        }

        else {

            RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            updateViewLayout(v, r);
        }

    }

    /**
     * These overloads fill in hidden false, delay 0, and no proto or listener, ending at the
     * eight-argument version.
     */
    public void startAnimation(final View view, float duration, final Object[] start,
                               final Object[] end) {
        startAnimation(view, duration, start, end, false);
    }

    public void startAnimation(final View view, float duration, final Object[] start,
                               final Object[] end, final boolean hidden) {
        startAnimation(view, duration, start, end, hidden, 0, null);
    }

    public void startAnimation(final View view, float duration, final Object[] start,
                               final Object[] end, final boolean hidden, float delay) {
        startAnimation(view, duration, start, end, hidden, delay, null, null);
    }

    public void startAnimation(final View view, float duration, final Object[] start,
                               final Object[] end, final boolean hidden, float delay, final PROTO proto) {
        startAnimation(view, duration, start, end, hidden, delay, proto, null);
    }

    /**
     * Animates a child between two frames of Double values in unscaled units, with duration and
     * delay in ms. A hide scales toward the end size, fades to alpha 0 and moves, leaving
     * LayoutParams untouched and removing the view when the translate ends. Otherwise the end
     * frame becomes the layout first and the animation plays from the start geometry back to it,
     * keeping the view. A given listener goes on the whole set.
     */
    public void startAnimation(final View view, float duration, final Object[] start,
                               final Object[] end, final boolean hidden, final float delay, final PROTO proto, final Animation.AnimationListener animationListener) {
        // The loop runs over start's length and fills both arrays, so end must have at least as
        // many elements as start.
        float[] startFrame = new float[start.length];
        float[] endFrame = new float[end.length];
        for (int i = 0; i < start.length; i++) {
            endFrame[i] = ((Double) end[i]).floatValue();
            startFrame[i] = ((Double) start[i]).floatValue();
        }

        AnimationSet as = new AnimationSet(true);
        if (hidden == true) {
            // Example: start (0,0,100,100) and end (50,0,50,100) with hidden give a horizontal
            // scale of 1→0.5, a fade out, and a move right by psx(50)−psx(0).
            ScaleAnimation sA = new ScaleAnimation(1, endFrame[2] / startFrame[2], 1,
                    endFrame[3] / startFrame[3]);
            sA.setDuration((long) duration);
            as.addAnimation(sA);

            AlphaAnimation tA = new AlphaAnimation(1, 0);
            tA.setDuration((long) duration);
            as.addAnimation(tA);

            TranslateAnimation aT = new TranslateAnimation(0, -psx(startFrame[0]) + psx(endFrame[0]), 0, psy(-startFrame[1]) + psy(endFrame[1]));
            aT.setDuration((long) duration);

            // A null endFrame makes this listener post the removal when the translate ends.
            aT.setAnimationListener(new unloadAnimationListener(this, view, null));
            as.addAnimation(aT);
        } else {
            RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(sx((int) endFrame[2]), sy((int) endFrame[3]));
            r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            r.setMargins(sx((int) endFrame[0]), sy((int) endFrame[1]), 0, 0);
            try {
                updateViewLayout(view, r);
            } catch (Exception e) {
            }
            ScaleAnimation sA = new ScaleAnimation(startFrame[2] / endFrame[2], 1, startFrame[3] / endFrame[3], 1);
            sA.setDuration((long) duration);
            sA.setStartOffset((long) delay);
            as.addAnimation(sA);
            // Offsets start at start−end and run to 0, because the layout already holds the end
            // frame.
            TranslateAnimation aT = new TranslateAnimation(psx(startFrame[0]) - psx(endFrame[0]), 0, psy(startFrame[1]) - psy(endFrame[1]), 0);
            aT.setDuration((long) duration);
            aT.setAnimationListener(new unloadAnimationListener(this, view, endFrame));
            aT.setStartOffset((long) delay);
            as.addAnimation(aT);
        }

        if (animationListener != null) {
            as.setAnimationListener(animationListener);
        }
        view.startAnimation(as);
    }

    /**
     * Runs on a new thread: it sleeps for 90% of duration ms, then posts a single layout step to
     * animationHandler. With duration 500 the thread sleeps 450 ms, count is 500/25 − 1 = 19, and
     * each value reduces to start + 19×(end−start)/19, which is the end frame.
     */
    public void endAnimation(final View view, final float duration, final Object[] start,
                             final Object[] end, final boolean hidden) {

        try {
            Hashtable tempData = new Hashtable();

            final Double[] startFrame = new Double[4];
            final Double[] endFrame = new Double[4];

            for (int i = 0; i < 4; i++)
                startFrame[i] = (Double) start[i];
            for (int i = 0; i < 4; i++)
                endFrame[i] = (Double) end[i];

            tempData.put("target", view);

            int index = indexOfChild(view);

            new Thread() {
                public void run() {

                    try {
                        Thread.sleep((long) (duration * 0.9));
                        float startMarginLeft = (float) startFrame[0].doubleValue();
                        float startMarginTop = (float) startFrame[1].doubleValue();
                        float startMarginWidth = (float) startFrame[2].doubleValue();
                        float startMarginHeight = (float) startFrame[3].doubleValue();
                        float endMarginLeft = (float) endFrame[0].doubleValue();
                        float endMarginTop = (float) endFrame[1].doubleValue();
                        float endMarginWidth = (float) endFrame[2].doubleValue();
                        float endMarginHeight = (float) endFrame[3].doubleValue();
                        int period = 25;

                        int count = (int) (duration / period);
                        count--;
                        {

                            int width = (int) (startMarginWidth + count * (endMarginWidth - startMarginWidth) / count);
                            int height = (int) (startMarginHeight + count * (endMarginHeight - startMarginHeight) / count);
                            Message m = Message.obtain();

                            width = sx(width);
                            height = sy(height);

                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                    width, height);

                            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            int leftM = sx((int) (startMarginLeft + (endMarginLeft - startMarginLeft) * count / count));
                            int topM = sy((int) (startMarginTop + count * (endMarginTop - startMarginTop) / count));

                            p.setMargins(leftM, topM, 0, 0);
                            m.what = 0;
                            tempData.put("params", p);
                            m.obj = tempData;

                            animationHandler.sendMessage(m);
                            Thread.sleep(25);

                        }

                    } catch (Exception e) {
                        System.out.println("animation error:" + e.toString());
                    }

                }
            }.start();

        } catch (Exception e) {
            System.out.println("StartAnimation error:" + e.toString() + ":01:"
                    + start + ":" + end + ":" + view);
        }
    }

    /**
     * Steps a layout change on a new thread instead of using view animations. Every 25 ms it posts
     * interpolated LayoutParams to animationHandler, and when hidden is set it then posts the
     * removal to removeHandler. The first step comes after one 25 ms wait.
     */
    public void startAnimation2(final View view, final float duration, final Object[] start,
                                final Object[] end, final boolean hidden) {

        try {
            Hashtable tempData = new Hashtable();

            final Double[] startFrame = new Double[4];
            final Double[] endFrame = new Double[4];

            for (int i = 0; i < 4; i++)
                startFrame[i] = (Double) start[i];
            for (int i = 0; i < 4; i++)
                endFrame[i] = (Double) end[i];

            tempData.put("target", view);

            int index = indexOfChild(view);

            new Thread() {
                public void run() {

                    try {

                        float startMarginLeft = (float) startFrame[0].doubleValue();
                        float startMarginTop = (float) startFrame[1].doubleValue();
                        float startMarginWidth = (float) startFrame[2].doubleValue();
                        float startMarginHeight = (float) startFrame[3].doubleValue();
                        float endMarginLeft = (float) endFrame[0].doubleValue();
                        float endMarginTop = (float) endFrame[1].doubleValue();
                        float endMarginWidth = (float) endFrame[2].doubleValue();
                        float endMarginHeight = (float) endFrame[3].doubleValue();
                        int period = 25;
                        Thread.sleep(period);

                        // count is duration/25 steps, and step i uses i/(count−1), so the first
                        // step is the start frame and the last is the end frame. Example: 300 ms
                        // gives 12 steps; a left going from 0 to 110 moves 10 per step and reaches
                        // 110 at i = 11.
                        int count = (int) (duration / period);

                        for (int i = 0; i < count; i++)

                        {

                            int width = (int) (i * (endMarginWidth - startMarginWidth) / (count - 1) + startMarginWidth);
                            int height = (int) (i * (endMarginHeight - startMarginHeight) / (count - 1) + startMarginHeight);
                            Message m = Message.obtain();

                            width = sx(width);
                            height = sy(height);

                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                    width, height);

                            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            int leftM = sx((int) (i * (endMarginLeft - startMarginLeft) / (count - 1)
                                    + startMarginLeft));
                            int topM = sy((int) (i * (endMarginTop - startMarginTop) / (count - 1)
                                    + startMarginTop));

                            p.setMargins(leftM, topM, 0, 0);
                            m.what = 0;
                            tempData.put("params", p);
                            m.obj = tempData;

                            animationHandler.sendMessage(m);
                            Thread.sleep(period);

                        }

                        // The removal reuses the same Hashtable, whose "target" entry is the view.
                        if (hidden) {

                            Message m = Message.obtain();

                            m.what = 0;

                            m.obj = tempData;

                            removeHandler.sendMessage(m);

                        }

                    } catch (Exception e) {
                        System.out.println("animation error:" + e.toString());
                    }

                }
            }.start();

        } catch (Exception e) {
            System.out.println("StartAnimation error:" + e.toString() + ":01:"
                    + start + ":" + end + ":" + view);
        }
    }

    /**
     * Appends at the end; the four-argument version does the work.
     */
    public void addView(View childView, Hashtable regionData, Object[] frame) {
        addView(childView, regionData, frame, true);
    }

    /**
     * Like addView with regionData, but the frame comes as an argument and relative rules are not
     * read. It still registers the name and advances nextId. bottom false inserts at index 0,
     * under every existing child, rather than at viewIndex.
     */
    public void addView(View childView, Hashtable regionData, Object[] frame, boolean bottom) {
        Integer idValue = new Integer(nextId);

        String key = (String) regionData.get("name");

        if (key != null) {
            viewIds.put(key, idValue);
            childView.setId(idValue);
        }
        nextId++;
        if (frame != null && frame.length >= 4) {

            Double dw = (Double) frame[2];
            Double dh = (Double) frame[3];

            int w = (dw != null) ? (int) dw.doubleValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
            int h = (dh != null) ? (int) dh.doubleValue() : ViewGroup.LayoutParams.WRAP_CONTENT;

            if (w == 0)
                w = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (h == 0)
                h = ViewGroup.LayoutParams.WRAP_CONTENT;

            RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                    sx(w), sy(h));

            RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            int[] margin = MANAGER.getIntArray(regionData, "margin");

            if (margin != null && margin.length >= 4)

            {

                RP.setMargins(sx(margin[0]), sy(margin[1]), sx(margin[2]),
                        sy(margin[3]));
            }

            else
                RP.setMargins(sx((int) ((Double) frame[0]).doubleValue()),
                        sy((int) ((Double) frame[1]).doubleValue()), 0, 0);

            if (!bottom)
                this.addView(childView, 0, RP);
            else
                this.addView(childView, RP);
        }

        else {

            RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            RP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            RP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            this.addView(childView, RP);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        }
    }
    
    /**
     * Sets this layout's own LayoutParams through its parent's updateViewLayout; without a parent
     * nothing happens. The parent must be a ViewGroup for the cast.
     */
    public void updatePosition(RelativeLayout.LayoutParams params) {
        ViewParent parentV = this.getParent();

        if (parentV != null) {
            ViewGroup parentRef = (ViewGroup) parentV;

            parentRef.updateViewLayout(this, params);

        }
    }


    /**
     * Each constructor creates viewIds, which the add and update methods write to. This one sets
     * WRAP_CONTENT params and reads no properties, so no actions or controller are set.
     */
    public XAbsLayout(Context context) {
        super(context);
        new Particle();

        viewIds = new Hashtable();
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(RP);
        this.context = context;
    }

    /**
     * Reads the touch and gesture actions but not "onAccellAction" or "floatingArea", and leaves
     * parentController null. The touch handlers skip dispatch when it is null.
     */
    public XAbsLayout(Context context, Hashtable properties) {
        super(context);
        new Particle();
        this.context = context;

        viewIds = new Hashtable();
        doNotScale = MANAGER.getBool(properties, "doNotScale", false);
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(RP);
        this.properties = properties;
        if (this.properties != null) {
            onTouchAction = (Hashtable) this.properties.get("onTouchAction");
            onTouchBegin = (Hashtable) this.properties.get("onTouchBegin");
            onTouchMove = (Hashtable) this.properties.get("onTouchMove");
            onTouchEnd = (Hashtable) this.properties.get("onTouchEnd");

            leftSwipeEvent = (Hashtable) this.properties.get("leftSwipeEvent");
            rightSwipeEvent = (Hashtable) this.properties
                    .get("rightSwipeEvent");
            upSwipeEvent = (Hashtable) this.properties.get("upSwipeEvent");
            downSwipeEvent = (Hashtable) this.properties.get("downSwipeEvent");

            onSingleTapUp = (Hashtable) this.properties.get("onSingleTapUp");

            onLongPress = (Hashtable) this.properties.get("onLongPress");

        }

        // The GestureDetector is created with this layout as its listener only when a gesture
        // action exists. Without it, onTouchEvent returns its own result.
        if (leftSwipeEvent != null || rightSwipeEvent != null
                || upSwipeEvent != null || downSwipeEvent != null
                || onSingleTapUp != null || onLongPress != null)
            gestureDetector = new GestureDetector(this);

    }


    /**
     * Width and height are used as pixels without sx or sy, and fractions are truncated.
     */
    public XAbsLayout(Context context, float width, float height) {
        super(context);
        new Particle();

        this.context = context;
        viewIds = new Hashtable();
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams((int) width, (int) height);

        this.setLayoutParams(RP);

    }

    public XAbsLayout(Context context, int width, int height) {
        super(context);
        new Particle();

        this.context = context;
        viewIds = new Hashtable();
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(width, height);

        this.setLayoutParams(RP);

    }

    /**
     * Keeps the adapter and reads no properties.
     */
    public XAbsLayout(Context context, XAdapter adapter) {
        super(context);
        new Particle();

        this.adapter = adapter;
        viewIds = new Hashtable();
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(RP);
        this.context = context;
    }

    /**
     * LayoutInflater calls this constructor for XML layouts. It sets no LayoutParams of its own.
     */
    public XAbsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Particle();

        viewIds = new Hashtable();
        this.context = context;
    }

    /**
     * Delegates all setup to initXAbsLayout with no adapter.
     */
    public XAbsLayout(Context context, Hashtable properties, PROTO proto) {
        super(context);
        new Particle();

        initXAbsLayout(context, properties, proto, null);

    }


    /**
     * Performs the same steps as initXAbsLayout, inline, with the given adapter.
     */
    public XAbsLayout(Context context, Hashtable properties, PROTO proto, XAdapter adapter) {
        super(context);
        new Particle();

        this.adapter=adapter;
        doNotScale = MANAGER.getBool(properties, "doNotScale", false);
        DisplayMetrics dm = new DisplayMetrics();

        MANAGER.mWindowManager.getDefaultDisplay().getMetrics(dm);
        dpiX = dm.xdpi;
        dpiY = dm.ydpi;
        pxPerMeterX = dpiX / 0.0254f;
        pxPerMeterY = dpiY / 0.0254f;
        this.context = context;

        this.proto = proto;

        viewIds = new Hashtable();
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(RP);
        this.properties = properties;
        if (this.properties != null) {
            onTouchAction = (Hashtable) this.properties.get("onTouchAction");
            onTouchBegin = (Hashtable) this.properties.get("onTouchBegin");
            onTouchMove = (Hashtable) this.properties.get("onTouchMove");
            onTouchEnd = (Hashtable) this.properties.get("onTouchEnd");

            onAccelAction = (Hashtable) this.properties
                    .get("onAccellAction");
            floatingArea = MANAGER.getCGRect(
                    properties, "floatingArea");

            leftSwipeEvent = (Hashtable) this.properties.get("leftSwipeEvent");
            rightSwipeEvent = (Hashtable) this.properties
                    .get("rightSwipeEvent");
            upSwipeEvent = (Hashtable) this.properties.get("upSwipeEvent");
            downSwipeEvent = (Hashtable) this.properties.get("downSwipeEvent");

            onSingleTapUp = (Hashtable) this.properties.get("onSingleTapUp");

            onLongPress = (Hashtable) this.properties.get("onLongPress");

        }
        parentController = proto;

        if (leftSwipeEvent != null || rightSwipeEvent != null
                || upSwipeEvent != null || downSwipeEvent != null
                || onSingleTapUp != null || onLongPress != null)
            gestureDetector = new GestureDetector(this);
    }


    /**
     * Sets everything up from properties: the adapter, doNotScale, pixels per meter from the
     * display, proto and parentController, WRAP_CONTENT params, the action tables, the floating
     * area and the GestureDetector. Calling it again replaces viewIds with an empty table while
     * nextId keeps counting, so earlier names no longer resolve through getId. When properties is
     * null, the action fields keep their previous values.
     */
    public void initXAbsLayout(Context context, Hashtable properties, PROTO proto, XAdapter _adapter) {
        this.adapter =_adapter;
        DisplayMetrics dm = new DisplayMetrics();

        doNotScale = MANAGER.getBool(properties, "doNotScale", false);
        MANAGER.mWindowManager.getDefaultDisplay().getMetrics(dm);
        dpiX = dm.xdpi;
        dpiY = dm.ydpi;
        pxPerMeterX = dpiX / 0.0254f;
        pxPerMeterY = dpiY / 0.0254f;
        this.context = context;

        this.proto = proto;

        viewIds = new Hashtable();
        RelativeLayout.LayoutParams RP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(RP);
        this.properties = properties;
        if (this.properties != null) {
            onTouchAction = (Hashtable) this.properties.get("onTouchAction");
            onTouchBegin = (Hashtable) this.properties.get("onTouchBegin");
            onTouchMove = (Hashtable) this.properties.get("onTouchMove");
            onTouchEnd = (Hashtable) this.properties.get("onTouchEnd");

            onAccelAction = (Hashtable) this.properties
                    .get("onAccellAction");
            floatingArea = MANAGER.getCGRect(
                    properties, "floatingArea");

            leftSwipeEvent = (Hashtable) this.properties.get("leftSwipeEvent");
            rightSwipeEvent = (Hashtable) this.properties
                    .get("rightSwipeEvent");
            upSwipeEvent = (Hashtable) this.properties.get("upSwipeEvent");
            downSwipeEvent = (Hashtable) this.properties.get("downSwipeEvent");

            onSingleTapUp = (Hashtable) this.properties.get("onSingleTapUp");

            onLongPress = (Hashtable) this.properties.get("onLongPress");

        }
        parentController = proto;

        if (leftSwipeEvent != null || rightSwipeEvent != null
                || upSwipeEvent != null || downSwipeEvent != null
                || onSingleTapUp != null || onLongPress != null)
            gestureDetector = new GestureDetector(this);
    }


    /**
     * Reads the array as left, top, width and height.
     */
    public void setFrame(float[] frame) {
        setFrame(frame[0],
                frame[1],
                frame[2],
                frame[3]
        );
    }

    public void setFrame(CGRect frame) {
        setFrame(frame.toArray());
    }

    /**
     * Sets this layout's own frame in pixels as given, without sx or sy, pinned to the parent's
     * top-left through margins; fractions are truncated.
     */
    public void setFrame(float left, float top, float width, float height) {
        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams((int) width, (int) height);
        r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        r.setMargins((int) left, (int) top, 0, 0);
        setLayoutParams(r);
    }

    /**
     * Returns −1 when the name was never registered.
     */
    public int getId(String viewId) {
        Integer idValue = (Integer) viewIds.get(viewId);
        return idValue != null ? idValue.intValue() : -1;
    }
}
