/*
 * Runs submitted tasks one at a time, in arrival order, on a single dispatcher thread fed from a
 * bounded queue. start must run before tasks can be processed, and stop interrupts the thread and
 * drops anything still queued.
 */
package com.braterio.logfaces.api.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

class QueuedExecutor implements Executor {
   private BlockingQueue<Runnable> tasks;
   private Thread dispatcherThread;

   public QueuedExecutor(int size) {
      tasks = new ArrayBlockingQueue<Runnable>(size, true);
   }

   public void start() {
      tasks.clear();
      dispatcherThread = new Thread(new Dispatcher());
      dispatcherThread.start();
   }
   
   public void stop() {
      if (dispatcherThread != null)
         dispatcherThread.interrupt();
      tasks.clear();
   }

   @Override
   public synchronized void execute(Runnable r) {
      // offer does not block: when the queue already holds size tasks, the new task is dropped and
      // the false result is ignored.
      tasks.offer(r);
   }

   class Dispatcher implements Runnable {
      @Override
      public void run() {
         // runs queued tasks until interrupted
         while (true) {
            try {
               // A task that throws is printed and the loop goes on. An interrupt during a task
               // leaves the flag set, so the next take throws and the loop ends.
               Runnable task = tasks.take();               
               try {
                  task.run();
               }
               catch (Throwable t) {
                  t.printStackTrace();
               }               
            }
            catch (InterruptedException ie) {
               break;
            }
            catch (Throwable t) {
               t.printStackTrace();
            }
         }
      }
   }
}
