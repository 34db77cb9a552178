/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners);
   the pictures and voices it keeps are served over http on loopback. */
package com.alibaba.wukong.im;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IMEngine {
    static class Data {
        final List<Message> messages = new ArrayList<Message>();
        int unread;
        String draft = "";
    }

    private static Context scontext;
    private static Handler shandler;
    private static final Map<Class<?>, Object> sservices = new HashMap<Class<?>, Object>();
    private static final Map<Long, String> stokens = new HashMap<Long, String>();
    private static final Map<Long, User> susers = new HashMap<Long, User>();
    private static final Map<String, Conversation> sconversations = new LinkedHashMap<String, Conversation>();
    private static final Map<String, Data> sdata = new HashMap<String, Data>();
    private static long slastId, slastTime;
    private static HttpServer shttp;

    public static void setUserAvailable(boolean available) {
    }

    public static void launch(Context context) {
        scontext = context.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getIMService(Class<T> type) {
        Object s = sservices.get(type);
        if (s == null) {
            try {
                s = type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(type.getName());
            }
            sservices.put(type, s);
        }
        return (T) s;
    }

    // ---- what the IM server learns from elsewhere, the other side of the service ----

    /** An account, as the forum's server registers it with the IM service. */
    public static synchronized void register(long openId, String token, String nickname, String avatar) {
        stokens.put(openId, token);
        susers.put(openId, new User(nickname, avatar));
    }

    public static synchronized boolean checkToken(long openId, String token) {
        return token != null && token.equals(stokens.get(openId));
    }

    /** A message another user sends to the logged-in user. */
    public static Message receive(final long fromOpenId, MessageContent content) {
        final Message m = new Message(content);
        post(new Runnable() {
            public void run() {
                boolean added = !sconversations.containsKey(new Conversation(me(), fromOpenId, 1).conversationId());
                Conversation c = conversation(me(), fromOpenId, 1);
                store(m, c, fromOpenId);
                m.mstatus = Message.MessageStatus.SENT;
                getIMService(MessageService.class).fireAdded(m);
                if (added)
                    conversations().fireAdded(c);
                conversations().fireLatestMessageChanged(c);
            }
        });
        return m;
    }

    /** The same account logged in on another device: this session ends. */
    public static void kickout() {
        getIMService(AuthService.class).logout();
        LocalBroadcastManager.getInstance(scontext).sendBroadcast(new Intent("com.alibaba.wukong.auth.KICKOUT"));
    }

    // ---- the service's data ----

    static void post(Runnable r) {
        if (shandler == null)
            shandler = new Handler(Looper.getMainLooper());
        shandler.post(r);
    }

    static ConversationService conversations() {
        return getIMService(ConversationService.class);
    }

    static boolean isLogin() {
        return getIMService(AuthService.class).isLogin();
    }

    static long me() {
        AuthService as = getIMService(AuthService.class);
        return as.latestAuthInfo() == null ? -1 : as.latestAuthInfo().getOpenId();
    }

    static synchronized User user(long openId) {
        return susers.get(openId);
    }

    static synchronized Data data(String conversationId) {
        return conversationId == null ? null : sdata.get(conversationId);
    }

    static synchronized Conversation conversation(String conversationId) {
        return conversationId == null ? null : sconversations.get(conversationId);
    }

    static synchronized Conversation conversation(long a, long b, int type) {
        Conversation c = new Conversation(a, b, type);
        Conversation known = sconversations.get(c.conversationId());
        if (known != null)
            return known;
        sconversations.put(c.conversationId(), c);
        sdata.put(c.conversationId(), new Data());
        return c;
    }

    static synchronized List<Conversation> conversationsOf(long openId) {
        List<Conversation> list = new ArrayList<Conversation>();
        for (Conversation c : sconversations.values())
            if (c.has(openId))
                list.add(c);
        return list;
    }

    static synchronized Conversation remove(String conversationId) {
        sdata.remove(conversationId);
        return sconversations.remove(conversationId);
    }

    static <T> List<T> listOf(T item) {
        List<T> list = new ArrayList<T>();
        list.add(item);
        return list;
    }

    private static synchronized void store(Message m, Conversation c, long senderId) {
        m.mid = ++slastId;
        m.msenderId = senderId;
        slastTime = Math.max(System.currentTimeMillis(), slastTime + 1);
        m.mcreatedAt = slastTime;
        m.mconversationId = c.conversationId();
        sdata.get(c.conversationId()).messages.add(m);
    }

    static void send(final Message m, Conversation to, final Callback<Message> callback) {
        final Conversation c = conversation(to.conversationId());
        if (c == null) {
            callback.onException("404", "no such conversation");
            return;
        }
        boolean first = m.mconversationId == null;
        if (first)
            store(m, c, me());
        m.mstatus = Message.MessageStatus.SENDING;
        if (first)
            getIMService(MessageService.class).fireAdded(m);
        else
            getIMService(MessageService.class).fireChanged(m);
        post(new Runnable() {
            public void run() {
                if (!isLogin() || !upload(m)) {
                    m.mstatus = Message.MessageStatus.OFFLINE;
                    getIMService(MessageService.class).fireChanged(m);
                    callback.onException("11", isLogin() ? "file not found" : "not logged in");
                    return;
                }
                m.mstatus = Message.MessageStatus.SENT;
                conversations().fireLatestMessageChanged(c);
                callback.onSuccess(m);
            }
        });
    }

    // a picture or a voice is kept by the service; its url becomes the service's copy
    private static boolean upload(Message m) {
        if (!(m.mcontent instanceof MessageContent.MediaContent))
            return true;
        MessageContent.MediaContent mc = (MessageContent.MediaContent) m.mcontent;
        if (mc.murl.startsWith("http://"))
            return true;
        File src = new File(mc.murl);
        File dir = new File(scontext.getFilesDir(), "im");
        dir.mkdirs();
        File dst = new File(dir, m.mid + "_" + src.getName());
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            out.close();
            mc.murl = "http://127.0.0.1:" + files().getAddress().getPort() + "/" + dst.getName();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    // the service's address of the files it keeps
    private static synchronized HttpServer files() throws IOException {
        if (shttp == null) {
            shttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            shttp.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    File f = new File(new File(scontext.getFilesDir(), "im"), new File(ex.getRequestURI().getPath()).getName());
                    byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                    ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                    ex.getResponseBody().write(body);
                    ex.close();
                }
            });
            shttp.start();
        }
        return shttp;
    }
}
