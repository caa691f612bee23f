/*
 * Copies a string to the system clipboard and shows a long toast, from the long_press_to_paste
 * string, telling the user to paste it. Devices below Honeycomb use the older text-only clipboard
 * service. Newer ones get a plain-text ClipData labelled "Clip".
 */
package caldanor.storysaver.apputils;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.instastor.R;

public class ClipboardHelper {
	/**
	 * Context used for the clipboard service and the resource string, and through its application
	 * context for the toast.
	 */
	Context context;
	
	public ClipboardHelper(Context context) {
		this.context = context;
	}
	
	public void copyText(String text) {
		
		int sdk = Build.VERSION.SDK_INT;
		
		// An empty string copies nothing and shows no toast. The text must not be null, since its
		// length is read first.
		if(text.length() != 0 ) {
			
			if(sdk < Build.VERSION_CODES.HONEYCOMB) {
				
				ClipboardManager clipboard = (ClipboardManager)
						context.getSystemService(Context.CLIPBOARD_SERVICE);
				
				clipboard.setText(text);
				
				CharSequence message = context.getResources().getString(R.string.long_press_to_paste);
				
				Toast toast = Toast.makeText( context.getApplicationContext(), message, Toast.LENGTH_LONG);
	        	toast.show();
			}
			else {
				
				android.content.ClipboardManager clipMan = (android.content.ClipboardManager)
			    context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("Clip", text);
				
				CharSequence message = context.getResources().getString(R.string.long_press_to_paste);
	        	Toast toast = Toast.makeText( context.getApplicationContext(), message, Toast.LENGTH_LONG);
	        	toast.show();
			    
	        	clipMan.setPrimaryClip(clipData);
			}
		}
	}
}
