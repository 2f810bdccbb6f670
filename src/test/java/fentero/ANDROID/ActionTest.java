/*
 * Drives the action engine under Robolectric: each test feeds action dictionaries, parsed from
 * plist XML, to a page's doAction, processAction or sendEvent, lets queued UI work run with
 * Pages.idle, and checks the visible result. setUp starts a fresh activity and pushes a page with
 * two labels, "lbl" and "bound", the second bound to the data key "other", so most actions write
 * to "lbl" through objectKey or setValues. Toast alerts serve as the closing and follow-up
 * actions, so the latest toast text shows whether such an action ran and which values it received.
 * Results are also read from dialogs, data holders, MANAGER.gData and started intents.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J23-J28: the action engine's dialogs, pickers, saved values, intents, media/files and events. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {

	/**
	 * Label component keyed "lbl" with title "-", so label() reads "-" until an action writes it;
	 * setUp reuses it for "bound" by renaming the key and inserting a bind entry before type.
	 */
	private static final String LABEL = "<key>lbl</key><dict><key>type</key><string>label</string><key>title</key><string>-</string>"
			+ "<key>frame</key><array><real>10</real><real>10</real><real>200</real><real>40</real></array></dict>";

	private DELEGATE del;
	private XFORM form;

	@Before
	public void setUp() throws Exception {
		del = Pages.start();
		form = Pages.push(del, "<dict><key>title</key><string>Page</string><key>components</key><dict>" + LABEL
				+ LABEL.replace("lbl", "bound").replace("<key>type", "<key>bind</key><string>other</string><key>type") + "</dict></dict>");
	}

	// runs an action dict as the framework does
	private void run(String action) throws Exception {
		// Actions run as the activity would call them; the 200 ms idle lets posted dialog and UI
		// work finish before assertions.
		form.doAction(del, Pages.plist(action));
		Pages.idle(200);
	}

	private static String toast(String msg) {
		// An alert with only a message, no title or buttons, shows as a toast, as the first test
		// checks.
		return "<dict><key>type</key><string>alert</string><key>msg</key><string>" + msg + "</string></dict>";
	}

	private String label() {
		return ((TextView) form.objects.get("lbl")).getText().toString();
	}

	private Hashtable stored(String key) throws Exception {
		// Data holders hold plist XML strings, so the stored value is parsed back through XMLPROP
		// from its UTF-8 bytes.
		return new XMLPROP(new java.io.ByteArrayInputStream(del.selectDataHolder(key).getBytes("UTF-8"))).getPlist();
	}

	private static String param(String inner) {
		// Wraps parameter entries as extra.parameter, where the actions below read their parameter
		// dictionary.
		return "<key>extra</key><dict><key>parameter</key><dict>" + inner + "</dict></dict>";
	}

	// J23: a button's alert action shows its message as a toast
	@Test
	public void alertActionOfAButtonShowsAToast() throws Exception {
		XFORM f = Pages.push(del, "<dict><key>title</key><string>T</string><key>components</key><dict>"
				+ "<key>b</key><dict><key>type</key><string>button</string><key>title</key><string>Go</string>"
				+ "<key>frame</key><array><real>10</real><real>60</real><real>100</real><real>40</real></array>"
				+ "<key>action</key>" + toast("Hello") + "</dict></dict></dict>");
		// performClick returns true only when a click listener is set, so this also checks the
		// button got one.
		assertTrue(((View) f.objects.get("b")).performClick());
		Pages.idle(200);
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());

		// An alert without msg still shows a fixed toast, and a null action gives another fixed
		// toast instead of failing.
		run("<dict><key>type</key><string>alert</string></dict>");
		assertEquals("Need system message.", ShadowToast.getTextOfLatestToast());
		form.processAction(del, null, null);
		assertEquals("Action is not defined.", ShadowToast.getTextOfLatestToast());
	}

	// J23: alert buttons run their own action, a title-only cancel button runs "cancelAction"; action sheet items
	@Test
	public void alertAndActionSheetButtonsRunTheirActions() throws Exception {
		run("<dict><key>type</key><string>alert</string><key>title</key><string>Q</string><key>msg</key><string>Sure?</string>"
				+ "<key>button</key><dict><key>title</key><string>Yes</string><key>action</key>" + toast("yes") + "</dict>"
				+ "<key>cancelbutton</key><string>No</string><key>cancelAction</key>" + toast("no") + "</dict>");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Sure?", shadowOf(alert).getMessage().toString());
		assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button carries the cancelbutton title; clicking it dismisses the dialog and
		// runs cancelAction, not the button's action.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Pages.idle(100);
		assertFalse(alert.isShowing());
		assertEquals("no", ShadowToast.getTextOfLatestToast());

		run("<dict><key>type</key><string>actionsheet</string><key>title</key><string>Pick</string>"
				+ "<key>morebuttons</key><array><dict><key>title</key><string>A</string><key>action</key>" + toast("a") + "</dict>"
				+ "<dict><key>title</key><string>B</string><key>action</key>" + toast("b") + "</dict></array></dict>");
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sheet != alert && sheet.isShowing());
		// Item 1 is the second entry, so its action shows "b".
		shadowOf(sheet).clickOnItem(1);
		Pages.idle(100);
		assertEquals("b", ShadowToast.getTextOfLatestToast());
	}

	// J24: single choice with OK button applies the checked item to objectKey, then closeAction
	@Test
	public void singleChoiceAlertAppliesThePickToObjectKey() throws Exception {
		run("<dict><key>type</key><string>singleChoiceAlert</string><key>title</key><string>Size</string>"
				+ "<key>values</key><array><string>S</string><string>M</string><string>L</string></array><key>initData</key><string>M</string>"
				+ "<key>showButton</key><string>YES</string><key>objectKey</key><string>lbl</string><key>closeAction</key>" + toast("closed") + "</dict>");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// initData "M" is index 1 of values, so it starts checked.
		assertEquals(1, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(2);
		// With showButton YES, checking an item writes nothing; only the positive button applies
		// it.
		assertEquals("-", label());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pages.idle(100);
		assertEquals("L", label());
		assertEquals("closed", ShadowToast.getTextOfLatestToast());

		// OK with nothing checked leaves objectKey alone but still runs closeAction
		run("<dict><key>type</key><string>singleChoiceAlert</string><key>values</key><array><string>S</string></array>"
				+ "<key>showButton</key><string>YES</string><key>objectKey</key><string>lbl</string><key>closeAction</key>" + toast("none") + "</dict>");
		// The single value is never checked, so OK has no pick to write.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pages.idle(100);
		assertEquals("L", label());
		assertEquals("none", ShadowToast.getTextOfLatestToast());

		// without showButton a tap picks at once; dataList records give titles and dataName the value
		// a String dataList names the record's list
		Hashtable rec = Pages.plist("<dict><key>rows</key><array>"
				+ "<dict><key>title</key><string>One</string><key>id</key><string>1</string></dict>"
				+ "<dict><key>title</key><string>Two</string><key>id</key><string>2</string></dict></array></dict>");
		// The String dataList names the record's "rows" list; item titles come from "title" and
		// the written value from "id", so tapping item 1 writes "2" and closes the dialog.
		form.processAction(del, Pages.plist("<dict><key>type</key><string>singleChoiceAlert</string><key>dataList</key><string>rows</string>"
				+ "<key>dataName</key><string>id</string><key>objectKey</key><string>lbl</string></dict>"), rec);
		Pages.idle(200);
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d2).clickOnItem(1);
		Pages.idle(100);
		assertEquals("2", label());
		assertFalse(d2.isShowing());

		// values take priority over a dataList, also with OK and Cancel buttons
		form.processAction(del, Pages.plist("<dict><key>type</key><string>singleChoiceAlert</string><key>values</key><array><string>S</string>"
				+ "<string>M</string></array><key>dataList</key><string>rows</string><key>showButton</key><string>YES</string>"
				+ "<key>objectKey</key><string>lbl</string></dict>"), rec);
		Pages.idle(200);
		AlertDialog d3 = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d3).clickOnItem(1);
		d3.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pages.idle(100);
		assertEquals("M", label());
	}

	// the picker dialog is built on a handler after a worker thread's sleep: wait for it
	private static AlertDialog nextDialog(AlertDialog before) throws Exception {
		// Polls up to 60 times at 50 ms; if no new dialog appears it returns before, and the
		// caller's checks fail.
		for (int i = 0; i < 60 && ShadowAlertDialog.getLatestAlertDialog() == before; i++)
			Pages.idle(50);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static View find(View v, Class<?> cls, String text) {
		// Depth-first search; null text matches any instance of cls, while a given text is
		// compared through a TextView cast, so cls must then be a TextView type.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (f != null)
					return f;
			}
		return null;
	}

	// J24: custom picker (spinner columns) and list picker: OK/tap writes objectkey, closeAction gets the pick
	@Test
	public void customAndListPickersWriteThePick() throws Exception {
		run("<dict><key>type</key><string>custompicker</string><key>title</key><string>Colour</string>"
				+ "<key>values</key><array><string>Red</string><string>Green</string></array>"
				+ "<key>secondList</key><array><string>S</string><string>M</string></array><key>firstInitData</key><string>Green</string>"
				+ "<key>objectkey</key><dict><key>lbl</key><string>{@first}/{@second}</string></dict>"
				+ "<key>closeAction</key>" + toast("got {@first}") + "</dict>");
		// No dialog existed before, so null makes it wait for the first one.
		AlertDialog d = nextDialog(null);
		assertEquals("Colour", shadowOf(d).getTitle().toString());
		View picker = shadowOf(d).getView();
		assertTrue(picker instanceof XCustomPicker);
		// firstInitData "Green" is index 1 of values.
		assertEquals(1, ((XCustomPicker) picker).firstSpinner.getSelectedItemPosition());
		((XCustomPicker) picker).secondSpinner.setSelection(1);
		Pages.idle(100);
		// The button found by its label confirms; the objectkey dictionary maps the label's key to
		// a template whose {@first} and {@second} become the picks, giving "Green/M", and
		// closeAction gets the same values.
		find(picker, XButton.class, "확인").performClick();
		Pages.idle(100);
		assertEquals("Green/M", label());
		assertFalse(d.isShowing());
		assertEquals("got Green", ShadowToast.getTextOfLatestToast());

		// columnType list builds an XListPicker: titles come from the name column, written values
		// from the code column.
		run("<dict><key>type</key><string>custompicker</string><key>columnType</key><string>list</string>"
				+ "<key>firstList</key><array><dict><key>name</key><string>Red</string><key>code</key><string>r</string></dict>"
				+ "<dict><key>name</key><string>Blue</string><key>code</key><string>b</string></dict></array>"
				+ "<key>firstTitleColumnName</key><string>name</string><key>firstDataColumnName</key><string>code</string>"
				+ "<key>firstInitData</key><string>r</string><key>objectkey</key><string>lbl</string></dict>");
		AlertDialog d2 = nextDialog(d);
		assertTrue(shadowOf(d2).getView() instanceof XListPicker);
		ListView list = (ListView) find(shadowOf(d2).getView(), ListView.class, null);
		assertEquals("Blue", list.getAdapter().getItem(1));
		// initData "r" matches the first entry's code, so position 0 starts checked.
		assertEquals(0, list.getCheckedItemPosition());
		// A tap on position 1 writes that entry's code "b" and closes the dialog at once.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Pages.idle(100);
		assertEquals("b", label());
		assertFalse(d2.isShowing());

		// cancel closes without a pick
		run("<dict><key>type</key><string>custompicker</string><key>values</key><array><string>Red</string></array>"
				+ "<key>firstInitData</key><string>Red</string><key>objectkey</key><string>lbl</string></dict>");
		AlertDialog d3 = nextDialog(d2);
		// The other button closes without writing, so the label keeps "b".
		find(shadowOf(d3).getView(), XButton.class, "취소").performClick();
		Pages.idle(100);
		assertFalse(d3.isShowing());
		assertEquals("b", label());

		// a spinner column of dictionaries writes the picked entry's data column
		run("<dict><key>type</key><string>custompicker</string><key>values</key><array>"
				+ "<dict><key>name</key><string>Red</string><key>code</key><string>r</string></dict>"
				+ "<dict><key>name</key><string>Blue</string><key>code</key><string>b</string></dict></array>"
				+ "<key>firstTitleColumnName</key><string>name</string><key>firstDataColumnName</key><string>code</string>"
				+ "<key>objectkey</key><dict><key>lbl</key><string>{@first}!</string></dict></dict>");
		// Entries that are dictionaries show their name column; picking index 1 writes its code
		// "b", and the template appends "!".
		XCustomPicker custom = (XCustomPicker) shadowOf(nextDialog(d3)).getView();
		custom.firstSpinner.setSelection(1);
		Pages.idle(100);
		find(custom, XButton.class, "확인").performClick();
		Pages.idle(100);
		assertEquals("b!", label());
	}

	// J24: date and time pickers start at initData and write the set value in "format"
	@Test
	public void dateAndTimePickersWriteTheFormattedValue() throws Exception {
		run("<dict><key>type</key><string>datepicker</string><key>initData</key><string>2024-03-05</string>"
				+ "<key>objectKey</key><string>lbl</string></dict>");
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2024, d.getDatePicker().getYear());
		// DatePicker months count from zero, so the third month reads 2.
		assertEquals(2, d.getDatePicker().getMonth());
		assertEquals(5, d.getDatePicker().getDayOfMonth());
		d.updateDate(2025, 0, 31);
		// With no format key the written value pads month and day to two digits, month index 0
		// giving 01.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pages.idle(100);
		assertEquals("2025-01-31", label());

		// mode time switches to a TimePickerDialog, and initData is read as hour and minute.
		run("<dict><key>type</key><string>datepicker</string><key>mode</key><string>time</string>"
				+ "<key>initData</key><string>09:30</string><key>objectKey</key><string>lbl</string></dict>");
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(9, shadowOf(t).getHourOfDay());
		assertEquals(30, shadowOf(t).getMinute());
		t.updateTime(14, 5);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pages.idle(100);
		// Minute 5 is written padded as 05.
		assertEquals("14:05", label());
	}

	// J25: saveParameterToDB writes the parameter as plist XML into the data holder
	@Test
	public void parameterToDBActionsAndLoadDbDataAs() throws Exception {
		run("<dict><key>type</key><string>saveParameterToDB</string><key>keyName</key><string>prefs</string>"
				+ param("<key>lang</key><string>ko</string>") + "</dict>");
		Hashtable stored = stored("prefs");
		assertEquals("ko", stored.get("lang"));

		// update merges theme into the stored prefs; initialize on the existing prefs keeps lang
		// ko (checked below), and on the new key fresh creates the holder.
		run("<dict><key>type</key><string>updateParameterToDB</string><key>keyName</key><string>prefs</string>"
				+ param("<key>theme</key><string>dark</string>") + "</dict>");
		run("<dict><key>type</key><string>initializeParameterToDB</string><key>keyName</key><string>prefs</string>"
				+ param("<key>lang</key><string>en</string>") + "</dict>");
		run("<dict><key>type</key><string>initializeParameterToDB</string><key>keyName</key><string>fresh</string>"
				+ param("<key>n</key><string>1</string>") + "</dict>");
		assertEquals("1", stored("fresh").get("n"));

		// loaddbdataas parses the named data holder into MANAGER.gData under the saveAs name, here
		// with both merged keys.
		run("<dict><key>type</key><string>loaddbdataas</string><key>keyName</key><string>prefs</string><key>saveAs</key><string>p</string></dict>");
		Hashtable p = (Hashtable) MANAGER.gData.get("p");
		assertEquals("ko", p.get("lang"));
		assertEquals("dark", p.get("theme"));
	}

	// J25: saveAs stores the record, saveParameterAs the parameter, setValues and events setvalues/update set the page
	@Test
	public void saveAsSetValuesAndUpdateEvents() throws Exception {
		Hashtable rec = new Hashtable();
		rec.put("name", "Kim");
		// An action without type still applies saveAs, saveParameterAs and setValues; "@name" in
		// the parameter is filled from the record.
		form.processAction(del, Pages.plist("<dict><key>saveAs</key><string>rec</string>"
				+ "<key>saveParameterAs</key><string>par</string>" + param("<key>who</key><string>@name</string>")
				+ "<key>setValues</key><dict><key>lbl</key><string>set</string></dict></dict>"), rec);
		Pages.idle(100);
		assertEquals(rec, MANAGER.gData.get("rec"));
		assertEquals("Kim", ((Hashtable) MANAGER.gData.get("par")).get("who"));
		assertEquals("set", label());

		// "lbl" sets the label, while "other" has no component key but still lands in form.data.
		run("<dict><key>type</key><string>event</string><key>command</key><string>setValues</string>"
				+ "<key>values</key><dict><key>lbl</key><string>ev</string><key>other</key><string>x</string></dict></dict>");
		assertEquals("ev", label());
		assertEquals("x", form.data.get("other"));

		// The update event writes its parameter to form.data, and the label bound to "other" shows
		// the new value.
		run("<dict><key>type</key><string>event</string><key>command</key><string>update</string>"
				+ "<key>parameter</key><dict><key>other</key><string>y</string></dict></dict>");
		assertEquals("y", form.data.get("other"));
		assertEquals("y", ((TextView) form.objects.get("bound")).getText().toString());
	}

	// J26: launchtel action and launch* events start the dialer, browser, SMS and mail intents
	@Test
	public void launchActionsStartDeviceIntents() throws Exception {
		// launchtel dials directly with ACTION_CALL and a tel: URI built from the parameter.
		run("<dict><key>type</key><string>launchtel</string>" + param("<key>tel</key><string>0101234</string>") + "</dict>");
		Intent i = shadowOf(del).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:0101234", i.getDataString());

		// Each row holds the command, parameter key, value, expected intent action and expected
		// data URI.
		String[][] events = { { "launchweb", "url", "http://127.0.0.1/x", Intent.ACTION_VIEW, "http://127.0.0.1/x" },
				{ "launchsms", "tel", "555", Intent.ACTION_SENDTO, "smsto:555" },
				{ "launchmail", "mail", "a@b.c", Intent.ACTION_SENDTO, "mailto:a@b.c" } };
		for (String[] e : events) {
			run("<dict><key>type</key><string>event</string><key>command</key><string>" + e[0] + "</string>"
					+ param("<key>" + e[1] + "</key><string>" + e[2] + "</string>") + "</dict>");
			i = shadowOf(del).getNextStartedActivity();
			assertNotNull(e[0], i);
			assertEquals(e[3], i.getAction());
			assertEquals(e[4], i.getDataString());
		}

		// a page outside any navigation controller starts an activity too
		XFORM loose = new XFORM(del, Pages.plist("<dict><key>title</key><string>L</string></dict>"), null);
		loose.processAction(del, Pages.plist("<dict><key>type</key><string>Activity</string><key>plist</key><string>p.xml</string></dict>"), null);
		i = shadowOf(del).getNextStartedActivity();
		assertEquals("p.xml", i.getStringExtra("plist"));
	}

	// J26: camera/album image picker: the result goes to objectkey, then closeAction runs
	@Test
	public void imagePickerResultGoesToObjectKey() throws Exception {
		run("<dict><key>type</key><string>imagepicker</string><key>objectkey</key><string>lbl</string>"
				+ "<key>closeAction</key>" + toast("shot") + "</dict>");
		// The camera intent gets an output file ending in .jpg; a RESULT_OK with null data writes
		// that file's path to objectkey.
		Intent cam = shadowOf(del).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(out.getPath().endsWith(".jpg"));
		shadowOf(del).receiveResult(cam, Activity.RESULT_OK, null);
		Pages.idle(100);
		assertEquals(out.getPath(), label());
		assertEquals("shot", ShadowToast.getTextOfLatestToast());

		// source album uses ACTION_PICK on images, and the returned data URI is written as is.
		run("<dict><key>type</key><string>imagepicker</string><key>source</key><string>album</string><key>objectkey</key><string>lbl</string></dict>");
		Intent pick = shadowOf(del).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("vnd.android.cursor.dir/image", pick.getType());
		shadowOf(del).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Pages.idle(100);
		assertEquals("content://media/1", label());
	}

	// J27: playmp3 plays a file of the files dir, a new play replaces the old player, stopmp3 stops it
	@Test
	public void playAndStopMp3() throws Exception {
		// The shadow player needs media info to prepare: each source gets duration 1000 and no
		// delay; the 64 zero bytes only make the file exist.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		FileOutputStream o = new FileOutputStream(new File(del.getFilesDir(), "beep.mp3"));
		o.write(new byte[64]);
		o.close();
		run("<dict><key>type</key><string>playmp3</string><key>file</key><string>/beep.mp3</string></dict>");
		// form.mediaPlayer holds the player currently in use, so the second play can be compared
		// with the first.
		MediaPlayer first = form.mediaPlayer;
		assertTrue(first.isPlaying());
		run("<dict><key>type</key><string>playmp3</string><key>file</key><string>/beep.mp3</string></dict>");
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(first).getState());
		MediaPlayer second = form.mediaPlayer;
		assertTrue(second.isPlaying());
		run("<dict><key>type</key><string>stopmp3</string></dict>");
		// stopmp3 stops the player and clears the field.
		assertNull(form.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(second).getState());
	}

	// J27: removeDile deletes a file, removeDir a directory tree, of the files dir
	@Test
	public void removeFileAndDirectory() throws Exception {
		File f = new File(del.getFilesDir(), "a.txt");
		File sub = new File(del.getFilesDir(), "d/e");
		sub.mkdirs();
		new FileOutputStream(f).close();
		new FileOutputStream(new File(sub, "x.txt")).close();
		// The file path is resolved under the files directory, leading slash included.
		run("<dict><key>type</key><string>removeDile</string><key>file</key><string>/a.txt</string></dict>");
		assertFalse(f.exists());
		run("<dict><key>type</key><string>removeDir</string><key>file</key><string>/d</string></dict>");
		assertFalse(new File(del.getFilesDir(), "d").exists());
	}

	// J27: events start/stop run an image component's frame animation and show/hide it
	@Test
	public void frameAnimationStartAndStop() throws Exception {
		// The images array becomes an AnimationDrawable background with one frame per image;
		// animate NO leaves it stopped.
		form = Pages.push(del, "<dict><key>title</key><string>A</string><key>components</key><dict><key>anim</key><dict>"
				+ "<key>type</key><string>image</string><key>images</key><array><string>arrowback.png</string><string>icon.png</string></array>"
				+ "<key>animate</key><string>NO</string><key>frame</key><array><real>0</real><real>0</real><real>50</real><real>50</real></array></dict></dict></dict>");
		View v = (View) form.objects.get("anim");
		AnimationDrawable anim = (AnimationDrawable) v.getBackground();
		assertEquals(2, anim.getNumberOfFrames());
		assertFalse(anim.isRunning());
		run("<dict><key>type</key><string>event</string><key>target</key><string>anim</string><key>command</key><string>start</string></dict>");
		assertEquals(View.VISIBLE, v.getVisibility());
		assertTrue(anim.isRunning());
		run("<dict><key>type</key><string>event</string><key>target</key><string>anim</string><key>command</key><string>stop</string></dict>");
		// stop hides the view with INVISIBLE, not GONE, and halts the animation.
		assertEquals(View.INVISIBLE, v.getVisibility());
		assertFalse(anim.isRunning());
	}

	// J28: an event to the page runs its command, then afterEvent (also for an unknown command)
	@Test
	public void eventToThePageRunsCommandThenAfterEvent() throws Exception {
		// An event without target goes to the page itself; setTitle changes the root navigator's
		// title, then afterEvent runs.
		run("<dict><key>type</key><string>event</string><key>command</key><string>setTitle</string><key>title</key><string>Done</string>"
				+ "<key>afterEvent</key>" + toast("ok") + "</dict>");
		assertEquals("Done", del.rootNavigator.getTitle());
		assertEquals("ok", ShadowToast.getTextOfLatestToast());

		// An unknown command still runs afterEvent.
		run("<dict><key>type</key><string>event</string><key>target</key><string>self</string><key>command</key><string>noSuch</string>"
				+ "<key>afterEvent</key>" + toast("after") + "</dict>");
		assertEquals("after", ShadowToast.getTextOfLatestToast());

		// an event with a target goes to that component (a child page read from a data holder)
		del.updateDataHolder("child.xml", "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>title</key><string>C</string>"
				+ "<key>components</key><dict>" + LABEL + "</dict></dict></plist>");
		form = Pages.push(del, "<dict><key>title</key><string>P</string><key>components</key><dict><key>child</key><dict>"
				+ "<key>type</key><string>class</string><key>class</key><string>XFORM</string><key>plist</key><string>child.xml</string>"
				+ "<key>frame</key><array><real>0</real><real>100</real><real>300</real><real>200</real></array></dict></dict></dict>");
		// The class component's object is a controller with its own objects, so its "lbl" is
		// separate from this page's label.
		XController child = (XController) form.objects.get("child");
		// The lowercase setvalues command is accepted as well as setValues.
		run("<dict><key>type</key><string>event</string><key>target</key><string>child</string><key>command</key><string>setvalues</string>"
				+ "<key>values</key><dict><key>lbl</key><string>to child</string></dict><key>afterEvent</key>" + toast("sent") + "</dict>");
		assertEquals("to child", ((TextView) child.objects.get("lbl")).getText().toString());
		assertEquals("sent", ShadowToast.getTextOfLatestToast());

		// the extra a dismissed modal hands back: an update without parameter, then its closeAction
		form.processExtraActions(Pages.plist("<dict><key>extra</key><dict><key>command</key><string>custom</string><key>update</key><array>"
				+ "<dict><key>function</key><string>refresh</string><key>target</key><string>lbl</string></dict></array></dict>"
				+ "<key>closeAction</key>" + toast("updated") + "</dict>"));
		assertEquals("updated", ShadowToast.getTextOfLatestToast());

		// goback on the first page of a second activity: its closeAction, with this page's values, runs on the page below
		DELEGATE second = Pages.start();
		Hashtable args = new Hashtable();
		args.put("recorddata", Pages.plist("<dict><key>who</key><string>kid</string></dict>"));
		// The page gets recorddata as its values and the second activity's current controller as
		// parent, so {@who} in the closeAction becomes "kid".
		XFORM top = new XFORM(second, Pages.plist("<dict><key>title</key><string>S</string></dict>"), args);
		top.parentController = second.rootNavigator.currentController;
		top.sendEvent(Pages.plist("<dict><key>command</key><string>goBack</string><key>closeAction</key>" + toast("bye {@who}") + "</dict>"));
		Pages.idle(200);
		assertEquals("bye kid", ShadowToast.getTextOfLatestToast());
	}
}
