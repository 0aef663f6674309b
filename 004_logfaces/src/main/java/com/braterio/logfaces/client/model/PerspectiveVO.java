package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.spi.LocationInfo;
import org.eclipse.ui.IMemento;

/**
 * Settings of a log perspective: display state, filters, ignore list, column
 * layout and timezone. Can be saved to and restored from a state memento.
 */
public class PerspectiveVO extends ContextElement {
    /** Active log levels mask */
    private int level;
    /** Indication of an activated perspective */
    private boolean activated;
    /** Indication of tree's opening state */
    private boolean opened;
    /** Indicates wether to scroll the tree content to the last item or not */
    private boolean scroll;
    /** The event scroll nudge on or off */
    private boolean nudge;

    /** List of screen column indexes visible */
    private BitSet columnMask;
    /** Per column displayed header information */
    private LogHeaderInfoVO[] headerInfo;

    /** The display name */
    private String name;
    /** The id of the view / editor to put the tree contents inside */
    private String stackID;
    /** The local file path, if any */
    private String fileName;

    private int size;

    /** Filter and ignore list settings */
    private PerspectiveSettingsVO settings;

    private TimeZone timeZone;
    /**
     * Field initializers run before either constructor body, so both formatters exist when the
     * memento constructor calls setTimeZone. The time pattern gives stamps such as "09:05:30.250".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Constructor
     */
    public PerspectiveVO() {
        // The default layout shows all 11 screen columns, indexes 0 to 10. set(0, 11) excludes
        // index 11.
        columnMask = new BitSet();
        columnMask.set(0, 11, true);
        settings = new PerspectiveSettingsVO();
        // Assigned directly because new SimpleDateFormat objects already use the JVM default zone,
        // so the formatters need no resync here.
        timeZone = TimeZone.getDefault();
    }

    /**
     * Construct from state memento
     * 
     * @param memento
     *            state memento
     */
    public PerspectiveVO(IMemento memento) {
        name = memento.getString("name");
        stackID = memento.getString("stackID");
        // Without a stored timezone the JVM default is used. An unrecognised ID makes
        // TimeZone.getTimeZone return GMT rather than fail.
        TimeZone ttimeZone = TimeZone.getDefault();
        String tz = memento.getString("timezone");
        if (tz != null) {
            ttimeZone = TimeZone.getTimeZone(tz);
        }
        // Goes through setTimeZone so the date and time formatters follow the restored zone.
        setTimeZone(ttimeZone);
        // These integer keys are required: getInteger returns null for a missing key and intValue
        // then throws NullPointerException. Flags are stored as 1 for true, and any other value
        // reads as false.
        level = memento.getInteger("level").intValue();
        size = memento.getInteger("size").intValue();
        activated = memento.getInteger("activated").intValue() == 1;
        opened = memento.getInteger("opened").intValue() == 1;
        nudge = memento.getInteger("nudge").intValue() == 1;
        // This key is absent when saveState had no file name, which leaves fileName null.
        fileName = memento.getString("fileName");

        // settings
        settings = new PerspectiveSettingsVO();
        IMemento[] children = memento.getChildren("filter");
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                FilterEntryVO filter = new FilterEntryVO();
                filter.setApplication(children[i].getString("application"));
                // Hosts come back as the single CSV string that saveState writes from getHostsCsv.
                filter.setHosts(children[i].getString("hosts"));
                filter.setLogger(children[i].getString("logger"));
                filter.setNdc(children[i].getInteger("ndc").intValue() == 1);
                filter.setThrown(children[i].getInteger("thrown").intValue() == 1);
                filter.setRegex(children[i].getString("regex"));
                filter.setSeverity(children[i].getInteger("level"));
                settings.setFilter(filter);
            }
        }

        children = memento.getChildren("ignorelocation");
        if (children != null) {
            for (IMemento child : children) {
                // Each ignored location is rebuilt from the four strings saveState writes, and the
                // line number stays a string.
                LocationInfo info = new LocationInfo(child.getString("file"), child.getString("class"), child.getString("method"), child.getString("line"));
                settings.setIgnoreItem(info);
            }
        }

        // header information
        children = memento.getChildren("header");
        // Header entries keep the order of the "header" children, which saveState writes in array
        // order.
        headerInfo = new LogHeaderInfoVO[children.length];
        for (int i = 0; i < headerInfo.length; i++) {
            headerInfo[i] = new LogHeaderInfoVO();
            headerInfo[i].name = children[i].getString("name");
            headerInfo[i].width = children[i].getInteger("width").intValue();
            headerInfo[i].visible = children[i].getInteger("visible").intValue() == 1;
        }

        // column mask
        Integer mask = memento.getInteger("mask");
        // Decodes the 11-bit mask written by saveState. The lowest bit is column 10 and bit 10
        // (value 1024) is column 0. Example: mask 1025 makes columns 0 and 10 visible.
        if (mask != null) {
            columnMask = new BitSet(11);
            int bp = 1;
            for (int j = 10; j >= 0; j--) {
                if ((mask.intValue() & bp) != 0) {
                    columnMask.set(j);
                }
                bp <<= 1;
            }
        } else {
            // With no stored mask, the default layout with all 11 columns visible is used.
            columnMask = new BitSet();
            columnMask.set(0, 11, true);
        }
    }

    /**
     * Save this perspective to a state memento
     * 
     * @param memento
     *            state memento
     */
    public void saveState(IMemento memento) {
        // main settings
        memento.putString("name", this.name);
        memento.putString("stackID", this.stackID);
        // Stored by ID so the memento constructor can look it up again with TimeZone.getTimeZone.
        memento.putString("timezone", timeZone.getID());
        memento.putInteger("level", this.level);
        memento.putInteger("size", this.size);
        memento.putInteger("activated", (this.activated ? 1 : 0));
        memento.putInteger("nudge", (this.nudge ? 1 : 0));
        memento.putInteger("opened", (this.opened ? 1 : 0));
        // Skipped when null, so restoring leaves fileName null.
        if (fileName != null) {
            memento.putString("fileName", this.fileName);
        }

        FilterEntryVO[] filters = settings.getFilters(true);
        for (int i = 0; i < filters.length; i++) {
            IMemento child = memento.createChild("filter");
            child.putString("application", filters[i].getApplication());
            // Hosts go out as one CSV string, and the memento constructor passes it back to
            // setHosts.
            child.putString("hosts", filters[i].getHostsCsv());
            child.putString("logger", filters[i].getLogger());
            child.putInteger("level", filters[i].getSeverity());
            child.putString("regex", filters[i].getRegex());
            child.putInteger("ndc", (filters[i].isNdc() ? 1 : 0));
            child.putInteger("thrown", (filters[i].isThrown() ? 1 : 0));
        }
        // ignore list
        Set<LocationInfo> il = settings.getIgnoreList();
        for (LocationInfo info : il) {
            IMemento child = memento.createChild("ignorelocation");
            child.putString("file", info.getFileName());
            child.putString("class", info.getClassName());
            child.putString("method", info.getMethodName());
            child.putString("line", info.getLineNumber());
        }

        // header column settings
        if (headerInfo != null) {
            for (int i = 0; i < headerInfo.length; i++) {
                IMemento child = memento.createChild("header");
                child.putString("name", headerInfo[i].getName());
                child.putInteger("width", headerInfo[i].getWidth());
                child.putInteger("visible", (headerInfo[i].getVisible() ? 1 : 0));
            }
        }

        // bitmask
        if (columnMask != null) {
            // Encodes columns 0 to 10 into an int, shifting before each bit so column 0 ends at
            // bit 10 and column 10 at bit 0. Example: only columns 0 and 10 visible gives 1024 + 1
            // = 1025. Indexes above 10 are not saved.
            int mask = 0;
            for (int i = 0; i < 11; i++) {
                mask <<= 1;
                if (columnMask.get(i)) {
                    mask = mask | 0x1;
                }
            }
            memento.putInteger("mask", mask);
        }
    }

    /** {@inheritDoc} */
    public ContextElement getParent() {
        // Every perspective has the LogPerspectivesModel singleton as its parent.
        return LogPerspectivesModel.getInstance();
    }

    /* (non-Javadoc)
     * @see com.braterio.logfaces.client.model.ContextElement#fireContextChanged()
     */
    protected void fireContextChanged() {
    // do nothing with it
    }

    /**
     * Wether this perspective is activated
     * 
     * @return Wether this perspective is activated
     */
    public boolean isActivated() {
        return activated;
    }

    /**
     * Wether this perspective is activated
     * 
     * @param activated
     *            Wether this perspective is activated
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * TObe displayed log level mask
     * 
     * @return mask
     */
    public int getLevel() {
        return level;
    }

    /**
     * TObe displayed log level mask
     * 
     * @param level
     *            mask
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Human readable name
     * 
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Human readable name
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * fileName, if any
     * 
     * @return fileName, if any
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * File name for persistent storage
     * 
     * @param fileName
     *            name
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Gets wether or not to scroll to the latest log4j message as they come in
     * 
     * @return boolean scroll
     */
    public boolean isScroll() {
        return scroll;
    }

    /**
     * Sets wether or not to scroll to the latest log4j message as they come in
     * 
     * @param b
     */
    public void setScroll(boolean b) {
        scroll = b;
    }

    /**
     * The ID of the stack to put the tree into
     * 
     * @return stackID
     */
    public String getStackID() {
        return stackID;
    }

    /**
     * 
     * The ID of the stack to put the tree into
     * 
     * @param string
     *            stackID
     */
    public void setStackID(String string) {
        stackID = string;
    }

    /**
     * @return the columnMask
     */
    public BitSet getColumnMask() {
        return columnMask;
    }

    /**
     * @param columnMask
     *            The columnMask to set.
     */
    public void setColumnMask(BitSet columnMask) {
        this.columnMask = columnMask;
    }

    /**
     * @return LogHeaderInfoVO array
     */
    public LogHeaderInfoVO[] getHeaderInfo() {
        return headerInfo;
    }

    /**
     * Set LogHeaderInfoVO array
     * 
     * @param headerInfo
     */
    public void setHeaderInfo(LogHeaderInfoVO[] headerInfo) {
        this.headerInfo = headerInfo;
    }

    /**
     * @return opened
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     * @param opened
     */
    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * Maintained loglines per term
     * 
     * @return size
     */
    public int getSize() {
        return size;
    }

    /**
     * Maintained loglines per term
     * 
     * @param i
     *            size
     */
    public void setSize(int i) {
        this.size = i;
    }

    /**
     * Filter settings
     * 
     * @return settings
     */
    public PerspectiveSettingsVO getSettings() {
        return settings;
    }

    /**
     * Filter settings
     * 
     * @param settings
     *            settings
     */
    public void setSettings(PerspectiveSettingsVO settings) {
        this.settings = settings;
    }

    /**
     * Use event nudge?
     * 
     * @return boolean
     */
    public boolean isNudge() {
        return nudge;
    }

    /**
     * Use event nudge?
     * 
     * @param b
     * @see #isNudge()
     */
    public void setNudge(boolean b) {
        this.nudge = b;
    }

    /**
     * Get the timezone assigned to this perspective
     * 
     * @return timezone
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Set the timezone assigned to this perspective
     * 
     * @param timeZone
     *            timezone
     */
    public void setTimeZone(TimeZone timeZone) {
        // Keeps both formatters in step with the field. Assigning timeZone alone would leave date
        // and time stamps in the previous zone.
        this.timeZone = timeZone;
        timeFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);
    }

    /**
     * The date stamp for the given timestamp
     * 
     * @param timeStamp
     *            stamp to base string on
     * @return date stamp
     */
    public String getDateStamp(long timeStamp) {
        // The formatters are per-instance SimpleDateFormat objects holding mutable state, so
        // stamps for one perspective should come from one thread at a time.
        return dateFormat.format(new Date(timeStamp));
    }

    /**
     * The time stamp for the given timestamp
     * 
     * @param timeStamp
     *            stamp to base string on
     * @return time stamp
     */
    public String getTimeStamp(long timeStamp) {
        return timeFormat.format(new Date(timeStamp));
    }
}
