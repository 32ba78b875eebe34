package it.sirius.utils;

/**
 * CRC-16 CCITT (polinomio 0x1021) con valore iniziale a scelta.
 * 
 */
public class Crc16Ccitt {
	private static final int POLYNOMIAL = 0x1021;
	
	private final short initial;
	
	public Crc16Ccitt(short initial) {
		this.initial = initial;
	}
	
	/**
	 * @return CRC dei dati in due byte, prima la parte alta
	 */
	public byte[] computeChecksumBytes(byte[] data) {
		// processing is MSB-first, with no reflection and no final xor; masking lets a negative
		// short start value, such as (short)0xFFFF, act as 0xFFFF.
		int crc = initial & 0xFFFF;
		
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ POLYNOMIAL;
				} else {
					crc = crc << 1;
				}
			}
			
			// the shifts can push bits above bit 15, so this mask keeps the CRC at 16 bits.
			crc &= 0xFFFF;
		}
		
		return new byte[]{(byte)(crc >> 8), (byte)crc};
	}
}
