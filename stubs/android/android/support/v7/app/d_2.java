package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Stand-in for the support library's AlertDialog: the framework alert dialog. */
public class d_2 extends AlertDialog {

    d_2(Context context) {
        super(context);
    }

    /** Stand-in for AlertDialog.Builder: sets up the dialog it will hand out. */
    public static class a_2 {

        private final d_2 dialog;

        public a_2(Context context) {
            dialog = new d_2(context);
        }

        /** Sets the title. */
        public a_2 a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** Sets the title. */
        public a_2 a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** Sets the message. */
        public a_2 b(int messageId) {
            return b(dialog.getContext().getText(messageId));
        }

        /** Sets the message. */
        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Whether back and outside taps cancel the dialog. */
        public a_2 a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** The positive button. */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** The negative button. */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** A further button beside the positive one (the neutral button). */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEUTRAL, text, listener);
            return this;
        }

        /** The dialog, ready to show. */
        public d_2 b() {
            return dialog;
        }
    }
}
