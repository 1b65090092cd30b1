/*
 * Shows a spinner-style ProgressDialog with an optional title and returns it, so the caller can
 * dismiss it later; the dialog is shown before it is returned.
 */
package com.dorrerel.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class MaskDialog {
	public static Dialog show(Context context, String title) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setIndeterminate(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setTitle(title);		
		pd.show();
		
		return pd;
	}
	
	public static Dialog show(Context context) {
		// A null title shows the dialog with no title text.
		return show(context, null);
	}
}
