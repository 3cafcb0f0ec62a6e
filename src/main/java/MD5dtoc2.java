import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*********************************************** MD5 digest for the log-on
*/
class MD5dtoc2
{
   // Returns the 16-byte MD5 digest of the input
   public byte[] MD5Trans(byte[] input) {
      try {
         return MessageDigest.getInstance("MD5").digest(input);
      } catch(NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
