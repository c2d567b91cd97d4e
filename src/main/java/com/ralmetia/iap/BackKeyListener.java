/*
 * Handles keys for StyledDialog windows, highlighting the second button on Back when
 * StyledDialog.backEnabled is set.
 */
package com.ralmetia.iap;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
	@Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is never consumed here, so after any highlight the dialog still runs its default
        // Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (StyledDialog.backEnabled) {
				((StyledDialog) dialog).highlightSecondButton();
            }
        }
        // Consume the menu and search keys
        return (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH);
    }
}
