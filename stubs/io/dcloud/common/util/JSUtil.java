// Stand-in for DCloud's HTML5+ engine (not DCloud's code): values handed back to a page.
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSUtil {
    /** 页面可读的 JS 值：字符串加引号，其余原样 */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }
}
