/*
 * Builds one selectable list row: a horizontal layout with a press-sensitive background around a
 * vertical layout that holds a single centered, light-colored label. ItemAdapter creates one of
 * these for each row and passes 0 or 12 as the size.
 */
package com.ralmetia.iap;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ItemView extends LinearLayout{
	
	public ItemView(Context context, String text, int size){
		super(context);
		
		setOrientation(HORIZONTAL);
		setPadding(0, 6, 0, 6);
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xff0099cc)); //blue
		// The empty state set matches every state, so it has to be added after the pressed entry
		// or the pressed color would never show.
		bg.addState(new int[] {}, new ColorDrawable(0xff282828)); //dark gray
		setBackgroundDrawable(bg);
		
		// Applied to the inner layout so that it spans the full width of the row.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout verticalLayout = new LinearLayout(context);
		verticalLayout.setOrientation(VERTICAL);
		verticalLayout.setGravity(Gravity.BOTTOM);

		TextView symbol = new TextView(context);
		symbol.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		// Zero keeps the size from the medium text appearance; any other value replaces it, for
		// example 12 from ItemAdapter.useSmallText.
		if(size != 0){
			symbol.setTextSize(size);
		}
		symbol.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		symbol.setText(text);
		symbol.setPadding(0, 10, 0, 10);
		symbol.setTextColor(0xfff5f5f5);
		verticalLayout.addView(symbol);
		
		addView(verticalLayout, lp);
	}

}
