// Stand-in for the support library's AlertDialog, called by its obfuscated member names: only
// the members RewardVideoActivity calls, handing on to the framework's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
    private final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        // Title.
        public Builder a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        // Message.
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        // Positive button.
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        // Negative button.
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        // Create.
        public AlertDialog b() {
            return new AlertDialog(builder.create());
        }
    }
}
