// Stand-in for android.support.v7.app.AlertDialog and its Builder (support library): the members the
// app uses; the dialog itself is a platform android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    private AlertDialog() {
    }

    /**
     * What the builder collects; callers may set the title and the negative button here directly.
     */
    public static class AlertParams {
        public final Context mContext;
        public CharSequence mTitle;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;

        CharSequence mMessage;
        View mView;
        CharSequence mPositiveButtonText;
        DialogInterface.OnClickListener mPositiveButtonListener;
        DialogInterface.OnCancelListener mOnCancelListener;

        AlertParams(Context context) {
            mContext = context;
        }
    }

    public static class Builder {
        public final AlertParams P;

        public Builder(Context context) {
            P = new AlertParams(context);
        }

        public Builder setMessage(CharSequence message) {
            P.mMessage = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            P.mPositiveButtonText = P.mContext.getText(textId);
            P.mPositiveButtonListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            P.mOnCancelListener = listener;
            return this;
        }

        public Builder setView(View view) {
            P.mView = view;
            return this;
        }

        /**
         * A platform dialog with what was set; each button is added only when its text was set.
         */
        public android.app.AlertDialog create() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(P.mContext);
            if (P.mTitle != null)
                builder.setTitle(P.mTitle);
            if (P.mMessage != null)
                builder.setMessage(P.mMessage);
            if (P.mView != null)
                builder.setView(P.mView);
            if (P.mPositiveButtonText != null)
                builder.setPositiveButton(P.mPositiveButtonText, P.mPositiveButtonListener);
            if (P.mNegativeButtonText != null)
                builder.setNegativeButton(P.mNegativeButtonText, P.mNegativeButtonListener);
            if (P.mOnCancelListener != null)
                builder.setOnCancelListener(P.mOnCancelListener);
            return builder.create();
        }
    }
}
