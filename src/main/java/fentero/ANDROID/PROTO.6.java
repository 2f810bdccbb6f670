package fentero.ANDROID;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import java.util.Hashtable;
import java.util.StringTokenizer;

// Controller that applies component data to the view tree, builds layouts and moves components.
public class PROTO extends XController implements XEventReceiver 
{
    protected static String licencedBanner = "*****************" + "\nLicencedProduct" + "\n*****************";

    protected boolean loaded = false;

    protected String pendingUrl = null;

    Handler uiHandler;

    @Override
    protected final void applyComponentsData(Hashtable layoutDic, Hashtable pageDic, Hashtable adaptorDic, Hashtable data) throws Exception {
        final Hashtable components;
        String msg = "STATE ";
        try {
            // The msg marker records how far the method got, so the log line pinpoints the failing
            // step.
            msg = new StringBuilder(String.valueOf("STATE ")).append("01").toString();
            components = (Hashtable)pageDic.get("components");
            msg = new StringBuilder(String.valueOf(msg)).append("02").toString();
            applyLayoutData(layoutDic, components, adaptorDic, data, -1);
        }
        catch (Exception ex) {
            // Failures are logged together with the whole page definition and are not passed on to
            // the caller.
            MANAGER.log("applyComponentsData:" + ex.toString() + ":" + msg + ":" + pageDic.toString());
        }
    }

    protected final void applyLayoutData(final Hashtable layoutDic, final Hashtable pageDic, final Hashtable adaptorDic, final Hashtable data, final int n) throws Exception {
        String key = "STATE ";
        try {
            // A missing layout or page map is a silent no-op, which lets panels without components
            // recurse safely.
            if (pageDic == null || layoutDic == null) {
                return;
            }
            key = new StringBuilder(String.valueOf(key)).append("01").toString();
            // componentsOrder takes precedence over order. StringTokenizer skips empty fields, so
            // "a,,b" yields only "a" and "b".
            String arrayProp2 = (String)pageDic.get("componentsOrder");
            if (arrayProp2 == null) {
                arrayProp2 = (String)pageDic.get("order");
            }
            key = new StringBuilder(String.valueOf(key)).append("02").toString();
            if (arrayProp2 == null) {
                return;
            }
            key = new StringBuilder(String.valueOf(key)).append("03").toString();
            final StringTokenizer stringTokenizer = new StringTokenizer(arrayProp2, ",");
            while (stringTokenizer.hasMoreTokens()) {
                Hashtable hashtable = null;
                String prop = null;
                final String nextToken = stringTokenizer.nextToken();
                // The key keeps growing with every token and stage marker, so a logged failure
                // shows the path of tokens processed so far.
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
                        // A non-Hashtable entry is skipped, except "rowSelected", which is copied
                        // from the page definition into data. That keeps it available to later
                        // bindings and listeners that share the same data map.
                        if (nextToken != null && nextToken.equals("rowSelected") && data != null) {
                            data.put(nextToken, pageDic.get(nextToken));
                        }
                        continue;
                    }
                    hashtable = (Hashtable)valueFromKey;
                    if (adaptorDic != null) {
                        final Hashtable hashtable2 = (Hashtable)adaptorDic.get(nextToken);
                        if (hashtable2 != null) {
                            // This puts the adaptor entry into the component definition itself, so
                            // it stays attached for later passes over the same page definition.
                            hashtable.put("element", hashtable2);
                        }
                    }
                    prop = (String)MANAGER.getProp(hashtable, "type");
                    final String replaceStr = (String)MANAGER.getProp(hashtable, "bind");
                    String s = replaceStr;
                    if (s == null) {
                        s = (String)MANAGER.getProp(hashtable, "field");
                    }
                    if (s != null && s.length() == 0) {
                        s = null;
                    }
                    // A bare bind or field name is turned into a variable reference before it is
                    // resolved. For example, "name" becomes "@name", while "@name" and "x@y" stay
                    // as they are.
                    if (s != null && s.indexOf("@") < 0 && s.length() > 0) {
                        s = "@" + s;
                    }
                    if (s != null && s.length() > 0) {
                        s = (String)resolveVariable(data, s);
                    }
                    String s2 = (String)MANAGER.getProp(hashtable, "placeholder");
                    if (s2 != null) {
                        s2 = (String)resolveVariable(data, s2);
                    }
                    final String fmt = (String)MANAGER.getProp(hashtable, "format");
                    final String defaultValue = (String)MANAGER.getProp(hashtable, "default");
                    // The format is applied only when a value exists. A failing format does not
                    // abort the component: the error text becomes the displayed value.
                    if (fmt != null && s != null) {
                        try {
                            s = (String)this.applyFormat(fmt, s, hashtable, false);
                        }
                        catch (Exception ex) {
                            s = "filter error:" + ex.toString();
                        }
                    }
                    // The default wins when the bound value is null or empty, or still holds an
                    // "@" after formatting. A leftover "@" means the variable did not resolve, so
                    // a literal "@name" never reaches the screen when a default exists.
                    if (defaultValue != null && (s == null || (s != null && s.length() == 0) || s.indexOf("@") >= 0)) {
                        s = defaultValue;
                    }
                    String s3 = s;
                    // Only values that start with "@" or embed "{@" go through replaceVariables.
                    // Any other text, including a resolved value or the default, is shown
                    // unchanged.
                    if (s != null && (s.indexOf("@") == 0 || s.indexOf("{@") >= 0)) {
                        s3 = replaceVariables(s);
                    }
                    // Components without a type still go through value resolution above but change
                    // no view.
                    if (prop == null) {
                        continue;
                    }
                    if (prop.equals("button")) {
                        final XButton xButton = (XButton)layoutDic.get(nextToken);
                        if (s3 != null) {
                            xButton.setText(s3);
                        }
                        String s4 = (String)hashtable.get("buttonimage");
                        if (s4 != null && s4.indexOf("@") >= 0) {
                            String s5;
                            if ((s5 = (String)hashtable.get("buttonimagepressed")) == null) {
                                s5 = s4;
                            }
                            final Drawable a = this.loadDrawable(s4, false);
                            final Drawable a2 = this.loadDrawable(s5, false);
                            this.loadDrawable(s5, false);
                            xButton.setBackgroundDrawable(MANAGER.createStateDrawable(a, a2));
                        }
                        if ((Hashtable)hashtable.get("action") != null) {
                            // Variables are resolved before the listener is built, so the click
                            // handler sees the values that were current during this pass.
                            hashtable = (Hashtable)this.applyAllVariables(hashtable, data);
                            xButton.setOnClickListener(new ButtonListener(this.act, hashtable, null, xButton, n, data));
                            final Hashtable hashtable3 = (Hashtable)MANAGER.getProp(hashtable, "action");
                            String s6 = (String)MANAGER.getProp(hashtable, "currentState");
                            if (hashtable3 != null) {
                                if (s6 == null) {
                                    s6 = (String)MANAGER.getProp(hashtable3, "currentState");
                                }
                                // The state is chosen in this order: the component's currentState,
                                // then the action's currentState, then the action's defaultState.
                                // An empty string counts as absent.
                                xButton.setState(s6 != null && s6.length() != 0 ? s6
                                        : (String)MANAGER.getProp(hashtable3, "defaultState"));
                            }
                        }
                    }
                    else if (prop.equals("radiobutton")) {
                        final RadioGroup radioGroup = (RadioGroup)layoutDic.get(nextToken);
                        if (s3 != null) {
                            // The resolved bind result is used as a key into data, and the stored
                            // value is compared against each button's "value".
                            final String strVal = (String)data.get(s3);
                            String title = "";
                            if (strVal != null) {
                                final Object[] arrayProp = (Object[])MANAGER.getProp(hashtable, "button");
                                if (arrayProp != null) {
                                    // pick the title of the button whose value matches the bound value
                                    for (int n2 = 0; n2 < arrayProp.length; ++n2) {
                                        final Hashtable hashtable4 = (Hashtable)arrayProp[n2];
                                        String title2 = (String)hashtable4.get("title");
                                        if (!strVal.equals((String)hashtable4.get("value"))) {
                                            title2 = title;
                                        }
                                        title = title2;
                                    }
                                    for (int childCount = radioGroup.getChildCount(), i = 0; i < childCount; ++i) {
                                        final RadioButton rb = (RadioButton)radioGroup.getChildAt(i);
                                        final String title3 = rb.getText().toString();
                                        // Buttons are matched by their displayed text, not by
                                        // value. Every child whose text equals the title is
                                        // checked.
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
                        final XTextView xTextView = (XTextView)layoutDic.get(nextToken);
                        if (s3 != null && xTextView != null) {
                            xTextView.setText(s3);
                        }
                    }
                    else if (prop.equals("panel")) {
                        final Hashtable hashtable5 = (Hashtable)hashtable.get("components");
                        // A panel recurses with the same layoutDic, data and row index. Nested
                        // component keys are therefore looked up in one shared namespace.
                        this.applyLayoutData(layoutDic, hashtable5, adaptorDic, data, n);
                    }
                    else if (prop.equals("switch") || prop.equals("switchplus")) {
                        final XSwitch xSwitch = (XSwitch)layoutDic.get(nextToken);
                        if (s3 != null && xSwitch != null) {
                            xSwitch.setSwitchValue(s3);
                        }
                        final String enabled = (String)MANAGER.getProp(hashtable, "enabled");
                        if (enabled != null && enabled.length() > 0) {
                            // The enabled value is resolved through data. Only the exact string
                            // "YES" enables the switch, and any other resolved value disables it.
                            if (((String)resolveVariable(data, enabled)).equals("YES")) {
                                xSwitch.setEnabled(true);
                            }
                            else {
                                xSwitch.setEnabled(false);
                            }
                        }
                    }
                    else if (prop.equals("textfield")) {
                        final XEditText xEditText = (XEditText)layoutDic.get(nextToken);
                        if (s2 != null) {
                            xEditText.setHint(s2);
                        }
                        if (s3 != null) {
                            xEditText.setText(s3);
                        }
                        xEditText.setOutlet((String)hashtable.get("outlet"), data);
                        // The text field takes the page-level listAdaptor, not one from its own
                        // definition.
                        xEditText.listAdaptor = pageDic.get("listAdaptor");
                        final String s10 = (String)hashtable.get("format");
                        try {
                            xEditText.setFormat(s10, data);
                        }
                        catch (Exception ex2) {
                            MANAGER.log("TextFiled formatting:" + s10);
                        }
                    }
                    else if (prop.equals("image")) {
                        final String s8 = (String)hashtable.get("image");
                        if (s8 != null && s8.indexOf("@") >= 0) {
                            final String s9 = (String)resolveVariable(data, s8);
                            final View view = (View)layoutDic.get(nextToken);
                            final Drawable background = view.getBackground();
                            if (background != null) {
                                // The old drawable's callback is cleared before it is replaced, so
                                // it no longer refers back to this view.
                                background.setCallback(null);
                            }
                            final Drawable image = this.getImage(s9);
                            if (image != null) {
                                view.setBackgroundDrawable(image);
                            }
                        }
                    }
                    else if (prop.equals("Image")) {
                        final String s8 = (String)hashtable.get("image");
                        if (s8 != null && s8.indexOf("@") >= 0) {
                            final String s9 = (String)resolveVariable(data, s8);
                            final ImageView imageView = (ImageView)layoutDic.get(nextToken);
                            final Drawable drawable = imageView.getDrawable();
                            if (drawable != null) {
                                drawable.setCallback(null);
                            }
                            final Drawable image2 = this.getImage(s9);
                            if (image2 != null) {
                                imageView.setImageDrawable(image2);
                            }
                        }
                    }
                    else if (prop.equals("customview")) {
                        if ((View)layoutDic.get(nextToken) != null) {
                            // Custom view data is handed on only when a view exists under this
                            // key.
                            MANAGER.getAppDel().setCustomViewData(hashtable, data, this);
                        }
                    }
                    else if (prop.equals("webview")) {
                        final XWebView xWebView = (XWebView)layoutDic.get(nextToken);
                        if (xWebView != null) {
                            // "%" is escaped first so the "%" introduced by the later replacements
                            // is not escaped again. The HTML entities for ">" and "<" are then
                            // turned back into literal characters before loading.
                            xWebView.loadDataWithBaseURL("/", MANAGER.replaceStr(MANAGER.replaceStr(MANAGER.replaceStr(MANAGER.replaceStr(MANAGER.replaceStr(MANAGER.replaceStr((String)s3, "%", "%25"), "#", "%23"), "\\", "%27"), "?", "%3f"), "&gt;", ">"), "&lt;", "<"), "text/html", "utf-8", (String)null);
                            MANAGER.getAppDel().setCustomViewData(hashtable, data, this);
                        }
                    }
                    else if (prop.equals("textview")) {
                        final XTextView xTextView = (XTextView)layoutDic.get(nextToken);
                        if (s3 != null) {
                            xTextView.setText(s3);
                        }
                    }
                    else if (prop.equals("class")) {
                        final XController xController = (XController)layoutDic.get(nextToken);
                        if (xController != null) {
                            // A nested controller fills itself from its own objects map but
                            // receives the same adaptor and data maps.
                            xController.applyComponentsData(xController.objects, hashtable, adaptorDic, data);
                        }
                    }
                }
                catch (Exception ex3) {
                    MANAGER.log("applyLayoutData exception 02  " + nextToken + ":" + prop + ":" + key + ":" + hashtable + ":" + pageDic + ":" + ex3.toString());
                }
            }
        }
        catch (Exception ex5) {
            MANAGER.log("applyLayoutData exception 03 " + key + ":" + ex5.toString());
        }
    }

    @Override
    public Hashtable drawComponents(final Context context, final XLayout xLayout, final Hashtable hashtable, final Hashtable hashtable2, final Hashtable hashtable3) throws Exception {
        try {
            // The top-level build uses row index -1, with no indexed object, and registers views
            // in this controller's objects map.
            final Hashtable components = this.buildLayout(false, context, xLayout, (Hashtable)hashtable.get("components"), null, hashtable3, this.objects, -1, null);
            this.prepareComponents(components);
            return components;
        }
        catch (Exception ex) {
            // The failure is rethrown with the page definition appended, for diagnosis.
            throw new Exception("drawComponents:" + ex.toString() + ":" + hashtable.toString());
        }
    }

    // Applies hidden, thumbnail and effect settings to components that are already drawn.
    private void moveComponents(final Hashtable hashtable) throws Exception {
        if (hashtable == null) {
            throw new Exception("PARSING ERROR::" + hashtable);
        }
        String s = (String)hashtable.get("componentsOrder");
        if (s == null) {
            s = (String)hashtable.get("order");
        }
        if (s != null) {
            final StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
            while (stringTokenizer.hasMoreTokens()) {
                final String nextToken = stringTokenizer.nextToken();
                try {
                    final Object value = this.getValueFromKey(hashtable, nextToken, this.pageData);
                    if (!MANAGER.isKindOfClass(value, "Hashtable")) {
                        continue;
                    }
                    // The definition is copied so reading and changing it here never alters the
                    // page data.
                    final Hashtable hashtable2 = new Hashtable<Object, Object>((Hashtable<? extends Object, ? extends Object>)value);
                    final Object value2 = this.objects.get(nextToken);
                    View o;
                    if (MANAGER.isKindOfClass(value2, "PROTO")) {
                        o = (View)((PROTO)value2).view;
                    }
                    else if (MANAGER.isKindOfClass(value2, "View")) {
                        o = (View)value2;
                    }
                    else {
                        o = null;
                    }
                    String s2 = (String)hashtable2.get("makeThumbnail");
                    final Hashtable hashtable3 = (Hashtable)MANAGER.getProp(hashtable2, "effect");
                    String s3 = (String)hashtable2.get("hidden");
                    // A hidden flag on the component itself overrides the one inside its effect.
                    if (hashtable3 != null && s3 == null) {
                        s3 = (String)hashtable3.get("hidden");
                    }
                    if (s3 != null && s3.equals("YES")) {
                        o.setVisibility(View.INVISIBLE);
                    }
                    else if (s3 != null && s3.equals("NO")) {
                        o.setVisibility(View.VISIBLE);
                    }
                    else if (s3 != null && s3.equals("REMOVE")) {
                        ((ViewGroup)o.getParent()).removeView(o);
                        // A removed view is also dropped from objects, so later lookups by this
                        // key find nothing. A nested controller releases its drawables.
                        this.objects.remove(nextToken);
                        if (MANAGER.isKindOfClass(value2, "PROTO")) {
                            ((PROTO)value2).unbindDrawables();
                        }
                    }
                    if (s2 != null) {
                        // replace the view by a bitmap snapshot of itself
                        final Object value3 = this.objects.get(String.valueOf(nextToken) + "_thumb");
                        if (value3 != null) {
                            if (MANAGER.isKindOfClass(value3, "View")) {
                                ((ViewGroup)((View)value3).getParent()).removeView((View)value3);
                            }
                            this.objects.remove(String.valueOf(nextToken) + "_thumb");
                        }
                        final ImageView imageView = new ImageView(this.act.getApplicationContext());
                        // The drawing cache is enabled only long enough to snapshot the view.
                        // createBitmap copies the cache, so the image survives when the cache is
                        // disabled.
                        o.setDrawingCacheEnabled(true);
                        o.buildDrawingCache();
                        final Bitmap copy = Bitmap.createBitmap(o.getDrawingCache());
                        o.setDrawingCacheEnabled(false);
                        imageView.setImageBitmap(copy);
                        this.objects.put(String.valueOf(nextToken) + "_thumb", imageView);
                        // The thumbnail reuses the original view's layout params and parent, so it
                        // takes the view's place.
                        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)o.getLayoutParams();
                        imageView.getDrawable().setCallback(null);
                        o.setVisibility(View.INVISIBLE);
                        final ViewGroup viewGroup = (ViewGroup)o.getParent();
                        viewGroup.indexOfChild(o);
                        viewGroup.addView(imageView, layoutParams);
                        // With "REMOVE", the original view is discarded and only the thumbnail
                        // remains.
                        if (s2.equals("REMOVE")) {
                            viewGroup.removeView(o);
                            this.objects.remove(nextToken);
                            if (MANAGER.isKindOfClass(value2, "PROTO")) {
                                ((PROTO)value2).unbindDrawables();
                            }
                        }
                        // From here on, any effect animates the thumbnail rather than the original
                        // view.
                        o = imageView;
                    }
                    if (hashtable3 == null) {
                        continue;
                    }
                    // An effect runs only when hidden is unset or "NO". Hidden or removed views
                    // are not animated.
                    if (s3 != null && !s3.equals("NO")) {
                        continue;
                    }
                    final Hashtable hashtable4 = (Hashtable)this.applyAllVariables(hashtable3, this.pageData);
                    final ViewParent parent = o.getParent();
                    // Animation is delegated only when the direct parent is an XAbsLayout.
                    // Otherwise the key is just logged.
                    if (MANAGER.isKindOfClass(parent, "XAbsLayout")) {
                        ((XAbsLayout)parent).animateView(o, this.objects, hashtable4, this);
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

    protected final Hashtable createComponents(final Context context, final XLayout xLayout, final Hashtable hashtable, final Hashtable hashtable2, final Hashtable hashtable3, final Hashtable hashtable4) throws Exception {
        // Index -1 and no indexed object mark a non-row build.
        return this.buildLayout(true, context, xLayout, hashtable, hashtable2, hashtable3, hashtable4, -1, null);
    }

    protected final Hashtable createIndexedComponents(final Context context, final XLayout xLayout, final Hashtable hashtable, final Hashtable hashtable2, final Hashtable hashtable3, final Hashtable hashtable4, final int n, final Object o) throws Exception {
        return this.buildLayout(true, context, xLayout, hashtable, null, hashtable3, null, -1, null);
    }

    public Hashtable drawSubLayout(final boolean b, final Context context, final XLayout xLayout, final Hashtable hashtable, final Hashtable hashtable2, final Hashtable hashtable3, final Hashtable hashtable4, final int n, final Object o) throws Exception {
        if (hashtable != null) {
            String s = (String)hashtable.get("componentsOrder");
            if (s == null) {
                s = (String)hashtable.get("order");
            }
            if (s != null) {
                final StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
                while (stringTokenizer.hasMoreTokens()) {
                    final String nextToken = stringTokenizer.nextToken();
                    if (nextToken != null) {
                        try {
                            if (nextToken.length() > 0) {
                                final Object valueFromKey = this.getValueFromKey(hashtable, nextToken, hashtable3);
                                // Existing entries in hashtable4 for keys that are component
                                // definitions are cleared, so the map holds no earlier value for
                                // them when buildLayout runs.
                                if (MANAGER.isKindOfClass(valueFromKey, "Hashtable") && hashtable4 != null) {
                                    if (hashtable4.get(nextToken) != null) {
                                        hashtable4.remove(nextToken);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }
        return this.buildLayout(b, context, xLayout, hashtable, hashtable2, hashtable3, hashtable4, n, o);
    }

    // Walks up to the nearest XAbsLayout ancestor, or null if there is none.
    private static ViewParent findLayoutParent(View view) {
        ViewParent p = view.getParent();

        // The walk continues past non-matching ancestors until the root, where getParent returns
        // null.
        while (p != null && !MANAGER.isKindOfClass(p, "XAbsLayout")) {
            p = p.getParent();
        }
        return p;
    }
}
