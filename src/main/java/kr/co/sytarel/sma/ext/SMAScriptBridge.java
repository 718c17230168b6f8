/*
 * Gives the page in MainActivity's browser native calls through @JavascriptInterface methods, most
 * of which forward to MainActivity, so the Context passed in must be that activity. Calls that run
 * synchronously return strings. Asynchronous results go back on the UI thread by loading a
 * javascript: URL that calls BRIDGE.onNativeResponse with a name and an encoded payload, or
 * BRIDGE.onCompletePushToken. App cookies are AppCookie records stored as JSON in shared
 * preferences, and their expiry is checked each time they are read. The shared GSON instance
 * serializes every payload that crosses to the page.
 */
package kr.co.sytarel.sma.ext;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import kr.co.sytarel.sma.MainActivity;
import kr.co.sytarel.sma.service.IQueryCallback;
import kr.co.sytarel.sma.service.LocalCacheService;
import kr.co.sytarel.sma.vo.Product;
import kr.co.sytarel.sma.vo.type.LongDate;
import kr.co.sytarel.sma.vo.type.LongDateTypeAdapter;
import kr.co.sytarel.sma.vo.type.String64;
import kr.co.sytarel.sma.vo.type.String64TypeAdapter;

public class SMAScriptBridge {
  /**
   * Stored cookie record; expireAt is a lifetime in milliseconds counted from bakedAt, and -1
   * means it never expires.
   */
  public static class AppCookie {
    public String name = null;
    public String value = null;
    public long bakedAt = 0;
    public long expireAt = -1;
    public AppCookie(String _name, String _value, long _expireAt) {
      name = _name;
      value = _value;
      // bakedAt is stamped at construction, so every stored write restarts the lifetime.
      bakedAt = System.currentTimeMillis();
      expireAt = _expireAt;
    }
    /**
     * Fallback used when no cookie is stored under the name: a never-expiring record that holds
     * the default value.
     */
    public static AppCookie getDefault(String _name, String _defaultValue) {
      return new AppCookie(_name, _defaultValue, -1);
    }
  } // &end-class
  private String TAG = "SMAScriptBridge";
  private Context context;
  /**
   * Shared serializer that writes String64 and LongDate through their adapters and leaves
   * characters such as < and = unescaped in its output.
   */
  public static Gson GSON = new GsonBuilder()
      .registerTypeHierarchyAdapter(String64.class, new String64TypeAdapter())
      .registerTypeHierarchyAdapter(LongDate.class, new LongDateTypeAdapter())
      .disableHtmlEscaping()
      .create();
  private LocalCacheService localCache = null;
  // *****************************************************************************************************[constructor]**
  public SMAScriptBridge(Context _context) {
    context = _context;
    // The cache comes from MainActivity at construction; any other Context type throws
    // ClassCastException here.
    localCache = ((MainActivity)context).getLocalCache();
  } //constructor
  // -------------------------------------------------------------------------------------------------------------------- pageReady
  @JavascriptInterface
  public void pageReady(String _pageId) {
    Log.d(TAG, "pageReady(" + _pageId + ");");
    // The index page sets progress step 2 and starts the login check, the main page sets step 5
    // and finishes the start page, and any other page only finishes it; _pageId must not be null.
    if(_pageId.equals("/page/index")){
      ((MainActivity)context).updateProgressWithMessage(2, "사용자의 인증정보를 구성하고 있습니다 ...");
      ((MainActivity)context).checkLogin();
    } else if(_pageId.equals("/page/main")) {
      ((MainActivity)context).updateProgressWithMessage(5, "");
      ((MainActivity)context).onCompleteStartPage();
    } else {
      ((MainActivity)context).onCompleteStartPage();
    }
  } //method
  // -------------------------------------------------------------------------------------------------------------------- openAdMobVideoAd
  @JavascriptInterface
  public void openAdMobVideoAd(String _adUnitId, String _customData) {
    ((MainActivity)context).openAdMobVideoAd(_adUnitId, _customData);
  }
  // -------------------------------------------------------------------------------------------------------------------- loadProductList
  @JavascriptInterface
  public void loadProductList() {
    // The list is read on the bridge thread, and the WebView is then driven from the UI thread, as
    // WebView calls require.
    List<Product> productList = ((MainActivity)context).getProductList();
    ((MainActivity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The list is serialized twice: the inner call produces JSON text, and the outer call
        // turns that text into a quoted JavaScript string literal, so the page receives a string
        // it must parse.
        Log.d(TAG, GSON.toJson(productList));
        ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onNativeResponse('loadProductList', " + GSON.toJson(GSON.toJson(productList)) + ");");
      }
    });
  } //method
  // -------------------------------------------------------------------------------------------------------------------- requestPurchase
  @JavascriptInterface
  public void requestPurchase(String _paymentSeq, String _paymentId, String _param) {
    ((MainActivity)context).requestPurchase(_paymentSeq, _paymentId, new PurchaseHelper.OnPurchaseCallback() {
      @Override
      public void onPurchaseResponse(final JsonObject responseData) {
        // Every stage payload from PurchaseHelper reaches the page under the name requestPurchase;
        // _param is not passed on.
        sendNativeResponse("requestPurchase", GSON.toJson(responseData));
      }
    });
  } //method
  // -------------------------------------------------------------------------------------------------------------------- sendNativeResponse
  // Hands JSON to the page as BRIDGE.onNativeResponse(name, data): its Base64 without line breaks, URL-encoded.
  public void sendNativeResponse(final String _name, final String _json) {
    ((MainActivity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, _json);
        // Newlines are stripped from the Base64 text so it stays on one line inside the
        // single-quoted JavaScript argument.
        String _data = new String64(_json).valueOf().replaceAll("\n", "");
        try {
          // Java guarantees UTF-8, so the catch below is not expected to run.
          _data = URLEncoder.encode(_data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
        Log.d(TAG, "encdata => :::" + _data + ":::");
        ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onNativeResponse('" + _name + "', '" + _data + "');");
      }
    });
  } //method
  // -------------------------------------------------------------------------------------------------------------------- executeQuery
  @JavascriptInterface
  public void executeQuery(String _queryProc, String _queryParam) {
    // Output from LocalCacheService reaches the page under the name executeQuery, encoded by
    // sendNativeResponse.
    localCache.executeQuery(_queryProc, _queryParam, new IQueryCallback() {
      @Override
      public void onComplete(String output) {
        sendNativeResponse("executeQuery", output);
      }
    });
  } //method
  // -------------------------------------------------------------------------------------------------------------------- executeProcedure
  @JavascriptInterface
  public void executeProcedure(String _procName, String _input) {
    // Procedure output returns the same way, under the name executeProcedure.
    localCache.executeProcedure(_procName, _input, new IQueryCallback() {
      @Override
      public void onComplete(String output) {
        sendNativeResponse("executeProcedure", output);
      }
    });
  } //method
  // -------------------------------------------------------------------------------------------------------------------- afterHandlePurchase
  @JavascriptInterface
  public void afterHandlePurchase(String _purchaseToken) {
    ((MainActivity)context).afterHandlePurchase(_purchaseToken);
  }
  // -------------------------------------------------------------------------------------------------------------------- cancelPurchase
  @JavascriptInterface
  public void cancelPurchase(String _paymentId) {
    ((MainActivity)context).cancelPurchase(_paymentId);
  }
  // -------------------------------------------------------------------------------------------------------------------- checkPurchase
  @JavascriptInterface
  public void checkPurchase() {
    ((MainActivity)context).checkPurchase();
  }
  // -------------------------------------------------------------------------------------------------------------------- openOfferWalls
  @JavascriptInterface
  public void openOfferWalls(String _apiKey) {
    ((MainActivity)context).openOfferWalls(_apiKey);
  }
  // -------------------------------------------------------------------------------------------------------------------- initTapjoyAd
  @JavascriptInterface
  public void initTapjoyAd(String _sdkKey) {
    ((MainActivity)context).initTapjoyAd(_sdkKey);
  }
  // -------------------------------------------------------------------------------------------------------------------- openTapjoyOfferWalls
  @JavascriptInterface
  public void openTapjoyOfferWalls() {
    ((MainActivity)context).openTapjoyOfferWalls();
  }
  // -------------------------------------------------------------------------------------------------------------------- callLog
  @JavascriptInterface
  public void callLog(String message) {
    Log.d(TAG, message);
  }
  // -------------------------------------------------------------------------------------------------------------------- updateStatusBar
  @JavascriptInterface
  public void updateStatusBar(final String color, final boolean isDarkTheme) {
    Log.d(TAG, "updateStatusBar(" + color + ")");
    // A null or empty color is ignored; any other value must be a format Color.parseColor accepts,
    // such as #RRGGBB, or parseColor throws on the UI thread.
    if(color == null || color.length() == 0) return;
    ((AppCompatActivity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Window window = ((AppCompatActivity)context).getWindow();
        // setStatusBarColor takes effect only when this window flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(color));
        if (isDarkTheme) {
          View decorView = window.getDecorView();
          // Set the status bar to dark theme
          decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
          // Light mode replaces all system UI flags with the light-status-bar flag, while dark
          // mode only clears that flag and keeps the others.
          window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
      }
    });
  } //method
  // -------------------------------------------------------------------------------------------------------------------- getVisibleBounds
  @JavascriptInterface
  public String getVisibleBounds() {
    // Returns the WebView's on-screen area as Rect.toString text, for example Rect(0, 63 - 1080,
    // 2280).
    Rect visibleArea = new Rect();
    ((MainActivity)context).getBrowser().getGlobalVisibleRect(visibleArea);
    return visibleArea.toString();
  } //method
  // -------------------------------------------------------------------------------------------------------------------- getScreenSize
  @JavascriptInterface
  public String getScreenSize() {
    DisplayMetrics outMetrics = new DisplayMetrics();
    ((AppCompatActivity)context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
    // Width first, then height, in pixels; for example 1080,2280.
    return outMetrics.widthPixels + "," + outMetrics.heightPixels;
  } //method
  // -------------------------------------------------------------------------------------------------------------------- clearBrowserHistory
  @JavascriptInterface
  public void clearBrowserHistory(String _firstPage) {
    JsonParser parser = new JsonParser();
    // The sma.env cookie must hold a JSON object with a string activeHost field, or the parse
    // below throws.
    final String sEnv = readAppCookie("sma.env", "", false);
    // _firstPage is appended directly to activeHost, so the two must join into a valid URL, such
    // as a host without a trailing slash and a page starting with /page/.
    final String activeHost = parser.parse(sEnv).getAsJsonObject().get("activeHost").getAsString();
    ((MainActivity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((MainActivity)context).pendingClearBrowserHistory();
        ((MainActivity)context).getBrowser().loadUrl(activeHost + _firstPage);
      }
    });
  }
  // -------------------------------------------------------------------------------------------------------------------- createAppCookie
  @JavascriptInterface
  public void createAppCookie(String _name, String _value, long _expireAt) {
    // Overwrites any cookie of the same name and restarts its lifetime from now; _expireAt is a
    // duration, not a timestamp, because readAppCookie adds it to bakedAt.
    AppCookie appCookie = new AppCookie(_name, _value, _expireAt);
    SharedPrefHelper.setPref(context, SharedPrefHelper.PREF_COOKIE, _name, GSON.toJson(appCookie));
    Log.d(TAG, "createAppCookie : " + SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_COOKIE, _name, "JSON_ERROR"));
  } //method
  // -------------------------------------------------------------------------------------------------------------------- readAppCookie
  @JavascriptInterface
  public String readAppCookie(String _name, String _defaultValue, boolean _reset) {
    // A missing cookie reads as the serialized default record, so fromJson always receives JSON
    // here.
    String appCookie = SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_COOKIE, _name, GSON.toJson(AppCookie.getDefault(_name, _defaultValue)));
    AppCookie cookie = GSON.fromJson(appCookie, AppCookie.class);
    // A stored null value takes the default without any expiry check.
    if(cookie.value == null && _defaultValue != null) {
      cookie.value = _defaultValue;
    } else if(cookie.expireAt != -1) { //expireAt -1 은 유효기간이 없음
      // Example: with bakedAt 1000 and expireAt 500, the cookie expires once the clock passes
      // 1500; after that the default is returned and the entry is erased.
      if((cookie.bakedAt + cookie.expireAt) < System.currentTimeMillis()) { //유효기간이 만료됨
        cookie.value = _defaultValue;
        eraseAppCookie(_name);
      } else { //유효기간이 남아 있음
        if(_reset) {// bakedAt를 초기화한다.
          cookie.bakedAt = System.currentTimeMillis();
          // Stores the record again; createAppCookie stamps its own fresh bakedAt, so the lifetime
          // counts from this read.
          createAppCookie(_name, cookie.value, cookie.expireAt);
        }
      }
    }
    return cookie.value;
  } //method
  // -------------------------------------------------------------------------------------------------------------------- eraseAppCookie
  @JavascriptInterface
  public void eraseAppCookie(String _name) {
    SharedPrefHelper.removePref(context, SharedPrefHelper.PREF_COOKIE, _name);
  } //method
  // -------------------------------------------------------------------------------------------------------------------- getPushToken
  @JavascriptInterface
  public void getPushToken() {
    // The token is cached under push-token in settings. An empty cache starts an async Firebase
    // Messaging fetch, which stores the token and then hands it to the page.
    final String pushToken = SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_SETTINGS, "push-token", "");
    if(pushToken.equals("")) {
      FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(new OnCompleteListener<String>() {
          @Override
          public void onComplete(@NonNull Task<String> task) {
            if (!task.isSuccessful()) {
              // When the fetch fails, nothing is stored and the page gets no callback.
              Log.w(TAG, "Fetching FCM registration token failed", task.getException());
              return;
            }
            final String token = task.getResult();
            SharedPrefHelper.setPref(context, SharedPrefHelper.PREF_SETTINGS, "push-token", token);
            ((MainActivity)context).runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onCompletePushToken('" + token + "');");
              }
            });
          }
        });
    } else {
      ((MainActivity)context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((MainActivity)context).getBrowser().loadUrl("javascript:BRIDGE.onCompletePushToken('" + pushToken + "');");
        }
      });
    }
  } //method
  // -------------------------------------------------------------------------------------------------------------------- preventBackPress
  @JavascriptInterface
  public void preventBackPress(boolean _state) {
    ((MainActivity)context).setPreventBackPress(_state);
  } //method
  // -------------------------------------------------------------------------------------------------------------------- showToast
  @JavascriptInterface
  public void showToast(final String _message, final int _showDuration) {
    ((AppCompatActivity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // _showDuration goes to Toast as its duration, where 0 is short and 1 is long.
        Toast.makeText(context, _message, _showDuration).show();
      }
    });
  }
  // -------------------------------------------------------------------------------------------------------------------- vibrate
  @JavascriptInterface
  public void vibrate(String _patternString, boolean _loop) {
    Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    // With a comma the text is a pattern that alternates off and on durations in milliseconds:
    // 0,200,100,200 waits 0, vibrates 200, pauses 100, then vibrates 200. Repeat index 0 loops
    // from the start and -1 plays once. Without a comma the text is a single vibration length.
    // Non-numeric parts throw NumberFormatException.
    if(_patternString.indexOf(",") > -1) {
      String[] parts = _patternString.split(",");
      long[] pattern = null;
      if(parts != null) {
        pattern = new long[parts.length];
        for(int k = 0; k < parts.length; k++) {
          pattern[k] = Long.parseLong(parts[k]);
        }
        vibrator.vibrate(pattern, _loop ? 0 : -1);
      }
    } else {
      final long millis = Long.parseLong(_patternString);
      vibrator.vibrate(millis);
    }
  } //method
  // -------------------------------------------------------------------------------------------------------------------- cancelVibrate
  @JavascriptInterface
  public void cancelVibrate() {
    Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    // Stops any vibration that vibrate started, including a looping pattern.
    vibrator.cancel();
  } //method
  // -------------------------------------------------------------------------------------------------------------------- getSetting
  @JavascriptInterface
  public String getSetting(String _key, String _defaultValue) {
    // Settings share the PREF_SETTINGS store with the cached push-token key, so a key named
    // push-token here reads or replaces that token.
    return SharedPrefHelper.getPref(context, SharedPrefHelper.PREF_SETTINGS, _key, _defaultValue);
  } //method
  // -------------------------------------------------------------------------------------------------------------------- setSetting
  @JavascriptInterface
  public void setSetting(String _key, String _value) {
    SharedPrefHelper.setPref(context, SharedPrefHelper.PREF_SETTINGS, _key, _value);
  } //method
  // -------------------------------------------------------------------------------------------------------------------- getVersion
  @JavascriptInterface
  public String getVersion() {
    // Returns UNKNOWN when there is no context or the package lookup fails.
    if(context == null) return "UNKNOWN";
    String version = "UNKNOWN";
    try {
      PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
      version = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // do nothing
    }
    return version;
  } //method
  // -------------------------------------------------------------------------------------------------------------------- getPackageName
  @JavascriptInterface
  public String getPackageName() {
    // The package is looked up by the context's own package name, so when the lookup succeeds the
    // result is that same name.
    if(context == null) return "UNKNOWN";
    String pkgName = "UNKNOWN";
    try {
      PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
      pkgName = packageInfo.packageName;
    } catch (PackageManager.NameNotFoundException e) {
      // do nothing
    }
    return pkgName;
  } //method
} //class
