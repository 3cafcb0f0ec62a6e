import java.io.IOException;
import java.io.InputStream;

/*********************************************** reads what the host sends
*/
class receiv
{
   private InputStream in;
   private boolean fValid=false;

   public void initialize(InputStream in) {
      this.in=in;
      fValid=true;
   }

   public void terminate() {
      fValid=false;
      try {
         if (in!=null) in.close();
      } catch(IOException e) {}
   }

   // False once the stream has ended or failed
   public boolean isValid() {
      return fValid;
   }

   // One byte as an unsigned value, -1 once the stream has ended
   public int getByte() {
      try {
         int b=in.read();
         if (b<0) fValid=false;
         return b;
      } catch(IOException e) {
         fValid=false;
         return -1;
      }
   }

   public void getBytes(byte[] buf,int n) {
      int done=0;
      try {
         while (done<n) {
            int count=in.read(buf,done,n-done);
            if (count<0) break;
            done+=count;
         }
      } catch(IOException e) {}
      if (done<n) fValid=false;
   }

   // n bytes, each as an unsigned value
   public void getShorts(short[] buf,int n) {
      byte[] pBytes=new byte[n];
      getBytes(pBytes,n);
      for(int i=0;i<n;i++)
         buf[i]=(short)(pBytes[i]&0xff);
   }
}
