package com.jalrator.barolo.util.premium;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants.ACCOUNT_TYPE;
import com.jalrator.barolo.settings.activity.AccountSettingsActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowToast;

/** The store's answer to a purchase is taken only when its signature verifies. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void aPurchaseSignedByAnotherKeyIsRefusedAndTheAccountStaysUnpaid() throws Exception {
        signUp();
        endTrial();
        ParseUser user = ParseUser.getCurrentUser();
        mainScreen();
        waitFor(() -> AppSettingModel.getAccountType() == ACCOUNT_TYPE.FREE);

        AccountSettingsActivity account = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        account.findViewById(R.id.account_settings_upgrade_btn).performClick();
        waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("BuyPremiumDialog") != null);
        ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("BuyPremiumDialog")).getDialog().findViewById(R.id.buy_license).performClick();
        waitFor(() -> shadowOf(account).getLastIntentSenderRequest() != null);
        IntentSenderRequest checkout = shadowOf(account).getLastIntentSenderRequest();

        // The store's answer, signed by a key that is not the app's licence key
        String purchase = new JSONObject().put("orderId", "GPA.1").put("packageName", account.getPackageName()).put("productId", "all_platforms")
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", user.getUsername())
                .put("purchaseToken", "token.1").toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        shadowOf(account).callOnActivityResult(checkout.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
        // Refused by the check itself, at once (no consume with the store runs first)
        assertEquals(account.getString(R.string.purchase_failure), ShadowToast.getTextOfLatestToast());

        idle();
        user.fetch();
        assertFalse(user.has("paidLevel"));
        assertFalse(Util.isPaidAccount());
        assertEquals(account.getString(R.string.free_str), ((TextView) account.findViewById(R.id.account_settings_account_type)).getText().toString());
    }
}
