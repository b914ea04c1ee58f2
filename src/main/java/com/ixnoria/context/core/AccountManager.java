package com.ixnoria.context.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.context.api.model.internal.Account;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.PasswordCipher;
import com.ixnoria.context.internal.Preconditions;

import java.util.UUID;

/**
 * Process-wide account store backed by default SharedPreferences. init() must run before
 * getInstance(), or getInstance() throws.
 */
public class AccountManager {
  private static AccountManager instance;

  static final String tag = AccountManager.class.getSimpleName();

  private final Context context;
  private final SharedPreferences prefs;

  private PasswordCipher cipher;

  private Account account;

  /**
   * Initializes the manager which load user account from SharedPreferences.
   */
  public static void init(Context context) {
    // A second init is ignored and keeps the first context.
    if (instance == null) {
      instance = new AccountManager(context);
    } else {
      Logger.logWithThread(tag, "[warning] already initialized.");
    }
  }

  public static AccountManager getInstance() {
    if (instance == null) {
      throw new IllegalStateException("The manager is not initialized.");
    }
    return instance;
  }

  private AccountManager(Context context) {
    Preconditions.assertNotNull(context, "context");
    this.context = context;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    try {
      // On failure the error is logged and construction continues with cipher left null; the
      // uid is then neither stored nor loaded.
      this.cipher = PasswordCipher.getInstance(this.context);
    } catch (Exception e) {
      Logger.logError(tag, "[account] [ERROR] initializing cipher failed.");
    }
    // loadAccount always builds an Account, so account is non-null and isSignedIn() can call it
    // directly.
    this.account = loadAccount(this.context);
    Logger.logWithThread(tag, "[account] initialize : " + account.toString());
  }

  /**
   * Saves the given account info to local storage.
   * 
   * @param userAccount
   *          account info
   * @throws IllegalArgumentException
   *           if the given userAccount is null
   * @throws IllegalStateException
   *           if already signed in.
   */
  public void signIn(Account userAccount) throws IllegalStateException,
      IllegalArgumentException {
    // Validity is checked before anything is written, so a rejected sign-in leaves the stored
    // preferences untouched.
    Preconditions.requireNonNull(userAccount, "userAccount");
    if (isSignedIn()) {
      throw new IllegalStateException("Signed in already.");
    }
    saveAccount(context, userAccount);
    account = userAccount;
    Logger.logWithThread(tag, "[account] signIn: " + account.toString());
  }

  /**
   * Removes the stored account info and reloads the account from
   * SharedPreferences.
   * 
   * @throws IllegalStateException
   *           if not signed in.
   */
  public void signOut() {
    if (!isSignedIn()) {
      throw new IllegalStateException("Not signed in.");
    }
    clearAccount(context);
    // Reloading after the clear gives an Account built from defaults (-1 ids, null strings),
    // keeping account non-null.
    account = loadAccount(context);
    Logger.logWithThread(tag, "[account] signOut: " + account.toString());
  }

  public Account getAccount() {
    return account;
  }

  public boolean isSignedIn() {
    return account.isValid();
  }

  /**
   * Saves the account info to SharedPreferences.
   */
  private void saveAccount(Context context, Account userAccount) {
    Preconditions.assertNotNull(context, "context");
    Preconditions.assertNotNull(userAccount, "userAccount");
    // Only the uid is encrypted. The token is stored as given. Without a cipher the uid is not
    // stored, so the account holds for this process only.
    String encryptedUID = cipher != null ? cipher.encrypt(userAccount.getIxnoriaUid()) : null;
    prefs.edit()
        .putInt("app_id", userAccount.getAppId())
        .putString("alt_uid", encryptedUID)
        .putString("token", userAccount.getToken())
        .putLong("userid", userAccount.getUserId())
        .putLong("deviceId", userAccount.getDeviceId())
        .putLong("last_login_time",
            System.currentTimeMillis()).commit();
  }

  /**
   * Loads account info from SharedPreferences to construct an Account model.
   * 
   * The stored uid is decrypted by using PasswordCipher.
   * 
   * @return an Account model object.
   */
  private Account loadAccount(Context context) {
    Preconditions.assertNotNull(context, "context");
    // The -1 and null defaults are what a cleared or never-saved account loads as.
    int appId = prefs.getInt("app_id", -1);
    String encryptedUid = prefs.getString("alt_uid",
        null);
    String token = prefs.getString("token", null);
    long userId = prefs.getLong("userid", -1);
    long deviceId = prefs.getLong("deviceId", -1);
    StringBuilder sb = new StringBuilder();
    sb.append(" appId=").append(appId);
    sb.append(" encryptedUID=").append(encryptedUid);
    // The token is masked in the log line.
    sb.append(" token=").append(token != null ? "***" : null);
    sb.append(" userId=").append(userId);
    sb.append(" deviceId=").append(deviceId);
    Logger.logWithThread(tag,
        String.format("[account] retrive: %s", sb.toString()));
    String ixnoriaUid = null;
    if (encryptedUid != null && cipher != null) {
      ixnoriaUid = cipher.decrypt(encryptedUid);
    }
    return new Account.Builder().setAppId(appId).setIxnoriaUid(ixnoriaUid)
        .setToken(token).setUserId(userId).setDeviceId(deviceId).build();
  }

  /**
   * Remove the current stored account info from SharedPreferences.
   */
  private void clearAccount(Context context) {
    Preconditions.assertNotNull(context, "context");
    prefs.edit().remove("app_id")
        .remove("alt_uid")
        .remove("token")
        .remove("userid")
        .remove("deviceId")
        .remove("last_login_time").commit();
  }
  
  
  /**
   * Generated once and persisted. It survives sign-out because clearAccount does not remove it,
   * and changes only after clearTempDeviceId().
   */
  public String getTempDeviceId() {
    String tempDeviceId = prefs.getString("temp_device_id", null);
    if (tempDeviceId == null) {
      tempDeviceId = generateDeviceId();
      saveTempDeviceId(tempDeviceId);
    }
    return tempDeviceId;
  }
  
  public void clearTempDeviceId() {
    prefs.edit().remove("temp_device_id").commit();
  }
  
  
  private String generateDeviceId() {
    return UUID.randomUUID().toString();
  }
  
  private void saveTempDeviceId(String tempDeviceId) {
    prefs.edit()
    .putString("temp_device_id", tempDeviceId)
    .commit();
  }
}
