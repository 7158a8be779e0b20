/*
 * A singleton, set up once by init, that owns a client configured for SSL over simple TCP, a
 * two-thread executor for sends and a main-looper handler. asyncSend wraps an ARequest in a
 * WSFConnect and queues a SendTask. That task checks for an active network, then passes the data
 * to the client with the WSFConnect as its callback. Push commands, disconnect commands and
 * session changes from the client reach the inner listener classes. Those fan each event out to
 * the listeners registered here, calling each on the client's thread or posting it to the main
 * thread. After destroy, init does nothing.
 */
package com.aliyun.alink.sdk.net.anet.wsf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.wsf.client.android.DefaultAliServiceClientConfig;
import com.alibaba.wsf.client.android.IAliServiceClient;
import com.alibaba.wsf.client.android.IDisconnectCommandListener;
import com.alibaba.wsf.client.android.IDownstreamCommandListener;
import com.alibaba.wsf.client.android.ISessionStateListener;
import com.alibaba.wsf.client.android.factory.AliServiceClientFactory;
import com.alibaba.wsf.client.android.marshaller.JsonMarshaller;
import com.alibaba.wsf.client.android.simple.SimpleRequest;
import com.aliyun.alink.sdk.net.anet.ARequest;
import com.aliyun.alink.sdk.net.anet.AsyncRequest;
import com.aliyun.alink.sdk.net.anet.NetworkException;
import com.aliyun.alink.sdk.net.anet.RequestCallback;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class WSFNet
{
  private static WSFNet instance = null;
  
  /**
   * Static and never reset, so after destroy() a later init() cannot create a new instance in this
   * process.
   */
  private static boolean destroyed = false;
  private Context context = null;
  
  final Context getContext()
  {
    return context;
  }
  
  private IAliServiceClient client = null;
  
  /**
   * Each map's value is the postToHandler flag given at registration: true posts the event to the
   * main thread through handler, false calls the listener directly on the thread that delivered
   * the event. Each map stays null until its first registration.
   */
  private ConcurrentHashMap<IWSFNetDownstreamCommandListener, Boolean> downstreamListeners = null;
  private ConcurrentHashMap<IDisconnectCommandListener, Boolean> disconnectListeners = null;
  private ConcurrentHashMap<ISessionStateListener, Boolean> sessionListeners = null;
  private CallbackHandler handler = null;
  private ScheduledThreadPoolExecutor executor = null;
  

  /**
   * Only shuts the executor down; the instance and client stay in place and getInstance() still
   * returns them. The executor then refuses new tasks.
   */
  public static void destroy()
  {
    if (destroyed) {
      return;
    }
    destroyed = true;
    if (instance != null) {
      if (instance.executor != null) {
        instance.executor.shutdown();
      }
    }
  }
  
  /**
   * Returns null until init() has run; SendTask and WSFConnect call methods on the result, so init
   * must come first.
   */
  public static WSFNet getInstance()
  {
    return instance;
  }
  

  public static void init(Context context)
  {
    if (destroyed) {
      return;
    }
    // Repeat calls are ignored, so the first Context and configuration stay for the life of the
    // process.
    if (instance == null) {
      instance = new WSFNet();
      instance.context = context;
      
      DefaultAliServiceClientConfig config = new DefaultAliServiceClientConfig();
      config.setLogLevel("WARN");
      config.setProtocol("simpletcp");
      config.setHost(WSFConfigure.wsfHostAddress);
      config.setTempWorkPath(WSFConfigure.wsfTempWorkPath);
      config.enableSSL(true);
      config.setCertFileStream(WSFConfigure.wsfCertificationFile);
      config.setMarshaller(JsonMarshaller.getInstance());
      // Inner listener objects belong to this instance, so the client's events reach this
      // instance's registries.
      config.setPushCommandListener(instance.new DownstreamListener());
      config.setDisconnectCommandListener(instance.new DisconnectListener());
      config.setSessionStateListener(instance.new SessionListener());
      instance.client = AliServiceClientFactory.createAliServiceClient(config);
      
      instance.handler = new CallbackHandler();
      // Two core threads, so at most two SendTasks run at the same time.
      instance.executor = new ScheduledThreadPoolExecutor(2);
    }
  }
  
  final IAliServiceClient getClient()
  {
    return client;
  }
  

  public void registerSessionStateListener(ISessionStateListener listener, boolean postToHandler)
  {
    if (listener != null) {
      if (sessionListeners == null) {
        sessionListeners = new ConcurrentHashMap<>();
      }
      // Registering the same listener again keeps one entry and replaces its flag with the new
      // value.
      sessionListeners.put(listener, Boolean.valueOf(postToHandler));
    }
  }
  


  public void unregisterSessionStateListener(ISessionStateListener listener)
  {
    if (listener != null) {
      if (sessionListeners != null) {
        if (sessionListeners.size() > 0) {
          // Removing a listener that was never registered does nothing.
          sessionListeners.remove(listener);
        }
      }
    }
  }
  


  public void registerDisconnectCommandListener(IDisconnectCommandListener listener, boolean postToHandler)
  {
    if (listener != null) {
      if (disconnectListeners == null) {
        disconnectListeners = new ConcurrentHashMap<>();
      }
      disconnectListeners.put(listener, Boolean.valueOf(postToHandler));
    }
  }
  


  public void unregisterDisconnectCommandListener(IDisconnectCommandListener listener)
  {
    if (listener != null) {
      if (disconnectListeners != null) {
        if (disconnectListeners.size() > 0) {
          disconnectListeners.remove(listener);
        }
      }
    }
  }
  


  public void registerDownstreamCommandListener(IWSFNetDownstreamCommandListener listener, boolean postToHandler)
  {
    if (listener != null) {
      if (downstreamListeners == null) {
        downstreamListeners = new ConcurrentHashMap<>();
      }
      downstreamListeners.put(listener, Boolean.valueOf(postToHandler));
    }
  }
  


  public void unregisterDownstreamCommandListener(IWSFNetDownstreamCommandListener listener)
  {
    if (listener != null) {
      if (downstreamListeners != null) {
        if (downstreamListeners.size() > 0) {
          downstreamListeners.remove(listener);
        }
      }
    }
  }
  


  /**
   * Returns at once; the outcome arrives later through callback via the returned WSFConnect, which
   * can also be passed to retry().
   */
  public WSFConnect asyncSend(ARequest arequest, RequestCallback callback)
  {
    Log.d("WSFNet", "asyncSend(): request: " + (arequest != null ? arequest.data : "NULL"));
    WSFConnect request = new WSFConnect(arequest, callback);
    executor.execute(new SendTask(request));
    return request;
  }
  


  /**
   * Called by WSFConnect with isAuto true after a first failure and by retry() with false. For
   * example, a manual retry of a request still in waitingToComplete is ignored, while the same
   * request in completed is queued again.
   */
  final void retryRequest(AsyncRequest request, boolean isAuto)
  {
    if ((request == null) || (request.getRequest() == null) || (request.getRequest().data == null)) {
      Log.e("WSFNet", "retry(): bad parameter: NULL");
      return;
    }
    
    // pending requests are only resent on automatic retries
    switch (request.getState()) {
    case waitingToSend: 
    case waitingToComplete: 
      if (!isAuto) {
        break;
      }
    case completed: 
      executor.execute(new SendTask((WSFConnect)request));
      break;
    }
    
  }
  
  /**
   * Public way to resend; only WSFConnect instances with non-null data are accepted, anything else
   * is logged and dropped.
   */
  public void retry(AsyncRequest request)
  {
    if ((request == null) || (request.getRequest() == null) || (request.getRequest().data == null)) {
      Log.e("WSFNet", "retry(): bad parameter: NULL");
      return;
    }
    
    if (!(request instanceof WSFConnect)) {
      Log.e("WSFNet", "retry(): bad parameter: only support WSFConnect");
      return;
    }
    
    retryRequest(request, false);
  }
  
  /**
   * Delivers listener events on the main thread. Codes are 1 for a downstream command, 2 for a
   * disconnect command, 3 for session effective and 4 for session invalid.
   */
  static final class CallbackHandler
    extends Handler
  {
    public CallbackHandler()
    {
      super(Looper.getMainLooper());
    }
    
    public static final class ListenerMessage {
      public Object listener;
      public String command;
      
      public ListenerMessage(Object listener, String command) { this.listener = listener;
        this.command = command;
      }
    }
    
    public final void postCommand(int cmd, Object listener, String command)
    {
      Message message = obtainMessage();
      message.what = cmd;
      message.obj = new ListenerMessage(listener, command);
      // Delivered 10 ms later on the main looper rather than at once.
      sendMessageDelayed(message, 10);
    }
    

    public final void handleMessage(Message msg)
    {
      // Messages with another payload type are ignored, as are listeners whose type does not match
      // the code.
      if ((msg == null) || (msg.obj == null) || (!(msg.obj instanceof ListenerMessage)))
        return;
      ListenerMessage listenerMsg = (ListenerMessage)msg.obj;
      switch (msg.what)
      {
      case 1: 
        if ((listenerMsg.listener instanceof IWSFNetDownstreamCommandListener)) {
          ((IWSFNetDownstreamCommandListener)listenerMsg.listener).onCommand(listenerMsg.command);
        }
        
        break;
      case 2: 
        if ((listenerMsg.listener instanceof IDisconnectCommandListener)) {
          ((IDisconnectCommandListener)listenerMsg.listener).onDisconnectCommand();
        }
        
        break;
      case 3: 
        if ((listenerMsg.listener instanceof ISessionStateListener)) {
          ((ISessionStateListener)listenerMsg.listener).onSessionEffective();
        }
        
        break;
      case 4: 
        if ((listenerMsg.listener instanceof ISessionStateListener)) {
          ((ISessionStateListener)listenerMsg.listener).onSessionInvalid();
        }
        
        break;
      }
      
    }
  }
  
  static final class SendTask implements Runnable
  {
    private WSFConnect connect = null;
    
    public SendTask(WSFConnect connect) {
      Log.d("WSFNet", "SendTask(): request: " + (connect != null ? (connect.getRequest() != null ? connect.getRequest().data : "NULL") : "NULL"));
      
      this.connect = connect;
    }
    
    /**
     * Each early return below only logs and leaves the request's state and callback untouched.
     */
    public final void run()
    {
      Log.d("WSFNet", "SendTask::run(): request: " + (connect != null ? (connect.getRequest() != null ? connect.getRequest().data : "NULL") : "NULL"));
      
      AsyncRequest request = connect;
      if (request == null) {
        Log.e("WSFConnectExecutor", "asyncSend(): bad parameters: NULL");
        return;
      }
      
      ARequest ar = request.getRequest();
      if ((ar == null) || (TextUtils.isEmpty(ar.data))) {
        Log.e("WSFConnectExecutor", "asyncSend(): bad parameters: NULL");
        return;
      }
      
      IAliServiceClient client = WSFNet.getInstance().getClient();
      if (client == null) {
        Log.e("WSFConnectExecutor", "asyncSend(): WSFNet::getClient() return null");
        return;
      }
      
      if (!(request instanceof WSFConnect)) {
        Log.d("WSFConnectExecutor", "asyncSend(): bad parameter: need WSFConnect");
        return;
      }
      
      try
      {
        Context context = WSFNet.getInstance().getContext();
        boolean networkAvailable = false;
        // With no Context or no active network info, networkAvailable stays false and the request
        // fails as a network error.
        if (context != null) {
          ConnectivityManager connManager = 
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null) {
              networkAvailable = (info.isAvailable()) && (info.isConnectedOrConnecting()); }
          }
        }
        if (!networkAvailable) {
          connect.setState(AsyncRequest.RequestState.completed);
          // Through WSFConnect this first failure triggers one automatic resend; if the network is
          // still down, the second failure reaches onNetworkError.
          connect.handleFailed(ar, new NetworkException());
          return;
        }
      } catch (Exception e) {
        // An exception while checking the network is only logged, and the send goes ahead.
        Log.e("WSFConnectExecutor", "asyncSend(): " + e.getMessage());
      }
      
      // Every request goes to the same service and method, with the raw data string as its
      // payload.
      SimpleRequest sr = new SimpleRequest("openAppService", "request", ar.data);
      try
      {
        Log.d("WSFConnectExecutor", "asyncSend(): request.data: " + ar.data);
        // Marked waitingToComplete before the hand-off, so an automatic retry arriving during the
        // wait resends it.
        connect.setState(AsyncRequest.RequestState.waitingToComplete);
        // connect receives the outcome later through handleSuccess or handleFailed.
        client.asyncRequest(sr, connect);
      } catch (Exception e) {
        Log.e("WSFConnectExecutor", "asyncSend(): " + e.getMessage());
        connect.setState(AsyncRequest.RequestState.completed);
        // handleFailed does not read its first argument, so passing the data string instead of the
        // ARequest does not change the outcome.
        connect.handleFailed(ar.data, new WsfSendException(e.getMessage()));
      }
    }
  }
  
  final class DownstreamListener implements IDownstreamCommandListener
  {

    private DownstreamListener() {}
    

    public final Class getDownstreamCommandType()
    {
      return String.class;
    }
    


    /**
     * The command's JSON method field selects listeners through filter. If the command is not JSON
     * or has no method, requestMethod stays null and each listener's filter is asked with null.
     * Returns null for a null or empty command or when nobody is registered, and otherwise the
     * command itself, even if no listener accepts it.
     */
    public final Object onCommand(Object downstreamCommand)
    {
      String command = (String)downstreamCommand;
      String requestMethod = null;
      Log.d("WSFNet_Downstream", "onCommand(): " + command);
      if (command == null)
        return null;
      if ((command.length() == 0) || (downstreamListeners == null)) {
        return null;
      }
      
      if (downstreamListeners.size() == 0) {
        return null;
      }
      try
      {
        JSONObject jo = JSONObject.parseObject(command);
        if (jo != null) {
          requestMethod = jo.getString("method");
        }
      } catch (Exception e) {
        Log.e("WSFNet_Downstream", "onCommand(): Exception: " + e.getMessage());
      }
      
      for (IWSFNetDownstreamCommandListener listener : downstreamListeners.keySet())
      {
        if (listener.filter(requestMethod))
        {
          boolean onHandler = downstreamListeners.get(listener);
          if (onHandler) {
            handler.postCommand(1, listener, command);
          }
          else {
            // A listener's exception is logged so the remaining listeners still receive the
            // command.
            try {
              listener.onCommand(command);
            } catch (Exception e) {
              Log.e("WSFNet_Downstream", "onCommand(): Exception: " + e.getMessage());
            }
            
          }
        }
      }
      

      return command;
    }
  }
  


  final class DisconnectListener
    implements IDisconnectCommandListener
  {

    private DisconnectListener() {}
    

    /**
     * Forwards the disconnect to every registered listener, through the handler or directly
     * according to its flag; a listener's exception is logged and the rest still run.
     */
    public final void onDisconnectCommand()
    {
      if (disconnectListeners == null)
        return;
      if (disconnectListeners.size() == 0) {
        return;
      }
      for (IDisconnectCommandListener listener : disconnectListeners.keySet())
      {
        boolean onHandler = disconnectListeners.get(listener);
        if (onHandler) {
          handler.postCommand(2, listener, null);
        }
        else {
          try {
            listener.onDisconnectCommand();
          } catch (Exception e) {
            Log.e("WSFNet", "onDisconnectCommand(): Exception: " + e.getMessage());
          }
        } }
    }
  }
  
  final class SessionListener implements ISessionStateListener {

    private SessionListener() {}
    

    /**
     * Same fan-out as the disconnect case, with code 3 for handler delivery.
     */
    public final void onSessionEffective()
    {
      if (sessionListeners == null) {
        return;
      }
      if (sessionListeners.size() == 0) {
        return;
      }
      for (ISessionStateListener listener : sessionListeners.keySet())
      {
        boolean onHandler = sessionListeners.get(listener);
        if (onHandler) {
          handler.postCommand(3, listener, null);
        }
        else {
          try {
            listener.onSessionEffective();
          } catch (Exception e) {
            Log.e("WSFNet", "onSessionEffective(): Exception: " + e.getMessage());
          }
        }
      }
    }
    


    /**
     * Mirrors onSessionEffective, using code 4 for handler delivery and calling onSessionInvalid
     * directly otherwise.
     */
    public final void onSessionInvalid()
    {
      if (sessionListeners == null) {
        return;
      }
      if (sessionListeners.size() == 0) {
        return;
      }
      for (ISessionStateListener listener : sessionListeners.keySet())
      {
        boolean onHandler = sessionListeners.get(listener);
        if (onHandler) {
          handler.postCommand(4, listener, null);
        }
        else {
          try {
            listener.onSessionInvalid();
          } catch (Exception e) {
            Log.e("WSFNet", "onSessionEffective(): Exception: " + e.getMessage());
          }
        }
      }
    }
  }
}
