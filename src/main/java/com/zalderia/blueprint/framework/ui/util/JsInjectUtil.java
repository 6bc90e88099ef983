/*
 * Builds the snippet that sets window.host to a JSON HostEnv describing the page's user, app id,
 * version, extra data and app address. It also recognises the script URLs that should have that
 * snippet appended.
 */
package com.zalderia.blueprint.framework.ui.util;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.framework.appenv.HostEnv;
import com.zalderia.blueprint.framework.appenv.HostEnvUtil;
import com.zalderia.blueprint.util.JsonUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsInjectUtil {

    /**
     * Matches URLs ending in "jlantu-", then non-space characters, then ".js". A URL ending in
     * .../jlantu-core.js matches. A trailing query such as ?v=1 prevents a match because of the $
     * anchor.
     */
    public static Pattern jsInjectPattern = Pattern.compile("jlantu-\\S+\\.js$");

    public static String getInjectScript(IPageContext pageContext, String customData, String appAddress){
        HostEnv env = HostEnvUtil.createHostEnv(pageContext.getUserUniId(),
                pageContext.getAppIdObj(), customData, pageContext.getVersion());
        env.getAppEnv().setAppAddress(appAddress);

        String parentHost = JsonUtil.toJson(env);
        // The blank lines on both sides keep the assignment apart from the script text it is
        // concatenated to.
        return String.format("\n\n" +
                "window.host=%1$s" +
                "\n\n", parentHost);
    }

    public static boolean isInjectScript(String str){
        Matcher matcher = jsInjectPattern.matcher(str);
        return matcher.find();
    }
}
