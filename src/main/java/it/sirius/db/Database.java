/*
 * Keeps device variables in insertion order, plus the names of those flagged for EEPROM retention,
 * and writes the retained ones to a parameter file. addVariable feeds both lists, and
 * checkMissingParameters compares the retained names with a list of Values. saveToFile decodes
 * each retained variable through Variable, rewrites a few special names and applies coefficient
 * scaling. It then appends an MD5 line over the written pairs.
 */
package it.sirius.db;

import it.sirius.console.Variable;
import it.sirius.utils.Md5;
import it.sirius.utils.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class Database 
{
	private float version;
	private boolean dnPresent; 
	private ArrayList<Variable> variables;
	/**
	 * Names are captured when each variable is added; a flag changed afterwards is not reflected
	 * here.
	 */
	private ArrayList<String> retainVariables;
	
	public Database(float version, boolean dnPresent)
	{
		this.version = version;
		this.dnPresent = dnPresent;
		
		variables = new ArrayList<Variable>();
		retainVariables = new ArrayList<String>();
	}
	
	public float getVersion() 
	{
		return version;
	}
	
	public boolean isDnPresent() 
	{
		return dnPresent;
	}
	
	public int getDatabaseSize()  
	{
 		return variables.size();
	}

	public int getRetainVariablesSize()  
	{
		return retainVariables.size();
	}
	
	/**
	 * Returns, in retention order, each retained name that no Value carries; an empty values list
	 * returns every retained name.
	 */
	public ArrayList<String> checkMissingParameters(ArrayList<Value> values)
	{
		ArrayList<String> m = new ArrayList<String>();
		for (int i=0;i<retainVariables.size();i++)
		{
			boolean found = false;
			for (int j=0;j<values.size();j++)
			{
				if (values.get(j).getName().equals(retainVariables.get(i)))
				{
					found= true;
					break;
				}
			}
			if (!found)
				m.add(retainVariables.get(i));
		}
		
		return m;
		
	}

	/**
	 * Writes the tab-separated name/value lines of every EEPROM variable, followed by an MD5 over
	 * the same pairs in "name/value;" form.
	 * 
	 * @throws IOException when the file cannot be written
	 */
	public void saveToFile(String filename) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder md5 = new StringBuilder();

		sb.append("OscVersion\t1.70\r\n");
		md5.append("OscVersion/1.70;");
		
		for (int i=0;i<getDatabaseSize();i++)
		{
			// A failure on one variable is printed, and that variable is left out of both file and
			// digest while the loop goes on.
			try{
				Variable v = getVariable(i);
				
				// The variable named MD5 is skipped, so the digest appears only as the final line.
				if (!v.m_name.equals("MD5")) 
				if (v.m_saved_eeprom)
				{
				
					String writeValue = v.getValueAsString();
					
					// An empty string, such as from an unknown type or a string never set, is written as 0.
					if (writeValue == null || writeValue.equals(""))
						writeValue = "0";
					
					if (v.m_name.equals("PARDate"))
					{
						Calendar c = Calendar.getInstance();
						
						// The current date is written as day, month, and year minus 2000: day 5
						// and month 3 are padded to "05" and "03", the year is not padded.
						int d = c.get(Calendar.DAY_OF_MONTH);
						int m = c.get(Calendar.MONTH) + 1;
						int y = c.get(Calendar.YEAR) - 2000;
						
						String day = "";
						if (d<10)
							day = "0";
						day+=d;
						
						String month = "";
						if (m<10)
							month = "0";
						month+=m;
						
						writeValue = day+month+y;
						
					}
					else if (v.m_name.equals("PARVer"))
					{
						writeValue = "01.00.00";	
					}
					else if (writeValue.equals("0"))
					{
					}
					else if (v.isCoeffEnabled() && v.getCoeIdx()!=-1 && getVariable(v.getCoeIdx())!=null)
					{
						// The own float is multiplied by the coefficient's float, formatted with
						// m_dn decimals and stripped of trailing zeros in plain notation. For
						// example, 12 × 0.5 with m_dn 2 gives "6.00" then "6", and "600.00"
						// becomes "600", not "6E+2". Values of "0" never reach here.
						Variable coeff = getVariable(v.getCoeIdx());
						if (v.m_type != 4)
						{
							float f = v.getValueAsFloat()*coeff.getValueAsFloat();
							writeValue = String.format("%."+v.m_dn+"f", f);
							writeValue = writeValue.replace(",", ".");
							
							BigDecimal number = new BigDecimal(writeValue);
							writeValue = number.stripTrailingZeros().toPlainString();
							
							
						}
					}
					
					// Both builders get the same pair, so the digest covers exactly the lines
					// written.
					sb.append(v.m_name+"\t"+writeValue+"\r\n");
					md5.append(v.m_name+"/"+writeValue+";");
				}
				
				
				
				
			}catch(Exception e){e.printStackTrace(System.out);}
		}
		

		
		
		sb.append("MD5\t"+Md5.getHexDigest(md5.toString())+"\r\n");
		
		try
		{
			Utils.writeToFile(filename, sb.toString());
		}catch(Exception e)
		{
			System.out.println("Errore scrittura file "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Returns null for any index outside 0..size-1 instead of throwing.
	 */
	public Variable getVariable(int pos)
	{
		if (pos<0)
			return null;
		
		if (variables.size()==0)
			return null;
		
		if (pos>=variables.size())
			return null;
		return variables.get(pos);
	}
	
	public String getRetainVariablesAt(int pos)
	{
		return retainVariables.get(pos);
	}
	
	/**
	 * Returns the first variable with a matching name, or null.
	 */
	public Variable getVariable(String name)
	{
		Iterator<Variable> i = variables.iterator();
		while(i.hasNext())
		{
			Variable v = i.next();
			if (name.equals(v.m_name))
				return v;
		}
		return null;
	}
	
	public void addVariable(Variable var)
	{
		variables.add(var);
		if (var.m_saved_eeprom)
		{
			retainVariables.add(var.m_name);
		}
	}
}
