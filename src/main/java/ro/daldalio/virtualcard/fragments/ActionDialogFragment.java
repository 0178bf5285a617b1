package ro.daldalio.virtualcard.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.Constants;

/**
 * Alert dialog built from the arguments bundle. Only buttons whose text was supplied are shown,
 * and each click is forwarded to the listener.
 */
public class ActionDialogFragment extends DialogFragment
{

	/* The host (target fragment or activity) of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
	public interface ActionDialogListner
	{
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
		public void onDialogNeutralClick(DialogFragment dialog);
	}
	
	// Use this instance of the interface to deliver action events
	ActionDialogListner listner;

	@Override
	public void onAttach(Context ctx)
	{
		if (Constants.debug && Constants.debug_level >= 100) 
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " onAttach");

		super.onAttach(ctx);
		// Verify that the host implements the callback interface
		Fragment targetFragment = getTargetFragment();
		try
		{
			// Instantiate the listener so we can send events to the host
			if (targetFragment != null)
				listner = (ActionDialogListner) targetFragment;
			else
				listner = (ActionDialogListner) ctx;
		}
		catch (ClassCastException e)
		{
			// The host doesn't implement the interface, throw exception
			throw new ClassCastException(ctx.toString() + " must implement ActionDialogListner");
		}
	}

	String title;
	String message;
	String buttonPositiveText;
	String buttonNegativeText;
	String buttonNeutralText;
	boolean cancelable;
	boolean buttonWithBorder;

	@Override
	public void setArguments(Bundle bundle)
	{
		if (Constants.debug && Constants.debug_level >= 100) 
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " setArguments");

		// The fields are filled here, as soon as arguments are assigned. "cancelable" defaults to
		// false and "buttonWithBorder" to true. A null bundle leaves both booleans false.
		if (bundle != null)
		{
			title = bundle.getString("title");
			message = bundle.getString("message");
			
			buttonPositiveText = bundle.getString("buttonPositiveText");
			buttonNegativeText = bundle.getString("buttonNegativeText");
			buttonNeutralText = bundle.getString("buttonNeutralText");
			
			cancelable = bundle.getBoolean("cancelable");
			buttonWithBorder = bundle.getBoolean("buttonWithBorder", true);
		}
		super.setArguments(bundle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (Constants.debug && Constants.debug_level >= 100) 
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " onCreateDialog");

		// Use the Builder class for convenient dialog construction
		Context ctx = getActivity();
		if (ctx == null)
			throw new RuntimeException("No context found");

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(cancelable);
		if (title != null)
			builder.setTitle(title);
		// The message is set even when null, unlike the title.
		builder.setMessage(message);
		if (buttonPositiveText != null)
		{
			builder.setPositiveButton(buttonPositiveText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Send the positive button event back to the host
					listner.onDialogPositiveClick(ActionDialogFragment.this);
				}
			});
		}
		if (buttonNegativeText != null)
		{
			builder.setNegativeButton(buttonNegativeText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Send the negative button event back to the host
					listner.onDialogNegativeClick(ActionDialogFragment.this);
				}
			});
		}
		if (buttonNeutralText != null)
		{
			builder.setNeutralButton(buttonNeutralText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Send the neutral button event back to the host
					listner.onDialogNeutralClick(ActionDialogFragment.this);
				}
			});
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	@Override
	public void onStart()
	{
		if (Constants.debug && Constants.debug_level >= 100) 
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " onStart");

		super.onStart();

		// This runs after super.onStart, which shows the dialog. The buttons only exist from then
		// on, and getButton returns null for any button that was never set.
		Button btn = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		if (btn != null)
		{
			btn.setTextColor(getResources().getColor(R.color.orange_text_color));
			if (buttonWithBorder)
				btn.setBackgroundResource(R.drawable.orange_corners);
			btn.setAllCaps(false);
		}

		btn = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
		if (btn != null)
		{
			btn.setTextColor(getResources().getColor(R.color.orange_text_color));
			if (buttonWithBorder)
				btn.setBackgroundResource(R.drawable.orange_corners);
			btn.setAllCaps(false);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins of 20 pixels, not dp, are added only around the negative button, so it
			// stands apart from the other buttons. These params replace the button's existing
			// ones.
			params.setMargins(20, 0, 20, 0);
			btn.setLayoutParams(params);
			btn.requestLayout();
		}
			
		btn = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
		if (btn != null)
		{
			btn.setTextColor(getResources().getColor(R.color.orange_text_color));
			if (buttonWithBorder)
				btn.setBackgroundResource(R.drawable.orange_corners);
			btn.setAllCaps(false);
		}

		// Touching outside the dialog follows the same cancelable flag as the back button.
		getDialog().setCanceledOnTouchOutside(cancelable);
		getDialog().setCancelable(cancelable);
	}	
}
