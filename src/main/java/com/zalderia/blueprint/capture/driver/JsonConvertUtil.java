/*
 * Turns BpUser objects into org.json values for the page side. toJsonArray walks a list and calls
 * toJsonObject for each user. toJsonObject starts from the JSON the user builds for itself and
 * then adds the id, name and photo fields.
 */
package com.zalderia.blueprint.capture.driver;

import com.zalderia.blueprint.host.model.BpUser;
import com.zalderia.blueprint.util.CollectionUtil;
import com.zalderia.blueprint.util.ExceptionHandler;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConvertUtil {
    public JsonConvertUtil() {
    }

    public static JSONArray toJsonArray(List<BpUser> users) {
        // A null or empty list gives a new empty array rather than null, so callers can always
        // iterate the result.
        if (CollectionUtil.isEmpty(users)) {
            return new JSONArray();
        } else {
            JSONArray array = new JSONArray();
            Iterator<BpUser> iterator = users.iterator();

            while (iterator.hasNext()) {
                BpUser user = iterator.next();
                JSONObject jsonObject = toJsonObject(user);
                // Users that are null, or whose own toJsonObject returns null, are left out, so
                // the array can be shorter than the list.
                if (jsonObject != null) {
                    array.put(jsonObject);
                }
            }

            return array;
        }
    }

    public static JSONObject toJsonObject(BpUser user) {
        if (user == null) {
            return null;
        } else {
            JSONObject obj = user.toJsonObject();
            if (obj == null) {
                return null;
            } else {
                try {
                    // The same user id is written under both keys. putOpt skips null values, so a
                    // null id or name leaves that key out.
                    obj.putOpt("userUniId", user.getUserId());
                    obj.putOpt("userId", user.getUserId());
                    obj.putOpt("userName", user.getName());
                    if (user.getHeaderUrl() != null) {
                        obj.putOpt("userPhoto", user.getHeaderUrl().toString());
                    }
                } catch (JSONException e) {
                    ExceptionHandler.getInstance().handleException(e);
                }

                return obj;
            }
        }
    }
}
