/*
 * Reads, fills in and edits the MongoDB settings kept in a properties file. The constructor loads
 * the file and builds the server address list from the connection key, or from host and port when
 * that key is missing. It then merges the file with the classpath template so every template key
 * has a value, saves the result and reloads it. Setters change the properties only in memory until
 * save() writes the file. The address list lives beside the properties and is refilled only by
 * setConnectionString, which also updates the matching property.
 */
package com.braterio.logfaces.server.conf;

import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.Password;
import com.braterio.logfaces.server.util.Utils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.StringUtils;

public class MongoSettings {

    /**
     * Parsed ServerAddress entries of the connection string; getAddresses returns this same list,
     * so callers see it refilled by each setConnectionString.
     */
    private List addresses = new ArrayList();

    /**
     * Backing configuration; replaced at the end of initialize by a fresh load of the merged file.
     */
    private PropertiesConfiguration props;

    public MongoSettings(String path) throws Exception {
        initialize(path);
    }

    public String toString() {
        // Gives a line such as "<addresses>, non-secured, regular collection, indexes not managed,
        // no repair", with each flag read from the current properties.
        return String.format("%s, %s, %s, %s, %s", getConnectionString(), isSecured() ? "secured" : "non-secured",
                isCapped() ? "capped collection" : "regular collection", isManageIndexes() ? "indexes managed"
                        : "indexes not managed", isMaintRepair() ? "repair" : "no repair");
    }

    private void initialize(String path) throws Exception {
        props = new PropertiesConfiguration(path);

        // The connection key may hold several comma-separated host:port entries. When it is
        // missing, one entry is built from host and port, so a file with neither gives
        // "localhost:27017".
        String[] arr = props.getStringArray("com.braterio.logfaces.config.mongodb.connection");
        if (arr == null || arr.length == 0) {
            arr = new String[] { String.format("%s:%d",
                    props.getString("com.braterio.logfaces.config.mongodb.host", "localhost"),
                    props.getInt("com.braterio.logfaces.config.mongodb.port", 27017)) };
        }
        // Fills addresses and also writes the joined string into props, which lets the merge below
        // carry it into the saved file.
        setConnectionString(StringUtils.arrayToCommaDelimitedString(arr));

        // update file with maybe some missing props by config template from classpath resource
        Utils.extractFromZip(new DefaultResourceLoader().getResource("classpath:com/braterio/logfaces/server/conf/conf.template").getInputStream(), "mongodb.properties", props.getFile());
        // The file is read again after the template extraction, and its keys decide what the
        // merged file holds. Each key takes the value loaded earlier into props, or
        // getDefaultValueOf when props lacks it; for example, a missing writeConcern key becomes
        // "NORMAL". Keys that exist only in props are not copied by this loop.
        PropertiesConfiguration pc = new PropertiesConfiguration(props.getFile());
        for (Iterator it = pc.getKeys(); it.hasNext();) {
            String key = it.next().toString();
            Object val = props.getProperty(key);
            if (val == null) {
                val = getDefaultValueOf(key);
            }
            pc.setProperty(key, val);
        }
        // Saving and then reloading makes props match the merged file, so the getters below see
        // the filled-in defaults.
        pc.save();
        props = new PropertiesConfiguration(props.getFile());
    }

    public void save() throws Exception {
        props.save();
    }

    public String getDatabaseName() {
        return props.getString("com.braterio.logfaces.config.mongodb.dbname", "logfaces");
    }

    public void setDatabaseName(String dbName) {
        // A null or blank name stores the default "logfaces".
        props.setProperty("com.braterio.logfaces.config.mongodb.dbname", StringUtils.hasText(dbName) ? dbName : "logfaces");
    }

    public String getConnectionString() {
        // Built from the parsed addresses, so it shows what setConnectionString accepted.
        return StringUtils.collectionToCommaDelimitedString(addresses);
    }

    public void setConnectionString(String connectionStr) {
        // Entries go into a separate list first, so a bad entry throws before addresses or the
        // property change. For example, "db1:27017,db2:27018" gives two addresses. "db1" alone has
        // no port, so ipPort[1] fails, and so does a non-numeric port; both end in an
        // IllegalArgumentException.
        List parsed = new ArrayList();
        String[] arr = StringUtils.tokenizeToStringArray(connectionStr, ",");
        for (String c : arr) {
            try {
                String[] ipPort = StringUtils.tokenizeToStringArray(c, ":");
                parsed.add(new ServerAddress(ipPort[0], Integer.parseInt(ipPort[1])));
            }
            catch (UnknownHostException e) {
                // The message carries the whole connection string, not the single entry that
                // failed.
                throw new IllegalArgumentException("unknown host " + connectionStr);
            }
            catch (Exception e) {
                throw new IllegalArgumentException("mulformed connection string - " + connectionStr);
            }
        }
        addresses.clear();
        addresses.addAll(parsed);
        props.setProperty("com.braterio.logfaces.config.mongodb.connection", connectionStr);
    }

    public String getUserName() {
        return props.getString("com.braterio.logfaces.config.mongodb.user", "");
    }

    public String getPassword() {
        String pw = props.getString("com.braterio.logfaces.config.mongodb.password", "");
        try {
            return StringUtils.hasText(pw) ? Password.deobfuscate(pw) : "";
        }
        catch (Exception e) {
        }
        return "";
    }

    public String getIndexes() {
        // PropertiesConfiguration splits the stored list on commas, so the parts are joined back
        // into one comma-separated string.
        return StringUtils.arrayToDelimitedString(props.getStringArray("com.braterio.logfaces.config.mongodb.indexes"), ",");
    }

    public void setIndexes(String indexes) {
        props.setProperty("com.braterio.logfaces.config.mongodb.indexes", indexes != null ? indexes : "");
    }

    public List getIndexedColumns() {
        // Maps each stored name to its short document column through EventAttribute. Blank names
        // and names that fromString does not resolve are skipped. For example, "loggerTimeStamp,
        // loggerLevel" gives ["t", "p"].
        List cols = new ArrayList();
        String[] arr = props.getStringArray("com.braterio.logfaces.config.mongodb.indexes");
        if (arr != null) {
            for (String s : arr) {
                if (!s.trim().isEmpty()) {
                    EventAttribute c = EventAttribute.fromString(s.trim());
                    if (c != null) {
                        cols.add(c.toMongoColumn());
                    }
                }
            }
        }
        return cols;
    }

    public WriteConcern getWriteConcern() {
        try {
            // Whether valueOf returns null or throws for an unknown name, the result falls back to
            // NORMAL.
            WriteConcern wc = WriteConcern.valueOf(props.getString("com.braterio.logfaces.config.mongodb.writeConcern", "NORMAL"));
            return wc != null ? wc : WriteConcern.NORMAL;
        }
        catch (Exception e) {
        }
        return WriteConcern.NORMAL;
    }

    public void setWriteConcern(String s) {
        try {
            // The given name is stored only when WriteConcern recognises it; otherwise "NORMAL" is
            // stored.
            WriteConcern wc = WriteConcern.valueOf(s);
            props.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", wc != null ? s : "NORMAL");
        }
        catch (Exception e) {
            props.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", "NORMAL");
        }
    }

    public boolean isSecured() {
        // Reads the raw stored values, so both user and password must be non-blank; the password
        // is not decoded here.
        String user = props.getString("com.braterio.logfaces.config.mongodb.user");
        String pass = props.getString("com.braterio.logfaces.config.mongodb.password");
        return StringUtils.hasText(user) && StringUtils.hasText(pass);
    }

    public void setSecured(String username, String password) {
        props.setProperty("com.braterio.logfaces.config.mongodb.user", username != null ? username : "");
        props.setProperty("com.braterio.logfaces.config.mongodb.password", password != null ? Password.obfuscate(password) : "");
    }

    public boolean isSlaveOK() {
        try {
            // A value that cannot be read as a boolean yields false instead of an exception; the
            // other boolean getters follow the same pattern.
            return props.getBoolean("com.braterio.logfaces.config.mongodb.slaveOK", false);
        }
        catch (Exception e) {
        }
        return false;
    }

    public void setSlaveOK(boolean slaveOK) {
        props.setProperty("com.braterio.logfaces.config.mongodb.slaveOK", slaveOK);
    }

    public boolean isCapped() {
        try {
            return props.getBoolean("com.braterio.logfaces.config.mongodb.capped", false);
        }
        catch (Exception e) {
        }
        return false;
    }

    public void setCapped(boolean capped, long size) {
        props.setProperty("com.braterio.logfaces.config.mongodb.capped", capped);
        props.setProperty("com.braterio.logfaces.config.mongodb.cappedSize", size > 0 ? size : 0);
        // Capping also turns off index and repair maintenance and empties the index list. For
        // example, setCapped(true, -5) stores capped true, size 0 and indexes "".
        if (capped) {
            props.setProperty("com.braterio.logfaces.config.mongodb.maint.indexes", false);
            props.setProperty("com.braterio.logfaces.config.mongodb.maint.repair", false);
            props.setProperty("com.braterio.logfaces.config.mongodb.indexes", "");
        }
    }

    public long getCappedSize() {
        try {
            // Read as an int, so a value that is missing or cannot be read as an int gives 0.
            return props.getInt("com.braterio.logfaces.config.mongodb.cappedSize", 0);
        }
        catch (Exception e) {
        }
        return 0;
    }

    public int getLastErrorRate() {
        try {
            return props.getInt("com.braterio.logfaces.config.mongodb.getLastErrorRate", 20);
        }
        catch (Exception e) {
        }
        return 20;
    }

    public void setLastErrorRate(int error) {
        // A negative rate such as -3 is stored as 0.
        props.setProperty("com.braterio.logfaces.config.mongodb.getLastErrorRate", error > 0 ? error : 0);
    }

    public boolean isManageIndexes() {
        try {
            return props.getBoolean("com.braterio.logfaces.config.mongodb.manageIndexes", false);
        }
        catch (Exception e) {
        }
        return false;
    }

    public void setManageIndexes(boolean manageIndexes) {
        props.setProperty("com.braterio.logfaces.config.mongodb.manageIndexes", manageIndexes);
    }

    public boolean isMaintIndexes() {
        try {
            return props.getBoolean("com.braterio.logfaces.config.mongodb.maint.indexes", false);
        }
        catch (Exception e) {
        }
        return false;
    }

    public void setMaintIndexes(boolean maintIndexes) {
        props.setProperty("com.braterio.logfaces.config.mongodb.maint.indexes", maintIndexes);
    }

    public boolean isMaintRepair() {
        try {
            return props.getBoolean("com.braterio.logfaces.config.mongodb.maint.repair", false);
        }
        catch (Exception e) {
        }
        return false;
    }

    public void setMaintRepair(boolean maintRepair) {
        props.setProperty("com.braterio.logfaces.config.mongodb.maint.repair", maintRepair);
    }

    public List getAddresses() {
        return addresses;
    }

    /**
     * Fallbacks that initialize uses for template keys the loaded file lacks; any key not listed
     * here gets an empty string.
     */
    public Object getDefaultValueOf(String key) {
        if ("com.braterio.logfaces.config.mongodb.capped".equals(key))
            return false;
        if ("com.braterio.logfaces.config.mongodb.cappedSize".equals(key))
            return 500;
        if ("com.braterio.logfaces.config.mongodb.connection".equals(key))
            return "localhost:27017";
        if ("com.braterio.logfaces.config.mongodb.host".equals(key))
            return "localhost";
        if ("com.braterio.logfaces.config.mongodb.port".equals(key))
            return 27017;
        if ("com.braterio.logfaces.config.mongodb.indexes".equals(key))
            return "loggerTimeStamp,loggerLevel,thrown,domainName,loggerName,hostName";
        if ("com.braterio.logfaces.config.mongodb.maint.indexes".equals(key))
            return true;
        if ("com.braterio.logfaces.config.mongodb.maint.repair".equals(key))
            return true;
        if ("com.braterio.logfaces.config.mongodb.manageIndexes".equals(key))
            return false;
        if ("com.braterio.logfaces.config.mongodb.dbname".equals(key))
            return "logfaces";
        if ("com.braterio.logfaces.config.mongodb.user".equals(key))
            return "";
        if ("com.braterio.logfaces.config.mongodb.password".equals(key))
            return "";
        if ("com.braterio.logfaces.config.mongodb.slaveOK".equals(key))
            return false;
        if ("com.braterio.logfaces.config.mongodb.writeConcern".equals(key))
            return "NORMAL";
        if ("com.braterio.logfaces.config.mongodb.getLastErrorRate".equals(key))
            return 20;
        return "";
    }
}
