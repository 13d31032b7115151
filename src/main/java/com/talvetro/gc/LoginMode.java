/*
 * Signs a player in for a game SDK through one shared instance. It either reuses an encrypted
 * access token kept in a local tokens table, or runs a three-step OAuth exchange through
 * OAuthRequest callbacks: get a request token, authorize it according to the login type, then swap
 * it for an access token. With a token in place, the account is verified and the player, game and
 * related data are pushed into DGCInternal. A new token is saved, and settings sync, product sync
 * and a config fetch start. Results go out as a switch-account broadcast and delegate calls, and a
 * Handler then keeps polling the server for pending purchase orders.
 */
package com.talvetro.gc;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvetro.analysis.SkyNetAgent;
import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.payment.PayableProduct;
import com.talvetro.gamecenter.payment.PaymentAPI;
import com.talvetro.gamecenter.payment.PaymentDelegate;
import com.talvetro.gamecenter.payment.PaymentError;
import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Item;
import com.talvetro.gamecenter.resource.Payment;
import com.talvetro.gamecenter.resource.PaymentResult;
import com.talvetro.gamecenter.utils.CryptUtils;
import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gc.offline.OffLineDB;
import com.talvetro.gc.offline.Offline;
import com.talvetro.gc.support.OfflineSupport;

import java.util.List;

public class LoginMode {
    
    private static final String TAG = "LoginMode";
    
    /**
     * Login types kept in mCurrentLoginType. They choose the authorization call in
     * onRetrieveRequestTokenSuccess, decide whether a failed login restores the old token, and are
     * sent as the "type" extra of the finish broadcast.
     */
    public static final int LOGIN_TYPE_BACKGROUND = 1;
    public static final int LOGIN_TYPE_LEDOU_USERNAME = 2;
    public static final int LOGIN_TYPE_SINA = 3;
    public static final int LOGIN_TYPE_USE_NEW_ACCOUNT = 4;
    public static final int LOGIN_TYPE_RENREN = 6;
    
    /**
     * Codes passed with the network-error toast, one for each OAuth step that can fail.
     */
    private static final int ERROR_REQUEST_TOKEN = 1001;
    private static final int ERROR_AUTHORIZE_TOKEN = 1002;
    private static final int ERROR_ACCESS_TOKEN = 1003;
    
    public static final String ACTION_LOGIN_SUCCESS = "login_success";
    public static final String ACTION_SWITCH_ACCOUNT_FINISHED = "switch_account_finished";
    
    /**
     * Starts as LOGIN_TYPE_BACKGROUND and is changed only by the explicit login methods, so
     * backgroundLogin keeps whatever type the last explicit login set.
     */
    private int mCurrentLoginType = LOGIN_TYPE_BACKGROUND;
    private String mLedouUserName;
    private String mLedouPassword;
    private String mSnsId;

    private static LoginMode sInstance;
    /**
     * One retry counter shared by the request-token step and account verification. It is reset to
     * 0 only when a request token arrives or verification succeeds.
     */
    private int mRetryRequestCount;
    
    private Context mApplicationContext;
    private DGCDelegate mDelegate;
    
    /**
     * Callback for achieving an access token.
     */
    public static interface AchieveAccessTokenCallback {
        public void onAchieveTokenSuccess(String token, String tokenSecret);
        public void onRetrieveAccessTokenFail(String msg);
    }
    
    /**
     * oauth verify delegate
     */
    private OAuthRequest.OAuthDelegate mAuthDelegate = new OAuthRequest.OAuthDelegate() {

        // Stores the request token secret as the current secret so the following authorization and
        // access-token calls use it. The login type then picks how the token is authorized.
        @Override
        public void onRetrieveRequestTokenSuccess(String requestToken, String tokenSecret) {
            mRetryRequestCount = 0;
            mDgcInternal.setAccessTokenSecret(tokenSecret);
            
            LogUtil.e(TAG,"loginType:" + mCurrentLoginType);
            switch (mCurrentLoginType) {
                case LOGIN_TYPE_BACKGROUND:
                // Background and new-account logins both authorize without credentials and are
                // tagged as a new account.
                case LOGIN_TYPE_USE_NEW_ACCOUNT:
                	mOAuthRequest.userLoginForAuthorizedRequestToken(requestToken,null,null,LOGIN_TYPE_USE_NEW_ACCOUNT);
                    break;
                case LOGIN_TYPE_LEDOU_USERNAME:
                    mOAuthRequest.userLoginForAuthorizedRequestToken(requestToken, mLedouUserName,
                            mLedouPassword,0);
                    break;
                case LOGIN_TYPE_SINA:
                case LOGIN_TYPE_RENREN:
                	// SNS logins pass the stored platform id along with the login type itself.
                	mOAuthRequest.userLoginForAuthorizedRequestTokenSns(requestToken, mSnsId,mCurrentLoginType);
                    break;
            }
        }
        
        @Override
        public void onRetrieveRequestTokenFail(String msg) {
        	 // Worked example: with LOGIN_RETRY_COUNT at 3 and the counter at 0, the first three
        	 // failures each retry and raise the count to 3. The fourth failure gives up, so four
        	 // requests are made in all.
        	 if(mRetryRequestCount >= Configuration.LOGIN_RETRY_COUNT){
        		 mDgcInternal.notifyLoginProcessStatus(false);
        		 sendSwitchAccountFinishedBroadCast(msg,false);
        		 // Puts back the previously stored token so the earlier session still works after
        		 // a failed account switch.
        		 switchFailedRestoreToken();
        		 mDgcInternal.makeErrorToast("无法连接到乐逗服务器，请检查网络", ERROR_REQUEST_TOKEN);
        	 }else{
        		 mRetryRequestCount++;
        		 LogUtil.e(TAG,"start retry requestCount" + mRetryRequestCount);
        		 mOAuthRequest.retrieveRequestToken();
        	 }
        }
        
        @Override
        public void onAuthorizeRequestTokenSuccess(String token, String verifier) {
            // Exchanges the authorized token and its verifier for the access token.
            mOAuthRequest.retrieveAccessToken(token, verifier);
        }

        @Override
        public void onAuthorizeRequestTokenFail(String msg) {
            mDgcInternal.notifyLoginProcessStatus(false);
            mDgcInternal.makeToast(msg);
            sendSwitchAccountFinishedBroadCast(msg,false);
            switchFailedRestoreToken();
        }

        @Override
        public void onRetrieveAccessTokenSuccess(String accessToken, String accessTokenSecret) {
            mDgcInternal.setAccessToken(accessToken);
            mDgcInternal.setAccessTokenSecret(accessTokenSecret);
            mDgcInternal.notifyAccessTokenReady(true);
            // Passes true so the newly obtained token is written to the tokens table once the
            // account checks out.
            retrieveAccountInfo(true);
        }

        @Override
        public void onRetrieveAccessTokenFail(String msg) {
            mDgcInternal.notifyLoginProcessStatus(false);
            sendSwitchAccountFinishedBroadCast(msg,false);
            switchFailedRestoreToken();
            mDgcInternal.makeErrorToast("无法连接到乐逗服务器，请检查网络", ERROR_ACCESS_TOKEN);
        }
    };
    /**
     * Declared after mAuthDelegate so field initialisation passes a non-null delegate. Both
     * delegates read mDgcInternal only inside callbacks, and by then the constructor has set it.
     */
    private OAuthRequest mOAuthRequest = new OAuthRequest(mAuthDelegate);
    /**
     * A completed sync and a succeeded sync both run the same four queued API calls that depend on
     * synced settings. A failed sync only logs and runs none of them.
     */
    private DevSettingsSynchronizer.SyncDelegate mSyncDelegate = new DevSettingsSynchronizer.SyncDelegate() {
        
        @Override
        public void onSyncFailed(String msg, int code) {
            LogUtil.e(TAG, "Sync settings failed, code: " + code);
        }
        
        @Override
        public void onSyncCompleted() {
            LogUtil.i(TAG, "Sync settings completed.");
            ApiCallQueue.getDefault().excuteApi("reportScore");
            ApiCallQueue.getDefault().excuteApi("updateAchievement");
            ApiCallQueue.getDefault().excuteApi("fetchFriendsLeaderboard");
            ApiCallQueue.getDefault().excuteApi("fetchGlobalLeaderboard");
        }
        
        @Override
        public void onSyncSucceeded() {
            LogUtil.i(TAG, "Sync settings onSyncSucceeded.");
            ApiCallQueue.getDefault().excuteApi("reportScore");
            ApiCallQueue.getDefault().excuteApi("updateAchievement");
            ApiCallQueue.getDefault().excuteApi("fetchFriendsLeaderboard");
            ApiCallQueue.getDefault().excuteApi("fetchGlobalLeaderboard");
        }
    };
    
    private final DevSettingsSynchronizer mSynchronizer = DevSettingsSynchronizer.getInstance();
    public static final int MSG_START_MONITOR = 100;
    
    private PayResultHandler mHandler;
    /**
     * Every message, whatever its what code, triggers one poll of pending orders.
     * MSG_START_MONITOR is the only code this class sends.
     */
    private class PayResultHandler extends Handler{
    
    	@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            paymentResult();
        }
    }
    
    private DGCInternal mDgcInternal;
    /**
     * Built lazily on the first call; synchronized so concurrent first calls still create a single
     * instance.
     */
    public static synchronized LoginMode getInstance() {
        if (sInstance == null) {
            sInstance = new LoginMode();
        }
        return sInstance;
    }
    
    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so the first
     * getInstance call must come from a thread that has one. The context and delegate are captured
     * once here and never refreshed.
     */
    private LoginMode() {
    	mHandler = new PayResultHandler();
    	mDgcInternal = DGCInternal.getInstance();
        mApplicationContext = mDgcInternal.getApplicationConext();
        mDelegate = mDgcInternal.getDelegate();
    }

    /**
     * USE乐逗 ACCOUNT
     * @param username
     * @param password
     */
    public void ledouAccountLogin(String username, String password) {
        mCurrentLoginType = LOGIN_TYPE_LEDOU_USERNAME;
        mLedouUserName = username;
        mLedouPassword = password;
        // force is true so any stored token is ignored and the typed credentials are always sent.
        beginLogin(true, false);
    }
    
    public void snsLogin(int loginType,String snsId){
    	mCurrentLoginType = loginType;
    	mSnsId = snsId;
    	beginLogin(true,false);
    }
    
    public void useNewAccount(){
    	mCurrentLoginType = LOGIN_TYPE_USE_NEW_ACCOUNT;
    	// Logs the current session out first, then always requests a brand-new token.
    	beginLogin(false,true);
    }
    
    /**
     * Logs in with the locally stored access token, or requests a new one
     * if none is stored.
     */
    public void backgroundLogin() {
        // Not forced, so a token stored in the table is reused when present and no OAuth round
        // trip happens.
        beginLogin(false, false);
    }
      
    /**
     * SwitchAccount function.
     * 
     * @param username
     * @param password
     */
    public void switchAccountWithLedouAccount(String username, String password) {
        ledouAccountLogin(username, password);
    }
    
    /**
     * force skips the stored token; newAccount logs out and starts fresh OAuth. The
     * login-in-progress flag is set first, and every terminal success or failure callback clears
     * it again.
     */
    private void beginLogin(boolean force, boolean newAccount) {
        mDgcInternal.notifyLoginProcessStatus(true);
        if (newAccount) {
            mDgcInternal.logout();
            mOAuthRequest.retrieveRequestToken();
        } else {
            // Verify local access token first
            String pkgname = mDgcInternal.getPackageName();
            Cursor cursor = mDgcInternal.getAccessTokenCursor();
            
            // Short-circuit order matters here: a null cursor is never moved. When force is true,
            // moveToNext still runs first, but the cursor is then closed and a new token requested
            // anyway. Only the first row of the cursor is read.
            if (cursor == null || !cursor.moveToNext() || force) {
                // Find no access token, request new one
                LogUtil.w(TAG, "Find no access token for pkg: " + pkgname);
                if (cursor != null) {
                	cursor.close();
                }
                mOAuthRequest.retrieveRequestToken();
            } else {
            	String encryptAccessToken = cursor.getString(cursor
            			.getColumnIndexOrThrow("access_token"));
            	String encryptTokenSecret = cursor.getString(cursor
            			.getColumnIndexOrThrow("token_secret"));
                cursor.close();
                CryptUtils cu = mDgcInternal.getCryptUtils();
                mDgcInternal.setAccessToken(cu
                		.decrypt(encryptAccessToken));
                mDgcInternal.setAccessTokenSecret(cu
                		.decrypt(encryptTokenSecret));
                mDgcInternal.notifyAccessTokenReady(true);
                // Passes false because this token was just loaded from the table and does not need
                // saving again.
                retrieveAccountInfo(false);
            }
        }
    }

    // 切换账号失败时需要恢复原始的access token
    private void switchFailedRestoreToken() {
    	// A background login has no earlier session to fall back to, so only the explicit login
    	// types restore the stored token.
    	if (mCurrentLoginType != LOGIN_TYPE_BACKGROUND) {
    		restoreToken();
    	}
    }
    
    private void restoreToken() {
    	CryptUtils cu = mDgcInternal.getCryptUtils();
        // Reads columns 3 and 4 by position from SELECT *, so it depends on the column order of
        // the tokens table. Only the first row is used, and with no row the in-memory token is
        // left as it is.
        Cursor c = SQLiteHelper.getDb(mApplicationContext).rawQuery("SELECT * FROM tokens", null);
        if (c.moveToNext()) {
        	String token = cu
        			.decrypt(c
        			.getString(3));
        	String tokenSecret = cu
        			.decrypt(c
        			.getString(4));
        	DGCInternal.getInstance().setAccessToken(token);
        	DGCInternal.getInstance().setAccessTokenSecret(tokenSecret);
        }
        c.close();
    }
    
    private void saveToken() {
    	mDgcInternal.clearAccessToken();
        CryptUtils cu = mDgcInternal.getCryptUtils();
        ContentValues values = new ContentValues();
        values.put("game_pkg",
                cu.encrypt(mDgcInternal.getPackageName()));
        // player_id is left out of the row when no current player is set.
        if (mDgcInternal.getCurrentPlayer() != null) {
           values.put("player_id",
                    cu.encrypt(mDgcInternal.getCurrentPlayer().id));
        }
        values.put("access_token",
                cu.encrypt(mDgcInternal.getAccessToken()));
        values.put("token_secret",
                cu.encrypt(mDgcInternal.getAccessTokenSecret()));
        // A failed insert returns -1 and is logged. An SQLiteException is caught and ignored, so
        // failing to store the token never stops the login.
        try {
            long rowid = SQLiteHelper.getDb(mApplicationContext).insert("tokens", null, values);
            if (-1 == rowid) {
                Log.e("LoginMode", "Insert into tokens fail.");
            } else {
                Log.i("LoginMode", "Insert success, row id: " + rowid);
            }
        } catch (SQLiteException e) {
        }
    }
    
    /**
     * saveToDatabase is true only for tokens obtained through OAuth in this session. On failure it
     * retries by calling itself until the shared counter reaches LOGIN_RETRY_COUNT.
     */
    public void retrieveAccountInfo(final boolean saveToDatabase) {
        Account.verifyAccount(new Account.AccountCallback() {
            @Override
            public void onFail(String msg) {
            	if(mRetryRequestCount >= Configuration.LOGIN_RETRY_COUNT){
            		// Only a login that fetched a new token rolls back to the stored one; a
            		// locally loaded token already matches the table.
            		if (saveToDatabase) {
	               	 	restoreToken();
            		}
            		mDgcInternal.notifyLoginProcessStatus(false);
	            	sendSwitchAccountFinishedBroadCast(msg,false);
            		mDgcInternal.makeToast("无法获取当前用户信息");
            	}else{
            		mRetryRequestCount++;
            		LogUtil.e(TAG,"start retry verify" + mRetryRequestCount);
            		retrieveAccountInfo(saveToDatabase);
            	}	
            }

            @Override
            public void onSuccess(Account result) {
            	// Resetting the counter gives the next login its full set of retries.
            	mRetryRequestCount =0;
            	mDgcInternal.setCurrentPlayer(result.player);
                mDgcInternal.setCurrentGame(result.game);
                mDgcInternal.setCurrentSecurity(result.security);
                mDgcInternal.setCurPlayerSinaInfo(result.sina);
                mDgcInternal.setCurrentChannel(result.channel);
                mDgcInternal.setCurrentRenren(result.renren);
                OffLineDB.saveLastLoginUser(result.player.id);
                SkyNetAgent.setUserId(result.player.id);
                DGCInternal.getInstance().updateServiceLastUser(result.player.id);
                OfflineSupport.lauch();
                // The token is saved before notifyAuthorized and the delegate callbacks run, so
                // listeners see it already stored.
                if (saveToDatabase) {
                    saveToken();
                }
                mDgcInternal.notifyAuthorized(true);
                mDgcInternal.notifyLoginProcessStatus(false);
                mDgcInternal.showAd(result.ads);
                
                if(mCurrentLoginType == LOGIN_TYPE_USE_NEW_ACCOUNT){
                    mDgcInternal.makeToast("创建新帐号成功");
                }
                if(mDelegate != null) {
                  mDelegate.onUserLoggedIn(DGCInternal.getInstance().getCurrentPlayer());
            	  mDelegate.onUserLoggedIn();
                }
                sendSwitchAccountFinishedBroadCast("登录成功",true);
                LogUtil.e(TAG, "currentAd:" + (result.ads != null ? result.ads.currentAd : null));
                // No welcome toast for a newly created account
                if (result.ads != null && "-1".equals(result.ads.currentAd) && mCurrentLoginType!= LOGIN_TYPE_USE_NEW_ACCOUNT) {
                    mDgcInternal.makeToast(result.player.nickname+" 欢迎加入乐逗游戏!");
                }
                // The delegate is registered before the syncs start so that their completion runs
                // the queued API calls.
                mSynchronizer.prepareDelegate(mSyncDelegate);
                mSynchronizer.syncAchievements();
                mSynchronizer.syncLeaderboards();
                PaymentAPI.getInstance(mApplicationContext).syncProductsInternal();
                ApiCallQueue.getDefault().excuteApi("syncProducts");
                long lastPostCon = mDgcInternal.getBasicConfigLong("key_post_config");
                // A stored value of -1 counts as never fetched.
                long diffCurrent = System.currentTimeMillis() - lastPostCon;
                // Fetch configs at most once a week
                if( lastPostCon == -1 || diffCurrent >= Configuration.CONFIG_QUERY_OFFLINE_INTERVAL){
                	LogUtil.e(TAG, "start get config");
                	Offline.getConfigs(result.game.id, new Offline.OfflineCallback() {
                		
						@SuppressWarnings("deprecation")
						public void onSuccess() {
							// The timestamp is written only on success, so a failed config fetch
							// is tried again at the next login.
							mDgcInternal.basicConfig("key_post_config", System.currentTimeMillis());
						}
						public void onFail(String error) {}
					});
                }
                mDgcInternal.postPlayerProperty();
                // Drops any pending poll messages before scheduling the next one, so repeated
                // logins do not start parallel poll chains. The first poll runs 30 seconds after
                // login.
                mHandler.removeCallbacksAndMessages(null);
        		mHandler.sendEmptyMessageDelayed(MSG_START_MONITOR, 30000);
            }
        });
    }
    
    /**
     * Both parse methods hand the identifier straight to the settings synchronizer.
     */
    public String parseLeaderboardIdentifier(String localLeaderboardIdentifier) {
        return mSynchronizer.parseLeaderboardIdentifier(localLeaderboardIdentifier);
    }
    
    public String parseAchievementIdentifier(String localAchievementIdentifier) {
        return mSynchronizer.parseAchievementIdentifier(localAchievementIdentifier);
    }
    
    @SuppressWarnings("deprecation")
    private void sendSwitchAccountFinishedBroadCast(String loginState,boolean loginSuc) {
        // Receivers get the message text, a success flag and the current login type.
        Intent intent = new Intent(ACTION_SWITCH_ACCOUNT_FINISHED);
        intent.putExtra("loginState", loginState);
        intent.putExtra("loginSuc", loginSuc);
        intent.putExtra("type", mCurrentLoginType);
        mApplicationContext.sendBroadcast(intent);
    }
    
    /**
     * Gets a fresh access token through a separate OAuthRequest, so mOAuthRequest,
     * mCurrentLoginType and the retry counter are left untouched. There are no retries here. On
     * success the token is saved, but the account is not verified.
     */
    public void achieveAccessToken(final AchieveAccessTokenCallback callback){
        final OAuthRequest oAuthRequest = new OAuthRequest();
        OAuthRequest.OAuthDelegate authDelegate = new OAuthRequest.OAuthDelegate() {
            @Override
            public void onRetrieveRequestTokenSuccess(String requestToken, String tokenSecret) {
                // Writes into the shared DGCInternal secret, replacing the current session's
                // secret.
                mDgcInternal.setAccessTokenSecret(tokenSecret);
                // Authorizes a fresh account the same way the background path does.
                oAuthRequest.userLoginForAuthorizedRequestToken(requestToken, null, null,LOGIN_TYPE_USE_NEW_ACCOUNT);
            }
            
            @Override
            public void onRetrieveRequestTokenFail(String msg) {
                mDgcInternal.notifyLoginProcessStatus(false);
                
                mDgcInternal.makeErrorToast("无法连接到乐逗服务器，请检查网络", ERROR_REQUEST_TOKEN);
                callback.onRetrieveAccessTokenFail(msg);
                LogUtil.e(TAG, "logError:"+msg);
            }
            
            @Override
            public void onAuthorizeRequestTokenSuccess(String token, String verifier) {
                oAuthRequest.retrieveAccessToken(token, verifier);
            }

            @Override
            public void onAuthorizeRequestTokenFail(String msg) {
                mDgcInternal.notifyLoginProcessStatus(false);
                mDgcInternal.makeErrorToast("无法连接到乐逗服务器，请检查网络", ERROR_AUTHORIZE_TOKEN);
                callback.onRetrieveAccessTokenFail(msg);
                LogUtil.e(TAG, "logError:"+msg);
            }

            @Override
            public void onRetrieveAccessTokenSuccess(String accessToken, String accessTokenSecret) {
                mDgcInternal.setAccessToken(accessToken);
                mDgcInternal.setAccessTokenSecret(accessTokenSecret);
                mDgcInternal.notifyAccessTokenReady(true);
                saveToken();
                callback.onAchieveTokenSuccess(accessToken, accessTokenSecret);
            }

            @Override
            public void onRetrieveAccessTokenFail(String msg) {
                mDgcInternal.notifyLoginProcessStatus(false);
                mDgcInternal.makeErrorToast("无法连接到乐逗服务器，请检查网络", ERROR_ACCESS_TOKEN);
                callback.onRetrieveAccessTokenFail(msg);
            }
        };
        
        // The delegate has to be set before the request starts, because this OAuthRequest was
        // created without one.
        oAuthRequest.setDelegate(authDelegate);
        oAuthRequest.retrieveRequestToken();
    }
    
    public int getCurrentLoginType(){
    	return mCurrentLoginType;
    }
    
    private void paymentResult(){
    	final PaymentAPI paymentApi = PaymentAPI.getInstance(mApplicationContext);
   		final PaymentDelegate paymentDelegate = paymentApi.getDelegate();
    	// While products are missing or still syncing, no orders are checked and the poll is
    	// rescheduled one minute later.
    	if(paymentApi.productsList() == null || paymentApi.productsList().size() == 0){
    		mHandler.sendEmptyMessageDelayed(MSG_START_MONITOR, 60 * 1000);
    		LogUtil.e(TAG, "products syn failed or on going");
    		return;
    	}
    	final List<Payment> payRequests = paymentApi.purcharseRequests();
        // With no pending requests it returns without rescheduling. Polling then stops until the
        // handler gets another message, for example through getPayHandler or the next login.
        if(payRequests == null || payRequests.size() <= 0){
        	return;
        }
        Payment.CheckOrderCallback orderCallback = new Payment.CheckOrderCallback() {
			
			public void onSuccess(List<PaymentResult> paymentResults) {
				 int len = paymentResults.size();
				 for(int i=0; i<len; i++) {
					 PaymentResult result = paymentResults.get(i);
					 String goodIdStr = result.product.identifier;
					 // Results whose product identifier matches no known item are skipped, and
					 // their requests stay queued for later polls.
					 Item item = paymentApi.findItemByIdentifier(goodIdStr);
					 if(item == null){
					     continue;
					 }
					 PayableProduct product = item.toPayableProduct();
					 // Status 1 reports the purchase, records it for analytics and removes the
					 // request. Status 2 leaves the request pending. Status 3 reports a failure
					 // with error -1 and removes the request. Any other status is ignored.
					 if (result.status == 1) {
					     if (null != paymentDelegate) {
					         paymentDelegate.onProductPurchased(product);
					     }
					     SkyNetAgent.onPurchased(item.product.identifier,item.product.price,result.paymethod+"");
					     paymentApi.removePurchaseRequest(result.order_id);
					 } else if (result.status == 2) {
					     //paying
					 } else if (result.status == 3) {
					     if (null != paymentDelegate) {
					         paymentDelegate.onProductPurchaseFailed(product, new PaymentError(-1));
					     }
					     paymentApi.removePurchaseRequest(result.order_id);
					 }
				 }
				 // After a successful check the next poll comes 10 minutes later, against 1 minute
				 // after a failed check.
				 mHandler.sendEmptyMessageDelayed(MSG_START_MONITOR, Configuration.PAYRESULT_INTERNAL);
			}
			
			public void onFail(String msg) {
				// A failed order check polls again after one minute.
				mHandler.sendEmptyMessageDelayed(MSG_START_MONITOR, 60 * 1000);
			}
		};
        Payment.checkOrder(payRequests, orderCallback);
    }
    
    /**
     * Exposes the poll handler so other code can start or cancel the order polling.
     */
    public Handler getPayHandler(){
    	return mHandler;
    }
}
