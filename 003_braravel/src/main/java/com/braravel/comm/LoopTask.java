/*
 * Runs execute once on a new thread made by start; a subclass loops inside execute while isRunning
 * is true, and stop clears it. Exceptions go to Tracert and onException, and running is cleared
 * however execute ends.
 */
package com.braravel.comm;

public class LoopTask implements Runnable {

	
	volatile boolean running = false;
	
	Thread thread;
	
	public void start(){
		running = true;
		thread = new Thread(this);
		thread.start();
		
	}
	
	public void stop(){
		running = false;
	}
	
	protected void execute() throws Exception{
		
	}
	
	@Override
	public void run() {
		try{
			execute();
		}catch(Exception ex){
			Tracert.handleException(getClass().getSimpleName(), ex);
			onException(ex);
		}finally{
			running = false;
		}
		
	}
	
	protected void onException(Exception ex){
		ex.printStackTrace();
	}
	
	public boolean isRunning(){
		return running;
	}

}
