/*
 * Submits the text of the edited field when the keyboard's Done action fires. It follows the same
 * steps as EnterKeyListener, but reads the text from the TextView that raised the event.
 */
package com.ralmetia.iap;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class InputSubmitListener implements TextView.OnEditorActionListener{
	
	private MCloudActivity activity;
	
	InputSubmitListener(MCloudActivity activity){
		this.activity = activity;
	}

	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		boolean handled = false;
		// Other editor actions return false, so the framework keeps its default handling for them.
		if(actionId == EditorInfo.IME_ACTION_DONE){
			String input = v.getText().toString();
			if(input != null && !input.equals("")){
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null){
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				activity.removeDialog(MCloudActivity.DIALOG_ACTIVATION_CODE);
				MCloudActivity.dispatchCode(activity, input);
			}
			// Done is consumed even when the text is empty; the dialog then stays open and nothing
			// is sent.
			handled = true;
		}
		return handled;
	}

}
