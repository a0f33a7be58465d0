/*
 * Mutable, serializable width-and-height pair with value equality, used both for pixel resolutions
 * and for aspect ratios such as 16:9.
 */
package app.blur.model;

import java.io.Serializable;

public class Dimension implements Serializable
{
	public Dimension()
	{}
	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	public int width;
	public int height;

	@Override 
	public boolean equals(Object obj) 
	{
		if(this==obj)
			return true;

		if(obj==null || getClass() != obj.getClass())
			return false;

		Dimension point=(Dimension)obj;
		return this.width==point.width && this.height==point.height;
	}

	@Override
	public int hashCode()
	{
		// Hash consistent with equals; e.g. 1920x1080 gives 31*1920+1080 = 60600.
		int result=width;
		result=31*result+height;
		return result;
	}

	@Override
	public String toString()
	{
		try
		{
			// Formats as width:height, e.g. 1920:1080.
			return width + ":" + height;
		}
		catch (Exception e)
		{
			return super.toString();
		}
	}
}
