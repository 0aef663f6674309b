/*
 * Background task started by LogDatabase.init that counts the stored event rows, adds the count to
 * the running database size and logs it with the retention converted to days; a failure is printed
 * and leaves the size unchanged.
 */
package com.braterio.logfaces.server.cursor;

/**
 * Reports current database size in background
 */
class SizeReporter implements Runnable {
    final LogDatabase owner;
    SizeReporter(LogDatabase owner){
        this.owner = owner;
    }
    public void run() {
    	try {
		int capacity = owner.countRows();
		owner.addSize(capacity);
		owner.logger.info("database size is: "+capacity+", capacity is: "+owner.settings.getDayCapacity()/ (86400*1000)+" days");
	} catch (Exception e) {
		e.printStackTrace();
	}
    }
  }
