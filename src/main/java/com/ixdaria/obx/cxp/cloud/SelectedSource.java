package com.ixdaria.obx.cxp.cloud;

/**
 * Specifies the path of a selected source.
 */
public class SelectedSource extends AbstractSource
{
	/**
	 * Constructs a selected source key.
	 */
	public SelectedSource()
	{
		// The default is an empty path.
		this("");
	}
	
	/**
	 * Constructs a selected source key.
	 *
	 * @param path original path of the selected source
	 */
	public SelectedSource(String path)
	{
		super("com.ixdaria.obx.cxp.cloud.SelectedSource", path);
	}
	
	/**
	 * Compares this selected source with the given object for equality.
	 *
	 * @param obj the object to be compared
	 * @return true if the given object represents a selected source's settings equivalent to this one; false otherwise
	 */
	public boolean equals(Object obj)
	{
		//checks the super class
		if (!super.equals(obj))
		{
			// The base comparison runs first; an object that passes it still fails here unless it
			// is a SelectedSource.
			return false;
		}
		
		if (obj instanceof SelectedSource == false)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Retrieves a string representation of the selected source's settings.
	 *
	 * @return the settings in string format
	 */
	public String toString()
	{
		return new StringBuffer("Selected Source: Path = ").append(path).toString();
	}
	
	/**
	 * Creates a copy of this selected source.
	 *
	 * @return a new object with the settings of this one
	 */
	private SelectedSource newDefault()
	{
		return copyOf(new SelectedSource());
	}
	
	/**
	 * Copies the settings of this selected source into the given object.
	 *
	 * @param src the selected source to copy into
	 * @return the resultant selected source object
	 * @throws RuntimeException if the parameter does not contain a valid SelectedSource object
	 */
	private SelectedSource copyOf(AbstractSource src)
	{
		if (src == null)
		{
			// A null target gets a fresh object filled from this one.
			return newDefault();
		}
		
		if (src instanceof SelectedSource == false)
		{
			throw new RuntimeException("Incompatible type for cloning, SelectedSource object is required.");
		}
		
		// Only the base fields are copied into the target; this class adds none of its own.
		super.cloneInto(src);
		return (SelectedSource) src;
	}
	
	public final AbstractSource cloneInto(AbstractSource src)
	{
		return copyOf(src);
	}
	
	public final AbstractSource copy()
	{
		return newDefault();
	}

	public Object clone()
	{
		return newDefault();
	}
}
