/*
 * Gathers the server's internal log into a temporary file for download. process writes the file
 * with suffix .1 and then the base log file into a new temp file named by the current time.
 * getFileSize and getLog then read that file, and getLog deletes it afterwards. getFileSize must
 * therefore be called first, and the content can be fetched only once.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.config.LfsEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Download internal server log.
 */
public class CommandLogDownload extends Command {
    private static Logger log = Logger.getLogger(CommandLogDownload.class.getName());

    String layoutFormat, tempFile;

    public CommandLogDownload(String returnView, String link, String layoutFormat) {
        this.returnView = returnView;
        this.downloadLink = link;
        this.layoutFormat = layoutFormat;
        setStatus(STATUS.BUSY);
        setProgressInfo("Collecting internal log data, please stand by...");
    }
    @Override
    protected void process() {
        try {
            // Naming by millisecond time keeps consecutive downloads in separate files unless two
            // start in the same millisecond.
            tempFile = LfsEnvironment.getTempDir() + File.separator + System.currentTimeMillis() + ".log";
            fetchInternalLog(tempFile);
            setStatus(STATUS.OK);
            setProgressInfo("Internal log is collected");
        }
        catch(Throwable t) {
            setStatus(STATUS.FAILED);
            setProgressInfo("Failed: " + t.getMessage() + ", " + "see internal log for more details.");
        }
    }
    public void getLog(Writer w) {
        File f = new File(tempFile);
        if (!f.exists())
            return;
        writeFile(tempFile, w);
        f.delete();
    }
    public int getFileSize() {
        File f = new File(tempFile);
        if (!f.exists())
            return 0;
        return (int)f.length();
    }

    /**
     * A failure to create the output file propagates and turns the command into FAILED. Read
     * problems in either source file are only logged by writeFile.
     */
    private int fetchInternalLog(String fileName) throws IOException {
        Writer fw = new FileWriter(new File(fileName));
        String logBasePath = LfsEnvironment.getServerLogFilePath();

        int count = 0;
        // The .1 file is copied before the base file, and a missing file adds nothing. The
        // returned count is the total number of lines copied.
        count += writeFile(logBasePath + ".1", fw);
        count += writeFile(logBasePath, fw);

        fw.flush();
        fw.close();

        log.info("downloaded internal log from files, lines=" + count);
        return count;
    }
    /**
     * Copies a text file line by line with platform line separators and returns how many lines
     * were written. On a read or write error it returns the count reached so far, and the writer
     * stays open for the caller.
     */
    private int writeFile(String name, Writer w) {
        int count = 0;
        BufferedReader r = null;
        String newLine = System.getProperty("line.separator");
        try {
            File f = new File(name); 
            if (!f.exists())
                return 0;
            r = new BufferedReader(new FileReader(f));
            while (true) {
                String line = r.readLine();
                if (line == null)
                    break;
                w.write(line);
                w.write(newLine);
                count++;
            }
        }
        catch (Exception e) {
            log.warn("unable to read local log file: " + e.getMessage());
        }
        finally {
            if (r != null)
                try {
                    r.close();
                } 
            	catch (IOException e) {
                    log.error("writeFile failed: " + e.getMessage(), e); 
            	}
        }
        return count;
    }
}
