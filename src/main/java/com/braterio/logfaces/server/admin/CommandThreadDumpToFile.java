/*
 * Writes a snapshot of every live thread's stack trace to a fixed file in the temp directory and
 * lets a caller stream it back once. process deletes any earlier dump and calls dump, which closes
 * its writer. getFileSize reports the file's length, and getDumpContent copies the file to the
 * given writer and then deletes it, so the size must be read before the content.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.config.LfsEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Dump stack traces of all running threads to a temp file.
 */
public class CommandThreadDumpToFile extends Command {
    private static Logger log = Logger.getLogger(CommandThreadDumpToFile.class.getName());
    String tempFile;

    public CommandThreadDumpToFile(String returnView, String link) {
        this.returnView = returnView;
        this.downloadLink = link;
        setStatus(STATUS.BUSY);
        setProgressInfo("Collecting internal stack traces, please stand by...");
    }
    @Override
    protected void process() {
        try {
            // The file name is fixed, so each run replaces the previous dump. A failed forced
            // delete throws, and the command ends as FAILED.
            tempFile = LfsEnvironment.getTempDir() + File.separator + "lfs-threads.txt";
            File f = new File(tempFile);
            if (f.exists())
                FileUtils.forceDelete(f);
            // dump owns this writer and closes it in its finally block, also when writing fails.
            dump(new FileWriter(f));
            setStatus(STATUS.OK);
            setProgressInfo("Stack traces are collected");
        }
        catch(Throwable t) {
            setStatus(STATUS.FAILED);
            setProgressInfo("Failed: " + t.getMessage() + ", " + "see internal log for more details.");
        }
    }
    public int getFileSize() {
        File f = new File(tempFile);
        return !f.exists() ? 0 : (int)f.length();
    }
    /**
     * Copies the dump line by line with the platform line separator and deletes the file even if
     * copying failed, so a second call writes nothing.
     */
    public void getDumpContent(Writer w) {
        File f = new File(tempFile);
        if (!f.exists())
            return;
        BufferedReader r = null;
        try {
            String nl = System.getProperty("line.separator");
            r = new BufferedReader(new FileReader(f));
            while (true) {
                String line = r.readLine();
                if (line == null)
                    break;
                w.write(line);
                w.write(nl);
            }
        }
        catch (Exception e) {
            log.error("getDumpContent failed: " + e.getMessage(), e); 
        }
        finally {
            if (r != null)
                try {
                    r.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
        }
        // delete
        try {
            // FileUtils.forceDelete throws IOException when the file cannot be removed. That is
            // logged here and not passed on.
            FileUtils.forceDelete(f);
        }
        catch(IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Dump all active threads to controlled file.
     * @param w writer receiving the dump, closed afterwards
     */
    private void dump(Writer w) throws IOException {
        String nl = System.getProperty("line.separator");
        // Errors are logged and rethrown so process marks the command FAILED. The rethrow fits the
        // IOException clause because IOException is the only checked exception the block can
        // throw.
        try {
            // The set of threads is taken once here, but each stack is read later in the loop, so
            // frames reflect the moment each thread is visited rather than one instant.
            Set threads = Thread.getAllStackTraces().keySet();
            w.write("*** Number of running threads is [" + threads.size() + "] ***" + nl);
            // The header lists each thread's toString form, one per line, before the per-thread
            // sections.
            w.write(StringUtils.collectionToDelimitedString(threads, nl));
            w.write(nl);
            w.write(nl);
            w.write("*** Thread dumps ***");
            w.write(nl);
            Iterator i = threads.iterator();
            while (i.hasNext()) {
                Thread th = (Thread)i.next();
                // Each section starts with the thread name and lists its frames, one tab-indented
                // line per StackTraceElement.
                w.write(nl + th.getName() + nl);
                StackTraceElement e[] = th.getStackTrace();
                for(int q=0; q<e.length; q++)
                    w.write("\t" + e[q].toString() + nl);
            }
        }
        catch (Exception e) { log.error(e.getMessage(), e); throw e; }
        finally {
            if (w != null) {
                w.flush();
                w.close();
            }
        }
    }
}
