/*
 * Builds a dark, untitled dialog whose layout is made in code: the constructor creates a
 * transparent root, a near-black frame and a vertical content column, and each add or set method
 * appends views to that column in call order. show() sets the root as the content view just before
 * displaying it. Button methods store DialogInterface.OnClickListener callbacks in fields that the
 * click handler classes read back, passing dialogRef's dialog. The Context, progress bar and flags
 * are static, so every instance shares them and new views use the Context of the most recently
 * constructed dialog.
 */
package com.ralmetia.iap;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class StyledDialog extends Dialog {
	/**
	 * One stateless listener serves every dialog, so it is created once.
	 */
	private static final OnKeyListener keyListener = new BackKeyListener();
	/**
	 * Vertical column that every add and set method appends to; views stack in the order those
	 * methods are called.
	 */
	private LinearLayout contentLayout = null;
	/**
	 * Latest TextView made by addMessage, setMessage or addLoadingMessage; updateMessage writes to
	 * it and needs it non-null.
	 */
	private TextView messageView = null;
	/**
	 * Outermost view; show() installs it as the content view and highlightSecondButton invalidates
	 * it.
	 */
	private LinearLayout rootLayout = null;
	/**
	 * Set only when addButtons gets a non-empty neutralLabel, so highlightSecondButton does
	 * nothing otherwise.
	 */
	private Button secondButton;
	/**
	 * Static and overwritten by each constructor; the static helpers and all add methods create
	 * views with it.
	 */
	private static Context context;
	/**
	 * Read by the click handler classes; addButtons, addGradientButton and addSingleButton
	 * overwrite it even when no button is drawn.
	 */
	protected DialogInterface.OnClickListener positiveListener;
	protected DialogInterface.OnClickListener neutralListener;
	protected DialogInterface.OnClickListener negativeListener;
	/**
	 * Static, so it holds the bar from the latest addProgressBar call across all dialogs.
	 */
	protected static ProgressBar progressBar;
	/**
	 * Weak reference to this dialog, handed to the OnClickListener callbacks as their
	 * DialogInterface.
	 */
	final WeakReference dialogRef;
	/**
	 * Read by BackKeyListener; every constructor resets it to false.
	 */
	protected static boolean backEnabled = false;
	protected static boolean listMode = false;

	protected StyledDialog(Context context) {
		super(context);
		// Resetting here means a new dialog starts without Back highlighting even if an earlier
		// one enabled it.
		backEnabled = false;
		this.dialogRef = new WeakReference<Dialog>(this);
		this.setCancelable(true);
		this.setOnKeyListener(keyListener);
		// Set before any view is made, because the static helpers below build views from this
		// shared Context.
		StyledDialog.context = context;
		LinearLayout outerLayout = null;
		new StringResources(context);
		this.rootLayout = new LinearLayout(context);
		this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
		// The 20px side padding leaves a transparent strip each side, visible because the window
		// background is cleared below.
		this.rootLayout.setPadding(20, 0, 20, 0);
		outerLayout = new LinearLayout(context);
		// With the 2px margins on the content column, this 0xFF101010 frame shows as a 2px dark
		// border around the 0xFF282828 content.
		outerLayout.setBackgroundColor(0xFF101010);
		this.contentLayout = new LinearLayout(context);
		LayoutParams contentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(2, 2, 2, 2);
		this.contentLayout.setLayoutParams(contentParams);
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		this.contentLayout.setBackgroundColor(0xFF282828);
		// Window features must be requested before content is set; show() sets the content view
		// later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clears the default window background so only the layouts paint and the root's padding
		// stays transparent.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		outerLayout.addView(this.contentLayout);
		this.rootLayout.addView(outerLayout);
	}

	/**
	 * 1px full-width dark gray line inset 15px on each side, used between stacked sections.
	 */
	private static View horizontalDivider() {
		View dividerView = new View(context);
		LayoutParams dividerParams = new LayoutParams(LayoutParams.FILL_PARENT, 1);
		dividerParams.setMargins(15, 0, 15, 0);
		dividerView.setLayoutParams(dividerParams);
		dividerView.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		return dividerView;
	}

	/**
	 * Builds a list with 1px dark gray row dividers and no header or footer dividers; callers add
	 * it with addListView.
	 */
	protected static ListView createListView() {
		ListView listView = new ListView(context);
		listView.setDivider(new ColorDrawable(Color.DKGRAY));
		listView.setDividerHeight(1);
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
		listView.setPadding(15, 0, 15, 5);
		return listView;
	}

	/**
	 * 1px wide, full-height line inset 15px top and bottom, used between buttons in a horizontal
	 * row.
	 */
	private static View verticalDivider() {
		View dividerView = new View(context);
		LayoutParams dividerParams = new LayoutParams(1, LayoutParams.FILL_PARENT);
		dividerParams.setMargins(0, 15, 0, 15);
		dividerView.setLayoutParams(dividerParams);
		dividerView.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		return dividerView;
	}

	protected final ProgressBar addProgressBar() {
		// Weight 1 lets the bar take leftover width; the bar is followed by a horizontal divider.
		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
		param.setMargins(10, 10, 10, 10);
		// Stored in the static field, replacing any bar from an earlier call or dialog.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(param);
		this.contentLayout.addView(progressBar);
		this.contentLayout.addView(horizontalDivider());
		return progressBar;
	}

	protected final void addDivider() {
		this.contentLayout.addView(horizontalDivider());
	}

	/**
	 * The caller's EditText goes in as is, followed by a divider.
	 */
	protected final void addEditText(EditText editText) {
		this.contentLayout.addView(editText);
		this.contentLayout.addView(horizontalDivider());
	}

	/**
	 * Added without a divider, unlike the other add methods.
	 */
	protected final void addListView(ListView listView) {
		this.contentLayout.addView(listView);
	}

	protected final void addMessage(String message) {
		// Null or empty messages add nothing and leave messageView unchanged.
		if (message != null && !message.equals("")) {
			this.messageView = new TextView(context);
			this.messageView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			this.messageView.setGravity(Gravity.LEFT | Gravity.CENTER);
			this.messageView.setPadding(10, 5, 0, 5);
			this.messageView.setText(message);
			this.messageView.setTextColor(0xFFB8B8B8);
			this.contentLayout.addView(this.messageView);
			// A 3px full-width 0xFF227594 bar sets the header text apart from what follows.
			View dividerView = new View(context);
			LayoutParams dividerParams = new LayoutParams(LayoutParams.FILL_PARENT, 3);
			dividerParams.setMargins(0, 0, 0, 0);
			dividerView.setLayoutParams(dividerParams);
			dividerView.setBackgroundColor(0xFF227594);
			this.contentLayout.addView(dividerView);
		}
	}

	protected final void addGradientButton(String label, DialogInterface.OnClickListener positiveListener) {
		// Stored before the label check, so an empty label still replaces the callback without
		// adding a button.
		this.positiveListener = positiveListener;
		if (label != null && !label.equals("")) {
			if (label != null && !label.equals("")) {
				LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 10, 0, 10);
				Button positiveButton = new Button(context);
				positiveButton.setText(label);
				positiveButton.setTextSize(15);
				positiveButton.setLayoutParams(param);
				positiveButton.setSingleLine(true);
				PaintDrawable normal = new PaintDrawable();
				// Vertical 40px gradient from 0xFF00C3D5 to 0xFF0099CC; CLAMP keeps the end color
				// below 40px, and the pressed state uses the reverse.
				LinearGradient linearGradient = new LinearGradient(0.00F, 0.00F, 0.00F, 40.00F, 0xFF00C3D5, 0xFF0099CC, Shader.TileMode.CLAMP);
				normal.getPaint().setShader(linearGradient);
				normal.setCornerRadius(10F);
				PaintDrawable pressed = new PaintDrawable();
				LinearGradient linearGradient2 = new LinearGradient(0.00F, 0.00F, 0.00F, 40.00F, 0xFF0099CC, 0xFF00C3D5, Shader.TileMode.CLAMP);
				pressed.getPaint().setShader(linearGradient2);
				pressed.setCornerRadius(10F);
				StateListDrawable states = new StateListDrawable();
				// StateListDrawable picks the first matching state, so the empty state set, which
				// matches everything, must come after pressed.
				states.addState(new int[] { android.R.attr.state_pressed }, pressed);
				states.addState(new int[] {}, normal);
				positiveButton.setBackgroundDrawable(states);
				positiveButton.setTextColor(Color.WHITE);
				// Taps go through FirstButtonListener to positiveListener.
				positiveButton.setOnClickListener(new FirstButtonListener(this));
				LinearLayout buttonLayout = new LinearLayout(context);
				buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				buttonLayout.setGravity(Gravity.CENTER);
				buttonLayout.setBackgroundColor(0xFF282828);
				buttonLayout.addView(positiveButton);
				this.contentLayout.addView(buttonLayout);
				// 2px dark gray divider with 10px space above closes off the button area.
				View dividerView = new View(context);
				LayoutParams dividerParams = new LayoutParams(LayoutParams.FILL_PARENT, 2);
				dividerParams.setMargins(0, 10, 0, 0);
				dividerView.setLayoutParams(dividerParams);
				dividerView.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
				this.contentLayout.addView(dividerView);
			}
		}
	}

	protected final void addButtons(String positiveLabel, DialogInterface.OnClickListener positiveListener, String neutralLabel, DialogInterface.OnClickListener neutralListener, String negativeLabel, DialogInterface.OnClickListener negativeListener) {
		// All three callbacks are stored even when their labels are empty or the row is skipped.
		this.positiveListener = positiveListener;
		this.neutralListener = neutralListener;
		this.negativeListener = negativeListener;
		// Without a positive label no row is added at all, whatever the other labels are.
		if (positiveLabel != null && !positiveLabel.equals("")) {
			LayoutParams param;
			// With a negativeLabel the buttons wrap their text with 5px margins; otherwise they
			// fill with 15px margins. Each button takes weight 1 of the leftover width.
			if (negativeLabel != null && !negativeLabel.equals("")) {
				param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0F);
				param.setMargins(5, 10, 5, 10);
			} else {
				param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
				param.setMargins(15, 10, 15, 10);
			}

			Button positiveButton = new Button(context);
			positiveButton.setText(positiveLabel);
			positiveButton.setLayoutParams(param);
			positiveButton.setSingleLine(true);
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF0099CC));
			states.addState(new int[] {}, new ColorDrawable(0xFF282828));
			positiveButton.setBackgroundDrawable(states);
			positiveButton.setTextColor(Color.WHITE);
			// This first button's taps go through SecondButtonListener to positiveListener.
			positiveButton.setOnClickListener(new SecondButtonListener(this));
			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setBackgroundColor(0xFF282828);
			buttonLayout.addView(positiveButton);
			// The button for negativeLabel is only built inside this branch, so negativeLabel
			// shows only when neutralLabel is also non-empty.
			if (neutralLabel != null && !neutralLabel.equals("")) {
				// Kept in a field so highlightSecondButton can recolor it on Back.
				this.secondButton = new Button(context);
				this.secondButton.setText(neutralLabel);
				this.secondButton.setLayoutParams(param);
				StateListDrawable negativeStates = new StateListDrawable();
				negativeStates.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF0099CC));
				negativeStates.addState(new int[] {}, new ColorDrawable(0xFF282828));
				this.secondButton.setBackgroundDrawable(negativeStates);
				this.secondButton.setSingleLine(true);
				this.secondButton.setTextColor(Color.WHITE);
				this.secondButton.setOnClickListener(new NegativeButtonListener(this));
				buttonLayout.addView(verticalDivider());
				buttonLayout.addView(this.secondButton);
				// Example: ("OK", a, "Later", b, "No", c) gives OK | Later | No with wrap-width
				// params; ("OK", a, "Later", b, null, null) gives OK | Later with fill-width
				// params.
				if (negativeLabel != null && !negativeLabel.equals("")) {
					Button neutralButton = new Button(context);
					neutralButton.setText(negativeLabel);
					neutralButton.setLayoutParams(param);
					neutralButton.setSingleLine(true);
					StateListDrawable neutralStates = new StateListDrawable();
					neutralStates.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF0099CC));
					neutralStates.addState(new int[] {}, new ColorDrawable(0xFF282828));
					neutralButton.setBackgroundDrawable(neutralStates);
					neutralButton.setTextColor(Color.WHITE);
					neutralButton.setOnClickListener(new NeutralButtonListener(this));
					buttonLayout.addView(verticalDivider());
					buttonLayout.addView(neutralButton);
				}

				// Both branches append the row once, with or without the extra buttons.
				this.contentLayout.addView(buttonLayout);
			} else {
				this.contentLayout.addView(buttonLayout);
			}

		}
	}

	protected final void addLoadingMessage(String message, boolean wrapText) {
		LinearLayout layout = new LinearLayout(context);
		LayoutParams linearParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linearParams.setMargins(10, 10, 10, 10);
		layout.setLayoutParams(linearParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundColor(0xFF282828);
		// Turns off baseline alignment so the spinner's center-vertical gravity, not the text
		// baseline, positions it.
		layout.setBaselineAligned(false);
		LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageParams.setMargins(0, 0, 10, 0);
		ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyle);
		// Gravity.CENTER_VERTICAL centers the spinner against the text.
		imageParams.gravity = Gravity.CENTER_VERTICAL;
		spinner.setLayoutParams(imageParams);
		LayoutParams messageParams;
		// wrapText lets the text take its own height; otherwise it fills the row's height.
		if (wrapText) {
			messageParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		} else {
			messageParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}

		// Replaces any earlier messageView, so updateMessage updates this loading text.
		this.messageView = new TextView(context);
		this.messageView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		this.messageView.setGravity(Gravity.CENTER);
		this.messageView.setLayoutParams(messageParams);
		this.messageView.setText(message);
		layout.addView(spinner);
		layout.addView(this.messageView);
		this.contentLayout.addView(layout);
	}

	/**
	 * Swaps the state-list background for a flat 0xFF0099CC, the pressed color; nothing in this
	 * class restores it.
	 */
	protected final void highlightSecondButton() {
		if (this.secondButton != null) {
			this.secondButton.setBackgroundColor(0xFF0099CC);
			this.rootLayout.invalidate();
		}

	}

	protected final void setMessage(String message) {
		// Null or empty text adds nothing and keeps the earlier messageView.
		if (message != null && !message.equals("")) {
			LinearLayout layout = new LinearLayout(context);
			ScrollView scroll = new ScrollView(context);
			// Weight 1 lets the scroll area take leftover height so long text scrolls instead of
			// pushing buttons away; the same params object also sizes the TextView.
			LayoutParams scrollParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
			scrollParams.setMargins(10, 10, 10, 10);
			scroll.setLayoutParams(scrollParams);
			this.messageView = new TextView(context);
			this.messageView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			this.messageView.setGravity(Gravity.CENTER);
			this.messageView.setText(message);
			this.messageView.setTextColor(0xFFF5F5F5);
			this.messageView.setLayoutParams(scrollParams);
			scroll.addView(this.messageView);
			layout.addView(scroll);
			this.contentLayout.addView(layout);
		}
	}

	/**
	 * The label is not checked, so this row is always added; both other callbacks are cleared.
	 */
	protected final void addSingleButton(String label, DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
		this.neutralListener = null;
		this.negativeListener = null;
		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
		param.setMargins(15, 10, 15, 10);
		Button positiveButton = new Button(context);
		positiveButton.setText(label);
		positiveButton.setLayoutParams(param);
		positiveButton.setSingleLine(true);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF0099CC));
		states.addState(new int[] {}, new ColorDrawable(0xFF282828));
		positiveButton.setBackgroundDrawable(states);
		positiveButton.setTextColor(Color.WHITE);
		// Taps go through FirstButtonListener to positiveListener.
		positiveButton.setOnClickListener(new FirstButtonListener(this));
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setBackgroundColor(0xFF282828);
		buttonLayout.addView(positiveButton);
		this.contentLayout.addView(buttonLayout);
	}

	/**
	 * messageView is null until addMessage or setMessage gets non-empty text or addLoadingMessage
	 * runs.
	 */
	protected final void updateMessage(String message) {
		this.messageView.setText(message);
	}

	@Override
	public final void show() {
		// Setting the content here keeps it after the constructor's window feature request; views
		// added before this call show up in the dialog.
		this.setContentView(this.rootLayout);
		super.show();
	}
}
