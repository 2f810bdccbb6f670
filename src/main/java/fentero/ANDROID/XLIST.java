/*
 * Shows records from a configured data provider as a list page: one flat list over tableData, or,
 * when the loaded content has sections instead, one list per section inside a scroll view with
 * optional index buttons. Loads end in afterLoadData, afterReloadData or afterLoadNewData, which
 * build rows through applyTemplate and applyFilter. drawList then builds the views, each list with
 * a DataAdapter whose CellRendererView cells render records. Row changes call scheduleReload,
 * whose worker waits a few 10 ms ticks and then posts to reloadHandler to refresh. Taps toggle
 * rowSelected and cellSelected flags inside the records and post the row's action 20 ms later,
 * under a temporary lock.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.developerlife.Utils.LayoutUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XLIST extends PROTO
{
	/**
	 * One list view per section, rebuilt by drawList with one entry per section. In flat mode only
	 * index 0 exists, and most flat-mode code reads dataViews[0] directly. It is null until
	 * drawList first runs, and again after releaseResources.
	 */
	ExpandableListView[] dataViews;
	/**
	 * Top y of each section's block, in unscaled units, filled in drawList from the row heights
	 * and divider height of the section before it.
	 */
	int[] sectionOffsets;
	/**
	 * Header view of each section, kept so that gotosection and scrolltobottom can scroll the
	 * outer scroll view to a header's top or bottom edge.
	 */
	XLayout[] sectionLayouts;
	/**
	 * Set by each processed click and by selectRow from the action's selectNo, else the global
	 * style's selectNo, else YES. onViewWillAppear clears cellSelected flags only while it is YES.
	 */
	private String selectNoValue;
	private XLinearLayout sectionContainer;
	/**
	 * Index button labels, one per section in section order, holding the section's indexField
	 * value or an empty string. Built only when indexField is configured.
	 */
	private Vector indexTitles;
	private String indexField;
	/**
	 * Reused across reloads: scheduleReload wraps the same task in a new Thread once the previous
	 * run has finished, so the debounce counter lives in reloadTask.delay.
	 */
	private reloadTableData reloadTask;
	private Thread reloadThread;
	private XScrollLayout scrollView;
	private XLinearLayout indexComponent;
	private XAbsLayout componentLayout;
	/**
	 * 0 draws tableData as one flat list; 1 draws sectionRoot as stacked per-section lists.
	 * afterLoadData switches to 1, and sendDelayedRefresh and afterLoadNewData branch on it.
	 */
	int listMode = 0;
	// no initializers for the fields initWithPlist sets: it runs inside the super constructor,
	// before field initializers, which would reset them
	int defaultSelectionStyle;
	private int hintColor = 33554431;
	/**
	 * Target section for the next addnewdata event. afterLoadNewData appends into that section
	 * only while the value is 0 or more.
	 */
	private int sectionIndex = -1;
	private int dividerHeight = 1;
	private String divider;
	public boolean editing = false;
	private Hashtable rowSelectedTemplate = null;
	private Hashtable rowUnSelectedTemplate = null;
	private Hashtable rowSelectedInNormalTemplate = null;
	private Hashtable rowUnSelectedInNormalTemplate = null;
	private String actionSelector = null;
	private String layoutSelector = null;
	private String sectionLayoutSelector = null;
	/**
	 * Toggled by the enteredit and leaveedit events. On clicks it picks the rowSelected and
	 * rowUnSelected templates instead of the InNormal ones. It also makes each cell shift right by
	 * 30 and show its editing accessory.
	 */
	boolean editMode = false;
	private boolean reloadTemplateWhenRefresh;
	/**
	 * Replaced from the scrolling list's onScrollStart entry on every scroll state change, and run
	 * when a touch scroll begins.
	 */
	Hashtable onScrollStartAction = null;
	Hashtable onEndOfListAction;
	/**
	 * Seconds the click lock stays on after a locking action. lockActionsTemporarily sleeps 1000
	 * times this value, so 0.5 gives 500 ms. Each constructor overrides it with the plist's
	 * lockclick value.
	 */
	private float lisLockTime = MANAGER.listLockTime;
	/**
	 * Flat records, each a Hashtable whose rowSelected and cellSelected entries are YES, NO or
	 * absent. The adapter holds this same array, so DataAdapter.setItem writes through to it.
	 * Deletions and appends build a new array, which only reaches the adapter through a reload.
	 */
	Object[] tableData;
	/**
	 * sectionRoot holds a subfolders array of sections, each with its own subfolders array of
	 * records. variables is the binding source for title, prompt and templates. loadedData is the
	 * provider of the last load, and later calls reuse its template and filter.
	 */
	Hashtable sectionRoot, variables, template, entityPlist, loadedData, lData, landscapeLayout;
	String entity, memoryManagerValue;
	/**
	 * actionRunning is the click lock: while it is true, clicked rows drop their action, until
	 * unlockHandler clears it.
	 */
	boolean memoryManager, actionRunning;
	/**
	 * selectedIndex is the last row clicked, selected or scrolled to. height is the list height
	 * that scrollTo centres rows in and that drawList gives the flat list.
	 */
	int selectedIndex, height;

	/**
	 * Runs sendDelayedRefresh on the looper of the thread that built this list, so views are
	 * touched there and not on the reload worker that posts what 0.
	 */
	Handler reloadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				try
				{
					sendDelayedRefresh();
				}
				catch (Exception ex)
				{
					System.out.println("Handle Error :" + ex.toString());
				}
			}
		}
	};

	/**
	 * Clears the click lock when lockActionsTemporarily's sleep ends; it reacts to any message.
	 */
	Handler unlockHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				actionRunning = false;
			}
			catch (Exception e)
			{
			}
		}
	};

	/**
	 * Receives a holder with the record and the action from the click threads. It resolves the
	 * action against the record once more and runs it on this handler's thread; a failure is only
	 * logged.
	 */
	Handler itemClickHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Hashtable holder = (Hashtable) msg.obj;
			Hashtable r = (Hashtable) holder.get("record");
			Hashtable actionRec = (Hashtable) holder.get("action");
			try
			{
				Hashtable action = (Hashtable) resolveAction(actionRec, r, true);
				processAction(act, action, r);
			}
			catch (Exception ex)
			{
				System.out.println("processItemClick fail " + ex.toString());
			}
		}
	};

	/**
	 * The plist can only switch the memoryManager cell cache on; when its memoryManager entry is
	 * not YES, the global MANAGER.listMemManager decides. All four constructors run these same
	 * steps after calling super.
	 */
	public XLIST(Context context, String url, Hashtable params, Hashtable pageMeta) throws Exception
	{
		super(context, url, params, pageMeta);
		lisLockTime = MANAGER.getReal(plist, "lockclick", lisLockTime);
		memoryManagerValue = (String) plist.get("memoryManager");
		if (memoryManagerValue != null && memoryManagerValue.equals("YES"))
		{
			memoryManager = true;
		}
		if (memoryManager == false)
		{
			memoryManager = MANAGER.listMemManager;
		}
	}

	public XLIST(Context context, String url, Hashtable params, Hashtable pageMeta, XNavigationController controller)
			throws Exception
	{
		super(context, url, params, pageMeta, controller);
		lisLockTime = MANAGER.getReal(plist, "lockclick", lisLockTime);
		memoryManagerValue = (String) plist.get("memoryManager");
		if (memoryManagerValue != null && memoryManagerValue.equals("YES"))
		{
			memoryManager = true;
		}
		if (memoryManager == false)
		{
			memoryManager = MANAGER.listMemManager;
		}
	}

	public XLIST(Context context, String url, Hashtable params, Hashtable pageMeta, XNavigationController controller,
			Hashtable passedData) throws Exception
	{
		super(context, url, params, pageMeta, controller, passedData);
		lisLockTime = MANAGER.getReal(plist, "lockclick", lisLockTime);
		memoryManagerValue = (String) plist.get("memoryManager");
		if (memoryManagerValue != null && memoryManagerValue.equals("YES"))
		{
			memoryManager = true;
		}
		if (memoryManager == false)
		{
			memoryManager = MANAGER.listMemManager;
		}
	}

	/**
	 * Uses the two-argument super constructor, so url and pageMeta are not handed on.
	 */
	public XLIST(Context context, Hashtable params, Hashtable pageMeta) throws Exception
	{
		super(context, params);
		lisLockTime = MANAGER.getReal(plist, "lockclick", lisLockTime);
		memoryManagerValue = (String) plist.get("memoryManager");
		if (memoryManagerValue != null && memoryManagerValue.equals("YES"))
		{
			memoryManager = true;
		}
		if (memoryManager == false)
		{
			memoryManager = MANAGER.listMemManager;
		}
	}

	@Override
	public Drawable getImage(String name) throws Exception
	{
		return loadDrawable(name);
	}

	/**
	 * Lets every section adapter drop its data and cell objects before the references are cleared.
	 * If drawList never ran, dataViews is null; that exception is logged, and the fields below are
	 * still cleared and super still releases.
	 */
	@Override
	protected final void releaseResources()
	{
		try
		{
			for (int i = 0; i < dataViews.length; i++)
			{
				System.out.println("RELEASE SECTION LIST " + i);
				DataAdapter adapter = (DataAdapter) dataViews[i].getExpandableListAdapter();
				if (adapter != null)
				{
					adapter.releaseViews();
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("RELEASE SECTION:" + ex.toString());
		}
		scrollView = null;
		indexComponent = null;
		componentLayout = null;
		dataViews = null;
		tableData = null;
		sectionLayouts = null;
		sectionRoot = null;
		super.releaseResources();
	}

	/**
	 * Lower-cases the command, lets the superclass handle the event first, runs the matching
	 * command, and finally runs afterEvent if one was given. Unknown commands do nothing here.
	 * Exceptions are logged, and true is returned on every path.
	 */
	@Override
	public boolean sendEvent(Hashtable event)
	{
		try
		{
			int i;
			String command = (String) event.get("command");
			String cmd;
			if (command != null)
			{
				cmd = command.toLowerCase();
			}
			else
			{
				cmd = "";
			}
			Hashtable afterEvent = (Hashtable) event.get("afterEvent");
			super.sendEvent(event);
			System.out.println("PROCESS XLIST EVENT:" + event);
			// The new row is the parameter table inside extra; with no extra, nothing is added.
			if (cmd.equals("addnewrecord"))
			{
				Hashtable extra = (Hashtable) event.get("extra");
				if (extra != null)
				{
					addNewRecord((Hashtable) extra.get("parameter"));
				}
			}
			else if (cmd.equals("scrolltobottom"))
			{
				if (listMode == 0)
				{
					if (tableData != null)
					{
						dataViews[0].setSelection(tableData.length - 1);
					}
				}
				else
				{
					Object[] sections = (Object[]) sectionRoot.get("subfolders");
					if (sections != null && sections.length > 0 && scrollView != null)
					{
						int offset = ((View) sectionLayouts[sections.length - 1]).getBottom();
						scrollView.smoothScrollTo(0, offset);
					}
				}
			}
			else if (cmd.equals("updaterows"))
			{
				MANAGER.getInt(event, "rowNum", -1);
				MANAGER.getInt(event, "sectionNum", 0);
				String headerCond = (String) MANAGER.getProp(event, "conditions");
				Hashtable newValues = (Hashtable) MANAGER.getProp(event, "record");
				if (tableData != null)
				{
					for (i = 0; i < tableData.length; i++)
					{
						if (evaluateCondition(headerCond, (Hashtable) tableData[i]).equals("YES"))
						{
							((Hashtable) tableData[i]).putAll(newValues);
						}
					}
					scheduleReload();
				}
			}
			else if (cmd.equals("deleterows"))
			{
				int rowNum = MANAGER.getInt(event, "rowNum", -1);
				MANAGER.getInt(event, "sectionNum", 0);
				String headerCond = (String) MANAGER.getProp(event, "conditions");
				MANAGER.log("DELETEROW " + rowNum);
				if (tableData != null)
				{
					if (rowNum >= 0)
					{
						Vector newData = new Vector();
						for (i = 0; i < tableData.length; i++)
						{
							if (i != rowNum)
							{
								newData.add(tableData[i]);
							}
						}
						tableData = newData.toArray();
						if (tableData == null)
						{
							tableData = new Object[0];
						}
					}
					else
					{
						Vector newData = new Vector();
						for (i = 0; i < tableData.length; i++)
						{
							if (!evaluateCondition(headerCond, (Hashtable) tableData[i]).equals("YES") && i != rowNum)
							{
								newData.add(tableData[i]);
							}
						}
						tableData = newData.toArray();
						if (tableData == null)
						{
							tableData = new Object[0];
						}
					}
					scheduleReload();
				}
			}
			else if (cmd.equals("deleteselected"))
			{
				deleteSelectedRows();
			}
			else if (cmd.equals("addnewdata"))
			{
				Hashtable provider = new Hashtable((Hashtable) event.get("dataProvider"));
				Hashtable parameter = (Hashtable) provider.get("parameter");
				sectionIndex = MANAGER.getInt(event, "section", -1);
				if (parameter != null)
				{
					provider.put("parameter", (Hashtable) applyAllVariables(parameter, null));
				}
				processLoadAction(provider, "addNewData");
				MANAGER.log("checkLoadData");
			}
			else if (cmd.equals("gotosection"))
			{
				int groupID = MANAGER.getInt(event, "value", -1);
				if (groupID >= 0 && scrollView != null)
				{
					int top = ((View) sectionLayouts[groupID]).getTop();
					scrollView.smoothScrollTo(0, top);
				}
			}
			else if (cmd.equals("setobjectvalues"))
			{
				Hashtable values = (Hashtable) event.get("values");
				String reload = (String) event.get("refresh");
				setObjectValues(values);
				if (reload != null && reload.equals("YES"))
				{
					scheduleReload();
				}
			}
			else if (cmd.equals("enteredit"))
			{
				setEditing(true);
			}
			else if (cmd.equals("selectrow"))
			{
				int rowIndex = MANAGER.getInt(event, "value", -1);
				if (rowIndex >= 0)
				{
					if ((String) plist.get("easySelect") != null)
					{
						scrollTo(rowIndex, "easySelect");
					}
					selectRow(rowIndex);
				}
			}
			else if (cmd.equals("easyselect"))
			{
				int rowIndex = MANAGER.getInt(event, "value", -1);
				if (rowIndex >= 0 && tableData != null)
				{
					scrollTo(rowIndex, "center");
					Hashtable action = (Hashtable) event.get("easySelectAction");
					if (action == null)
					{
						action = (Hashtable) plist.get("easySelectAction");
					}
					if (action != null)
					{
						Hashtable resolved = (Hashtable) applyAllVariables(action, (Hashtable) tableData[rowIndex]);
						processAction(act, resolved, (Hashtable) tableData[rowIndex]);
					}
				}
			}
			else if (cmd.equals("leaveedit"))
			{
				setEditing(false);
			}
			else if (cmd.equals("unselectall"))
			{
				clearSelection();
			}
			else if (cmd.equals("reloaddata"))
			{
				scheduleReload();
			}
			else if (cmd.equals("reloadtemplate"))
			{
				System.out.println("reloadTemplate event");
				reloadTemplate();
			}
			else if (cmd.equals("refresh"))
			{
				initHeaderButtons();
			}
			else if (cmd.equals("dismissmodal"))
			{
				navigationController.dismissModal(event);
			}

			if (afterEvent != null)
			{
				doAction(act, afterEvent);
			}
		}
		catch (Exception ex)
		{
			MANAGER.log("XLIST SendEvent " + ex.toString());
		}
		return true;
	}

	/**
	 * A negative selectedIndex counts as 0, so from -1 the first call selects row 1. At the last
	 * row nothing happens. tableData must not be null.
	 */
	public void selectNext()
	{
		if (selectedIndex < 0)
		{
			selectedIndex = 0;
		}
		if (selectedIndex < tableData.length - 1)
		{
			selectRow(selectedIndex + 1);
		}
	}

	/**
	 * Does nothing at row 0 or below.
	 */
	public void selectPrev()
	{
		if (selectedIndex > 0)
		{
			selectRow(selectedIndex - 1);
		}
	}

	/**
	 * Applies the last provider's template again to the current variables, and takes the list
	 * named by listName, or tabledata, through the filter. It changes tableData without a reload.
	 * sendDelayedRefresh calls it before redrawing when reloadTemplateWhenRefresh is set.
	 * loadedData must have been set by an earlier load.
	 */
	protected void reloadTemplateData() throws Exception
	{
		Hashtable templ = (Hashtable) loadedData.get("template");
		if (templ != null)
		{
			Hashtable content = (Hashtable) applyTemplate(templ, variables);
			String listName = (String) dataProvider.get("listName");
			if (listName == null)
			{
				listName = "tabledata";
			}
			if (content != null)
			{
				tableData = applyFilter((Object[]) lookupValue(listName, content));
			}
		}
	}

	/**
	 * Same rebuild as reloadTemplateData, followed by a reload that is scheduled even when no
	 * template is stored.
	 */
	protected void reloadTemplate() throws Exception
	{
		System.out.println("reloadTemplate:");
		Hashtable templ = (Hashtable) loadedData.get("template");
		if (templ != null)
		{
			Hashtable content = (Hashtable) applyTemplate(templ, variables);
			String listName = (String) dataProvider.get("listName");
			if (listName == null)
			{
				listName = "tabledata";
			}
			if (content != null)
			{
				tableData = applyFilter((Object[]) lookupValue(listName, content));
			}
		}
		scheduleReload();
	}

	/**
	 * Only flips the flag; every cell is redrawn for the new mode through the scheduled reload.
	 */
	private void setEditing(boolean mode)
	{
		System.out.println("setEditing " + mode);
		editMode = mode;
		scheduleReload();
	}

	/**
	 * Removes order from the caller's table, so that key never becomes a variable. Each key is
	 * resolved against variables before it is used as the target name.
	 */
	@Override
	public void setObjectValues(Hashtable values)
	{
		values.remove("order");
		Enumeration dataKeys = values.keys();
		while (dataKeys.hasMoreElements())
		{
			String key = (String) dataKeys.nextElement();
			Object value = values.get(key);
			setVariable((String) resolve(variables, key), value, variables);
		}
	}

	/**
	 * Clears rowSelected but keeps cellSelected, on flat rows and on the records one level inside
	 * each section. A reload then redraws the cells.
	 */
	private void clearSelection()
	{
		int i;
		int j;
		if (tableData != null)
		{
			for (i = 0; i < tableData.length; i++)
			{
				Hashtable row = (Hashtable) tableData[i];
				row.remove("rowSelected");
				tableData[i] = row;
			}
		}
		if (sectionRoot != null)
		{
			Object[] sections = (Object[]) sectionRoot.get("subfolders");
			if (sections != null)
			{
				for (i = 0; i < sections.length; i++)
				{
					Hashtable section = (Hashtable) sections[i];
					Object[] records = (Object[]) section.get("subfolders");
					for (j = 0; j < records.length; j++)
					{
						Hashtable record = (Hashtable) records[j];
						record.remove("rowSelected");
						records[j] = record;
					}
					section.put("subfolders", records);
					sections[i] = section;
				}
				sectionRoot.put("subfolders", sections);
			}
		}
		scheduleReload();
	}

	/**
	 * Appends list after the current rows: 3 rows plus 2 gives 5, with the new ones at indexes 3
	 * and 4. The incoming array is copied, so the caller's array never becomes the adapter's.
	 */
	protected final void appendData(Object[] list)
	{
		if (list != null)
		{
			try
			{
				if (tableData != null)
				{
					int i = list.length + tableData.length;
					Object[] newList = new Object[i];
					System.arraycopy(tableData, 0, newList, 0, tableData.length);
					System.arraycopy(list, 0, newList, tableData.length, list.length);
					tableData = newList;
					scheduleReload();
				}
				else
				{
					Object[] newList = new Object[list.length];
					System.arraycopy(list, 0, newList, 0, list.length);
					tableData = newList;
					drawList();
				}
			}
			catch (Exception e)
			{
				System.out.println("addNewList exception " + e.toString());
			}
		}
	}

	/**
	 * Keeps the rows whose rowSelected is absent or NO, so rows marked YES are removed.
	 */
	private void deleteSelectedRows()
	{
		if (tableData != null)
		{
			Vector items = new Vector();
			for (int i = 0; i < tableData.length; i++)
			{
				Hashtable r = (Hashtable) tableData[i];
				String selected = (String) r.get("rowSelected");
				if (selected == null || selected.equals("NO"))
				{
					items.add(r);
				}
			}
			tableData = items.toArray();
			if (tableData == null)
			{
				tableData = new Object[0];
			}
			scheduleReload();
		}
	}

	/**
	 * Same growth rule as appendData, for one row: the row lands at index tableData.length, and
	 * the very first row triggers a full draw.
	 */
	public void addNewRecord(Hashtable row) throws Exception
	{
		if (row != null)
		{
			if (tableData != null)
			{
				int i = tableData.length + 1;
				Object[] newList = new Object[i];
				System.arraycopy(tableData, 0, newList, 0, tableData.length);
				newList[tableData.length] = row;
				tableData = newList;
				scheduleReload();
			}
			else
			{
				Object[] newList = new Object[1];
				newList[0] = row;
				tableData = newList;
				drawList();
			}
		}
	}

	/**
	 * Reload entry point. With a dataProvider and no newData, it replaces the dataProvider field
	 * and then either reads a passedRecord field or starts a reloadData load. With newData, that
	 * table goes straight to afterReloadData, with params as the provider.
	 */
	public void loadNewData(Hashtable params) throws Exception
	{
		if (params.get("dataProvider") != null && params.get("newData") == null)
		{
			Object[] newData = null;
			dataProvider = (Hashtable) params.get("dataProvider");
			String type = (String) dataProvider.get("type");
			if (type != null && type.equals("passedRecord"))
			{
				String fieldName = (String) dataProvider.get("fieldName");
				if (formArgs != null && fieldName != null)
				{
					Hashtable record = (Hashtable) formArgs.get("recorddata");
					Object content = null;
					if (record != null)
					{
						content = MANAGER.getProp(record, fieldName);
					}
					else
					{
						content = lookupValue(fieldName, null);
					}
					// Tables and arrays from the passed record are copied one level deep. Writes
					// into this list's table or array then do not reach the record's own
					// container, though the records inside are still shared.
					if (MANAGER.isKindOfClass(content, "Hashtable"))
					{
						content = new Hashtable((Hashtable) content);
					}
					else if (MANAGER.isKindOfClass(content, "Ljava"))
					{
						newData = new Object[((Object[]) content).length];
						System.arraycopy(content, 0, newData, 0, ((Object[]) content).length);
						content = newData;
					}
					afterReloadData(content, dataProvider);
				}
			}
			else
			{
				// The configured parameter is resolved against the variables into a copy of the
				// provider, leaving the configured provider as it was.
				Hashtable parameter = (Hashtable) dataProvider.get("parameter");
				if (parameter != null)
				{
					parameter = (Hashtable) applyAllVariables(parameter, null);
				}
				Hashtable request = new Hashtable(dataProvider);
				if (parameter != null)
				{
					request.put("parameter", parameter);
				}
				MANAGER.log("newDataProvider " + request);
				processLoadAction(request, "reloadData");
				MANAGER.log("checkLoadData");
			}
		}
		else
		{
			Hashtable data = (Hashtable) params.get("newData");
			if (data != null)
			{
				afterReloadData(data, params);
			}
		}
	}

	/**
	 * Walks the section tree depth first and sets key on every record named recordName at any
	 * depth, scheduling a reload for each match. It returns false on every path. A null value or a
	 * missing subfolders array changes nothing.
	 */
	private boolean setRecordValueInSection(Hashtable section, String recordName, String key, Object value)
	{
		Object[] records = (Object[]) section.get("subfolders");
		if (records == null || value == null)
		{
			return false;
		}
		for (int j = 0; j < records.length; j++)
		{
			Hashtable record = (Hashtable) records[j];
			String rName = (String) record.get("_recordName");
			if (rName != null && rName.equals(recordName))
			{
				record.put(key, value);
				scheduleReload();
			}
			else
			{
				setRecordValueInSection(record, recordName, key, value);
			}
		}
		return false;
	}

	/**
	 * Flat lists change only the first record with that _recordName; sectioned data changes every
	 * match in the tree.
	 */
	protected final void setRecordValue(String recordName, String key, Object value)
	{
		if (tableData != null)
		{
			for (int i = 0; i < tableData.length; i++)
			{
				Hashtable record = (Hashtable) tableData[i];
				String rName = (String) record.get("_recordName");
				if (rName != null && rName.equals(recordName))
				{
					record.put(key, value);
					scheduleReload();
					break;
				}
			}
		}
		else
		{
			if (sectionRoot != null)
			{
				setRecordValueInSection(sectionRoot, recordName, key, value);
			}
		}
	}

	/**
	 * Inline xmlData replaces variables without redrawing. Otherwise the plist's dataProvider is
	 * loaded under reloadData.
	 */
	protected final void initHeaderButtons() throws Exception
	{
		xmlData = (String) plist.get("xmlData");
		if (xmlData != null)
		{
			XMLPROP xml = new XMLPROP(xmlData);
			variables = xml.getPlist();
		}
		else
		{
			dataProvider = (Hashtable) plist.get("dataProvider");
			if (dataProvider != null)
			{
				processLoadAction(dataProvider, "reloadData");
			}
		}
	}

	/**
	 * First load, called from initWithPlist. A passedRecord provider reads fieldName from the
	 * caller's recorddata, or looks it up with no record, and goes straight to afterLoadData.
	 * Other providers start a loadData request. A null provider still starts one, with no
	 * provider.
	 */
	protected final void applyComponents(Hashtable provider) throws Exception
	{
		if (provider != null)
		{
			dataProvider = provider;
			String type = (String) dataProvider.get("type");
			if (type != null && type.equals("passedRecord"))
			{
				Object[] newData = null;
				String fieldName = (String) dataProvider.get("fieldName");
				System.out.println("PassedRecord:" + fieldName + ":" + (formArgs != null));
				if (formArgs != null && fieldName != null)
				{
					Hashtable record = (Hashtable) formArgs.get("recorddata");
					Object content = null;
					if (record != null)
					{
						content = lookupValue(fieldName, record);
					}
					else
					{
						content = lookupValue(fieldName, null);
					}
					if (MANAGER.isKindOfClass(content, "Hashtable"))
					{
						content = new Hashtable((Hashtable) content);
					}
					else if (MANAGER.isKindOfClass(content, "Ljava"))
					{
						System.out.println("XLIST PASSED ARRAY:" + ((Object[]) content).length);
						newData = new Object[((Object[]) content).length];
						System.arraycopy(content, 0, newData, 0, ((Object[]) content).length);
						content = newData;
					}
					afterLoadData(content, dataProvider);
				}
			}
			else
			{
				Hashtable parameter = (Hashtable) dataProvider.get("parameter");
				if (parameter != null)
				{
					parameter = (Hashtable) applyAllVariables(parameter, null);
				}
				Hashtable request = new Hashtable(dataProvider);
				if (parameter != null)
				{
					request.put("parameter", parameter);
				}
				processLoadAction(request, "loadData");
			}
		}
		else
		{
			processLoadAction((Hashtable) null, "loadData");
		}
	}

	/**
	 * Turns loaded data into tableData or sectionRoot and draws. With a Hashtable provider, an
	 * array result is stored under tabledata in fresh variables. A table result becomes variables,
	 * the provider's template is applied, and listName or tabledata picks the rows. Without a
	 * provider, an array is used unfiltered and anything else gives an empty list. logStr marks
	 * progress for the error log, and the exception is rethrown.
	 */
	@Override
	public void afterLoadData(Object data, Hashtable provider) throws Exception
	{
		String logStr = "01";
		try
		{
			// Local variables and the landscape layout are resolved against the variables of the
			// previous load, because variables is replaced only further down.
			if (plist != null)
			{
				Object localVarsTemplate = plist.get("localVariables");
				if (localVarsTemplate != null)
				{
					if (MANAGER.isKindOfClass(localVarsTemplate, "String"))
					{
						XMLPROP xml = new XMLPROP((String) localVarsTemplate);
						lData = (Hashtable) applyAllVariables(xml.getPlist(), variables);
					}
					else
					{
						lData = (Hashtable) applyAllVariables((Hashtable) localVarsTemplate, variables);
					}
				}
				landscapeLayout = (Hashtable) applyAllVariables((Hashtable) plist.get("landscapeLayout"),
						variables);
			}
			logStr = "01a";
			Object content;
			if (data == null)
			{
				content = new Hashtable();
			}
			else
			{
				content = data;
			}
			logStr = "01b";
			template = null;
			// Set before any applyFilter call below, because applyFilter reads the filter from
			// loadedData.
			loadedData = provider;
			logStr = "01c " + provider;
			if (provider != null && MANAGER.isKindOfClass(provider, "Hashtable"))
			{
				logStr = "01d";
				if (MANAGER.isKindOfClass(content, "Hashtable") == false)
				{
					if (MANAGER.isKindOfClass(content, "Ljava"))
					{
						variables = new Hashtable();
						variables.put("tabledata", content);
						tableData = applyFilter((Object[]) content);
						System.out.println("ARRAY SOURCE:" + tableData.length);
					}
					else
					{
						System.out.println("afterLoadData encounters unknow dataType:" + content);
					}
				}
				else
				{
					if (content != null)
					{
						variables = (Hashtable) content;
					}
					template = (Hashtable) provider.get("template");
					if (template != null)
					{
						content = (Hashtable) applyTemplate(template, (Hashtable) content);
					}
					String listName = (String) provider.get("listName");
					String contentName = listName == null ? new String("tabledata") : listName;
					if (content != null)
					{
						tableData = applyFilter((Object[]) lookupValue(contentName, (Hashtable) content));
						// content with sections and no flat list is drawn by sections
						if (tableData == null && ((Hashtable) content).get("subfolders") != null)
						{
							sectionRoot = (Hashtable) content;
							listMode = 1;
						}
					}
				}
			}
			else
			{
				logStr = "01d";
				if (content != null && MANAGER.isKindOfClass(content, "Ljava"))
				{
					tableData = (Object[]) content;
				}
				else
				{
					tableData = new Object[0];
				}
			}
			logStr = "03";
			title = (String) MANAGER.getProp(plist, "title");
			titleRect = MANAGER.getIntArray(plist, "titlePos");
			// Title bindings are resolved here, after variables holds the newly loaded data.
			if (title != null)
			{
				title = (String) resolve(variables, title);
				title = resolveString(title);
			}
			setTitle(title);
			prompt = (String) MANAGER.getProp(plist, "prompt");
			// With no page prompt, the global style's prompt is used, and $page there means the
			// page URL. A prompt of none or an empty prompt turns it off.
			if (prompt == null && MANAGER.gStyle != null)
			{
				prompt = (String) MANAGER.gStyle.get("prompt");
				if (prompt != null && prompt.equals("$page"))
				{
					prompt = plistUrl;
				}
			}
			logStr = "04";
			if (prompt != null)
			{
				prompt = (String) resolve(variables, prompt);
			}
			if (prompt != null && (prompt.equals("none") || prompt.length() == 0))
			{
				prompt = null;
			}
			drawList();
		}
		catch (Exception ex)
		{
			System.out.println("Exception list afterLoadData " + logStr + ":" + ex.toString());
			throw ex;
		}
	}

	/**
	 * Appends the next batch of rows. The last existing row is dropped and the new rows take its
	 * place: 10 rows plus 5 new gives 14, with rows 0 to 8 kept and the new ones at 9 to 13. In
	 * section mode the same happens inside section sectionIndex. Errors are logged, and a reload
	 * is scheduled even after an error.
	 */
	@Override
	public void afterLoadNewData(Object data, Hashtable provider) throws Exception
	{
		String logStr = "01";
		Hashtable sectionRecord = null;
		Object content;
		if (data == null)
		{
			content = new Hashtable();
		}
		else
		{
			content = data;
		}
		try
		{
			template = null;
			loadedData = provider;
			if (listMode == 0)
			{
				if (MANAGER.isKindOfClass(content, "Hashtable"))
				{
					if (content != null)
					{
						variables = (Hashtable) content;
					}
					template = (Hashtable) provider.get("template");
					if (template != null)
					{
						content = (Hashtable) applyTemplate(template, (Hashtable) content);
					}
					// In flat mode the list key falls back from listName to fieldName and then to
					// tabledata; the section branch below uses only listName.
					String contentName = (String) provider.get("listName");
					if (contentName == null)
					{
						contentName = (String) provider.get("fieldName");
					}
					Object[] contentData = applyFilter((Object[]) lookupValue(
							contentName == null ? new String("tabledata") : contentName, (Hashtable) content));
					Object[] newData = new Object[contentData.length + tableData.length - 1];
					System.arraycopy(tableData, 0, newData, 0, tableData.length - 1);
					System.arraycopy(contentData, 0, newData, tableData.length - 1, contentData.length);
					if (content != null)
					{
						tableData = newData;
					}
				}
				else
				{
					variables = new Hashtable();
					variables.put("tabledata", content);
					Object[] contentData = applyFilter((Object[]) content);
					Object[] newData = new Object[contentData.length + tableData.length - 1];
					System.arraycopy(tableData, 0, newData, 0, tableData.length - 1);
					System.arraycopy(contentData, 0, newData, tableData.length - 1, contentData.length);
					if (content != null)
					{
						tableData = newData;
					}
				}
			}
			else if (sectionIndex >= 0 && sectionRoot != null)
			{
				Object[] rows = null;
				Object[] sections = (Object[]) sectionRoot.get("subfolders");
				logStr = "02";
				if (sections != null)
				{
					sectionRecord = (Hashtable) sections[sectionIndex];
					if (sectionRecord != null)
					{
						rows = (Object[]) sectionRecord.get("subfolders");
					}
				}
				logStr = "03";
				if (rows != null)
				{
					if (MANAGER.isKindOfClass(content, "Hashtable"))
					{
						if (content != null)
						{
							logStr = "04";
							variables = (Hashtable) content;
							template = (Hashtable) provider.get("template");
							if (template != null)
							{
								content = (Hashtable) applyTemplate(template, (Hashtable) content);
							}
							logStr = "05";
							String contentName = (String) provider.get("listName");
							Object[] loaded = (Object[]) lookupValue(
									contentName == null ? new String("tabledata") : contentName, (Hashtable) content);
							if (loaded != null)
							{
								Object[] contentData = applyFilter(loaded);
								logStr = "06:" + contentData.length;
								Object[] newData = new Object[contentData.length + rows.length - 1];
								logStr = logStr + " 07:" + newData.length;
								System.arraycopy(rows, 0, newData, 0, rows.length - 1);
								System.arraycopy(contentData, 0, newData, rows.length - 1, contentData.length);
								logStr = "08";
								sectionRecord.put("subfolders", newData);
							}
						}
					}
					else
					{
						variables = new Hashtable();
						variables.put("tabledata", content);
						Object[] contentData = applyFilter((Object[]) content);
						Object[] newData = new Object[contentData.length + rows.length - 1];
						System.arraycopy(rows, 0, newData, 0, rows.length - 1);
						System.arraycopy(contentData, 0, newData, rows.length - 1, contentData.length);
						sectionRecord.put("subfolders", newData);
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("afterLoadNewData:" + logStr + ":" + content + ":" + ex.toString());
		}
		scheduleReload();
	}

	/**
	 * Replaces tableData outright with the new rows; sectionRoot is left as it was. Nothing is
	 * drawn directly; a reload is scheduled instead. Null data and a null provider both become
	 * empty tables, so loadedData is never null afterwards.
	 */
	@Override
	public void afterReloadData(Object data, Hashtable provider) throws Exception
	{
		Object[] contentData = null;
		if (data == null)
		{
			data = new Hashtable();
		}
		if (provider == null)
		{
			provider = new Hashtable();
		}
		loadedData = provider;
		template = null;
		if (MANAGER.isKindOfClass(data, "Hashtable"))
		{
			if (data != null)
			{
				variables = (Hashtable) data;
			}
			template = (Hashtable) provider.get("template");
			if (template != null)
			{
				data = (Hashtable) applyTemplate(template, (Hashtable) data);
			}
			String contentName = (String) provider.get("listName");
			if (contentName == null)
			{
				contentName = new String("tabledata");
			}
			contentData = (Object[]) lookupValue(contentName, (Hashtable) data);
			contentData = applyFilter(contentData);
			contentData = applyFilter(contentData);
			tableData = contentData;
		}
		else
		{
			variables = new Hashtable();
			variables.put("tabledata", data);
			contentData = (Object[]) data;
			contentData = applyFilter(contentData);
			tableData = contentData;
		}
		scheduleReload();
	}

	/**
	 * Returns the array unchanged when there is no loadedData or it has no filter. Callers set
	 * loadedData to the current provider first, so the right filter applies.
	 */
	private Object[] applyFilter(Object[] contentData)
	{
		if (loadedData != null)
		{
			String filter = (String) loadedData.get("filter");
			MANAGER.log("fiter " + filter + ":" + contentData);
			if (filter != null)
			{
				contentData = filterRecords(contentData, filter);
			}
		}
		return contentData;
	}

	/**
	 * Builds a new table from a template, key by key. String values are resolved as bindings
	 * against vars, and a key is left out when its binding gives null. A table with arraySource
	 * and recordType expands into one record per element of that array, each element acting as
	 * vars for its recursive template. Other tables are expanded recursively. Non-table templates
	 * are returned as they are, and any error returns null.
	 */
	protected final Object applyTemplate(Object templ, Hashtable vars)
	{
		try
		{
			if (templ == null)
			{
				return null;
			}
			if (MANAGER.isKindOfClass(templ, "Hashtable"))
			{
				Hashtable newData = new Hashtable();
				Enumeration dataKeys = ((Hashtable) templ).keys();
				while (dataKeys.hasMoreElements())
				{
					String key = (String) dataKeys.nextElement();
					Object obj = ((Hashtable) templ).get(key);
					if (MANAGER.isKindOfClass(obj, "String"))
					{
						Object value = resolveBinding(vars, (String) obj, false);
						if (value != null)
						{
							newData.put(key, value);
						}
					}
					else if (MANAGER.isKindOfClass(obj, "Hashtable"))
					{
						String recordListSource = (String) ((Hashtable) obj).get("arraySource");
						Hashtable recordTemplate = (Hashtable) ((Hashtable) obj).get("recordType");
						String cpntCondition = (String) ((Hashtable) obj).get("viewCondition");
						// viewCondition is evaluated for each record, and records for which it is
						// not YES are left out; with no condition, every record is kept.
						if (recordListSource != null && recordTemplate != null)
						{
							Object recordListTemplate = lookupValue(recordListSource, vars);
							if (MANAGER.isKindOfClass(recordListTemplate, "Ljava"))
							{
								Object[] records = (Object[]) recordListTemplate;
								try
								{
									if (MANAGER.isKindOfClass(records, "Ljava"))
									{
										Vector items = new Vector();
										for (int k = 0; k < records.length; k++)
										{
											if (MANAGER.isKindOfClass(records[k], "Hashtable"))
											{
												Hashtable record = (Hashtable) records[k];
												String viewCondition = null;
												if (cpntCondition != null)
												{
													viewCondition = evaluateCondition(cpntCondition, record);
												}
												if (viewCondition == null || viewCondition.equals("YES"))
												{
													items.add((Hashtable) applyTemplate(recordTemplate, record));
												}
											}
											else
											{
												Hashtable r = new Hashtable();
												r.put("value", records[k]);
												items.add(r);
											}
										}
										newData.put(key, items.toArray());
									}
								}
								catch (Exception ex)
								{
									MANAGER.log("applyTemplat error 01 " + ex.toString());
								}
							}
						}
						else
						{
							newData.put(key, applyTemplate(obj, vars));
						}
					}
					else if (MANAGER.isKindOfClass(obj, "Ljava"))
					{
						// One template entry can add several items: an arraySource entry adds one
						// item per kept record to this same list. So an array holding one such
						// entry over a 2-element source, followed by a plain string, gives 3
						// items.
						Vector items = new Vector();
						for (int k = 0; k < ((Object[]) obj).length; k++)
						{
							Object item = ((Object[]) obj)[k];
							if (MANAGER.isKindOfClass(item, "Hashtable"))
							{
								Hashtable ctempData = (Hashtable) ((Object[]) obj)[k];
								String recordListSource = (String) ctempData.get("arraySource");
								Hashtable recordTemplate = (Hashtable) ctempData.get("recordType");
								String filters = (String) ctempData.get("filter");
								String cpntCondition = (String) ctempData.get("viewCondition");
								if (recordListSource != null && recordTemplate != null)
								{
									Object recordListTemplate = lookupValue(recordListSource, vars);
									if (MANAGER.isKindOfClass(recordListTemplate, "Ljava"))
									{
										// Here the entry's own filter is applied to the source
										// array before any records are built.
										Object[] records = filterRecords((Object[]) recordListTemplate, filters);
										if (MANAGER.isKindOfClass(records, "Ljava"))
										{
											Vector newItems = new Vector();
											for (int n = 0; n < records.length; n++)
											{
												if (MANAGER.isKindOfClass(records[n], "Hashtable"))
												{
													Hashtable record = (Hashtable) records[n];
													String viewCondition = null;
													if (cpntCondition != null)
													{
														viewCondition = evaluateCondition(cpntCondition, record);
													}
													if (viewCondition == null || viewCondition.equals("YES"))
													{
														items.add((Hashtable) applyTemplate(recordTemplate, record));
													}
												}
												else
												{
													Hashtable r = new Hashtable();
													r.put("value", records[n]);
													items.add(r);
												}
											}
										}
									}
								}
								else if (recordListSource != null)
								{
									Object recordList = lookupValue(recordListSource, vars);
									if (recordList != null && MANAGER.isKindOfClass(recordList, "Ljava"))
									{
										Object[] records = filterRecords((Object[]) recordList, filters);
										Vector newItems = new Vector();
										for (int n = 0; n < records.length; n++)
										{
											if (MANAGER.isKindOfClass(records[n], "Hashtable"))
											{
												Hashtable cData = (Hashtable) applyTemplate(records[n], variables);
												String viewCondition = null;
												if (cpntCondition != null)
												{
													viewCondition = evaluateCondition(cpntCondition, cData);
												}
												if (viewCondition == null || viewCondition.equals("YES"))
												{
													items.add(cData);
												}
											}
											else
											{
												Hashtable r = new Hashtable();
												r.put("value", records[n]);
												items.add(r);
											}
										}
									}
								}
								else
								{
									// An entry with no arraySource is expanded itself against
									// vars.
									items.add((Hashtable) applyTemplate(ctempData, vars));
								}
							}
							else
							{
								items.add(item);
							}
						}
						newData.put(key, items.toArray());
					}
				}
				return newData;
			}
			return templ;
		}
		catch (Exception ex)
		{
			System.out.println("applyTemplate error:00:" + ex.toString());
			return null;
		}
	}

	/**
	 * Runs while the superclass is being constructed. entity names an XML entity plist, whose
	 * dataProvider serves when the page has none. Styling, selectors and selection templates are
	 * read from the plist, then the views are initialized. The first load starts last, after those
	 * settings are in place.
	 */
	@Override
	public void initWithPlist() throws Exception
	{
		if (plist != null)
		{
			// An entity set earlier is kept; the plist's entity is only the fallback.
			if (entity == null)
			{
				entity = (String) plist.get("entity");
			}
			if (entity != null)
			{
				XMLPROP dbPlist = new XMLPROP(entity);
				entityPlist = dbPlist.getPlist();
			}
			Hashtable provider = (Hashtable) plist.get("dataProvider");
			if (provider == null && entityPlist != null)
			{
				provider = (Hashtable) entityPlist.get("dataProvider");
			}
			view = new XLinearLayout(act, plist);
			defaultSelectionStyle = MANAGER.getInt(plist, "selectionStyle", 1);
			MANAGER.getColor(plist, "selectionColor");
			dividerHeight = MANAGER.getInt(plist, "dividerHeight", 1);
			divider = (String) MANAGER.getProp(plist, "divider");
			hintColor = MANAGER.getColor(plist, "hintColor", hintColor);
			rowSelectedTemplate = (Hashtable) plist.get("rowSelected");
			indexField = (String) plist.get("indexField");
			sectionLayoutSelector = (String) plist.get("sectionLayoutSelector");
			layoutSelector = (String) plist.get("layoutSelector");
			actionSelector = (String) plist.get("actionSelector");
			rowUnSelectedTemplate = (Hashtable) plist.get("rowUnSelected");
			rowSelectedInNormalTemplate = (Hashtable) plist.get("rowSelectedInNormal");
			rowUnSelectedInNormalTemplate = (Hashtable) plist.get("rowUnSelectedInNoramal");
			String tmp = (String) plist.get("reloadTemplateWhenRefresh");
			if (tmp != null && tmp.equals("YES"))
			{
				reloadTemplateWhenRefresh = true;
			}
			onScrollStartAction = (Hashtable) plist.get("onScrollStart");
			onEndOfListAction = (Hashtable) plist.get("onEndOfList");
			initializeViews();
			applyComponents(provider);
		}
	}

	/**
	 * Depth-first search: each record's _recordName is checked before its own subfolders, and the
	 * first match wins. Returns null when nothing matches.
	 */
	private Hashtable findRecordInSection(Hashtable section, String id)
	{
		Hashtable result = null;
		Object[] records = (Object[]) section.get("subfolders");
		if (records != null)
		{
			for (int k = 0; k < records.length; k++)
			{
				Hashtable record = (Hashtable) records[k];
				String rName = (String) record.get("_recordName");
				if (rName != null && rName.equals(id))
				{
					result = record;
					break;
				}
				else
				{
					record = findRecordInSection(record, id);
					if (record != null)
					{
						result = record;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Flat rows are searched one level deep only; sectioned data is searched through the whole
	 * tree.
	 */
	protected final Hashtable findRecord(String recordName)
	{
		Hashtable result = null;
		if (tableData != null)
		{
			for (int i = 0; i < tableData.length; i++)
			{
				Hashtable record = (Hashtable) tableData[i];
				String rName = (String) record.get("_recordName");
				if (rName != null && rName.equals(recordName))
				{
					result = record;
					break;
				}
			}
		}
		else
		{
			if (sectionRoot != null)
			{
				result = findRecordInSection(sectionRoot, recordName);
			}
		}
		return result;
	}

	/**
	 * Follows a path. The first element names a record, and each later one is either a key into a
	 * table or the _recordName of an element in an array. For example, the path r1, items, c2,
	 * price finds record r1, then its items array, then the element named c2 in it, and returns
	 * that element's price. The first null along the way is returned, and an empty or null path
	 * gives null.
	 */
	protected final Object getRecordValue(Object[] contentPath)
	{
		String logStr = "01 ";
		if (contentPath != null)
		{
			Hashtable record = null;
			try
			{
				if (contentPath.length <= 0)
				{
					return null;
				}
				record = findRecord((String) contentPath[0]);
				logStr = "01 02 ";
				Object value = record;
				for (int i = 1; i < contentPath.length; i++)
				{
					if (MANAGER.isKindOfClass(value, "Hashtable"))
					{
						value = ((Hashtable) value).get((String) contentPath[i]);
						logStr += "AA ";
					}
					else if (MANAGER.isKindOfClass(value, "Ljava"))
					{
						logStr += "03 ";
						Object[] records = (Object[]) value;
						logStr += "04 ";
						if (records != null)
						{
							int j = 0;
							while (true)
							{
								if (j >= records.length)
								{
									value = null;
									break;
								}
								Hashtable r = (Hashtable) records[j];
								value = r;
								logStr += "05 ";
								String rName = (String) r.get("_recordName");
								if (rName != null && rName.equals(contentPath[i]))
								{
									break;
								}
								j++;
							}
						}
						else
						{
							value = null;
						}
					}
					if (value == null)
					{
						return value;
					}
				}
				return value;
			}
			catch (Exception ex)
			{
				System.out.println("XLIST.getRecordValue error:" + record + ":" + contentPath[0] + ":"
						+ contentPath[1] + ":" + logStr + ":" + ex.toString());
			}
		}
		return null;
	}

	/**
	 * rowHeight comes from section, else from the page plist; a null section means the page plist.
	 * A value containing @ is first resolved against the record, then parsed as an int, so 60
	 * gives 60. With no rowHeight in either, a calcurateRowHeight table in section goes to the app
	 * delegate. 44 is the fallback.
	 */
	protected final int getRowHeight(Hashtable section, Hashtable record)
	{
		if (section == null)
		{
			section = plist;
		}
		String size = (String) section.get("rowHeight");
		if (size == null)
		{
			size = (String) plist.get("rowHeight");
		}
		if (size != null)
		{
			if (size.indexOf("@") >= 0)
			{
				size = (String) resolve(record, size);
			}
			if (MANAGER.isKindOfClass(size, "String"))
			{
				return Integer.parseInt(size);
			}
		}
		else
		{
			Object height = section.get("calcurateRowHeight");
			if (height != null)
			{
				return (int) MANAGER.getAppDel().calcurateRowHeight((Hashtable) height);
			}
		}
		return 44;
	}

	/**
	 * Page-level row height, accepting a Double, an Integer or a String. A Double is truncated, so
	 * 52.7 gives 52. Any other value, including none, gives 44.
	 */
	public int getRowHeight()
	{
		int result = 44;
		Object value = plist.get("rowHeight");
		if (MANAGER.isKindOfClass(value, "Double"))
		{
			result = (int) ((Double) value).doubleValue();
		}
		else if (MANAGER.isKindOfClass(value, "Integer"))
		{
			result = ((Integer) value).intValue();
		}
		else if (MANAGER.isKindOfClass(value, "String"))
		{
			result = Integer.parseInt((String) value);
		}
		return result;
	}

	/**
	 * Sums the unscaled row heights of a section, using each record's own layout: three rows whose
	 * layouts give 44, 44 and 60 sum to 148. Null records are logged and add nothing, and an error
	 * returns the sum reached so far.
	 */
	private int getSectionHeight(Object[] rows)
	{
		int height = 0;
		try
		{
			for (int i = 0; i < rows.length; i++)
			{
				Hashtable r = (Hashtable) rows[i];
				if (r == null || plist == null)
				{
					System.out.println("getSectionHeight empty record:" + i + ":" + r + ":=:" + plist);
				}
				else
				{
					String layoutName = getRecordLayout(r);
					if (layoutName != null)
					{
						Hashtable layout = (Hashtable) plist.get(layoutName);
						if (layout != null)
						{
							height += getRowHeight(layout, (Hashtable) rows[i]);
						}
						else
						{
							height += getRowHeight((Hashtable) null, (Hashtable) rows[i]);
						}
					}
					else
					{
						height += getRowHeight((Hashtable) null, (Hashtable) rows[i]);
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("getSectionHeight error:" + rows + ":" + height + ":" + ex.toString());
		}
		return height;
	}

	/**
	 * Runs on reloadHandler's thread. Flat mode hands the current tableData to the existing
	 * adapter and repaints, falling back to a full draw when there is no list view. Section mode
	 * rebuilds every section view, re-running the template first when reloadTemplateWhenRefresh is
	 * set.
	 */
	protected final void sendDelayedRefresh()
	{
		try
		{
			System.out.println("reloadTable2:" + plistUrl + ":" + ((View) view).hasFocus());
			if (listMode == 0)
			{
				ExpandableListView view1 = dataViews[0];
				if (view1 != null)
				{
					setAdapterData(view1, tableData);
					view1.invalidateViews();
				}
				else
				{
					drawList();
				}
			}
			else if (listMode == 1 && sectionRoot != null)
			{
				if (reloadTemplateWhenRefresh)
				{
					reloadTemplateData();
				}
				drawList();
			}
		}
		catch (Exception ex)
		{
			MANAGER.log("RELOAD ERROR " + ex.toString());
		}
	}

	/**
	 * Debounces reloads: each call sets the countdown to 3 ticks of 10 ms. While the worker is
	 * still counting, a call only resets the countdown, so calls 10 ms apart produce one refresh
	 * about 30 ms after the last call. A finished worker is restarted in a new Thread around the
	 * same task.
	 */
	protected final void scheduleReload()
	{
		try
		{
			if (reloadThread == null)
			{
				reloadTask = new reloadTableData();
				reloadTask.delay = 3;
				reloadThread = new Thread(reloadTask);
				reloadThread.start();
			}
			else if (reloadThread.isAlive())
			{
				reloadTask.delay = 3;
			}
			else
			{
				reloadTask.delay = 3;
				reloadThread = new Thread(reloadTask);
				reloadThread.start();
			}
		}
		catch (Exception ex)
		{
			MANAGER.log("RELOAD ERROR " + ex.toString());
		}
	}

	/**
	 * template holds at least nine comma-separated numbers: alpha from, alpha to, alpha duration
	 * in ms, then translate from X, to X, from Y and to Y as fractions of the row's own size,
	 * translate duration in ms, and the per-child delay as a fraction of the animation duration.
	 * An example is 0,1,300,0,0,-1,0,300,0.2. With eight or fewer nothing is applied, and a value
	 * that does not parse throws.
	 */
	static private void applyLayoutAnimation(ExpandableListView list, String template) throws Exception
	{
		Animation animation;
		String[] params = template.split(",");

		if (params.length > 8)
		{
			AnimationSet set = new AnimationSet(true);

			animation = new AlphaAnimation(Float.parseFloat(params[0]), Float.parseFloat(params[1]));
			animation.setDuration(Integer.parseInt(params[2]));
			set.addAnimation(animation);

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, Float.parseFloat(params[3]),
					Animation.RELATIVE_TO_SELF, Float.parseFloat(params[4]), Animation.RELATIVE_TO_SELF,
					Float.parseFloat(params[5]), Animation.RELATIVE_TO_SELF, Float.parseFloat(params[6]));
			animation.setDuration(Long.parseLong(params[7]));
			set.addAnimation(animation);
			LayoutAnimationController controller = new LayoutAnimationController(set,
					Float.parseFloat(params[8]));
			list.setLayoutAnimation(controller);
		}
	}

	/**
	 * Only for flat data; dataViews[0] must already exist.
	 */
	public void applyHeight(int height)
	{
		if (tableData != null)
		{
			MANAGER.log("applyHeight:" + height);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MANAGER.scaleSize(height));
			((XLinearLayout) view).updateViewLayout(dataViews[0], param);
		}
	}

	/**
	 * Throws away the current views and builds them again: from tableData if present, else from
	 * sectionRoot, else leaving the page empty. The three per-section arrays are replaced with one
	 * entry per section, so index j always means section j. Any failure is rethrown with a
	 * DrawList prefix.
	 */
	protected final ViewGroup drawList() throws Exception
	{
		try
		{
			boolean verticalFaddingEnabled = MANAGER.getBool(plist, "verticalFadingEdgeEnabled", false);
			((ViewGroup) view).removeAllViews();
			sectionContainer = new XLinearLayout(act);
			sectionContainer.setOrientation(LinearLayout.VERTICAL);
			sectionContainer.setBackgroundColor(0);
			int sectionCount;
			if (tableData != null)
			{
				sectionCount = 1;
			}
			else if (sectionRoot != null)
			{
				Object[] data = (Object[]) sectionRoot.get("subfolders");
				if (data != null)
				{
					sectionCount = data.length;
				}
				else
				{
					sectionCount = 0;
				}
			}
			else
			{
				sectionCount = 0;
			}
			dataViews = new ExpandableListView[sectionCount];
			sectionLayouts = new XLayout[sectionCount];
			sectionOffsets = new int[sectionCount];
			ViewGroup vView;
			if (tableData != null)
			{
				dataViews[0] = new ExListView(act, this);
				dataViews[0].setVerticalFadingEdgeEnabled(verticalFaddingEnabled);
				dataViews[0].setGroupIndicator(null);
				dataViews[0].setBackgroundColor(0x00FFFFFF);
				String tmp = (String) plist.get("hideScrollBar");
				if (tmp != null && tmp.equals("YES"))
				{
					dataViews[0].setVerticalScrollBarEnabled(false);
				}
				// listselector.xml is the default selector; it is applied only when getDrawableId
				// returns 0 or more.
				String selector = (String) plist.get("selector");
				if (selector == null)
				{
					selector = "listselector.xml";
				}
				if (selector != null)
				{
					int id = MANAGER.getDrawableId(selector);
					if (id >= 0)
					{
						dataViews[0].setSelector(id);
					}
				}
				// Re-read at draw time; a value of -1 is replaced by the colour that
				// MANAGER.getColor builds from the fixed string below.
				hintColor = MANAGER.getColor(plist, "hintColor", hintColor);
				if (hintColor != -1)
				{
					dataViews[0].setCacheColorHint(hintColor);
				}
				else
				{
					dataViews[0].setCacheColorHint(MANAGER.getColor("1,1,1,0"));
				}
				dividerHeight = MANAGER.getInt(plist, "dividerHeight", 1);
				dataViews[0].setDividerHeight(dividerHeight);
				if (divider != null)
				{
					dataViews[0].setDivider(loadDrawable(divider));
				}
				dataViews[0].setFooterDividersEnabled(true);
				// The flat list's adapter and listeners get section id -1.
				setupAdapter(act, dataViews[0], plist, tableData, -1);
				String anim = (String) plist.get("layoutAnimation");
				if (anim != null)
				{
					applyLayoutAnimation(dataViews[0], anim);
				}
				LayoutUtils.Layout.WidthFill_HeightFill.applyViewGroupParams(sectionContainer);
				LayoutUtils.Layout.WidthFill_HeightFill.applyLinearLayoutParams(dataViews[0]);
				((XLinearLayout) view).addView(dataViews[0], null, -1, height);
				Drawable d = loadDrawable("tablebackground.xml");
				if (d != null)
				{
					((XLinearLayout) view).setBackgroundDrawable(d);
				}
				vView = (ViewGroup) view;
			}
			else
			{
				if (sectionRoot != null)
				{
					if (indexField != null)
					{
						indexTitles = new Vector();
						indexComponent = new XLinearLayout(act);
						indexComponent.setOrientation(LinearLayout.VERTICAL);
					}
					if (componentLayout != null)
					{
						((ViewGroup) view).removeView(componentLayout);
					}
					LayoutUtils.Layout.WidthFill_HeightFill.applyViewGroupParams(sectionContainer);
					Object[] sections = sectionRoot != null ? (Object[]) sectionRoot.get("subfolders") : null;
					// A sectionRoot with an empty subfolders array has no sections to offset.
					if (sectionCount > 0) sectionOffsets[0] = 0;
					for (int j = 0; j < sectionCount; j++)
					{
						dataViews[j] = new ExpandableListView(act);
						dataViews[j].setBackgroundColor(0x00FFFFFF);
						dataViews[j].setGroupIndicator(null);
						String selector = (String) plist.get("selector");
						if (selector == null)
						{
							selector = "listselector.xml";
						}
						if (selector != null)
						{
							int id = MANAGER.getDrawableId(selector);
							if (id >= 0)
							{
								dataViews[j].setSelector(id);
							}
						}
						dataViews[j].setVerticalScrollBarEnabled(false);
						if (divider != null)
						{
							dataViews[j].setDivider(loadDrawable(divider));
						}
						dataViews[j].setFooterDividersEnabled(true);
						LayoutUtils.Layout.WidthFill_HeightFill.applyLinearLayoutParams(dataViews[j]);
						Hashtable section = (Hashtable) sections[j];
						if (indexField != null)
						{
							if (section.get(indexField) != null)
							{
								indexTitles.add(section.get(indexField));
							}
							else
							{
								indexTitles.add("");
							}
						}
						// The header layout is the section's _layout, else sectionLayoutSelector
						// resolved against the section, else sectionLayout. When the plist has no
						// layout under that name, a single label bound to @title is used.
						String layoutName = (String) section.get("_layout");
						if (layoutName == null && sectionLayoutSelector != null)
						{
							layoutName = (String) resolve(section, sectionLayoutSelector);
						}
						if (layoutName == null)
						{
							layoutName = "sectionLayout";
						}
						Hashtable layout = (Hashtable) plist.get(layoutName);
						if (layout == null)
						{
							layout = new Hashtable();
							Hashtable t = new Hashtable();
							t.put("type", "label");
							t.put("bind", "@title");
							t.put("pos", "0,0,-1,-2");
							t.put("backgroundcolor", "0.6,0.6,0.6,1");
							layout.put("title", t);
							layout.put("order", "title");
						}
						XAbsLayout unit = new XAbsLayout(act, (Hashtable) null);
						createComponents(act, unit, layout, entityPlist, section, null);
						Hashtable sectionClzStyle = (Hashtable) layout.get("sectionStyle");
						int dh = dividerHeight;
						int sh;
						// A sectionStyle with sectionHeight fixes the header height and may bring
						// its own dividerHeight; otherwise the header gets -2 and the page divider
						// height.
						if (sectionClzStyle != null && sectionClzStyle.get("sectionHeight") != null)
						{
							sh = MANAGER.getInt(sectionClzStyle, "sectionHeight", -2);
							dh = MANAGER.getInt(sectionClzStyle, "dividerHeight", dividerHeight);
						}
						else
						{
							sh = -2;
						}
						dataViews[j].setDividerHeight(dh);
						String anim = (String) plist.get("layoutAnimation");
						if (anim != null)
						{
							applyLayoutAnimation(dataViews[j], anim);
						}
						sectionContainer.addView(unit, null, -1, sh);
						sectionLayouts[j] = unit;
						// A section without a subfolders array gets a header only; its list view
						// is created but never added.
						Object[] rows = (Object[]) section.get("subfolders");
						if (rows != null)
						{
							setupAdapter(act, dataViews[j], plist, rows, j);
							int tmp = getSectionHeight(rows);
							if (j < sectionCount - 1)
							{
								// The next section starts below this section's rows and dividers:
								// with 3 rows of 44 and a divider of 1, starting from 0, the next
								// offset is 0 + 132 + 3 = 135.
								sectionOffsets[j + 1] = sectionOffsets[j] + tmp
										+ rows.length * dataViews[j].getDividerHeight();
							}
							sectionContainer.addView(dataViews[j], null, -1, tmp);
							Drawable d = loadDrawable("tablebackground.xml");
							if (d != null)
							{
								((XLinearLayout) view).setBackgroundDrawable(d);
							}
						}
					}
					componentLayout = new XAbsLayout(act, (Hashtable) null);
					scrollView = new XScrollLayout(act);
					scrollView.addView(sectionContainer);
					componentLayout.addView(scrollView);
					// One button per section, in section order. Each button sends a gotosection
					// event carrying its index, which sendEvent turns into a scroll to that
					// section's header.
					if (indexField != null && indexTitles.size() > 0)
					{
						int size = indexTitles.size();
						for (int i = 0; i < size; i++)
						{
							String label = (String) indexTitles.elementAt(i);
							Hashtable subPlist = new Hashtable();
							subPlist.put("type", "button");
							subPlist.put("title", label);
							subPlist.put("fontsize", "14");
							subPlist.put("textcolor", "0,0,0,0.8");
							subPlist.put("backgroundimage", "indexbutton.xml");
							Hashtable action = new Hashtable();
							action.put("type", "event");
							action.put("command", "gotosection");
							action.put("value", "" + i);
							subPlist.put("action", action);
							View component = createView((View) null, act, subPlist);
							component.setPadding(15, 0, 15, 0);
							indexComponent.addView(component, null, -1, -2, 0, 0, 7, 7);
						}
						componentLayout.addViewToRight(indexComponent, -2, -2, 0, 10, 0, 10);
					}
					((XLinearLayout) view).addView(componentLayout, -1, -1);
				}
				vView = (ViewGroup) view;
			}
			return vView;
		}
		catch (Exception ex)
		{
			throw new Exception("DrawList:00:" + ex.toString());
		}
	}

	/**
	 * Records i at once, then after delay ms calls selectRow(i) through a Handler created here.
	 * That Handler needs a Looper on the calling thread, as the UI thread has.
	 */
	public void scrollTo(final int i, String style, final long delay)
	{
		final Hashtable holder = new Hashtable();
		selectedIndex = i;
		final Handler delayHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					try
					{
						selectRow(i);
					}
					catch (Exception ex)
					{
						System.out.println("Handle Error :" + ex.toString());
					}
				}
			}
		};
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(delay);
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = holder;
					delayHandler.sendMessage(msg);
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	/**
	 * Places row i so its middle sits at the middle of the flat list: with height 400 and row
	 * height 44, the top offset is sy(200 - 22) = sy(178). Errors, such as there being no flat
	 * list, are only logged.
	 */
	public void scrollTo(int i, String style)
	{
		try
		{
			selectedIndex = i;
			dataViews[0].setSelectionFromTop(i, sy(height / 2 - getRowHeight() / 2));
		}
		catch (Exception ex)
		{
			System.out.println("SCROLL TO ERROR:" + ex.toString());
		}
	}

	/**
	 * Resets maxRow, swaps in the array and notifies the list, which then asks for its group views
	 * again.
	 */
	private static void setAdapterData(AbsListView list, Object[] tableData)
	{
		DataAdapter a = (DataAdapter) ((ExpandableListView) list).getExpandableListAdapter();
		a.maxRow = 0;
		a.setNewData(tableData);
	}

	/**
	 * DataAdapter attaches itself to the list in its own constructor. The listeners carry the
	 * section id, -1 for the flat list, so clicks know which section they came from.
	 */
	private void setupAdapter(Context con, ExpandableListView list, Hashtable listPlist, Object[] r, int sectionId)
	{
		DataAdapter a = new DataAdapter(con, list, listPlist, r);
		list.setOnGroupClickListener(new ItemListener(con, listPlist, a, sectionId));
		list.setOnItemLongClickListener(new LongItemListener(con, listPlist, a, sectionId));
		if (plist != null)
		{
			list.setOnScrollListener(new ScrollListener(con, listPlist, a, sectionId));
		}
	}

	/**
	 * When selectNo is YES, which is the fallback once a row has been clicked, coming back to the
	 * page clears cellSelected on every record, so background highlights go away. rowSelected
	 * stays, so whenSelected styling and the edit-mode counts are kept.
	 */
	@Override
	protected final void onViewWillAppear()
	{
		MANAGER.log("doViewWillAppear ");
		if (selectNoValue != null && selectNoValue.equals("YES"))
		{
			int j;
			int i;
			if (tableData != null)
			{
				for (i = 0; i < tableData.length; i++)
				{
					Hashtable row = (Hashtable) tableData[i];
					row.remove("cellSelected");
					tableData[i] = row;
				}
			}
			if (sectionRoot != null)
			{
				Object[] sections = (Object[]) sectionRoot.get("subfolders");
				if (sections != null)
				{
					for (i = 0; i < sections.length; i++)
					{
						Hashtable section = (Hashtable) sections[i];
						Object[] records = (Object[]) section.get("subfolders");
						for (j = 0; j < records.length; j++)
						{
							Hashtable record = (Hashtable) records[j];
							record.remove("cellSelected");
							records[j] = record;
						}
						section.put("subfolders", records);
						sections[i] = section;
					}
					sectionRoot.put("subfolders", sections);
				}
			}
			scheduleReload();
		}
	}

	/**
	 * Chooses the plist key of the row template: the record's _layout, else layoutSelector
	 * resolved against the record. Failing both, it is sectionLayout for a record whose
	 * _recordtype is sectionheader and cellLayout for anything else. An empty result also falls
	 * through to those defaults.
	 */
	public String getRecordLayout(Hashtable record)
	{
		String layoutName = null;
		layoutName = (String) record.get("_layout");
		if (layoutName == null)
		{
			layoutSelector = (String) plist.get("layoutSelector");
			if (layoutSelector != null)
			{
				layoutName = (String) resolve(record, layoutSelector);
			}
		}
		if (layoutName == null || layoutName.length() == 0)
		{
			String recType = (String) record.get("_recordtype");
			if (recType != null && recType.equals("sectionheader"))
			{
				layoutName = "sectionLayout";
			}
			else
			{
				layoutName = "cellLayout";
			}
		}
		return layoutName;
	}

	/**
	 * Clears both selection flags on every record in the section, hands the records to list
	 * section_id, and resizes that list to sy of the summed row heights. dataViews must have an
	 * entry at section_id.
	 */
	public void resetSection(Hashtable section, int section_id)
	{
		Object[] records = (Object[]) section.get("subfolders");
		if (records != null)
		{
			for (int j = 0; j < records.length; j++)
			{
				Hashtable record = (Hashtable) records[j];
				record.remove("rowSelected");
				record.remove("cellSelected");
			}
			setAdapterData(dataViews[section_id], records);
			dataViews[section_id].invalidateViews();
			int tmp = getSectionHeight(records);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					sy(tmp + dataViews[section_id].getDividerHeight() * 0));
			sectionContainer.updateViewLayout(dataViews[section_id], param);
		}
	}

	/**
	 * Resets each section in order, section i going to list i.
	 */
	public void resetSelected(Hashtable root, int section_id)
	{
		Object[] sections = (Object[]) root.get("subfolders");
		for (int i = 0; i < sections.length; i++)
		{
			Hashtable section = (Hashtable) sections[i];
			resetSection(section, i);
		}
	}

	/**
	 * Selects flat row i from code, much like a tap but with no view to highlight. It resolves the
	 * row's action, applies selectOne and the selectNo fallback, and toggles the flags. It runs
	 * the selection templates with processAction and, in normal mode, posts the row's action.
	 * Nothing happens while tableData is null, as in section mode.
	 */
	@Override
	protected final void selectRow(int i)
	{
		try
		{
			if (tableData != null)
			{
				selectedIndex = i;
				Hashtable r = (Hashtable) tableData[i];
				// The action key is the row's _action, else actionSelector resolved against the
				// row, else action; an empty name also means action.
				String actionName = (String) r.get("_action");
				if (actionName == null)
				{
					actionSelector = (String) plist.get("actionSelector");
					if (actionSelector != null)
					{
						actionName = (String) resolve(r, actionSelector);
					}
				}
				if (actionName == null || actionName.length() == 0)
				{
					actionName = "action";
				}
				Hashtable prop = (Hashtable) MANAGER.getProp(plist, actionName);
				if (prop == null)
				{
					prop = new Hashtable();
				}
				if (prop != null)
				{
					DataAdapter adapter = (DataAdapter) dataViews[0].getExpandableListAdapter();
					// extra is copied before the whole action is resolved, so the separate extra
					// resolution further down starts from the configured extra.
					Hashtable action = new Hashtable(prop);
					Hashtable extra = (Hashtable) action.get("extra");
					if (extra != null)
					{
						extra = new Hashtable(extra);
					}
					action = (Hashtable) applyAllVariables(action, r);
					String selectOne = (String) action.get("selectOne");
					if (selectOne == null || selectOne.equals("YES"))
					{
						if (tableData != null)
						{
							for (int index = 0; index < tableData.length; index++)
							{
								Hashtable row = (Hashtable) tableData[index];
								if ((String) row.get("rowSelected") != null)
								{
									row.remove("rowSelected");
									row.remove("cellSelected");
									adapter.setItem(index, row);
									adapter.setDisplay(index);
								}
							}
						}
						if (sectionRoot != null)
						{
							resetSelected(sectionRoot, -1);
						}
					}
					selectNoValue = (String) action.get("selectNo");
					if (selectNoValue == null)
					{
						selectNoValue = (String) MANAGER.gStyle.get("selectNo");
						if (selectNoValue == null)
						{
							selectNoValue = "YES";
						}
					}
					// Read after the clearing above, so with selectOne on it is always null here
					// and the row always ends up selected.
					String rowSelected = (String) r.get("rowSelected");
					boolean doAction = false;
					if (rowSelected == null)
					{
						r.put("rowSelected", "YES");
						r.put("cellSelected", "YES");
						adapter.setItem(i, r);
						doAction = true;
					}
					else if (rowSelected.equals("YES"))
					{
						r.put("rowSelected", "NO");
						r.put("cellSelected", "NO");
						adapter.setItem(i, r);
						doAction = false;
					}
					else
					{
						r.put("rowSelected", "YES");
						r.put("cellSelected", "YES");
						adapter.setItem(i, r);
						doAction = true;
					}
					adapter.setDisplay(i);
					// In edit mode the rowSelected template runs only when this call turned the
					// row on and exactly one row is now selected, as on the first pick. The
					// rowUnSelected template runs when no row is selected any more.
					if (editMode)
					{
						rowSelectedTemplate = (Hashtable) plist.get("rowSelected");
						rowUnSelectedTemplate = (Hashtable) plist.get("rowUnSelected");
						if (rowSelectedTemplate != null && tableData != null)
						{
							int count = 0;
							for (int k = 0; k < tableData.length; k++)
							{
								String dataSelected = (String) ((Hashtable) tableData[k]).get("rowSelected");
								if (dataSelected != null && dataSelected.equals("YES"))
								{
									count++;
								}
							}
							if (count == 1 && doAction)
							{
								processAction(act, rowSelectedTemplate, r);
							}
						}
						if (rowUnSelectedTemplate != null && tableData != null)
						{
							int k;
							for (k = 0; k < tableData.length; k++)
							{
								String dataSelected = (String) ((Hashtable) tableData[k]).get("rowSelected");
								if (dataSelected != null && dataSelected.equals("YES"))
								{
									break;
								}
							}
							if (k >= tableData.length)
							{
								processAction(act, rowUnSelectedTemplate, r);
							}
						}
					}
					else
					{
						rowSelectedInNormalTemplate = (Hashtable) plist.get("rowSelectedInNormal");
						rowUnSelectedInNormalTemplate = (Hashtable) plist.get("rowUnSelectedInNormal");
						if (rowSelectedInNormalTemplate != null && tableData != null)
						{
							int count = 0;
							for (int k = 0; k < tableData.length; k++)
							{
								String dataSelected = (String) ((Hashtable) tableData[k]).get("rowSelected");
								if (dataSelected != null && dataSelected.equals("YES"))
								{
									count++;
								}
							}
							if (count == 1 && doAction)
							{
								processAction(act, rowSelectedInNormalTemplate, r);
							}
						}
						if (rowUnSelectedInNormalTemplate != null && tableData != null)
						{
							int k;
							for (k = 0; k < tableData.length; k++)
							{
								String dataSelected = (String) ((Hashtable) tableData[k]).get("rowSelected");
								if (dataSelected != null && dataSelected.equals("YES"))
								{
									break;
								}
							}
							if (k >= tableData.length)
							{
								processAction(act, rowUnSelectedInNormalTemplate, r);
							}
						}
						// extra and its parameter are resolved against the row separately and put
						// back into the action. With passRecord YES, the live row itself travels
						// along as recorddata.
						if (extra != null)
						{
							Hashtable parameter = (Hashtable) extra.get("parameter");
							if (parameter != null)
							{
								parameter = new Hashtable(parameter);
							}
							extra = (Hashtable) applyAllVariables(extra, r);
							if (parameter != null)
							{
								extra.put("parameter", (Hashtable) applyAllVariables(parameter, r));
							}
							action.put("extra", extra);
						}
						if (extra != null)
						{
							String passSelected = (String) extra.get("passRecord");
							if (passSelected != null && passSelected.equals("YES"))
							{
								if (r != null)
								{
									extra.put("recorddata", r);
								}
								action.put("extra", extra);
							}
						}
						// Only an action with a type runs, 20 ms later, through itemClickHandler.
						// doAction above gates only the templates, so the row's own action is also
						// posted when the row is turned off. While the lock is on the action is
						// dropped, and an activity action turns the lock on for lisLockTime
						// seconds.
						if (action.get("type") != null)
						{
							final Hashtable holder = new Hashtable();
							holder.put("action", action);
							holder.put("record", r);
							Thread t = new Thread()
							{
								@Override
								public void run()
								{
									try
									{
										Thread.sleep(20L);
										Message msg = Message.obtain();
										msg.what = 0;
										msg.obj = holder;
										itemClickHandler.sendMessage(msg);
									}
									catch (Exception e)
									{
									}
								}
							};
							if (actionRunning == false)
							{
								if (action.get("type") != null && action.get("type").equals("activity"))
								{
									actionRunning = true;
									lockActionsTemporarily();
								}
								t.start();
							}
							else
							{
								System.out.println("skipListAction");
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
	}

	/**
	 * Long press: looks up the row's _longaction, else longaction, in the list plist and then in
	 * the entity plist. It resolves the action against the row and posts it like a tap, leaving
	 * the selection flags alone. batch and createComponents actions also set the lock. It returns
	 * true, consuming the press, unless an exception occurs; then it shows a toast and returns
	 * false.
	 */
	public boolean processLongItemClick(ExpandableListAdapter adapter, View view, int position, long id,
			Context con, Hashtable sList, Hashtable r, int sectionIndex)
	{
		try
		{
			String actionName = (String) r.get("_longaction");
			if (actionName == null || actionName.length() == 0)
			{
				actionName = "longaction";
			}
			Hashtable actionMap = null;
			if (sList != null)
			{
				actionMap = (Hashtable) MANAGER.getProp(sList, actionName);
			}
			if (actionMap == null && entityPlist != null)
			{
				actionMap = (Hashtable) MANAGER.getProp(entityPlist, actionName);
			}
			if (actionMap == null)
			{
				actionMap = new Hashtable();
			}
			boolean result;
			if (actionMap != null)
			{
				Hashtable action = new Hashtable(actionMap);
				Hashtable extra = (Hashtable) action.get("extra");
				if (extra != null)
				{
					extra = new Hashtable(extra);
				}
				action = (Hashtable) applyAllVariables(action, r);
				if (extra != null)
				{
					Hashtable parameter = (Hashtable) extra.get("parameter");
					if (parameter != null)
					{
						parameter = new Hashtable(parameter);
					}
					extra = (Hashtable) applyAllVariables(extra, r);
					if (parameter != null)
					{
						extra.put("parameter", (Hashtable) applyAllVariables(parameter, r));
					}
					action.put("extra", extra);
				}
				if (extra != null)
				{
					String passSelected = (String) extra.get("passRecord");
					if (passSelected != null && passSelected.equals("YES"))
					{
						if (r != null)
						{
							extra.put("recorddata", r);
						}
						action.put("extra", extra);
					}
				}
				if (action.get("type") != null)
				{
					final Hashtable holder = new Hashtable();
					holder.put("action", action);
					holder.put("record", r);
					Thread t = new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(20L);
								Message msg = Message.obtain();
								msg.what = 0;
								msg.obj = holder;
								itemClickHandler.sendMessage(msg);
							}
							catch (Exception e)
							{
							}
						}
					};
					if (actionRunning == false)
					{
						if (action.get("type") != null
								&& (action.get("type").equals("activity") || action.get("type").equals("batch") || action
										.get("type").equals("createComponents")))
						{
							actionRunning = true;
							lockActionsTemporarily();
						}
						t.start();
					}
					else
					{
						System.out.println("skipListAction");
					}
				}
				result = true;
			}
			else
			{
				result = false;
			}
			return result;
		}
		catch (Exception ex)
		{
			Toast.makeText(con, "PROCESSLONGITEM:" + ex.toString(), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Handles a tap on a row of any list, flat or sectioned. Rows whose _action contains dummy are
	 * ignored. Otherwise the action is found as in selectRow, with the entity plist as a further
	 * fallback. The flags are toggled and the cell highlighted through selectCell, and the
	 * templates run through doAction. In normal mode the row's action is posted 20 ms later, and
	 * refreshList YES schedules a reload at the end.
	 */
	public void processItemClick(ExpandableListAdapter adapter, View view, int position, long id,
			Context con, Hashtable sList, Hashtable r, int sectionIndex)
	{
		String logStr = "01";
		MANAGER.log("itemClick " + position);
		try
		{
			selectedIndex = position;
			String actionName = (String) r.get("_action");
			if (actionName != null && actionName.indexOf("dummy") >= 0)
			{
				return;
			}
			if (actionName == null)
			{
				actionSelector = (String) plist.get("actionSelector");
				if (actionSelector != null)
				{
					actionName = (String) resolve(r, actionSelector);
				}
			}
			String easySelect = (String) plist.get("easySelect");
			// easySelect centres the tapped row first, and only while there are flat rows.
			if (easySelect != null && tableData != null)
			{
				scrollTo(position, easySelect);
			}
			if (actionName == null || actionName.length() == 0)
			{
				actionName = "action";
			}
			Hashtable actionMap = null;
			if (plist != null)
			{
				actionMap = (Hashtable) MANAGER.getProp(plist, actionName);
			}
			logStr = "02";
			if (actionMap == null && entityPlist != null)
			{
				actionMap = (Hashtable) MANAGER.getProp(entityPlist, actionName);
			}
			if (actionMap == null)
			{
				actionMap = new Hashtable();
			}
			if (actionMap != null)
			{
				DataAdapter a = (DataAdapter) adapter;
				Hashtable action = new Hashtable(actionMap);
				Hashtable extra = (Hashtable) action.get("extra");
				if (extra != null)
				{
					extra = new Hashtable(extra);
				}
				String selectOne = (String) action.get("selectOne");
				String refresh = (String) action.get("refreshList");
				String rowSelected = (String) r.get("rowSelected");
				// selectOne defaults to on. Every row's selection flags are cleared before
				// toggling this one from its state read above, so single-select is the default
				// behaviour.
				if (selectOne == null || selectOne.equals("YES"))
				{
					if (tableData != null)
					{
						for (int index = 0; index < tableData.length; index++)
						{
							Hashtable row = (Hashtable) tableData[index];
							if ((String) row.get("rowSelected") != null)
							{
								row.remove("rowSelected");
								row.remove("cellSelected");
								a.setItem(index, row);
								a.setDisplay(index);
							}
						}
					}
					if (sectionRoot != null)
					{
						resetSelected(sectionRoot, sectionIndex);
					}
				}
				logStr = "03";
				selectNoValue = (String) action.get("selectNo");
				if (selectNoValue == null)
				{
					selectNoValue = (String) MANAGER.gStyle.get("selectNo");
					if (selectNoValue == null)
					{
						selectNoValue = "YES";
					}
				}
				boolean doAction = false;
				// Toggle on a fresh row: the first tap sets rowSelected and cellSelected to YES
				// and doAction to true, the second sets both to NO, the third sets YES again. With
				// selectOne on, rowSelected still holds the state read before clearing.
				if (rowSelected == null)
				{
					a.selectCell(view, true);
					r.put("rowSelected", "YES");
					r.put("cellSelected", "YES");
					a.setItem(position, r);
					doAction = true;
				}
				else if (rowSelected.equals("YES"))
				{
					a.selectCell(view, false);
					r.put("rowSelected", "NO");
					r.put("cellSelected", "NO");
					a.setItem(position, r);
					doAction = false;
				}
				else
				{
					a.selectCell(view, true);
					r.put("rowSelected", "YES");
					r.put("cellSelected", "YES");
					a.setItem(position, r);
					doAction = true;
				}
				logStr = "02";
				a.setDisplay(position);
				// Same counting rules as selectRow, but the templates run through doAction,
				// without the row.
				if (editMode)
				{
					rowSelectedTemplate = (Hashtable) plist.get("rowSelected");
					rowUnSelectedTemplate = (Hashtable) plist.get("rowUnSelected");
					if (rowSelectedTemplate != null && tableData != null)
					{
						int count = 0;
						for (int i = 0; i < tableData.length; i++)
						{
							String dataSelected = (String) ((Hashtable) tableData[i]).get("rowSelected");
							if (dataSelected != null && dataSelected.equals("YES"))
							{
								count++;
							}
						}
						if (count == 1 && doAction)
						{
							doAction(act, rowSelectedTemplate);
						}
					}
					if (rowUnSelectedTemplate != null && tableData != null)
					{
						int i = 0;
						for (; i < tableData.length; i++)
						{
							String dataSelected = (String) ((Hashtable) tableData[i]).get("rowSelected");
							if (dataSelected != null && dataSelected.equals("YES"))
							{
								break;
							}
						}
						if (i >= tableData.length)
						{
							doAction(act, rowUnSelectedTemplate);
							logStr = "02";
						}
					}
				}
				else
				{
					logStr = "06";
					rowSelectedInNormalTemplate = (Hashtable) plist.get("rowSelectedInNormal");
					rowUnSelectedInNormalTemplate = (Hashtable) plist.get("rowUnSelectedInNormal");
					if (rowSelectedInNormalTemplate != null && tableData != null)
					{
						int count = 0;
						for (int i = 0; i < tableData.length; i++)
						{
							String dataSelected = (String) ((Hashtable) tableData[i]).get("rowSelected");
							if (dataSelected != null && dataSelected.equals("YES"))
							{
								count++;
							}
						}
						if (count == 1 && doAction)
						{
							doAction(act, rowSelectedInNormalTemplate);
						}
					}
					if (rowUnSelectedInNormalTemplate != null && tableData != null)
					{
						int i = 0;
						for (; i < tableData.length; i++)
						{
							String dataSelected = (String) ((Hashtable) tableData[i]).get("rowSelected");
							if (dataSelected != null && dataSelected.equals("YES"))
							{
								break;
							}
						}
						if (i >= tableData.length)
						{
							doAction(act, rowUnSelectedInNormalTemplate);
						}
					}
					logStr = "07";
					if (extra != null)
					{
						Hashtable parameter = (Hashtable) extra.get("parameter");
						if (parameter != null)
						{
							parameter = new Hashtable(parameter);
						}
						extra = (Hashtable) applyAllVariables(extra, r);
						if (parameter != null)
						{
							extra.put("parameter", (Hashtable) applyAllVariables(parameter, r));
						}
						action.put("extra", extra);
					}
					if (extra != null)
					{
						String passSelected = (String) extra.get("passRecord");
						if (passSelected != null && passSelected.equals("YES"))
						{
							if (r != null)
							{
								extra.put("recorddata", r);
							}
							action.put("extra", extra);
						}
					}
					// As in selectRow: posted whenever the action has a type, dropped while the
					// lock is on, and only activity actions set the lock.
					if (action.get("type") != null)
					{
						final Hashtable holder = new Hashtable();
						holder.put("action", action);
						holder.put("record", r);
						Thread t = new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(20L);
									Message msg = Message.obtain();
									msg.what = 0;
									msg.obj = holder;
									itemClickHandler.sendMessage(msg);
								}
								catch (Exception e)
								{
								}
							}
						};
						logStr = "08";
						if (actionRunning == false)
						{
							if (action.get("type") != null && action.get("type").equals("activity"))
							{
								actionRunning = true;
								lockActionsTemporarily();
							}
							t.start();
						}
						else
						{
							System.out.println("skipListAction");
						}
					}
				}
				if (refresh != null && refresh.equals("YES"))
				{
					scheduleReload();
				}
			}
		}
		catch (Exception ex)
		{
			Toast.makeText(con, "PROCESSITEM:" + logStr + ":" + ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	// Releases the click lock after the configured lock time
	private void lockActionsTemporarily()
	{
		// The lock time is captured when the lock starts; 1.5 seconds means a 1500 ms sleep before
		// the unlock message.
		final float lockTime = lisLockTime;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep((int) (1000.0F * lockTime));
					Message msg = Message.obtain();
					unlockHandler.sendMessage(msg);
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	/**
	 * Adapter in which each record is a group with no children, so the expandable list shows a
	 * plain list. Cell views are cached in cellViews under the position as a decimal string, such
	 * as "7", and setDisplay, releaseViews and getGroupView share that cache.
	 */
	class DataAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Changes only through setSelected and starts at 0; getGroupView passes selectedRow ==
		 * position on to display.
		 */
		private int selectedRow;
		Object[] data = null;
		/**
		 * Counts getGroupView calls in the uncached mode; setAdapterData resets it to 0.
		 */
		public int maxRow;
		private Context context;
		private Hashtable cellViews;
		Hashtable templates;
		BaseExpandableListAdapter self;

		public DataAdapter(Context con, ExpandableListView list, Hashtable table, Object[] initData)
		{
			maxRow = 0;
			context = con;
			cellViews = new Hashtable();
			list.setAdapter(this);
			try
			{
				templates = table;
				data = initData;
			}
			catch (Exception ex)
			{
			}
			self = this;
		}

		/**
		 * Drops the data and the component tables of each cached cell; the cells themselves stay
		 * in the cache.
		 */
		public void releaseViews()
		{
			data = null;
			Object[] cells = cellViews.values().toArray();
			for (int i = 0; i < cells.length; i++)
			{
				((CellRendererView) cells[i]).releaseObjects();
			}
		}

		/**
		 * Binds one cached cell again from the current data; positions with no cached cell are
		 * skipped.
		 */
		public void setDisplay(int i)
		{
			CellRendererView view = (CellRendererView) cellViews.get("" + i);
			if (view != null)
			{
				view.display(i, true);
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		/**
		 * No children, so a group never expands into child rows.
		 */
		@Override
		public int getChildrenCount(int groupPosition)
		{
			return 0;
		}

		@Override
		public Object getGroup(int i)
		{
			return data != null && i < data.length ? data[i] : null;
		}

		@Override
		public int getGroupCount()
		{
			return data == null ? 0 : data.length;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent)
		{
			return null;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/**
		 * With memoryManager, each position builds and binds its cell once; later calls return the
		 * cached cell as it is, and setDisplay binds it again when a row changes. Without it, the
		 * cached cell is reused only while the record still maps to the same layout name, else
		 * rebuilt, and it is bound on every call. convertView is returned only when building
		 * fails.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View v1;
			try
			{
				if (memoryManager)
				{
					CellRendererView v = (CellRendererView) cellViews.get("" + groupPosition);
					if (v == null)
					{
						Hashtable r = (Hashtable) getItem(groupPosition);
						v = new CellRendererView(r, groupPosition);
						cellViews.put("" + groupPosition, v);
						v.display(groupPosition, selectedRow == groupPosition);
					}
					v1 = v;
				}
				else
				{
					maxRow++;
					Hashtable r = (Hashtable) getItem(groupPosition);
					CellRendererView v;
					if (r != null)
					{
						v = (CellRendererView) cellViews.get("" + groupPosition);
						if (v != null)
						{
							String rLayout = getRecordLayout(r);
							String rLayout2 = v.recordLayout;
							if (rLayout.equals(rLayout2) == false)
							{
								MANAGER.log("MAKE CELL");
								v = new CellRendererView(r, groupPosition);
								cellViews.put("" + groupPosition, v);
							}
							else
							{
								MANAGER.log("REUSE CELL");
							}
						}
						else
						{
							v = new CellRendererView(r, groupPosition);
							cellViews.put("" + groupPosition, v);
						}
					}
					else
					{
						v = null;
					}
					v1 = v;
					v.display(groupPosition, selectedRow == groupPosition);
				}
			}
			catch (Exception ex)
			{
				v1 = convertView;
			}
			return v1;
		}

		/**
		 * Takes the caller's array itself, so later setItem calls write into it.
		 */
		public void setNewData(Object[] list)
		{
			data = list;
			notifyDataSetChanged();
		}

		/**
		 * Also moves the page's selectedIndex.
		 */
		public void setSelected(int index)
		{
			selectedRow = index;
			selectedIndex = index;
			notifyDataSetChanged();
		}

		/**
		 * view must be a CellRendererView built by this adapter.
		 */
		public boolean selectCell(View view, boolean selected) throws Exception
		{
			return ((CellRendererView) view).selectCell(selected);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public Object getItem(int i)
		{
			return data != null && i < data.length ? data[i] : null;
		}

		/**
		 * Writes into the shared array, which is tableData or a section's subfolders array when it
		 * came from setupAdapter or setAdapterData.
		 */
		public void setItem(int i, Object o)
		{
			data[i] = o;
		}

		/**
		 * One row's view, built from the row template that getRecordLayout names. A content layer
		 * stacks an optional background, a hidden selected background, the cell itself, an
		 * optional accessory and a hidden editing accessory. display binds the data and toggles
		 * these parts by edit mode and selection, and selectCell applies the whenSelected and
		 * whenDeSelected styles.
		 */
		class CellRendererView extends TableLayout
		{
			private DataAdapter adapter;
			public boolean cellSelected = false;
			public boolean selectNo = false;
			private int rowIndex = -1;
			private int selectionStyle = 0;
			private int selectionColor = -14848;
			private int accessoryType = 0;
			private int backgroundColor = -1;
			private int rowColor = -1;
			private int tableCellStyle = 0;
			private XAbsLayout contentLayout = null;
			private XAbsLayout cellLayout = null;
			private XAbsLayout accessoryLayout = null;
			private XAbsLayout backgroundLayout = null;
			private XAbsLayout selectedBackgroundLayout = null;
			private XAbsLayout editingAccessoryLayout = null;
			private Hashtable whenSelected = null;
			private Hashtable whenDeSelected = null;
			private Hashtable accessoryView = null;
			private Hashtable backgroundView = null;
			private Hashtable selectedBackgroundView = null;
			private Hashtable editingAccessoryView = null;
			private Hashtable accessoryObjects = null;
			private Hashtable editingAccessoryObjects = null;
			public String recordLayout;
			private Hashtable rowTemplate;
			private Hashtable rowStyle;
			private XAbsLayout rowLayout;
			public Hashtable cellobjects;

			public CellRendererView(Hashtable record, int index)
			{
				super(DataAdapter.this.context);
				adapter = DataAdapter.this;
				rowIndex = index;
				String logStr = "01";
				try
				{
					recordLayout = getRecordLayout(record);
					Hashtable layoutTemplate = (Hashtable) templates.get(recordLayout);
					if (layoutTemplate != null)
					{
						// The template is copied, so the title labels and the listAdaptor entry
						// written later stay in this cell's copy rather than in the plist.
						rowTemplate = new Hashtable(layoutTemplate);
					}
					// No template: a single label bound to title.
					if (rowTemplate == null)
					{
						rowTemplate = new Hashtable();
						Hashtable p = new Hashtable();
						p.put("type", "label");
						p.put("bind", "title");
						rowTemplate.put("title", p);
					}
					rowStyle = (Hashtable) rowTemplate.get("cellStyle");
					if (rowStyle != null)
					{
						tableCellStyle = MANAGER.getInt(rowStyle, "tableCellStyle", tableCellStyle);
					}
					// mainTitle and secondaryTitle name fields; each becomes a label and is put in
					// front of componentsOrder when missing from it. With both set and
					// componentsOrder icon, the result is mainTitle,secondaryTitle,icon, since
					// secondaryTitle is added first.
					String maintTitle = (String) rowTemplate.get("mainTitle");
					String secTitle = (String) rowTemplate.get("secondaryTitle");
					if (secTitle != null)
					{
						Hashtable r = new Hashtable();
						r.put("type", "label");
						r.put("pos", "10,20,-1,20");
						r.put("bind", secTitle);
						rowTemplate.put("secondaryTitle", r);
						String compOrder = (String) rowTemplate.get("componentsOrder");
						if (compOrder != null && compOrder.indexOf("secondaryTitle") < 0)
						{
							rowTemplate.put("componentsOrder", "secondaryTitle," + compOrder);
						}
					}
					if (maintTitle != null)
					{
						Hashtable r = new Hashtable();
						r.put("type", "label");
						r.put("pos", "10,0,-1,20");
						r.put("bind", maintTitle);
						rowTemplate.put("mainTitle", r);
						String compOrder = (String) rowTemplate.get("componentsOrder");
						if (compOrder != null && compOrder.indexOf("mainTitle") < 0)
						{
							rowTemplate.put("componentsOrder", "mainTitle," + compOrder);
						}
					}
					logStr = "04";
					whenSelected = (Hashtable) rowTemplate.get("whenSelected");
					whenDeSelected = (Hashtable) rowTemplate.get("whenDeSelected");
					accessoryView = (Hashtable) rowTemplate.get("accessoryView");
					backgroundView = (Hashtable) rowTemplate.get("backgroundView");
					selectedBackgroundView = (Hashtable) rowTemplate.get("selectedBackgroundView");
					editingAccessoryView = (Hashtable) rowTemplate.get("editingAccessoryView");
					// selectionStyle starts from the page plist, or defaultSelectionStyle, and
					// cellStyle can override it. rowColor falls back to backgroundColor when it is
					// -1, which this code treats as no colour.
					selectionStyle = MANAGER.getInt(templates, "selectionStyle", defaultSelectionStyle);
					selectionColor = MANAGER.getColor(templates, "selectionColor", selectionColor);
					backgroundColor = MANAGER.getColor("0,0,0,0");
					rowColor = backgroundColor;
					if (rowStyle != null)
					{
						selectionStyle = MANAGER.getInt(rowStyle, "selectionStyle", selectionStyle);
						if (rowStyle.get("selectionColor") != null)
						{
							selectionColor = MANAGER.getColor(rowStyle, "selectionColor");
						}
						accessoryType = MANAGER.getInt(rowStyle, "accessoryType", accessoryType);
						backgroundColor = MANAGER.getColor(rowStyle, "backgroundcolor");
						rowColor = MANAGER.getColor(rowStyle, "rowcolor");
						if (rowColor == -1)
						{
							rowColor = backgroundColor;
						}
						MANAGER.getProp(rowStyle, "layer");
					}
					try
					{
						rowLayout = new XAbsLayout(adapter.context, (Hashtable) null);
						if (backgroundColor != -1)
						{
							rowLayout.setBackgroundColor(backgroundColor);
						}
						contentLayout = new XAbsLayout(adapter.context, (Hashtable) null);
						if (backgroundView != null)
						{
							backgroundLayout = new XAbsLayout(adapter.context, (Hashtable) null);
							adapter.outer().buildLayout(
									backgroundLayout.inflated == false ? true : false, adapter.outer().act,
									backgroundLayout, backgroundView, adapter.outer().entityPlist, record, null,
									rowIndex, this);
							contentLayout.addView(backgroundLayout, backgroundView);
						}
						// The selected background is built like the background but starts hidden.
						if (selectedBackgroundView != null)
						{
							selectedBackgroundLayout = new XAbsLayout(adapter.context,
									(Hashtable) null);
							adapter.outer().buildLayout(
									selectedBackgroundLayout.inflated == false ? true : false,
									adapter.outer().act, selectedBackgroundLayout, selectedBackgroundView,
									adapter.outer().entityPlist, record, null, rowIndex, this);
							selectedBackgroundLayout.setVisibility(INVISIBLE);
							contentLayout.addView(selectedBackgroundLayout, selectedBackgroundView);
						}
						if (rowTemplate != null)
						{
							// nativelayout names a layout resource. When it resolves to an id
							// above 0, the inflated view is used and marked inflated, which makes
							// buildLayout's first argument false; otherwise an empty layout is
							// filled from the template.
							String cellLayoutID = (String) rowTemplate.get("nativelayout");
							cellLayout = null;
							if (cellLayoutID != null)
							{
								int id = MANAGER.getAppDel().getResourceID("layout", cellLayoutID);
								if (id > 0)
								{
									cellLayout = (XAbsLayout) MANAGER.getInflater().inflate(id, null);
									if (cellLayout != null)
									{
										cellLayout.inflated = true;
									}
								}
							}
							if (cellLayout == null)
							{
								cellLayout = new XAbsLayout(adapter.context, (Hashtable) null);
							}
							cellobjects = adapter.outer().buildLayout(
									cellLayout.inflated == false ? true : false, adapter.outer().act,
									cellLayout, rowTemplate, adapter.outer().entityPlist, record, null, rowIndex,
									this);
							contentLayout.addView(cellLayout, -1,
									MANAGER.scaleSize(adapter.outer().getRowHeight(rowTemplate, record)));
						}
						else
						{
							cellLayout = new XAbsLayout(adapter.context, (Hashtable) null);
							System.out.println("cellLayout not defined ");
						}
						if (accessoryView != null)
						{
							accessoryLayout = new XAbsLayout(adapter.context, (Hashtable) null);
							accessoryObjects = adapter.outer().buildLayout(
									accessoryLayout.inflated == false ? true : false, adapter.outer().act,
									accessoryLayout, accessoryView, adapter.outer().entityPlist, record, null,
									rowIndex, this);
							accessoryLayout.setVisibility(View.VISIBLE);
							contentLayout.addView(accessoryLayout, accessoryView);
						}
						if (editingAccessoryView != null)
						{
							editingAccessoryLayout = new XAbsLayout(adapter.context, (Hashtable) null);
							editingAccessoryObjects = adapter.outer().buildLayout(
									editingAccessoryLayout.inflated == false ? true : false,
									adapter.outer().act, editingAccessoryLayout, editingAccessoryView,
									adapter.outer().entityPlist, record, null, rowIndex, this);
							editingAccessoryLayout.setVisibility(INVISIBLE);
							contentLayout.addView(editingAccessoryLayout, editingAccessoryView);
						}
						rowLayout.addView(contentLayout, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
						// Row height is the template's rowHeight or the page's, scaled, and the
						// same value sizes both the cell and the whole row.
						addView(rowLayout, -1, MANAGER.scaleSize(adapter.outer().getRowHeight(rowTemplate, record)));
					}
					catch (Exception ex)
					{
						System.out.println("CREATE ROW UI FAIL 01 :" + ex.toString());
					}
					if (rowColor != -1)
					{
						setBackgroundColor(rowColor);
					}
					else
					{
						setBackgroundColor(0x00FFFFFF);
					}
				}
				catch (Exception ex)
				{
					MANAGER.log("ROW " + logStr + ":" + ex.toString() + ":" + record);
				}
			}

			/**
			 * After this, display only logs instead of binding, because cellobjects is null.
			 */
			public void releaseObjects()
			{
				accessoryObjects = null;
				editingAccessoryObjects = null;
				cellobjects = null;
			}

			/**
			 * Binds the record at index i of the adapter's current data. In edit mode the cell
			 * moves 30 to the right, the accessory hides, and the editing accessory takes its
			 * whenSelected or whenDeSelected style from rowSelected. In normal mode the cell
			 * returns to 0. If both whenSelected and whenDeSelected exist, rowSelected picks
			 * between them. Otherwise cellSelected picks the background: rowColor when off, and
			 * when on selectionColor for style 1 or a fixed colour for other styles above 0. Style
			 * 0 leaves the background alone.
			 */
			public void display(int i, boolean selected)
			{
				try
				{
					Hashtable record = (Hashtable) adapter.data[i];
					rowTemplate.put("listAdaptor", adapter.self);
					try
					{
						if (cellobjects != null)
						{
							adapter.outer().applyLayoutData(cellobjects, rowTemplate, adapter.outer().entityPlist,
									record, i);
						}
						else
						{
							MANAGER.log("cellLayout not defined yet");
						}
					}
					catch (Exception ex)
					{
						MANAGER.log("APPLYROW " + ex.toString() + ":" + record.toString());
					}
					Hashtable adjustListCell = (Hashtable) rowTemplate.get("adjustListCell");
					if (adjustListCell != null)
					{
						MANAGER.getAppDel().adjustListCell(
								(Hashtable) adapter.outer().applyAllVariables(adjustListCell, record),
								cellLayout, cellobjects);
					}
					if (adapter.outer().editMode)
					{
						if (accessoryLayout != null)
						{
							accessoryLayout.setVisibility(View.INVISIBLE);
						}
						Double[] position = { new Double(30.0), new Double(0.0), new Double(-1.0), new Double(-2.0) };
						contentLayout.moveView(cellLayout, position);
						if (editingAccessoryView != null)
						{
							String dataSelected = (String) record.get("rowSelected");
							editingAccessoryLayout.setVisibility(VISIBLE);
							if (dataSelected == null || dataSelected.equals("NO"))
							{
								Hashtable action = (Hashtable) editingAccessoryView.get("whenDeSelected");
								if (action != null)
								{
									MANAGER.applyStyle(editingAccessoryLayout, editingAccessoryObjects, action);
								}
							}
							else if (dataSelected.equals("YES"))
							{
								Hashtable action = (Hashtable) editingAccessoryView.get("whenSelected");
								if (action != null)
								{
									MANAGER.applyStyle(editingAccessoryLayout, editingAccessoryObjects, action);
								}
							}
						}
					}
					else
					{
						Double[] position = { new Double(0.0), new Double(0.0), new Double(-1.0), new Double(-2.0) };
						contentLayout.moveView(cellLayout, position);
						if (accessoryLayout != null)
						{
							accessoryLayout.setVisibility(VISIBLE);
						}
						if (editingAccessoryLayout != null)
						{
							editingAccessoryLayout.setVisibility(INVISIBLE);
						}
						if (whenSelected != null && whenDeSelected != null)
						{
							String dataSelected = (String) record.get("rowSelected");
							if (dataSelected == null || dataSelected.equals("NO"))
							{
								selectCell(false);
							}
							else if (dataSelected.equals("YES"))
							{
								selectCell(true);
							}
						}
						else
						{
							String dataSelected = (String) record.get("cellSelected");
							if (selectionStyle > 0)
							{
								if (dataSelected == null || dataSelected.equals("NO"))
								{
									if (rowColor != -1)
									{
										setBackgroundColor(rowColor);
									}
									else
									{
										setBackgroundColor(-1);
									}
								}
								else if (dataSelected.equals("YES"))
								{
									if (selectionStyle == 1)
									{
										setBackgroundColor(selectionColor);
									}
									else
									{
										setBackgroundColor(0xffdddddd);
									}
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					System.out.println(" cell display 01 :" + ex.toString());
				}
			}

			/**
			 * Applies the selected or deselected style to this cell only, without touching the
			 * record. Returns true when the cell has an accessory, an editing accessory in edit
			 * mode, or a cell style that reacts.
			 */
			public boolean selectCell(boolean selected) throws Exception
			{
				boolean result = false;
				cellSelected = selected;
				if (cellSelected)
				{
					if (adapter.outer().editMode)
					{
						if (editingAccessoryView != null)
						{
							Hashtable action = (Hashtable) editingAccessoryView.get("whenSelected");
							if (action != null)
							{
								MANAGER.applyStyle(editingAccessoryLayout, editingAccessoryObjects, action);
							}
							result = true;
						}
						if (accessoryLayout != null)
						{
							accessoryLayout.setVisibility(INVISIBLE);
						}
					}
					else
					{
						if (accessoryView != null)
						{
							accessoryLayout.setVisibility(View.VISIBLE);
							Hashtable action = (Hashtable) accessoryView.get("whenSelected");
							if (action != null)
							{
								MANAGER.applyStyle(accessoryLayout, accessoryObjects, action);
							}
							result = true;
						}
						if (whenSelected != null)
						{
							MANAGER.applyStyle(cellLayout, cellobjects, whenSelected);
							result = true;
						}
					}
				}
				else
				{
					if (adapter.outer().editMode)
					{
						if (accessoryLayout != null)
						{
							accessoryLayout.setVisibility(INVISIBLE);
						}
						if (editingAccessoryView != null)
						{
							Hashtable action = (Hashtable) editingAccessoryView.get("whenDeSelected");
							if (action != null)
							{
								MANAGER.applyStyle(editingAccessoryLayout, editingAccessoryObjects, action);
							}
							result = true;
						}
					}
					else
					{
						if (accessoryView != null)
						{
							accessoryLayout.setVisibility(View.VISIBLE);
							Hashtable action = (Hashtable) accessoryView.get("whenDeSelected");
							if (action != null)
							{
								MANAGER.applyStyle(accessoryLayout, accessoryObjects, action);
							}
							result = true;
						}
						if (whenDeSelected != null)
						{
							MANAGER.applyStyle(cellLayout, cellobjects, whenDeSelected);
							result = true;
						}
					}
				}
				return result;
			}
		}

		final XLIST outer()
		{
			return XLIST.this;
		}
	}

	/**
	 * Forwards a tap on a group to processItemClick with this list's record and section id.
	 * Returning true marks the click as handled, so the list does not try to expand the group.
	 */
	public class ItemListener implements ExpandableListView.OnGroupClickListener
	{
		private XLIST owner = XLIST.this;
		private int sectionIndex = -1;
		private DataAdapter adapter = null;
		private Hashtable actionTemplate;
		private Context context;

		public ItemListener(Context con, Hashtable template, DataAdapter a, int section_id)
		{
			adapter = a;
			actionTemplate = template;
			context = con;
			sectionIndex = section_id;
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int position, long id)
		{
			System.out.println("GROUPCLICK " + parent + ":" + parent.getAdapter());
			owner.processItemClick(parent.getExpandableListAdapter(), view, position, id, context,
					actionTemplate, (Hashtable) adapter.getItem(position), sectionIndex);
			return true;
		}
	}

	/**
	 * Forwards a long press with this list's record and section id; processLongItemClick's result
	 * decides whether the press is consumed.
	 */
	public class LongItemListener implements AdapterView.OnItemLongClickListener
	{
		private XLIST owner = XLIST.this;
		private int sectionIndex = -1;
		private DataAdapter adapter = null;
		private Hashtable actionTemplate;
		private Context context;

		public LongItemListener(Context con, Hashtable template, DataAdapter a, int section_id)
		{
			adapter = a;
			actionTemplate = template;
			context = con;
			sectionIndex = section_id;
		}

		@Override
		public boolean onItemLongClick(AdapterView p, View v, int ii, long l)
		{
			System.out.println("LONGCLICK " + p);
			return owner.processLongItemClick(((ExpandableListView) p).getExpandableListAdapter(), v, ii, l,
					context, actionTemplate, (Hashtable) adapter.getItem(ii), sectionIndex);
		}
	}

	/**
	 * Per-list scroll watcher: runs onEndOfList when the last row comes into view and, for
	 * easySelect lists, picks the row at mid height once scrolling stops.
	 */
	public class ScrollListener implements AbsListView.OnScrollListener
	{
		private XLIST owner = XLIST.this;
		private boolean scrolled = false;
		private int scrollCount = 0;
		private boolean holdingScroll = false;
		private int endOfListCount = -1;
		private Hashtable listTemplate;

		public ScrollListener(Context con, Hashtable listPlist, DataAdapter a, int section_id)
		{
			listTemplate = listPlist;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			scrollCount++;
			scrolled = true;
			// Fires once when the last row comes into view, and again only after the row count
			// changes, so onEndOfListAction does not run on every scroll callback.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != endOfListCount)
			{
				// With rows 12 to 19 visible out of 20, 12 + 8 >= 20 fires and records 20; further
				// callbacks at 20 rows do nothing until the row count changes, say to 30.
				endOfListCount = totalItemCount;
				try
				{
					owner.doAction(owner.act, owner.onEndOfListAction);
				}
				catch (Exception ex)
				{
					System.out.println("Exception at onScroll:" + ex.toString());
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			try
			{
				System.out.println("ScrollState:" + scrollState + ":" + scrolled + ":" + holdingScroll);
				// Read again on every state change, so the page field follows the plist of
				// whichever list scrolled last.
				owner.onScrollStartAction = (Hashtable) listTemplate.get("onScrollStart");
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL && owner.onScrollStartAction != null)
				{
					try
					{
						owner.doAction(owner.act, owner.onScrollStartAction);
						holdingScroll = true;
					}
					catch (Exception ex)
					{
						System.out.println("Exception at onScroll:" + ex.toString());
					}
				}
				// Acts only once the list settles after a scroll that actually moved; the
				// mid-height point is measured on the first list view.
				if (scrolled && scrollState == SCROLL_STATE_IDLE && owner.tableData != null
						&& listTemplate != null && owner.dataViews[0] != null)
				{
					// After scrolling stops, the row under the point 20 px in at mid height
					// becomes the easySelect target. pointToPosition returns -1 when nothing is
					// there, and then nothing is selected.
					int index = owner.dataViews[0].pointToPosition(20, owner.sy(owner.height / 2));
					String easySelect = (String) listTemplate.get("easySelect");
					if (easySelect != null && owner.tableData != null && index >= 0)
					{
						owner.scrollTo(index, easySelect);
						Hashtable action = (Hashtable) listTemplate.get("easySelectAction");
						if (action != null)
						{
							action = (Hashtable) owner.applyAllVariables(action,
									(Hashtable) owner.tableData[index]);
							owner.doAction(owner.act, action);
						}
						// selectCenter also selects the row 300 ms later, through the delayed
						// scrollTo.
						if (easySelect.equals("selectCenter"))
						{
							owner.scrollTo(index, easySelect, 300L);
						}
					}
					scrolled = false;
					scrollCount = 0;
					holdingScroll = false;
				}
			}
			catch (Exception ex)
			{
				System.out.println("scrolling error:" + ex.toString());
			}
		}
	}

	/**
	 * Countdown worker behind scheduleReload: it sleeps 10 ms per tick until delay reaches 0, so
	 * delay 3 waits about 30 ms, then posts what 0 to reloadHandler. Other threads may raise delay
	 * while it runs to push the refresh back.
	 */
	public class reloadTableData implements Runnable
	{
		private XLIST owner = XLIST.this;
		public int delay = 0;

		public reloadTableData()
		{
			// 10 ticks, about 100 ms, though scheduleReload sets 3 before starting the worker.
			delay = 10;
		}

		/**
		 * Adds two ticks to the countdown, capped at 10.
		 */
		public void reload()
		{
			delay += 2;
			if (delay > 10)
			{
				delay = 10;
			}
		}

		@Override
		public void run()
		{
			try
			{
				while (delay > 0)
				{
					Thread.sleep(10L);
					delay--;
				}
				Message msg = Message.obtain();
				msg.what = 0;
				owner.reloadHandler.sendMessage(msg);
			}
			catch (Exception ex)
			{
				System.out.println("loadData run1 " + ex.toString());
			}
		}
	}
}
