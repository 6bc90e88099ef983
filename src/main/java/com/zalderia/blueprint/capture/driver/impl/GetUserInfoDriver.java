/*
 * Answers "getUserInfo" with a user's profile as JSON, built inside ThreadUtil.execute and passed
 * back through the callback. The producer returns an Object whose type carries the outcome: a
 * JSONObject is success, a String is a failure message, and null fails without a message; accept
 * dispatches on that type. When the requested profile is the page's own user, the role tags of the
 * current app are read from that user's database and added.
 */
package com.zalderia.blueprint.capture.driver.impl;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.appmanager.db.AppInfoDB;
import com.zalderia.blueprint.capture.driver.JsonConvertUtil;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoDriver extends AbsDriver{

    @Override
    public String getSign() {
        return "getUserInfo";
    }

    @Override
    public void exec(final IPageContext pageContext, final JSONObject args, final DriverCallback callback) {
        if (pageContext == null){
            callback.onFailed(null);
            return;
        }
        ThreadUtil.execute(new Producer<Object>() {
            @Override
            public Object produce() {
                // A page with no logged-in user ends with a failure message before any account
                // lookup.
                if (TextUtils.isEmpty(pageContext.getUserUniId())){
                    return "未登录！";
                }
                BpAccount account = AccountManager.getInstance().getAccount(pageContext.getUserUniId());
                // The "userUniId" argument picks whose profile to fetch; when it is missing or
                // empty it falls back to the page's own user, so both cases query the caller.
                String userUniId = JsonUtil.getString(args,"userUniId",pageContext.getUserUniId());
                if (TextUtils.isEmpty(userUniId)){
                    userUniId = pageContext.getUserUniId();
                }
                BpUser user = Hoster.getUserInfo(account,userUniId);
                try {
                    JSONObject json = JsonConvertUtil.toJsonObject(user);
                    if (json!=null) {
                        // putOpt skips null values, so a null roleTags array leaves that key out.
                        json.putOpt("currentTime",System.currentTimeMillis());
                        if (TextUtils.equals(pageContext.getUserUniId(), userUniId)) {
                            json.putOpt("roleTags",queryRoleTags(userUniId,pageContext.getAppIdObj().getAppIdWithDomainServer()));
                        }
                    }
                    // A null json from toJsonObject reaches the consumer as null and fails with no
                    // message.
                    return json;
                }catch (JSONException e){
                    ExceptionHandler.getInstance().handle(e);
                }

                // Reached only when a JSONException was caught, including one from parsing role
                // tags, and reported as a failure message.
                return "获取用户信息失败！";
            }
        }, new Consumer<Object>() {
            @Override
            public void accept(Object result) {
                if (result != null && result instanceof JSONObject){
                    callback.onSuccess((JSONObject) result);
                }else if (result != null && result instanceof String){
                    callback.onFailed((String) result);
                }else {
                    callback.onFailed(null);
                }
            }
        });
    }

    /**
     * Looks up the app's AppInfo in the given user's database and parses its stored role tags as a
     * JSON array, so a stored ["a","b"] becomes a two-element array. Returns null when there is no
     * AppInfo or the tags are empty, and throws JSONException if the text is not a JSON array.
     */
    public final JSONArray queryRoleTags(String userUniId, String appId) throws JSONException{
        ISQLiteDatabase2 db = DBController.getInstance().getUserDatabase(userUniId);
        AppInfoDB infoDB = new AppInfoDB(db);
        AppInfo appInfo = infoDB.getAppInfo(appId);
        if (appInfo != null) {
            String userRoleTags = appInfo.getUserRoleTags();
            if (!TextUtils.isEmpty(userRoleTags)) {
                return new JSONArray(userRoleTags);
            }
        }
        return null;
    }

}
