/*
 * Wraps a native barcode decoder ("i-nigma_core") behind Java methods that turn every Throwable
 * from the native side into a default return value. The constructor runs native Init. Licensing
 * goes through SetLicenseData and GetLicenseStatus, and sessions are started and stopped with a
 * bit mask of symbologies. Each DecodeSymbol call clears the last result and decodes one 8-bit
 * frame. It copies the decoded bytes, type, mode and version into instance fields and pushes type,
 * mode and bytes to the Observer. Dump and uploadBuffer POST a frame as hex text to a fixed HTTP
 * address.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro.engine;

import android.app.Activity;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CEngine
{
	/**
	 * Runs once when the class is initialized, so the native library is linked before any native
	 * method below is called.
	 */
	static
	{
		System.loadLibrary("i-nigma_core");
	}
	
	/**
	 * Each DECODE_ value is its own bit, so they combine with OR into the mask for Start; for
	 * example QR plus EAN13 is 1 | 8 = 9.
	 */
	public final static int DECODE_QRCODE				= 1;
	public final static int DECODE_DATAMATRIX			= 2;
	public final static int DECODE_EAN8					= 4;
	public final static int DECODE_EAN13				= 8;
	public final static int DECODE_EAN128				= 16;
	public final static int DECODE_EAN39				= 32;
	public final static int DECODE_PDF417				= 64;
	public final static int DECODE_NW7					= 128;
	public final static int DECODE_I2OF5				= 256;
	public final static int DECODE_GS1					= 512;
	public final static int DECODE_MICRO_QR				= 1024;
	/**
	 * Bit 15 (32768) sits well above the symbology bits and can be OR-ed into the same mask.
	 */
	public final static int DECODE_INVERSE_BLACK_AND_WHITE = 0x8000;
	
	/**
	 * Status codes from GetLicenseStatus; SetLicense reports success only for LICENSE_VALID.
	 */
	public final static int LICENSE_NOT_VALID				= 0;
	public final static int LICENSE_TEMPORARILY_VALID		= 1;
	public final static int LICENSE_VALID					= 2;
	
	/**
	 * Parameter IDs passed as parameterID to SetParameters.
	 */
	public final static int PARAM_TWO_OF_5_MIN_CODELENGTH 	 = 17;
	public final static int PARAM_TWO_OF_5_MAX_CODELENGTH 	 = 18;
	public final static int PARAM_TWO_OF_5_CHECKSUM_DIGIT 	 = 16;
	
	
	/**
	 * Symbol types from GetSymbolType are sequential, not bit values: EAN13 is flag 8 but type 4,
	 * and TYPE_NONE (0) is what m_DecodedType holds when nothing was read.
	 */
	public final static int TYPE_NONE		= 0;
	public final static int TYPE_QRCODE		= 1;
	public final static int TYPE_DATAMATRIX = 2;
	public final static int TYPE_EAN8		= 3;
	public final static int TYPE_EAN13		= 4;
	public final static int TYPE_EAN128		= 5;
	public final static int TYPE_EAN39		= 6;
	public final static int TYPE_PDF417		= 7;
	public final static int TYPE_NW7		= 8;
	public final static int TYPE_I2OF5		= 9;
	public final static int TYPE_GS1		= 10;
	public final static int TYPE_MICRO_QR	= 11;
	
	/**
	 * Shared by all instances and bumped on each Dump, so every dumped frame gets a new file name.
	 */
	static int dumpnumber = 0;
	
	/**
	 * Values reported by GetSymbolMode and stored in m_DecodedMode.
	 */
	public final static int MODE_NONE		= 0;
	public final static int MODE_FCN1		= 1;
	public final static int MODE_FCN2		= 2;
	
	
	/**
	 * State of the last DecodeSymbol call, reset at its start and read by Notify and the Get...
	 * accessors.
	 */
	byte[] m_Result = null;
	int    m_nUserDecodingFlags = 0;
	int	   m_DecodedType = 0;
	int	   m_DecodedMode = 0;
	int	   m_nDecodedVersion = 0;
	Observer observer = null;
	
	public interface Observer
	{
		void OnDecodingResults(int nDecodedType, int nDecodedMode, byte[] bytResults);
	}
	
    /**
     * The observer is stored before Init runs, and a failing Init is swallowed, so the constructor
     * itself never throws.
     */
    public CEngine(Activity activity, Observer obs)
    {
        observer = obs;
        try
        {
	        Init(activity);
        }
        catch(Throwable t){}
    }
    
    public void Destroy()
    {
        try
        {
        	UnInit();
        }
        catch(Throwable t){}
    }
    
    public void SetObserver(Observer obs)
    {
        observer = obs;
    }
    
    native void Init(Activity activity);
    native void UnInit();
    
    /**
     * Returns false only for a missing or too-short frame; otherwise it returns true whether or
     * not a symbol was found, so callers must inspect the observer callback or GetResults.
     */
    public boolean DecodeSymbol(byte[] bytFrame, int nWidth, int nHeight)
    {
    	// A frame needs at least one byte per pixel, for example 640x480 needs 307200 bytes.
    	if (bytFrame == null || bytFrame.length < nWidth * nHeight)
    		return false;
    	
    	boolean bTransposeDecode = false;
    	
    	// Cleared first so a failed or empty decode cannot report the previous frame's symbol.
    	m_Result = null;
    	m_DecodedType = 0;
		m_DecodedMode = 0;
		m_nDecodedVersion = 0;
		
    	try
    	{
    		// Only on API level 8 or lower with that manufacturer and model prefix are width and
    		// height swapped when passed to Decode.
    		if (Build.VERSION.SDK_INT <= 8)
    		{
				String szManutacturer = Build.MANUFACTURER.trim().toUpperCase();
    			String szModel		  = Build.MODEL.trim().toUpperCase();
    			if (szManutacturer.startsWith("SAMSUNG") && szModel.startsWith("GT-P1000"))
    					bTransposeDecode = true;
    		}
    	}
    	catch(Throwable t){}
    	
    	try
    	{
    		int nLength;
			if (bTransposeDecode)
			{
				nLength = Decode(bytFrame, nHeight, nWidth);
			}
			else
			{
				nLength = Decode(bytFrame, nWidth, nHeight);
			}
			
			// Any non-negative length counts as a hit; the buffer is sized to it and then filled
			// by the native GetResults.
			if (nLength >= 0)
	    	{
	    		m_Result = new byte[nLength];
	    		// If the copy reports false, m_Result keeps the allocated array but type, mode and
	    		// version stay 0.
	    		if (GetResults(m_Result))
	    		{
	    			m_nDecodedVersion = GetSymbolVersion();
	    			m_DecodedType = GetSymbolType();
	    			m_DecodedMode = GetSymbolMode();
	    		}
	    	}
    	}
    	catch(Throwable t)
    	{
    		// On any failure during decoding the bytes are dropped, while type, mode and version
    		// keep whatever was set before the throw.
    		try
    		{
    			m_Result = null;
    		}
    		catch(Throwable tt){}
    	}
    	
		// Reached on every path past the length check, so the observer also hears about misses,
		// with type 0 and possibly null bytes.
		Notify();
		
    	return true;
    }
    
    native int Decode(byte[] bytFrame, int nWidth, int nHeight);
    
    public void Stop()
    {
        try
        {
        	StopSession();
        }
        catch(Throwable t){}
    }
    
    native void StopSession();
    
    public boolean Start(int nUserDecodingFlags)
    {
        boolean ret = false;
        
        try
        {
        	ret = StartSession(nUserDecodingFlags);
        }
        catch(Throwable t){}
        
        return ret;
    }
    native boolean StartSession(int nUserDecodingFlags);
    
    public boolean SetLicense(byte[] bytLicenseData)
    {
        boolean ret = false;
        
        try 
        {
        	// A null license is sent to the native side as an empty array, the same data
        	// RevokeLicense sends.
        	if (bytLicenseData == null)
        		bytLicenseData = new byte[0];
        	SetLicenseData(bytLicenseData);
        	
        	int nLicenseStatus = GetLicenseStatus();
			// A temporarily valid status (1) still yields false here; CheckLicense returns the raw
			// status.
			if (nLicenseStatus == CEngine.LICENSE_VALID)
				ret = true;
        }
        catch (Throwable t) {}
        
        return ret;
    }
    
    native void SetLicenseData(byte [] bytLicenseData);
    
    public void RevokeLicense()
    {
        try 
        {
       		SetLicenseData(new byte[0]);	
        }
        catch(Throwable t){}
    }
    
    native int GetLicenseStatus();
    
    /**
     * The decoded version is not passed to the observer; it is available only through
     * GetDecodedVersion.
     */
    void Notify()
    {
        try
        {
        	if (observer != null)
        		observer.OnDecodingResults(m_DecodedType, m_DecodedMode, m_Result);
        }
        catch(Throwable t){}
    }
    
	/**
	 * Falls back to LICENSE_NOT_VALID (0) when the native status call throws.
	 */
	public int CheckLicense()
	{
	    int licenseStatus = LICENSE_NOT_VALID;
	    try
	    {
	    	licenseStatus = GetLicenseStatus();
	    }
	    catch(Throwable t){}
	    
	    return licenseStatus;
	}
    
    public String GetLicenseRequestData(int flags)
    {
        String ret = null;
        
        try
        {
	        ret = GetLicenseRequest(flags);
        }
        catch(Throwable t){}
        
        return ret;
    }
    
    native String GetLicenseRequest(int flags);
    
    public void SetParameters(int parameterID, int parameterValue)
    {
        try
        {
        	SetDecodeParameter(parameterID, parameterValue);
        }
        catch(Throwable t){}
    }
    
    native void SetDecodeParameter(int parameterID, int parameterValue);
    
    public String GetVersion()
    {
        String ret = null;
        try
        {
        	ret = GetEngineVersion();
        }
        catch(Throwable t){}
       
        return ret;
    }
    
    native String GetEngineVersion();
    
    public int GetDecodedType()
    {
    	return m_DecodedType;
    }
    
    native int GetSymbolType();
    
    public int GetDecodedMode()
    {
    	return m_DecodedMode;
    }
    
    native int GetSymbolMode();
    
    public int GetDecodedVersion()
    {
    	return m_nDecodedVersion;
    }
    
    native int GetSymbolVersion();

    native boolean GetResults(byte[] bytResult); 
    
    public byte[] GetResults()
    {
    	return m_Result;
    }
    
	/**
	 * Maps a nibble 0-15 to the ASCII code of its uppercase hex digit: 0-9 add 0x30 to give
	 * '0'-'9', and 10-15 add 0x37 to give 'A'-'F' (10 + 0x37 = 65 = 'A'); other values come back
	 * unchanged.
	 */
	private static byte Hex_2b(byte nHex)
	{
		if (nHex >= 0 && nHex <= 9)
		{
			nHex += 0x30;
			return nHex;
		} 
		else if (nHex >= 10 && nHex <= 15)
		{
			nHex += 0x37;
			return nHex;
		}
		return nHex;
	}
	
	/**
	 * Same nibble-to-hex mapping as Hex_2b but returns a char, with a space for values outside
	 * 0-15.
	 */
	static char B2C(byte b)
	{
		if (b >= 0 && b <= 9)
		{
			b += 0x30;
			return (char)(b);
		}
		else if (b >= 10 && b <= 15)
		{
			b = (byte)(b  - 10);
			b += 0x41;
			return (char)(b);
		}
		else 
			return ' ';
	}
	
	/**
	 * File name encodes counter and size, for example "SI-0_640x480-8b.fbm" for the first 640x480
	 * frame.
	 */
	void Dump(byte[] bytFrame, int nWidth, int nHeight)
	
	{		
		uploadBuffer(bytFrame, "SI-" + dumpnumber++ + "_" + nWidth + "x" + nHeight + "-8b" + ".fbm", "Android", nWidth, nHeight);
	}
	
    /**
     * Body layout is an 8-digit total, a 4-digit name length, the name, a 4-digit device length,
     * the device name, then two hex characters per pixel. Returns false only for a null frame;
     * errors during the upload are printed and still return true.
     */
    private static boolean uploadBuffer(byte [] bytFrame, String filename, String devicename, int nWidth, int nHeight)
    {
    	
    	if (bytFrame == null)
    		return false;
    	
    	int nBufferLength = nWidth*nHeight;
    	
    	if (filename == null)
    		filename = "";
    	
    	if (devicename == null)
    		devicename = "";
    	
    	try
    	 {
    		URL url = new URL("http://dump.example/fax/jpgnamehex.asp");
	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    	connection.setDoOutput(true);
	    	connection.setRequestMethod("POST");
	    	OutputStream stream = connection.getOutputStream();

    		// The total does not count its own 8 digits; for the 640x480 dump above, 614400 + 4 +
    		// 19 + 4 + 7 = 614434, sent as "00614434".
    		int bytelen   = (nBufferLength<<1)+4+filename.length()+4+devicename.length();
	    	//write length
    		System.out.println("write buf: len="+bytelen);
    		String slen = String.valueOf(bytelen);
    		// Left-pads with '0' up to 8 digits; a longer number is written without padding.
    		for (int i = slen.length(); i < 8; i++)
    			stream.write("0".getBytes());	    		
    		stream.write(slen.getBytes());
    		
    		//write length of filename
    		slen = String.valueOf(filename.length());
    		for (int i = slen.length(); i < 4; i++)
    			stream.write("0".getBytes());	    		
    		stream.write(slen.getBytes());
    		
    		//write filename
    		stream.write(filename.getBytes(), 0, filename.length());
    		
    		//write length of device name
    		slen = String.valueOf(devicename.length());
    		for (int i = slen.length(); i < 4; i++)
    			stream.write("0".getBytes());	    		
    		stream.write(slen.getBytes());
    		
    		//write device name
    		stream.write(devicename.getBytes(), 0, devicename.length());
    		
    		int nHexIndex = 0;
    		//write hex code
			byte hexBuffer[] = new byte[nBufferLength<<1];
    		// Reads exactly width*height bytes from the start of the frame, emitting the high
    		// nibble first.
    		for (int j = 0; j < nBufferLength; j++)
    		{
    			byte b = bytFrame[j];
    			// Masking with 0xf undoes sign extension: byte 0xAB (-85) shifted right by 4 is
    			// -6, and masking gives 10, so it is written as "AB".
    			hexBuffer[nHexIndex++] = Hex_2b((byte)((b >> 4)&0xf));
				hexBuffer[nHexIndex++] = Hex_2b((byte)((b >> 0)&0xf));
    		}
	    	stream.write(hexBuffer);	    	
	    	
    		stream.flush();
    		// Requesting the response is what makes the connection complete the POST; the response
    		// body is not read.
    		connection.getInputStream();
			
	    	stream.close();
    	 }
    	 catch(Throwable t)
    	 {
    		 System.out.println(t);	    		 
    	 }
    	 return true;
    }
}
