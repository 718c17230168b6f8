/*
 * Hosts the web app: onCreate sets up the local cache, the billing client and a JavaScript-enabled
 * WebView carrying an SMAScriptBridge, then loads the start page. From then on the page drives the
 * app through the bridge, which calls the public methods here for start progress, navigation,
 * purchases and ads. Methods the page reaches through the bridge may run on the WebView's own
 * thread, so each one that touches a view, the WebView, billing or an ad SDK posts its work with
 * runOnUiThread. Results for the page go back through the bridge's sendNativeResponse.
 */
package kr.co.sytarel.sma;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.gson.JsonObject;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tnkfactory.ad.TnkOfferwall;
import com.tnkfactory.offerrer.scene.TnkEmbedActivity;

import java.util.Hashtable;
import java.util.List;

import kr.co.sytarel.sma.ext.PurchaseHelper;
import kr.co.sytarel.sma.ext.SMAScriptBridge;
import kr.co.sytarel.sma.service.LocalCacheService;
import kr.co.sytarel.sma.vo.Product;

/**
 * The app's one screen: a WebView whose page calls the native side through SMAScriptBridge ("SMA"),
 * under a start overlay that shows the start's steps until the main page is ready.
 */
public class MainActivity extends AppCompatActivity {
  private static final String TAG = "MainActivity";
  private WebView browser = null;
  private View startOverlay = null;
  private ProgressBar startProgress = null;
  private TextView startMessage = null;
  private LocalCacheService localCache = null;
  private PurchaseHelper purchaseHelper = null;
  private SMAScriptBridge bridge = null;
  /**
   * While true, the back key is ignored entirely; the page sets it through the bridge.
   */
  private boolean preventBackPress = false;
  /**
   * Set by pendingClearBrowserHistory and consumed by the next onPageFinished, so only one page
   * load clears the history.
   */
  private boolean clearHistoryPending = false;
  // ********************************************************************************************************[lifecycle]**
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    startOverlay = findViewById(R.id.start_overlay);
    startProgress = findViewById(R.id.start_progress);
    startMessage = findViewById(R.id.start_message);
    localCache = new LocalCacheService(this);
    // The database is set up before the bridge exists, so no call from the page can reach an
    // unready cache.
    localCache.initDatabase();
    purchaseHelper = PurchaseHelper.getInstance(this);
    purchaseHelper.initBillingClient();
    // The billing client must be built before its connection is started.
    purchaseHelper.startConnection();
    browser = findViewById(R.id.browser);
    browser.getSettings().setJavaScriptEnabled(true);
    bridge = new SMAScriptBridge(this);
    // Added before the first loadUrl so the start page can already call SMA; without JavaScript
    // enabled the page could not call it at all.
    browser.addJavascriptInterface(bridge, "SMA");
    browser.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView _view, String _url) {
        // The flag is checked only once a load finishes because WebView.clearHistory keeps the
        // current entry; with the new page current, it becomes the only entry and back then leaves
        // the app. Resetting the flag first lets later loads keep their history.
        if(clearHistoryPending) {
          clearHistoryPending = false;
          _view.clearHistory();
        }
      }
    });
    browser.loadUrl(getString(R.string.start_host) + "/page/index");
  } //method
  // -------------------------------------------------------------------------------------------------------------------- onBackPressed
  @Override
  public void onBackPressed() {
    // Example: with preventBackPress true nothing happens; with it false and a back entry the
    // WebView goes back, and with no entry the activity's own handling finishes it.
    if(preventBackPress) return;
    if(browser.canGoBack()) {
      browser.goBack();
    } else {
      super.onBackPressed();
    }
  } //method
  public WebView getBrowser() {
    return browser;
  }
  public LocalCacheService getLocalCache() {
    return localCache;
  }
  // ************************************************************************************************************[start]**
  public void updateProgressWithMessage(final int _step, final String _message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        startProgress.setProgress(_step);
        startMessage.setText(_message);
      }
    });
  } //method
  /**
   * Hides the start overlay; nothing here shows it again.
   */
  public void onCompleteStartPage() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        startOverlay.setVisibility(View.GONE);
      }
    });
  } //method
  public void checkLogin() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // WebView calls must run on the UI thread, hence the post.
        browser.loadUrl(getString(R.string.start_host) + "/page/main");
      }
    });
  } //method
  // *******************************************************************************************************[navigation]**
  public void setPreventBackPress(boolean _state) {
    preventBackPress = _state;
  }
  public void pendingClearBrowserHistory() {
    // Only raises the flag; the history is cleared once the next page the caller loads has
    // finished.
    clearHistoryPending = true;
  }
  // ********************************************************************************************************[purchases]**
  public List<Product> getProductList() {
    // Runs on the caller's thread, unlike the purchase methods below, which are posted to the UI
    // thread.
    return purchaseHelper.getSkuProductList();
  }
  public void requestPurchase(final String _paymentSeq, final String _paymentId, final PurchaseHelper.OnPurchaseCallback _callback) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The callback is handed through unchanged, so it runs on whatever thread PurchaseHelper
        // calls it on.
        purchaseHelper.requestPurchase(_paymentSeq, _paymentId, _callback);
      }
    });
  } //method
  public void afterHandlePurchase(final String _purchaseToken) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        purchaseHelper.afterHandlePurchase(_purchaseToken);
      }
    });
  } //method
  public void cancelPurchase(final String _paymentId) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        purchaseHelper.cancelPurchase(_paymentId);
      }
    });
  } //method
  public void checkPurchase() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        purchaseHelper.checkPurchase();
      }
    });
  } //method
  // **************************************************************************************************************[ads]**
  public void openOfferWalls(String _apiKey) {
    // The key is set before the offerwall starts; an empty key makes TnkEmbedActivity show an
    // error toast, as MainActivityAdsTest checks.
    TnkOfferwall.setAppKey(_apiKey);
    TnkEmbedActivity.start(this, 0L);
  } //method
  public void openAdMobVideoAd(final String _adUnitId, final String _customData) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        RewardedAd.load(MainActivity.this, _adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
          @Override
          public void onAdLoaded(RewardedAd _rewardedAd) {
            // The custom data goes into server-side verification before show, so the verification
            // callback for this reward carries it as well.
            _rewardedAd.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder().setCustomData(_customData).build());
            _rewardedAd.show(MainActivity.this, new OnUserEarnedRewardListener() {
              @Override
              public void onUserEarnedReward(RewardItem _rewardItem) {
                // Sent only once the user earns the reward; both outcomes use the name
                // openAdMobVideoAd, so the page tells them apart by progress, "rewarded" or
                // "failed".
                JsonObject data = new JsonObject();
                data.addProperty("progress", "rewarded");
                data.addProperty("type", _rewardItem.getType());
                data.addProperty("amount", _rewardItem.getAmount());
                data.addProperty("customData", _customData);
                bridge.sendNativeResponse("openAdMobVideoAd", SMAScriptBridge.GSON.toJson(data));
              }
            });
          }
          @Override
          public void onAdFailedToLoad(LoadAdError _loadAdError) {
            JsonObject data = new JsonObject();
            data.addProperty("progress", "failed");
            data.addProperty("code", _loadAdError.getCode());
            data.addProperty("message", _loadAdError.getMessage());
            bridge.sendNativeResponse("openAdMobVideoAd", SMAScriptBridge.GSON.toJson(data));
          }
        });
      }
    });
  } //method
  public void initTapjoyAd(String _sdkKey) {
    // The result is only logged, so the page is never told whether the connection worked.
    Tapjoy.connect(getApplicationContext(), _sdkKey, new Hashtable<String, Object>(), new TJConnectListener() {
      @Override
      public void onConnectSuccess() {
        Log.d(TAG, "Tapjoy connected");
      }
      @Override
      public void onConnectFailure() {
        Log.d(TAG, "Tapjoy connect failed");
      }
    });
  } //method
  public void openTapjoyOfferWalls() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // requestContent starts the request and onContentReady shows the offerwall when it
        // arrives; a failure is only logged, and before initTapjoyAd has connected
        // MainActivityAdsTest sees no offerwall open.
        TJPlacement placement = Tapjoy.getPlacement("Offerwall", new TJPlacementListener() {
          @Override
          public void onRequestFailure(TJPlacement _placement, TJError _error) {
            Log.d(TAG, "Tapjoy offerwall failed: " + _error.getMessage());
          }
          @Override
          public void onContentReady(TJPlacement _placement) {
            _placement.showContent();
          }
        });
        placement.requestContent();
      }
    });
  } //method
} //class
