package it.sirius.console;

/**
 * pacchetto ricevuto dalla board: comando, lunghezza, dati e checksum.
 * 
 */
public class DataPacket {
	public byte cmd;
	/**
	 * len is a signed byte, so it must be read as len & 0xFF; a length of 130 is stored as -126.
	 */
	public byte len;
	public byte chksum;
	/**
	 * 256 bytes hold any length a single unsigned length byte can give, up to 255.
	 */
	public byte[] data = new byte[256];
}
