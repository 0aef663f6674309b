package com.braterio.logfaces.server.util;

import java.util.ArrayList;
import java.util.List;

/**
 *  Holds a list of last error occurred in system
 */
public class ErrorReporter {
    
    /**
     * Created lazily under the class lock by getInstance, so only one instance exists.
     */
    private static ErrorReporter instance = null;
    
    private List errors;
    /**
     * Cap on kept entries; adding the 21st drops the oldest.
     */
    private int  maxSize = 20;
    
    private ErrorReporter() {
        errors = new ArrayList();
    }
    
    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        
        return instance;
    }
    
    public synchronized List getErrors() {
        // Returns a copy, so callers can iterate without holding the lock and do not see later
        // changes.
        return new ArrayList(errors);
    }
    
    public synchronized List getLastErrors() {
        return getErrors();
    }

    public synchronized void clear() {
        errors.clear();
    }

    public synchronized void reset() {
        clear();
    }
    
    public synchronized void report(ErrorCode errType) {
        LastError error = new LastError(errType);
        errors.add(error);
        
        if (errors.size() > maxSize) errors.remove(0);
    }
    
    /**
     * Skips the add only while an entry of that type is still kept. After eviction or clear, the
     * type is recorded again.
     */
    public synchronized void reportOnce(ErrorCode errType) {
        for (LastError err : (List<LastError>) errors) {
            if (err.getErrorType() == errType) {
                return;
            }
        }
        
        report(errType);
    }

    public synchronized void reportWarning(ErrorCode errType) {
        reportOnce(errType);
    }

    public synchronized void record(ErrorCode errType) {
        report(errType);
    }
    
    public synchronized void report(Throwable ex) {
        LastError error = new LastError(ex);
        errors.add(error);
        
        if (errors.size() > maxSize) errors.remove(0);
    }

    public synchronized void record(Throwable ex) {
        report(ex);
    }
    
    public synchronized boolean hasErrors() {
        return ! errors.isEmpty();
    }
}
