/*
 * Drives in-app purchases end to end through SMAScriptBridge calls against the stub BillingClient,
 * and reads each outcome from the answer the bridge last sent the page. Every test starts with no
 * PurchaseHelper instance, two known products and an unpaid store, so a flow's result depends only
 * on the test's own setPaid call. The stub answers through the main looper, so each step waits
 * with Page.idle(), or runs one looper task, before its answer is read.
 */
package kr.co.sytarel.sma.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.sytarel.sma.MainActivity;
import kr.co.sytarel.sma.Page;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {
  private MainActivity activity;
  private SMAScriptBridge bridge;

  @Before
  public void start() throws Exception {
    // one helper for each app process: each test starts a new one
    Field instance = PurchaseHelper.class.getDeclaredField("_instance");
    instance.setAccessible(true);
    // Clearing the static field means a new helper is built, rather than one left by an earlier
    // test being reused.
    instance.set(null, null);
    // Prices are in micros: 1100000000 is 1,100 won and 3300000000 is 3,300 francs, matching the
    // formatted strings.
    BillingClient.addProduct("booster_1000", "부스터 1000", 1100000000L, "₩1,100", "KRW");
    BillingClient.addProduct("booster_3000", "부스터 3000", 3300000000L, "CHF 3'300.00", "CHF");
    // The stub keeps paid in static state, so it is reset here before any test can set it.
    BillingClient.setPaid(false);
    activity = Page.start();
    Page.idle();
    bridge = Page.bridge(activity);
  }

  private JsonObject answer() {
    return Page.response(activity, "requestPurchase").getAsJsonObject();
  }

  @Test
  public void productListHoldsTheStoreProducts() {
    bridge.loadProductList();
    String url = Page.lastUrl(activity);
    // The two final characters that are cut off are ');', which leaves only the quoted argument
    // after this head.
    String head = "javascript:BRIDGE.onNativeResponse('loadProductList', ";
    // the data is a string literal that holds the JSON
    String json = JsonParser.parseString(url.substring(head.length(), url.length() - 2)).getAsString();
    JsonArray list = JsonParser.parseString(json).getAsJsonArray();
    // The stub's products map keeps insertion order, which is why index 1 is expected to be
    // booster_3000.
    assertEquals(2, list.size());
    JsonObject second = list.get(1).getAsJsonObject();
    assertEquals("booster_3000", second.get("paymentId").getAsString());
    assertEquals("부스터 3000", new String(Base64.decode(second.get("titleKO").getAsString(), Base64.DEFAULT)));
    assertEquals(3300000000L, second.get("price").getAsLong());
    assertEquals("CHF 3'300.00", second.get("priceFormatted").getAsString());
    assertEquals("CHF", second.get("currencyCode").getAsString());
  }

  @Test
  public void paidPurchaseIsPurchasedThenAcknowledgedThenConsumed() {
    BillingClient.setPaid(true);
    bridge.requestPurchase("seq-1", "booster_1000", "");
    Page.idle();
    assertEquals("purchased", answer().get("progress").getAsString());
    assertEquals("seq-1", answer().get("paymentSeq").getAsString());
    String token = answer().get("purchaseToken").getAsString();

    // The stub keeps a purchase until it is consumed, so the check finds the same token again.
    bridge.checkPurchase();
    Page.idle();
    assertEquals("purchased", answer().get("progress").getAsString());
    assertEquals(token, answer().get("purchaseToken").getAsString());

    bridge.afterHandlePurchase(token);
    // runOneTask runs only the first posted task, so the acknowledged answer can be read before
    // the rest of the queue ends in consumed.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals("acknowledged", answer().get("progress").getAsString());
    Page.idle();
    assertEquals("consumed", answer().get("progress").getAsString());
    assertEquals(token, answer().get("purchaseToken").getAsString());
    assertTrue(answer().get("billingResult").getAsString().contains("booster_1000"));
  }

  @Test
  public void unpaidFlowIsCancelled() {
    bridge.requestPurchase("seq-2", "booster_3000", "");
    Page.idle();
    assertEquals("cancelled", answer().get("progress").getAsString());
    assertEquals("seq-2", answer().get("paymentSeq").getAsString());
  }

  @Test
  public void requestWhileAnotherIsInProgressIsBusyUntilCancelled() {
    bridge.requestPurchase("seq-3", "booster_1000", "");
    // There is no idle between the two calls, so the first flow is still open and the second is
    // answered busy at once, carrying its own seq.
    bridge.requestPurchase("seq-4", "booster_1000", "");
    assertEquals("busy", answer().get("progress").getAsString());
    assertEquals("seq-4", answer().get("paymentSeq").getAsString());

    bridge.cancelPurchase("booster_1000");
    assertEquals("cancelled", answer().get("progress").getAsString());
    assertEquals("seq-3", answer().get("paymentSeq").getAsString());
    assertEquals("", answer().get("purchaseToken").getAsString());
    Page.idle();

    bridge.requestPurchase("seq-5", "booster_1000", "");
    Page.idle();
    assertEquals("seq-5", answer().get("paymentSeq").getAsString());
    assertEquals("cancelled", answer().get("progress").getAsString());
  }
}
