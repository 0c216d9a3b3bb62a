package com.zenlavan.chiyun.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavan.chiyun.R;

/**
 * Builds the app's dialogs. Alert dialogs use R.layout.dialog_alert; their buttons are R.id.btn_ok
 * and R.id.btn_cancel and both go to the one click listener, which decides by view id and closes
 * the dialog itself.
 */
public class DialogHelper {

    public static Dialog getAlertDialog(Context context, int titleId, int messageId, int okId,
                                        int cancelId, View.OnClickListener listener) {
        return getAlertDialog(context, context.getString(titleId), context.getString(messageId),
                context.getString(okId), context.getString(cancelId), listener);
    }

    public static Dialog getAlertDialog(Context context, String title, String message, String ok,
                                        String cancel, View.OnClickListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(message);
        TextView okButton = dialog.findViewById(R.id.btn_ok);
        TextView cancelButton = dialog.findViewById(R.id.btn_cancel);
        okButton.setText(ok);
        cancelButton.setText(cancel);
        okButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
        return dialog;
    }

    /**
     * An alert dialog that also shows the text field R.id.et_input.
     */
    public static Dialog getAlertDialogWithEdit(Context context, int titleId, int messageId,
                                                int okId, int cancelId,
                                                View.OnClickListener listener) {
        Dialog dialog = getAlertDialog(context, titleId, messageId, okId, cancelId, listener);
        EditText input = dialog.findViewById(R.id.et_input);
        input.setVisibility(View.VISIBLE);
        return dialog;
    }

    /**
     * A dialog that cannot be dismissed by touching outside: positive and negative buttons, each
     * reported to listener with its DialogInterface.BUTTON_* value.
     */
    public static Dialog getGlobalAlertDialog(Activity activity, int titleId, int messageId,
                                              int positiveId, int negativeId,
                                              DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(positiveId, listener)
                .setNegativeButton(negativeId, listener)
                .setCancelable(false)
                .create();
    }

    /**
     * A spinning progress dialog. A resource id or colour of 0 leaves that part as the layout has
     * it (a 0 title hides the title). It can be cancelled only when cancelListener is given.
     */
    public static Dialog getProgressDialog(Context context, int titleId, int titleColor,
                                           int messageId, int messageColor, int themeId,
                                           Drawable progressDrawable,
                                           DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = themeId == 0 ? new Dialog(context) : new Dialog(context, themeId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress);
        TextView title = dialog.findViewById(R.id.tv_dialog_title);
        TextView message = dialog.findViewById(R.id.tv_dialog_message);
        if (titleId == 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleId);
        }
        if (titleColor != 0) {
            title.setTextColor(titleColor);
        }
        if (messageId != 0) {
            message.setText(messageId);
        }
        if (messageColor != 0) {
            message.setTextColor(messageColor);
        }
        if (progressDrawable != null) {
            ((ProgressBar) dialog.findViewById(R.id.pb_dialog_progress))
                    .setIndeterminateDrawable(progressDrawable);
        }
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
