/*
 * Runs a remote-screen client in an AWT window. It connects over TCP, exchanges screen geometry
 * and a digest-based logon with the host, then turns local mouse and keyboard input into outgoing
 * commands. It also paints an off-screen image that a drawing helper fills from incoming data.
 * main shows the frame and calls init, which loads settings through initProperty and then start.
 * start resets the flags, prepares the back buffer and launches the runner thread, whose run
 * method opens the socket, sends the client geometry, negotiates, resizes the window and hands
 * both streams to the converter and drawer. stop waits on fNegotiationSem until run has finished
 * negotiating before it tears down the streams, and the input handlers do nothing until run sets
 * fStarted.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/*********************************************** master class
*/
public class master11
   extends Frame
   implements Runnable,LayoutManager
{
   final String Copyright="Licensed Materials - Property of Example Vendor   26L4430 (C) Copyright Example Vendor 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Example Vendor.";

   /**
    * Drawing-primitive flags, each a single bit so several can be OR'ed into one byte mask;
    * DP_IMAGEFILE is 128 cast to byte, so it is stored as -128.
    */
   final byte DP_BITBLT          =1;
   final byte DP_DRAWPOINT       =2;
   final byte DP_FILLRECT        =4;
   final byte DP_DRAWLINE        =8;
   final byte DP_DRAWLINES       =16;
   final byte DP_COPYAREA        =32;
   final byte DP_IMAGEFILE       =(byte)128;

   /**
    * Colour-depth flags, one bit each; CS_24 is 128 cast to byte (-128), and CS_32 is 0, so it
    * carries no bit of its own.
    */
   final byte CS_MONO=1;
   final byte CS_1   =2;
   final byte CS_2   =4;
   final byte CS_4   =8;
   final byte CS_8   =16;
   final byte CS_15  =32;
   final byte CS_16  =64;
   final byte CS_24  =(byte)128;
   final byte CS_32  =0;

   /**
    * Image-format flags, one bit each, so a set of supported formats fits in one byte.
    */
   final byte IMAGE_BMP=1;
   final byte IMAGE_JPG=2;
   final byte IMAGE_GIF=4;
   final byte IMAGE_PNG_I=8;   // Indexed PNG
   final byte IMAGE_PNG_T=16;  // True-color PNG

   /**
    * Guest kinds chosen by sendAbility: TP_PDA when both configured guest screen dimensions are
    * nonzero, otherwise TP_PC; the choice changes how arrow and function keys behave in
    * myKeyPress.
    */
   final byte TP_PC =0;
   final byte TP_PDA=1;

   /**
    * Indexes passed to ini.getProperty in initProperty, one per setting read at startup.
    */
   final int PROP_SERVER=0;
   final int PROP_USERID=1;
   final int PROP_PASSWD=2;
   final int PROP_LOGON_PORT=3;
   final int PROP_GUEST_SCREEN_WIDTH=4;
   final int PROP_GUEST_SCREEN_HEIGHT=5;
   final int PROP_GUEST_OFFSCREEN_WIDTH=6;
   final int PROP_GUEST_OFFSCREEN_HEIGHT=7;
   final int PROP_GUEST_X=8;
   final int PROP_GUEST_Y=9;
   final int PROP_GUEST_SCROLL_X=10;
   final int PROP_GUEST_SCROLL_Y=11;
   final int PROP_GUEST_MODE=12;

   /**
    * Fallbacks used by initProperty when a setting comes back as an empty string; with the default
    * logon port, start derives slavedPort 25345 + 1 = 25346.
    */
   final int DEFAULT_LOGONPORT=25345;
   final int DEFAULT_GUEST_SCREEN_HEIGHT=320;
   final int DEFAULT_GUEST_SCREEN_WIDTH=240;
   final int DEFAULT_GUEST_OFFSCREEN_HEIGHT=320;
   final int DEFAULT_GUEST_OFFSCREEN_WIDTH=240;
   final int DEFAULT_GUEST_X=0;
   final int DEFAULT_GUEST_Y=0;
   final int DEFAULT_GUEST_SCROLL_X=120;
   final int DEFAULT_GUEST_SCROLL_Y=120;
   final int DEFAULT_GUEST_MODE=0;

   /**
    * The connection thread; start creates it only while it is null, and stop clears it so a later
    * start can create a new one.
    */
   Thread  runner;
   /**
    * One socket carries both directions: run wraps its input stream for drawCmd and its output
    * stream for eventCmd.
    */
   private Socket slavedSocket;

   /**
    * eventCmd is bound to the socket's output stream and drawCmd to its input stream in run; every
    * outgoing command goes through eventCmd.
    */
   sender eventCmd=new sender();
   receiv drawCmd =new receiv();

   /**
    * Both are initialized in run only after a successful negotiation, with the two stream objects
    * and, for the drawer, this frame and the negotiated screen size.
    */
   decode converter=new decode();
   interp11 drawer=new interp11();

   boolean fAddButtonApplet=false;
   boolean fControlStat=false;

   /**
    * start sets fIBM to true; notifyKeyEvent uses it to choose which byte pair a KEY_KANJI push
    * sends.
    */
   boolean fIBM;

   char slash;
   /**
    * Starts as TP_PC and is reassigned by sendAbility before negotiation.
    */
   byte guestType=TP_PC;

   /**
    * Back buffer of imageWidth by imageHeight pixels; start creates it only once, so a reload
    * reuses the same image, and paint copies it to the window.
    */
   public Image    bufferedImage;
   public Graphics bufferedScreen; // graphics for api command

   /**
    * Zero until negotiate runs, then set to the guest screen size; the mouse handlers clamp
    * coordinates to 0..screenWidth-1 and 0..screenHeight-1 and flip y against screenHeight.
    */
   public int screenWidth;
   public int screenHeight;

   public int imageWidth;
   public int imageHeight;

   /**
    * guestX and guestY hold the view's offset in host coordinates and move by one scroll step per
    * arrow key in PDA mode; guestOffX and guestOffY hold the host position of the buffer's left
    * and top edges, and paint draws the buffer at guestOff minus guest.
    */
   public int guestX;
   public int guestY;
   public int guestScrollX;
   public int guestScrollY;

   public int guestScreenWidth;
   public int guestScreenHeight;
   public int guestOffX;
   public int guestOffY;
   public int guestOffScreenWidth;
   public int guestOffScreenHeight;
   public int guestDrawPrimitive;
   public int guestColorNumber;
   public int getMemorySize;
   public int hostScreenWidth;
   public int hostScreenHeight;
   /**
    * Set by negotiate to the padding that makes the host size a whole number of scroll steps; for
    * example, a host 800 wide with a step of 120 gives 800 % 120 = 80 and then 120 - 80 = 40.
    */
   public int guestDeltaX;
   public int guestDeltaY;
   public int guestMode;
   public Insets insets;

   /**
    * Set when a scroll step passes the matching host edge, so that a second step that way is
    * undone; a step in the opposite direction clears the flag.
    */
   public boolean fDownOut=false;
   public boolean fUpOut=false;
   public boolean fLeftOut=false;
   public boolean fRightOut=false;
   /**
    * Records which control code F4 (or Shift+keypad minus) sent last, so repeated presses
    * alternate between control 4 and control 5.
    */
   public boolean fEnableAnti=false;

   /**
    * An 11 by 17 image created once in start, with its graphics kept alongside.
    */
   public Image mouseSaveImage; // save area for saving mouse pos
   public Graphics mouseSaveScreen; // graphics for save area for saving mouse pos

   public String host;
   public String port;
   public int logonPort;

   /**
    * fShadow lets drawInfoBox add a shadow; fShadowDrawn set to false makes the next connected
    * paint draw a shadow around the screen once.
    */
   public boolean fShadow;
   public boolean fShadowDrawn;
   public int    nBrowser;

   /**
    * fInitializing and fNegotiated keep paint on a blank white fill, and fTerminate, fReload and
    * fDisconnect select the end-of-session view; start resets all of them.
    */
   boolean fInitializing;
   boolean fTerminate;
   boolean fReload;
   boolean fReloadJavaApp=false;
   boolean fDisconnect;
   boolean fAlternateButton;
   boolean fAlternateButton2;
   boolean fDrawn;
   boolean fStarted=false;
   boolean fAlt;
   boolean fCtrl;
   /**
    * Toggle modifiers set through notifyKeyEvent; each input handler ORs them into the modifier
    * byte as Alt 4, Ctrl 2 and Command 16, and resetToggleKeys clears them after every key
    * release.
    */
   boolean fCommand;

   String strUserId;
   String strPassword;
   byte[] byteUserId;
   byte[] bytePassword;

   /**
    * Monitor object for the negotiation handshake between run and stop; fNegotiated is read and
    * written under its lock, and run calls notify once negotiation has ended, whatever the
    * outcome.
    */
   Boolean fNegotiationSem=new Boolean(false);
   boolean fNegotiated;

   Boolean fLogonSem=new Boolean(false);
   boolean fLogon;

   int keyWidth; // keyboard width
   int keyHeight; // keyboard height

   /**
    * Set by a KEY_MOUSE select event; when true, the plain and alternate buttons map to button 1
    * and button 2 the other way round in myMouseDown and myMouseUp.
    */
   boolean fMouseButtonSwap=false;
   /**
    * fInsideScreen records whether the last move was inside the guest area; lastX and lastY keep
    * that position with y already flipped, so exits can be pinned to an edge.
    */
   boolean fInsideScreen;
   int lastX;
   int lastY;

   /**
    * Port of the data connection, always one above logonPort.
    */
   int     slavedPort;
   final int defaultSlavedPort=25346;
   /**
    * Both are cleared in start; with fSSL set, openSocket returns null, and fViewOnly stops key
    * events and every mouse event except plain moves from reaching the host.
    */
   boolean fSSL;
   boolean fViewOnly;
   Image shadowImage;
   /**
    * isPictureReady queries this tracker by image ID.
    */
   MediaTracker imageTracker= new MediaTracker(this);
   /**
    * Set by main so the one running frame can be reached statically.
    */
   public static master11 app;
   /**
    * Key identifiers for the key argument of notifyKeyEvent; whether one acts as a toggle, a push
    * or a selection depends on the function argument.
    */
   static final int KEY_NONE       =0;
   static final int KEY_CONTROL    =1;
   static final int KEY_ALT        =2;
   static final int KEY_KANJI      =3;
   static final int KEY_ZENHAN     =4;
   static final int KEY_MUKENKAN   =5;
   static final int KEY_HENKAN     =6;
   static final int KEY_INSERT     =7;
   static final int KEY_LARGE      =8;
   static final int KEY_SMALL      =9;
   static final int KEY_RESIZE     =10;
   static final int KEY_256_COLOR  =11;
   static final int KEY_MOUSE      =12;
   static final int KEY_FILE       =13;
   static final int KEY_QUIT       =14;
   static final int KEY_GRAPH      =15;
   static final int KEY_KANA       =16;
   static final int KEY_NFER       =17;
   static final int KEY_XFER       =18;
   static final int KEY_OPTION     =19;
   static final int KEY_COMMAND    =20;
   static final int KEY_EISU       =21;

   /**
    * Values of the state argument of notifyKeyEvent for toggle and select events.
    */
   static final int TOGGLE_OFF=0;
   static final int TOGGLE_ON =1;

   /**
    * Values of the function argument of notifyKeyEvent.
    */
   static final int EVENT_TOGGLE=0;
   static final int EVENT_PUSH  =1;
   static final int EVENT_SELECT=2;

   /**
    * setVisible comes before init because an AWT frame only reports its real border insets once it
    * is displayable, and initProperty subtracts those insets from the configured sizes.
    */
   public static void main(String[] args) {
      master11.app = new master11();
      master11.app.setSize(240,180);
      master11.app.setVisible(true);
      master11.app.init();
      master11.app.setTitle("Desktop On-Call");
      master11.app.addWindowListener(new closewindow(master11.app));
   }

   /**
    * Insets must be stored first: initProperty and start both read them.
    */
   public void init() {
      insets=getInsets();
      initProperty();
      start();
   }

   /**
    * Each size starts from its field value minus the insets and then has the configured or default
    * size added, so it ends up as the configured size minus the borders; with 240 configured and
    * 4-pixel side borders, guestScreenWidth becomes 232, and run later resizes the frame to 232 +
    * 8 = 240 pixels.
    */
   private void initProperty() {
      guestScreenWidth      -=insets.left+insets.right;
      guestScreenHeight     -=insets.top+insets.bottom;
      guestOffScreenWidth   -=insets.left+insets.right;
      guestOffScreenHeight  -=insets.top+insets.bottom;

    // ini mode.
    ini lini=new ini();

    String s;
    host      =lini.getProperty(PROP_SERVER);
    strUserId =lini.getProperty(PROP_USERID);
    strPassword=lini.getProperty(PROP_PASSWD);

    s         =lini.getProperty(PROP_LOGON_PORT);
    // A non-numeric value makes parseInt throw NumberFormatException, which this method does not
    // catch, so the exception goes out through init.
    if (s.length()!=0) logonPort=Integer.parseInt(s);
    else               logonPort=DEFAULT_LOGONPORT;

    s                  =lini.getProperty(PROP_GUEST_SCREEN_WIDTH);
    if (s.length()!=0) guestScreenWidth+=Integer.parseInt(s);
    else               guestScreenWidth+=DEFAULT_GUEST_SCREEN_WIDTH;

    s                  =lini.getProperty(PROP_GUEST_SCREEN_HEIGHT);
    if (s.length()!=0) guestScreenHeight+=Integer.parseInt(s);
    else               guestScreenHeight+=DEFAULT_GUEST_SCREEN_HEIGHT;

    s                  =lini.getProperty(PROP_GUEST_OFFSCREEN_WIDTH);
    if (s.length()!=0)
       guestOffScreenWidth+=Integer.parseInt(s);
    else
       guestOffScreenWidth+=DEFAULT_GUEST_OFFSCREEN_WIDTH;
    s                  =lini.getProperty(PROP_GUEST_OFFSCREEN_HEIGHT);
    if (s.length()!=0)
       guestOffScreenHeight+=Integer.parseInt(s);
    else
       guestOffScreenHeight+=DEFAULT_GUEST_OFFSCREEN_HEIGHT;

    s         =lini.getProperty(PROP_GUEST_X);
    if (s.length()!=0) guestX=Integer.parseInt(s); else guestX=DEFAULT_GUEST_X;

    s         =lini.getProperty(PROP_GUEST_Y);
    // With no Y setting, guestY falls back to the guestX value rather than to a constant.
    if (s.length()!=0) guestY=Integer.parseInt(s); else guestY=guestX;

    s         =lini.getProperty(PROP_GUEST_SCROLL_X);
    if (s.length()!=0) guestScrollX=Integer.parseInt(s);
    else               guestScrollX=DEFAULT_GUEST_SCROLL_X;

    s         =lini.getProperty(PROP_GUEST_SCROLL_Y);
    // Likewise, the vertical scroll step defaults to whatever the horizontal step came out as.
    if (s.length()!=0) guestScrollY=Integer.parseInt(s);
    else               guestScrollY=guestScrollX;

    s         =lini.getProperty(PROP_GUEST_MODE);
    if (s.length()!=0) guestMode=Integer.parseInt(s);
    else               guestMode=DEFAULT_GUEST_MODE;
   }

   /**
    * Synchronized on this frame, the same lock that run holds during setup and stop holds during
    * teardown.
    */
   public synchronized void start() {
      fInitializing            = true;
      fTerminate               = false;
      fReload                  = false;
      fDisconnect              = false;
      fInsideScreen            = false;
      fAlternateButton         = false;
      fAlternateButton2        = false;
      fAlt                     = false;
      fCtrl                    = false;
      fCommand                 = false;

      try {
         // The data connection uses the port after the logon port, for example 25345 + 1 = 25346.
         slavedPort = logonPort + 1;
      } catch (NumberFormatException e) {
         slavedPort = defaultSlavedPort;
      }

      fIBM                     = true;
      slash                    = '/';
      imageWidth               = getSize().width;
      imageHeight              = getSize().height;

      // Enabling these event types makes AWT call processMouseEvent, processMouseMotionEvent and
      // processKeyEvent on this frame without any listeners.
      enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
      requestFocus();
      keyWidth                 = 60;
      keyHeight                = 570;
      fSSL                     = false;
      fViewOnly                = false;

      nBrowser                 = 1;
      fShadow                  = false ;
      fShadowDrawn             = true;
      // The buffer is one scroll step wider and taller than the guest off-screen area; with no
      // insets and the defaults, that is 240 + 120 = 360 by 320 + 120 = 440 pixels.
      imageWidth=guestOffScreenWidth+guestScrollX;
      imageHeight=guestOffScreenHeight+guestScrollY;
      screenWidth=0;    // no negotiation yet
      screenHeight=0;   // no negotiation yet
      // Created only when missing, so a restart through reload keeps the existing image and its
      // size.
      if (bufferedImage==null)
         bufferedImage=createImage(imageWidth,imageHeight);
      bufferedScreen=bufferedImage.getGraphics();
      bufferedScreen.setColor(new Color(0xff,0xff,0xff));
      // Shifts every later drawing call on the buffer down and right by the frame borders.
      bufferedScreen.translate(insets.left,insets.top);
      bufferedScreen.setColor(new Color(0x00,0x00,0x00));
      // Clears the whole buffer to black before any host data arrives.
      bufferedScreen.fillRect(0,0,imageWidth,imageHeight);

      // -------------mark image of mouse pointer--------------
      if (mouseSaveImage==null)
         mouseSaveImage=createImage(11,17);
      mouseSaveScreen = mouseSaveImage.getGraphics();
      bufferedScreen.setColor(new Color(0xff,0xff,0xff));
      // Paints a 5 by 5 white square at the translated origin of the back buffer.
      bufferedScreen.fillRect(0,0,5,5);

      fInitializing = false;
      // Resetting this makes paint show a blank white window until run finishes negotiating, and
      // makes stop wait for that point.
      fNegotiated   = false;

      if (runner == null) {
         runner = new Thread(this);
         runner.start();
      }
   }

   /**
    * Teardown happens in two phases: first wait for negotiation so it cannot overlap the
    * handshake, then, under the frame lock, stop the thread and close the connection objects.
    */
   public void stop() {

      if (runner != null) {
         // The wait is skipped when negotiation is already over; run notifies this monitor on all
         // of its exits, including socket and stream failures, so the wait ends.
         synchronized (fNegotiationSem) {
            if (fNegotiated != true) {
               try {
                  fNegotiationSem.wait();
               } catch (InterruptedException e) {
               }
            }
         }
      }

      // Taking this lock makes teardown wait until run has left its synchronized setup block.
      synchronized(this) {
         if (runner != null) {
            runner.stop();
            runner = null;
         }

         // The streams, socket and drawer are only shut down if run completed setup (fStarted),
         // and fTerminate makes sure that shutdown happens once even if stop is called again.
         if (fStarted == true) {
            fStarted = false;
            if(fTerminate != true) {
               fTerminate = true;

               // Asks for a repaint so paint switches to the disconnected or failure view.
               repaint();

               eventCmd.terminate();
               drawCmd .terminate();
               closeSocket(slavedSocket);
               drawer.terminate();
            }
         }
      }
   }

   public void destroy() {
      stop();
      return;
   }

   // Disconnect called from Event thread key handling
   public void disconnect(boolean fNotify) {
      // fDisconnect makes paint show "Disconnected.", and fTerminate is cleared so stop's guarded
      // shutdown block still runs.
      fDisconnect = true;
      fTerminate  = false;
      if(fNotify) {
         notifyDisconnect();
      }
      stop();
   }

   /**
    * With fReloadJavaApp set, this disconnects, resets the view to the host origin and runs start
    * again; otherwise it only disconnects, and fReload keeps paint from drawing the message box.
    */
   public void reload() {
      fReload    = true;
      if( fReloadJavaApp ) {
         fReloadJavaApp = false;
         disconnect(false);
         // init
         guestX=0;guestY=0;
         guestOffX=0;guestOffY=0;
         System.gc(); // Do a garbage collect
         start();
      } else {
         disconnect(false);
      }
   }

   // Runner thread initializes eventCmd(sender), drawCmd(receiv)
   // Runner thread blocks on getBytes and getByte
   public void run() {
      // Setup holds the frame lock until fStarted is set, so stop cannot tear down
      // half-initialized streams.
      synchronized(this) {
         // Open the port
         slavedSocket = openSocket(host,slavedPort);
         if (slavedSocket == null) {
            // fNegotiated is set before the failure is shown, so paint takes the end-of-session
            // branch and draws "Connection fail" instead of the blank initial screen.
            synchronized(fNegotiationSem) { fNegotiated = true; fNegotiationSem.notify(); }
            notifyFailure();
            fTerminate = true;
            repaint();
            return;
         }

         try {
            // Link to the streams
            drawCmd.initialize(new BufferedInputStream(slavedSocket.getInputStream()));
            eventCmd.initialize(new BufferedOutputStream(slavedSocket.getOutputStream()));
         } catch(IOException e) {
            eventCmd.terminate();
            drawCmd .terminate();
            closeSocket(slavedSocket);
            synchronized(fNegotiationSem) { fNegotiated = true; fNegotiationSem.notify(); }
            notifyFailure();
            fTerminate = true;
            repaint();
            return;
         }

         // The client geometry must go out before negotiate reads the host's first reply.
         sendAbility();

         boolean fSuccess=negotiate();

         // Released on both outcomes, so a stop that is waiting can continue even when negotiation
         // failed.
         synchronized(fNegotiationSem) {
            fNegotiated = true;
            fNegotiationSem.notify(); // stop() may call wait
         }

         if (fSuccess == false) {
            eventCmd.terminate();
            drawCmd .terminate();
            closeSocket(slavedSocket);
            notifyFailure();
            fTerminate = true;
            repaint();
            return;
         }

         // On the event thread: it may hold the tree lock and wait for this frame's lock
         EventQueue.invokeLater(() -> setSize(guestScreenWidth +insets.left+insets.right,
                 guestScreenHeight+insets.top+insets.bottom));

         // The converter and drawer are set up only after negotiation, when screenWidth and
         // screenHeight hold the guest size.
         converter.initialize(drawCmd,eventCmd);
         drawer.initialize(drawCmd,eventCmd,converter,this,screenWidth,screenHeight);

         // From here on the input handlers forward events to the host.
         fStarted=true;
      }

      validate();

      // Once per second this loop calls the sender's watchdog and clears fDrawn; paint sets fDrawn
      // when it copies a region the drawer marked, so a forced repaint only happens after a quiet
      // second. stop ends the loop by setting fTerminate.
      while(fTerminate == false) {
         eventCmd.watchDogTimer();
         fDrawn=false;
         try {Thread.sleep(1000);} catch(InterruptedException exception) {}
         // Repaint when nothing was drawn during the last second
         if(fDrawn==false) {
            repaint();
         }
      }
   }

   /**
    * Sends the client geometry as big-endian 32-bit integers. Every guest sends its screen width
    * and height (8 bytes); when both are nonzero it becomes TP_PDA and also sends off-screen size,
    * a fixed 4-byte value, view position and scroll step, which makes 36 bytes in all. For
    * example, a width of 240 is encoded as 00 00 00 F0.
    */
   void sendAbility() {
      byte[] pElement = new byte[8];
      byte[] pExt = new byte[4];
      byte[] pPosition = new byte[8];
      byte[] pScroll = new byte[8];
      int guestWidth  = guestScreenWidth;
      int guestHeight = guestScreenHeight;
      int offWidth = guestOffScreenWidth;
      int offHeight = guestOffScreenHeight;

      pElement[0]=(byte)((guestWidth>>24)&0xff);
      pElement[1]=(byte)((guestWidth>>16)&0xff);
      pElement[2]=(byte)((guestWidth>>8)&0xff);
      pElement[3]=(byte)((guestWidth)&0xff);
      pElement[4]=(byte)((guestHeight>>24)&0xff);
      pElement[5]=(byte)((guestHeight>>16)&0xff);
      pElement[6]=(byte)((guestHeight>>8)&0xff);
      pElement[7]=(byte)((guestHeight)&0xff);

      eventCmd.writeBytes(pElement ,0, 8);
      // guestType is decided from the size just sent, so it always matches the data the host
      // received.
      if ((guestWidth != 0) && (guestHeight != 0)) {
         guestType = TP_PDA;
      } else {
         guestType = TP_PC;
      }

      if ( guestType == TP_PDA ) {
         pElement[0]=(byte)((offWidth>>24)&0xff);
         pElement[1]=(byte)((offWidth>>16)&0xff);
         pElement[2]=(byte)((offWidth>>8)&0xff);
         pElement[3]=(byte)((offWidth)&0xff);
         pElement[4]=(byte)((offHeight>>24)&0xff);
         pElement[5]=(byte)((offHeight>>16)&0xff);
         pElement[6]=(byte)((offHeight>>8)&0xff);
         pElement[7]=(byte)((offHeight)&0xff);

         // A fixed four-byte field sent between the off-screen size and the view position.
         pExt[0]='?';
         pExt[1]='@';
         pExt[2]=0;
         pExt[3]=0;

         pPosition[0]=(byte)((guestX>>24)&0xff);
         pPosition[1]=(byte)((guestX>>16)&0xff);
         pPosition[2]=(byte)((guestX>>8)&0xff);
         pPosition[3]=(byte)((guestX)&0xff);
         pPosition[4]=(byte)((guestY>>24)&0xff);
         pPosition[5]=(byte)((guestY>>16)&0xff);
         pPosition[6]=(byte)((guestY>>8)&0xff);
         pPosition[7]=(byte)((guestY)&0xff);

         pScroll[0]=(byte)((guestScrollX>>24)&0xff);
         pScroll[1]=(byte)((guestScrollX>>16)&0xff);
         pScroll[2]=(byte)((guestScrollX>>8)&0xff);
         pScroll[3]=(byte)((guestScrollX)&0xff);
         pScroll[4]=(byte)((guestScrollY>>24)&0xff);
         pScroll[5]=(byte)((guestScrollY>>16)&0xff);
         pScroll[6]=(byte)((guestScrollY>>8)&0xff);
         pScroll[7]=(byte)((guestScrollY)&0xff);

         eventCmd.writeBytes(pElement ,0, 8);
         eventCmd.writeBytes(pExt     ,0, 4);
         eventCmd.writeBytes(pPosition,0, 8);
         eventCmd.writeBytes(pScroll  ,0, 8);
      }
   }

   /**
    * Reads the host's seven-value greeting, including its screen size and, in the last value,
    * whether a logon is required. Without a logon, four more values give the host size. With a
    * logon, it answers the host's 4-byte random value with the user id, a digest and a timestamp.
    * It then checks the host's own digest before reading the size. Returns true only when the
    * session can continue.
    */
   boolean negotiate() {
      short[] pBuffer=new short[7];
      byte[] pRandom=new byte[4];
      byte[] pClientDigest=new byte[6*4]; // digest input: 4 + 16 (password) + 4
      byte[] pServerDigest=new byte[16];
      byte[] pTime=new byte[4];
      byte[] pBuff=new byte[16+20]; // user id + digest + time
      byte[] pDigest;
      MD5dtoc2 md5=new MD5dtoc2();

      drawCmd.getShorts(pBuffer,7);
      // Each size arrives as two shorts, low byte first, combined as high*256 + low; for example,
      // pBuffer[3]=3 and pBuffer[2]=32 give 800. screenWidth and screenHeight end up as the guest
      // size, and the host size is kept separately.
      screenWidth  =(pBuffer[3]<<8)+pBuffer[2];
      screenHeight =(pBuffer[5]<<8)+pBuffer[4];

      hostScreenWidth=(pBuffer[3]<<8)+pBuffer[2];
      hostScreenHeight=(pBuffer[5]<<8)+pBuffer[4];
      screenWidth=guestScreenWidth;
      screenHeight=guestScreenHeight;
      // A scroll step of 0 makes this modulo throw ArithmeticException; a host size that is
      // already a multiple of the step leaves the padding at 0.
      guestDeltaX=hostScreenWidth%guestScrollX;
      if (guestDeltaX!=0) guestDeltaX=guestScrollX-guestDeltaX;
      guestDeltaY=hostScreenHeight%guestScrollY;
      if (guestDeltaY!=0) guestDeltaY=guestScrollY-guestDeltaY;

      if (pBuffer[6] == 1) { // request for User name, password
         drawCmd.getBytes(pRandom, 4);

         byteUserId   = strUserId.getBytes();
         bytePassword = strPassword.getBytes();

         // Only the low 32 bits of the millisecond clock are kept, in big-endian order, and this
         // timestamp goes into both digests and into the reply.
         long ls=System.currentTimeMillis();

         pTime[0]=(byte)((ls>>24)&0xff);
         pTime[1]=(byte)((ls>>16)&0xff);
         pTime[2]=(byte)((ls>> 8)&0xff);
         pTime[3]=(byte)((ls)&0xff);

         // The client digest input is 24 bytes: timestamp (4), password zero-padded to 16, then
         // the host's random bytes (4). A password longer than 16 bytes runs past the array and
         // throws ArrayIndexOutOfBoundsException.
         int i;
         for(i=0;i<4;i++)
            pClientDigest[i]=pTime[i];
         for(i=0;i<bytePassword.length;i++)
            pClientDigest[i+4]=bytePassword[i];
         for(;i<16;i++)
            pClientDigest[i+4]=0;
         for(i=0;i<4;i++)
            pClientDigest[i+20]=pRandom[i];

         pDigest=md5.MD5Trans(pClientDigest);

         // The reply is 36 bytes: user id zero-padded to 16, the 16-byte digest, then the 4-byte
         // timestamp. User-id bytes beyond 16 are overwritten by the digest, and beyond 36 they
         // throw.
         for(i=0;i<byteUserId.length;i++)
            pBuff[i]=byteUserId[i];
         for(;i<16;i++)
            pBuff[i]=0;
         for(i=0;i<16;i++)
            pBuff[i+16]=pDigest[i];
         for(i=0;i<4;i++)
            pBuff[i+32]=pTime[i];

         eventCmd.writeBytes(pBuff , 0, 16+20);

         // The host's status byte is read only while the input side is still valid; a status of 0
         // means the logon was accepted, and any other value fails the negotiation.
         if (drawCmd.isValid() != true)
            return false;
         if (drawCmd.getByte() == 0) {
            // The host proves it knows the same password by returning a digest over random (4),
            // password, timestamp (4), the nonce order reversed from the client's; one differing
            // byte out of 16 fails the negotiation.
            drawCmd.getBytes(pServerDigest, 16);
            for(i=0;i<4;i++)
               pClientDigest[i]=pRandom[i];
            for(i=0;i<bytePassword.length;i++)
               pClientDigest[i+4]=bytePassword[i];
            for(;i<16;i++)
               pClientDigest[i+4]=0;
            for(i=0;i<4;i++)
               pClientDigest[i+20]=pTime[i];
            pDigest=md5.MD5Trans(pClientDigest);

            for(i=0;i<16;i++)
               if(pDigest[i]!=pServerDigest[i])
                  return false;

            // After a successful logon, four shorts give the host size with the low byte first,
            // and the scroll padding is computed again from it.
            drawCmd.getShorts(pBuffer, 4);

            hostScreenWidth=(pBuffer[1]<<8)+pBuffer[0];
            hostScreenHeight=(pBuffer[3]<<8)+pBuffer[2];
            screenWidth=guestScreenWidth;
            screenHeight=guestScreenHeight;
            guestDeltaX=hostScreenWidth%guestScrollX;
            if (guestDeltaX!=0) guestDeltaX=guestScrollX-guestDeltaX;
            guestDeltaY=hostScreenHeight%guestScrollY;
            if (guestDeltaY!=0) guestDeltaY=guestScrollY-guestDeltaY;
            return true;
         } else {
            return false;
         }
      } else {
         // With no logon required, the size follows at once in the same four-short layout.
         drawCmd.getShorts(pBuffer, 4);
         hostScreenWidth=(pBuffer[1]<<8)+pBuffer[0];
         hostScreenHeight=(pBuffer[3]<<8)+pBuffer[2];
         screenWidth=guestScreenWidth;
         screenHeight=guestScreenHeight;
         guestDeltaX=hostScreenWidth%guestScrollX;
         if (guestDeltaX!=0) guestDeltaX=guestScrollX-guestDeltaX;
         guestDeltaY=hostScreenHeight%guestScrollY;
         if (guestDeltaY!=0) guestDeltaY=guestScrollY-guestDeltaY;
         return true;
      }
   }

   /**
    * Container.update would clear the frame to the background colour before painting; calling
    * paint directly keeps every repaint drawing over the old image without that clear.
    */
   public void update(Graphics g) {
      paint(g);
   }

   /**
    * Three views: a white fill until negotiation ends; at the end of a session, a white fill plus
    * a message box drawn into the buffer (none on reload) and then the buffer at the origin; while
    * connected, the buffer offset by guestOff minus guest. For example, guestX=120 with
    * guestOffX=0 draws the buffer at x = -120, so its column 120 appears at the window's left
    * edge.
    */
   public void paint(Graphics g) {
      if (fInitializing || fNegotiated != true) {
         g.setColor(new Color(255,255,255));
         g.clipRect(0, 0, imageWidth, imageHeight);
         g.fillRect(0, 0, imageWidth, imageHeight);
      } else if (fTerminate || fReload || fDisconnect) {
         g.setColor(new Color(255,255,255));
         g.clipRect(0, 0, imageWidth, imageHeight);
         g.fillRect(0, 0, imageWidth, imageHeight);
         if(!fReload) {
            if(fDisconnect == true)
               drawInfoBox("Disconnected.");
            else drawInfoBox("Connection fail");
         }

         g.clipRect(0, 0, imageWidth, imageHeight);
         g.drawImage(bufferedImage, 0, 0, this);
      } else {
         if (screenWidth > 0) {
            // The shadow around the screen is drawn only once, and only when the tracker reports
            // image 0 as loaded.
            if (fShadowDrawn==false && isPictureReady(0)) {
               drawShadowRect(0,0,screenWidth,screenHeight);
               fShadowDrawn=true;
               g.clipRect(0, 0, imageWidth, imageHeight);
               g.clipRect(0, 0, imageWidth, imageHeight);
               g.drawImage(bufferedImage,guestOffX-guestX,guestOffY-guestY,this);
            }

            // Synchronize with the drawer, which writes into the buffer
            synchronized (drawer.fDrawn) {
               // The drawer's bounds are inclusive, so left 10 and right 19 give a width of 10.
               int w=drawer.right - drawer.left + 1;
               int h=drawer.bottom - drawer.top + 1;
               // When the drawer has marked a finished area, the buffer is copied, the mark
               // cleared and fDrawn set so run skips its forced repaint. A thread waiting on
               // drawer.fDrawn is then woken; otherwise the whole buffer is redrawn as it stands.
               if(drawer.fAvailable) {
                  g.create(drawer.left,drawer.top,w,h);
                  g.clipRect(0, 0, imageWidth, imageHeight);
                  g.drawImage(bufferedImage, guestOffX-guestX, guestOffY-guestY, this);
                  drawer.fAvailable=false;
                  fDrawn=true;
                  drawer.fDrawn.notify();
               } else {
                  g.clipRect(0, 0, imageWidth, imageHeight);
                  g.clipRect(0, 0, imageWidth, imageHeight);
                  g.drawImage(bufferedImage,guestOffX-guestX,guestOffY-guestY,this);
               }
            }
            System.gc(); // Do a garbage collect
         }
      }
      g.clipRect(0, 0, imageWidth, imageHeight);
   }

   /**
    * Draws a centred 48-pixel-high message box into the back buffer after clearing the whole
    * buffer to white. The box is 640 wide when the image is at least 660 wide, otherwise the image
    * width minus 20; with imageWidth 360 and imageHeight 440, that gives width 340, x = 0 and y =
    * (440 - 68) / 2 = 186. The text is drawn twice, grey 2 pixels down and right and then white on
    * top, to give it a drop shadow.
    */
   void drawInfoBox(String message)
   {
      int width=0;
      int x    =0;
      int y    =0;

      if (imageWidth>=640+20) width=640;
      else                    width=imageWidth-20;
      x=(imageWidth-width-20)>>1;
      y=(imageHeight-48-20)>>1;
      bufferedScreen.setColor(new Color(255,255,255));
      bufferedScreen.fillRect(0,0,imageWidth,imageHeight);
      bufferedScreen.setColor(new Color(192,192,192));
      bufferedScreen.fillRect(x,y,width,48);

      // A shadow is added only when shadows are enabled and the shadow image has finished loading.
      if (fShadow  && isPictureReady(0))
         drawShadowRect(x,y,width,48);

      bufferedScreen.draw3DRect(x+1,y+1,width-2,48-2,true);
      bufferedScreen.setColor(new Color(0,0,0));
      bufferedScreen.drawRect(x,y,width,48);
      Font font = new Font("Helvetica", Font.BOLD, 24);
      bufferedScreen.setFont(font);
      bufferedScreen.setColor(new Color(128,128,128));
      bufferedScreen.drawString(message,x+10+2,y+48-17+2);
      bufferedScreen.setColor(new Color(255,255,255));
      bufferedScreen.drawString(message,x+10  ,y+48-17  );
   }

   /**
    * Tiles 20-pixel strips along the right and bottom edges of a rectangle from shadowImage. Each
    * create call returns a graphics clipped to the strip, and a negative draw offset picks which
    * part of shadowImage shows through; -40, for example, shows its columns 40 to 59. Right-side
    * strips repeat every 40 pixels while yy is at most height-20, and bottom strips every 20
    * pixels.
    */
   void drawShadowRect(int x,int y,int width,int height) {
      // Right side
      bufferedScreen.create(x+width,y+height-20,20,40).
                     drawImage(shadowImage,-20-20,0,this);

      for (int yy=40;yy<=height-20;yy+=40)
         bufferedScreen.create(x+width,y+yy,20,40).
                        drawImage(shadowImage,-20-20,0,this);

      // Bottom side
      bufferedScreen.create(x,y+height,40,20).
                        drawImage(shadowImage,0,0,this);
      for (int xx=40;xx<=width-20;xx+=20)
         bufferedScreen.create(x+xx,y+height,20,20).
                           drawImage(shadowImage,0,-20,this);

      // Right corner
      bufferedScreen.create(x+width,y,20,40).
                        drawImage(shadowImage,-20-20-20,0,this);

      // Bottom corner
      bufferedScreen.create(x+width-20,y+height,40,20).
                        drawImage(shadowImage,0,-20,this);
   }
    // Image is ready returns true
    // Image is preparing  returns false
   public boolean isPictureReady(int theImage) {
      return imageTracker.checkID(theImage,true);
      }
   /**
    * Clamps the point to the guest screen and flips y for the host, so with screenHeight 320 a
    * press at y=0 is sent as y=319. It then moves the host pointer there and sends a button-down.
    * Button 2 always maps to mouseDown3; otherwise button 3 sets fAlternateButton, which picks
    * mouseDown2, or mouseDown1 when swapped. The flags are kept so the matching release uses the
    * same button.
    */
   void myMouseDown(int xPos,int yPos,int modifiers) {
      // Without guest mode the key modifiers are dropped; a press of button 2 or 3 keeps its bit
      if (guestMode==0) modifiers&=((modifiers&InputEvent.BUTTON1_MASK)!=0)?0xf0:0xfc;

      if (xPos<0)             xPos=0;
      if (yPos<0)             yPos=0;
      if (xPos>=screenWidth)  xPos= screenWidth-1;
      if (yPos>=screenHeight) yPos=screenHeight-1;

      if(fViewOnly == false) {
         eventCmd.mouseMove((short)xPos,(short)(screenHeight-yPos-1));
         // Only bits 1 and 2 of the event modifiers (Shift and Ctrl in InputEvent) pass through,
         // ORed with the toggles; for example, Shift with Ctrl toggled gives 1 | 2 = 3.
         byte buttonModifiers=(byte)((modifiers&3)
                    |(fAlt?4:0)
                    |(fCtrl?2:0)
                    |(fCommand?16:0));
         if ((modifiers&InputEvent.BUTTON3_MASK)!=0)
            fAlternateButton=true;
         else
            fAlternateButton=false;
         if ((modifiers&InputEvent.BUTTON2_MASK)!=0)
            fAlternateButton2=true;
         else
            fAlternateButton2=false;

         if (fAlternateButton2)
            eventCmd.mouseDown3(buttonModifiers);
         else if (fMouseButtonSwap) {
            if (fAlternateButton)
               eventCmd.mouseDown1(buttonModifiers);
            else
               eventCmd.mouseDown2(buttonModifiers);
         } else {
            if (fAlternateButton)
               eventCmd.mouseDown2(buttonModifiers);
            else
               eventCmd.mouseDown1(buttonModifiers);
         }
      }
   }

   /**
    * Uses the button flags recorded at the press, not the release modifiers, so a release always
    * goes to the same logical button as its press.
    */
   void myMouseUp(int xPos,int yPos,int modifiers) {
      // Without guest mode only the high modifier bits are kept
      if (guestMode==0) modifiers&=0xf0;

      if (xPos<0)             xPos=0;
      if (yPos<0)             yPos=0;
      if (xPos>=screenWidth)  xPos= screenWidth-1;
      if (yPos>=screenHeight) yPos=screenHeight-1;

      if(fViewOnly == false) {
         eventCmd.mouseMove((short)xPos,(short)(screenHeight-yPos-1));
         byte buttonModifiers=(byte)((modifiers&3)
                    |(fAlt?4:0)
                    |(fCtrl?2:0)
                    |(fCommand?16:0));
         if (fAlternateButton2)
            eventCmd.mouseUp3(buttonModifiers);
         else if (fMouseButtonSwap) {
            if (fAlternateButton)
               eventCmd.mouseUp1(buttonModifiers);
            else
               eventCmd.mouseUp2(buttonModifiers);
         } else {
            if (fAlternateButton)
               eventCmd.mouseUp2(buttonModifiers);
            else
               eventCmd.mouseUp1(buttonModifiers);
         }
      }
   }

   /**
    * Inside the guest area, each move is sent with y flipped and remembered. The first move
    * outside through the right or bottom edge pins the host pointer to that edge once, for example
    * (screenWidth-1, lastY) when leaving to the right. Further outside moves send nothing until
    * the pointer comes back.
    */
   void myMouseMove(int xPos,int yPos,int modifiers) {
      if (xPos<screenWidth && yPos<screenHeight) {
         if (xPos<0) xPos=0;
         if (yPos<0) yPos=0;
         fInsideScreen=true;
         lastX=xPos;
         lastY=screenHeight-yPos-1;
         if(fViewOnly == false)
            eventCmd.mouseMove((short)lastX,(short)lastY);
      } else {
         if (fInsideScreen) {
            if (xPos>=screenWidth && yPos>=screenHeight) {
               eventCmd.mouseMove((short)(screenWidth-1),(short)0);
            } else if (xPos>=screenWidth ) {
               eventCmd.mouseMove((short)(screenWidth-1),(short)lastY);
            }else if (yPos>=screenHeight ) {
               eventCmd.mouseMove((short)lastX,(short)0);
            }
            fInsideScreen=false;
         }
      }
   }

   /**
    * Drags are clamped and flipped like presses; view-only mode filters them out earlier, in
    * processMouseMotionEvent.
    */
   void myMouseDrag(int xPos,int yPos,int modifiers) {
      if (xPos<0)             xPos=0;
      if (yPos<0)             yPos=0;
      if (xPos>=screenWidth)  xPos= screenWidth-1;
      if (yPos>=screenHeight) yPos=screenHeight-1;
      eventCmd.mouseDrag((short)xPos,(short)(screenHeight-yPos-1));
   }

   void myMouseEnter(int xPos,int yPos,int modifiers) {
      eventCmd.mouseEnter();
   }

   /**
    * If the pointer was inside, it is pinned to the nearest host edge or corner before mouseExit
    * is sent; because y is flipped, the top edge is screenHeight-1 and the bottom edge is 0.
    */
   void myMouseExit(int xPos,int yPos,int modifiers) {
      if(fInsideScreen) {
         if (xPos<=0 && yPos<=0) { // upper left
             eventCmd.mouseMove((short)0,(short)(screenHeight-1));
         } else if (xPos>=screenWidth && yPos<=0) { // upper right
            eventCmd.mouseMove((short)(screenWidth-1),(short)(screenHeight-1));
         } else if (xPos<=0 && yPos>=screenHeight) { //lower left
            eventCmd.mouseMove((short)0,(short)0);
         } else if (xPos>=screenWidth && yPos>=screenHeight) { // lower right
            eventCmd.mouseMove((short)(screenWidth-1),(short)0);
         } else if (xPos<=0) {                            // left
            eventCmd.mouseMove((short)0,(short)lastY);
         } else if (yPos<=0) {                            // upper
            eventCmd.mouseMove((short)lastX,(short)(screenHeight-1));
         } else if (xPos>=screenWidth) {                 // right
            eventCmd.mouseMove((short)(screenWidth-1),(short)lastY);
         } else if (yPos>=screenHeight) {                // lower
            eventCmd.mouseMove((short)lastX,(short)0);
         }
	 fInsideScreen=false;
      }
      eventCmd.mouseExit();
   }

   /**
    * Turns a key press into host commands. Modifier keys are dropped, and special keys map to
    * fixed one-byte codes sent with the modifier byte. In PDA mode, arrows without modifiers
    * scroll the view, and F1 to F4 and the keypad plus and minus keys send control codes. Any
    * other key sends its character truncated to one byte, so a character 0x3042 is sent as 0x42.
    */
   void myKeyPress(int keyCode,int keyChar,int modifiers) {
      // In the default guest mode the event's own modifiers are ignored, so only the toggle bits
      // reach the host.
      if (guestMode==0) modifiers=0;

      // We need to send ALT+CTRL+COMMAND bits to host
      modifiers=(byte)(modifiers
              |(fAlt?4:0)
              |(fCtrl?2:0)
              |(fCommand?16:0));

      switch(keyCode) {
         case KeyEvent.VK_SHIFT:
         case KeyEvent.VK_CONTROL:
         case KeyEvent.VK_ALT:
         case KeyEvent.VK_KANA:
         case KeyEvent.VK_FINAL:
         case KeyEvent.VK_KANJI:
         case KeyEvent.VK_CONVERT:
         case KeyEvent.VK_NONCONVERT:
         case KeyEvent.VK_ACCEPT:
         case KeyEvent.VK_MODECHANGE:
         case KeyEvent.VK_META:
           // Ignore these key
           break;
         case KeyEvent.VK_ENTER:
            eventCmd.keyPress((byte)10,(byte)modifiers);
            break;
         case KeyEvent.VK_ESCAPE:
            eventCmd.keyPress((byte)27,(byte)modifiers);
            break;
         case KeyEvent.VK_PAGE_UP:
            eventCmd.keyPress((byte)2,(byte)modifiers);
            break;
         case KeyEvent.VK_PAGE_DOWN:
            eventCmd.keyPress((byte)3,(byte)modifiers);
            break;
         case KeyEvent.VK_DELETE:
            eventCmd.keyPress((byte)127,(byte)modifiers);
            break;
         case KeyEvent.VK_END:
            eventCmd.keyPress((byte)1,(byte)modifiers);
            break;
         case KeyEvent.VK_HOME:
            eventCmd.keyPress((byte)0,(byte)modifiers);
            break;
         case KeyEvent.VK_INSERT:
            eventCmd.keyPress((byte)14,(byte)modifiers);
            break;

         case KeyEvent.VK_UP:
            // A scroll step is accepted only when guestY is not 0 and drawer.fGuestComp is set;
            // clearing fGuestComp blocks further arrow scrolling until it is set true again. The
            // change is made while holding drawer.fGuestDrawn.
            if (guestType == TP_PDA) {
               if (modifiers == 0) { // UP arrow scrolls the guest view
                  if(guestY!=0 && drawer.fGuestComp ==true) {
                     drawer.fGuestComp =false;
                     synchronized(drawer.fGuestDrawn) {
                        guestY-=guestScrollY;

                        // Once fUpOut is set, a further step up is undone at once.
                        if (fUpOut==false) {
                           if (guestY<0) {
                              fUpOut=true;
                           }
                           // When the view moves above the buffer's top, the buffer content shifts
                           // down one step, guestOffY follows, and the host gets a different
                           // command than for a move inside the buffer. fGuestComp stays false on
                           // this path, and this thread sleeps one second.
                           if (guestY<guestOffY) {
                              guestOffY-=guestScrollY;
                              bufferedScreen.copyArea(0,0,
                                 guestOffScreenWidth,guestOffScreenHeight,
                                 0, guestScrollY);
                              eventCmd.lrm((byte)6);
                              // wait 1 sec
                              try {Thread.sleep(1000);} catch(InterruptedException exception) {}
                           } else {
                              eventCmd.lrm((byte)1);
                              drawer.fGuestComp =true;
                           }
                           fDownOut=false;
                        } else {
                           guestY+=guestScrollY;
                           drawer.fGuestComp =true;
                        }
                     }
                  }
               } else {
                  // An arrow with modifiers does not scroll; it sends the plain arrow code with
                  // modifiers 0.
                  eventCmd.keyPress((byte)4,(byte)0);
               }
            } else { // (guestType != TP_PDA)
               eventCmd.keyPress((byte)4,(byte)modifiers);
            }
            break;

         case KeyEvent.VK_RIGHT:
            if (guestType == TP_PDA) {
               if (modifiers == 0) { // RIGHT arrow scrolls the guest view
                  // Moving right has no check against guestX; whether the step stays is decided by
                  // fRightOut below.
                  if(drawer.fGuestComp==true) {
                     drawer.fGuestComp =false;
                     synchronized(drawer.fGuestDrawn) {
                        guestX+=guestScrollX;
                        if (fRightOut==false) {
                           // Example: guest width 240 on a host 800 wide reaches this at guestX =
                           // 600, since 600 + 240 = 840 > 800.
                           if (guestX+guestScreenWidth>hostScreenWidth) {
                              fRightOut=true;
                           }
                           // With guestOffX 0, an off-screen width of 240 and a step of 120, the
                           // first step gives 120 + 240 = 360 >= 0 + 240 + 120, so the buffer
                           // scrolls left one step and guestOffX becomes 120.
                           if (guestX+guestScreenWidth>=guestOffX+guestOffScreenWidth+guestScrollX) {
                              guestOffX+=guestScrollX;
                              bufferedScreen.copyArea(0,0,
                                 guestOffScreenWidth,guestOffScreenHeight,
                                 -guestScrollX,0);
                              // Past the host's right edge, the buffer columns beyond it are
                              // painted black; with host 800 and guestX 600, that fill starts at x
                              // = 200 and is 240 - 200 = 40 wide.
                              if ( fRightOut ) {
                                 bufferedScreen.setColor(new Color(0x00,0x00,0x00));
                                 bufferedScreen.fillRect(hostScreenWidth-guestX,0,
                                                         guestOffScreenWidth-(hostScreenWidth-guestX),
                                                         guestOffScreenHeight);
                              }
                              eventCmd.lrm((byte)9);
                              // wait 1 sec
                              try {Thread.sleep(1000);} catch(InterruptedException exception) {}
                           } else {
                              eventCmd.lrm((byte)4);
                              drawer.fGuestComp =true;
                           }
                           fLeftOut=false;
                        } else {
                           guestX-=guestScrollX;
                           drawer.fGuestComp =true;
                        }
                     }
                  }
               } else {
                  eventCmd.keyPress((byte)7,(byte)0);
               }
            } else { // (guestType != TP_PDA)
               eventCmd.keyPress((byte)7,(byte)modifiers);
            }
            break;

         case KeyEvent.VK_LEFT:
            if (guestType == TP_PDA) {
               if (modifiers == 0) { // LEFT arrow scrolls the guest view
                  // Mirrors the up-arrow case: blocked at guestX 0 or while fGuestComp is clear,
                  // with the buffer shifted right one step when the view moves left of guestOffX.
                  if(guestX!=0 && drawer.fGuestComp ==true) {
                     drawer.fGuestComp =false;
                     synchronized(drawer.fGuestDrawn) {
                        guestX-=guestScrollX;
                        if (fLeftOut==false) {
                           if (guestX<0) {
                              fLeftOut=true;
                           }
                           if (guestX<guestOffX) {
                              guestOffX-=guestScrollX;
                              bufferedScreen.copyArea(0,0,
                                 guestOffScreenWidth,guestOffScreenHeight,
                                 guestScrollX,0);
                              eventCmd.lrm((byte)8);
                              // wait 1 sec
                              try {Thread.sleep(1000);} catch(InterruptedException exception) {}
                           } else {
                              eventCmd.lrm((byte)3);
                              drawer.fGuestComp =true;
                           }
                           fRightOut=false;
                        } else {
                           guestX+=guestScrollX;
                           drawer.fGuestComp =true;
                        }
                     }
                  }
               } else {
                  eventCmd.keyPress((byte)6,(byte)0);
               }
            } else { // guestType != TP_PDA
               eventCmd.keyPress((byte)6,(byte)modifiers);
            }
            break;

         case KeyEvent.VK_DOWN:
            if (guestType == TP_PDA) {
               if (modifiers == 0) {// DOWN arrow scrolls the guest view
                  // Mirrors the right-arrow case vertically: fDownOut is set past the host's
                  // bottom edge, and the rows beyond it are blacked out after the buffer shifts
                  // up.
                  if(drawer.fGuestComp==true) {
                     drawer.fGuestComp =false;
                     synchronized(drawer.fGuestDrawn) {
                        guestY+=guestScrollY;
                        if (fDownOut==false) {
                           if (guestY+guestScreenHeight>hostScreenHeight) {
                              fDownOut=true;
                           }
                           if (guestY+guestScreenHeight>=guestOffY+guestOffScreenHeight+guestScrollY) {
                              guestOffY+=guestScrollY;
                              bufferedScreen.copyArea(0,0,
                                 guestOffScreenWidth,guestOffScreenHeight,
                                 0,-guestScrollY);
                              if ( fDownOut ) {
                                 bufferedScreen.setColor(new Color(0x00,0x00,0x00));
                                 bufferedScreen.fillRect(0,hostScreenHeight-guestY,
                                                         guestOffScreenWidth,
                                                         guestOffScreenHeight-(hostScreenHeight-guestY));
                              }
                              eventCmd.lrm((byte)7);
                              // wait 1 sec
                              try {Thread.sleep(1000);} catch(InterruptedException exception) {}
                           } else {
                              eventCmd.lrm((byte)2);
                              drawer.fGuestComp =true;
                           }
                           fUpOut=false;
                        } else {
                           guestY-=guestScrollY;
                           drawer.fGuestComp =true;
                        }
                     }
                  }
               } else {
                  eventCmd.keyPress((byte)5,(byte)0);
               }
            } else { // (guestType != TP_PDA)
               eventCmd.keyPress((byte)5,(byte)modifiers);
            }
            break;

         case KeyEvent.VK_F1:
            if (guestType == TP_PDA) {
               eventCmd.control((byte)3);
            } else {
               eventCmd.keyPress((byte)17,(byte)modifiers);
            }
            break;
         case KeyEvent.VK_F2:
            if (guestType == TP_PDA) {
               eventCmd.control((byte)2);
            } else {
               eventCmd.keyPress((byte)18,(byte)modifiers);
            }
            break;
         case KeyEvent.VK_F3:
            if (guestType == TP_PDA) {
               eventCmd.control((byte)1);
            } else {
               eventCmd.keyPress((byte)19,(byte)modifiers);
            }
            break;
         case KeyEvent.VK_F4:
            if (guestType == TP_PDA) {
               // Alternates between control 4 and control 5 on each press, starting with 4 because
               // fEnableAnti starts false.
               if ( fEnableAnti ) {
                  eventCmd.control((byte)5);
                  fEnableAnti=false;
               } else {
                  eventCmd.control((byte)4);
                  fEnableAnti=true;
               }
            } else {
               eventCmd.keyPress((byte)20,(byte)modifiers);
            }
            break;
         case KeyEvent.VK_F5:
            eventCmd.keyPress((byte)21,(byte)modifiers);
            break;
         case KeyEvent.VK_F6:
            eventCmd.keyPress((byte)22,(byte)modifiers);
            break;
         case KeyEvent.VK_F7:
            eventCmd.keyPress((byte)23,(byte)modifiers);
            break;
         case KeyEvent.VK_F8:
            eventCmd.keyPress((byte)24,(byte)modifiers);
            break;
         case KeyEvent.VK_F9:
            eventCmd.keyPress((byte)25,(byte)modifiers);
            break;
         case KeyEvent.VK_F10:
            eventCmd.keyPress((byte)26,(byte)modifiers);
            break;
         case KeyEvent.VK_F11:
            eventCmd.keyPress((byte)28,(byte)modifiers);
            break;
         case KeyEvent.VK_F12:
            eventCmd.keyPress((byte)29,(byte)modifiers);
            break;
         case KeyEvent.VK_BACK_SPACE:
              eventCmd.keyPress((byte)8,(byte)modifiers);
              break;
         case KeyEvent.VK_TAB:
              eventCmd.keyPress((byte)9,(byte)modifiers);
              break;

         // Keys not handled above: PDA guests use keypad plus and minus for control 3 and 2. In
         // guestMode 1, Shift and Ctrl combinations are checked first, and those compares see the
         // modifier byte after the toggle bits were ORed in, so an active toggle keeps them from
         // matching.
         default:
         // Control combinations
         if (guestType == TP_PDA) {
            if (guestMode == 1) {
               if (keyCode == KeyEvent.VK_ADD && modifiers==InputEvent.SHIFT_MASK) {
                  eventCmd.control((byte)1);
               } else if (keyCode == KeyEvent.VK_SUBTRACT && modifiers==InputEvent.SHIFT_MASK) { // anti-aliasing toggle
                  if ( fEnableAnti ) {
                     eventCmd.control((byte)5);
                     fEnableAnti=false;
                  } else {
                     eventCmd.control((byte)4);
                     fEnableAnti=true;
                  }
               } else if  (keyCode == KeyEvent.VK_ADD && modifiers==InputEvent.CTRL_MASK) { // Ctrl+Alt+Delete
                  // Sends code 127 with modifier 6, which is the Ctrl bit 2 plus the Alt bit 4
                  // used elsewhere in this class.
                  eventCmd.keyPress((byte)127,(byte)6);
               } else if  (keyCode == KeyEvent.VK_ADD) { // zoom in
                  eventCmd.control((byte)3);
               } else if  (keyCode == KeyEvent.VK_SUBTRACT) { // zoom out
                  eventCmd.control((byte)2);
               } else {
                  eventCmd.keyPress((byte)keyChar,(byte)modifiers);
               }
            } else { // (guestMode!=1)
               if  (keyCode == KeyEvent.VK_ADD) { // zoom in
                  eventCmd.control((byte)3);
               } else if  (keyCode == KeyEvent.VK_SUBTRACT) { // zoom out
                  eventCmd.control((byte)2);
               } else {
                  eventCmd.keyPress((byte)keyChar,(byte)modifiers);
               }
            }
         } else {
            eventCmd.keyPress((byte)keyChar,(byte)modifiers);
         }
      }
   }

   /**
    * Sends the release codes that match myKeyPress, with the same modifier handling; no branch
    * here depends on guestType, so arrows and F1 to F4 always send a key release.
    */
   void myKeyRelease(int keyCode,int keyChar,int modifiers) {
      if (guestMode == 0) modifiers = 0;
      // We need to send ALT+CTRL+COMMAND bits to host
      modifiers=(byte)(modifiers
              |(fAlt?4:0)
              |(fCtrl?2:0)
              |(fCommand?16:0));
      switch(keyCode) {
         case KeyEvent.VK_SHIFT:
         case KeyEvent.VK_CONTROL:
         case KeyEvent.VK_ALT:
         case KeyEvent.VK_KANA:
         case KeyEvent.VK_FINAL:
         case KeyEvent.VK_KANJI:
         case KeyEvent.VK_CONVERT:
         case KeyEvent.VK_NONCONVERT:
         case KeyEvent.VK_ACCEPT:
         case KeyEvent.VK_MODECHANGE:
         case KeyEvent.VK_META:
              // Ignore these key
              break;
         case KeyEvent.VK_ENTER:
              eventCmd.keyRelease((byte)10,(byte)modifiers);
              break;
         case KeyEvent.VK_BACK_SPACE:
              eventCmd.keyRelease((byte)8,(byte)modifiers);
              break;
         case KeyEvent.VK_TAB:
              eventCmd.keyRelease((byte)9,(byte)modifiers);
              break;
         case KeyEvent.VK_ESCAPE:
              eventCmd.keyRelease((byte)27,(byte)modifiers);
              break;
         case KeyEvent.VK_PAGE_UP:
              eventCmd.keyRelease((byte)2,(byte)modifiers);
              break;
         case KeyEvent.VK_PAGE_DOWN:
              eventCmd.keyRelease((byte)3,(byte)modifiers);
              break;
         case KeyEvent.VK_DELETE:
              eventCmd.keyRelease((byte)127,(byte)modifiers);
              break;
         case KeyEvent.VK_END:
              eventCmd.keyRelease((byte)1,(byte)modifiers);
              break;
         case KeyEvent.VK_HOME:
              eventCmd.keyRelease((byte)0,(byte)modifiers);
              break;

         case KeyEvent.VK_UP:
              eventCmd.keyRelease((byte)4,(byte)modifiers);
              break;
         case KeyEvent.VK_DOWN:
              eventCmd.keyRelease((byte)5,(byte)modifiers);
              break;
         case KeyEvent.VK_LEFT:
              eventCmd.keyRelease((byte)6,(byte)modifiers);
              break;
         case KeyEvent.VK_RIGHT:
              eventCmd.keyRelease((byte)7,(byte)modifiers);
              break;
         case KeyEvent.VK_F1:
              eventCmd.keyRelease((byte)17,(byte)modifiers);
              break;
         case KeyEvent.VK_F2:
              eventCmd.keyRelease((byte)18,(byte)modifiers);
              break;
         case KeyEvent.VK_F3:
              eventCmd.keyRelease((byte)19,(byte)modifiers);
              break;
         case KeyEvent.VK_F4:
              eventCmd.keyRelease((byte)20,(byte)modifiers);
              break;
         case KeyEvent.VK_F5:
              eventCmd.keyRelease((byte)21,(byte)modifiers);
              break;
         case KeyEvent.VK_F6:
              eventCmd.keyRelease((byte)22,(byte)modifiers);
              break;
         case KeyEvent.VK_F7:
              eventCmd.keyRelease((byte)23,(byte)modifiers);
              break;
         case KeyEvent.VK_F8:
              eventCmd.keyRelease((byte)24,(byte)modifiers);
              break;
         case KeyEvent.VK_F9:
              eventCmd.keyRelease((byte)25,(byte)modifiers);
              break;
         case KeyEvent.VK_F10:
              eventCmd.keyRelease((byte)26,(byte)modifiers);
              break;
         case KeyEvent.VK_F11:
              eventCmd.keyRelease((byte)28,(byte)modifiers);
              break;
         case KeyEvent.VK_F12:
              eventCmd.keyRelease((byte)29,(byte)modifiers);
              break;
         case KeyEvent.VK_INSERT:
             eventCmd.keyRelease((byte)14,(byte)modifiers);
             break;
         // End of actions

      default:
         eventCmd.keyRelease((byte)keyChar,(byte)modifiers);
      }
      // Toggle modifiers last for a single key: they are cleared after every release.
      resetToggleKeys();
   }

   /**
    * Mouse events are dropped until run finishes setup and after termination; coordinates are
    * shifted by the insets so (0,0) is the top-left pixel inside the frame border. A press also
    * takes keyboard focus so key events reach this frame.
    */
   public void processMouseEvent(MouseEvent event) {
      if(fTerminate==true || fStarted!=true) return;
      switch(event.getID()) {
         case MouseEvent.MOUSE_PRESSED:
            requestFocus();
            myMouseDown(event.getX()-insets.left,event.getY()-insets.top,event.getModifiers());
            break;
         case MouseEvent.MOUSE_RELEASED:
            // Modifier indicates buttons
            myMouseUp(event.getX()-insets.left,event.getY()-insets.top,event.getModifiers());
            break;
         case MouseEvent.MOUSE_ENTERED:
            myMouseEnter(event.getX()-insets.left,event.getY()-insets.top,event.getModifiers());
            break;
         case MouseEvent.MOUSE_EXITED:
            myMouseExit(event.getX()-insets.left,event.getY()-insets.top,event.getModifiers());
            break;
      }
   }

   public void processMouseMotionEvent(MouseEvent event) {
      if(fTerminate==true || fStarted!=true) return;
      // In view-only mode only plain moves pass, and myMouseMove itself only sends while the
      // pointer is outside the guest area.
      if(fViewOnly == true && event.getID()!=MouseEvent.MOUSE_MOVED)
         return;
      switch(event.getID()) {
         case MouseEvent.MOUSE_DRAGGED:
            // Modifier indicates buttons
            myMouseDrag(event.getX()-insets.left,event.getY()-insets.top,event.getModifiers());
            break;
         case MouseEvent.MOUSE_MOVED:
            myMouseMove(event.getX()-insets.left,event.getY()-insets.top,event.getModifiers());
            break;
      }
   }

   public void processKeyEvent(KeyEvent event) {
      // View-only mode drops every key event.
      if(fTerminate==true || fStarted!=true || fViewOnly==true) return;
      switch(event.getID()) {
         case KeyEvent.KEY_PRESSED:
            myKeyPress(event.getKeyCode(),event.getKeyChar(),event.getModifiers());
            break;
         case KeyEvent.KEY_RELEASED:
            myKeyRelease(event.getKeyCode(),event.getKeyChar(),event.getModifiers());
            break;
      }
   }
   
   /**
    * With fSSL set, no connection is made and null is returned, which run treats as a failed
    * connection.
    */
   private Socket openSocket(String server, int port) {
      if (!fSSL)
         return openSocketNormal(server, port);
      else
         return null;
   }

   /**
    * Returns null for an unknown host or any I/O failure while connecting.
    */
   private Socket openSocketNormal(String server, int port) {
      Socket aSocket = null;
      try {
         aSocket = new Socket(server, port);
      } catch(UnknownHostException e) {
         aSocket = null;
      } catch(IOException e) {
         aSocket = null;
      }

      return aSocket;
   }

   /**
    * Accepts null and ignores errors on close, so every teardown path can call it whatever state
    * the socket is in.
    */
   private void closeSocket(Socket aSocket) {
      try {
         if (aSocket == null) return;
         else  aSocket.close();
      } catch(IOException e) {}
   }

   /**
    * Handles keys from an on-screen keyboard. Toggle events set the Alt, Ctrl or Command flag from
    * state. Push events send a press and release pair at once, or a control code, file transfer or
    * quit. Select events choose the resize control code or the mouse-button swap. It takes
    * keyboard focus first so physical keys keep reaching this frame.
    */
   public void notifyKeyEvent(int function, int key, int state)
   {
      requestFocus(); // Allow us to receive keystrokes
      switch(function) {
         case EVENT_TOGGLE:
            switch(key) {
                case KEY_ALT:
                case KEY_GRAPH:
                case KEY_OPTION:
                    fAlt          =(state==TOGGLE_ON);
                    return;
                case KEY_CONTROL:
                    fCtrl         =(state==TOGGLE_ON);
                    return;
                case KEY_COMMAND:
                    fCommand      =(state==TOGGLE_ON);
                    return;
            }
            break;

         case EVENT_PUSH:
            // For pushes, state supplies the low modifier bits and the toggles add Ctrl 2, Alt 4
            // and Command 16; for example, state 1 with Ctrl toggled gives 3.
            byte keyModifier=(byte)(state
                                    |(fCtrl?2:0)
                                    |(fAlt?4:0)
                                    |(fCommand?16:0));
            switch(key) {
                case KEY_KANJI:
                   // KEY_KANJI ignores the toggles and sends a fixed modifier byte, 12 or 2
                   // depending on fIBM.
                   if (fIBM==true) {
                       eventCmd.keyPress((byte)11,          (byte)12);
                       eventCmd.keyRelease((byte)11,        (byte)12);
                   } else {
                       eventCmd.keyPress((byte)15,          (byte)2);
                       eventCmd.keyRelease((byte)15,        (byte)2);
                   }
                   return;
                case KEY_ZENHAN:
                   eventCmd.keyPress((byte)11,             keyModifier);
                   eventCmd.keyRelease((byte)11,           keyModifier);
                   return;
                case KEY_KANA:
                   eventCmd.keyPress((byte)30,             keyModifier);
                   eventCmd.keyRelease((byte)30,           keyModifier);
                   return;
                case KEY_EISU:
                   eventCmd.keyPress((byte)31,             keyModifier);
                   eventCmd.keyRelease((byte)31,           keyModifier);
                   return;
                case KEY_MUKENKAN:
                   eventCmd.keyPress((byte)13,             keyModifier);
                   eventCmd.keyRelease((byte)13,           keyModifier);
                   return;
                case KEY_HENKAN:
                   eventCmd.keyPress((byte)12,             keyModifier);
                   eventCmd.keyRelease((byte)12,           keyModifier);
                   return;
                case KEY_INSERT:
                   eventCmd.keyPress((byte)14,             keyModifier);
                   eventCmd.keyRelease((byte)14,           keyModifier);
                   return;
                case KEY_NFER:
                   eventCmd.keyPress((byte)16,             keyModifier);
                   eventCmd.keyRelease((byte)16,           keyModifier);
                   return;
                case KEY_XFER:
                   eventCmd.keyPress((byte)15,             keyModifier);
                   eventCmd.keyRelease((byte)15,           keyModifier);
                   return;
                case KEY_LARGE:
                   eventCmd.control((byte)3);
                   return;
                case KEY_SMALL:
                   eventCmd.control((byte)2);
                   return;
                case KEY_256_COLOR:
                   eventCmd.control((byte)1);
                   return;
                case KEY_FILE:
                   startFileTransfer();
                   return;
                case KEY_QUIT:
                   disconnect(true);
                   return;
            }
            return;
        case EVENT_SELECT:
            switch(key) {
                case KEY_RESIZE:
                    if (state==TOGGLE_OFF) {
                        eventCmd.control((byte)5);
                    } else {
                        eventCmd.control((byte)4);
                    }
                    return;
                case KEY_MOUSE:
                    fMouseButtonSwap=(state==TOGGLE_ON);
                    return;
            }
            break;
      }
   }

   /**
    * Every call comes from run while it holds this frame's lock, so the resize is handed to the
    * event thread.
    */
   void notifyFailure() {
      // The window takes the guest size, so that the failure box shows
      EventQueue.invokeLater(() -> setSize(guestScreenWidth +insets.left+insets.right,
              guestScreenHeight+insets.top+insets.bottom));
   }

   void notifyDisconnect()	{
   }

   void notifyReload() {
   }

   /**
    * Clears the toggles that notifyKeyEvent sets; myKeyRelease calls it after every released key.
    */
   void resetToggleKeys() {
      fAlt=false;
      fCtrl=false;
      fCommand=false;
   }

   void startFileTransfer() {
   }

   /**
    * Layout methods: nothing is positioned, and both the preferred and the minimum size are a
    * fixed 10 by 10.
    */
   public void layoutContainer(Container container) {
   }

   public Dimension minimumLayoutSize(Container container) {
      return preferredLayoutSize(container);
   }
   
   public Dimension preferredLayoutSize(Container container) {
      return new Dimension(10, 10);
   }

   public void addLayoutComponent(String name, Component comp) {
   }
   
   public void removeLayoutComponent(Component comp) {
   }
}
