// Stands in for RxTool's RxDialogEditSureCancel (RxTool is not served): a real Dialog built in code with a title,
// one edit field and sure / cancel views.
package com.vondear.rxui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RxDialogEditSureCancel extends Dialog {
    private final TextView title;
    private final EditText editText;
    private final TextView sure;
    private final TextView cancel;

    public RxDialogEditSureCancel(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        title = new TextView(context);
        editText = new EditText(context);
        cancel = new TextView(context);
        sure = new TextView(context);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(sure, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 40, 40, 40);
        root.addView(title);
        root.addView(editText);
        root.addView(buttons);
        setContentView(root);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSure(String text) {
        sure.setText(text);
    }

    public void setCancel(String text) {
        cancel.setText(text);
    }

    public View getSureView() {
        return sure;
    }

    public View getCancelView() {
        return cancel;
    }
}
