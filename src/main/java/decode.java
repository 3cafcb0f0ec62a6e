import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

/*********************************************** host colours (CS_16) to Java colours
*/
class decode
{
   private receiv drawCmd;

   public void initialize(receiv drawCmd,sender eventCmd) {
      this.drawCmd=drawCmd;
   }

   // 16 bits RGB 5-6-5 to 24 bits RGB
   int toRGB(int c) {
      int r=(c>>11)&0x1f;
      int g=(c>>5)&0x3f;
      int b=c&0x1f;
      return ((r<<3|r>>2)<<16)|((g<<2|g>>4)<<8)|(b<<3|b>>2);
   }

   // One colour, low byte first
   public Color getColor() {
      byte[] p=new byte[2];
      drawCmd.getBytes(p,2);
      return new Color(toRGB((p[0]&0xff)|(p[1]&0xff)<<8));
   }

   // width*height colours, row by row from the top
   public Image getImage(int width,int height) {
      byte[] p=new byte[width*height*2];
      drawCmd.getBytes(p,p.length);
      BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
      for(int i=0;i<width*height;i++)
         image.setRGB(i%width,i/width,toRGB((p[2*i]&0xff)|(p[2*i+1]&0xff)<<8));
      return image;
   }
}
