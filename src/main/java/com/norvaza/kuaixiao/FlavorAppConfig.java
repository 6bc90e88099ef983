/*
 * Computes once, at class load, the domain-qualified app id that KXUtil and MainActivity share.
 */
package com.norvaza.kuaixiao;

import com.zalderia.blueprint.util.AppID;

public class FlavorAppConfig {

	public static final String appIdWithDomain = AppID.build("YOUR_BLUEPRINT_APP_ID","0.blueprint","").getAppIdWithDomain();
}
