package it.sirius.db;

import it.sirius.console.Serial;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * scrive sulla board, per nome, i parametri di un file (in chiaro o cifrato).
 * 
 */
public class SerialDatabaseStringWriter extends SwingWorker<Void,Void> {
	protected final String file;
	protected final Value odometer;
	protected final boolean crypted;
	protected JProgressBar progressBar = null;
	
	public SerialDatabaseStringWriter(String file, Value odometer, boolean crypted) {
		this.file = file;
		this.odometer = odometer;
		this.crypted = crypted;
	}
	
	public void setProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	/**
	 * carica i parametri dal file e ne verifica l'MD5.
	 * 
	 * @return parametri caricati, null se file non leggibile o MD5 errato
	 */
	protected ValuesList loadValues() {
		// any failure to read, decrypt or decode returns null; the bar maximum is set only after a
		// load succeeds.
		ValuesList vl = new ValuesList();
		
		try (InputStream is = new FileInputStream(file)) {
			boolean md5 = crypted ? vl.loadFromCryptedStream(is) : vl.loadFromStream(is);
			
			if (!md5) {
				System.out.println("MD5 errato: " + file);
				return null;
			}
		} catch (Exception e) {
			System.out.println("file parametri non valido: " + file + " " + e.getMessage());
			return null;
		}
		
		if (progressBar != null) {
			progressBar.setMinimum(0);
			progressBar.setMaximum(vl.getValuesSize());
		}
		
		return vl;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		ValuesList vl = loadValues();
		
		if (vl == null) {
			return null;
		}
		
		Serial.sendOnDb(1);
		Thread.sleep(100);
		
		//scrivo tutti i parametri
		for (int i=0;i<vl.getValuesSize();i++) {
			// only a failed send stops the loop; a missing reply within 200 ms does not.
			if (!Serial.sendWriteVarString(vl.getValueAt(i).getName(), vl.getValueAt(i).getValue())) {
				System.out.println("scrittura fallita: " + vl.getValueAt(i).getName());
				return null;
			}
			
			Serial.getSerialResponse((byte)2, 200);
			
			if (progressBar != null) {
				progressBar.setValue(i + 1);
			}
		}
		
		//ripristino odometro salvato e azzero parziali
		if (odometer != null) {
			// the odometer is written after the file values, so it overrides any odometer value in
			// the file.
			Serial.sendWriteVarString(odometer.getName(), odometer.getValue());
			Serial.getSerialResponse((byte)2, 200);
			
			// this clears odo_pas_0 through odo_pas_5; the results of these sends are not checked.
			for (int i=0;i<6;i++) {
				Serial.sendWriteVarString("odo_pas_" + i + "[m]", "0");
				Serial.getSerialResponse((byte)2, 200);
			}
		}
		
		return null;
	}
}
