/*
 * STAND-IN for the remote-desktop host program, which can't be had here.
 * It is not the host: it keeps a screen of its own (a plain desktop it draws
 * itself), serves one guest at a time on localhost in the wire format the
 * guest speaks (see README.md), prints each event record it reads as one line,
 * marks the pointer on a button press, draws a line on a drag, and follows
 * the guest's view as it scrolls.
 *
 *    java stubs/host.java [PORT [WIDTH HEIGHT [USERID PASSWD]]]
 *
 * Defaults: port 25346 (LOGON_PORT+1), a 640x480 screen, no log-on.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

class host
{
   static final int DP_BITBLT   =1;
   static final int DP_FILLRECT =4;
   static final int DP_DRAWLINE =8;

   static final String[] KINDS={ "", "mouseMove", "mouseDrag",
      "mouseDown1", "mouseDown2", "mouseDown3", "mouseUp1", "mouseUp2", "mouseUp3",
      "mouseEnter", "mouseExit", "keyPress", "keyRelease", "lrm", "control", "watchDogTimer" };
   static final Color[] MARKS={ Color.RED, Color.GREEN, Color.BLUE };

   BufferedImage screen;
   String userId;
   String password;

   DataInputStream in;
   OutputStream out;
   int guestWidth, guestHeight, offWidth, offHeight;
   int guestX, guestY, scrollX, scrollY, guestOffX, guestOffY;
   int lastX, lastY;

   public static void main(String[] args) throws Exception {
      int port=args.length>0 ? Integer.parseInt(args[0]) : 25346;
      host h=new host();
      h.desktop(args.length>2 ? Integer.parseInt(args[1]) : 640,
                args.length>2 ? Integer.parseInt(args[2]) : 480);
      if (args.length>4) {
         h.userId=args[3];
         h.password=args[4];
      }
      ServerSocket server=new ServerSocket(port,1,InetAddress.getLoopbackAddress());
      System.out.println("host stand-in: localhost:"+port+", screen "+h.screen.getWidth()
                         +"x"+h.screen.getHeight()+(h.userId!=null ? ", log-on "+h.userId : ""));
      while (true) {
         try (Socket s=server.accept()) {
            h.serve(s);
         } catch(IOException e) {
            System.out.println("guest gone: "+e);
         }
      }
   }

   // A plain desktop: background, a few icons, a window and a task bar
   void desktop(int width,int height) {
      screen=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
      Graphics g=screen.getGraphics();
      g.setColor(new Color(0x00,0x80,0x80));
      g.fillRect(0,0,width,height);
      g.setColor(Color.YELLOW);
      for (int y=16;y<height-80;y+=64)
         g.fillRect(16,y,32,32);
      g.setColor(Color.LIGHT_GRAY);
      g.fillRect(width/4,height/4,width/2,height/2);
      g.setColor(Color.BLUE);
      g.fillRect(width/4,height/4,width/2,20);
      g.setColor(Color.WHITE);
      g.fillRect(width/4+8,height/4+28,width/2-16,height/2-36);
      g.setColor(Color.GRAY);
      g.fillRect(0,height-24,width,24);
      g.dispose();
   }

   void serve(Socket s) throws Exception {
      in=new DataInputStream(new BufferedInputStream(s.getInputStream()));
      out=new BufferedOutputStream(s.getOutputStream());
      guestWidth=in.readInt();
      guestHeight=in.readInt();
      offWidth=offHeight=guestX=guestY=scrollX=scrollY=guestOffX=guestOffY=0;
      if (guestWidth!=0 && guestHeight!=0) {
         offWidth=in.readInt();
         offHeight=in.readInt();
         in.readInt(); // primitives and colours
         guestX=in.readInt();
         guestY=in.readInt();
         scrollX=in.readInt();
         scrollY=in.readInt();
      }
      System.out.println("guest "+guestWidth+"x"+guestHeight+", offscreen "+offWidth+"x"+offHeight
                         +", at "+guestX+","+guestY+", scroll "+scrollX+","+scrollY);
      out.write(new byte[] {0,0});
      words(screen.getWidth(),screen.getHeight());
      out.write(userId!=null ? 1 : 0);
      if (userId!=null && !logon()) {
         out.write(1);
         out.flush();
         System.out.println("log-on refused");
         return;
      }
      if (userId==null) words(screen.getWidth(),screen.getHeight());
      out.flush();
      send(0,0,offWidth,offHeight);
      byte[] e=new byte[5];
      while (true) {
         in.readFully(e);
         event(e[0],e[1]&0xff,e[2]&0xff,e[3]&0xff,e[4]&0xff);
      }
   }

   boolean logon() throws Exception {
      byte[] pRandom=new byte[4];
      new SecureRandom().nextBytes(pRandom);
      out.write(pRandom);
      out.flush();
      byte[] p=new byte[36];
      in.readFully(p);
      byte[] pTime=Arrays.copyOfRange(p,32,36);
      byte[] pPassword=Arrays.copyOf(password.getBytes(),16);
      if (!Arrays.equals(Arrays.copyOf(p,16),Arrays.copyOf(userId.getBytes(),16))
          || !Arrays.equals(Arrays.copyOfRange(p,16,32),md5(pTime,pPassword,pRandom)))
         return false;
      out.write(0);
      out.write(md5(pRandom,pPassword,pTime));
      words(screen.getWidth(),screen.getHeight());
      System.out.println("log-on accepted: "+userId);
      return true;
   }

   static byte[] md5(byte[]... parts) throws Exception {
      MessageDigest md=MessageDigest.getInstance("MD5");
      for (byte[] part : parts)
         md.update(part);
      return md.digest();
   }

   void event(int kind,int b1,int b2,int b3,int b4) throws IOException {
      int x=(b1<<8)|b2;
      int y=(b3<<8)|b4;
      int hx=guestX+x;
      int hy=guestY+guestHeight-1-y;
      if (kind==15) return;
      if (kind<1 || kind>15) {
         System.out.println("unknown "+kind+" "+b1+" "+b2+" "+b3+" "+b4);
         return;
      }
      String values= kind<=2 ? x+" "+y+" (host "+hx+","+hy+")"
                   : kind==11 || kind==12 ? b1+" "+b2
                   : kind==9 || kind==10 ? "" : ""+b1;
      System.out.println(KINDS[kind]+" "+values);
      switch(kind) {
         case 1:
            lastX=hx;
            lastY=hy;
            break;
         case 2:
            Graphics g=screen.getGraphics();
            g.setColor(Color.BLACK);
            g.drawLine(lastX,lastY,hx,hy);
            out.write(DP_DRAWLINE);
            words(lastX-guestOffX,lastY-guestOffY,hx-guestOffX,hy-guestOffY);
            colour(Color.BLACK);
            lastX=hx;
            lastY=hy;
            break;
         case 3: case 4: case 5:
            Color c=MARKS[kind-3];
            g=screen.getGraphics();
            g.setColor(c);
            g.fillRect(lastX,lastY,5,5);
            out.write(DP_FILLRECT);
            words(lastX-guestOffX,lastY-guestOffY,5,5);
            colour(c);
            break;
         case 13:
            scroll(b1);
            break;
      }
      out.flush();
   }

   // lrm: 1-4 move the view inside the guest's buffer, 6-9 shift the buffer too
   void scroll(int code) throws IOException {
      switch(code) {
         case 1: guestY-=scrollY; break;
         case 2: guestY+=scrollY; break;
         case 3: guestX-=scrollX; break;
         case 4: guestX+=scrollX; break;
         case 6:
            guestY-=scrollY;
            guestOffY-=scrollY;
            send(0,0,offWidth,scrollY);
            break;
         case 7:
            guestY+=scrollY;
            guestOffY+=scrollY;
            send(0,offHeight-scrollY,offWidth,scrollY);
            break;
         case 8:
            guestX-=scrollX;
            guestOffX-=scrollX;
            send(0,0,scrollX,offHeight);
            break;
         case 9:
            guestX+=scrollX;
            guestOffX+=scrollX;
            send(offWidth-scrollX,0,scrollX,offHeight);
            break;
      }
   }

   // The area x,y,w,h of the guest's buffer, black where it lies off the screen
   void send(int x,int y,int w,int h) throws IOException {
      if (w<=0 || h<=0) return;
      out.write(DP_BITBLT);
      words(x,y,w,h);
      for (int j=0;j<h;j++)
         for (int i=0;i<w;i++) {
            int sx=guestOffX+x+i;
            int sy=guestOffY+y+j;
            boolean fOn=sx>=0 && sy>=0 && sx<screen.getWidth() && sy<screen.getHeight();
            colour(new Color(fOn ? screen.getRGB(sx,sy) : 0));
         }
      out.flush();
   }

   // 16-bit numbers, low byte first
   void words(int... values) throws IOException {
      for (int v : values) {
         out.write(v);
         out.write(v>>8);
      }
   }

   // RGB 5-6-5
   void colour(Color c) throws IOException {
      words(((c.getRed()>>3)<<11)|((c.getGreen()>>2)<<5)|(c.getBlue()>>3));
   }
}
