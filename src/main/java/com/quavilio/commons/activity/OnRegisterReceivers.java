/*
 * Lets an activity register and unregister its broadcast receivers as a matching pair of calls.
 */
package com.quavilio.commons.activity;

public interface OnRegisterReceivers {
	
	void registerReceivers();
	
	void unregisterReceivers();

}
