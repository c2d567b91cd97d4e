package com.ralmetia.iap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

/**
 * Adapter over two parallel vectors: labels set the row count and row text, while getItem returns
 * the detail at the same position.
 */
public final class ItemAdapter extends BaseAdapter{
	private final Activity activity; //activity extends Context
	private final Vector labels; //options to display
	private final Vector items;
	private int textSize = 0; //size of text
	
	public ItemAdapter(Activity activity, Vector labels, Vector details){
		this.labels = labels;
		items = details;
		this.activity = activity;
	}
	
	public final void useSmallText(){
		textSize = 12;
	}

	public final int getCount(){
		return labels.size();
	}

	public final Object getItem(int pos){
		return items.elementAt(pos);
	}

	public final long getItemId(int pos){
		return pos;
	}

	/**
	 * A new row view is built on every call, and convertView is never reused.
	 */
	public final View getView(int pos, View convertView, ViewGroup parent){
		return new ItemView(activity, (String)labels.elementAt(pos), textSize);
	}

}
