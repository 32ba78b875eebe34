package it.sirius.test;

import it.sirius.Loader;
import it.sirius.hardware.Header;
import it.sirius.hardware.MicroDescriptor;
import it.sirius.hardware.MicroLoader;
import it.sirius.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class DownloadFirmwareMotorTest {
	
	public static void main(String[] args) throws Exception {
			
		String remoteUrl = null;
		String rulesUrl = null;
		
		InputStream binStream = null;
		
		// lettura file di firmware
		binStream = Utils.getInputStreamContent(remoteUrl, Loader.offline);

		if(binStream == null){
			throw new IOException("bin not found");
		}
		
		// lettura file delle regole
		InputStream rules = Utils.getInputStreamContent(rulesUrl, Loader.offline);
		if(rules == null){
			throw new IOException("rules not found");
		}
		
		// creo oggetto di gestione update
		MicroLoader ml = new MicroLoader(binStream);
		
		// leggo regole di aggiornamento
		ml.loadRules(rules);	
		
		Header h = null;
		
		// controllo quali versioni fw sono installate sul dispositivo
		for(int checkRetry = 0;checkRetry < 5;checkRetry ++){
			h = ml.checkForHardware();
			if(h != null){
				break;
			}
		}
		
		// leggo il descrittore del micro
		MicroDescriptor md = ml.getMicroDescriptor(h.getMicroVersion());

		// messaggio sull esito di download
		String msg = "";  
		
		// Firmware is written only when the device header passes the loaded rules; otherwise the
		// test ends with an exception.
		if(ml.checkRules(h)){
							
			msg = ml.serialUpdateFirmwareBios(md, null);
		
			System.out.println(msg);
	
		}else{
			throw new Exception("check rules failed");
		}
		
	}
	
}
