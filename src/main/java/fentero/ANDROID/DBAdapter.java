/*
 * Wraps one SQLite database that starts the app from plist configuration, checks the licence and
 * system version, and caches plist text, images and serialized tables. The two loaders read the
 * root plist and resolve the global style and map, falling back to the first page's own entries.
 * They set orientation and return the first XFORM. loadLicensedForm also records installs in the
 * SYSTEMIFO row through updateSystemVersion. That call unpacks assets.zip into fileContents, which
 * getStoredData falls back on. The data methods read the `database` field directly, so
 * openDatabase must have run first; the configuration itself goes into static MANAGER fields.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DBAdapter extends XAdapter {
    /**
     * Static and overwritten by every constructor, so the name passed to the most recent adapter
     * is the one held here.
     */
    private static String databaseName = "android.db";
    private myDBHelper dbHelper;
    /**
     * Number of outstanding openDatabase calls; a new writable handle is fetched only when this is
     * zero or below.
     */
    private int openCount = 0;
    /**
     * Null until openDatabase runs; every query and save method uses it without opening it first.
     */
    private SQLiteDatabase database;

    /**
     * Maps each entry name in assets.zip to its text; filled by loadAssetZip only when
     * MANAGER.password is set, otherwise it stays null and getStoredData skips the fallback.
     */
    private Hashtable fileContents;

    protected DBAdapter(Context context, String dbname, String[] initStmt) {

        // kept for applyCommand, which runs onDiDLoad in it
        this.context = context;
        databaseName = dbname;
        // The three system tables: SYSTEMIFO holds a single install row keyed ROW=1, DATAHOLDER
        // holds plist text by key, and IMAGEHOLDER holds blobs (images and serialized tables) by
        // key. IF NOT EXISTS lets them run against an existing file without error.
        String[] dbInitStmt = new String[]{
                "CREATE TABLE IF NOT EXISTS SYSTEMIFO (ROW INTEGER PRIMARY KEY,SYSTEMVERSION VARCHAR(20),PLATFORM VARCHAR(20),PHONENUM VARCHAR(20),PHONEMODEL VARCHAR(20),SERVICENM VARCHAR(20),INSTALLDT VARCHAR(20),ACTCNT INTEGER);",
                "CREATE TABLE IF NOT EXISTS DATAHOLDER (KEYNAME VARCHAR(50) PRIMARY KEY,PLIST TEXT);",
                "CREATE TABLE IF NOT EXISTS IMAGEHOLDER (KEYNAME VARCHAR(50) PRIMARY KEY,DATA BLOB);"
        };

        // Nothing is opened here; the file is created or opened on the first openDatabase. With
        // version fixed at 1 and an empty onUpgrade, these statements run only when the file does
        // not exist yet.
        dbHelper = new myDBHelper(context, databaseName, null, 1, dbInitStmt);

    }

    /**
     * Builds the first form without any licence or version checks. Unlike loadLicensedForm, it
     * replaces MANAGER.gData with a fresh table and leaves MANAGER.map null when neither the map
     * plist nor the first page supplies one.
     */
    protected static XFORM loadStartForm(String aFirstUrl, final DELEGATE delegate) throws Exception {

        delegate.getIntent().getExtras();
        if (delegate.projectName==null) delegate.projectName = "noname";

        String firstUrl = aFirstUrl;

        // Fails before any plist is loaded, so no MANAGER state changes on a missing start URL.
        if (firstUrl==null) {
            throw new Exception("FIRST URL NOT DEFINED");
        }

        final Hashtable root = MANAGER.loadPlist(firstUrl,false);

        final String mapUrl = (String)root.get("mapfile");

        // Caching turns on only for the exact text "YES", and it is set on both the delegate and
        // MANAGER.
        String caching = (String)root.get("caching");
        if (caching!=null && caching.equals("YES")) {
            delegate.plistCaching = true;
            MANAGER.plistCaching = true;
        }

        // For a release "4.0.3", lastIndexOf gives 3 and shortVer is "4.0". The lookup then tries
        // globalstyle_4.0.3, then globalstyle_4.0, then plain globalstyle. For a release "9" there
        // is no dot, so both versioned keys are "globalstyle_9".
        String osver = Build.VERSION.RELEASE;
        int dotIdx=osver.lastIndexOf(".");
        String shortVer = dotIdx >0 ? osver.substring(0,dotIdx) : osver;

        String gStylePlistUrl = (String)root.get("globalstyle_" + osver);
        if (gStylePlistUrl==null) gStylePlistUrl = (String)root.get("globalstyle_" + shortVer);
        if (gStylePlistUrl==null) gStylePlistUrl = (String)root.get("globalstyle");

        final String firstLoadUrl = (String)root.get("homepage");
        root.get("initpage");

        root.get("platformversion");
        root.get("systemversion");
        root.get("invalidplatform");

        // The first page is loaded before the style and map because its "gStyle" and "map" entries
        // are their fallbacks.
        final Hashtable firstPage = MANAGER.loadPlist(firstLoadUrl,false);

        MANAGER.gData = new Hashtable();

        Hashtable gStyle = MANAGER.loadPlist(gStylePlistUrl,false);
        MANAGER.gStyle = gStyle;
        Hashtable map  = MANAGER.loadPlist(mapUrl,false);
        MANAGER.map = map;
        // Only a style loaded from its own plist is put into gData; a style taken from the first
        // page or created empty is not.
        if (gStyle!=null) MANAGER.gData.put("gstyle",gStyle);
        if (gStyle==null) {
            gStyle = (Hashtable)firstPage.get("gStyle");
            MANAGER.gStyle = gStyle;
        }
        if (map==null) {
            MANAGER.map  = (Hashtable)firstPage.get("map");
        }
        if (gStyle==null) {
            gStyle = new Hashtable();
            MANAGER.gStyle = gStyle;
        }

        // The page's background image is copied into the global style only when the style has
        // none, so a style-level image wins.
        String backgroundImage = (String)firstPage.get("backgroundimage");
        if (backgroundImage!=null) {
            if (gStyle.get("backgroundimage")==null) {
                gStyle.put("backgroundimage",backgroundImage);
            }
        }

        // Any value other than "landscape" or "portrait", or none, leaves the activity's
        // orientation untouched.
        String orientation = (String)root.get("orientation");
        if (orientation!=null && orientation.equals("landscape")) {
            delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (orientation!=null && orientation.equals("portrait")) {
            delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        XFORM firstForm = new XFORM(delegate, firstPage ,null);
        firstForm.plistUrl = firstLoadUrl;

        return firstForm;

    }

    /**
     * Does the same configuration resolution as loadStartForm, then picks one of three outcomes.
     * If the platform version changed, it offers an update. If licenceCode is missing or differs
     * from the stored code, it either generates a licence or checks registration in the
     * background, then runs the version/deadline check. Otherwise it takes the licensed path.
     * Every outcome still builds and returns the first form.
     */
    protected final XFORM loadLicensedForm(String aFirstUrl, final DELEGATE delegate, final String licenceCode) throws Exception {

        // MANAGER's delegate and system services are set up first, before any plist loading.
        MANAGER.initDelegate(delegate);

        MANAGER.mSensorManager = (SensorManager)delegate.getSystemService(Context.SENSOR_SERVICE);
        MANAGER.mPowerManager =(PowerManager) delegate.getSystemService(Context.POWER_SERVICE);
        MANAGER.mWindowManager = (WindowManager)delegate.getSystemService(Context.WINDOW_SERVICE);
        MANAGER.mDisplay = MANAGER.mWindowManager.getDefaultDisplay();

        // Filled and sent only in the "generateLicence" branch; the background check collects its
        // own list.
        Vector usedFiles = new Vector();

        delegate.getIntent().getExtras();
        if (delegate.projectName==null) delegate.projectName = "noname";

        String firstUrl = aFirstUrl;

        PROTO proto = new PROTO(delegate);

        if (firstUrl==null) {
            throw new Exception("FIRST URL NOT DEFINED");
        }

        Hashtable root = MANAGER.loadPlist(firstUrl,false);

        // If PROTO processing throws, root stays the plist exactly as loaded.
        try {
            root = (Hashtable)proto.processPlist(root,null,false);
        }
        catch (Exception ignore) {
        }

        String mapUrl = (String)root.get("mapfile");

        String caching = (String)root.get("caching");
        if (caching!=null && caching.equals("YES")) {
            delegate.plistCaching = true;
            MANAGER.plistCaching = true;
        }

        String osver = Build.VERSION.RELEASE;
        int dotIdx=osver.lastIndexOf(".");
        String shortVer = dotIdx >0 ? osver.substring(0,dotIdx) : osver;

        String gStylePlistUrl = (String)root.get("globalstyle_" + osver);
        if (gStylePlistUrl==null) gStylePlistUrl = (String)root.get("globalstyle_" + shortVer);
        if (gStylePlistUrl==null) gStylePlistUrl = (String)root.get("globalstyle");

        String firstLoadUrl = (String)root.get("homepage");
        root.get("initpage");

        String platformVersion = (String)root.get("platformversion");

        // Hot caching defaults to true when the root has no "hotcaching" entry.
        MANAGER.hotCaching = MANAGER.getBool(root,"hotcaching",true);

        String systemVersion = (String)root.get("systemversion");
        root.get("invalidplatform");
        String updateUrl = (String)root.get("updateUrl");

        // The saved system version is used only when the root has none and the saved text is
        // non-empty.
        String savedSystemVer = MANAGER.readFile("systemversion.txt");
        if (systemVersion==null && (savedSystemVer!=null && savedSystemVer.length()>0)) {
            systemVersion = savedSystemVer;
        }

        Hashtable firstPage = MANAGER.loadPlist(firstLoadUrl,false);

        Hashtable gStyle = MANAGER.loadPlist(gStylePlistUrl,false);
        MANAGER.gStyle = gStyle;
        Hashtable map  = MANAGER.loadPlist(mapUrl,false);
        MANAGER.map = map;

        try {
            map = (Hashtable)proto.processPlist(map,null,false);
            MANAGER.map = map;
        }
        catch (Exception ignore) {
        }

        // gData is not reset here, so these entries are added to whatever MANAGER.gData already
        // holds.
        if (root!=null) MANAGER.gData.put("rootData",root);
        if (gStyle!=null) MANAGER.gData.put("gstyle",gStyle);
        if (gStyle==null) {
            gStyle = (Hashtable)firstPage.get("gStyle");
            MANAGER.gStyle = gStyle;
        }
        if (map==null) {
            map  = (Hashtable)firstPage.get("map");
            MANAGER.map = map;
        }

        if (gStyle==null) {
            gStyle = new Hashtable();
            MANAGER.gStyle = gStyle;
        }
        // From here on both gStyle and map are non-null, either loaded, taken from the first page,
        // or empty.
        if (map==null) {
            map  = new Hashtable();
            MANAGER.map = map;
        }

        String backgroundImage = (String)firstPage.get("backgroundimage");
        if (backgroundImage!=null) {
            if (gStyle.get("backgroundimage")==null) {
                gStyle.put("backgroundimage",backgroundImage);
            }
        }

        String orientation = (String)root.get("orientation");
        if (orientation!=null && orientation.equals("landscape")) {
            delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (orientation!=null && orientation.equals("portrait")) {
            delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The stored code is compared with licenceCode below; equality selects the licensed branch
        // at the end.
        String oldCode = MANAGER.loadLicenceCode("usedFileList.txt",licenceCode);

        // This branch needs an updateUrl and a delegate platform version that differs from the
        // root's platformversion; a missing root value counts as different. When it runs, no
        // licence or version check happens and MANAGER.licenceValid is left as it was.
        if (updateUrl!=null && delegate.platformVersion!=null && !delegate.platformVersion.equals(platformVersion)) {
            // platform changed: offer to download the update
            final AlertDialog alert = new AlertDialog.Builder(delegate).create();
            alert.setTitle("알림");
            alert.setMessage("애플리케이션이 업데이트되었습니다. 3G 상태에서는 과금이 될 수 있습니다. 다운로드받으시겠습니까?");
            // Confirming opens updateUrl through an ACTION_VIEW intent and finishes the activity;
            // cancelling only dismisses the dialog, so the app carries on with the returned form.
            alert.setButton(DialogInterface.BUTTON_POSITIVE,"확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse(updateUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW,uri);
                    dialog.cancel();
                    delegate.startActivity(i);
                    delegate.finish();
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE,"취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alert.show();

        }
        else if (licenceCode==null || !licenceCode.equals(oldCode)) {

            // Reached when licenceCode is null or does not match the stored code; the licence is
            // marked invalid before either sub-branch runs.
            MANAGER.licenceValid = false;

            // The literal code "generateLicence" posts the project's used-file list to the
            // registry, prints the result and then finishes the activity.
            if (licenceCode!=null && licenceCode.equals("generateLicence")) {

                MANAGER.collectFileList(usedFiles);

                Hashtable postData = new Hashtable();
                postData.put("FILES",usedFiles.toArray());
                postData.put("FIRSTURL",("usedFileList.txt"));
                postData.put("PRJNAME",(delegate.projectName));
                postData.put("UNLOCKCODE",licenceCode);
                postData.put("OSNAME",(Build.VERSION.RELEASE));

                String licenceRegistry =
                    "http://platform.example:8080/servlet/fentero.DUNAMISFILES_X.MANAGEDATA2";

                Hashtable response = MANAGER.postToUrl(licenceRegistry,postData);

                response.get("deletedFileUrl");
                String usedFileList = (String)response.get("usedFiles");
                Object[] keys  = usedFiles.toArray();
                String usedPlist = "<plist><dict>";
                for (int i=0;i < keys.length;i++) {
                    usedPlist += "<key>" + keys[i] + "</key><string>YES</string>";
                }

                // The expected code is the encoded string of "usedFileList.txt", the project name
                // and the server's usedFiles text. It must equal the server's licenceCode. The
                // background check at 362 also puts usedFileList in front.
                String code = MANAGER.encodeString("usedFileList.txt"+delegate.projectName+usedFileList);

                String licenseCode = (String)response.get("licenceCode");
                String usedFileURL  = (String)response.get("usedFilesUrl");

                if (code.equals(licenseCode)) {

					System.out.println("*****************");
					System.out.println("Used Files List");
					System.out.println(usedFileURL);
					System.out.println("*****************");

					System.out.println("*****************");
					System.out.println("Licence Code");
					System.out.println(licenseCode);
					System.out.println("*****************");

                }
                else {
                    System.out.println("*****************");
					System.out.println("Generate  Fail");
					System.out.println("*****************");
                }
                // Finish is called whether the generated code matched or not.
                delegate.finish();
            }
            else {
                // check whether this project is registered; close the app if it is not

                Thread thread = new Thread() {
                    // Runs the registry request off the UI thread. A missing or mismatching
                    // developerLicence sends a message to finishHandler, which closes the app on
                    // the handler's thread. Any exception, such as a network failure, ends the
                    // thread silently and the app keeps running.
                    public void run() {

                        try {

                            Vector usedFiles = new Vector();
                            MANAGER.collectFileList(usedFiles);

                            Hashtable postData = new Hashtable();
                            postData.put("FILES",usedFiles.toArray());
                            postData.put("FIRSTURL",("usedFileList.txt"));
                            postData.put("PRJNAME",(delegate.projectName));

                            postData.put("OSNAME",(Build.VERSION.RELEASE));
                            postData.put("UNLOCKCODE",licenceCode);

                            String licenceRegistry =
                                "http://platform.example:8080/servlet/fentero.DUNAMISFILES_X.MANAGEDATA2";

                            Hashtable response = MANAGER.postToUrl(licenceRegistry,postData);

                            response.get("deletedFileUrl");
                            String usedFileList = (String)response.get("usedFiles");
                            Object[] keys  = usedFiles.toArray();
                            String usedPlist = "<plist><dict>";
                            for (int i=0;i < keys.length;i++) {
                                usedPlist += "<key>" + keys[i] + "</key><string>YES</string>";
                            }

                            // Differs from the generate branch: the server's usedFiles text
                            // appears both before and after the file name and project name.
                            String code = MANAGER.encodeString(usedFileList+"usedFileList.txt"+delegate.projectName+usedFileList);

                            String licenseCode = (String)response.get("developerLicence");

                            if (licenseCode==null || !code.equals(licenseCode)) {

                                System.out.println("*****************Unregistered Project*****************");

                                // finishHandler finishes the app for any message, so the value of
                                // what is not checked.
                                Message msg = Message.obtain();
                                msg.what = 0;
                                finishHandler.sendMessage(msg);
                                return;

                            }
                            else {
                                System.out.println("*****************Registered Project*****************");
                                return;
                            }
                        }
                        catch (Exception ignore) {
                            return;
                        }
                    }
                };

                // emulator builds have a fingerprint starting with "generic"
                boolean onDevice = (!Build.FINGERPRINT.startsWith("generic"));

                // The registration thread starts only when the build fingerprint does not start
                // with "generic".
                if (onDevice) {
                   System.out.println("Licenced on the simulator");
                   thread.start();
                }

                // The unlicensed banner is printed in this branch whether or not the thread was
                // started.
                System.out.println(PROTO.unlicencedBanner+"\n"+licenceCode);

            }

            // The version/deadline check runs only off "generic" builds. A false result, from a
            // passed deadline or any failure, shows an expiry notice whose button only dismisses
            // it.
            if (!Build.FINGERPRINT.startsWith("generic")) {
	            boolean reload = updateSystemVersion(systemVersion,MANAGER.getLicenceDeadline(),root);
	            if (!reload) {

	                final AlertDialog alert = new AlertDialog.Builder(delegate).create();
	                alert.setTitle("알림");
	                alert.setMessage("라이센스가 만료되었습니다. 애플리케이션을 다시 설치해주십시요.");
	                alert.setButton("확인", (DialogInterface.OnClickListener) null);
	                alert.show();
	            }
            }

        }
        else {

            // On the licensed path the version check still runs, to count the launch and rebuild
            // caches, but its result is ignored and the licence stays valid.
            System.out.println("Licenced Product");
            updateSystemVersion(systemVersion,MANAGER.getLicenceDeadline(),root);
            System.out.println(PROTO.licencedBanner + " " + licenceCode);
            MANAGER.licenceValid = true;

        }

        // Built on every path, including after the update dialog or after finish() was requested
        // in the generate branch.
        XFORM firstForm = new XFORM(delegate, firstPage ,null);
        firstForm.plistUrl = firstLoadUrl;

        MANAGER.log("checkLoadData");

        return firstForm;


    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the adapter. That is how the background registry thread gets finish() run
     * there; any exception from finishing is swallowed.
     */
    private Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                MANAGER.getAppDel().finish();
            }
            catch (Exception ignore) {
            }
        }
    };

    /**
     * Reference-counted open: the first call (count at or below zero) fetches the writable
     * database, which triggers myDBHelper.onCreate on a new file; later calls only increment.
     * Returns this so callers can chain, as getStoredData does.
     */
    protected final DBAdapter openDatabase() throws SQLException {
        if (openCount<=0) {
            database = dbHelper.getWritableDatabase();
            openCount = 1;
        }
        else {
            openCount ++;
        }

        return this;
    }

    /**
     * Decrements only while the count is above 1, so a count of 1 stays 1 and the handle stays
     * open. Example: open, open gives 2; close gives 1; a further close leaves 1. The close here
     * happens only when the count is already zero or below.
     */
    private void closeDatabase() {

        if (openCount>1) openCount--;
        if (openCount<=0) database.close();

    }

    /**
     * Closes the handle regardless of the count and resets it to 0, so the next openDatabase
     * fetches a new handle.
     */
    public void fclose() {

        database.close();
        openCount = 0;
        MANAGER.log("CLOSE DB:"+openCount);
    }

    /**
     * Returns the inherited currentData whatever range is passed.
     */
    public Object getData(Object[] startEnd) {
        return currentData;
    }

    /**
     * Dispatches on the "command" entry. "executeSql" runs parameter.sqls, then the onDiDLoad
     * action with the parent's data. "selectlist" passes all rows under "tabledata" to
     * processXmlData. "selectrecord" passes the first row's columns plus all rows under
     * "tabledata". Any exception is logged and swallowed.
     */
    public void applyCommand(Hashtable commandDesc,PROTO proto) {

        this.parent = proto;
        try {

            String sqlCommand = (String)commandDesc.get("command");
            Hashtable param = (Hashtable)commandDesc.get("parameter");
            Hashtable extra = (Hashtable)commandDesc.get("extra");
            // The parameter table nested in "extra" is used only when there is no top-level
            // "parameter".
            if ((extra!=null) && param==null) {
                param = (Hashtable)extra.get("parameter");
            }
            String xmldata = (String)commandDesc.get("xmlData");
            if (xmldata==null) commandDesc.get("url");

            if (sqlCommand!=null && sqlCommand.equals("executeSql")) {


                if (param!=null) {
                   Object[] sqls = (Object[])param.get("sqls");
                   executeSqls(sqls);
                }

                // Runs even when there were no statements, and after a partial failure, because
                // executeSqls logs its errors instead of throwing.
                Hashtable onComplete = (Hashtable)commandDesc.get("onDiDLoad");
                parent.processAction(context,onComplete,parent.data);

            }
            else if (sqlCommand.equals("selectlist")) {
                String sql  = (String)param.get("sql");
                if (sql!=null) {
                    Vector result = getTableData(sql);
                    Hashtable hg = new Hashtable();
                    hg.put("tabledata",result.toArray());
                    processXmlData(hg,commandDesc);
                }
            }
            else if (sqlCommand.equals("selectrecord")) {
                String sql  = (String)param.get("sql");
                if (sql!=null) {
                    Vector result = getTableData(sql);
                    // An empty result yields a table whose only entry is an empty "tabledata"
                    // array; otherwise the first row's column names become top-level keys.
                    Hashtable hg = result.isEmpty() ? new Hashtable() : (Hashtable)result.firstElement();
                    hg.put("tabledata",result.toArray());
                    processXmlData(hg,commandDesc);
                }
            }
        }
        catch (Exception e) {
            MANAGER.log("applyCommand exception:" + e.toString());
        }

    }

    /**
     * Runs one statement; a failure is logged and not rethrown, so callers cannot tell it failed.
     */
    protected final void execSql(String sql) {

        try {
          database.execSQL(sql);
        }
        catch (Exception e) {
            MANAGER.log("ExecuteSql exception " + e.toString());
        }

    }

    /**
     * Runs the statements in order with no transaction. The first failing statement stops the
     * loop, and earlier ones stay applied. A null array or a non-String element is caught and
     * logged the same way.
     */
    protected final void executeSqls(Object[] sqls) {

        try {
           for (int i=0;i < sqls.length;i++) {
             MANAGER.log("Exec :" + sqls[i]);
             database.execSQL((String)sqls[i]);
           }
        }
        catch (Exception e) {
            MANAGER.log("ExecuteSql exception " + e.toString());
        }

    }

    /**
     * Turns each row into a Hashtable of column name to string value. Hashtable rejects null
     * values, so an SQL NULL makes put throw; that column is logged and left out of the row. An
     * empty cursor gives an empty Vector. The cursor is not closed here; the caller owns it.
     */
    public Vector getListFromCursor(Cursor c) {
    	int cnt = c.getColumnCount();
        Vector result = new Vector();

        if (c.moveToFirst()) {
            do{
                Hashtable row = new Hashtable();

                for (int i=0;i < cnt;i++) {
                	try {
	                	row.put(c.getColumnName(i),c.getString(i));
	                }
	                catch(Exception e) {
		                MANAGER.log("getDataError:"+e.toString());
	                }
                }
                result.add(row);
            } while (c.moveToNext());
        }

        return result;
    }


    public Vector getTableData(String query) {

        // No bind arguments are passed, so the query must be complete SQL; the cursor is closed
        // before returning.
        Cursor c = database.rawQuery(query,null);
        Vector result = getListFromCursor(c);
        c.close();

        return result;

    }

    public Object[] getArrayData(String query) {
        Vector v = getTableData(query);
        return(v.toArray());
    }

    /**
     * Same row list as getTableData, wrapped under "tabledata", the shape applyCommand's
     * selectlist uses.
     */
    public Hashtable getPlistData(String query) {
        Vector list = getTableData(query);
        Hashtable r = new Hashtable();
        r.put("tabledata",list.toArray());
        return r;
    }

    /**
     * Runs a plist's "ddls" list, then its "insert" list, adding a trailing semicolon to each. A
     * failure stops everything after it, so a failed DDL also skips all inserts. If loadPlist
     * returns null, the get below throws out of this method, since it sits before the try.
     */
    public void executeSqlFile(String url) throws Exception {

          if (url!=null) {

              Hashtable sqls = MANAGER.loadPlist(url,false);

              MANAGER.log("executeSqlFile:"+url + ":"+sqls);

              Object[] ddls = (Object[])sqls.get("ddls");

              try {
                  if (ddls!=null) {
                    for (int i=0;i < ddls.length;i++) {
                      MANAGER.log((String)ddls[i]);
                      database.execSQL((String)ddls[i]+";");
                    }
                  }
                  Object[] datains = (Object[])sqls.get("insert");
                  if (datains!=null) {
                    for (int i=0;i < datains.length;i++) {
                      MANAGER.log((String)datains[i]);
                      database.execSQL((String)datains[i]+";");
                    }
                  }
              }
              catch (Exception e) {
                  MANAGER.log("executeSqlFile  exception " + e.toString());
              }
		  }
    }

    /**
     * Runs its creation statements only from onCreate, that is only when the database file is new;
     * upgrades and opens do nothing extra.
     */
    public static class myDBHelper extends SQLiteOpenHelper {
        private String[] createStatements;

        public myDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String[] createStatements) {
            super(context, name, factory, version);
            this.createStatements = createStatements;
        }

        public void onCreate(SQLiteDatabase database) {
            int size = createStatements.length;
            for (int cnt =0;cnt < size;cnt++) {
                database.execSQL(createStatements[cnt]);
            }
        }

        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }

        public void onOpen(SQLiteDatabase db) {
        }
    }

    /**
     * Returns true on a first run, or when the stored install value is at or past licenceDeadline;
     * returns false otherwise or on any exception. A first run inserts row 1, builds the project
     * tables from the root's "database" plist and skips the deadline check. Later runs rebuild
     * caches when the system version changed, then compare and count the launch.
     */
    private boolean updateSystemVersion(String systemVersion,String licenceDeadline,Hashtable extraInfo) {

        Cursor c = null;
        loadAssetZip();
        openDatabase();
        // The step label goes into the failure message to show how far the method got.
        String step = "01";
        try {
            String tableName = "SYSTEMIFO";
            String [] fields = "SYSTEMVERSION,INSTALLDT,ACTCNT".split(",");
            String where = "ROW=?";
            String [] whereParams = "1".split(",");
            c = database.query(tableName,fields,where,whereParams,null,null,null);
            step="02";
            if (!c.moveToNext()) {
                c.close();

                // first run: record the install and set up the project's tables
                String instrt = "INSERT OR REPLACE INTO SYSTEMIFO(ROW,SYSTEMVERSION,INSTALLDT,ACTCNT) VALUES (1,?,?,1);";
                // String.valueOf turns a null systemVersion into the text "null", which is what
                // gets stored in that case.
                database.execSQL(instrt, new Object[]{String.valueOf(systemVersion), String.valueOf(MANAGER.getCurrentDate())});

                String dbPlist = (String)extraInfo.get("database");
                if (dbPlist!=null) {
                    Hashtable sqls = MANAGER.loadPlist(dbPlist,false);
                    Object[] ddls = (Object[])sqls.get("ddls");
                    try {
                        if (ddls!=null) {
                            for (int i=0;i < ddls.length;i++) {
                                MANAGER.log((String)ddls[i]);
                                database.execSQL((String)ddls[i]+";");
                            }
                        }
                        Object[] datains = (Object[])sqls.get("insert");
                        if (datains!=null) {
                            for (int i=0;i < datains.length;i++) {
                                MANAGER.log((String)datains[i]);
                                database.execSQL((String)datains[i]+";");
                            }
                        }
                    }
                    catch (Exception e) {
                        MANAGER.log("Init table exception " + e.toString());
                    }
                }

                // Unpacks the assets again after the tables are set up, replacing fileContents
                // with a fresh table when a password is set.
                loadAssetZip();
                return true;
            }

            // Indexes follow the fields array: 0 is SYSTEMVERSION, 1 is INSTALLDT, 2 is ACTCNT.
            String cnt = c.getString(2);
            String installedDt = c.getString(1);
            String dbVersion = c.getString(0);
            c.close();

            MANAGER.log("CHECK VESRION:"+dbVersion+":" + systemVersion);
            step = "03";
            // Only when both versions are known and differ, both cache tables are emptied so
            // plists, images and tables are fetched again. The stored version is updated only on
            // the valid-deadline path below, so a passed deadline repeats this rebuild on every
            // launch.
            if (systemVersion!=null && dbVersion!=null && !systemVersion.equals(dbVersion)) {
                // new system version: drop cached data and rebuild the project's tables
                database.execSQL("DELETE FROM DATAHOLDER");
                database.execSQL("DELETE FROM IMAGEHOLDER");

                String dbPlist = (String)extraInfo.get("database");
                if (dbPlist!=null) {
                    Hashtable sqls = MANAGER.loadPlist(dbPlist,false);
                    Object[] ddls = (Object[])sqls.get("ddls");
                    try {
                        if (ddls!=null) {
                            for (int i=0;i < ddls.length;i++) {
                                MANAGER.log((String)ddls[i]);
                                database.execSQL((String)ddls[i]+";");
                            }
                        }
                        Object[] datains = (Object[])sqls.get("insert");
                        if (datains!=null) {
                            for (int i=0;i < datains.length;i++) {
                                MANAGER.log((String)datains[i]);
                                database.execSQL((String)datains[i]+";");
                            }
                        }
                    }
                    catch (Exception e) {
                        MANAGER.log("Init table exception " + e.toString());
                    }
                }
                loadAssetZip();
            }
            step = "04 " + cnt + ":" + installedDt;
            // A non-numeric ACTCNT throws here and the method returns false through the catch.
            int intCnt = Integer.parseInt(cnt);
            intCnt++;

            // Compares as strings, so values must share one fixed-width format: "10" sorts before
            // "9". A null deadline throws and ends in the catch with false.
            if (installedDt.compareTo(licenceDeadline)>=0) {

                step="05";

                // The count is written into the SQL text as an int, while the system version is
                // bound as a parameter.
                String updStr = "UPDATE SYSTEMIFO SET ACTCNT="+intCnt+",SYSTEMVERSION=? WHERE ROW=1;";
                System.out.println("updateSystemVersion1 :" + intCnt + ":" + installedDt + ":" + licenceDeadline);
                database.execSQL(updStr, new Object[]{String.valueOf(systemVersion)});
                return true;
            }
            else {
                // When the deadline comparison fails, nothing is written, so neither the launch
                // count nor the stored version changes.
                return false;
            }

        }
        catch(Exception e) {
            System.out.println("UPDATE SYSTEMVERSION FAIL " + step + ":" + e.toString());
            if (c!=null) c.close();
            return false;
        }
        finally {
            // Runs for every return, including the early first-run return and the failure path.
            closeDatabase();
        }

    }

    /**
     * Does nothing unless MANAGER.password is set. zip4j needs a file path, so the asset is first
     * copied to temp.zip in the app's files directory, overwriting any earlier copy. Each entry is
     * read fully into memory and stored as text under its entry name. A failure is logged, and the
     * entries read up to that point stay in fileContents.
     */
    private void loadAssetZip() {

        try {

            if (MANAGER.password!=null) {

              this.fileContents = new Hashtable();
              InputStream is = MANAGER.openAsset("assets.zip");

              File dir = MANAGER.getAppDel().getFilesDir();
              File temp = new  File(dir.getPath() + "/temp.zip");
              FileOutputStream fos = new FileOutputStream(temp);
              MANAGER.copyStream(is,fos);
              is.close();
              fos.close();

              ZipFile zf = new ZipFile(temp.getPath());
              if (zf.isEncrypted()) {
                  zf.setPassword(MANAGER.password);
              }

            List fileHeaderList = zf.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
              FileHeader fileHeader = (FileHeader)fileHeaderList.get(i);
              if (fileHeader != null) {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  InputStream jis = zf.getInputStream(fileHeader);
                  byte[] buff = new byte[2048];
                  // Reads in 2048-byte chunks until read returns -1 at the end of the entry.
                  while (true) {
                      int readLen = jis.read(buff);
                      if (readLen==-1) break;
                      baos.write(buff,0,readLen);
                  }
                  // Decoded with the platform default charset (UTF-8 on Android), so binary
                  // entries will not round-trip.
                  String content = new String(baos.toByteArray());
                  this.fileContents.put(fileHeader.getFileName(),content);
                  jis.close();
                  baos.close();
              }
              else {
                  System.err.println("fileheader is null. Shouldn't be here");
              }
            }
          }
        }
        catch (Exception e) {
            MANAGER.log("UPDATE ASSETS " + e.toString());
        }

    }


    /**
     * INSERT OR REPLACE on the KEYNAME primary key, so the last save for a key wins. The values
     * are bound as parameters, and the database must already be open.
     */
    protected final synchronized void saveDataHolder(String keyName,String plistString) {

        String udtSql = "INSERT OR REPLACE INTO DATAHOLDER (KEYNAME,PLIST) VALUES ";
        udtSql += "(?,?);";

        database.execSQL(udtSql, new Object[]{keyName, plistString});
    }

    /**
     * Stores the table with Java serialization in IMAGEHOLDER, the same table as images, so
     * reusing a key overwrites either kind. A non-serializable value makes writeObject throw; the
     * exception is swallowed and nothing is saved.
     */
    protected final void saveSerializedTable(String keyName,Hashtable table) {

      try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(baos);
          oos.writeObject(table);
          byte[] raw = baos.toByteArray();

          ContentValues cv = new ContentValues();
          cv.put("KEYNAME",keyName);
          cv.put("DATA",raw);
          database.replace("IMAGEHOLDER",null,cv);
          MANAGER.log("SAVE:"+keyName);
      }
      catch (Exception ignore) {
      }
    }


    /**
     * Stores the bytes first, then decodes them. BitmapFactory returns null for bytes it cannot
     * decode, but the row is kept anyway.
     */
    protected final Bitmap saveImage(String keyName,byte[] raw) {

        ContentValues cv = new ContentValues();
        cv.put("KEYNAME",keyName);
        cv.put("DATA",raw);

      database.replace("IMAGEHOLDER",null,cv);

      ByteArrayInputStream bais = new ByteArrayInputStream(raw);
      return (BitmapFactory.decodeStream(bais));

    }


    /**
     * KEYNAME is the primary key, so at most one row matches. Returns null when there is no row or
     * on any error, which is only logged.
     */
    protected final Bitmap loadImage(String keyName) {

        Bitmap img = null;

        try {

            Cursor c = database.query("IMAGEHOLDER","KEYNAME,DATA".split(","),"KEYNAME=?",new String[]{keyName},null,null,null);

            while(c.moveToNext()) {

              byte[] raw = c.getBlob(1);
              c.close();

              ByteArrayInputStream bais = new ByteArrayInputStream(raw);
              img = BitmapFactory.decodeStream(bais);
              break;

            }

            c.close();
            return (img);

        }
        catch(Exception e) {
            MANAGER.log("selectImageHolder exception:"+e.toString());
        }

        return img;

    }

    /**
     * Reverses saveSerializedTable. Returns null when the key is absent, or when the blob is not a
     * serialized Hashtable, for example image bytes, in which case the error is logged.
     */
    protected final Hashtable loadSerializedTable(String keyName) {

        Hashtable table = null;
        try {

            Cursor c = database.query("IMAGEHOLDER","KEYNAME,DATA".split(","),"KEYNAME=?",new String[]{keyName},null,null,null);

            while(c.moveToNext()) {

              byte[] raw = c.getBlob(1);
              c.close();

              ByteArrayInputStream bais = new ByteArrayInputStream(raw);
              ObjectInputStream ois = new ObjectInputStream(bais);

              table = (Hashtable)ois.readObject();
              MANAGER.log("READ:"+keyName);
              break;

            }

            c.close();
            return (table);

        }
        catch(Exception e) {
            MANAGER.log("selectImageHolder exception:"+e.toString());
        }

        return table;

    }

    /**
     * Looks in DATAHOLDER first. A missing row or a NULL PLIST falls back to the unpacked asset of
     * the same name, and the result is null when neither has it. It opens the database itself,
     * adding one to openCount without a matching close.
     */
    protected final String getStoredData (String keyName) {

        String str = null;

        Cursor c = openDatabase().database.query("DATAHOLDER","KEYNAME,PLIST".split(","),"KEYNAME=?",new String[]{keyName},null,null,null);

        while(c.moveToNext()) {

                str = c.getString(1);
                c.close();
                // fall back to the unpacked asset contents, when there are any
                if (str==null && this.fileContents!=null) {
                   str = (String)this.fileContents.get(keyName);
                }
                return (str);
        }

        c.close();
        if (this.fileContents!=null) {
            str = (String)this.fileContents.get(keyName);
        }
        return str;

    }


}
