/*
 * Lets the user try a regular expression against sample text in two ways. One lists the captured
 * groups of a match; the other runs the full log parser on the text and shows the resulting events
 * as JSON. The pattern comes from a ParserVO, a string passed to the constructor, or the last
 * saved value; a ParserVO also supplies the exception pattern and date format to the parser. Both
 * buttons first persist the pattern, the sample text and the window geometry to the shared dialog
 * settings, then write their result into the read-only output area. The shell style set here
 * leaves out the modal flag, and no OK or Cancel buttons are created.
 */
package com.braterio.logfaces.client.dialogs;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.ParserVO;
import com.braterio.logfaces.client.model.RegexVO;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.receivers.Parser;
import com.braterio.logfaces.server.ingest2.ParserListener;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PatternsTestDialog extends Dialog {
	
	private Text 			input;
	private Text 			pattern;
	private Text 			output;
	private String			expression;
	private IDialogSettings settings;
	/**
	 * Set only by the third constructor. When present, it overrides the pattern and supplies the
	 * exception pattern and date format to matchEvents.
	 */
	private ParserVO 		parserVO;

	public PatternsTestDialog(Shell parentShell) {
		// The cast selects the String constructor, since a bare null would be ambiguous with the
		// ParserVO one.
		this(parentShell, (String)null);
	}

	public PatternsTestDialog(Shell parentShell, String expression) {
		super(parentShell);
		this.settings = Application.getDialogSettings();
		this.expression = expression;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}
	
	public PatternsTestDialog(Shell parentShell, ParserVO parserVO) {
		super(parentShell);
		this.settings = Application.getDialogSettings();
		this.parserVO = parserVO;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		container.setLayout(gridLayout);
		
		// Priority order: ParserVO pattern, then the constructor expression, then the last saved
		// pattern. If all are null, the field is left blank.
		String temp = expression == null ? settings.get("PatternsTestDialog.pattern") : expression;
		if (parserVO != null) temp = parserVO.getPattern();
		
		GridData lgd = new GridData(SWT.FILL, GridData.BEGINNING, true, false, 1, 1);
		
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(lgd);				
		label.setText("Regular expression:");
		
		pattern = new Text(container, SWT.BORDER);
		pattern.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false, 1, 1));
		pattern.setText(temp != null ? temp : "");
		
		
		temp = settings.get("PatternsTestDialog.input");

		label = new Label(container, SWT.NONE);
		label.setLayoutData(lgd);				
		label.setText("Text to match:");

		GridData gd = new GridData(SWT.FILL, GridData.BEGINNING, true, false, 1, 1);
		gd.heightHint = 80;
		input = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		input.setLayoutData(gd);		
		input.setText(temp != null ? temp : "");
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
					if (e.keyCode == 97) {
						input.selectAll();
					}
				}
			}
		});
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(lgd);				
		label.setText("Results:");

		output = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		output.setEditable(false);
		output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(container, SWT.NONE); // just padder
		
		return container;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Patterns tester");
		
		try {
			newShell.setSize(settings.getInt("PatternsTestDialog.x"), settings.getInt("PatternsTestDialog.y"));
			newShell.setLocation(settings.getInt("PatternsTestDialog.lx"), settings.getInt("PatternsTestDialog.ly"));
		} catch (Exception e) {
			newShell.setSize(600, 600);
			newShell.setLocation(Display.getCurrent().getCursorLocation());
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		ImageHolder images = ImageHolder.getInstance();
		// Id 256 is neither OK nor Cancel, so these buttons never close the dialog; only the
		// window trim does.
		Button button = createButton(parent, 256, "Match and extract groups", false);
		button.setToolTipText("Will try to match input text against regular expression\nIf groups are present, the values will be extracted.");
		button.setImage(images.getButtonImage("icons/eclipse3_view.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				persist();
				matchExpression();
			}
		});
		
		button = createButton(parent, 256, "Parse as log events", false);
		button.setToolTipText("Parse input text using regular expression into log events\nResults will be displayed in JSON format per event parsed.");
		button.setImage(images.getButtonImage("icons/level_debug3.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				persist();
				matchEvents();
			}
		});
		// createButton already gave the button a GridData, so widening it here affects only the
		// second button.
		GridData gd = (GridData)button.getLayoutData();
		gd.widthHint = 200;
	}

	/**
	 * Called before each test so the last pattern and text reappear next time, even if the test
	 * itself throws.
	 */
	private void persist() {
		settings.put("PatternsTestDialog.pattern", pattern.getText());
		settings.put("PatternsTestDialog.input", input.getText());
		Point size = getShell().getSize();
		Point location = getShell().getLocation();

		settings.put("PatternsTestDialog.x", size.x);
		settings.put("PatternsTestDialog.y", size.y);
		settings.put("PatternsTestDialog.lx", location.x);
		settings.put("PatternsTestDialog.ly", location.y);
	}
	

	private void matchEvents() {
		// Parser reads from a file, so the sample text is written to a temporary file named after
		// the current millisecond in the platform configuration directory. The pattern library
		// patterns.properties must sit in that same directory.
		File tempFile = new File(String.format("%s%s%d", Platform.getConfigurationLocation().getURL().getPath(), File.separator, System.currentTimeMillis()));
		File libFile = new File(String.format("%s%spatterns.properties", Platform.getConfigurationLocation().getURL().getPath(), File.separator));
		
		if (!libFile.exists()) {
			output.setText("no pattern library file");
			return;
		}
		
		try {
			FileWriter writer = new FileWriter(tempFile);
			writer.write(input.getText());
			writer.flush();
			writer.close();
			
			
			
			// Events and error strings share one list, so the JSON shows parsed LogEvents and
			// failure messages in the order the listener received them.
			final List<Object> events = Lists.newArrayList();
			Parser parser = new Parser(
				new ParserListener() {
					
					@Override
					public void parsingStarted() {
						
					}
					
					@Override
					public void parsingFailed(Throwable error, long pointer) {
						events.add(error.getMessage());
					}
					
					@Override
					public void parsingEnded(long pointer) {

					}
					
					@Override
					public void lineParsed(LogEvent event) {
						events.add(event);
					}
					
					@Override
					public void lineFailed(String line) {
						events.add("FAILED PARSING LINE - " + line);
					}
				}, 
				libFile.getPath()
			);
			
			Options options = new Options();
			options.setProperty("pattern", pattern.getText());
			// Without a ParserVO, the x pattern defaults to %{JEX} and no date format is set.
			options.setProperty("xpattern", parserVO != null ? parserVO.getPatternEx() : "%{JEX}");
			if (parserVO != null) {
				options.setProperty("dtf", parserVO.getDtf());
			}
			
			parser.parse(tempFile, options, 0L);
			
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			output.setText(events.isEmpty() ? "this produced nothing.." : gson.toJson(events));
		} catch (Exception e) {
			 // Some exceptions carry no message; toString at least shows the exception class.
			 output.setText(e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			// Runs whether parsing succeeded or failed; deleteQuietly also tolerates a file that
			// was never created.
			FileUtils.deleteQuietly(tempFile);
		}
		
	}

	private void matchExpression() {
		RegexVO regex = new RegexVO(pattern.getText());
		StringBuffer result = new StringBuffer();
		// extractAll returns null when there is no match, and an empty map when it matches without
		// groups, which the empty-result check reports. Each group prints as "name : value" on its
		// own line, in the map's key order.
		Map<String, String> groups = regex.extractAll(input.getText());
		if (groups == null) {
			output.setText("no match");
		} else {
			for (String group : groups.keySet()) {
				result.append(String.format("%s : %s%n", group, groups.get(group)));
			}
			output.setText(result.toString().isEmpty() ? "match, but no groups captured" : result.toString());
		}
		
	}
	

}
