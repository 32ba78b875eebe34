/*
 * Drives a firmware upload over the serial link. It holds one MicroDescriptor keyed by its micro
 * code and a list of compatibility rules. checkForHardware asks the device for a Header, which
 * checkRules tests against the rules. serialUpdateFirmwareBios announces a descriptor's pages,
 * then sends them one by one and acts on each reply code. Every failure comes back as a bundle
 * message with a short code suffix.
 */
package it.sirius.hardware;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.hardware.frames.FlashPage;
import it.sirius.ui.LoaderForm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class MicroLoader 
{
	private ArrayList<Rule> rules = new ArrayList<Rule>();
	protected Hashtable<String, MicroDescriptor> map = new Hashtable<String, MicroDescriptor>();
	
	public MicroLoader(InputStream bin) throws Exception
	{
		if (bin!=null)
		{
			MicroDescriptor md = new MicroDescriptor(bin);
			// A CPU type without micro code gets no descriptor.
			if (md.getMicroCode() != null)
				map.put(md.getMicroCode(), md);
			bin.close();
			bin = null;
		}
	}
	
	public void loadRules(InputStream rulesStream) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(rulesStream));
		String line;
		while ((line = in.readLine()) != null)
		{
			try
			{
				// Empty lines are skipped, and lines that Rule rejects are dropped without notice
				// by the empty catch.
				if (!line.isEmpty())
					rules.add(new Rule(line));
			}
			catch (Exception e) {}
		}
		in.close();
		in = null;
	}
	
	
	public MicroDescriptor getMicroDescriptor(String picVersion)
	{
		return map.get(picVersion);
	}
	
	/**
	 * True on the first rule whose hardware matches and whose set constraints all hold.
	 * Preparation must be equal, a lone versionMin must equal the version exactly, and a min/max
	 * pair is an inclusive range. For example, range 1.2__1.5 accepts 1.3 and rejects 1.6.
	 */
	public boolean checkRules(Header h)
	{
		boolean found = false;
		for (Rule r : rules)
		{
			if (r.hardware.equals(h.getHardware()) == false) continue;
			found = true;
			
			if (r.preparation != null)
				if (r.preparation.equals(h.getPreparation()) == false)
					found = false;
			
			if (r.versionMin != -1 && r.versionMax == -1)
				if (r.versionMin != h.getVersionNumber())
					found = false;
			
			if (r.versionMin != -1 && r.versionMax != -1)
				if (h.getVersionNumber() < r.versionMin || h.getVersionNumber() > r.versionMax)
					found = false;
			
			if (found)
				break;
		}
		return found;
	}
	
	
	public String serialUpdateFirmwareBios(MicroDescriptor md, LoaderForm.SerialMotorUpdater updater)
	{
		DataPacket sp = null;
		
		try
		{
			// The announced count includes pages getFlashPage later skips.
			Serial.sendUploadReady(md.getDataSerial().size());
			sp = Serial.getSerialResponse((byte)0xB2,200L);
			if(sp==null)
	    	{
				return Loader.messageBundle.getString("loader.update.no_response")+" Code: N";
	    	}
			
			if(sp.data.length == 0)
	    	{
				return Loader.messageBundle.getString("loader.update.no_response")+" Code: Z";
	    	}
			else if((char)sp.data[0] != 'K')
	    	{
				return Loader.messageBundle.getString("loader.update.no_response")+" Code: K";
	    	}
			
			// k is the next page to send; retry counts consecutive N replies for it.
			int k = 0, retry=0;
			while(k<md.getDataSerial().size())
			{
				// getFlashPage returns null outside the address window: that page is skipped.
				FlashPage fp = md.getFlashPage(k);
				if (fp == null)
				{
					k++;
					continue;
				}
				Serial.sendUploadFrame(fp.data);			
				// K advances; N resends the same page, failing on the fifth consecutive N when
				// retry is 4; E or W abort; other replies resend without counting.
				sp = Serial.getSerialResponse((byte)0xB3, 10000L);
				if(sp==null)
		    	{
					return Loader.messageBundle.getString("loader.update.break_response")+" T ";
		    	}
				else if((char)sp.data[0] == 'K')
		    	{
					k++;
					retry = 0;
		    	}
		    	else if((char)sp.data[0] == 'N')
		    	{
		    		if(retry>3)
		    		{
		    			return Loader.messageBundle.getString("loader.update.flash_error")+" N ";
		    		}	    		
		    		retry++;	    			    		
		    	}	
		    	else if((char)sp.data[0] == 'E')
		    	{
		    		return Loader.messageBundle.getString("loader.update.flash_error")+" E ";
		    	}
		    	else if((char)sp.data[0] == 'W')
		    	{
		    		return Loader.messageBundle.getString("loader.update.flash_error")+" W ";
		    	}
				
				// Called after every reply with the count of pages handled so far; skipped pages
				// trigger no call.
				if(updater!=null) updater.printMessage(k);
			}
			
			
		}
		catch(Exception e)
		{						
			// Any exception closes the connection, ignoring a failure to close, and returns code
			// D.
			try{Serial.closeConnection();}catch(Exception ignored){}
			return Loader.messageBundle.getString("loader.update.upload_error")+" D ";
		}
		
		return Loader.messageBundle.getString("loader.update.success");
	}
	
	public Header checkForHardware() throws Exception
	{
		Header h = null;
		DataPacket sp;
		Serial.sendUploadStart();
		// Null when no 0xB1 reply arrives within the 200L wait.
		sp = Serial.getSerialResponse((byte)0xB1, 200L); 
		if(sp!=null)
		{
			h = new Header(sp.data);
		}
		return h;
	}
}
