/*
 * An EditText that reports each press of the Enter key to an optional listener. Every constructor
 * installs the same key listener, which reads enterListener at each event, so the listener can be
 * set or replaced at any time after construction.
 */
package quarirel.commons.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class CustomEditText extends EditText{
    private OnEnterListener enterListener;

    public CustomEditText(Context context) {
        super(context);
        setOnKeyListener(new EnterKeyListener());
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnKeyListener(new EnterKeyListener());
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnKeyListener(new EnterKeyListener());
    }

    public void setOnEnterListerner(OnEnterListener listener){
        enterListener = listener;
    }

    public interface OnEnterListener {
        public abstract void onEnter();
    }

    private class EnterKeyListener implements View.OnKeyListener{

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN counts, so one press calls onEnter once and not again on key up;
            // with no listener set, the key is ignored here.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (enterListener!=null){
                    enterListener.onEnter();
                }
            }
            // Returning false leaves the event unconsumed, so the view still applies its own Enter
            // handling after onEnter runs.
            return false;
        }
    }
}
