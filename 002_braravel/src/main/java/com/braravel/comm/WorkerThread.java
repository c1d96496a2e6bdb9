package com.braravel.comm;

public class WorkerThread implements Runnable {
	Thread thread;
	boolean running = false;
	public void start() {
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Only clears the flag. doWork must check running itself to end early.
	 */
	public void stop() {
		running = false;
	}

	protected void doWork() {
		
	}
	@Override
	public void run() {
		// running becomes true only once the thread runs, so isRunning may be false right after
		// start.
		running = true;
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
