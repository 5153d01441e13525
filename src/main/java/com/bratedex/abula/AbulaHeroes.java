/*
 * Runs the game activity: it loads the native libraries, lays out the GL surface view and the
 * banner ad, and routes commands raised by the native side to dialogs, the analytics tracker and
 * the billing service. Those commands arrive through the OnUserCmd, OnAnalyticsPage,
 * OnAnalyticsEvent and OnPurchase overrides. Billing results come back on the inner purchase
 * observer, which reports each outcome to the surface view as PURCHASE_OK or PURCHASE_FAIL.
 * onCreate must run first, because it sets up the package-derived paths, the version and device id
 * appended to analytics events, and the billing, tracker and ad objects every other method uses.
 * Separately, a bitmask of related installed packages is pushed to native code whenever it
 * changes, and an ad archive is downloaded and unpacked into the app's data directory.
 */
package com.bratedex.abula;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.bratedex.dungeons.BillingService;
import com.bratedex.dungeons.Consts;
import com.bratedex.dungeons.PurchaseObserver;
import com.bratedex.dungeons.ResponseHandler;

import edu.gvsu.masl.asynchttp.Decompress;
import edu.gvsu.masl.asynchttp.HttpConnection;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AbulaHeroes extends Cocos2dxActivity{
    /**
     * Result codes passed to mGLView.onPurchase along with the product id; every failure path in
     * this class uses PURCHASE_FAIL.
     */
    private static final int PURCHASE_OK = 0;
    private static final int PURCHASE_FAIL = 1 ;
    
    private Cocos2dxGLSurfaceView mGLView;
    private AdView mAdView;
    
    // ads
    private String PackageName;
    /**
     * Set in onCreate from the package name; AdDir ends with a slash so the archive name can be
     * concatenated onto it, and downloadAdStage unpacks into AdDir.
     */
    private  String AdDir ;
    private  String AdFileName;
    private String AdUrl ;
    
    // versions
    private String VersionName_ = "unkown";
    /**
     * Appended to the label of every analytics event; the placeholder stays if the lookups in
     * onCreate fail.
     */
    private String Id_ = "unkown";
    
    // InApp Billing
    private BillingService mBillingService;
    private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
    /**
     * Set only by onBillingSupported, so until the billing service answers, OnPurchase reports
     * failure and inapp.restore is ignored.
     */
    private boolean mSupportInAppBilling = false;
    private String mPayloadContents = null;
    
    /**
     * Last bitmask sent to native code; starting at 0 means a first scan that finds no related app
     * sends nothing.
     */
    private int mInstalledApp = 0;
    
    // Google Analytics
    private GoogleAnalyticsTracker mTracker;
    
    static {
        // Loaded in the static initializer so native methods such as nativeSetInstalledApp are
        // bound before any instance runs.
        System.loadLibrary("cocos2d");
        System.loadLibrary("cocosdenshion"); 
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mSupportInAppBilling = false;
        String pkg= getApplication().getPackageName();
        super.setPackageName(pkg);
        
        PackageName = pkg;
        AdDir = "/data/data/" + pkg + "/";
        AdFileName = AdDir + "ad_push_stage.zip";
        AdUrl = "http://push.example/androidpush.php?app="
                + pkg;
        
        //get app version
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
            VersionName_ = pi.versionName; 
            // versionName can be null for a package that declares none, so the placeholder is
            // restored.
            if (VersionName_ == null){
                VersionName_ = "unkown";
            }
        } catch (Exception e) {
        }
        
        //get mobile id
        try {
            // Any exception is swallowed, leaving the placeholder in place.
            Id_ = Settings.System.getString(getContentResolver(), 
                    Settings.Secure.ANDROID_ID);
            if( Id_ == null){
                Id_ = "unkwon";
            }
        } catch (Exception e) {
        }
        
        // Keeps the display on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.game_demo);
        
        mGLView = findViewById(R.id.game_gl_surfaceview);
        mGLView.setTextField( this.findViewById( R.id.textField ) );
        
        //get screen size
        mGLView.post(new Runnable() {      
            // Runs from the view's message queue after layout, when getHeight and getWidth return
            // the laid-out size rather than 0.
            public void run() {
                Cocos2dxActivity.screenHeight = mGLView.getHeight();
                Cocos2dxActivity.screenWidth = mGLView.getWidth();
            }
        });
        
        // Find the adView
        mAdView = this.findViewById(R.id.adView);

         // Initiate a generic request to load it with an ad
         AdRequest adRequest = new AdRequest();
         mAdView.loadAd(adRequest);
         
         //InApp Purchase
         mDungeonsPurchaseObserver = new DungeonsPurchaseObserver();
         mBillingService = new BillingService();
         mBillingService.setContext(this);
         
         // Registered before checkBillingSupported so an observer is in place to receive the
         // onBillingSupported callback.
         ResponseHandler.register(mDungeonsPurchaseObserver);
         mBillingService.checkBillingSupported();

         // Initial scan; the result reaches native code only if some related package is installed.
         checkInstalledPackage();

        // start analytics session
        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.startNewSession("UA-XXXXXXXX-X", 30, this);
        
        // Starts the download asynchronously; the Handler built there handles the result later.
        downloadAdStage();
    }
  
    @Override
    protected void onStart() {
        super.onStart();
        
        // Paired with the unregister in onStop, so purchase callbacks reach the observer only
        // while the activity is started.
        ResponseHandler.register(mDungeonsPurchaseObserver);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Unregister observer
        ResponseHandler.unregister(mDungeonsPurchaseObserver);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection, and the analytics session is closed after it.
        mBillingService.unbind();

        mTracker.stopSession();
    }
    
    @Override
    protected void OnUserCmd(String cmd){
        // Commands are matched exactly; an unknown command does nothing, and a null cmd would
        // throw on equals.
        if( cmd.equals("hide_ad")){
            mAdView.setVisibility( View.INVISIBLE );
        }else if( cmd.equals("show_ad")){
            mAdView.setVisibility( View.VISIBLE);
        }else if( cmd.equals("fullversion")){
            showFullVersion();
        }else if( cmd.equals("exit")){
            exitApp();
        }else if( cmd.equals("inapp.restore") ){
            if( mSupportInAppBilling ){
                mBillingService.restoreTransactions();
            }
        }else if( cmd.equals("installed.app") ){
            // Rescans so native code gets a fresh bitmask, for example after the user installs a
            // related app.
            checkInstalledPackage();
        }
    }
    
    @Override
    protected void OnAnalyticsPage(String url) {
        // A leading slash is added, so "menu" is tracked as "/menu".
        mTracker.trackPageView( "/" + url);
    }
    
    @Override
    protected void OnAnalyticsEvent(String category) {
        // Only input with exactly three comma-separated fields is tracked; "exit,rate,0" becomes
        // category "exit", action "rate" and label "0|version=…|id=…". A label containing a comma
        // yields four fields and the event is dropped. The event value is always 0.
        String[] str = category.split(",");
        if (str.length == 3) {
            // add app version, id
            str[2] = str[2] + "|version=" + VersionName_ + "|id=" + Id_;
            mTracker.trackEvent(str[0], str[1], str[2], 0);
        }
    }
    
    @Override
    protected void OnPurchase(String productId){
        // Short-circuits: requestPurchase is never called when billing is unsupported, and a false
        // return from it is treated the same way.
        if (!mSupportInAppBilling 
                || !mBillingService.requestPurchase(productId, mPayloadContents) ) {
            showMessageBox("Can't make purchases", "The Market billing service is not available at this time.");
            mGLView.onPurchase(productId, PURCHASE_FAIL);
        }   
    }

    @Override
    protected void onPause(){
        super.onPause();
        
        mGLView.onPause();
    }
    
    @Override
    protected void onResume(){
        super.onResume();

        mGLView.onResume();
    }
    
    private void exitApp()
    {
        // Offers three choices: the Buy and Rate buttons open store pages and log an event, and
        // only Exit actually ends the process.
        AlertDialog dlg =
            new AlertDialog.Builder(this)
                .setTitle("Abula Heroes Full Version")
                .setMessage("1.Two Campaigns(Sabinis and Ozera, 50 maps) \n2.New tower, Ballista(splash damage)\n3.More equip items\n4.Reward more gold\n5.No ads")
                .setPositiveButton( "Buy",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dlg,
                                int which )
                        {
                            Uri uri = Uri.parse("market://details?id=com.bratedex.abulatowerdefense");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it); 
                            
                            // record analytics
                            OnAnalyticsEvent("exit,fullverion,0");
                        } 
                    }
                 )
                 .setNeutralButton( "Rate",
                         new DialogInterface.OnClickListener()
                         {
                             public void onClick( DialogInterface dlg,
                                     int which )
                             {
                                 Uri uri = Uri.parse("market://details?id=" + PackageName );
                                 Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                 startActivity(it); 
                                 
                                 // record analytics
                                 OnAnalyticsEvent("exit,rate,0");
                             } 
                         }
                      )
                 .setNegativeButton( "Exit",
                     new DialogInterface.OnClickListener()
                     {
                         public void onClick( DialogInterface dlg,
                                 int which )
                         {
                             // The GL view is paused before the activity finishes and the process
                             // exits.
                             mGLView.onPause();
                             finish();
                             System.exit(0);
                            } 
                     }
                 )
                 .create();
                 dlg.show();
    }
    
    private void showFullVersion(){
        // Single-button dialog; Ok opens the same store page as Buy in exitApp, logged with a
        // label of 1 instead of 0.
        AlertDialog dlg =
                new AlertDialog.Builder(this)
                    .setTitle("Abula Heroes Full Version")
                    .setMessage("1.Two Campaigns(Sabinis and Ozera, 50 maps) \n2.New tower, Ballista(splash damage)\n3.More equip items\n4.Reward more gold\n5.No ads")
                    .setPositiveButton( "Ok",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dlg,
                                    int which )
                            {
                                Uri uri = Uri.parse("market://details?id=com.bratedex.abulatowerdefense");
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it); 

                              //Analytics
                                OnAnalyticsEvent("exit,fullverion,1");
                            } 
                        }
                     )
                     .create();
                     dlg.show();
    }
    
  private void checkInstalledPackage() {
      // Rebuilt from zero on every call, so an uninstalled app clears its bit. With the first and
      // third packages installed, the mask is 0x01 | 0x04 = 0x05.
      int installedApp = 0;
      List<ApplicationInfo> list = getPackageManager()
              .getInstalledApplications(PackageManager.GET_META_DATA);

      // one bit per related app found on the device
      for( ApplicationInfo info : list){
          if( info.packageName.equals("com.bratedex.abula")){
              installedApp |= 0x01;
          }
          else if( info.packageName.equals("com.bratedex.abulatowerdefense")){
              installedApp |= 0x02;
          }
          else if( info.packageName.equals("com.bratedex.herodefense")){
              installedApp |= 0x04;
          }
          else if( info.packageName.equals("com.bratedex.herodefenselite")){
              installedApp |= 0x08;
          }
      }
      
      // Native code is called only when the mask differs from the last value sent.
      if( mInstalledApp != installedApp){
          mInstalledApp = installedApp;
          nativeSetInstalledApp(mInstalledApp);
      }
  }  
    
    protected void downloadAdStage(){
        try {
            // Built on the calling thread, which is the main thread when called from onCreate, so
            // handleMessage runs there; what 1 carries the failure exception in obj, and what 2
            // means the file is written.
            Handler oHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1:
                        // Download failed
                        Exception oError = (Exception)msg.obj;
                        oError.printStackTrace();
                        break;
     
                    case 2:
                        // Download succeeded: unpack and remove the archive
                        if (entriesWithin(AdFileName, AdDir)) {
                            Decompress oDecompress = new Decompress(AdFileName, AdDir);
                            oDecompress.unzip();
                        }
                        DeleteFile(AdFileName);
                        break;
                    }
                }
            };

            // Exceptions thrown while starting the request are ignored, so a failed start leaves
            // no file and no callback.
            new HttpConnection(oHandler).file(AdUrl, AdFileName);
        }
        catch(Exception e){  
        }
    }

    private boolean entriesWithin(String a_zip, String a_dir){
        ZipFile zip = null;
        try{
            // The separator is appended so a sibling such as "/data/data/pkgX" cannot pass as
            // being inside "/data/data/pkg/"; an entry "../x" resolves outside and fails the
            // check.
            String base = new File(a_dir).getCanonicalPath() + File.separator;
            zip = new ZipFile(a_zip);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String target = new File(a_dir, entries.nextElement().getName()).getCanonicalPath();
                // The separator is added to the target too, so an entry naming the directory
                // itself, such as "./", still matches.
                if (!(target + File.separator).startsWith(base)) {
                    return false;
                }
            }
            return true;
        }
        catch(Exception e){
            // An unreadable or corrupt archive counts as failing the check, so it is deleted
            // without being unpacked.
            return false;
        }
        finally{
            // Closed in finally so every return path, including the early false, releases the
            // file.
            if (zip != null) {
                try{
                    zip.close();
                }
                catch(IOException e){
                }
            }
        }
    }

    /**
     * Returns false when the file is missing or cannot be removed; exceptions are swallowed.
     */
    private boolean DeleteFile(String a_file){
        boolean nRet = false;
        try{
            File file = new File(a_file);
            nRet = file.delete();
        }
        catch(Exception e){
        }   
        return nRet;
    }

    /**
     * Formats the current local time to the second, returning the placeholder if formatting
     * throws.
     */
    private String GetCurTime(){
        String aRet = "unkown";
        try{
            Date curDate = new Date();
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            aRet = myFmt.format(curDate);
        }
        catch(Exception e){
        }

        return aRet;
    }
    
    /**
     * Bridges billing callbacks to the analytics tracker and the GL view; it is an inner class so
     * it can write mSupportInAppBilling directly.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver  {
        public DungeonsPurchaseObserver() {
            super(AbulaHeroes.this);
            
        }
        
        @Override
        public void onBillingSupported(boolean supported) {
            mSupportInAppBilling = supported;
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                String orderId, long purchaseTime, String developerPayload) {
            // Logged before the state is checked, so every state change is tracked; an itemId
            // containing a comma adds a field and the event is dropped by OnAnalyticsEvent.
            OnAnalyticsEvent("inapp," + itemId + "," + purchaseState + "|itemId=" + itemId 
                    + "|orderid=" + orderId + "|payLoad=" + developerPayload );
            
            // Only non-PURCHASED states are reported here; success reaches the GL view from
            // onRequestPurchaseResponse when the result is RESULT_OK.
            if (Consts.PurchaseState.PURCHASED != purchaseState ){
                 showMessageBox("purchase failed", "purchase failed, you can try again later.");
                 mGLView.onPurchase(itemId, PURCHASE_FAIL);
            }
        }

        @Override
        public void onRequestPurchaseResponse(String itemId, Consts.ResponseCode responseCode) {
            OnAnalyticsEvent("inapp," + itemId + "," + responseCode);
            
            // A user cancellation reports failure without a message box, while every other non-OK
            // code also shows one.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                mGLView.onPurchase(itemId, PURCHASE_OK);
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                // canceled
                mGLView.onPurchase(itemId, PURCHASE_FAIL);
            } else {
                showMessageBox("purchase failed", "purchase failed, you can try again later..");
                mGLView.onPurchase(itemId, PURCHASE_FAIL);
            }
        }
        
    };
    
    /**
     * Receives the bitmask built in checkInstalledPackage, one bit per related package.
     */
    private static native void nativeSetInstalledApp(int installedApp);
}
