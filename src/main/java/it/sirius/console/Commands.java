/*
 * Builds the byte frames sent to a board and its display, and decodes the frames coming back. Most
 * frames are a command byte, a length byte, the payload and a checksum that XORs every byte before
 * it. The display upload instead wraps data in packets that start with 0xA7 and end with a
 * CRC16-CCITT. Incoming bytes go one at a time through a state machine held in the static fields
 * rs, packet and cnt, which both single-byte analizePacket overloads share. Decoded
 * variable-description payloads become Variable objects, and analizeCmdRdDb adds them to a
 * Database.
 */
package it.sirius.console;

import it.sirius.BaseConstants.ReceiveStatus;
import it.sirius.db.Database;
import it.sirius.db.Value;
import it.sirius.utils.Crc16Ccitt;

public class Commands {
	/**
	 * Write position in packet.data for the byte-at-a-time parsers; reset whenever a new payload
	 * starts.
	 */
	private static int cnt = 0;
	
	/**
	 * Parser state shared across calls and across both single-byte overloads, so one stream should
	 * be fed to only one of them.
	 */
	public static ReceiveStatus rs = ReceiveStatus.WAIT_CMD;
	/**
	 * Frame being built; after a call returns true it holds the finished frame until the next byte
	 * reaches WAIT_CMD, which replaces it, so read it before feeding more bytes.
	 */
	public static DataPacket packet = null;
	
	
	/**
	 * Accepts 0x02 through 0xB5 after masking to unsigned, so 0x00, 0x01 and 0xB6 and above never
	 * start an incoming frame.
	 */
	private static boolean isCmd(byte cmd) {
		int c;
		c = cmd & 0xFF;
		if (c >= 0x02 && c <= 0xB5) {
			return true;
		}
		return false;
	}
	
	// gestisce i comandi in arrivo confrontandoli con la lista di comandi
	// sia in modalita' ascii (terminata da '\r') sia binaria
	public static boolean analizePacket(byte b, byte[] commands, boolean isRawData) {
		// Returns true only on the byte that completes a message: the '\r' in raw mode, or a
		// matching checksum for a command listed in commands in protocol mode.
		boolean result = false;
		
		// analizziamo la macchina a stati per la decodifica di un comando
		// in base al tipo di comunicazione gestita con il carrier
		
		if (isRawData) {
			//RAW DATA
			switch(rs) {
				case WAIT_CMD:
	    			// Raw mode has no command or checksum, so both are set to 0xFF and the first
	    			// byte is stored as payload.
	    			packet = new DataPacket();
	    			
					packet.cmd = (byte)0xFF;
	    			packet.chksum = (byte)0xFF;
					cnt = 0;
					packet.data[cnt++] = b;
					rs = ReceiveStatus.WAIT_DATA;
	                break;
	            case WAIT_DATA:
	    			// The terminating '\r' is not stored; packet.data holds the cnt bytes received
	    			// before it.
	    			if ((char)b == '\r') {
	    				rs = ReceiveStatus.WAIT_CMD;
	    				return true;
	    			} else {
	    				packet.data[cnt++] = b;
	    			}
	               	break;
	            // Any state left over from protocol mode is dropped here, and the current byte is
	            // lost.
	            default:
	            	rs = ReceiveStatus.WAIT_CMD;
	            	break;
			
			}
		} else {
			//PROTOCOL DATA
			switch(rs) {
				case WAIT_CMD:
					// Bytes outside the command range are skipped one at a time until a plausible
					// command byte appears.
					packet = null;
					if (isCmd(b)) {
						packet = new DataPacket();
		                 packet.cmd = b;
		                 packet.chksum = b;
		                 rs = ReceiveStatus.WAIT_LEN;
		            }
		           	break;
				case WAIT_LEN:
					// A zero length goes straight to the checksum, which then must equal the
					// command byte alone.
					packet.len = b;		
					if (packet.len != 0)
					{
						packet.chksum ^= b;
						cnt = 0;
						rs = ReceiveStatus.WAIT_DATA;
					}
					else
					{
						rs = ReceiveStatus.WAIT_CHKSUM;
					}
		            break;
				case WAIT_DATA:
					// cnt is pre-incremented and the length is read unsigned, so with len 2 the
					// first data byte leaves cnt at 1 and the second moves to WAIT_CHKSUM; lengths
					// up to 255 work.
					if (++cnt >= (packet.len & 0xFF)) {
						rs = ReceiveStatus.WAIT_CHKSUM;
		            }
					packet.chksum ^= b;
					packet.data[cnt-1] = b;
		            break;
				case WAIT_CHKSUM:
					// On a mismatch, WAIT_FREE discards the next byte before hunting for a command
					// again.
					if (b != packet.chksum) {
						rs = ReceiveStatus.WAIT_FREE;
					} else {
						rs = ReceiveStatus.WAIT_CMD;
		                 result = false;
		                 // A frame with a correct checksum whose command is not in commands still
		                 // resets to WAIT_CMD but returns false.
		                 for(byte c : commands) {
		                     if (c==packet.cmd) {
		                         result = true;
		                         break;
		                     }
		                 }
					}
	                 break; 
	            // Whatever byte arrives here is dropped.
	            case WAIT_FREE:
	            	rs = ReceiveStatus.WAIT_CMD;
	            	break;
				default:
					break;
			}
		}
		return result;
	}

	// genera il comando OnDb con il valore indicato
	public static byte[] getCommandSendOnDb(int value) {
		// For value 5 the frame is {17, 1, 5, 21}, since 17 ^ 1 ^ 5 = 21; only the low byte of
		// value is sent.
		byte[] buffer = new byte[4];
		buffer[0] = (byte) 17;
		buffer[1] = (byte) 1;
		buffer[2] = (byte)value;
		byte chksum;
		
		chksum = buffer[0];
		chksum ^= buffer[1];
		chksum ^= buffer[2];
		buffer[3] = chksum; 		
		
		return buffer;
	}
	
	// genera il comando di lettura di una stringa da variabile 
	public static byte[] getCommandSendReadVarString(String name) {
		int i = 0;
		// Always 36 bytes long, with zeros after the checksum; a name longer than 32 bytes
		// overflows the array.
		byte[] buffer = new byte[36];
		int chksum;

		buffer[i++] = (byte) 22;
		chksum = buffer[0];
		// The length counts the name plus its 0 terminator.
		buffer[i++] = (byte)(name.length() + 1);
		byte[] tmp = name.getBytes();
		for (int j = 0; j < tmp.length; j++) {
			buffer[i++] = tmp[j];
		}			
		buffer[i++] = 0;
		
		// Starts at index 1 because chksum already holds the command byte.
		for(int j = 1; j < i; j++) {
			chksum ^= buffer[j];
		}
		buffer[i++] = (byte)chksum; 
		return buffer;
	}
	
	// genera il comando di scrittura di una stringa in una variabile
	public static byte[] getCommandSendWriteVarString(String name , String value) {
		int i = 0;
		byte[] v = value.getBytes();
		
		// Command, length, two terminators and checksum add 5; name "A" and value "12" give {23,
		// 5, 'A', 0, '1', '2', 0, checksum}.
		byte[] buffer = new byte[name.length() + v.length  + 5];
		int chksum;

		buffer[i++] = (byte) 23;
		chksum = buffer[0];
		buffer[i++] = (byte)(name.length() + v.length + 2);
		byte[] tmp = name.getBytes();
		for (int j = 0; j < tmp.length; j++) {
			buffer[i++] = tmp[j];
		}			
		buffer[i++] = 0;
		
		for (int j = 0; j < v.length; j++) {
			buffer[i++] = v[j];
		}			
		buffer[i++] = 0;
		
		for(int j = 1; j < i; j++) {
			chksum ^= buffer[j];
		}
		buffer[i++] = (byte)chksum; 
		return buffer;
	}

	//genera il comando per richiedere l'identificativo della board
	public static byte[] getCommandSendWhoAmI() {
		// With a zero length the checksum byte equals the command byte, here 0xB0; the other
		// zero-length builders below follow the same pattern.
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 0xB0;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}
	
	//genera il comando per riavviare la board
	public static byte[] getCommandSendReboot() {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 12;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}
	
	public static byte[] getCommandSendJump() {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 0xB5;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}

	public static byte[] getCommandSendSetJumpFlag(byte value) {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) 0xB6;
		buffer[1] = (byte) 1;
		buffer[2] = value;
		buffer[3] = (byte)(buffer[0] ^ buffer[1] ^ buffer[2]);		
		return buffer;
	}
	
	/** Header comandi x aggiornamento firmware */
	
	//1 - comando per avviare il caricamento del firmware /boot
	public static byte[] getCommandSendUploadStart() {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 0xB1;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}
	//2 - comando per indicare alla board di essere pronto a ricevere il blocco indicato (parte alta e parte bassa)
	public static byte[] getCommandUploadReady(int blockNumber) {
		// Block 0x0102 gives {0xB2, 3, 0xCC, 0x01, 0x02, checksum}; only the low 16 bits of
		// blockNumber are sent, high byte first.
		byte[] buffer = new byte[6];
		byte chksum = 0;
		
		buffer[0] = (byte) 0xB2;
		buffer[1] = 3;
		chksum = (byte) (buffer[0] ^ buffer[1]);
		buffer[2] = (byte) 0xCC;
		chksum ^= buffer[2];
		buffer[3] = (byte)((blockNumber >> 8) & 0xFF);
		chksum ^= buffer[3];
		buffer[4] = (byte)(blockNumber & 0xFF);
		chksum ^= buffer[4];
		buffer[5] = chksum; 
		
		return buffer;
	}
	//3 - comando per INVIARE IL MESSAGGIO DI DATI
	public static byte[] getCommandUploadFrame(byte[] frame) {
		int len = frame.length;
		byte[] buffer = new byte[len + 4];
		byte chksum = 0;
		int i = 0;
		
		buffer[i++] = (byte) 0xB3;
		chksum = buffer[0];
		// Unlike other frames, this length takes two bytes, high first, so frames up to 65535
		// bytes can be described.
		buffer[i++] = (byte)((len >> 8) & 0xFF);		
		buffer[i++] = (byte)(len & 0xFF);
		
		for (int j = 0; j < frame.length; j++) {
			buffer[i++] = (byte)frame[j];
		}
		
		//calcolo il checksum sui byte utili
		chksum = buffer[0];
		// The checksum covers the command, both length bytes and the frame.
		for(int j = 1; j < i; j++) {
			chksum ^= buffer[j];
		}
		buffer[i++] = chksum; 
		
		return buffer;
	}
	//FINE FIRMWARE

	//DISPLAY firmware
	//1 - comando per riavviare il display
	public static byte[] getCommandSendDisplayReboot() {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 64;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}
	//2 - comando per far partire l'upload del file
	public static byte[] getCommandSendDisplayUpdateReady() {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 65;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}
	//End Of Transmission
	public static byte[] getCommandSendDisplayUpdateEOT() {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 68;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}

	//Pkt0
	public static byte[] createUploadStartPacket(int dataSize, int streamSize) {		
		
		// For streamSize 1024 the data starts with the 11 name bytes and a 0, then "1024" and a 0,
		// so bytes 0 to 16 are used; dataSize must be at least that large.
		String fileName   = "display.bin";
		String fileSize   = ""+streamSize;
		byte[] data = new byte[dataSize];
		
		int i, j; //passaggio nome file
		for (i = 0; i < fileName.length(); i++)
		{
			data[i] = fileName.getBytes()[i];
			
		}
		data[i++] = 0; //terminatore del nome file
		for (j = 0; j < fileSize.length(); j++)
		{		
			data[i+j] = fileSize.getBytes()[j];
			
		}
		data[i+j] = 0;
		i = i + j + 1; //terminatore della dimensione
		// The rest of data up to dataSize is zero.
		for (; i < dataSize; i++)
			data[i] = 0;
		
		//dataSize + 3 byte di header + crc
		byte[] buffer = createUploadRunPacket(data, (byte)0, (byte) 0xFF);
		return buffer;

	}
	//pkt-1
	public static byte[] createUploadEndPacket(int dataSize) {		
		// An all-zero block with packet number 0 and inverse 0xFF.
		byte[] data = new byte[dataSize];
		
		byte[] buffer = createUploadRunPacket(data, (byte)0, (byte) 0xFF);
		return buffer;
	}	
	
	// pacchetto: header 0xA7, numero pacchetto, numero invertito, dati, CRC
	public static byte[] createUploadRunPacket(byte[] data, byte packetNumber, byte invertedPacketNumber) {
			
		// The CRC covers only data, not the three header bytes.
		Crc16Ccitt crc16Ccitt = new Crc16Ccitt((short) 0);
		byte[] crc;
				
		//calcolo il CRC16 del pacchetto in MODE CCITT
		crc = crc16Ccitt.computeChecksumBytes(data);
		byte[] inner = new byte[3 + data.length + crc.length];
		
		int pos = 0;
		// The caller supplies the inverted number; no check ties it to packetNumber.
		inner[pos++] = (byte)0xA7;
		inner[pos++] = packetNumber;
		inner[pos++] = invertedPacketNumber;// Inverted packet number
			
		for (int j = 0; j < data.length; j++) {
			inner[pos++] = data[j];
		}
		for (int j = 0; j < crc.length; j++) {
			inner[pos++] = crc[j];
		}

		return inner;
	}
	
	//End Of File
	public static byte[] getCommandSendDisplayUpdateEnd() {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 70;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}
	//END FIRMWARE DISPLAY
	
	
	//come prima ma senza stato WAIT_FREE: dopo il checksum torna sempre in attesa di comando
	public static boolean analizePacket(byte b, byte[] commands) {
		// Uses the same static rs, packet and cnt as the three-argument overload.
		boolean result = false;
		
		// analizziamo la macchina a stati per la decodifica di un comando in
		// base al tipo di comunicazione gestita con il carrier
			
			switch(rs) {
				case WAIT_CMD:
					packet = null;
					if (isCmd(b)) {
						packet = new DataPacket();
		                 packet.cmd = b;
		                 packet.chksum = b;
		                 rs = ReceiveStatus.WAIT_LEN;
		            }
		           	break;
				case WAIT_LEN:
					packet.len = b;		
					if (packet.len != 0)
					{
						packet.chksum ^= b;
						cnt = 0;
						rs = ReceiveStatus.WAIT_DATA;
					}
					else
					{
						rs = ReceiveStatus.WAIT_CHKSUM;
					}
		            break;
				case WAIT_DATA:
					if (++cnt >= (packet.len & 0xFF)) {
						rs = ReceiveStatus.WAIT_CHKSUM;
		            }
					packet.chksum ^= b;
					packet.data[cnt-1] = b;
		            break;
				case WAIT_CHKSUM:
					// Any byte after the checksum is treated as a possible new command, whether or
					// not the checksum matched.
					rs = ReceiveStatus.WAIT_CMD;
					if (b == packet.chksum) {
		                 result = false;
		                 for(byte c : commands) {
		                     if (c==packet.cmd) {
		                         result = true;
		                         break;
		                     }
		                 }
					}
	                 break; 
				default:
					break;
			}
			
		return result;
	}
	
	//lettura msg in array di byte
	public static DataPacket analizePacket(byte[] raw_data, byte[] commands) {
		// Scans the whole array with local state and returns the first frame whose checksum
		// matches and whose command is listed, or null; frames that fail either test are skipped.
		int i = 0;
		int cnt = 0;
		int chksum = 0;
		ReceiveStatus r = ReceiveStatus.WAIT_CMD;
		DataPacket packet = new DataPacket();
		
		// The switch is the body of this loop.
		for(i = 0; i < raw_data.length; i++)
		// analizziamo la macchina a stati per la decodifica di un comando
		// in base al tipo di comunicazione gestita con il carrier
		switch(r) {
			case WAIT_CMD:
	    		if (isCmd(raw_data[i])) {
	    			r = ReceiveStatus.WAIT_LEN;
	    			packet.cmd = raw_data[i];
	                chksum = raw_data[i];
			    }
			    break;
			case WAIT_LEN:
				packet.len = raw_data[i];		
				if (packet.len == 0) {
					r = ReceiveStatus.WAIT_CHKSUM;
	    			break;
				}
				chksum ^= raw_data[i];
				cnt = 0;
				r = ReceiveStatus.WAIT_DATA;
	            break;
			case WAIT_DATA:
				cnt++;
				if (cnt >= (packet.len & 0xFF)) {
					r = ReceiveStatus.WAIT_CHKSUM;
			    }
				chksum ^= raw_data[i];
				packet.data[cnt-1] = raw_data[i];
			    break;
			case WAIT_CHKSUM:
				r = ReceiveStatus.WAIT_CMD;
				// Comparing a byte with an int works because XOR of sign-extended bytes is itself
				// a sign-extended byte, so both sides agree in their upper bits.
				if (raw_data[i] == chksum) {
					packet.chksum = (byte)chksum;
					// Besides its local state, this also resets the shared static rs.
					rs = ReceiveStatus.WAIT_CMD;
		               for(byte c : commands) {
		                   if (c==packet.cmd) {
		                   	return packet;
		                   }
		               }
				}
			    break; 
			default:
				break;
			}
		
		return null;
	}


	// decodifica di un comando di lettura variabile
	public static void analizeCmdRdDb(DataPacket packet, Database db) {
		char c;
		String str_val;
		String tmpStr; 
		int pos_data = 0;
		int index = -1;

		// An empty payload adds nothing to the database.
		if (packet.len == 0)
		{
			return;
		}
		
		// Command 0x23 carries a two-byte index, low byte first; command 0x08 adds 255, so a byte
		// of 3 gives index 258, matching getCommandSendReadDb.
		if (packet.cmd == 0x23) {
			index = packet.data[pos_data++] & 0xFF;
			index |= ((packet.data[pos_data++] & 0xFF) << 8);
		} else {
			index = packet.data[pos_data++] & 0xFF;
			if (packet.cmd == 0x08) {
				index += 0xFF;
			}
		}

		// An index already in the database is not decoded again or replaced.
		if (db.getVariable(index) != null) {
			return;
		}

		Variable variable = new Variable();
		variable.m_index = index;
		// The byte is compared signed, so only values 1 to 127 mark it as saved.
		variable.m_saved_eeprom = packet.data[pos_data++] >= 1;

		// Values other than 0, 1 and 2 leave both flags at their defaults, and 2 leaves
		// m_isunsigned unchanged.
		switch (packet.data[pos_data++] & 0xff) {
			case 0:
				variable.m_isunsigned = false;
				break;
			case 1:
				variable.m_isunsigned = true;
				break;
			case 2:
				variable.m_ishex = true;
				break;
		}

		variable.m_type = packet.data[pos_data++] & 0xFF;

		// With DN present the payload has two extra bytes: access, where 1 means read-only, and
		// the DN value.
		if (db.isDnPresent()) {
			variable.m_isrw = packet.data[pos_data++] != 1;
			variable.m_dn = packet.data[pos_data++] & 0xFF;
			variable.setCoeIdx(0xFF);
		} else {
			variable.m_isrw = true;
			variable.m_dn = 0x07;
		}
		
		// Value widths are 1, 2, 4 and 4 bytes for types 0 to 3; a type above 4 consumes no value
		// bytes.
		switch (variable.m_type) {
			case 0: //bool
				for (int j = 0; j < 1; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				break;
			case 1: //short
				for (int j = 0; j < 2; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				break;
			case 2: //int
				for (int j = 0; j < 4; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				break;
			case 3: //float
				for (int j = 0; j < 4; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				break;
			case 4: //string
				str_val = "";
				// Stops at a 0, which is consumed, or after 32 characters, which leaves pos_data
				// on the next byte.
				for (int j = 0; j < 32 && pos_data < packet.data.length; j++) {
					c = (char)packet.data[pos_data];
					if (c == 0) {
						pos_data++;
						break;
					}
					str_val += c;
					pos_data++;
				}
				variable.m_str_value = str_val;
				break;
		}

		tmpStr = "";
		for (int i = 0; i < 128 && pos_data < packet.data.length; i++) {
			c = (char)packet.data[pos_data++];
			if (c == 0) {
				break;
			}
			tmpStr += c;
		}
		variable.m_descr = new String(tmpStr);	
		
		tmpStr = "";
		for (int i = 0; i < 128 && pos_data < packet.data.length; i++) {
			c = (char)packet.data[pos_data++];
			if (c == 0) {
				break;
			}
			tmpStr += c;
		}

		variable.m_name = new String(tmpStr);
		
		// Without DN the last field is a unit string; with DN an optional coefficient index
		// follows instead.
		if (!db.isDnPresent()) {
			variable.setCoeIdx(0xFF);

			tmpStr = "";
			for (int i = 0; i < 128 && pos_data < packet.data.length; i++) {
				c = (char)packet.data[pos_data];
				if (c == 0) {
					pos_data++;
					break;
				}
				tmpStr += c;
				pos_data++;
			}
			variable.m_unitofmeasure = new String(tmpStr);
		} else if (pos_data < packet.data.length) {
			// The byte is passed signed, so 0xFF reaches setCoeIdx as -1; when coefficients are
			// enabled, the referenced variable's name is used as the unit.
			variable.setCoeIdx(packet.data[pos_data]);
			if (variable.isCoeffEnabled() && variable.getCoeIdx() != -1) {
				Variable v_ing = db.getVariable(variable.getCoeIdx());
				if (v_ing != null) {
					variable.m_unitofmeasure = v_ing.m_name;
				}
			}
		}
		db.addVariable(variable);
	}
	//decodifica di un comando di coefficiente
	public static Variable analizeCoexVariable(DataPacket packet, boolean isDnPresent) {

		// Decodes the same payload layout as analizeCmdRdDb, but reads the index as one byte even
		// for 0x23 and returns the Variable without checking or changing any database.
		int index = 0;
		int pos_data = 0;
		char c;
		String tmpStr;

		if (packet.len == 0)
		{
			return null;
		}

		// 0x08 adds 255, as in analizeCmdRdDb.
		index = packet.data[pos_data++] & 0xFF;
		if (packet.cmd == 0x08)
			{index = index + 0xFF;}

		Variable variable = new Variable();
		variable.m_index = index;
		variable.m_saved_eeprom = packet.data[pos_data++] < 1 ? false : true;
		switch (packet.data[pos_data++] & 0xFF) {
			case 0:
				variable.m_isunsigned = false;
				break;
			case 1:
				variable.m_isunsigned = true;
				break;
			case 2:
				variable.m_ishex = true;
				break;
		}

		variable.m_type = packet.data[pos_data++] & 0xFF;
		
		if (isDnPresent) {
			variable.m_isrw = packet.data[pos_data++] != 1;
			variable.m_dn = packet.data[pos_data++] & 0xFF;
			variable.setCoeIdx(0xFF);
		} else {
			variable.m_isrw = true;
			variable.m_dn = 0x07;
		}

		switch (variable.m_type) {
			case 0: //bool
				for (int j = 0; j < 1; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				
				
				break;
			case 1: //short
				for (int j = 0; j < 2; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				break;
			case 2: //int
				for (int j = 0; j < 4; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				break;
			case 3: //float
				for (int j = 0; j < 4; j++) {
					variable.value[j] = packet.data[pos_data++] & 0xFF;
				}
				break;
			case 4: //string
				String str_val = "";
				for (int j = 0; j < 32 && pos_data < packet.data.length; j++) {
					c = (char)packet.data[pos_data];
					if (c == 0) {
						pos_data++;
						break;
					}
					str_val += c;
					pos_data++;
				}
				variable.m_str_value = str_val;
				break;
		}

		tmpStr = "";
		for (int i = 0; i < 128 && pos_data < packet.data.length; i++) {
			c = (char)packet.data[pos_data++];
			if (c == 0) {
				break;
			}
			tmpStr += c;
		}
		variable.m_descr = new String(tmpStr);	
		
		tmpStr = "";
		for (int i = 0; i < 128 && pos_data < packet.data.length; i++) {
			c = (char)packet.data[pos_data++];
			if (c == 0) {
				break;
			}
			tmpStr += c;
		}
		variable.m_name = new String(tmpStr);
		if (!isDnPresent) {
			variable.setCoeIdx(0xFF);
			tmpStr = "";
			for (int i = 0; i < 128 && pos_data < packet.data.length; i++) {
				c = (char)packet.data[pos_data];
				if (c == 0) {
					pos_data++;
					break;
				}
				tmpStr += c;
				pos_data++;
			}
			variable.m_unitofmeasure = new String(tmpStr);
		} else if (pos_data < packet.data.length) {
			// The coefficient index is stored without looking up a unit.
			variable.setCoeIdx(packet.data[pos_data]);
		}
		return variable;
	}
	
	// Layer Applicativo
	
	//comando per la richiesta alla board del tipo DB
	public static byte[] getCommandSendDbType() {
		// Zero-length query; checksum equals 19.
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 19;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		
		return buffer;
	}
	//comando per la lettura della variabile
	public static byte[] getCommandSendReadDb(int index, boolean extended) {
		byte[] buffer = null;
		byte cmd;
		int chksum;
		
		// Extended index 300 (0x012C) is sent as 0x2C then 0x01 under command 35.
		if (extended) {
			buffer = new byte[5];
			buffer[0] = (byte) 35;
			buffer[1] = (byte) 2;
			buffer[2] = (byte)(index & 0xFF);
			buffer[3] = (byte)((index >> 8) & 0xFF);
			chksum = buffer[0];
			chksum ^= buffer[1];
			chksum ^= buffer[2];
			chksum ^= buffer[3];
			buffer[4] = (byte)chksum;
		} else {
			buffer = new byte[4];
			// Below 255 the index goes in one byte under command 4; from 255 it goes under command
			// 8 minus 255, so 300 becomes 45, and indexes above 510 wrap in that byte.
			if (index < 255) {
				cmd = 4;
			} else {
				cmd = 8;
				index = index - 0xFF;
			}	
			buffer[0] = cmd;
			buffer[1] = (byte) 1;
			buffer[2] = (byte)index;
			chksum = buffer[0];
			chksum ^= buffer[1];
			chksum ^= buffer[2];
			buffer[3] = (byte)chksum;
		}
		return buffer;
	}	

	//comando per la scrittura di una stringa in variabile
	public static byte[] getCommandSendWriteVarString(Value v) {
		// Takes the name from v and the bytes of its value, then builds the frame with the
		// byte-array overload.
		return getCommandSendWriteVarString(v.getName(), v.getValue().getBytes());
	}
	
	//comando per la scrittura di una stringa in variabile
	public static byte[] getCommandSendWriteVarString(String name , byte[] value) {
		int i = 0;
		
		// Same layout as the String overload: name, 0, value, 0, with the length counting both
		// terminators.
		byte[] buffer = new byte[name.length() + value.length  + 5];
		int chksum;

		buffer[i++] = (byte) 23;
		chksum = buffer[0];
		buffer[i++] = (byte)(name.length() + value.length + 2);
		byte[] tmp = name.getBytes();
		for (int j = 0; j < tmp.length; j++) {
			buffer[i++] = tmp[j];
		}			
		buffer[i++] = 0;
		
		for (int j = 0; j < value.length; j++) {
			buffer[i++] = value[j];
		}			
		buffer[i++] = 0;
		
		for(int j = 1; j < i; j++) {
			chksum ^= buffer[j];
		}
		buffer[i++] = (byte)chksum; 
		return buffer;
	}
	
	//comando per la scrittura di una variabile
	public static byte[] getCommandSendWriteVar(int index, byte[] value, int size, boolean extended) {
		int i = 0;
		byte cmd;
		byte[] buffer = null;
		int chksum;
		
		if (extended) {
			// Command 33 carries the index in two bytes, low first, so the length is size + 2.
			buffer = new byte[size + 5];
			buffer[i++] = (byte) 33;
			buffer[i++] = (byte)(size + 2);
			buffer[i++] = (byte)(index & 0xFF);
			buffer[i++] = (byte)((index >> 8) & 0xFF);
			chksum = buffer[0];
			chksum ^= buffer[1];
			chksum ^= buffer[2];
			chksum ^= buffer[3];
		} else {
			buffer = new byte[size + 4];
			if (index < 255) {
				cmd = 2;
			} else {
				index = index - 0xFF;
				cmd = 6;
			}
			buffer[i++] = cmd;
			buffer[i++] = (byte)(size + 1);
			chksum = (buffer[0] ^ buffer[1]);
			buffer[i++] = (byte)index;	
			// XORing the whole int is harmless because only the low 8 bits survive the final cast.
			chksum ^= index;
		}

		// Copies only the first size bytes of value, so value must be at least that long.
		for (int j = 0; j < size; j++) {
			buffer[i] = value[j];
			chksum ^= buffer[i];
			i++;
		}
		buffer[i++] = (byte)chksum;
		return buffer;
	}

	//personalizzazioni
	
	public static byte[] getCommandSendWriteFilePacket(byte[] content, int index, int size) {
		int chksum = 0;
		int i = 0;
		// Index (2), size (2) and terminator (1) make the length content.length + 5; 3 content
		// bytes give length 8 and an 11-byte frame.
		byte[] buffer = new byte[content.length + 4 + 2 + 2];
		buffer[i++] = (byte) 26;
		buffer[i++] = (byte) (content.length + 1 + 2 + 2);
		// index
		buffer[i++] = (byte) ((index >> 8) & 0xff);
		buffer[i++] = (byte) (index & 0xff);

		// size
		buffer[i++] = (byte) ((size >> 8) & 0xff);
		buffer[i++] = (byte) (size & 0xff);

		for (int j = 0; j < content.length; j++) {
			buffer[i++] = content[j];
		}

		buffer[i++] = 0;
		// Starting from 0 and including the command byte gives the same checksum as the other
		// builders.
		for (int j = 0; j < i; j++)
			chksum ^= buffer[j];
		buffer[i++] = (byte) chksum;

		return buffer;
	}
	
	public static byte[] getCommandSendRebootBios(byte value) {
		// One-byte payload; checksum is 0xBC ^ 1 ^ value.
		byte[] buffer = new byte[4];
		buffer[0] = (byte) 0xBC;
		buffer[1] = (byte) 1;
		buffer[2] = value;
		buffer[3] = (byte)(buffer[0] ^ buffer[1] ^ buffer[2]); 
		return buffer;
	}
	
	//comando di richiesta della causa riavvio
	public static byte[] getCommandSendRebootCause() {
		// Zero-length query, so the checksum is 0xB4.
		byte[] buffer = new byte[3];
		buffer[0] = (byte) 0xB4;
		buffer[1] = (byte) 0;
		buffer[2] = (byte)(buffer[0] ^ buffer[1]); 
		return buffer;
	}
}
