/*
 * Encodes the guest's input as five-byte records, a kind byte followed by four data bytes, and
 * writes each record to the host stream with a flush. The write is synchronized, so records sent
 * from different threads arrive whole, and I/O errors are dropped.
 */
import java.io.IOException;
import java.io.OutputStream;

/*********************************************** sends the guest's events to the host
*/
class sender
{
   private OutputStream out;

   public synchronized void initialize(OutputStream out) {
      this.out=out;
   }

   /**
    * Synchronized, so the stream is not closed in the middle of a record.
    */
   public synchronized void terminate() {
      try {
         if (out!=null) out.close();
      } catch(IOException e) {}
   }

   // Written and flushed at once, never interleaved with another record
   public synchronized void writeBytes(byte[] buf,int offset,int length) {
      // An IOException is dropped, so a lost connection goes unreported to callers.
      try {
         out.write(buf,offset,length);
         out.flush();
      } catch(IOException e) {}
   }

   // One record: the kind, then four bytes
   private void record(int kind,int b1,int b2,int b3,int b4) {
      // Each cast keeps the low eight bits of its value.
      byte[] pRecord={(byte)kind,(byte)b1,(byte)b2,(byte)b3,(byte)b4};
      writeBytes(pRecord,0,5);
   }

   /**
    * High byte first, unlike the host's drawing commands: x=300 gives 1, 44, and -1 gives 255,
    * 255.
    */
   private void point(int kind,short x,short y) {
      record(kind,x>>8,x,y>>8,y);
   }

   public void mouseMove(short x,short y)  { point(1,x,y); }
   public void mouseDrag(short x,short y)  { point(2,x,y); }
   public void mouseDown1(byte modifiers)  { record(3,modifiers,0,0,0); }
   public void mouseDown2(byte modifiers)  { record(4,modifiers,0,0,0); }
   public void mouseDown3(byte modifiers)  { record(5,modifiers,0,0,0); }
   public void mouseUp1(byte modifiers)    { record(6,modifiers,0,0,0); }
   public void mouseUp2(byte modifiers)    { record(7,modifiers,0,0,0); }
   public void mouseUp3(byte modifiers)    { record(8,modifiers,0,0,0); }
   public void mouseEnter()                { record(9,0,0,0,0); }
   public void mouseExit()                 { record(10,0,0,0,0); }
   public void keyPress(byte key,byte modifiers)   { record(11,key,modifiers,0,0); }
   public void keyRelease(byte key,byte modifiers) { record(12,key,modifiers,0,0); }
   public void lrm(byte code)              { record(13,code,0,0,0); }
   public void control(byte code)          { record(14,code,0,0,0); }
   public void watchDogTimer()             { record(15,0,0,0,0); }
}
