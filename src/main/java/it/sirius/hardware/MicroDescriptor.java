/*
 * Parses a firmware image: a text header ending in </head> with tab-separated key/value lines,
 * then repeated <ADDR>n</ADDR> tags, each followed by one skipped byte and a binary block. Each
 * block is framed for the serial link as a 3-byte address, a 2-byte size, the data and a checksum
 * byte, and stored as a FlashPage. getFlashPage hides pages outside the STR_ADDR..END_ADDR_COM
 * window. Block size, jump bytes and CPU code come from the parsed header.
 */
package it.sirius.hardware;

import it.sirius.hardware.frames.FlashPage;
import it.sirius.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MicroDescriptor 
{
	private final String BLOCK_SIZE="BLOCK_SIZE";
	private final String WORD_FOR_LINE="WORD_FOR_LINE";	
	private final String JUMP_BYTES="JUMP_BYTES";
	private final String CPU_TYPE="CPU_TYPE";
	private final String START_ADDRESS="STR_ADDR";
	private final String END_ADDRESS_SERIAL="END_ADDR_COM";
	public final int BYTES_PER_WORD = 2;
	
	private Hashtable<String, String> header = new Hashtable<String, String>();
	protected ArrayList<FlashPage> dataSerial = new ArrayList<FlashPage>();
	protected int startAddress = 0;
	/**
	 * Large default upper bound used when END_ADDR_COM is absent.
	 */
	protected int endAddressSerial = 1000000000;
	
	public MicroDescriptor(InputStream binFile) throws IOException, CheckSumException
	{
		header = new Hashtable<String, String>();
		dataSerial = new ArrayList<FlashPage>();
		startAddress = 0;
		endAddressSerial = 1000000000;
		
		String head = "";
		byte rawData[] = null;
		int dataStart = 0;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte buffer[] = new byte[65535];
		int len;
		while((len=binFile.read(buffer)) != -1)
		  os.write(buffer, 0, len);
		os.flush();
		rawData = os.toByteArray();
		
		
		int index = 0;
		
		for(dataStart=0; dataStart < rawData.length; dataStart++) 
		{
			
			head += (char)rawData[dataStart];
			index ++;
			// The tag is matched in any case; after the break, index points just past the closing
			// '>'.
			if(head.toLowerCase().indexOf("</head>")!=-1)
			{
				splitHeader(head);
				break;
			}
		}
		if (header.get(START_ADDRESS) != null) {
			startAddress = Integer.parseInt(header.get(START_ADDRESS));
		}
		if (header.get(END_ADDRESS_SERIAL) != null) {
			endAddressSerial = Integer.parseInt(header.get(END_ADDRESS_SERIAL));
		}
		
		// Skips one further byte after </head> before the first address tag.
		index++;
		
		boolean readingBlock = false;
		int address = -1;
		String addressTmp = "";
		int size = -1;
		
		for(int i=index; i<rawData.length; i++) 
		{
			if(!readingBlock)
			{
				addressTmp+=(char)rawData[i];
				if(addressTmp.toUpperCase().indexOf("</ADDR>")!=-1)
				{
					addressTmp = addressTmp.toUpperCase().replace("<ADDR>", "").replace("</ADDR>", "");
					address = Integer.parseInt(addressTmp);
					addressTmp = "";
					// skip the byte following </ADDR>
					i++;
					readingBlock = !readingBlock;
					continue;
				}
				
				continue;
			}
			else
			{
				size = getBlockSize();
				
				int remainBytes = rawData.length-i;
				// The final block is cut to the bytes left rather than read past the end.
				if((remainBytes - size) < 0)
					size = remainBytes;
				
				byte block[] = new byte[size];
				for(int x=0;x<size;x++)
				{
					block[x] = rawData[i];
					i++;
				}
				
				// The block at address 0 has its first bytes overwritten by the header's
				// JUMP_BYTES.
				if(address==0 && header.get(JUMP_BYTES)!=null) 
				{
					for(int jp=0; jp<getJumpBytes().length; jp++)
					{
						block[jp] = getJumpBytes()[jp];   				
					}
				}
				
				int ii = 0;
				byte buf[] = new byte[block.length + 20];
				
				// Address goes in 3 big-endian bytes and size in 2: address 0x012345 with size 256
				// gives 01 23 45 01 00.
				buf[ii++] =(byte)((address >> 16) & 0xff);
				buf[ii++] =(byte)((address >> 8) & 0xff);
				buf[ii++] =(byte)( address & 0xff);
				buf[ii++] =(byte)((size >> 8) & 0xff);
				buf[ii++] =(byte)( size & 0xff);   			
				
				for(int z2=0; z2<block.length; z2++)
				{
					buf[ii++] = block[z2];
				}
				
				// crc is minus the byte sum, so all frame bytes plus crc sum to 0 mod 256: bytes
				// 01 02 give FD, and 01+02+FD = 0x100.
				byte crc = 0;
				for(int j=0; j < ii; j++)
				{
					crc-=buf[j] & 0xFF;
				}			
				buf[ii++] = crc;
				// ii, equal to 6 + size, is the frame length; the rest of buf is unused room.
				dataSerial.add(new FlashPage(buf, ii, address));
				
				readingBlock = !readingBlock;
				// i already points past the block; compensate for the loop increment
				i--;
			}
		}
	}
	
	
	public ArrayList<FlashPage> getDataSerial() 
	{
		return dataSerial;
	}
	
	public FlashPage getFlashPage(int index) 
	{
		// Lower bound inclusive, upper exclusive; a page outside them yields null.
		if (dataSerial.get(index).address >= startAddress && dataSerial.get(index).address < endAddressSerial ) {
			return dataSerial.get(index);
		}
		return null;
	}
	
	
	public String getMicroCode() {
		// Header values are uppercased, so the CPU type compares in upper case; only XMC4400 maps
		// to a code.
		switch (header.get(CPU_TYPE)) {
		case "XMC4400":
			return "80";
		
		default:
			return null;
		}
	}
	
	public byte[] getJumpBytes()  
	{
		return Utils.hexStringToByteArray(header.get(JUMP_BYTES));
	}
	
	public int getBlockSize() 
	{
		int blockSize = Integer.parseInt(header.get(BLOCK_SIZE));
		int wordsPerLine = Integer.parseInt(header.get(WORD_FOR_LINE));

		// For example, BLOCK_SIZE 32 and WORD_FOR_LINE 8 give 32*8*2 = 512 bytes per block.
		return blockSize*wordsPerLine*BYTES_PER_WORD;
	}		
	
	private void splitHeader(String head)
	{
		// Keys and values are uppercased, and a leading 0X is removed, so 0x1a is stored as 1A;
		// each line needs two tab-separated tokens or nextToken throws.
		head = head.toUpperCase().replace("<HEAD>", "").replace("</HEAD>", "");				
		
		StringTokenizer st = new StringTokenizer(head, "\n");
		while (st.hasMoreElements()) 
		{
			StringTokenizer row = new StringTokenizer(st.nextToken(), "\t");					
			String name = row.nextToken();
			String value = row.nextToken();
			
			if (value.startsWith("0X")) {
				value = value.substring(2);
			}
			
			header.put(name, value);
		}
	}
}
