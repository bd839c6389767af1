package com.belvebex.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the calling app on a phone where WeChat and Alipay are installed: pays the order given in
 * -Dorder (and -DcomId) through the stand-in payment server and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    @Test
    public void pay() throws Exception {
        PayTest.startServer();
        PayTest.installWeChat();
        PayTest.install("com.eg.android.AlipayGphone", null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Pay pay = new Pay(activity);
        pay.setRSA_PRIVATE(PayTest.privateKey());
        pay.StarPay(System.getProperty("order"), System.getProperty("comId", "C1"));

        String result = PayTest.await(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String toast = ShadowToast.getTextOfLatestToast();
            return intent != null ? "WeChat started: " + intent.toUri(Intent.URI_INTENT_SCHEME) : toast != null ? "Shown: " + toast : null;
        });
        System.out.println(result != null ? result : "Nothing came back: the order failed");
    }
}
