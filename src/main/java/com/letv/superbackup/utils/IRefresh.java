/*
 * Declares one no-argument callback, refreshNew, that implementers supply.
 */
package com.letv.superbackup.utils;

public interface IRefresh {
	public void refreshNew();
}
