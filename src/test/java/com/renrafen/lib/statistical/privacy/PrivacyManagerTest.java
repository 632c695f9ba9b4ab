package com.renrafen.lib.statistical.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.renrafen.lib.statistical.R;
import com.renrafen.lib.statistical.StatisticalLibPreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {

    @Test
    public void consentAnswerIsKeptAndReported() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> states = new ArrayList<>();
        PrivacyManager.IPrivacyDialogListener l = new PrivacyManager.IPrivacyDialogListener() {
            public void a(int state) { states.add(state); }
        };
        PrivacyManager.a().a(a, l, true);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.privacy_dialog_action_no).performClick();
        assertFalse(StatisticalLibPreference.e(a));
        assertEquals("[2]", states.toString());

        // the policy notice offers no refusal
        PrivacyManager.a().a(a, l);
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.privacy_dialog_action_no).getVisibility());
        d.findViewById(R.id.bg_privacy_dialog_btn).performClick();
        assertEquals("[2, 1]", states.toString());
    }
}
