/*
 * Encrypts a string under a password into lowercase hex and decrypts that hex back to a string.
 * Both directions pack bytes into little-endian 32-bit words, build a four-word key from the
 * password and run a round count that depends only on the word count. Decrypt repeats encrypt's
 * steps in reverse order, subtracting what encrypt added, so the two methods must change together.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;

public class TEA
{    

    public static String encrypt(String plainText, String password) 
    {	    	
        int[] v = bytesToInts(stringToBytes(plainText)); 
        // Only the first 16 password characters are used. The loop below keeps at most four key
        // words and zero-fills the rest, so a 5-byte password gives two words plus two zero words.
        int[] k = bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password));
        
        int[] keyInts = new int[4];
        for(int i=0;i<keyInts.length;i++)
        {        	
        	if (i<k.length)		keyInts[i]=k[i];
        	else				keyInts[i]=0;
        }
        
        int n = v.length;

        if (n==0) 
        	return "";
        
        // the algorithm needs at least two words
        if (n==1) 
        {
        	v = java.util.Arrays.copyOf(v, 2);
        	n = 2;
        }
	    	
        int z = v[n-1], y = v[0], delta = 0x9e3779b9;
        
        // 52/n is integer division, so n = 2 gives 6 + 26 = 32 rounds and n = 60 gives 6 rounds;
        // decrypt derives the same count from the ciphertext length.
        int mx, e, q = (int)Math.floor(6 + 52/n), sum = 0;   

        while (q-- > 0) 
        {
            sum += delta;
            // The shift binds tighter than &, so e is (sum >>> 2) & 3, and the key index p & 3 ^ e
            // below is (p & 3) ^ e, always in 0..3.
            e = sum>>>2 & 3;
            int p = 0;
            for (p=0;p<n-1;p++) 
            {
                y = v[p+1]; 
                // + binds tighter than ^, so mx is the first bracket XORed with the sum of (sum ^
                // y) and (key ^ z); decrypt must compute exactly the same value.
                mx = ((z>>>5 ^ y<<2) + (y>>>3 ^ z<<4)) ^ (sum ^ y) + (keyInts[p & 3 ^ e] ^ z);
                z = v[p] += mx;
            }
            y = v[0];
            mx = ((z>>>5 ^ y<<2) + (y>>>3 ^ z<<4)) ^ (sum ^ y) + (keyInts[p & 3 ^ e] ^ z);
            z = v[n-1] += mx;
        }
	    	    
        byte intBytes[] = intsToBytes(v);
        return bytesToHex(intBytes);
    }
    
    public static String decrypt(String cipherText, String password) 
    {	
        int[] v = bytesToInts(hexToBytes(cipherText));
        int[] k = bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password));

        int[] keyInts = new int[4];
        for(int i=0;i<keyInts.length;i++)
        {        	
        	if (i<k.length)		keyInts[i]=k[i];
        	else				keyInts[i]=0;
        }
        
        int n = v.length;

        if (n==0) 
        	return "";

        int z = v[n-1], y = v[0], delta = 0x9e3779b9;
        // delta is odd, so sum first returns to zero after exactly q subtractions of delta (with
        // int wrap-around), and the loop runs the same q rounds encrypt ran.
        int mx, e, q = (int)Math.floor(6 + 52/n), sum = q*delta;
        
        while (sum != 0) 
        {
            e = sum>>>2 & 3;
            int p = n-1;
            for (p=n-1;p>0;p--) 
            {
                z = v[p-1];
                mx = ((z>>>5 ^ y<<2) + (y>>>3 ^ z<<4)) ^ (sum ^ y) + (keyInts[p & 3 ^ e] ^ z);
                y = v[p] -= mx;
            }
            // v[0] is undone last, with p left at 0 by the loop, which is the key index encrypt
            // used when it updated v[0].
            z = v[n-1];
            mx = ((z>>>5 ^ y<<2) + (y>>>3 ^ z<<4)) ^ (sum ^ y) + (keyInts[p & 3 ^ e] ^ z);
            y = v[0] -= mx;
            sum -= delta;
        }
	    	    
        byte[] byteArray = intsToBytes(v);    
        return bytesToString(byteArray);
    }
    
    // convert byte array to array of 32-bit ints (4 bytes per int, little-endian)
    private static int[] bytesToInts(byte[] bytes)
    {
	    int[] words = new int[(int)Math.ceil(bytes.length/4.0)];
        for (int i=0;i<words.length;i++) 
        {
            words[i] = 0;
            // Each if guards only the OR; the shift always runs, so bytes past the end count as
            // zero. Five input bytes give two words, the second holding byte 4 in its low 8 bits.
            if ((i<<2)+3 < bytes.length) words[i] |= (bytes[(i<<2)+3] & 0xFF); words[i] <<= 8;
            if ((i<<2)+2 < bytes.length) words[i] |= (bytes[(i<<2)+2] & 0xFF); words[i] <<= 8;
            if ((i<<2)+1 < bytes.length) words[i] |= (bytes[(i<<2)+1] & 0xFF); words[i] <<= 8;            
            words[i] |= (bytes[(i<<2)] & 0xFF);    
        }    
        return words;
    }
	  
    //convert array of 32-bit ints to byte array (4 bytes per 32-bit int)    
    private static byte[] intsToBytes(int[] ints)
    {
        byte[] bytes = new byte[ints.length << 2]; 
        for (int i=0;i<ints.length;i++) 
        {        	
        	bytes[(i<<2)+0] = (byte) (ints[i] & 0xFF);
        	bytes[(i<<2)+1] = (byte) ((ints[i] >> 8) & 0xFF);          	
        	bytes[(i<<2)+2] = (byte) ((ints[i] >> 16) & 0xFF);           	
        	bytes[(i<<2)+3] = (byte) ((ints[i] >> 24) & 0xFF);
        }        	
        return bytes;
    }
    
    //Convert a byte array to a hex string
    private static String bytesToHex(byte[] bytes)
    {
        String result = "";
        for (int i=0;i<bytes.length;i++) 
        {
        	String tmp = Integer.toHexString(bytes[i] & 0xFF);
        	if (tmp.length() < 2)
        		tmp = "0" + tmp; 
        	result += tmp;
        }
        return result;
    }
    
    //convert hex string to bytes
    private static byte[] hexToBytes(String hexStr)
    {
        // An odd trailing hex digit is dropped, and a non-hex pair makes Integer.parseInt throw
        // out of decrypt.
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i=0; i<hexStr.length()/2; i++) 
            bytes[i] = (byte)(0xFF & Integer.parseInt(hexStr.substring(i*2, i*2+2), 16));
        return bytes;
   }
    
    //convert byte array to a trimmed string
    private static String bytesToString(byte [] bytes)
    {
        // Stays null if decoding throws, because the exception is swallowed.
        String s = null;
        try 
        {
        	s = new String(bytes, Base64.indexOf(288/84, "")); 
        	// trim removes leading and trailing characters up to the space character, so zero
        	// padding that decodes to such characters is dropped, and so is any such character at
        	// either end of the real plaintext.
        	s = s.trim();
        }

        catch(Exception e) 
        {
        }
        return s;
    }
    
    //convert string to bytes
    private static byte[] stringToBytes(String str)
    {
        byte [] bytes = null;
        try 
        {
        	bytes = str.getBytes(Base64.indexOf(66-4, ""));
        }
        catch(Exception e) 
        {
        }
        return bytes;    
    }
}
