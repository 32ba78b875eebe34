package it.sirius.console;

import it.sirius.BaseConstants.ReceiveStatus;
import it.sirius.db.Database;

import javax.swing.JProgressBar;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * collegamento seriale con la board tramite jssc.
 * 
 * i byte ricevuti finiscono in un buffer circolare (rxIn indice di scrittura, rxOut di lettura)
 * 
 */
public class Serial {
	/**
	 * this is a ring buffer: rxIn == rxOut means empty, so at most 65535 unread bytes can be told
	 * apart from an empty buffer.
	 */
	private static final byte[] rxBuffer = new byte[65536];
	public static volatile int rxIn = 0;
	public static volatile int rxOut = 0;
	
	private static SerialPort serialPort = null;
	
	/**
	 * apre la porta indicata chiudendo quella eventualmente aperta.
	 * 
	 */
	public static synchronized void openConnection(String port, int baud) throws SerialPortException {
		// only one port is ever held, because any earlier port is closed before the new one opens.
		closeConnection();
		
		SerialPort sp = new SerialPort(port);
		sp.openPort();
		
		// if any setup step fails, the port is closed before rethrowing, so no half-configured
		// port stays open.
		try {
			sp.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			sp.purgePort(SerialPort.PURGE_RXCLEAR);
			sp.addEventListener(new SerialPortEventListener() {
				@Override
				public void serialEvent(SerialPortEvent event) {
					// this runs on the jssc event thread, and it is the only code that advances
					// rxIn; read errors here are dropped.
					if (event.isRXCHAR() && event.getEventValue() > 0) {
						try {
							byte[] bytes = sp.readBytes();
							
							if (bytes != null) {
								for (byte b : bytes) {
									rxBuffer[rxIn] = b;
									rxIn = (rxIn + 1) % rxBuffer.length;
								}
							}
						} catch (SerialPortException e) {}
					}
				}
			}, SerialPort.MASK_RXCHAR);
		} catch (SerialPortException e) {
			sp.closePort();
			throw e;
		}
		
		serialPort = sp;
		rxIn = 0;
		rxOut = 0;
	}
	
	public static synchronized void closeConnection() {
		if (serialPort != null) {
			try {
				if (serialPort.isOpened()) {
					serialPort.closePort();
				}
			} catch (SerialPortException e) {}
			
			serialPort = null;
		}
	}
	
	public static boolean isOpened() {
		// the field is copied to a local, so a concurrent closeConnection cannot null it between
		// the check and the use.
		SerialPort sp = serialPort;
		return sp != null && sp.isOpened();
	}
	
	/**
	 * scrive i byte sulla porta.
	 * 
	 * @return false se porta chiusa o scrittura fallita
	 */
	public static boolean writeBytes(byte[] bytes) {
		SerialPort sp = serialPort;
		
		if (sp == null || !sp.isOpened()) {
			return false;
		}
		
		try {
			return sp.writeBytes(bytes);
		} catch (SerialPortException e) {
			return false;
		}
	}
	
	/**
	 * svuota la coda di ricezione della porta e il buffer di ricezione.
	 * 
	 * la coda di trasmissione non si svuota: i byte gia' scritti devono arrivare alla board
	 * 
	 */
	public static void purge() {
		SerialPort sp = serialPort;
		
		if (sp != null && sp.isOpened()) {
			try {
				sp.purgePort(SerialPort.PURGE_RXCLEAR);
			} catch (SerialPortException e) {}
		}
		
		// resetting the indexes also drops any bytes already buffered but not yet read.
		rxIn = 0;
		rxOut = 0;
	}
	
	/**
	 * attende il pacchetto del comando indicato, scartando quelli di altri comandi.
	 * 
	 * @return pacchetto ricevuto, null se scade il tempo
	 */
	public static DataPacket getSerialResponse(byte cmd, long timeoutMs) {
		return getResponse(new byte[]{cmd}, false, timeoutMs);
	}
	
	/**
	 * the do/while runs at least once, so a timeout of 0 still parses whatever is already
	 * buffered.
	 */
	private static DataPacket getResponse(byte[] cmds, boolean isRawData, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		
		// the parser state restarts on each call, so a partial packet left by an earlier call is
		// discarded.
		Commands.rs = ReceiveStatus.WAIT_CMD;
		
		do {
			while (rxOut != rxIn) {
				byte b = rxBuffer[rxOut];
				rxOut = (rxOut + 1) % rxBuffer.length;
				
				boolean found = isRawData ? Commands.analizePacket(b, cmds, true) : Commands.analizePacket(b, cmds);
				
				if (found) {
					return Commands.packet;
				}
			}
			
			try {
				// polls every 1 ms; an interrupt restores the flag and returns null, just as a
				// timeout does.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		} while (System.currentTimeMillis() < end);
		
		return null;
	}
	
	public static boolean sendReadVarString(String name) {
		return writeBytes(Commands.getCommandSendReadVarString(name));
	}
	
	public static boolean sendWriteVarString(String name, String value) {
		return writeBytes(Commands.getCommandSendWriteVarString(name, value));
	}
	
	public static boolean sendReboot() {
		return writeBytes(Commands.getCommandSendReboot());
	}
	
	public static boolean sendSetJumpFlag(byte value) {
		return writeBytes(Commands.getCommandSendSetJumpFlag(value));
	}
	
	public static boolean sendJumpToApplication() {
		return writeBytes(Commands.getCommandSendJump());
	}
	
	public static boolean sendUploadStart() {
		return writeBytes(Commands.getCommandSendUploadStart());
	}
	
	public static boolean sendUploadReady(int blockNumber) {
		return writeBytes(Commands.getCommandUploadReady(blockNumber));
	}
	
	public static boolean sendUploadFrame(byte[] frame) {
		return writeBytes(Commands.getCommandUploadFrame(frame));
	}
	
	public static boolean sendOnDb(int value) {
		return writeBytes(Commands.getCommandSendOnDb(value));
	}
	
	public static boolean sendDisplayReboot() {
		return writeBytes(Commands.getCommandSendDisplayReboot());
	}
	
	public static boolean sendDisplayUpdateReady() {
		return writeBytes(Commands.getCommandSendDisplayUpdateReady());
	}
	
	public static boolean sendDisplayUpdateEOT() {
		return writeBytes(Commands.getCommandSendDisplayUpdateEOT());
	}
	
	public static boolean sendDisplayUpdateEnd() {
		return writeBytes(Commands.getCommandSendDisplayUpdateEnd());
	}
	
	/**
	 * invia un comando AT al modulo BLE e legge la risposta testuale (terminata da '\r').
	 * 
	 * @return true se il modulo risponde 00
	 */
	public static boolean sendBleCommand(String command) {
		// the command must carry its own line ending, for example "at\r\n".
		if (!writeBytes(command.getBytes())) {
			return false;
		}
		
		DataPacket sp = getResponse(new byte[0], true, 2000);
		
		// the whole 256-byte array is decoded; trim also strips the trailing zero bytes, since it
		// removes every char up to U+0020.
		return sp != null && new String(sp.data).trim().equals("00");
	}
	
	/**
	 * legge la risposta al tipo database (comando 19).
	 * 
	 * @return pacchetto di risposta, null se nessuna risposta
	 */
	private static DataPacket readDatabaseType() {
		if (!writeBytes(Commands.getCommandSendDbType())) {
			return null;
		}
		
		return getSerialResponse((byte)19, 500);
	}
	
	//fine del testo di versione nella risposta al tipo database
	private static int versionEnd(DataPacket sp) {
		int i = 0;
		
		// the version text ends at the first zero byte or at len, whichever comes first; for
		// "1.02\0\1" the end is 4.
		while (i < (sp.len & 0xFF) && sp.data[i] != 0) {
			i++;
		}
		
		return i;
	}
	
	private static float parseDatabaseVersion(DataPacket sp) {
		try {
			// unparseable version text gives 0, the same result as no reply at all.
			return Float.parseFloat(new String(sp.data, 0, versionEnd(sp)).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * versione del database della board.
	 * 
	 * @return versione, 0 se nessuna risposta
	 */
	public static float getDatabaseVersion() {
		DataPacket sp = readDatabaseType();
		
		if (sp == null) {
			return 0;
		}
		
		return parseDatabaseVersion(sp);
	}
	
	/**
	 * controlla se la board accetta la scrittura per nome (risponde alla lettura per nome di FWVer).
	 * 
	 */
	public static boolean isNewWriteMethod() {
		if (!sendReadVarString("FWVer")) {
			return false;
		}
		
		// a board without read by name sends no command-22 packet within 200 ms, so this returns
		// false.
		return getSerialResponse((byte)22, 200) != null;
	}
	
	/**
	 * legge tutto il database della board, variabile per variabile.
	 * 
	 * @param bar barra di avanzamento, puo' essere null
	 * @return database letto, null se la board non risponde al tipo database
	 */
	public static Database getDatabase(JProgressBar bar) {
		DataPacket sp = readDatabaseType();
		
		if (sp == null) {
			return null;
		}
		
		float version = parseDatabaseVersion(sp);
		int end = versionEnd(sp);
		// the byte just after the version terminator sets dnPresent; for "1.02\0\1" with len 6,
		// data[5] == 1 gives true.
		boolean dnPresent = end + 1 < (sp.len & 0xFF) && sp.data[end + 1] == 1;
		// from version 1.02 on, records come back as command 35; before that they come back as 4
		// for indexes up to 254 and as 8 from 255 on.
		boolean extended = version >= 1.02f;
		
		Database db = new Database(version, dnPresent);
		
		// there is no upper bound, so the loop ends only on a failed write or on 500 ms without a
		// record; every read therefore ends with that wait.
		for (int index = 0; ; index++) {
			byte cmd = 35;
			
			if (!extended) {
				cmd = (byte)(index < 255 ? 4 : 8);
			}
			
			if (!writeBytes(Commands.getCommandSendReadDb(index, extended))) {
				break;
			}
			
			DataPacket record = getSerialResponse(cmd, 500);
			
			if (record == null) {
				break;
			}
			
			Commands.analizeCmdRdDb(record, db);
			
			if (bar != null) {
				// the bar gets the record index; the caller must set its maximum.
				bar.setValue(index);
			}
		}
		
		return db;
	}
}
