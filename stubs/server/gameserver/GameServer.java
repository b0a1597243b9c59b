// Stand-in for the game's server, which is not rebuilt here: a small line-based TCP server on
// loopback that keeps accounts, the lounge, the match queue and games in memory and answers what
// the client's screens read. No game rules beyond moving between rooms, completing and leaving.
// Run it alone: java stubs/server/gameserver/GameServer.java [port, default 9000] [game size, default 13]
package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements Runnable {
  static final List<String> ROOMS=Arrays.asList("대기실","강","하늘","들","숲");
  static final int ROUND_SECONDS=180;
  // No game results are kept, so every player keeps the starting points and shares rank 1.
  static final int START_POINT=1200;

  private final ServerSocket serverSocket;
  private final int gameSize;
  private final Map<String,String> accounts=new HashMap<>();
  private final Map<String,Player> online=new HashMap<>();
  private final List<Player> queue=new ArrayList<>();

  static class Player {
    final String id;
    final Socket socket;
    final PrintWriter out;
    List<Player> game;
    long gameStart;
    int room;
    boolean completed;

    Player(String id,Socket socket,PrintWriter out) {
      this.id=id;
      this.socket=socket;
      this.out=out;
    }
  }

  public GameServer(int port,int gameSize) throws IOException {
    serverSocket=new ServerSocket(port,50,InetAddress.getLoopbackAddress());
    this.gameSize=gameSize;
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public synchronized boolean isOnline(String id) {
    return online.containsKey(id);
  }

  public void run() {
    try {
      while(true) {
        Socket socket=serverSocket.accept();
        new Thread(() -> serve(socket)).start();
      }
    } catch(IOException e) {
      // closed
    }
  }

  public synchronized void close() throws IOException {
    serverSocket.close();
    for(Player p : online.values()) p.socket.close();
  }

  private void serve(Socket socket) {
    Player player=null;
    try(socket) {
      BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(),StandardCharsets.UTF_8));
      PrintWriter out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),StandardCharsets.UTF_8),true);
      String line=in.readLine();
      if(line==null || (player=enter(line.split(" "),socket,out))==null) return;
      while((line=in.readLine())!=null) handle(player,line);
    } catch(IOException e) {
      // the client is gone
    } finally {
      if(player!=null) leave(player);
    }
  }

  // "1 id hash" logs in, "2 id hash" signs up; answers "1 N" and returns the player when in.
  private synchronized Player enter(String[] items,Socket socket,PrintWriter out) {
    if(items.length!=3) return null;
    String id=items[1], hash=items[2];
    String result;
    if(items[0].equals("2")) result=accounts.containsKey(id)?"4":"1";
    else if(!accounts.containsKey(id)) result="2";
    else if(!accounts.get(id).equals(hash)) result="6";
    else result=online.containsKey(id)?"5":"1";
    out.println("1 "+result);
    if(!result.equals("1")) return null;
    accounts.put(id,hash);
    Player player=new Player(id,socket,out);
    online.put(id,player);
    sendLoungeFigures();
    return player;
  }

  private synchronized void handle(Player player,String line) {
    if(line.equals("4")) {
      if(player.game==null && !queue.contains(player)) queue.add(player);
      if(queue.size()>=gameSize) startGame();
      sendLoungeFigures();
    }
    else if(line.equals("6")) {
      queue.remove(player);
      sendLoungeFigures();
    }
    else if(line.startsWith("3 ")) {
      String text=line.substring(2).trim();
      String[] words=text.split(" ");
      if(player.game!=null && words[0].equals("/이동") && words.length==2 && ROOMS.contains(words[1])) {
        player.room=ROOMS.indexOf(words[1]);
        sendSnapshot(player.game);
      }
      else if(player.game!=null && text.equals("/완료")) {
        player.completed=true;
        sendSnapshot(player.game);
      }
      else if(player.game!=null && text.equals("/나가기")) {
        leaveGame(player);
        player.out.println("5");
        sendLoungeFigures();
      }
      else {
        for(Player p : player.game!=null?player.game:lounge()) p.out.println("3 0 "+player.id+":"+text);
      }
    }
  }

  private synchronized void leave(Player player) {
    online.remove(player.id);
    queue.remove(player);
    if(player.game!=null) leaveGame(player);
    sendLoungeFigures();
  }

  private void leaveGame(Player player) {
    player.game.remove(player);
    sendSnapshot(player.game);
    player.game=null;
  }

  private void startGame() {
    List<Player> game=new ArrayList<>(queue.subList(0,gameSize));
    queue.removeAll(game);
    long now=System.currentTimeMillis();
    for(Player p : game) {
      p.game=game;
      p.gameStart=now;
      p.room=0;
      p.completed=false;
      p.out.println("4");
    }
    sendSnapshot(game);
  }

  private List<Player> lounge() {
    List<Player> lounge=new ArrayList<>();
    for(Player p : online.values()) if(p.game==null) lounge.add(p);
    return lounge;
  }

  // "7 queued position connected rankPoint ranking users"; position is -1 outside the queue.
  private void sendLoungeFigures() {
    for(Player p : lounge())
      p.out.println("7 "+queue.size()+" "+queue.indexOf(p)+" "+online.size()+" "+START_POINT+" 1 "+accounts.size());
  }

  // "8 <waiting> / <river> / <sky> / <field> / <forest> / round seconds completed living"
  private void sendSnapshot(List<Player> game) {
    if(game.isEmpty()) return;
    StringBuilder msg=new StringBuilder("8");
    int completed=0;
    for(int room=0; room<ROOMS.size(); room++) {
      for(Player p : game) if(p.room==room) msg.append(' ').append(p.id);
      msg.append(" /");
    }
    for(Player p : game) if(p.completed) completed++;
    long elapsed=(System.currentTimeMillis()-game.get(0).gameStart)/1000;
    msg.append(" 1 ").append(Math.max(0,ROUND_SECONDS-elapsed)).append(' ').append(completed).append(' ').append(game.size());
    for(Player p : game) p.out.println(msg);
  }

  public static void main(String[] args) throws IOException {
    GameServer server=new GameServer(args.length>0?Integer.parseInt(args[0]):9000,args.length>1?Integer.parseInt(args[1]):13);
    System.out.println("game server stand-in on port "+server.getPort());
    server.run();
  }
}
