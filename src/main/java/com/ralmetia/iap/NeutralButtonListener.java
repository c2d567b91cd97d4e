package com.ralmetia.iap;

import android.content.DialogInterface;
import android.view.View;

final class NeutralButtonListener implements View.OnClickListener
{

	private StyledDialog dialog;

	NeutralButtonListener(StyledDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		// The third button carries the third label and listener of addButtons.
		dialog.negativeListener.onClick((DialogInterface)dialog.dialogRef.get(), DialogInterface.BUTTON_NEUTRAL);
	}
}
