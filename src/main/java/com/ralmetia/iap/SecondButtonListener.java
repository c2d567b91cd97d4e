/*
 * Click handler attached by addButtons to its first button; it also reports the tap to
 * positiveListener as BUTTON1.
 */
package com.ralmetia.iap;

import android.content.DialogInterface;
import android.view.View;

final class SecondButtonListener implements View.OnClickListener
{

	private StyledDialog dialog;

	SecondButtonListener(StyledDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		dialog.positiveListener.onClick((DialogInterface)dialog.dialogRef.get(), StyledDialog.BUTTON1);
	}
}
