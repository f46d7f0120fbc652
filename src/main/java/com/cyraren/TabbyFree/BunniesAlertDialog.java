/*
 * Wraps an alert dialog that holds a single text field under a title. The dialog is only created
 * in setListeners, so that must run before either show method; show(String) fills the field first.
 */
package com.cyraren.TabbyFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

public class BunniesAlertDialog {

    AlertDialog dialog;
    AlertDialog.Builder builder;
    LinearLayout ll;
    EditText et;

    DialogInterface.OnClickListener docOK;
    DialogInterface.OnClickListener docNO;

    public BunniesAlertDialog(Activity act, String titleS) {
        builder = new AlertDialog.Builder(act);

        ll = new LinearLayout(act);
        et = new EditText(act);

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(et);

        builder.setView(ll);
        builder.setTitle(titleS);
    }

    public void setListeners(DialogInterface.OnClickListener docOK,
                                    DialogInterface.OnClickListener docNO) {
        this.docOK = docOK;
        this.docNO = docNO;

        builder.setPositiveButton("OK",docOK)
               .setNegativeButton("Cancel",docNO)
        ;

        // Each call to setListeners builds a new dialog from the same builder and view.
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Replaces the field's text with etText before showing, so earlier input is discarded.
     */
    public void show(String etText) {
        et.setText(etText);
        dialog.show();
    }

}
