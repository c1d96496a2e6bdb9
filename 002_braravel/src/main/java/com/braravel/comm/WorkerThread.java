/*
 * Runs doWork on a new thread from start; stop only clears the flag, so doWork must poll isRunning
 * to end. Exceptions go to onError, and running is cleared when doWork returns.
 */
package com.braravel.comm;

public class WorkerThread implements Runnable {
	Thread thread;
	volatile boolean running = false;
	public void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		running = false;
	}

	protected void doWork() {
		
	}
	@Override
	public void run() {
		try {
			doWork();
		} catch (Exception ex) {
			onError(ex);
		} finally {
			running = false;
		}
	}

	protected void onError(Exception e) {
		e.printStackTrace();
	}
	
	public boolean isRunning() {
		return running;
	}
	
}
