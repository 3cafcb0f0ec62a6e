/*
 * Reads drawing commands from the host on its own thread and draws each into the window's
 * off-screen buffer while holding fGuestDrawn. It then converts the changed area to window
 * coordinates and stores it under fDrawn. The thread waits there for paint() or for one second, so
 * only one area is pending at a time. If the stream ends while the thread is still running, the
 * window is told to terminate.
 */
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/*********************************************** interpreter of the host's drawing commands
*/
class interp11
   implements Runnable
{
   final int DP_BITBLT          =1;
   final int DP_DRAWPOINT       =2;
   final int DP_FILLRECT        =4;
   final int DP_DRAWLINE        =8;
   final int DP_DRAWLINES       =16;
   final int DP_COPYAREA        =32;

   public Object fDrawn=new Object();      // paint() notifies it when it has shown the buffer
   public Object fGuestDrawn=new Object(); // held while the buffer is drawn into
   public boolean fAvailable=false;        // something was drawn that paint() has not shown
   public boolean fGuestComp=true;         // the host has answered the last scroll
   public int left;
   public int top;
   public int right;
   public int bottom;

   private receiv drawCmd;
   private decode converter;
   private master11 app;
   private Thread runner;
   private boolean fRunning;

   public void initialize(receiv drawCmd,sender eventCmd,decode converter,
                          master11 app,int width,int height) {
      this.drawCmd=drawCmd;
      this.converter=converter;
      this.app=app;
      fAvailable=false;
      fGuestComp=true;
      fRunning=true;
      runner=new Thread(this);
      runner.start();
   }

   /**
    * An interrupt ends the wait on fDrawn but not a blocked stream read, so join returns only once
    * that read does.
    */
   public void terminate() {
      fRunning=false;
      if (runner!=null) {
         runner.interrupt();
         try {
            runner.join();
         } catch(InterruptedException e) {}
         runner=null;
      }
   }

   // n unsigned 16-bit numbers, low byte first
   private int[] words(int n) {
      // getShorts gives one unsigned byte per element, so each pair is combined low byte then high
      // byte: bytes 0x2C,0x01 give 300, and results run from 0 to 65535.
      short[] p=new short[2*n];
      drawCmd.getShorts(p,2*n);
      int[] w=new int[n];
      for(int i=0;i<n;i++)
         w[i]=p[2*i]|(p[2*i+1]<<8);
      return w;
   }

   public void run() {
      while (fRunning) {
         int code=drawCmd.getByte();
         if (code<0) break;
         int[] f;
         int[] r=null; // changed rectangle: x, y, width, height
         synchronized(fGuestDrawn) {
            Graphics g=app.bufferedScreen;
            switch(code) {
               case DP_BITBLT:
                  r=words(4);
                  g.drawImage(converter.getImage(r[2],r[3]),r[0],r[1],null);
                  break;
               case DP_DRAWPOINT:
                  f=words(2);
                  g.setColor(converter.getColor());
                  g.fillRect(f[0],f[1],1,1);
                  r=new int[] {f[0],f[1],1,1};
                  break;
               case DP_FILLRECT:
                  r=words(4);
                  g.setColor(converter.getColor());
                  g.fillRect(r[0],r[1],r[2],r[3]);
                  break;
               case DP_DRAWLINE:
                  f=words(4);
                  g.setColor(converter.getColor());
                  g.drawLine(f[0],f[1],f[2],f[3]);
                  // Both end points are drawn, hence the +1; a line from 40,40 to 60,40 marks an
                  // area at 40,40 that is 21 wide and 1 high.
                  r=new int[] {Math.min(f[0],f[2]),Math.min(f[1],f[3]),
                               Math.abs(f[2]-f[0])+1,Math.abs(f[3]-f[1])+1};
                  break;
               case DP_DRAWLINES:
                  int n=words(1)[0];
                  f=words(2*n);
                  int[] xs=new int[n];
                  int[] ys=new int[n];
                  for(int i=0;i<n;i++) {
                     xs[i]=f[2*i];
                     ys[i]=f[2*i+1];
                  }
                  Rectangle b=new Polygon(xs,ys,n).getBounds();
                  // Polygon bounds span max minus min, one pixel short of the drawn polyline;
                  // points 70,70 90,70 90,90 give 20 by 20, widened to 21 by 21.
                  r=new int[] {b.x,b.y,b.width+1,b.height+1};
                  g.setColor(converter.getColor());
                  g.drawPolyline(xs,ys,n);
                  break;
               case DP_COPYAREA:
                  f=words(6);
                  // The last two fields give the destination, so copyArea gets the offset: 30,30
                  // moved to 100,100 is dx 70, dy 70, and only the destination is reported as
                  // changed.
                  g.copyArea(f[0],f[1],f[2],f[3],f[4]-f[0],f[5]-f[1]);
                  r=new int[] {f[4],f[5],f[2],f[3]};
                  break;
            }
         }
         // A short read marks the stream invalid, and the area is then not shown.
         if (r==null || drawCmd.isValid()!=true) continue;
         fGuestComp=true; // the host has answered a scroll
         synchronized(fDrawn) {
            // Converts buffer coordinates to window coordinates; with insets, guestOffX and guestX
            // all zero, a fill at 30,30 of 10 by 10 gives left 30 and right 39.
            left  =r[0]+app.insets.left+app.guestOffX-app.guestX;
            top   =r[1]+app.insets.top +app.guestOffY-app.guestY;
            right =left+r[2]-1;
            bottom=top +r[3]-1;
            fAvailable=true;
            app.repaint();
            try {
               // wait releases fDrawn so paint() can read the bounds; the timeout lets drawing go
               // on if paint() never notifies.
               fDrawn.wait(1000);
            } catch(InterruptedException e) {}
         }
      }
      // fRunning is still set only when the loop ended on the stream rather than through
      // terminate().
      if (fRunning) { // the host closed the connection
         app.fTerminate=true;
         app.repaint();
      }
   }
}
