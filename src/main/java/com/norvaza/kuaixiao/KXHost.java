package com.norvaza.kuaixiao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalderia.blueprint.host.BpHost;
import com.zalderia.blueprint.host.Callback;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.BpNotify;
import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.util.LogUtil;

import java.security.SecureRandom;

/**
 * 快销作为SDK宿主：提供Context、数据库密钥、用户信息，接收SDK的通知。
 */
public class KXHost implements BpHost {

    public static final String SP_NAME = "kx_host";
    public static final String KEY_SQLITE_KEY = "sqlite_key";

    public Context context;

    public KXHost(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Made once per installation (random, kept in the app's private preferences), so the
     * encrypted config database opens with the same key on every start.
     */
    @Override
    public synchronized String getSqliteKey() {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String key = sp.getString(KEY_SQLITE_KEY, null);
        if (TextUtils.isEmpty(key)) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            key = sb.toString();
            sp.edit().putString(KEY_SQLITE_KEY, key).commit();
        }
        return key;
    }

    /**
     * The app keeps no user profile of its own: the account's own user is what the account holds
     * (id, name and its properties); any other user is known by id only. Null without a user id.
     */
    @Override
    public BpUser getUserInfo(BpAccount account, String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        BpUser user = new BpUser(userId, userId);
        if (account != null && TextUtils.equals(account.getUserId(), userId)) {
            if (!TextUtils.isEmpty(account.getName())) {
                user.setName(account.getName());
            }
            user.addProperties(account.properties);
        }
        return user;
    }

    @Override
    public void onBpNotify(BpAccount account, BpNotify notify) {
        LogUtil.info("KX_HOST", "notify type=" + notify.type + ", account=" + (account == null ? null : account.getUserId()));
    }

    /**
     * The app offers the SDK no host functions (1001, a file by resource id, included): false,
     * and the callback is not called.
     */
    @Override
    public boolean execFunc(int key, String param, Callback callback) {
        LogUtil.info("KX_HOST", "execFunc not supported: " + key);
        return false;
    }
}
