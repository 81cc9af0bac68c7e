/*
 * Static helpers tied to one activity. After init stores the glue object, they look up string
 * resources, build alert dialogs, show an error dialog whose OK button finishes the activity, and
 * show or hide the soft keyboard. showOnScreenKeyboard adds a single-line EditText to the
 * activity's content and forwards each text change to native code twice: once inline, and once
 * through the app view's event queue. hideOnScreenKeyboard removes that field and clears the
 * shared reference. init must run first, and keyboard calls are meant to alternate, show then
 * hide.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AppDialog 
{
	private static String TAG = "java.AppDialog"; 
	
	private static AppGlue			_appGlue;
	private static Activity			_activity; 
	private static Context			_context; 
	private static EditText			_textEdit; 
	
	/**
	 * Must be called before any other method, since they all dereference these static fields.
	 * AppGlue is stored as both Activity and Context, so it is an Activity subclass.
	 */
	public static void init(AppGlue appGlue)
	{
		_appGlue = appGlue;
		_activity = _appGlue;
		_context = _appGlue;
	}

	public static String getResourceString(int id) 
	{
		return _context.getString(id);
	}

	public static String getResourceString(String idName) 
	{
        // getIdentifier returns 0 when the activity's package has no string resource of that name,
        // and that case yields null instead of throwing.
        int id = _activity.getResources().getIdentifier(idName, "string", _activity.getPackageName());
        return (id != 0) ? getResourceString(id) : null; 
	}
	
	public static String getPrintableResourceString(String idName)
	{
		String result = getResourceString(idName);
		// Unknown names are prefixed with the platform's "untitled" string, so callers get a
		// printable, non-null value.
		if (null == result)
			result = getResourceString(android.R.string.untitled) + idName;
		return result;
	}
	
	static public AlertDialog.Builder createAlertDialogBuilder()
	{
		return new AlertDialog.Builder(_context)
			.setOnKeyListener(new DialogInterface.OnKeyListener() 
		    {			        
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            // Returning true consumes the event, so search key events with a repeat count
		            // of 0 are swallowed. All other keys, and repeats, go to default handling.
		            return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0; 
		        }
		    });
	}
	
	static public void showErrorDialog(String message)
	{
		Log.e(TAG, String.format("showErrorDialog: %s", message));
		
        AlertDialog.Builder builder = createAlertDialogBuilder()
    		.setTitle("Error")
    		.setMessage(message)
            .setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// Dismissing the error ends the activity, so the error is treated as fatal.
                	_activity.finish();
                }
            });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    static public native void onScreenKeyboardTextChanged0(String text);
    static public native void onScreenKeyboardTextChanged1(final String text);

    static public void showOnScreenKeyboard()
    {
        Log.i(TAG, "showOnScreenKeyboard() requested");
        
        // Views may only be touched on the UI thread, so all work is posted there and this method
        // can be called from any thread.
        _activity.runOnUiThread(new Runnable() { 
            public void run() {
                Log.d(TAG, "showOnScreenKeyboard() performing");
                
                _activity.getWindow().setSoftInputMode(
                		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                
                // Show and hide must alternate. A second show without a hide would add another
                // EditText and drop the reference to the first. The assert only checks this when
                // assertions are enabled.
                assert _textEdit == null;
                _textEdit = new EditText(_context);
                
                _activity.addContentView(_textEdit, 
                		new ViewGroup.LayoutParams(
                			ViewGroup.LayoutParams.WRAP_CONTENT,
                			ViewGroup.LayoutParams.WRAP_CONTENT));

                _textEdit.setCursorVisible(false);
                _textEdit.setSingleLine();
                _textEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if(_textEdit != null)
						{
						    // The whole field text is read rather than the changed range, so
						    // native code receives the full current string each time.
						    final String text = _textEdit.getText().toString();
						    Log.d(TAG, "onTextChanged(): " + text);
						    
						    onScreenKeyboardTextChanged0(text);
						    // The second notification is queued on the app view rather than run
						    // inline, so it runs later from that view's queue.
						    _appGlue.getAppView().queueEvent(new Runnable() {
								@Override
								public void run() {
									onScreenKeyboardTextChanged1(text);							
								}
						    });
						}
					}
                	
                });
                
                // The keyboard request is posted once focus arrives. Losing focus removes any
                // pending request so it cannot reopen the keyboard.
                final Runnable showImeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        boolean rc = imm.showSoftInput(_textEdit, 0);
                        Log.d(TAG, "\t InputMethodManager.showSoftInput: " + String.valueOf(rc));
                    }
                };

                _textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						Log.d(TAG, "onFocusChange(): " + String.valueOf(hasFocus));
						
						if (hasFocus)
						{
						    v.post(showImeRunnable);
						}
						else
						{
						    v.removeCallbacks(showImeRunnable);
						    
						    InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
						    boolean rc = imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						    Log.d(TAG, "\t InputMethodManager.hideSoftInputFromWindow(): " + String.valueOf(rc));
						}
					}
                });
                
                // Requesting focus fires the focus listener above, which posts showImeRunnable.
                // That is why the listener must be set before this call.
                boolean isFocused = _textEdit.requestFocus();
                assert isFocused;    
            }
        });
    }
    
    static public void hideOnScreenKeyboard()
    {
        Log.i(TAG, "hideOnScreenKeyboard() requested");
        
    	_activity.runOnUiThread(new Runnable() { 
            public void run() 
            {
                Log.d(TAG, "hideOnScreenKeyboard() performing");

                InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Requires a preceding showOnScreenKeyboard, since _textEdit is used here without
                // a null check.
                boolean rc = imm.hideSoftInputFromWindow(_textEdit.getWindowToken(), 0);
                
                Log.d(TAG, "\t InputMethodManager.hideSoftInputFromWindow(): " + String.valueOf(rc));
                
                _textEdit.clearFocus();
                
                ViewGroup parentView = (ViewGroup)_textEdit.getParent();
                if (parentView != null) 
                {
                    parentView.removeView(_textEdit);
                }
                
                // Clearing the reference lets the next show pass its assert. It also stops the
                // text watcher from forwarding changes, because the watcher checks _textEdit for
                // null.
                _textEdit = null;
                _activity.getWindow().setSoftInputMode(
                		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
    	});
    }
}
