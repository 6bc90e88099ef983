package com.zalderia.blueprint.util;

import com.zalderia.blueprint.util.text.StringEscapeUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on that need no Android: AppID text and the escaping of answers for the page. */
public class HelperRulesTest {

    @Test
    public void appIdParsesAndFormatsEachForm() {
        AppID full = AppID.fromFormatString("shop@d1#s1");
        assertEquals("shop", full.getAppId());
        assertEquals("shop@d1", full.getAppIdWithDomain());
        assertEquals("shop#s1", full.getAppIdWithServer());
        assertEquals("shop@d1#s1", full.getAppIdWithDomainServer());
        // no server: the domain-server form is the domain form
        assertEquals("shop@d1", AppID.fromFormatString("shop@d1").getAppIdWithDomainServer());
        // a server's collections: no app, so invalid as an app, but the server is kept
        AppID server = AppID.fromFormatString("#s1");
        assertTrue(AppID.isInValid(server));
        assertEquals("s1", server.getServerID());
        assertTrue(AppID.isInValid(AppID.fromFormatString(null)));
        // an app of another domain runs on that domain's server; one of the account's own domain has none
        assertEquals("d2", AppID.fromFormatString("shop@d2").validServerIDWithAccountDomain("d1").getServerID());
        assertNull(AppID.fromFormatString("shop@d1").validServerIDWithAccountDomain("d1").getServerID());
    }

    @Test
    public void jsonAnswerIsEscapedForAJsString() {
        // a JSON answer as the bridge puts it into javascript:...('%s')
        String json = "{\"m\":\"it's \\\"q\\\"\\n 5% 中/\"}";
        String escaped = StringEscapeUtils.escapeEcmaScript(json);
        assertEquals("{\\\"m\\\":\\\"it\\'s \\\\\\\"q\\\\\\\"\\\\n 5\\u0025 \\u4E2D\\/\\\"}", escaped);
        // nothing is left that could end the literal or the line, or that loadUrl would percent-decode
        assertFalse(escaped.matches("(?s).*([^\\\\]'|[\\n\\r\\u2028%]).*"));
        assertEquals("\\n\\u2028", StringEscapeUtils.escapeEcmaScript("\n\u2028"));
    }
}
