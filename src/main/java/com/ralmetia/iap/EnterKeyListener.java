/*
 * Submits the activation code typed in MCloudActivity.inputField when Enter is pressed: it hides
 * the soft keyboard, closes the activation-code dialog and passes the text to dispatchCode.
 */
package com.ralmetia.iap;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class EnterKeyListener implements View.OnKeyListener{

	private MCloudActivity activity;
	
	EnterKeyListener(MCloudActivity activity){
		this.activity = activity;
	}

	public final boolean onKey(View v, int keyCode, KeyEvent event){
		boolean handled = false;
		// Only key-down is acted on, so one Enter press, which also delivers a key-up, submits
		// once. Key-up and other keys return false.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			String input;
			InputMethodManager imm;
			switch(keyCode){
			case KeyEvent.KEYCODE_ENTER:
				input = MCloudActivity.inputField.getText().toString();
				if(input != null && !input.equals("")){
					imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null){
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					activity.removeDialog(MCloudActivity.DIALOG_ACTIVATION_CODE);
					MCloudActivity.dispatchCode(activity, input);
				}
				// Enter is reported as handled even when the field is empty, so an empty Enter is
				// swallowed without submitting anything.
				handled = true;
				//no break
			default:
				break;
			}
		}
		return handled;
	}

}
