package it.sirius.hardware.frames;

/**
 * Pagina FLASH di secondo livello, contiene indirizzo e dati di una pagina della flash di secondo livello
 *
 */
public class FlashPage {
	
	public int address;
	public byte[] data;
	
	/**
	 * Contruttore
	 * @param buffer buffer di dati
	 * @param size numero di byte da estrarre dal buffer in input
	 * @param address indirizzo pagina
	 */
	public FlashPage(byte[]buffer,int size,int address){
		
		// Copies the first size bytes of buffer. A size larger than buffer.length throws, and zero
		// gives an empty page.
		data = new byte[size];
		this.address = address;
		
		// estrae i dati dal buffer
		System.arraycopy(buffer, 0, data, 0,size);
		
	}
}
