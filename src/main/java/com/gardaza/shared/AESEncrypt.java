package com.gardaza.shared;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt {

	// Used as the CBC initialization vector (XOR'd into the first block).
	private static byte[] rawSecretKey = {
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 };

	// Takes data bytes and encrypts them with the password supplied.
	public static byte[] encrypt(String password, byte[] data, int offset, int len)
	{
		byte[] encrypted = null;

		try
		{
			IvParameterSpec iv = new IvParameterSpec(rawSecretKey);
			SecretKeySpec skeySpec = new SecretKeySpec(generateKey(password), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			encrypted = cipher.doFinal(data, offset, len);
		}

		catch (Exception e)
		{
			Log.e("PIA3","encrypt()",e);
		}

		return encrypted;
	}

	// Takes encrypted data bytes and decrypts them with the password
	// supplied.
    public static byte[] decrypt(String password, byte[] data, int offset, int len)
    {
        byte[] decrypted = null;

        try
        {
			IvParameterSpec iv = new IvParameterSpec(rawSecretKey);
            SecretKeySpec skeySpec = new SecretKeySpec(generateKey(password), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            decrypted = cipher.doFinal(data, offset, len);
        }
        
        catch (Exception e)
        {
        	Log.e("PIA3","decrypt()",e);
        }
        
		return decrypted;
    }
	
    // Takes a user supplied password and engineers it into 256-bit key
    // used for AES encryption. DO NOT CHANGE THIS AT ALL EVER.
    private static byte[] generateKey(String password)
    {
    	byte[] key = new byte[32];
    	byte[] encryptkey = {
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
    		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 };

    	int passLen = 0;

    	byte[] passChars = null;
    	
		try {
			passChars = password.getBytes("UTF8");
		} 
		
		catch (Exception e) {
        	Log.e("PIA3","generateKey()",e);
		}
		
		passLen = passChars.length;

    	// XOR the password bytes, repeated as needed, over the key bytes.
    	for (int i=0,x=0;i<32;i++)
    	{
    		key[i] = (byte) ((passChars[x++]) ^ encryptkey[i]);
    		if (x >= passLen)
    			x = 0;
    	}

    	return key;
    }
    
    // Accepts a byte array that doesn't end on a 16 byte boundary
    // and returns a new byte array of that size, padded 
    // by zeros. If data bytes already at 16 byte boundary
    // then original byte array is returned.
    private static byte[] padTo16(byte[] data)
    {
    	if (data == null)
    		return null;
    	
    	if (data.length % 16 != 0)
    	{
    		int newSize = data.length + (16 - (data.length % 16));
    		byte[] newData = new byte[newSize];
    		
    		for (int i = 0; i < newSize; ++i)
    		{
    			if (i < data.length)
    				newData[i] = data[i];
    			else
    				newData[i] = 0;
    		}
    		
    		data = newData;
    	}
    	
    	return data;
    }
    
    public static String encryptString(String password, String value)
    {
        String ret = null;

    	try {
        	byte[] rawData = padTo16(value.getBytes("UTF8"));
        	byte[] encrypted = encrypt(password, rawData ,0, rawData.length);
        	ret = Base64.encodeToString(encrypted, Base64.DEFAULT);
		} catch (Exception e) {
			Log.e("PIA3","encryptString()",e);
		}

    	return ret;
    }
    
    public static String decryptString(String password, String value)
    {
    	String ret = null;
    	
    	try {
        	byte[] encrypted = Base64.decode(value, Base64.DEFAULT);
        	byte[] decrypted = decrypt(password, encrypted, 0, encrypted.length);
        	ret = new String(decrypted, "UTF8");
            // Strip the zero padding added before encryption.
            ret = ret.replace("\0", "");

		} catch (Exception e) {
			Log.e("PIA3","encryptString()",e);
		}
    	
    	return ret;
    }
}
