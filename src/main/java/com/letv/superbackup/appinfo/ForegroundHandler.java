/*
 * Plain Handler subclass that adds no behaviour of its own.
 */
package com.letv.superbackup.appinfo;

import android.os.Handler;

public class ForegroundHandler extends Handler {
}
