package com.share.ui;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {

   /**
    * Decrypts a hex-encoded DES message with the given key.
    *
    * @param message the hex-encoded encrypted message
    * @param key the DES key
    * @return String the unencrypted message.
    */
	public static String decrypt(String message, String key) throws InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {


      Cipher dcipher = null;
      SecretKeyFactory keyFactory = null;
      
      DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
      
 try {
  keyFactory = SecretKeyFactory.getInstance("DES");
  
  dcipher = Cipher.getInstance("DES");
} catch (NoSuchAlgorithmException e) {
  e.printStackTrace();
}
      dcipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec)); //the secret key and the cipher we gonna use


      byte[] clearbyte = dcipher.doFinal(toByte(message)); //gets the raw bytes to decrypted
      return (new String(clearbyte)); //converts the decrypted bytes to a string and return the string.

   }

   // Converts a hex string to bytes, two characters per byte.
   private static byte[] toByte(String hexString) {
      byte[] bytes = new byte[hexString.length()/2];
      
      int len = hexString.length();

      for (int i = 0; i < len; i += 2)
        bytes[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
    
      return bytes;
   }
}
