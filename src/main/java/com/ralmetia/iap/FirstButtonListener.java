/*
 * Click handler that reports a tap to the dialog's positiveListener as DialogInterface.BUTTON1,
 * passing the dialog held in its dialogRef.
 */
package com.ralmetia.iap;

import android.content.DialogInterface;
import android.view.View;

final class FirstButtonListener implements View.OnClickListener
{

	private StyledDialog dialog;

	FirstButtonListener(StyledDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		dialog.positiveListener.onClick((DialogInterface)dialog.dialogRef.get(), StyledDialog.BUTTON1);
	}
}
