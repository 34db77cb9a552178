/*
 * Started service that keeps the IM session logged in and lets clients open a chat through a
 * Messenger. Each start command tries to log in with the open id, secret token, app key and domain
 * from ConfigureService. Once logged in, it fetches or re-registers the shared GlobalIMListener,
 * either at once when the session is already valid or later in the login callback. Bound clients
 * send MSG_START_CHAT messages to the handler, which creates a conversation with the given id and
 * opens ChatActivity. Destroying the service closes the application's storage and thread services.
 */
package com.obnotix.common_utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.obnotix.R;
import com.obnotix.im.ChatActivity;
import com.obnotix.im.GlobalIMListener;

public class IMNotificationService extends Service {
    private GlobalConfigure mgc;
    private ConfigureService mcs;
    private AuthService mas;
    private GlobalIMListener mimListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the Messenger, so clients talk to the service only through messages
        // handled by mhandler.
        return mmessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // GlobalConfigure has finished its onCreate by now, since the Application is created
        // before any service of the process.
        mgc = GlobalConfigure.getInstance();
        mcs = mgc.getConfigureService();
        mas = IMEngine.getIMService( AuthService.class );
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A false result can still mean an asynchronous login is under way; in that case the
        // listener is set up in the login callback instead of here.
        boolean loginResult = loginIM();
        if (loginResult) {
            // The first success only fetches the shared listener; later successes re-register it
            // on the same instance.
            if (mimListener == null)
                mimListener = GlobalIMListener.getInstance();
            else
                mimListener.registerListener();
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // Shuts down the application's storage service and background thread manager, not just
        // this service's state.
        mgc.close();
        mimListener = null;
        super.onDestroy();
    }

    /**
     * Returns true only when the engine is already logged in as the configured open id; a missing
     * security key or an unparsable open id gives false without trying to log in.
     */
    private boolean loginIM() {
        if (mcs.getSecurityKey() == null)
            return false;
        long openId = 0;
        try {
            openId = Long.parseLong(mcs.getIMOpenId());
        }
        catch (Exception e) {
            return false;
        }
        // Example: configured id 42 and a session for 42 lead to autoLogin and true; a session for
        // any other id, or none, falls through to a full login.
        if (mas.isLogin() && mas.latestAuthInfo().getOpenId() == openId ) {
            mas.autoLogin(openId);
            return true;
        }
        LoginParam param = new LoginParam();
        param.openId = openId;
        param.secretToken = mcs.getIMSecretToken();
        param.appKey = mcs.getIMAppKey();
        param.domain = mcs.getIMDomain();
        // the listener is registered asynchronously once the login succeeds
        mas.login(param, new Callback<AuthInfo>() {
            @Override
            public void onSuccess(AuthInfo authInfo) {
                if (mimListener == null)
                    mimListener = GlobalIMListener.getInstance();
                else
                    mimListener.registerListener();
            }

            @Override
            public void onException(String code, String reason) {
                // Only codes 100 and 408 produce a toast; other failures are silent.
                if (code.equals("100"))
                    Toast.makeText(GlobalConfigure.getInstance(), R.string.message_relogin_warning, Toast.LENGTH_SHORT).show();
                else if (code.equals("408"))
                    Toast.makeText(GlobalConfigure.getInstance(), R.string.message_login_timeout, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(AuthInfo authInfo, int progress) {

            }
        });
        return false;
    }

    /**
     * Created with no Looper argument, so messages are handled on the thread that constructs the
     * service, the main thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_CHAT:
                    // The message data must carry nickName and the peer id as a long; a missing id
                    // reads as 0.
                    Bundle b = msg.getData();
                    final String nickName = b.getString("nickName");
                    final long id = b.getLong("id");
                    AuthService mas = IMEngine.getIMService(AuthService.class);
                    // Creating a conversation needs a logged-in session, so the user is told to
                    // log in and nothing else happens.
                    if (!mas.isLogin()) {
                        Toast.makeText(GlobalConfigure.getInstance(), R.string.unlogin_message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    IMEngine.getIMService(ConversationService.class)
                            .createConversation(
                                    new com.alibaba.wukong.Callback<Conversation>() {
                                        @Override
                                        public void onSuccess(Conversation conversation) {

                                            Context context = GlobalConfigure.getInstance();
                                            Intent intent = new Intent( context, ChatActivity.class );
                                            intent.putExtra( "conversation", conversation );
                                            intent.putExtra( "nickName", nickName );
                                            // The context is the Application, not an Activity, so
                                            // the new-task flag is required to start ChatActivity.
                                            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                            context.startActivity( intent );
                                        }

                                        @Override
                                        public void onException(String code, String reason) {
                                            // Shows the SDK's failure reason directly as a toast.
                                            Toast.makeText(GlobalConfigure.getInstance(), reason, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onProgress(Conversation conversation, int progress) {

                                        }
                                    },
                                    null,
                                    null,
                                    null,
                                    1,
                                    Long.valueOf(id));
                break;
            }
        }
    };
    /**
     * Value of msg.what that clients send to request a chat.
     */
    public static final int MSG_START_CHAT = 1;
    /**
     * Declared after mhandler because field initializers run in order, and the Messenger must wrap
     * a handler that already exists.
     */
    private Messenger mmessenger = new Messenger( mhandler );
}
