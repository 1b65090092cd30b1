/*
 * A package-private callback with one method, success, that takes no arguments.
 */
package com.dorrerel.activities;

interface LoadMessage {

	public void success();
	
}
