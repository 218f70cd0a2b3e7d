package com.evnolia.ars;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Stand-in for the host server's text file reader (the host is not part of this project).
 */
public class TextFile
{
	private String m_name;

	public TextFile(String name)
	{
		m_name = name;
	}

	/**
	 * @return the lines of the file
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	public Vector<String> getLines() throws IOException
	{
		Vector<String> lines = new Vector<String>();
		BufferedReader in = new BufferedReader(new FileReader(m_name));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
				lines.add(line);
		}
		finally
		{
			in.close();
		}
		return lines;
	}
}
