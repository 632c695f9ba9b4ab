/*
 * A non-cancelable dialog that shows a caller-supplied view and closes through its dialog_close
 * button or Back.
 */
package com.ixrazo.fancywidgets.ad;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ixrazo.fancywidgets.R;

public final class ExploreDialog extends Dialog {
    public ExploreDialog(Context context, View contentView) {
        super(context, R.style.ExploreDialog);
        setContentView(contentView);
        setCancelable(false);
        findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public final void onBackPressed() {
        // With setCancelable(false) the superclass handler does not cancel, so this dismiss is
        // what closes the dialog.
        dismiss();
        super.onBackPressed();
    }
}
