/*
 * Shows the results of a log query, or of a log file, in a virtual SWT table backed by the
 * LogDataModel that the input's fetcher holds. init wires up the input, model, preference and
 * theme listeners and the event bus. createPartControl then builds the button bar, the tag and
 * level overview bars and the table, whose rows the SetData listener fills lazily through colMap.
 * Paging, reloading and auto-reload refill the fetcher through a FetchQueryRapidJob, and the model
 * reports back through modelUpdated, which re-enables the paging buttons once results are
 * finalized. Column-header filters collect in viewFilter and are pushed into the model by
 * applyFilter, while dispose removes the registrations made in init and releases the fetcher,
 * reloader and model.
 */
package com.braterio.logfaces.client.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.actions.BrowseDetailsAction;
import com.braterio.logfaces.client.actions.ExportQueryAction;
import com.braterio.logfaces.client.actions.ExportToLogFileAction;
import com.braterio.logfaces.client.dialogs.ColumnFilterDlg;
import com.braterio.logfaces.client.dialogs.ColumnsDlg;
import com.braterio.logfaces.client.dialogs.FindDialog;
import com.braterio.logfaces.client.dialogs.ListSelectionDialog;
import com.braterio.logfaces.client.dialogs.QueryDialog;
import com.braterio.logfaces.client.dialogs.WildCardExpressionDialog;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.Fetcher;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.model.ChoiceModelItem;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.model.data.LogModelListener;
import com.braterio.logfaces.client.model.filters.LogEventMatcher;
import com.braterio.logfaces.client.model.filters.LogViewFilter;
import com.braterio.logfaces.client.model.filters.LogViewFilterImpl;
import com.braterio.logfaces.client.types.Direction;
import com.braterio.logfaces.client.types.FileFormat;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.OverviewBar;
import com.braterio.logfaces.client.widgets.OverviewLevelBar;
import com.braterio.logfaces.client.widgets.OverviewTagBar;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.HumanDuration;
import com.braterio.logfaces.server.util.LfsEventBus;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class QueryResultsEditor extends EditorPart implements LogView, Fontable, LogModelListener, 
	IEclipsePreferences.IPreferenceChangeListener, IPropertyChangeListener {

	/**
	 * Public identifier string of this editor part.
	 */
	public static final String ID="com.braterio.logfaces.client.QueryResultsEditor";
	
	/**
	 * When true, CR and LF characters are stripped from the message column text; it is read from
	 * the "lfs_perspective_trim" preference once in init and not refreshed afterwards.
	 */
	private boolean trim=false;
	private QueryResultsInput input;
	/**
	 * Query whose results are shown; replaced when the Modify dialog returns OK or a new input
	 * arrives through reload(QueryResultsInput), and its headers decide which table columns exist.
	 */
	private QueryVO query;
	/**
	 * Results of the current input's fetcher; swapped out by reload(QueryResultsInput), which also
	 * registers this editor as its listener.
	 */
	private LogDataModel model;
	
	private Composite parent;
	private TableViewer viewer;
	private Table table;
	private Button refreshButton;
	private Button exportButton;
	private Button modifyButton;
	private Button packButton;
	private Button columnsButton;
	private Button resetFilterButton;
	private Button filtersButton;
	private Button autoButton;
	private Button findButton;
	private Button leftButton;
	private Button rightButton;
	private Label infoLabel;
	
	private OverviewBar overview;
	private OverviewTagBar tagview;
	/**
	 * Matchers chosen from column headers; applyFilter hands the whole filter to the model and
	 * resetFilter empties it.
	 */
	private LogViewFilter viewFilter=new LogViewFilterImpl();	

	private ImageHolder images=ImageHolder.getInstance();
	private Shell shell;
	private Searchable searchAdapter;
	
	private ComponentsModel components=ComponentsModel.getInstance();
	private TagsModel tagsModel=TagsModel.getInstance();
	
	private String FONTID="lfs.font.tables"; 
	private Font boldFont=Application.getFontRegistry().getBold(FONTID);	
	/**
	 * Auto-reload thread, or null while auto-reload is off.
	 */
	private Reloader reloader; 
	/**
	 * Event from the last mouse selection, kept so refresh can select the same event again after
	 * rows are rebuilt.
	 */
	private LoggingEventVO lastSelected;

	/**
	 * Maps a header index (position in query.getHeaders()) to the table column index made for it;
	 * only visible headers have entries, so with headers 0 and 1 hidden, header 2 maps to column
	 * 0.
	 */
	private Map <Integer,Integer> colMap=Maps.newTreeMap();
	private static final Logger log = LogManager.getLogger(QueryResultsEditor.class);
	
	public LogDataModel getModel(){
		return model;
	}
	
	@Override
	public int getColumnType(int index){
		for(int abs:colMap.keySet()){
			if(colMap.get(abs)==index)return abs;		
		}
		return -1;
	}
	
	public OverviewBar getLevelOverview(){
		return overview;
	}
	
	public OverviewBar getTagsOverview(){
		return tagview;
	}

	public TableViewer getTableViewer(){
		return viewer;
	}
	
	public LogViewFilter getViewFilter(){
		return viewFilter;
	}	
	
	/**
	 * Empties the table, optionally asks the model to rebuild its view (deep), then resets the row
	 * count, reselects lastSelected and repacks columns; redraw is off only around removeAll.
	 */
	public void refresh(boolean deep){
		if(table.isDisposed())return;
		table.setRedraw(false);
		table.removeAll();
		table.setRedraw(true);
		if(deep){
			model.refresh();
		}
		populate();
		retainSelection();
		Utils.packColumns(this);
	}
	
	/**
	 * Sizes every column to its content with redraw off, then returns keyboard focus to the table.
	 */
	public void packColumns(){
		if(table.isDisposed())return;
		table.setRedraw(false);
		for(TableColumn c:table.getColumns()){
			c.pack();	
		}
		table.setRedraw(true);
		table.setFocus();
	}

	public boolean isActive(){
		return true;
	}

	public void updateActiveState(){
		//do nothing
	}
	
	/**
	 * With a virtual table, setting the item count and calling clearAll makes SWT request each
	 * visible row again through SetData, so MyTableListener refills them from the model.
	 */
	private void populate(){
		if(table.isDisposed())return;
		viewer.setItemCount(model.getSize());
		table.clearAll();
		updateInfoLabel();
	}
	
	/**
	 * Returns the event of the first selected row, or null when nothing is selected.
	 */
	public LoggingEventVO getFilterEvent(){
		TableItem[] selected=table.getSelection();
		if(selected==null)return null;
		if(selected.length==0)return null;
		return  (LoggingEventVO) selected[0].getData();
	}

	
	public TimeZone getTimeZone(){
		return input!=null?input.getTimeZone():TimeZone.getDefault();
	}
	
	public Searchable getSearchable(){
		return searchAdapter;
	}
	
	/**
	 * Builds a pinned copy of the query: a fresh pin ID, a pin mark for each selected event's
	 * sequence number, and a custom time range that covers both the rows visible on screen and
	 * every pinned event.
	 */
	public QueryVO createPin() throws Exception{
		
		QueryVO query=input.getQuery().clone();
		query.setPinID(UUID.randomUUID().toString());
		
		List<LogEvent> events=Lists.newArrayList();
		for(TableItem item:table.getSelection()){
			LogEvent event=(LogEvent) item.getData();
			events.add(event);
			query.addPinMark(event.getSequenceNumber());
		}

		// Sorts the pinned events by timestamp ascending, so element 0 is the earliest and the
		// last element the latest.
		events.sort(new Comparator<LogEvent>() {
			public int compare(LogEvent e1, LogEvent e2) {
				return e1.getLoggerTimeStamp()-e2.getLoggerTimeStamp()>0? 1:
				e1.getLoggerTimeStamp()-e2.getLoggerTimeStamp()<0? -1:0;
			}
		});
		
		// The check runs after the loop, so with no selection nothing is returned and the caller
		// gets this exception.
		if(events.isEmpty()){
			throw new Exception("nothing to pin");
		}
		
		int top=table.getTopIndex();
		// Rows that fit on screen; for example a 200-pixel client area with 20-pixel rows gives
		// 10, so with top=40 the last visible row is min(49, size-1).
		int visible=table.getClientArea().height/table.getItemHeight();
		
		LogEvent e1=(LogEvent) table.getItem(top).getData();
		LogEvent e2=model.getViewItem(Math.min(top+visible-1,model.getSize()-1));
		
		// In descending order the top row is the newest, so the pair is swapped to keep e1 the
		// earliest and e2 the latest.
		if(query.getOrder().isDecsending()){
			LogEvent temp=e1;e1=e2; e2=temp;
		}
		
		// Range start is the earlier of the first visible row and the first pinned event; the end
		// is the later of the last visible row and the last pinned event.
		query.setTimeRange(TimeRange.CUSTOM_RANGE, 
				Math.min(e1.getLoggerTimeStamp(), events.get(0).getLoggerTimeStamp()), 
				Math.max(e2.getLoggerTimeStamp(),events.get(events.size()-1).getLoggerTimeStamp()));
		return query;
	}
	
	/**
	 * Runs before createPartControl: registers on the event bus, takes the model from the input's
	 * fetcher, and adds the preference and theme listeners that dispose removes.
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
	    LfsEventBus.getInstance().register(this); 
		this.input=(QueryResultsInput) editorInput;
		this.model=input.getFetcher().getResults();
		this.shell=site.getShell();
		setSite(site);
		setInput(editorInput);
		setPartName(editorInput.getName());
		log.info("opening query results '{}'",input.getName());
		this.query=input.getQuery();
		this.trim=Application.getPrefs().getBoolean("lfs_perspective_trim",false);
		Application.getPrefs().addPreferenceChangeListener(this);
		PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(this);
	}
	
	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void setFocus() {
		if(table!=null && !table.isDisposed()){
			table.setFocus();
		}
	}
	
	/**
	 * Unregisters everything added in init, disposes the fetcher, stops any auto-reload thread and
	 * destroys the model before the part itself is disposed.
	 */
	public void dispose(){
		log.info("closing query results '{}'",input.getName());
		Application.getPrefs().removePreferenceChangeListener(this);
		PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
	    LfsEventBus.getInstance().unregister(this);
		input.getFetcher().dispose();
		if(reloader!=null)reloader.interrupt();
		model.destroy();
		super.dispose();
		// Queued to run later on the display thread, after this dispose has returned.
		Display.getDefault().asyncExec(()->disconnectFromServer());
	}
	
	/**
	 * Only requests a garbage collection.
	 */
	public void disconnectFromServer(){
		System.gc();
	}
	
	/**
	 * File inputs get six grid cells (Columns, Pack, Find, Clear filters, filters, info label);
	 * query inputs add Reload, Modify, Send to, the two paging buttons and auto-reload for twelve,
	 * which matches the numColumns choice.
	 */
	private void createButtonBar() {

		Composite bar=new Composite(parent, parent.getStyle());
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=input.isFile()?6:12;
		gridLayout.horizontalSpacing=0;
		bar.setLayout(gridLayout);

		if(!input.isFile()){
			refreshButton=new Button(bar, SWT.PUSH);
			refreshButton.setImage(images.getButtonImage("/icons/eclipse3_update.gif"));
			refreshButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
			refreshButton.setToolTipText("Reload the query");
			refreshButton.setText("Reload");
			// Reload stays disabled when there is no query to run.
			refreshButton.setEnabled(query!=null);
			refreshButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Paging and reload buttons stay disabled until modelUpdated receives
					// FINALIZED and enables them again.
					leftButton.setEnabled(false);
					rightButton.setEnabled(false);
					refreshButton.setEnabled(false);
					reload(Direction.none);
				}
			});
			
			modifyButton=new Button(bar, SWT.PUSH);
			modifyButton.setImage(images.getButtonImage("/icons/preferences.gif"));
			modifyButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
			modifyButton.setToolTipText("Modify query");
			modifyButton.setText("Modify");
			modifyButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The dialog edits a clone, so Cancel leaves the current query untouched; on
					// OK the result is stored both here and in the input, since reload pages
					// through the input.
					QueryDialog dialog= new QueryDialog(modifyButton.getShell(), query.clone(), true);
					if(dialog.open()==Dialog.OK){
						query=dialog.getResult();
						input.setQuery(query);
						reload(Direction.none);
					}
				}
			});

		}
	
		columnsButton=new Button(bar, SWT.PUSH);
		columnsButton.setImage(images.getButtonImage("icons/columns.gif"));
		columnsButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
		columnsButton.setText("Columns");
		columnsButton.setToolTipText("Specify columns");
		columnsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// ColumnsDlg works on the query's header array; on OK the columns are rebuilt from
				// it and rows refilled.
				if(new ColumnsDlg(shell,query.getHeaders()).open()==Dialog.OK){
					layoutTable();	
					refresh(false);
					Utils.packColumns(QueryResultsEditor.this);
				}
			}
		});
		
		packButton=new Button(bar, SWT.PUSH);
		packButton.setImage(images.getButtonImage("icons/alignwidth.gif"));
		packButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
		packButton.setText("Pack");
		packButton.setToolTipText("Pack columns");
		packButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				packColumns();
			}
		});


		if(!input.isFile()){
			exportButton=new Button(bar, SWT.PUSH);
			exportButton.setImage(images.getButtonImage("/icons/eclipse3_export.gif"));
			exportButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
			exportButton.setText("Send to");
			exportButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					hookExportMenu();
				}
			});
		}
		
		findButton=new Button(bar, SWT.PUSH);
		findButton.setImage(images.getButtonImage("icons/feed.gif"));
		findButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
		findButton.setText("Find...");
		findButton.setToolTipText("Find matching events (Ctrl+F)");
		findButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FindDialog.getInstance().activate(searchAdapter);
			}
		});
		
		
		resetFilterButton=new Button(bar, SWT.PUSH);
		resetFilterButton.setImage(images.getButtonImage("icons/eclipse3_view.gif"));
		resetFilterButton.setText("Clear filters");
		resetFilterButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
		resetFilterButton.setToolTipText("Clear view filters");
		// Hidden until applyFilter shows it.
		resetFilterButton.setVisible(false);
		resetFilterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// After the matchers are cleared, applyFilter(-1) pushes the empty filter into the
				// model; it also shows the reset button, so both buttons are hidden again
				// afterwards.
				resetFilter();
				applyFilter(-1);
				resetFilterButton.setVisible(false);
				filtersButton.setVisible(false);
			}
		});
		
		filtersButton=new Button(bar, SWT.PUSH);
		filtersButton.setImage(images.getButtonImage("icons/dots.png"));
		filtersButton.setText("");
		filtersButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,false));
		filtersButton.setToolTipText("Manage applied filters");
		filtersButton.setVisible(false);
		filtersButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				adjustFilter();
			}
		});
		
	
		if(!input.isFile()){
			leftButton=new Button(bar, SWT.PUSH);
			leftButton.setImage(images.getButtonImage("/icons/e_back.gif"));
			// Shows a text arrow only on Mac; elsewhere the button carries just its image.
			leftButton.setText(Util.isMac()?"<" :"");
			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false,false);
			gd.horizontalIndent=20;
			leftButton.setLayoutData(gd);
			leftButton.setToolTipText("Page backward");
			leftButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					leftButton.setEnabled(false);
					rightButton.setEnabled(false);
					refreshButton.setEnabled(false);
					reload(Direction.backward);
				}
			});

		}
		
		infoLabel=new Label(bar,SWT.NONE);
		infoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,false));
		
		
		if(!input.isFile()){
			rightButton=new Button(bar, SWT.PUSH);
			rightButton.setImage(images.getButtonImage("/icons/e_forward.gif"));
			rightButton.setText(Util.isMac()?">" :"");
			rightButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,false));
			rightButton.setToolTipText("Page forward");		
			rightButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					leftButton.setEnabled(false);
					rightButton.setEnabled(false);
					refreshButton.setEnabled(false);
					reload(Direction.forward);
				}
			});

		}
	
		if(!input.isFile()){
			autoButton=new Button(bar, SWT.CHECK);
			resetFilterButton.setImage(images.getButtonImage("icons/eclipse3_view.gif"));
			autoButton.setText("auto-reload");
			autoButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,false));
			autoButton.setToolTipText("Do periodic re-loading");
			autoButton.setVisible(true);
			autoButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Unchecking stops and drops the current reloader without asking anything.
					if(!autoButton.getSelection()){
						if(reloader!=null)reloader.interrupt();
						reloader=null;
						table.setFocus();
						return;
					}
					// Asks for the period in minutes, offering 5.
					InputDialog dialog=new InputDialog(QueryResultsEditor.this.getSite().getShell(), "Auto-reload preriod", "How often to re-load this query (in minutes):", "5", null);
					if(dialog.open()!=Dialog.OK){
						autoButton.setSelection(false);
						table.setFocus();
						return;
					}
					try {
						// A non-numeric entry fails to parse and a value of zero or less throws on
						// purpose; either way the catch unchecks the box and shows the error, so
						// "0" and "abc" both end there.
						int minutes=Integer.parseInt(dialog.getValue());
						if(minutes<=0)throw new Exception("");	
						reloader=new Reloader(minutes);
						reloader.start();
						table.setFocus();
					}catch(Exception ex){
						autoButton.setSelection(false);
						MessageDialog.openError(QueryResultsEditor.this.getSite().getShell(), "Input","Please specify whole positive non-zero value in minutes");
						return;
					}
				}
			});
		}
		// The bar spans all three cells of the parent grid: tag bar, table and level bar.
		bar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,false,3,1));
	
	}
	
	/**
	 * Builds a new popup menu on each click and shows it just below the Send to button, in display
	 * coordinates with a 2-pixel gap.
	 */
	private void hookExportMenu(){
		MenuManager menuMgr = new MenuManager("exportPopup");
		// Items are dropped and re-added by the listener each time the menu opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new ExportToLogFileAction(QueryResultsEditor.this,input.getName(),FileFormat.pattern));
				manager.add(new ExportToLogFileAction(QueryResultsEditor.this,input.getName(),FileFormat.csv));
				// Holds three file-export entries (pattern, CSV and a pattern variant with extra
				// flags), then a separator and the query export.
				manager.add(new ExportToLogFileAction(QueryResultsEditor.this,input.getName(),FileFormat.pattern,false,true));
				manager.add(new Separator("additions"));
				manager.add(new ExportQueryAction(query));
			}
		});
		Point point=exportButton.getParent().toDisplay(exportButton.getLocation());
		point.y+=exportButton.getSize().y;
		point.y+=2;
		Menu menu = menuMgr.createContextMenu(exportButton);
		menu.setLocation(point);
		menu.setVisible(true);
	}

	
	/**
	 * Order matters: the button bar comes first, then tag bar, table and level bar to fill the
	 * three grid cells left to right; listeners and populate run only after the table and colMap
	 * exist.
	 */
	public void createPartControl(Composite parent) {

		this.parent=parent;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=3;
		parent.setLayout(gridLayout);

		createButtonBar();
		tagview=new OverviewTagBar(parent, this);
		GridData gd=new GridData();
		gd.widthHint=10;
		gd.grabExcessVerticalSpace=true;
		gd.verticalAlignment=GridData.FILL;
		tagview.getControl().setLayoutData(gd);
		
		// A header array whose length differs from Columns.getNofColumns is replaced by the
		// defaults and written back into the query.
		LogHeaderInfoVO[] headers=query.getHeaders(); 
		if(headers.length!=Columns.getNofColumns()){
			headers=Columns.makeDefaultHeaders();
			query.setHeaders(headers);
		}
		
		// VIRTUAL means rows are created on demand and filled by the SetData listener.
		viewer=new TableViewer(parent,SWT.VIRTUAL| SWT.FULL_SELECTION| SWT.MULTI| SWT.H_SCROLL| SWT.V_SCROLL| SWT.BORDER);
		getSite().setSelectionProvider(viewer);
		table=viewer.getTable();
		viewer.setItemCount( model.getSize());
		table.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		table.setData(model);
		table.setFont(Application.getFontRegistry().get(FONTID));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);	
		Utils.optimizeRowHeight(table);
		layoutTable();
		
		overview=new OverviewLevelBar(parent, this);
		gd=new GridData();
		gd.widthHint=12;
		gd.grabExcessVerticalSpace=true;
		gd.verticalAlignment=GridData.FILL;
		overview.getControl().setLayoutData(gd);

		// The tip is shown once; the preference flag is set before it appears.
		if(!Application.getPrefs().getBoolean("tip_first_time_query",false)){
			Application.getPrefs().putBoolean("tip_first_time_query",true);
			Utils.displayPopup("One time tip", 
					"You can apply view filters to this data set by clicking on certain column headers. "+
					"This will refine the view even further. \n\nUse mouse right click within the table to obtain more options.\n\n" +
					"(this message will not appear again)",false);
		}
		
		// Mouse clicks track selection, SetData fills rows, EraseItem paints the tags column.
		table.addMouseListener(new TableMouseAdapter());
		table.addListener(SWT.SetData, new MyTableListener());
		table.addListener(SWT.EraseItem, new TableDrawListener());
		model.addListener(this);
		tagview.setView(this);
		overview.setView(this);
		populate();
		Utils.packColumns(this);
		hookContextMenu();
		searchAdapter=new SearchAdapter(this);
		this.getSite().getWorkbenchWindow().getActivePage().activate(QueryResultsEditor.this);
		this.setTitleImage(input.getImage());
	}
	
	/**
	 * Disposes every column and recreates one per visible header, rebuilding colMap to match;
	 * header widths go both to the column and to the table layout.
	 */
	private void layoutTable() {

		table.setRedraw(false);
		
		for(TableColumn c:table.getColumns()){
			c.dispose();
		}

		LogHeaderInfoVO[] headers=query.getHeaders();
		Image timeIcon=images.getImage(model.isDescending()?
				"/icons/select_prev.gif":"/icons/select_next.gif");
		TableLayout layout=new TableLayout();
		colMap.clear();
		
		int colNumber=0;
		for(int i=0;i<headers.length;i++){
			if(!headers[i].isVisible())continue;
			layout.addColumnData(new ColumnPixelData(headers[i].getWidth(), true));
			TableColumn col=new TableColumn(table, SWT.LEFT);
			col.setText(headers[i].getName());
			col.setResizable(true);			
			col.setWidth(headers[i].getWidth());
			col.setData(i);
			
			// Headers 9 and 11, which MyTableListener fills with location info and NDC, get no
			// header filter.
			if(i!=9 && i!=11){
				col.setToolTipText("click to set view filter");
				col.addListener(SWT.Selection, new HeaderColumnListener());
			}
			// Headers 2 and 3 (date and time) show the sort-direction arrow; clicking them flips
			// the order instead of filtering.
			if(i==2 || i==3){
				col.setImage(timeIcon);
				col.setToolTipText("click to change order");
			}
			if(Columns.isMdcColumn(i)){
				col.setText(Columns.column2mdc(i));
			}
			
			// colNumber counts only visible columns, so it gives the table index of each header.
			colMap.put(i, colNumber++);
		}
		
		// keep the message column last
		if(colMap.containsKey(12)){
			// Moves the message column (header 12) to the end of the display order without
			// changing its column index, so colMap stays valid; for example an order of
			// [0,1,2,3,4] with message at 2 becomes [0,1,3,4,2].
			int mc=colMap.get(12);
			List<Integer> order=Utils.toList(table.getColumnOrder());
			order.remove((Integer)mc);order.add((Integer)mc);
			table.setColumnOrder(Utils.toArray(order));
		}
		
		// The tag bar shows tags only when header 1 is visible.
		tagview.setShowTags(colMap.containsKey(1));
		tagview.modelUpdated(LogModelEvent.RETAG);
		
		table.setLayout(layout);
		table.setRedraw(true);
	}
	
	/**
	 * Returns null for a header with no visible column: colMap.get gives null, unboxing it throws,
	 * and the catch turns that into null.
	 */
	private TableColumn getColumn(int index){
		try{
			return table.getColumn(colMap.get(index));
		}catch(Exception e){
			return null;
		}	
	}
	
	/**
	 * The column's data holds its header index, set in layoutTable, which picks the dialog; each
	 * branch either returns on cancel or leaves a filter string, where null means no filter for
	 * that column.
	 */
	class HeaderColumnListener implements Listener{
		public void handleEvent(Event event) {
			TableColumn  column= (TableColumn) event.widget;
			final int index=(Integer)column.getData();
			String filter=null;
			switch(index){
				case Columns.COL_SEVERITY:
				case Columns.COL_MESSAGE:{
					ColumnFilterDlg dlg=new ColumnFilterDlg(
						getSite(), model.getOptions(index), index==Columns.COL_MESSAGE);
					if(dlg.open()==Dialog.CANCEL)return;
					filter=dlg.getOption();
				}
				break;
				case Columns.COL_DATE:
				case Columns.COL_TIME:{
					// Reverses the model's order and updates the arrow on both date and time
					// columns, whichever of them are visible.
					model.revert();
					Image image=images.getImage(model.isDescending()?
														"/icons/select_prev.gif":"/icons/select_next.gif");
					TableColumn tc=getColumn(Columns.COL_DATE);
					if(tc!=null)tc.setImage(image);
					tc=getColumn(Columns.COL_TIME);
					if(tc!=null)tc.setImage(image);
					return;
				}
				case Columns.COL_LOGGER:{
					WildCardExpressionDialog dlg=new WildCardExpressionDialog(
					            getSite().getShell(),
					            "Loggers expression", 
					            "", 
					            model.getOptions(index));
					if(dlg.open()==Dialog.CANCEL)return;
					filter=dlg.getExpression();
					// "*" matches every logger, so it is stored as no filter.
					if(filter.equals("*"))filter=null;
				}
				break;
				case Columns.COL_THROWN:{
					ColumnFilterDlg dlg=new ColumnFilterDlg(getSite(), Lists.newArrayList("only thrown"),false);
					if(dlg.open()==Dialog.CANCEL)return;
					filter=dlg.getOption();
				}
				break;
				default:{
					// Other columns offer the model's distinct values as a checklist, and the
					// checked ones become one regular expression.
					ChoiceModel choice=new ChoiceModel(model.getOptions(index));
					ListSelectionDialog dialog = new ListSelectionDialog(
							 						"Check items to display", 
							 						"icons/eclipse3_view.gif",
							 						choice);
					if(dialog.open()!=Dialog.OK)return;
					filter=choice.getSelectionAsRegex();
				}
			}
			
			
			// applyFilter always shows the reset button and puts the filter icon on the column.
			// The two steps below run after it: the button stays while any matcher remains, and a
			// cleared filter (null) takes the icon off.
			viewFilter.setFocus(index, filter);
			applyFilter(index);
			resetFilterButton.setVisible(!viewFilter.getMatchers().isEmpty());
			if(filter==null){
				column.setImage(null);
			}
		}
	}
	

	/**
	 * Each press records the first selected event and passes it to the model; clicks on an empty
	 * table or with nothing selected are ignored.
	 */
	class TableMouseAdapter extends MouseAdapter{

		@Override
		public void mouseDown(MouseEvent e) {
			if(table.getItemCount()==0)return;
			TableItem[] selected=table.getSelection();
			if(selected==null || selected.length==0)return;
			lastSelected=(LoggingEventVO) selected[0].getData();
			model.setSelectedEvent(lastSelected);
		}
		
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			if(table.getItemCount()==0)return;
			TableItem[] selected=table.getSelection();
			if(selected==null)return;
			if(selected.length!=1)return;
			lastSelected=(LoggingEventVO) selected[0].getData();
			if(lastSelected==null)return;
			model.setSelectedEvent(lastSelected);
			new BrowseDetailsAction(lastSelected).run();
			getSite().getWorkbenchWindow().getActivePage().activate(QueryResultsEditor.this);
		}	
	}


	/**
	 * The context menu is rebuilt on every show by ContextMenuBuilder, and the current headers are
	 * published as a context variable; registering it with the site lets other contributions add
	 * items.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("drillDownPopup");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				new ContextMenuBuilder(QueryResultsEditor.this).build(manager);
				Utils.setContextVariable("headers", query.getHeaders());
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}
	
	
	/**
	 * Reloads the query every given number of minutes until interrupted; an interrupt during sleep
	 * throws, and the catch ends the thread.
	 */
	class Reloader extends Thread{
		
		private long sleep;
		
		public Reloader(int minutes){
			// Minutes to milliseconds, for example 5 gives 300000.
			sleep=minutes*60*1000;
		}
		
		@Override
		public void run() {
			while(!isInterrupted()){
				try{
					Thread.sleep(sleep);
					reload(Direction.none);
				}catch(Exception e){
					return;
				}
			}
		}
	}	
	
	/**
	 * Runs on the display thread through syncExec because the Reloader calls it from its own
	 * thread; the input moves a page in the given direction, then the fetcher is disposed and
	 * handed to a new job scheduled at once as a user job.
	 */
	private void reload(final Direction direction) {
		Display.getDefault().syncExec(new Runnable(){
			public void run(){
            	input.page(direction);
    			Fetcher fetcher=input.getFetcher();
				fetcher.dispose();
				System.gc();
				FetchQueryRapidJob job = new FetchQueryRapidJob(fetcher);
				job.setUser(true);
				job.schedule(0);
    			table.setFocus();
			}
		});
	}
		

	/**
	 * Switches to a new input: takes its query and model, listens to the new model, points the
	 * overview bars at it, and clears view filters before filling the table.
	 */
	public void reload(QueryResultsInput newInput){
		this.input=newInput;
		this.query=input.getQuery();
		this.model=input.getFetcher().getResults();
		model.addListener(this);
		table.setData(model);
		overview.setView(this);		
		tagview.setView(this);
		resetFilter();
		populate();
	}
	

	/**
	 * Clears every matcher and hides the reset button; date and time columns keep their icon
	 * because it shows the sort direction.
	 */
	private void resetFilter(){
		viewFilter.reset();
		resetFilterButton.setVisible(false);
		for(TableColumn c:table.getColumns()){
			int index=(Integer)c.getData();
			if(index == 2 || index == 3)continue;
			c.setImage(null);
		}
	}
	

	/**
	 * Pushes the whole viewFilter into the model; the manage button appears only with more than
	 * one matcher, and -1 marks no column since getColumn then returns null.
	 */
	@Override
	public void applyFilter(int columnIndex) {	
		model.setViewFilter(viewFilter);
		resetFilterButton.setVisible(true);
		filtersButton.setVisible(viewFilter.getMatchers().size()>1);
		try{
			TableColumn column=getColumn(columnIndex);
			if(column!=null){
				column.setImage(images.getImage("icons/eclipse3_view.gif"));
			}
		}catch(RuntimeException e){
		}								
	}
	
	/**
	 * Lists every matcher as a checkbox showing its enabled state; on OK each matcher takes its
	 * checked state and the filter is applied again.
	 */
	private void adjustFilter(){
		ChoiceModel choice=new ChoiceModel();
		for(LogEventMatcher matcher:viewFilter.getMatchers()){
			choice.addItem(matcher,matcher.isEnabled());
		}
		ListSelectionDialog dialog = new ListSelectionDialog(
									"Check filters to enable", 
									"icons/eclipse3_view.gif",
									choice);
		// Turns off the dialog's filter option so all matchers stay listed.
		dialog.setFilter(false);
		if(dialog.open()!=Dialog.OK)return;
		for(ChoiceModelItem item:choice.getItems()){
			LogEventMatcher matcher=(LogEventMatcher) item.getItem();
			matcher.setEnabled(item.isSelected());
		}
		applyFilter(-1);
	}
	
	/**
	 * EraseItem handler: on Mac it delegates selection painting; elsewhere it fills the bounds of
	 * non-empty cells in the tags column (header 1) with the gc's current background.
	 */
	class TableDrawListener implements Listener{
		public void handleEvent(Event event){
			if (Util.isMac()){
				Utils.overrideTableSelectionPaint(event, table);
				return;
			}

			if(!colMap.containsKey(1))return;
			if(event.index!=colMap.get(1))return;
			
			TableColumn tc=getColumn(1);
			if(tc==null)return;	
			TableItem item = (TableItem) event.item;
			if(item==null || item.isDisposed())return;
			if(item.getText(event.index).isEmpty())return;
			Rectangle rect=item.getBounds(event.index);
			event.gc.fillRectangle(rect);
		}
	}
	
	/**
	 * One Date reused by the SetData listener to format each row's timestamp.
	 */
	Date tempDate=new Date();   
	
	/**
	 * Fills one virtual row: the item's position in the table is its index in the model's view,
	 * and each visible column is set only when colMap has its header.
	 */
	class MyTableListener implements Listener {

		public void handleEvent(Event e) {
			TableItem item = (TableItem) e.item;
			int index = table.indexOf(item);
			LoggingEventVO event= (LoggingEventVO) model.getViewItem(index);
			if(event==null)return;
				
			EventStyle style=model.getStyle(event);
			// Header 0 carries only the style's image.
			if(colMap.containsKey(0)){
				item.setImage(colMap.get(0), style.getImage());
			}
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
			if(style.isBold()){
				item.setFont(boldFont);
			}
			// The event is stored on the item so selection handlers, createPin and getFilterEvent
			// can read it.
			item.setData(event);
			tempDate.setTime(event.getLoggerTimeStamp());
			
			if(colMap.containsKey(3)){
				item.setText(colMap.get(3),query.getTimeFormat().format(tempDate));
			}
			if(colMap.containsKey(2)){
				item.setText(colMap.get(2),query.getDateFormat().format(tempDate));
			}
			if(colMap.containsKey(5)){
				item.setText(colMap.get(5),event.getDomainName());
			}
			if(colMap.containsKey(6)){
				item.setText(colMap.get(6),components.getComponent(event));
			}
			if(colMap.containsKey(4)){
				item.setText(colMap.get(4),event.getHostName());
			}
			if(colMap.containsKey(7)){
				item.setText(colMap.get(7),event.getLoggerNameShort());
			}
			if(colMap.containsKey(8)){
				item.setText(colMap.get(8),event.getThreadName());
			}
			if(colMap.containsKey(9)){
				item.setText(colMap.get(9),Utils.getLocationInfo(event));
			}
			// Only thrown events get the marker; other rows leave this cell empty.
			if(colMap.containsKey(10) && event.isThrown()){
				item.setText(colMap.get(10),"( ! )");
			}
			if(colMap.containsKey(11)){
				item.setText(colMap.get(11),event.getNdc());
			}	
			if(colMap.containsKey(12)){
				// Messages longer than 259 characters are cut with an ellipsis by abbreviate; when
				// trim is on, CR and LF characters are removed as well.
				String message=StringUtils.abbreviate(event.getMessage(),259);
				message=trim? StringUtils.replaceChars(message, "\r\n", ""):message;
				item.setText(colMap.get(12),message);
			}
			

			// Each non-null property is mapped to its column through Columns.mdc2column;
			// properties whose column is not visible are skipped.
			for(String property:event.getProperties().keySet()){
				String value=event.getProperty(property);
				if(value==null)continue;
				int col=Columns.mdc2column(property);
				if(colMap.containsKey(col)){
					item.setText(colMap.get(col),value);				
				}
			}
			
			// A matching tag overrides the tags cell with the "tags" property and paints it in the
			// tag color, with a foreground chosen to contrast with it.
			TagVO tag=tagsModel.findOne(event);
			if(colMap.containsKey(1) && tag!=null){
				item.setText(colMap.get(1),event.getProperties().get("tags"));
				item.setBackground(colMap.get(1),tag.getColor());
				item.setForeground(colMap.get(1),Utils.pickForeground(tag.getColor()));
			}
			
		}
	}

							
	/**
	 * Every model event resets the row count and refills rows; FINALIZED also re-enables paging,
	 * repacks and scrolls to the drill event, which becomes a bookmark, or else to the first
	 * bookmark.
	 */
	public void modelUpdated(LogModelEvent event) {
		if(table.isDisposed())return;
		viewer.setItemCount(model.getSize());
		table.clearAll();
		updateInfoLabel();
		
		if(LogModelEvent.FINALIZED.equals(event)){
			leftButton.setEnabled(true);
			rightButton.setEnabled(true);
			refreshButton.setEnabled(true);
			Utils.packColumns(this);
			int index=model.getDrillEventIndex();
			if(index>=0){
				model.addBookmark(index);
			}else{
				index=model.getIndexOfFirstBookmark();
			}
			if(index>=0){
				TableItem item=table.getItem(index);
				table.showItem(item);
				table.setFocus();
				// Leaves up to ten rows above the target: index 25 puts row 15 on top, index 4
				// puts row 0.
				table.setTopIndex(index>=10?index-10:0);
			}
		}
		
		if(LogModelEvent.FILTERED.equals(event)){
			Utils.packColumns(this);
		}
	}
	
	
	/**
	 * The bus may call from any thread, so the work is posted to the display thread; file inputs
	 * have no Reload button, so for them it returns at once.
	 */
	@Subscribe
	public void handleLfcEvent(final LfcEvent event){
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if(refreshButton==null || refreshButton.isDisposed())return;
				if(event.is(LfcEvent.TYPE.CONNECTED)){
					refreshButton.setEnabled(true);
					modifyButton.setEnabled(true);
					autoButton.setEnabled(true);
				}else
				if(event.is(LfcEvent.TYPE.DISCONNECTED)){
					refreshButton.setEnabled(false);
					modifyButton.setEnabled(false);
					autoButton.setEnabled(false);
				}else
				if(event.is(LfcEvent.TYPE.GIS_SELECT)){
					GisLocation location=(GisLocation) event.getContext();
					// Finds the first event from row 0 matching the selected location's IP and
					// scrolls to it; reveal ignores -1.
					int index=model.find(location.getIp(), 0, true);
					QueryResultsEditor.this.reveal(index);
				}
			}	
		});
	}
	

	/**
	 * Prints the query range in the input's time zone as "dd MMM HH:mm", plus the event count and
	 * the fetch duration; requestLayout lets the label resize to the new text.
	 */
	private void updateInfoLabel(){
		DateTimeZone dtz=DateTimeZone.forTimeZone(input.getTimeZone());
		DateTimeFormatter dtf = DateTimeFormat.forPattern("dd MMM HH:mm");
        this.infoLabel.setText(String.format(" %s - %s, fecthed %d events (%s) ",
        		dtf.withZone(dtz).print(input.getQuery().getFromTime()),
        		dtf.withZone(dtz).print(input.getQuery().getToTime()),
        		model.getSize(), 
        		HumanDuration.formatFull(input.getFetcher().getQueryTime())));
        infoLabel.requestLayout();
	}
	

	/**
	 * Finds lastSelected in the current view; -1 means it is absent, for example filtered out or
	 * never set, and nothing changes.
	 */
	public void retainSelection(){
		int index=model.getIndexOf(lastSelected);
		if(index==-1)return;
		TableItem item=table.getItem(index);
		table.setSelection(index);
		table.showItem(item);
		table.setFocus();
		table.setTopIndex(index-10);
		// Re-applies the viewer's own selection so selection listeners see the row chosen directly
		// on the table.
		viewer.setSelection(viewer.getSelection());
	}
	
	
	/**
	 * Selects the row and scrolls so it sits five rows below the top, clamped at 0: index 20 puts
	 * row 15 on top, index 3 puts row 0.
	 */
	public void reveal(int index) {
		if(index==-1)return;
		int topIndex=index-5;
		table.setTopIndex(topIndex>0?topIndex:0);
		table.setSelection(index);
		viewer.setSelection(viewer.getSelection());
	}
	
	
	/**
	 * y is the pixel offset of the click in the overview bar; the top index is chosen so the
	 * selected row appears near that height, for example y=100 with 20-pixel rows gives
	 * setTopIndex(index-4).
	 */
	public void handleOverviewSelection(int index,int y) {
		try{
			int itemHeight=table.getItemHeight();
			int topIndex=y/itemHeight;
			table.setTopIndex(index-topIndex+1);
			table.setSelection(index);
			table.setFocus();
			viewer.setSelection(viewer.getSelection());
		}catch(Exception e){
		}
	}
	
	/**
	 * Only the "lfs_levels" key triggers a deep refresh.
	 */
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		String key=event.getKey();
		if("lfs_levels".equals(key)){
			refresh(true);
		}
	}
	
	/**
	 * On a change to the table font, the table takes the new font, is fully refreshed, and its row
	 * height is recomputed.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if(FONTID.equals(event.getProperty())){
			table.setFont(Application.getFontRegistry().get(FONTID));
			refresh(true);
			Utils.optimizeRowHeight(table);
		}
	}
	
	public String getFontID() {
		return FONTID;
	}

}
