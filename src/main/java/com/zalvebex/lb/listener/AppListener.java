/*
 * Callback for receiving a list of changes after a server sync.
 */
package com.zalvebex.lb.listener;

import java.util.ArrayList;

public interface AppListener {

	public void onServerSync(ArrayList<String> changes);
	
}
