package com.ralmetia.iap;

import android.content.DialogInterface;
import android.view.View;

final class NegativeButtonListener implements View.OnClickListener
{

	private StyledDialog dialog;

	NegativeButtonListener(StyledDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		// The second button carries the second label and listener of addButtons.
		dialog.neutralListener.onClick((DialogInterface)dialog.dialogRef.get(), DialogInterface.BUTTON_NEGATIVE);
	}
}
