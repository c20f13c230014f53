/*
 * Shows a message box with buttons straight from an Activity through AlertDialog.Builder, without
 * going through a fragment manager. Each show overload picks button labels, falling back to the
 * app's confirm and cancel strings, and may set the cancelable flag before handing off to one of
 * two builders. Taps are routed to the ConfirmListenerAdapter given to setConfirmListener: the
 * positive button reaches confirm, the negative reaches cancel, and a neutral button, when built,
 * reaches neutral. The listener is read only at tap time, so it may be set after show.
 */
package com.gartavio.core.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;

import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.lovely.R;

/**
 * ValidFragment lint is suppressed because this fragment is built through the Activity and Context
 * constructors rather than only a public no-argument one.
 */
@SuppressLint("ValidFragment")
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Defaults to false and changes only in the overloads taking isCancel, so show(msg) or
     * show(msg, confirm) reuse whatever value an earlier call on the same instance left.
     */
    private boolean cancelable = false;


    private Activity activity;
    private AlertDialog dialog;
    private ConfirmListenerAdapter confirmListener;

    private ConfirmDialog() {
    }

    public  ConfirmDialog(Activity activity){
        this.activity = activity;
    }

    /**
     * The context must be an Activity; any other Context makes this cast throw ClassCastException.
     */
    public  ConfirmDialog(Context context){
        this.activity = (Activity)context;
    }

    public void show(String msg,String confirm) {
        buildDialog(msg,confirm,activity.getString(R.string.dialog_cancel));
    }

    public void show(String msg,String confirm,boolean isCancel) {
        this.cancelable = isCancel;
        buildDialog(msg,confirm,activity.getString(R.string.dialog_cancel));
    }


    public void show(String msg,String confirm, String cancel, boolean isCancel) {
        this.cancelable = isCancel;
        buildDialog(msg,confirm,cancel);
    }
    public void show(String msg,String confirm,String cancel,String middle,boolean isCancel) {
        this.cancelable = isCancel;
        buildDialogWithNeutral(msg,confirm,cancel,middle);
    }

    public void show(String msg) {
        buildDialog(msg,activity.getString(R.string.dialog_confirm),activity.getString(R.string.dialog_cancel));
    }

    public void show(String msg,boolean isCancel) {
        this.cancelable = isCancel;
        buildDialog(msg,activity.getString(R.string.dialog_confirm),activity.getString(R.string.dialog_cancel));
    }

    private void buildDialog(String msg,String confirm,String cancel){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(confirm, this);
        // A cancel button exists only when cancelable is true; otherwise the fragment itself is
        // registered as the cancel listener, so a back-press cancel goes to the inherited
        // DialogFragment onCancel and never reaches confirmListener.cancel.
        if (cancelable) {
            builder.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface,int i) {
                    if (confirmListener != null) {
                        confirmListener.cancel();
                    }
                }
            });
        }else
            builder.setOnCancelListener(this);
        builder.setMessage(msg);
        dialog = builder.create();
        dialog.show();
    }

    private void buildDialogWithNeutral(String msg,String confirm,String cancel,String middle){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(confirm, this);
        if (cancelable) {
            builder.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface,int i) {
                    if (confirmListener != null) {
                        confirmListener.cancel();
                    }
                }
            });
        }else
            builder.setOnCancelListener(this);
        builder.setNeutralButton(middle,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (confirmListener!=null){
                    confirmListener.neutral();
                }
            }
        });
        builder.setMessage(msg);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void dismiss() {
        // Clearing the reference makes a second dismiss a no-op.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (confirmListener != null) {
            confirmListener.confirm();
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // This acts on the AlertDialog directly, so one of the show methods must have run first to
        // build it.
        dialog.setCancelable(cancelable);
    }

    public void setConfirmListener(ConfirmListenerAdapter l) {
        confirmListener = l;
    }
}
