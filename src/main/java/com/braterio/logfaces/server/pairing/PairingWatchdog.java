/*
 * Background loop for one PairingConnection: it connects if needed, pings the remote and sleeps
 * pollInterval; on failure it clears the remote and waits retryInterval. stop ends the loop by
 * flag and interrupt.
 */
package com.braterio.logfaces.server.pairing;

class PairingWatchdog implements Runnable {
  
  final PairingConnection owner;
  
  private boolean stopped;
  private Thread thread;
  
  PairingWatchdog(PairingConnection node) {
    owner = node;
  }
  
  void start() {
    stopped = false;
    thread = new Thread(this);
    thread.setName("lfs-node-watchdog-" + owner.node);
    thread.start();
  }
  
  void stop() {
    if(stopped) {
      return;
    }
    // The flag ends the loop at its next check; the interrupt wakes a sleeping thread, which then
    // returns.
    stopped = true;
    thread.interrupt();
    thread = null;
  }

  @Override
  public void run() {
    while(!stopped) {      
      try {
        owner.connect();
        owner.remote.isAlive(owner.pairId);
        Thread.sleep(owner.pollInterval);
      }
      catch (InterruptedException ie) {
        return;
      }
      catch (Exception e) {
        // Marks the link down; setRemote logs this once until it recovers.
        owner.setRemote(null);
        try {Thread.sleep(owner.retryInterval);} catch (InterruptedException ee) {return;}
      }
    }
  }
}
