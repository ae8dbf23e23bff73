// Stand-in for android.support.v7.app.AlertDialog and its Builder (support library), with the
// obfuscated member names the app calls; the dialog itself is a platform android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    private AlertDialog() {
    }

    /**
     * What the builder collects; callers set the title and the negative button here directly.
     */
    public static class Params {
        /** The context the dialog is built in. */
        public final Context a;
        /** Title. */
        public CharSequence f;
        /** Negative button text. */
        public CharSequence k;
        /** Negative button listener. */
        public DialogInterface.OnClickListener l;

        CharSequence message;
        View view;
        DialogInterface.OnClickListener okListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;

        public Builder(Context context) {
            a = new Params(context);
        }

        /** setMessage. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Positive button with the platform's OK text. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.okListener = listener;
            return this;
        }

        /** setOnCancelListener. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** setView. */
        public Builder a(View view) {
            a.view = view;
            return this;
        }

        /**
         * create: a platform dialog with what was set. The OK button is added only when a listener
         * was given; the negative button only when its text was set.
         */
        public android.app.AlertDialog a() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a);
            if (a.f != null)
                builder.setTitle(a.f);
            if (a.message != null)
                builder.setMessage(a.message);
            if (a.view != null)
                builder.setView(a.view);
            if (a.okListener != null)
                builder.setPositiveButton(android.R.string.ok, a.okListener);
            if (a.k != null)
                builder.setNegativeButton(a.k, a.l);
            if (a.cancelListener != null)
                builder.setOnCancelListener(a.cancelListener);
            return builder.create();
        }
    }
}
