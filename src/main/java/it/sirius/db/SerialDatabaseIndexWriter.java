package it.sirius.db;

import it.sirius.console.Commands;
import it.sirius.console.Serial;
import it.sirius.console.Variable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * scrive sulla board, per indice, i parametri di un file: per le board che non accettano la scrittura per nome.
 * 
 */
public class SerialDatabaseIndexWriter extends SerialDatabaseStringWriter {
	
	public SerialDatabaseIndexWriter(String file, Value odometer, boolean crypted) {
		super(file, odometer, crypted);
	}
	
	/**
	 * reads the whole board database before writing, so this takes longer than writing by name.
	 */
	@Override
	protected Void doInBackground() throws Exception {
		ValuesList vl = loadValues();
		
		if (vl == null) {
			return null;
		}
		
		//leggo il database della board per trovare indice e tipo delle variabili
		Database db = Serial.getDatabase(null);
		
		// without the board database there are no indexes or types, so nothing is written.
		if (db == null) {
			System.out.println("database della board non letto");
			return null;
		}
		
		for (int i=0;i<vl.getValuesSize();i++) {
			writeValue(db, vl.getValueAt(i));
			
			if (progressBar != null) {
				progressBar.setValue(i + 1);
			}
		}
		
		if (odometer != null) {
			writeValue(db, odometer);
		}
		
		return null;
	}
	
	/**
	 * scrive un valore nella variabile omonima, saltandolo se la board non la possiede.
	 * 
	 */
	private void writeValue(Database db, Value value) {
		// names the board does not have are skipped silently, and unparseable numbers are skipped
		// with a log line.
		Variable v = db.getVariable(value.getName());
		
		if (v == null) {
			return;
		}
		
		byte[] bytes;
		
		try {
			bytes = toBytes(db, v, value.getValue());
		} catch (NumberFormatException e) {
			System.out.println("valore non valido: " + value.getName() + " " + value.getValue());
			return;
		}
		
		// the write result and the reply are both ignored, so one failed value does not stop the
		// others.
		Serial.writeBytes(Commands.getCommandSendWriteVar(v.m_index, bytes, bytes.length, db.getVersion() >= 1.02f));
		Serial.getSerialResponse((byte)2, 200);
	}
	
	/**
	 * converte il testo nei byte della variabile secondo il tipo, togliendo il coefficiente applicato da saveToFile.
	 * 
	 */
	private byte[] toBytes(Database db, Variable v, String text) {
		text = text.trim();
		
		if (v.m_type == 4) {
			// for a string, the ASCII bytes are followed by one zero terminator; "abc" becomes 61
			// 62 63 00, and each non-ASCII char becomes one '?' byte.
			return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), text.length() + 1);
		}
		
		double number;
		
		if (text.toLowerCase().startsWith("0x")) {
			// hex text such as "0x1F" is parsed as an unsigned long, then widened to double.
			number = Long.parseLong(text.substring(2), 16);
		} else {
			number = Double.parseDouble(text);
		}
		
		// the file holds scaled values, so dividing restores the raw value; 250 with a coefficient
		// of 10 gives 25.
		if (v.isCoeffEnabled() && v.getCoeIdx() != -1 && db.getVariable(v.getCoeIdx()) != null) {
			number = number / db.getVariable(v.getCoeIdx()).getValueAsFloat();
		}
		
		// values are little-endian; 300 as type 1 becomes 2C 01, and as type 0 it is cut to one
		// byte, 2C.
		ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		
		switch (v.m_type) {
			case 0:
				return new byte[]{(byte)Math.round(number)};
			case 1:
				return Arrays.copyOf(bb.putShort((short)Math.round(number)).array(), 2);
			case 3:
				return bb.putFloat((float)number).array();
			default:
				return bb.putInt((int)Math.round(number)).array();
		}
	}
}
