/*
 * An AppCompat edit text that sees the Back key before the input method does: on key release it
 * tells the attached chatView, if one is set, to leave compose mode.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ACEditText extends androidx.appcompat.widget.AppCompatEditText {
    public ACChatView chatView;
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (chatView != null) {
                chatView.exitComposeMode();
            }
            // Returning false lets the Back event go on to its normal handling.
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
    
    
    public ACEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
