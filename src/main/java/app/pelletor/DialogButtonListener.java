/*
 * Forwards a click, together with the two buttons, the activity and the dialog captured at
 * construction, to MainActivity.onPaywallConfirmClick.
 */
package app.pelletor;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.prinemex.floatingclock.MainActivity;

public final class DialogButtonListener implements View.OnClickListener {
    public final Button button1;
    public final Button button2;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogButtonListener(AlertDialog dialog, Button button1, Button button2, MainActivity activity) {
        this.button1 = button1;
        this.button2 = button2;
        this.activity = activity;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        // The dialog comes first in the constructor but last among the captured values in this
        // call.
        MainActivity.onPaywallConfirmClick(button1, button2, activity, dialog, v);
    }

}
