/*
 * Recognizes helper messages sent as JSON text and parses them into a TMResult whose content is an
 * NMContent. TextMessageManager calls parse first for every text, and a null result there means
 * the text is ordinary.
 */
package com.obnotix.im;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小助手消息：JSON {"type":n, "content":"...", "url":"页面", "args":["参数",..]}
 * type 2 链接到帖子，3 链接到回复，4 普通通知
 */
public class NotifierMessage {
    public static final int TYPE_THREAD = 2;
    public static final int TYPE_REPLY = 3;
    public static final int TYPE_NOTICE = 4;

    public static class NMContent {
        public String content;
        public String url;
        /**
         * Never null; it stays empty when args is absent.
         */
        public ArrayList<String> argsList = new ArrayList<String>();
    }

    public static boolean isNotifierMessage(int tmType) {
        // Only types 2 to 4 count here; TextMessageManager's own types 1 and 6 fall outside this
        // range.
        return tmType == TYPE_THREAD || tmType == TYPE_REPLY || tmType == TYPE_NOTICE;
    }

    // 返回消息类型与内容，不是小助手消息时返回null
    static TextMessageManager.TMResult parse(String text) {
        // The prefix check skips JSON parsing for ordinary text, so text with a leading space is
        // never a helper message.
        if (!text.startsWith("{"))
            return null;
        try {
            JSONObject obj = new JSONObject(text);
            int type = obj.getInt("type");
            // Valid JSON with any other type is treated as ordinary text.
            if (!isNotifierMessage(type))
                return null;
            NMContent nm = new NMContent();
            // content is required; a missing content or a non-integer type ends in the catch and
            // returns null. url and args are optional.
            nm.content = obj.getString("content");
            nm.url = obj.optString("url", "");
            JSONArray args = obj.optJSONArray("args");
            for (int i = 0; args != null && i < args.length(); i++)
                nm.argsList.add(args.getString(i));
            TextMessageManager.TMResult r = new TextMessageManager.TMResult();
            r.type = type;
            r.content = nm;
            return r;
        } catch (JSONException e) {
            return null;
        }
    }
}
