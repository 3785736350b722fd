/*
 * Contract for a restore job that reports success and its user id.
 */
package com.letv.superbackup.interfaces;

public interface IRestore {

	public abstract boolean doRestore();
	
	public abstract String getUid();

}
