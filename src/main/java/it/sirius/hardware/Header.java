/*
 * Wraps the 19-byte identification reply from the device and reads its fields as ASCII characters;
 * byte 2 holds the micro id, shown as two uppercase hex digits.
 */
package it.sirius.hardware;

public class Header {
	public byte b[]= new byte[19];
	public final static int ID_TYPE_PIC = 2;
	public final static int PRG_VERSION_START = 4;
	public final static int PRG_VERSION_END   = 15;
	
	public Header(byte buffer[])
	{
		// A shorter buffer is ignored, leaving all fields zero.
		if(buffer.length>=b.length)
		{
			System.arraycopy(buffer, 0, b, 0, b.length);
		}
	}
	
	public String getFullVersion()
	{
		String v="";
		for(int i=PRG_VERSION_START;i<=PRG_VERSION_END;i++)
		{
			v+=(char)b[i];
		}
		
		return v;
	}
	
	public String getHardware()
	{
		String v="";
		for(int i=PRG_VERSION_START;i<PRG_VERSION_START+3;i++)
		{
			v+=(char)b[i];
		}
		
		return v.toUpperCase();
	}
	
	public String getPreparation()
	{
		String v=""+((char)b[8]);
		return v.toUpperCase();
	}
	
	public double getVersionNumber()
	{
		String v="";
		for(int i=PRG_VERSION_START+6;i<PRG_VERSION_END;i++)
		{
			v+=(char)b[i];
		}
		
		// Bytes 10–14 must hold number text, or NumberFormatException is thrown.
		return Double.parseDouble(v);
	}
	
	
	public String getMicroVersion()
	{
		return String.format("%02x", b[ID_TYPE_PIC] & 0xFF).toUpperCase();
	}
}
