/*
 * Runs a TCPClient on an AsyncTask background thread and stores each line it receives, so a screen
 * can poll for them later. execute takes three strings that are passed straight to TCPClient.run,
 * and the second is also kept as the id. Each received line goes through publishProgress to
 * onProgressUpdate on the main thread, which offers it to a queue of up to 1024 lines; offer drops
 * the line when the queue is full. getInstance hands out one shared task, and reset only clears
 * that static reference, so the next getInstance builds a new task.
 */
package kr.galrovel.galrovel;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;

public class ClientTask extends AsyncTask<String, String, TCPClient> {
  private static ClientTask instance=null;
  
  /**
   * Written on the background thread and read by send and close on other threads, so it is
   * volatile.
   */
  private volatile TCPClient client;
  private ArrayBlockingQueue<String> receivedMsg;
  private String id;
  public LinkedList<String> blockedPlayerNames;
  
  public static ClientTask getInstance() {
    if(instance==null)
      instance=new ClientTask();
    return instance;
  }
  
  public void close() {
    if(client!=null) client.stopClient();
  }
  
  public void reset() {
    instance=null;
  }
  
  public String getId() {
    return id;
  }
  
  public boolean hasReceivedMsg() {
    return !receivedMsg.isEmpty();
  }
  
  public String getReceivedMsg() {
    return receivedMsg.poll();
  }
  
  public boolean send(String msg) {
    // Until the background thread has made the client there is no connection, so nothing is sent.
    return client!=null && client.sendMessage(msg);
  }

  public ClientTask() {
    receivedMsg=new ArrayBlockingQueue<String>(1024);
    blockedPlayerNames=new LinkedList<String>();
  }

  @Override
  protected TCPClient doInBackground(String... message) {
    client = new TCPClient(new TCPClient.OnMessageReceived() {
      @Override
      public void messageReceived(String message) {
          publishProgress(message);
      }
    });
    id=message[1];
    client.run(message[0], message[1], message[2]);
    return null;
  }

  @Override
  protected void onProgressUpdate(String... values) {
    super.onProgressUpdate(values);
    receivedMsg.offer(values[0]);
  }
}
