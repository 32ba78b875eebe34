package it.sirius.hardware.frames;

/**
 * Pacchetto display bootloader / applkicazione
 *
 */
public class DisplayPacket {

	byte[][] frames = null;
	
	
	/**
	 * Contruttore
	 * @param cmd comando
	 * @param data dati da trasmettere
	 */
	public DisplayPacket(byte cmd ,byte[] data){
		int r = 0;
		// Ceiling of length/32: 70 bytes give 3 frames carrying 32, 32 and 6 payload bytes. Empty
		// data gives no frames.
		int n = (data.length % 32 == 0)? data.length / 32 : data.length / 32 + 1 ;
		frames = new byte[n][];
		
		for(int i = 0;i < n;i ++){
			
			// 32 byte di payload
			byte[] f = null;
			int k = 0,j = 0;
			
			if(i < n - 1){
				
				// non ultimo pacchetto 
				f = new byte[32 + 3];
				f[k++] = cmd;
				f[k++] = 32;
				for(j = 0;j < 32;j ++){
					f[k++] = data[r++];
				}
				
			}else{
				
				// ultimo pacchetto
				f = new byte[(data.length - r) + 3];
				f[k++] = cmd;
				f[k++] = (byte)(data.length - r);
				for(j = r;j < data.length;j ++){
					f[k++] = data[r++];
				}
			}
			// checksum
			byte checksum = f[0];
			for(j = 1;j < k;j++) {
				checksum ^= f[j];
			}
			f[k++] = checksum;
			frames[i] = f;	
		}
	}
	
	
	/**
	 * getter
	 * @return numero totale pcketti
	 */
	public int getFrameNumber(){
		return frames.length;
	}
	
	
	/**
	 * getter
	 * @param i numero pacchetto da 0 a getFrameNumber() - 1 
	 * @return pacchetto 
	 */
	public byte[] getFrame(int i){
		return frames[i];
	}
	
}
