/*
 * Orientation event listener tied to a publisher. It only logs each change and uses neither the
 * publisher nor the reported angle.
 */
package com.braravel.publish;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

class OrientationListener extends OrientationEventListener {
	final RTMPPublisher publisher;
	
	public OrientationListener(RTMPPublisher publisher, Context context) {
		super(context);
		
		this.publisher = publisher;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		Log.i("", "onOrientationChanged");
	}
	
}
