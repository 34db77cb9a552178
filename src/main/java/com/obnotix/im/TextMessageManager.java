/*
 * Classifies text messages. Helper JSON is tried first through NotifierMessage; otherwise the text
 * is a face when it is exactly one bracket tag, and plain text when it is not. A lazily created,
 * unsynchronized singleton.
 */
package com.obnotix.im;

import java.util.regex.Pattern;

/**
 * 文本消息格式：普通文本、表情（单个表情UBB，如[s:1]）、小助手消息（见NotifierMessage）
 */
public class TextMessageManager {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_FACE = 6;

    /**
     * Matches the whole string. For example, "[s:1]" is a face, but "hi [s:1]" and "[S:1]" are
     * not, since the prefix must be lowercase letters.
     */
    private static final Pattern FACE = Pattern.compile("^\\[[a-z]+:[^\\[\\]]+\\]$");
    private static TextMessageManager sinstance = null;

    public static class TMResult {
        public int type;
        public Object content;
    }

    public static TextMessageManager getInstance() {
        if (sinstance == null)
            sinstance = new TextMessageManager();
        return sinstance;
    }

    public TMResult parser(String text) {
        TMResult r = NotifierMessage.parse(text);
        if (r != null)
            return r;
        r = new TMResult();
        r.type = FACE.matcher(text).matches() ? TYPE_FACE : TYPE_TEXT;
        r.content = text;
        return r;
    }

    public int parserType(String text) {
        return parser(text).type;
    }

    // 返回要发送的文本，null表示不发送
    public String buildTextMessage(String input) {
        // Null or whitespace-only input is not sent; any other input is returned untrimmed.
        if (input == null || input.trim().isEmpty())
            return null;
        return input;
    }

    public String buildFaceMessage(String faceName) {
        if (faceName == null || !FACE.matcher(faceName).matches())
            return null;
        return faceName;
    }
}
