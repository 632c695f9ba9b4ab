package com.renrafen.lib.statistical.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.renrafen.lib.statistical.R;
import com.renrafen.lib.statistical.StatisticalLibPreference;

/**
 * The privacy dialogs of the statistical library: the consent dialog, whose answer is kept in
 * {@link StatisticalLibPreference}, and the privacy policy notice.
 */
public final class PrivacyManager {
    private static PrivacyManager instance;

    /**
     * Told how a dialog was closed: 1 agreed (the policy notice only has this answer), 2 refused.
     */
    public interface IPrivacyDialogListener {
        void a(int state);
    }

    private PrivacyManager() {
    }

    public static synchronized PrivacyManager a() {
        if (instance == null) {
            instance = new PrivacyManager();
        }
        return instance;
    }

    /**
     * The consent dialog. It has to be answered; with canRefuse the refusal is offered beside the
     * agreement. The answer is kept before the listener hears it.
     */
    public final void a(final Activity activity, final IPrivacyDialogListener listener, boolean canRefuse) {
        final Dialog dialog = create(activity, R.string.gdpr_dialog_title, activity.getString(R.string.gdpr_dialog_desc));
        dialog.setCancelable(false);
        View.OnClickListener answer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean agreed = v.getId() == R.id.bg_privacy_dialog_btn;
                StatisticalLibPreference.a(activity, agreed);
                dialog.dismiss();
                if (listener != null) {
                    listener.a(agreed ? 1 : 2);
                }
            }
        };
        dialog.findViewById(R.id.bg_privacy_dialog_btn).setOnClickListener(answer);
        if (canRefuse) {
            dialog.findViewById(R.id.privacy_dialog_action_no).setOnClickListener(answer);
        } else {
            dialog.findViewById(R.id.privacy_dialog_action_no).setVisibility(View.GONE);
            dialog.findViewById(R.id.privacy_dialog_action_no_desc).setVisibility(View.GONE);
        }
        show(activity, dialog);
    }

    /**
     * The privacy policy notice with the library's own text.
     */
    public final void a(Activity activity, IPrivacyDialogListener listener) {
        a(activity, listener, R.string.privacy_dialog_desc);
    }

    /**
     * The privacy policy notice with the given text. With a listener it must be acknowledged;
     * without one it is only shown and may be cancelled.
     */
    public final void a(Activity activity, final IPrivacyDialogListener listener, int descResId) {
        final Dialog dialog = create(activity, R.string.privacy_policy_dialog_title, activity.getString(descResId));
        dialog.setCancelable(listener == null);
        dialog.findViewById(R.id.privacy_dialog_action_no).setVisibility(View.GONE);
        dialog.findViewById(R.id.privacy_dialog_action_no_desc).setVisibility(View.GONE);
        dialog.findViewById(R.id.bg_privacy_dialog_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.a(1);
                }
            }
        });
        show(activity, dialog);
    }

    private static Dialog create(Activity activity, int titleResId, String desc) {
        Dialog dialog = new Dialog(activity, R.style.privacy_dialog_style);
        dialog.setContentView(R.layout.layout_privacy_dialog);
        ((TextView) dialog.findViewById(R.id.privacy_dialog_title)).setText(titleResId);
        ((TextView) dialog.findViewById(R.id.privacy_dialog_desc_tv)).setText(desc);
        return dialog;
    }

    private static void show(Activity activity, Dialog dialog) {
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
