/*
 * Handler task that passes the video parameters given at construction to the listener's
 * onVideoStart, and does nothing when no listener is set.
 */
package com.braravel.play;

import com.braravel.comm.VideoParam;

class VideoStartNotifier extends NotifyTask{

	final VideoParam param;
	
	VideoStartNotifier(RTMPPlayer player,VideoParam param){
		super(player);
		this.param = param;
	}

	@Override
	public void dispatch() {
			if(player.listener != null){
				player.listener.onVideoStart(param);
			}
	}
	
}
