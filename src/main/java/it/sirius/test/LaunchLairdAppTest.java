/*
 * Finds the bike's serial port by asking each port for its hardware version. It then copies an
 * updater executable and its firmware image into a local folder and turns on three Bluetooth
 * settings through variable writes. Finally it runs the updater through cmd.exe against that port
 * and ends the process. These steps run strictly in order. Each scanned port is closed before the
 * next one is opened, so the chosen port can be opened again later.
 */
package it.sirius.test;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Test laird installer
 *
 */
public class LaunchLairdAppTest
{
    public static void main(final String[] args) throws InterruptedException, IOException, SerialPortException 
    {
    	System.out.println("Launch Laird app test");
    	System.out.println();
    	
        String[] ports = SerialPortList.getPortNames();
        String com = "";
        // Each port is opened, asked for HWVer and closed again. The port is chosen only if a
        // response with code 0x16 arrives within the 200 wait and its upper-cased text contains
        // MRC.
        for(String port : ports) {
        	try {
        		Serial.openConnection(port, 115200);
                Serial.sendReadVarString("HWVer");
                DataPacket sp = Serial.getSerialResponse((byte) 0x16, 200);
                Serial.closeConnection();
              
                if(sp != null) {
                    String data = new String(sp.data).toUpperCase();
                    // bike found
                    if(data.contains("MRC")) {                        
                        com = port;
                        break;
                    }                    
                }
        		
        	}catch (Exception e) {
        		// An error on one port is printed and the scan goes on to the next port.
        		e.printStackTrace();
			}
        }
        
        // An empty com means no port gave the expected answer, so nothing is downloaded or
        // launched.
        if(com.isEmpty()) {
        	System.out.println("no bike found");
            Serial.closeConnection();
        	return;
        }
        
        System.out.println("downloading app...");
        
        String userHome = "c:\\tmp";
        File directory = new File(userHome + "/" + "Polini");
        if(!directory.exists())
        	directory.mkdirs();
        
        String exeFilename = "bleCoreUpdater.exe";
        String binFilename = "bleCore.uwf";
        
        String localBaseUrl = directory.getAbsolutePath();
        // Backslashes become forward slashes and a trailing slash is added, so file names can be
        // appended directly: a folder path ending in Polini becomes .../Polini/.
        localBaseUrl = localBaseUrl.replace("\\", "/");
        if(!localBaseUrl.endsWith("/")) {
        	localBaseUrl += "/";
        }
        
        // Both files use the same remote folder, which depends on Loader.folder. Each is fetched
        // with Loader.offline passed through.
        String remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";
        
        InputStream prg = Utils.getInputStreamContent(remoteBaseUrl + exeFilename, Loader.offline);
        
        File targetExeFile = new File(localBaseUrl + exeFilename);
        // REPLACE_EXISTING overwrites copies left by an earlier run instead of failing.
        Files.copy(prg, targetExeFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
        
        prg.close();
        prg = null;
                
        InputStream bin = Utils.getInputStreamContent(remoteBaseUrl + binFilename, Loader.offline);
        
        File targetBinFile = new File(localBaseUrl + binFilename);
        Files.copy(bin,targetBinFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
        
        bin.close();
        bin = null;
        
        Thread.sleep(500);
        
        System.out.println("done.");
        System.out.println();
        System.out.println("setting board...");
        
        // The chosen port is opened again only for the three settings writes. The writes are
        // spaced by fixed sleeps: 1500 ms after the first and 100 ms after each of the others.
        Serial.openConnection(com, 115200);
        
        // permetto uso ble cadence
        Serial.sendWriteVarString("cd.btEnabled", "1");
        
        Thread.sleep(1500);
        
        // abilito ble
        Serial.sendWriteVarString("mode_BT", "1");
        
        Thread.sleep(100);
        
        // abilito tunnel ble
        Serial.sendWriteVarString("USB_Trough_BT", "1");
        
        
        Thread.sleep(100);
        
        System.out.println("done.");
        System.out.println();
        
        // COM= is given only the part after the prefix, so COM13 becomes 13. A port name without
        // the prefix is passed unchanged.
        if(com.startsWith( "COM")) {
        	com = com.substring(3);
        }
        
        // s is the absolute form of the local folder and is joined with backslashes into both file
        // arguments.
        Path currentRelativePath = Paths.get(localBaseUrl);
        String s = currentRelativePath.toAbsolutePath().toString();
    	
        System.out.println("Laird app at: " + currentRelativePath);
        
        System.out.println("launching app...");
        
        Thread.sleep(5000);
        
        
        int r = Utils.executeProcessWindows(new String[]{"cmd.exe", 
							        		"/c", 
							        		s + "\\" + exeFilename, 
							        		"TGT=BL65X", 
							        		"UWF=" + s + "\\" + binFilename, 
							        		"COM=" + com, 
							        		"ACCEPT", 
							        		"AUTOMODE"});
        
        System.out.println("exit code = " + r);
        
		// Errors while closing are ignored, and System.exit ends the process either way.
		try {
			Serial.closeConnection();
	    }catch (Exception e) {}
				
		System.exit(0);
    }
}
