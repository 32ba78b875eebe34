package it.sirius.utils;

import it.sirius.Constants;
import it.sirius.Loader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * funzioni di utilita': lettura file dal server (o dal classpath se offline), versioni, processi, conversioni.
 * 
 */
public class Utils {
	private static final int TIMEOUT = 5000;
	
	/**
	 * legge tutto il contenuto di un file del server firmware.
	 * 
	 * @param path percorso del file (es. /bin/FW/...)
	 * @param offline true per leggere la risorsa dal classpath
	 * @return contenuto in memoria, null se non leggibile
	 */
	public static InputStream getInputStreamContent(String path, boolean offline) {
		// a null path is treated like any other unreadable file.
		if (path == null) {
			return null;
		}
		
		try {
			InputStream is;
			
			// the classpath lookup and the URL both take path as given, so path should start with
			// "/".
			if (offline) {
				is = Utils.class.getResourceAsStream(path);
				
				if (is == null) {
					return null;
				}
			} else {
				URLConnection connection = new URL(Constants.BASE_URL + path).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				is = connection.getInputStream();
			}
			
			// the whole body is buffered, so the connection is closed before returning and callers
			// read with no network.
			try (InputStream in = is) {
				return new ByteArrayInputStream(in.readAllBytes());
			}
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * legge la versione firmware motore pubblicata in un config.properties.
	 * 
	 * @return valore di version, null se non leggibile
	 */
	public static String getMotorVersion(String path, boolean offline) {
		InputStream is = getInputStreamContent(path, offline);
		
		if (is == null) {
			return null;
		}
		
		try {
			Properties p = new Properties();
			// Properties.load reads the stream as ISO-8859-1.
			p.load(is);
			return p.getProperty("version");
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * converte una versione puntata in numero (4.65.02 diventa 46502).
	 * 
	 * @return numero di versione, -1 se non valida
	 */
	public static int cleanVersion(String version) {
		if (version == null) {
			return -1;
		}
		
		try {
			// dots are removed without padding, so "4.7" becomes 47, which ranks below "4.65" as
			// 465; any non-digit, such as a leading "v", gives -1.
			return Integer.parseInt(version.trim().replace(".", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * controlla se sul server e' pubblicata una versione piu' recente del programma.
	 * 
	 * @param current versione corrente
	 * @param path percorso del file con la versione pubblicata
	 * @param parent finestra per il messaggio
	 */
	public static void checkVersion(String current, String path, JFrame parent, boolean offline) {
		InputStream is = getInputStreamContent(path, offline);
		
		if (is == null) {
			return;
		}
		
		try {
			String published = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
			
			// an unreadable published version gives -1 and shows no dialog; read failures are
			// silent.
			if (cleanVersion(published) > cleanVersion(current)) {
				JOptionPane.showMessageDialog(parent, Loader.messageBundle.getString("loader.update.new_version") + " " + published, "Info", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IOException e) {}
	}
	
	/**
	 * controlla la raggiungibilita' del server firmware.
	 * 
	 * @return true se offline o se il server risponde
	 */
	public static boolean checkInternetConnection() {
		if (Loader.offline) {
			return true;
		}
		
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// any HTTP status, even an error status, counts as reachable; only an IOException
			// returns false.
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * esegue un processo mostrando il suo output in console.
	 * 
	 * @return codice di uscita, -1 se non avviabile
	 */
	public static int executeProcessWindows(String[] cmd) {
		try {
			// stderr is merged, so one reader drains both streams and the child cannot block on a
			// full pipe.
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				
				while ((line = reader.readLine()) != null) {
					System.out.println(line);
				}
			}
			
			// waits only after the output has ended; the output is read in the platform charset.
			return process.waitFor();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}
	
	/**
	 * divide la stringa in pezzi di n caratteri, l'ultimo puo' essere piu' corto.
	 * 
	 */
	public static String[] splitString(String s, int n) {
		// this is ceiling division: a length of 250 with n = 100 gives parts of 100, 100 and 50;
		// an empty string gives an empty array, and n = 0 throws ArithmeticException.
		String[] parts = new String[(s.length() + n - 1) / n];
		
		for (int i = 0; i < parts.length; i++) {
			parts[i] = s.substring(i * n, Math.min(s.length(), (i + 1) * n));
		}
		
		return parts;
	}
	
	public static byte[] hexStringToByteArray(String s) {
		// with an odd length the last char is ignored, so "ABC" gives {0xAB}; non-hex pairs throw
		// NumberFormatException.
		byte[] data = new byte[s.length() / 2];
		
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		
		return data;
	}
	
	/**
	 * @return copia dei byte in ordine inverso
	 */
	public static byte[] flipBytes(byte[] bytes) {
		byte[] flipped = new byte[bytes.length];
		
		for (int i = 0; i < bytes.length; i++) {
			flipped[i] = bytes[bytes.length - 1 - i];
		}
		
		return flipped;
	}
	
	public static void writeToFile(String file, String text) throws IOException {
		// an existing file is overwritten.
		try (Writer w = new OutputStreamWriter(Files.newOutputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
			w.write(text);
		}
	}
}
