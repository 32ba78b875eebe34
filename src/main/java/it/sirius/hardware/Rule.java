/*
 * Parses one compatibility rule: three letters of hardware code, then space-separated tokens. A
 * single letter sets preparation, "min__max" a version range, and any other token an exact
 * version. Bad input throws.
 */
package it.sirius.hardware;

import java.util.StringTokenizer;

public class Rule 
{
	public String hardware = null;
	public String preparation = null;
	public double versionMin = -1;
	public double versionMax = -1;
	
	public Rule(String rule) throws Exception
	{
		if (rule == null || rule.length() < 3)
			throw new Exception("wrong data");
		
		hardware = rule.substring(0, 3).toUpperCase();
		if (!hardware.matches("[A-Z]{3}"))
			throw new Exception("wrong hardware");
		
		rule = rule.substring(3).trim();
		
		StringTokenizer st = new StringTokenizer(rule, " ");
		while(st.hasMoreElements())
		{
			String tmp = st.nextToken().toUpperCase();
			if (tmp.length() == 1)
			{
				if (!tmp.matches("[A-Z]"))
					throw new Exception("wrong preparation");
				preparation = tmp;
			}
			else
				if (tmp.indexOf("__") != -1)
				{
					// Each underscore is a delimiter, so "1.2__1.5" yields tokens 1.2 and 1.5.
					StringTokenizer st2 = new StringTokenizer(tmp, "__");
					versionMin = Double.parseDouble(st2.nextToken());
					versionMax = Double.parseDouble(st2.nextToken());
				}
				else
					versionMin = Double.parseDouble(tmp);
		}
	}
}
