/*
 * Wraps the Play Billing client in one shared instance. It loads a fixed set of one-time products,
 * launches a purchase for one of them and reports each stage to a single OnPurchaseCallback as
 * JSON holding paymentSeq, purchaseToken and progress. initBillingClient and then startConnection
 * must run before any other method, because every method uses billingClient and the product list
 * that the connection callback fills in. A purchase goes through requestPurchase, then
 * handlePurchase, which reports and parks unacknowledged purchases. afterHandlePurchase then
 * acknowledges the purchase, and alreadyPurchasedItem consumes it. purchaseCallback and paymentSeq
 * hold the one purchase in flight; cancelPurchase and the error branches of the update listener
 * clear them.
 */
package kr.co.sytarel.sma.ext;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.sytarel.sma.MainActivity;
import kr.co.sytarel.sma.vo.Product;
import kr.co.sytarel.sma.vo.type.String64;

public class PurchaseHelper {
  private static final String TAG = "PurchaseHelper";
  // ==================================================================================================================
  private static PurchaseHelper _instance = null;
  private Context context = null;
  private BillingClient billingClient = null;
  /**
   * Product details from the last answered setup query; null until that async query returns, so
   * product lookups come back empty before then.
   */
  private List<ProductDetails> recentDetails = null;
  /**
   * Callback of the purchase in flight; while it is non-null, requestPurchase answers busy instead
   * of launching another flow.
   */
  private OnPurchaseCallback purchaseCallback = null;
  /**
   * Caller's sequence id, echoed in every payload sent for the current purchase.
   */
  private String paymentSeq = null;
  /**
   * Unacknowledged purchases keyed by purchase token, held here until the page confirms one
   * through afterHandlePurchase.
   */
  private Map<String, Purchase> pendingPurchases = new HashMap<String, Purchase>();
  private PurchaseHelper(Context _context) {
    context = _context;
  }
  /**
   * Creates the instance on first use; the Context from that first call is kept, and contexts
   * passed later are ignored.
   */
  public static PurchaseHelper getInstance(Context _context) {
    if(_instance == null) {
      _instance = new PurchaseHelper(_context);
    }
    return _instance;
  }
  // --------------------------------------------------------------------------------------------------------------------
  public void initBillingClient() {
    // Builds the client together with its update listener; this must run before startConnection,
    // which dereferences billingClient.
    billingClient = BillingClient
      .newBuilder(context)
      .setListener(new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult _billingResult, List<Purchase> _purchases) {
          // An OK update is only logged. Purchased items reach handlePurchase through the purchase
          // query in requestPurchase or through checkPurchase, not from this listener.
          if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "OK " + _billingResult);
          } else if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d(TAG,"USER_CANCELED " + _billingResult);
            // User cancel, billing unavailable and item unavailable all report progress cancelled
            // with an empty token, then clear the in-flight state so a new purchase can start;
            // other response codes leave that state as it is.
            if(purchaseCallback != null) {
              JsonObject cbData = new JsonObject();
              cbData.addProperty("paymentSeq", paymentSeq);
              cbData.addProperty("purchaseToken", "");
              cbData.addProperty("progress", "cancelled");
              purchaseCallback.onPurchaseResponse(cbData);
            }
            purchaseCallback = null;
            paymentSeq = null;
          } else if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Log.d(TAG,"BILLING_UNAVAILABLE " + _billingResult);
            if(purchaseCallback != null) {
              JsonObject cbData = new JsonObject();
              cbData.addProperty("paymentSeq", paymentSeq);
              cbData.addProperty("purchaseToken", "");
              cbData.addProperty("progress", "cancelled");
              purchaseCallback.onPurchaseResponse(cbData);
            }
            purchaseCallback = null;
            paymentSeq = null;
          } else if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            Log.d(TAG,"ITEM_UNAVAILABLE " + _billingResult);
            if(purchaseCallback != null) {
              JsonObject cbData = new JsonObject();
              cbData.addProperty("paymentSeq", paymentSeq);
              cbData.addProperty("purchaseToken", "");
              cbData.addProperty("progress", "cancelled");
              purchaseCallback.onPurchaseResponse(cbData);
            }
            purchaseCallback = null;
            paymentSeq = null;
          }
        }
      })
      .enablePendingPurchases()
      .build();
  }
  // --------------------------------------------------------------------------------------------------------------------
  public void startConnection() {
    // Connects asynchronously; product details are requested only after setup reports OK, so a
    // failed setup leaves recentDetails null.
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
      }

      @Override
      public void onBillingSetupFinished(BillingResult _billingResult) {
        if (_billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          Log.d(TAG, "startConnection completed.");
          // The six booster product IDs are fixed here; a new product must be added to this list
          // before getSkuProductList or requestPurchase can find it.
          List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
          products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("booster_1000").setProductType(BillingClient.ProductType.INAPP).build());
          products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("booster_3000").setProductType(BillingClient.ProductType.INAPP).build());
          products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("booster_5000").setProductType(BillingClient.ProductType.INAPP).build());
          products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("booster_10000").setProductType(BillingClient.ProductType.INAPP).build());
          products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("booster_30000").setProductType(BillingClient.ProductType.INAPP).build());
          products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("booster_50000").setProductType(BillingClient.ProductType.INAPP).build());
          QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build();
          billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            new ProductDetailsResponseListener() {
              public void onProductDetailsResponse(BillingResult _billingResult, List<ProductDetails> _productDetailsList) {
                // Replaces the cached list whatever the result code is, storing the list the
                // library hands over.
                recentDetails = _productDetailsList;
              }
            }
          );
        }
      }
    });
  }
  // --------------------------------------------------------------------------------------------------------------------
  public List<Product> getSkuProductList() {
    // Returns a fresh empty list rather than null when details have not arrived yet.
    if(recentDetails == null || recentDetails.size() == 0) return new ArrayList<Product>();
    List<Product> retProducts = new ArrayList<Product>();
    for(ProductDetails pDetail: recentDetails) {
      // Each Play product becomes a one-time android Product; both titles take the same trimmed
      // Play name.
      Product pd = new Product();
      pd.setBillType("normal");
      pd.setStatus("activated");
      pd.setPlatform("android");
      pd.setPaymentCycle(0); //0: 1회성 결제
      pd.setPaymentId(pDetail.getProductId());
      pd.setTitleEN(new String64(pDetail.getName().trim()));
      pd.setTitleKO(new String64(pDetail.getName().trim()));
      // Price is in micro-units, so a price of 1200 is stored as 1200000000; the formatted text
      // and currency code come from the same one-time offer.
      pd.setPrice(pDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros()); //가격
      pd.setPriceFormatted(pDetail.getOneTimePurchaseOfferDetails().getFormattedPrice()); //가격 string
      pd.setCurrencyCode(pDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
      retProducts.add(pd);
    }
    return retProducts;
  }
  // --------------------------------------------------------------------------------------------------------------------
  public ProductDetails getSkuProductByProductId(String _productId) {
    if(recentDetails == null || recentDetails.size() == 0) return null;
    for(ProductDetails pDetail: recentDetails) {
      // Matching ignores case, so booster_1000 and BOOSTER_1000 find the same entry; the first
      // match wins.
      if(pDetail.getProductId().equalsIgnoreCase(_productId)) return pDetail;
    }
    return null;
  }
  // --------------------------------------------------------------------------------------------------------------------
  public void requestPurchase(String _paymentSeq, String _paymentId, OnPurchaseCallback _purchaseCallback) {
    // Only one purchase may be in flight. A second request gets progress busy through its own
    // callback, and the first purchase's stored state is left untouched.
    if(purchaseCallback != null) {
      JsonObject cbData = new JsonObject();
      cbData.addProperty("progress","busy");
      cbData.addProperty("paymentSeq", _paymentSeq);
      _purchaseCallback.onPurchaseResponse(cbData);
      return;
    }
    // Null when the id is unknown or details have not loaded yet.
    ProductDetails productDetails = getSkuProductByProductId(_paymentId);
    ImmutableList<BillingFlowParams.ProductDetailsParams> pParams = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(pParams).build();
    // The flow is launched on the held context, which must be the MainActivity.
    billingClient.launchBillingFlow((MainActivity)context, billingFlowParams);
    // 결제결과 콜백 등록
    purchaseCallback = _purchaseCallback;
    // paymentSeq is stored together with the callback, so every later payload for this purchase
    // carries it.
    paymentSeq = _paymentSeq;
    // 보유 중인 구매 내역 처리
    billingClient.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
      new PurchasesResponseListener() {
        // Every owned INAPP purchase is passed to handlePurchase whatever its state, so purchases
        // left over from earlier runs are reported under the current paymentSeq.
        public void onQueryPurchasesResponse(BillingResult _billingResult, List<Purchase> _purchases) {
          for(Purchase purchase: _purchases) {
            handlePurchase(purchase);
          }
        }
      }
    );
  } //method
  // --------------------------------------------------------------------------------------------------------------------
  public void alreadyPurchasedItem(final Purchase _purchase) {
    // Reports acknowledged before the consume request. It reports consumed, with the purchase's
    // original JSON, only after consumption succeeds.
    if(purchaseCallback != null) {
      JsonObject cbData = new JsonObject();
      cbData.addProperty("paymentSeq", paymentSeq);
      cbData.addProperty("purchaseToken", _purchase.getPurchaseToken());
      cbData.addProperty("progress", "acknowledged");
      purchaseCallback.onPurchaseResponse(cbData);
    }
    // Consuming the one-time product lets it be bought again.
    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(_purchase.getPurchaseToken()).build();
    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(BillingResult _billingResult, String _purchaseToken) {
        // The callback is released only on OK, while paymentSeq is kept; a failed consume leaves
        // purchaseCallback set, so requestPurchase keeps answering busy.
        if(_billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          if(purchaseCallback != null) {
            JsonObject cbData = new JsonObject();
            cbData.addProperty("paymentSeq", paymentSeq);
            cbData.addProperty("purchaseToken", _purchase.getPurchaseToken());
            cbData.addProperty("progress", "consumed");
            cbData.addProperty("billingResult", _purchase.getOriginalJson());
            purchaseCallback.onPurchaseResponse(cbData);
          }
          // 소비 완료 상태
          purchaseCallback = null;
        }
      } //method
    });
  } //method
  // --------------------------------------------------------------------------------------------------------------------
  public void afterHandlePurchase(String _purchaseToken) {
    // Tokens that handlePurchase did not park are ignored, so a second call with the same token
    // sends no second acknowledge.
    Purchase pendingPurchase = pendingPurchases.get(_purchaseToken);
    if(pendingPurchase != null) {
      AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(pendingPurchase.getPurchaseToken()).build();
      billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult _billingResult) {
          if(_billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // After a successful acknowledge, the purchase is reported and consumed through
            // alreadyPurchasedItem.
            alreadyPurchasedItem(pendingPurchase);
          }
        } //method
      });
      // The entry is removed as soon as the request is sent, before the answer arrives; the
      // listener keeps its own reference to the purchase.
      pendingPurchases.remove(_purchaseToken);
    }
  }
  // --------------------------------------------------------------------------------------------------------------------
  private void handlePurchase(final Purchase _purchase) {
    // Unacknowledged purchases are reported as purchased and wait for the page to call
    // afterHandlePurchase; acknowledged ones go straight to consumption.
    if(!_purchase.isAcknowledged()) {
      if(purchaseCallback != null) {
        JsonObject cbData = new JsonObject();
        cbData.addProperty("paymentSeq", paymentSeq);
        cbData.addProperty("purchaseToken", _purchase.getPurchaseToken());
        cbData.addProperty("progress", "purchased");
        purchaseCallback.onPurchaseResponse(cbData);
      }
      pendingPurchases.put(_purchase.getPurchaseToken(), _purchase);
    } else {
      alreadyPurchasedItem(_purchase);
    }
  }
  // --------------------------------------------------------------------------------------------------------------------
  public void checkPurchase() {
    // Returns quietly until the client exists and is connected, so it can be called early without
    // effect.
    if(billingClient == null || !billingClient.isReady()) {
      return;
    }
    billingClient.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
      new PurchasesResponseListener() {
        public void onQueryPurchasesResponse(BillingResult _billingResult, List<Purchase> _purchases) {
          for(Purchase purchase: _purchases) {
            // Unlike the query in requestPurchase, this one handles only purchases in PURCHASED
            // state with at least one product; pending purchases are skipped.
            if(purchase.getProducts().size() > 0) {
              if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if(!purchase.isAcknowledged()) { //최초 구매여부
                  handlePurchase(purchase); // 새로운 구매건을 발견하면 영수증 처리를 수행한다.
                } else {
                  alreadyPurchasedItem(purchase);
                }
              }
            }
          }
        }
      }
    );
  } //method
  // --------------------------------------------------------------------------------------------------------------------
  public void cancelPurchase(String _paymentId) {
    // _paymentId is not read; whichever purchase is in flight is reported cancelled, and its state
    // is cleared.
    if(purchaseCallback != null) {
      JsonObject cbData = new JsonObject();
      cbData.addProperty("paymentSeq", paymentSeq);
      cbData.addProperty("purchaseToken", "");
      cbData.addProperty("progress", "cancelled");
      purchaseCallback.onPurchaseResponse(cbData);
    }
    purchaseCallback = null;
    paymentSeq = null;
  }
  /**
   * Receives JSON whose progress is busy, purchased, acknowledged, consumed or cancelled, along
   * with paymentSeq and, except for busy, purchaseToken.
   */
  public interface OnPurchaseCallback {
    void onPurchaseResponse(JsonObject responseData);
  }
}
