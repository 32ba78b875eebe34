/*
 * Holds one device variable as up to four little-endian bytes kept in int slots, plus display
 * metadata, and decodes those bytes into text or a float according to m_type. Types 0, 1 and 2 are
 * 1-, 2- and 4-byte integers, read signed or unsigned by m_isunsigned. Type 3 is a 4-byte float,
 * and type 4 takes its text from m_str_value. A coefficient index, when set, names another
 * variable that Database.saveToFile multiplies this value by.
 */
package it.sirius.console;

import it.sirius.utils.Hex;
import it.sirius.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Variable {
	/**
	 * Only the low byte of each slot is used, and slot 0 is least significant: a type-1 value
	 * 0x1234 is stored as value[0]=0x34, value[1]=0x12.
	 */
	public int[] value=new int[4];
	public String m_str_value;
	/**
	 * Selects the decoding below; a type outside 0 to 4 makes getValueAsString return "" and
	 * getValueAsFloat return 1.0f.
	 */
	public int m_type=2;
	/**
	 * Decimals used to format a type-3 value and, in Database.saveToFile, a coefficient-scaled
	 * value.
	 */
	public int m_dn;
	public boolean m_ishex;
	public boolean m_isunsigned;
	public int m_index;
	public boolean m_saved_eeprom;
	
	public boolean m_isrw;
	public boolean m_ispresent;
	
	public String m_name;	
	public String m_descr;
	public String m_unitofmeasure;
	
	
	public Variable()
	{
		m_dn=7;
		m_ishex=false;
		m_isunsigned=true;
		m_ispresent=false;
		m_name="";
		m_descr="";
		m_unitofmeasure="";		
		// Every slot starts as byte 0xFF, so an unset type-2 value reads as 4294967295 unsigned or
		// -1 signed.
		for(int i=0;i<value.length;i++)
		{
			value[i]=-1;
		}
	}

	
	/**
	 * 255 is the "no coefficient" marker tested by isCoeffEnabled.
	 */
	private int m_coeidx=255;
	
	  public boolean isCoeffEnabled()
	  {
		  if(m_coeidx==255)
			  return false;
		  return true;  
	  }
	  
	  public int getCoeIdx()
	  {
		  return m_coeidx;
	  }
	  
	  public void setCoeIdx(int coeidx)
	  {	
		  // String types 4 and 5 never take a coefficient: the call is ignored, and with
		  // assertions enabled it fails if an index is already set.
		  if(m_type!=4 && m_type!=5)
			  m_coeidx=coeidx;
		  else
			  assert m_coeidx == 255;
		  
		  
	  }

	
	public String getValueAsString()	
	{
		String v="";
		int tmpI=-1;
		byte []bytes=null;
		switch(m_type)
		{	
			case 0:				
					bytes=new byte[1];									
					bytes[0]=(byte)value[0];	
					if(m_ishex)
						v="0x"+Hex.byteArrayToHex(bytes);
					else
					{
						if(m_isunsigned)
							tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).get() & 0xFF;
						else
							tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).get();
						v= Integer.toString(tmpI);
					}
				break;
			case 1:	
					bytes=new byte[2];
					for(int i=0;i<2;i++)
					{
						bytes[i]=(byte)value[i];	
					}
					if(m_ishex)
						v="0x"+Hex.byteArrayToHex(Utils.flipBytes(bytes));
					else
					{
						if(m_isunsigned)
							tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort()& 0xFFFF;
						else
							tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();	
						v= Integer.toString(tmpI);
					}
								
				break;
				
			case 2:	
						
				bytes=new byte[4];
				for(int i=0;i<4;i++)
				{
					bytes[i]=(byte)value[i];	
				}
				if(m_ishex)
					v="0x"+Hex.byteArrayToHex(Utils.flipBytes(bytes));
				else
				{
					if(m_isunsigned)
					{	tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
						// Widening to long lets unsigned values above Integer.MAX_VALUE print
						// correctly: bytes FF FF FF FF give getInt -1, then 4294967295.
						long tmp=(tmpI & 0xffffffffl);
						v=Long.toString(tmp);
					}	
					else
					{
						tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
						v= Integer.toString(tmpI);
					}
				}			
				break;
			case 3:		
					bytes=new byte[4];
					for(int i=0;i<4;i++)
					{
						bytes[i]=(byte)value[i];	
					}				
					float f = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
					// String.format uses the default locale, which may write a comma as decimal
					// separator; the replace keeps a dot. With m_dn 2, 1.5f gives "1.50".
					v = String.format("%."+m_dn+"f", f);
					v = v.replace(",", ".");
				break;
			case 4:
				// Null if m_str_value was never assigned.
				v=m_str_value;
				
				
				
		}
		
		
		return v;
	}	
	
	public float getValueAsFloat()	
	{
		float v=1.0f;
		int tmpI=-1;
		byte []bytes=null;
		switch(m_type)
		{	
			case 0:	
					bytes=new byte[1];	
					for(int i=0;i<1;i++)
					{
						bytes[i]=(byte)value[i];	
					}			
					if(m_isunsigned)
						tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).get() & 0xFF;
					else
						tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).get();
					v= tmpI;
				break;
			case 1:	
					bytes=new byte[2];
					for(int i=0;i<2;i++)
					{
						bytes[i]=(byte)value[i];	
					}
					if(m_isunsigned)
						tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort()& 0xFFFF;
					else
						tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();	
					v= tmpI;
				break;
			case 2:	
				bytes=new byte[4];
				for(int i=0;i<4;i++)
				{
					bytes[i]=(byte)value[i];	
				}
				if(m_isunsigned)
				{	tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
					long tmp=(tmpI & 0xffffffffl);
					// A float keeps 24 bits of precision, so large unsigned values are rounded.
					v=tmp;
				}	
				else
				{
					tmpI=ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
					v= tmpI;
				}			
				break;
			case 3:	
					bytes=new byte[4];
					for(int i=0;i<4;i++)
					{
						bytes[i]=(byte)value[i];	
					}				
					v = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
				break;	
			case 4:
				v=1.0f;
				
                   
		}
		return v;
	}	
}
