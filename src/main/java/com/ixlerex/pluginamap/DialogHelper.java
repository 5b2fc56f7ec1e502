/*
 * Wraps an AlertDialog.Builder behind chainable setters, each returning the same helper, and
 * show() builds and displays a dialog from whatever the builder holds at that moment. dismiss and
 * isShowing act only on the dialog that the last show() built.
 */
package com.ixlerex.pluginamap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

//弹窗帮助类，每次show都按当前设置新建一个AlertDialog
public class DialogHelper {

    private final AlertDialog.Builder builder;
    /**
     * Stays null until the first show(), which is why dismiss() and isShowing() check it before
     * use.
     */
    private AlertDialog dialog = null;

    public DialogHelper(Context context){
        builder = new AlertDialog.Builder(context);
    }

    public DialogHelper setTitle(String title){
        builder.setTitle(title);
        return this;
    }

    public DialogHelper setMsg(String msg){
        builder.setMessage(msg);
        return this;
    }

    public DialogHelper setLeftBtn(String text, DialogInterface.OnClickListener listener){
        builder.setNegativeButton(text, listener);
        return this;
    }

    public DialogHelper setRightBtn(String text, DialogInterface.OnClickListener listener){
        builder.setPositiveButton(text, listener);
        return this;
    }

    public DialogHelper setView(View view){
        builder.setView(view);
        return this;
    }

    public DialogHelper setCancelable(boolean cancelable){
        builder.setCancelable(cancelable);
        return this;
    }

    public void show(){
        // Every call builds a fresh dialog and replaces this reference, so an earlier dialog still
        // on screen is no longer reachable through the helper.
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    public boolean isShowing(){
        return dialog != null && dialog.isShowing();
    }
}
