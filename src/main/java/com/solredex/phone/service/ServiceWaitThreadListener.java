/*
 * Callback interface with one method that signals a service is ready.
 */
package com.solredex.phone.service;

public interface ServiceWaitThreadListener {
	void onServiceReady();
}
