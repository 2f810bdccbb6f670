package fentero.ANDROID;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.method.TransformationMethod;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public class PROTO extends XController implements XEventReceiver {
	class cvsLoadData implements Runnable
	{
		private String plistUrl;
		private String plistName;
		private Hashtable dataProvider;
		private AlertDialog alert;
		public Hashtable plist=null;
		private PROTO proto;
		/**
		 * The DELEGATE argument is never stored; the outer PROTO instance is used instead.
		 */
		public cvsLoadData(DELEGATE m,AlertDialog dialog,String purl,String  pname,Hashtable pdataProvider)
		{
			proto=PROTO.this;
			plistName=pname;
			plistUrl=purl;
			alert=dialog;
			dataProvider=pdataProvider;
		}
		public void run()
		{
			System.currentTimeMillis();
			try {
				String data= loadPlistText(plistUrl,plistName);
 				// Bytes use the platform default charset, so non-ASCII plist text depends on the
 				// device encoding.
 				CVSPROP parser=new CVSPROP(new ByteArrayInputStream(data.getBytes()));
 				// A missing "range" entry passes null to setRange; the cast fails only if the
 				// value is not a String.
 				parser.setRange((String)dataProvider.get("range"));
				plist=parser.getPlist();
				Message msg = Message.obtain();
				Hashtable params=new Hashtable();
				params.put("alert",alert);
				params.put("plist", plist);
				params.put("dataProvider",dataProvider);
				// Both loaders send what=0; they are told apart by the handler they post to, not
				// by this code.
				msg.what = 0;// 设置消息的what,消息的标识,相当于一个汤姆猫标识一样，方便有AAA,BBB,CCC三个线程的时候 决定执行BBB方法
				msg.obj = params;
				((PROTO)proto).cvsHandler.sendMessage(msg) ;
			} catch (Exception e) {
				MANAGER.log("loadData run0 "+e.toString());
			} 
		}
	}
	class xmlLoadData implements Runnable
	{
		private String plistUrl;
		private String plistName;
		private Hashtable dataProvider;
		private AlertDialog alert;
		public Hashtable plist=null;
		private PROTO proto;
		public xmlLoadData(DELEGATE m,AlertDialog dialog,String purl,String  pname,Hashtable pdataProvider)
		{
			proto=PROTO.this;
			plistName=pname;
			plistUrl=purl;
			alert=dialog;
			dataProvider=pdataProvider;
		}
		public void run()
		{
			try {
				System.currentTimeMillis();
				try {
					String data= loadPlistText(plistUrl,plistName);
	 				XMLPROP parser=new XMLPROP(new ByteArrayInputStream(data.getBytes()));
					plist=parser.getPlist();
					Message msg = Message.obtain();
					Hashtable params=new Hashtable();
					params.put("alert",alert);
					params.put("plist", plist);
					params.put("dataProvider",dataProvider);
					msg.what = 0;// 设置消息的what,消息的标识,相当于一个汤姆猫标识一样，方便有AAA,BBB,CCC三个线程的时候 决定执行BBB方法
					msg.obj = params;
					((PROTO)proto).plistDismissHandler.sendMessage(msg) ;
				} catch (Exception e) {
					MANAGER.log("loadData run0 "+e.toString());
				}
			} catch (Exception e) {
				MANAGER.log("loadData run1 "+e.toString());
			}
			 
			 
		}
	}

	class PerformAction extends Thread {
		private PROTO proto;

		public void run() {
			try {
				Thread.sleep(0);
				// proto is never assigned in this class, so this call throws and lands in the
				// catch below.
				proto.handleAction(((PROTO) proto).act, null);
			} catch (Exception e) {
				MANAGER.log("PerformAction " + null);
			}
		}
	}

	protected static String licencedBanner = "*****************\nLicencedProduct\n*****************";
	protected static String unlicencedBanner = "*****************\nUnlicencedProduct\n*****************";
	protected boolean licenced = false;
	protected boolean dataLoaded = false;
	protected String pendingUrl = null;



	private Handler plistDismissHandler;
	private Handler cvsHandler;
	public class Starter implements Runnable {
		private AnimationDrawable animation;

		public Starter(AnimationDrawable a) {
			animation = a;
		}

		/**
		 * Started through a posted Runnable so the animation begins after the view it belongs to
		 * is ready.
		 */
		public void run() {
			animation.start();

		}
	}

	class PasswordTransform implements TransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence sequence, View view) {
			// Every input, whatever its length, is displayed as a single asterisk.
			return "*";
		}

		@Override
		public void onFocusChanged(View view, CharSequence sequence, boolean focused,
				int direction, Rect previouslyFocusedRect) {

		}

	}
}
