/*
 * Shows a themed, indeterminate spinner dialog whose text comes from a "message" argument or a
 * default loading string. onCreateDialog builds the inner ProgressDialog, an AlertDialog with a
 * custom layout. Its setters can run before onCreate, while progressBar is still null, so they
 * store values in fields, and onCreate inflates the layout and replays those values into the
 * views. onStart and onStop track whether the dialog is on screen, which only setProgress
 * consults.
 */
package tv.iptv.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import ott.iptv_ca2.stb.R;

public class ProgressDialogFragment extends DialogFragment {
	
	/**
	 * Carries no arguments, so the dialog shows the default loading text.
	 */
	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}
	
	public static ProgressDialogFragment newInstanceWithMessage(String message) {
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		Bundle args = new Bundle();
		// Kept in the fragment arguments, which the framework retains when it recreates the
		// fragment.
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
		
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.ProgressTheme);
    	Bundle bundle = getArguments();
    	// A missing bundle and a missing key both fall back to strLoading.
    	if (bundle!=null && bundle.containsKey("message"))
    		dialog.setMessage(bundle.getString("message"));
    	else
    		dialog.setMessage(getString(R.string.strLoading));
        // The dialog is not yet created here, so this call and setMessage only store their values
        // for onCreate.
        dialog.setIndeterminate(true);
        return dialog;
    }
	
	public class ProgressDialog extends AlertDialog {
		private static final int STYLE_SPINNER = 0;
		private int mode = STYLE_SPINNER;
		private Context context;
		private ProgressBar progressBar;
		private TextView messageView;
		
		private Handler updateHandler;
		
		private int max;
		private int progress;
		private int secondaryProgress;
		/**
		 * Increments made before onCreate add up here, e.g. +3 then +4 leaves 7, replayed as one
		 * increment.
		 */
		private int pendingProgress;
		private int pendingSecondaryProgress;
		
		private Drawable progressDrawable;
		private Drawable indeterminateDrawable;
		
		
		private CharSequence message;
		private boolean indeterminate;
		
		/**
		 * True between onStart and onStop.
		 */
		private boolean showing;
		
		public ProgressDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
			initFormat();
		}

		/**
		 * Sets the default format string metrics
		 */
		private String progressFormat;
		private NumberFormat percentFormat;
		private void initFormat() {
			progressFormat = "%1d/%2d";
			percentFormat = NumberFormat.getPercentInstance();
			percentFormat.setMaximumFractionDigits(0);
		}
		
		private void sendUpdate() {
			if (mode == 1) {
				// The hasMessages check keeps at most one update queued, however many setters
				// fire.
				if (updateHandler != null && !updateHandler.hasMessages(0)) {
					updateHandler.sendEmptyMessage(0);
				}
			}
		}
		
		public void setProgress(int value) {
			// Keyed on showing rather than progressBar: before onStart the value goes to the
			// field, which onCreate applies.
			if (showing) {
				progressBar.setProgress(value);
				sendUpdate();
			} else {
				progress = value;
			}
		}
		public void setProgressDrawable(Drawable d) {
			if (progressBar != null) {
				progressBar.setProgressDrawable(d);
			} else
				progressDrawable = d;
		}
		public void setIndeterminate(boolean value) {
			if (progressBar != null) {
				progressBar.setIndeterminate(value);
			} else
				indeterminate = value;
		}
		public void setSecondaryProgress(int value) {
			if (progressBar != null) {
				progressBar.setSecondaryProgress(value);
				sendUpdate();
			} else
				secondaryProgress = value;
		}
		public void setIndeterminateDrawable(Drawable indeterminateDrawable) {
			if (progressBar != null) {
				progressBar.setIndeterminateDrawable(indeterminateDrawable);
			} else
				this.indeterminateDrawable = indeterminateDrawable;
		}
		
		public void setMax(int max) {
			if (progressBar != null) {
				progressBar.setMax(max);
				sendUpdate();
			} else
				this.max = max;
		}
		public void incrementProgressBy(int diff) {
			if (progressBar != null) {
				progressBar.incrementProgressBy(diff);
				sendUpdate();
			} else {
				pendingProgress += diff;
			}
		}
		public void incrementSecondaryProgressBy(int diff) {
			if (progressBar != null) {
				progressBar.incrementSecondaryProgressBy(diff);
				sendUpdate();
			} else {
				pendingSecondaryProgress += diff;
			}
		}		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			LayoutInflater inflater=LayoutInflater.from(context);
			View view=inflater.inflate(R.layout.iptv_progress_dialog, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			messageView = (TextView) view.findViewById(R.id.message);
			// The view is set before super.onCreate, which builds the dialog content from it.
			setView(view);		
			
			// Apply the values that were set before the views existed
			if (max > 0) {
				// Only positive stored values are replayed; progressBar now exists, so each setter
				// applies directly.
				setMax(max);
			}
			if (progress > 0) {
				// Set on the bar directly, since setProgress would only store it again while
				// showing is still false.
				progressBar.setProgress(progress);
			}
			if (secondaryProgress > 0) {
				setSecondaryProgress(secondaryProgress);
			}
			if (pendingProgress > 0) {
				incrementProgressBy(pendingProgress);
			}
			if (pendingSecondaryProgress > 0) {
				incrementSecondaryProgressBy(pendingSecondaryProgress);
			}
			if (progressDrawable != null) {
				setProgressDrawable(progressDrawable);
			}
			if (indeterminateDrawable != null) {
				setIndeterminateDrawable(indeterminateDrawable);
			}
			if (message != null) {
				setMessage(message);
			}
			// Replayed unconditionally, so a stored false also reaches the bar.
			setIndeterminate(indeterminate);
			sendUpdate();			
			
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onStart() {
			super.onStart();
			showing = true;
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			showing = false;
		}
		
		@Override
		public void setMessage(CharSequence message) {
			// Before onCreate the text is stored; afterwards, in spinner mode, it goes to the
			// custom messageView instead of the AlertDialog's own message.
			if (progressBar != null) {
				if (mode == 1) {
					super.setMessage(message);
				} else {
					messageView.setText(message);
				}
			} else {
				this.message = message;
			}
		}
			
	}
}
