import static java.awt.event.InputEvent.ALT_MASK;
import static java.awt.event.InputEvent.BUTTON1_MASK;
import static java.awt.event.InputEvent.BUTTON2_MASK;
import static java.awt.event.InputEvent.BUTTON3_MASK;
import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/*********************************************** the guest window against a host on loopback
*/
public class master11Test
{
   static final byte[] HOST_SIZE={(byte)0x80,2,(byte)0xe0,1}; // 640x480, low byte first

   ServerSocket server;
   Socket host;
   DataInputStream in;
   OutputStream out;

   // dtoc.ini for a host on loopback, in the tests' working directory
   void settings(String settings) throws Exception {
      server=new ServerSocket(0,1,InetAddress.getLoopbackAddress());
      server.setSoTimeout(10000);
      Files.writeString(Path.of("dtoc.ini"),
         "SERVER=localhost\nLOGON_PORT="+(server.getLocalPort()-1)+"\n"+settings);
   }

   // Takes the guest's connection and returns its ability
   int[] accept() throws Exception {
      host=server.accept();
      host.setSoTimeout(10000);
      in=new DataInputStream(host.getInputStream());
      out=host.getOutputStream();
      int[] ability=new int[9];
      ability[0]=in.readInt();
      ability[1]=in.readInt();
      for (int i=2;i<9 && ability[0]!=0 && ability[1]!=0;i++)
         ability[i]=in.readInt();
      return ability;
   }

   // Answers without log-on
   void answer() throws Exception {
      out.write(new byte[] {0,0,HOST_SIZE[0],HOST_SIZE[1],HOST_SIZE[2],HOST_SIZE[3],0});
      out.write(HOST_SIZE);
   }

   // The program started by its main(), which returns once the negotiation is over
   void launch() {
      new Thread(() -> master11.main(new String[0])).start();
   }

   // The program connected to the host
   int[] connect(String settings) throws Exception {
      settings(settings);
      launch();
      int[] ability=accept();
      answer();
      until(() -> master11.app.fStarted);
      return ability;
   }

   @After
   public void close() throws Exception {
      if (host!=null) host.close();
      if (server!=null) server.close();
      if (master11.app!=null) {
         master11.app.disconnect(false);
         master11.app.dispose();
         master11.app=null;
      }
   }

   void until(BooleanSupplier condition) throws Exception {
      for (int i=0;i<100 && !condition.getAsBoolean();i++)
         Thread.sleep(50);
      assertTrue(condition.getAsBoolean());
   }

   // A drawing command and its 16-bit fields, low byte first
   void draw(int code,int... words) throws Exception {
      out.write(code);
      for (int w : words) {
         out.write(w);
         out.write(w>>8);
      }
   }

   // The next record but the watchdog's: "kind x y" for a point, else "kind b1 b2"
   String record() throws Exception {
      byte[] r=new byte[5];
      do in.readFully(r); while (r[0]==15);
      if (r[0]<=2)
         return r[0]+" "+((r[1]&0xff)<<8|r[2]&0xff)+" "+((r[3]&0xff)<<8|r[4]&0xff);
      return r[0]+" "+(r[1]&0xff)+" "+(r[2]&0xff);
   }

   void expect(String... records) throws Exception {
      for (String r : records)
         assertEquals(r,record());
   }

   // Handed to the window on the event thread, as AWT does
   void dispatch(AWTEvent e) throws Exception {
      EventQueue.invokeAndWait(() -> master11.app.dispatchEvent(e));
   }

   void mouse(int id,int x,int y,int modifiers) throws Exception {
      dispatch(new MouseEvent(master11.app,id,0,modifiers,
         x+master11.app.insets.left,y+master11.app.insets.top,1,false));
   }

   void click(int modifiers) throws Exception {
      mouse(MOUSE_PRESSED,5,5,modifiers);
      mouse(MOUSE_RELEASED,5,5,modifiers);
   }

   void type(int code,char c,int modifiers) throws Exception {
      dispatch(new KeyEvent(master11.app,KEY_PRESSED,0,modifiers,code,c));
      dispatch(new KeyEvent(master11.app,KEY_RELEASED,0,modifiers,code,c));
   }

   void panel(int function,int key,int state) throws Exception {
      EventQueue.invokeAndWait(() -> master11.app.notifyKeyEvent(function,key,state));
   }

   // Waits until the window shows rgb at x,y of the guest screen
   void shows(int x,int y,int rgb) throws Exception {
      Robot robot=new Robot();
      Point p=master11.app.getLocationOnScreen();
      Point at=new Point(p.x+master11.app.insets.left+x,p.y+master11.app.insets.top+y);
      for (int i=0;i<100 && (robot.getPixelColor(at.x,at.y).getRGB()&0xffffff)!=rgb;i++)
         Thread.sleep(50);
      assertEquals(Integer.toHexString(rgb),
         Integer.toHexString(robot.getPixelColor(at.x,at.y).getRGB()&0xffffff));
   }

   static byte[] md5(byte[]... parts) throws Exception {
      MessageDigest md=MessageDigest.getInstance("MD5");
      for (byte[] part : parts)
         md.update(part);
      return md.digest();
   }

   // A host that asks user "user" for the password "secret"; fHonest: its answering digest is right
   boolean logOn(String password,boolean fHonest) throws Exception {
      settings("USERID=user\nPASSWD="+password+"\n");
      launch();
      accept();
      byte[] pRandom={1,2,3,(byte)200};
      out.write(new byte[] {0,0,HOST_SIZE[0],HOST_SIZE[1],HOST_SIZE[2],HOST_SIZE[3],1});
      out.write(pRandom);
      byte[] p=new byte[36];
      in.readFully(p);
      byte[] pPassword=Arrays.copyOf("secret".getBytes(),16);
      byte[] pTime=Arrays.copyOfRange(p,32,36);
      assertArrayEquals(Arrays.copyOf("user".getBytes(),16),Arrays.copyOf(p,16));
      if (Arrays.equals(md5(pTime,pPassword,pRandom),Arrays.copyOfRange(p,16,32))) {
         out.write(0);
         out.write(fHonest ? md5(pRandom,pPassword,pTime) : md5(pTime,pPassword,pRandom));
         out.write(HOST_SIZE);
      } else {
         out.write(1);
      }
      until(() -> master11.app.fStarted || master11.app.fTerminate);
      return master11.app.fStarted;
   }

   // a. Start: dtoc.ini is read, a key left out falls back to its default
   @Test
   public void startReadsSettingsWithDefaults() throws Exception {
      assertArrayEquals(new int[] {200,320,240,320,0x3F400000,120,120,120,120},
                        connect("SCREEN_WIDTH=200\nX=120\n"));
   }

   // b. Connect without log-on: the window takes the guest size and shows the host's screen
   @Test
   public void connectShowsHostScreen() throws Exception {
      connect("");
      assertEquals(640,master11.app.hostScreenWidth);
      assertEquals(480,master11.app.hostScreenHeight);
      until(() -> master11.app.getSize().equals(new Dimension(240,320)));
      draw(1,0,300,2,1,0xF800,0x8410);
      shows(0,300,0xff0000);
      shows(1,300,0x848284);
   }

   // c. Log-on: the right password opens the session
   @Test
   public void logOnWithRightPassword() throws Exception {
      assertTrue(logOn("secret",true));
   }

   // c. A wrong password, or a wrong answering digest, ends in "Connection fail"
   @Test
   public void logOnRefused() throws Exception {
      assertFalse(logOn("wrong",true));
      assertFalse(master11.app.fDisconnect);
      close();
      assertFalse(logOn("secret",false));
      assertFalse(master11.app.fDisconnect);
   }

   // d. Each of the six primitives lands in the window at its place and colour
   @Test
   public void drawsEachPrimitive() throws Exception {
      connect("");
      draw(1,10,10,2,1,0xF800,0x8410);
      draw(2,20,20,0x07E0);
      draw(4,30,30,10,10,0x001F);
      draw(8,40,40,60,40,0xFFE0);
      draw(16,3,70,70,90,70,90,90,0xF81F);
      draw(32,30,30,10,10,100,100);
      shows(10,10,0xff0000);
      shows(11,10,0x848284);
      shows(20,20,0x00ff00);
      shows(35,35,0x0000ff);
      shows(50,40,0xffff00);
      shows(80,70,0xff00ff);
      shows(90,80,0xff00ff);
      shows(105,105,0x0000ff);
   }

   // d. With nothing drawn for a second the window repaints
   @Test
   public void repaintsWhenIdle() throws Exception {
      connect("");
      draw(4,0,0,240,320,0x07E0);
      shows(100,100,0x00ff00);
      Graphics g=master11.app.getGraphics();
      g.setColor(Color.RED);
      g.fillRect(0,0,400,400);
      g.dispose();
      Toolkit.getDefaultToolkit().sync();
      shows(100,100,0x00ff00);
   }

   // The host closing the connection ends in the "Connection fail" box
   @Test
   public void hostGoneShowsFailure() throws Exception {
      connect("");
      host.close();
      until(() -> master11.app.fTerminate);
      assertFalse(master11.app.fDisconnect);
      shows(200,228,0xc0c0c0);
   }

   // e. Mouse: moves, buttons 1-3, the swap and drags, y flipped and clamped
   @Test
   public void mouseReachesHost() throws Exception {
      connect("MODE=1\n");
      mouse(MOUSE_MOVED,10,20,0);
      mouse(MOUSE_PRESSED,10,20,BUTTON1_MASK|SHIFT_MASK);
      mouse(MOUSE_DRAGGED,300,-5,BUTTON1_MASK);
      mouse(MOUSE_RELEASED,300,-5,BUTTON1_MASK);
      expect("1 10 299","1 10 299","3 1 0","2 239 319","1 239 319","6 0 0");
      click(BUTTON3_MASK);
      click(BUTTON2_MASK);
      expect("1 5 314","4 0 0","1 5 314","7 0 0","1 5 314","5 0 0","1 5 314","8 0 0");
      panel(master11.EVENT_SELECT,master11.KEY_MOUSE,master11.TOGGLE_ON);
      click(BUTTON1_MASK);
      click(BUTTON3_MASK);
      expect("1 5 314","4 0 0","1 5 314","7 0 0","1 5 314","3 0 0","1 5 314","6 0 0");
      close();
      connect(""); // MODE=0: key modifiers dropped, buttons 2 and 3 kept
      click(BUTTON3_MASK|SHIFT_MASK);
      click(BUTTON2_MASK);
      click(BUTTON1_MASK|ALT_MASK);
      expect("1 5 314","4 0 0","1 5 314","7 0 0","1 5 314","5 0 0","1 5 314","8 0 0",
             "1 5 314","3 0 0","1 5 314","6 0 0");
   }

   // e. Entering sends mouseEnter; leaving on the right moves to the right edge, then mouseExit
   @Test
   public void mouseEnterAndExit() throws Exception {
      connect("");
      mouse(MOUSE_ENTERED,0,100,0);
      mouse(MOUSE_MOVED,100,100,0);
      mouse(MOUSE_EXITED,240,100,0);
      expect("9 0 0","1 100 219","1 239 219","10 0 0");
   }

   // f. Keys through the key table, modifiers only with MODE=1
   @Test
   public void keysReachHost() throws Exception {
      connect("");
      type(VK_A,'A',SHIFT_MASK);
      type(VK_ENTER,'\n',0);
      type(VK_F5,CHAR_UNDEFINED,0);
      expect("11 65 0","12 65 0","11 10 0","12 10 0","11 21 0","12 21 0");
      close();
      connect("MODE=1\n");
      type(VK_A,'A',SHIFT_MASK);
      expect("11 65 1","12 65 1");
   }

   // f. A PC guest sends arrows and F1-F4 as key codes
   @Test
   public void pcGuestSendsKeyCodes() throws Exception {
      assertArrayEquals(new int[9],connect("SCREEN_WIDTH=0\nSCREEN_HEIGHT=0\n"));
      int[] codes={VK_UP,VK_DOWN,VK_LEFT,VK_RIGHT,VK_F1,VK_F2,VK_F3,VK_F4};
      for (int code : codes)
         type(code,CHAR_UNDEFINED,0);
      for (int key : new int[] {4,5,6,7,17,18,19,20})
         expect("11 "+key+" 0","12 "+key+" 0");
   }

   // g. Arrows scroll the view inside the buffer, then with the buffer shifted and the host's redraw
   @Test
   public void arrowsScrollTheView() throws Exception {
      connect("OFFSCREEN_WIDTH=360\n");
      draw(4,120,0,120,320,0xF800);
      type(VK_RIGHT,CHAR_UNDEFINED,0);
      expect("13 4 0","12 7 0");
      shows(0,100,0xff0000);
      type(VK_RIGHT,CHAR_UNDEFINED,0);
      type(VK_RIGHT,CHAR_UNDEFINED,0); // not yet answered: no scroll
      expect("13 9 0","12 7 0","12 7 0");
      draw(4,240,0,120,320,0x07E0);
      shows(150,100,0x00ff00);
      shows(0,100,0x000000);
      until(() -> master11.app.drawer.fGuestComp);
   }

   // g. F1-F4 and keypad +/- send control codes; MODE=1 Shift/Ctrl combinations
   @Test
   public void pdaControlKeys() throws Exception {
      connect("MODE=1\n");
      type(VK_F1,CHAR_UNDEFINED,0);
      type(VK_F2,CHAR_UNDEFINED,0);
      type(VK_F3,CHAR_UNDEFINED,0);
      type(VK_F4,CHAR_UNDEFINED,0);
      type(VK_F4,CHAR_UNDEFINED,0);
      expect("14 3 0","12 17 0","14 2 0","12 18 0","14 1 0","12 19 0",
             "14 4 0","12 20 0","14 5 0","12 20 0");
      type(VK_ADD,'+',0);
      type(VK_SUBTRACT,'-',0);
      type(VK_ADD,'+',SHIFT_MASK);
      type(VK_SUBTRACT,'-',SHIFT_MASK);
      type(VK_ADD,'+',CTRL_MASK);
      type(VK_UP,CHAR_UNDEFINED,SHIFT_MASK);
      expect("14 3 0","12 43 0","14 2 0","12 45 0","14 1 0","12 43 1",
             "14 4 0","12 45 1","11 127 6","12 43 2","11 4 0","12 4 1");
   }

   // h. Button panel: toggles apply to the next key or mouse event; push keys; Quit disconnects
   @Test
   public void buttonPanel() throws Exception {
      connect("");
      panel(master11.EVENT_TOGGLE,master11.KEY_ALT,master11.TOGGLE_ON);
      panel(master11.EVENT_TOGGLE,master11.KEY_CONTROL,master11.TOGGLE_ON);
      type(VK_A,'a',0);
      type(VK_A,'a',0);
      expect("11 97 6","12 97 6","11 97 0","12 97 0");
      panel(master11.EVENT_TOGGLE,master11.KEY_COMMAND,master11.TOGGLE_ON);
      mouse(MOUSE_PRESSED,5,5,BUTTON1_MASK);
      expect("1 5 314","3 16 0");
      panel(master11.EVENT_TOGGLE,master11.KEY_COMMAND,master11.TOGGLE_OFF);
      int[][] pushKeys={{master11.KEY_KANJI,11,12},{master11.KEY_ZENHAN,11,0},
         {master11.KEY_KANA,30,0},{master11.KEY_EISU,31,0},{master11.KEY_HENKAN,12,0},
         {master11.KEY_MUKENKAN,13,0},{master11.KEY_INSERT,14,0},{master11.KEY_NFER,16,0},
         {master11.KEY_XFER,15,0}};
      for (int[] k : pushKeys) {
         panel(master11.EVENT_PUSH,k[0],0);
         expect("11 "+k[1]+" "+k[2],"12 "+k[1]+" "+k[2]);
      }
      panel(master11.EVENT_PUSH,master11.KEY_LARGE,0);
      panel(master11.EVENT_PUSH,master11.KEY_SMALL,0);
      panel(master11.EVENT_PUSH,master11.KEY_256_COLOR,0);
      expect("14 3 0","14 2 0","14 1 0");
      panel(master11.EVENT_PUSH,master11.KEY_QUIT,0);
      while (in.read()!=-1);
      assertTrue(master11.app.fDisconnect);
      shows(200,228,0xc0c0c0);
   }

   // i. Keep-alive: a watchdog record each second while connected
   @Test
   public void watchdogEachSecond() throws Exception {
      connect("");
      byte[] r=new byte[5];
      for (int i=0;i<3;i++) {
         in.readFully(r);
         assertArrayEquals(new byte[] {15,0,0,0,0},r);
      }
   }

   // j. Reload disconnects; with fReloadJavaApp set it connects again through the same objects
   @Test
   public void reloadConnectsAgain() throws Exception {
      connect("");
      master11.app.fReloadJavaApp=true;
      EventQueue.invokeAndWait(() -> master11.app.reload());
      while (in.read()!=-1);
      accept();
      answer();
      draw(4,0,0,10,10,0x07E0);
      shows(5,5,0x00ff00);
      EventQueue.invokeAndWait(() -> master11.app.reload());
      while (in.read()!=-1);
      assertFalse(master11.app.fStarted);
   }

   // k. Closing the window while connected disconnects from the host and the program exits
   @Test
   public void closeDisconnectsAndExits() throws Exception {
      settings("");
      Process program=new ProcessBuilder(Path.of(System.getProperty("java.home"),"bin","java").toString(),
         "-cp",System.getProperty("java.class.path"),"master11Test").inheritIO().start();
      accept();
      answer();
      while (in.read()!=-1);
      assertTrue(program.waitFor(10,TimeUnit.SECONDS));
      assertEquals(0,program.exitValue());
   }

   // Run by closeDisconnectsAndExits() in its own JVM: the program, then its window closed
   public static void main(String[] args) throws Exception {
      master11.main(args);
      while (!master11.app.fStarted)
         Thread.sleep(50);
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
         new WindowEvent(master11.app,WindowEvent.WINDOW_CLOSING));
   }

   // With no host listening, the window shows the failure box and disconnect returns
   @Test
   public void noHostFailsAndDisconnectReturns() throws Exception {
      settings("");
      server.close();
      master11.main(new String[0]);
      until(() -> master11.app.fNegotiated && master11.app.fTerminate);
      shows(200,228,0xc0c0c0);
      Thread closing=new Thread(() -> master11.app.disconnect(true));
      closing.start();
      closing.join(5000);
      assertFalse(closing.isAlive());
   }
}
