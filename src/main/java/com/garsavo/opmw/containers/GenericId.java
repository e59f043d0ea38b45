package com.garsavo.opmw.containers;

/**
 *  A container class for an ID.
 */
public class GenericId 
{
	/**
	 * Set only by the constructor. The class has no getter.
	 */
	private int id;
	
	/**
	 *  Constructs a simple container class for an ID.
	 * @param id
	 */
	public GenericId(int id) 
	{
		super();
		this.id = id;
	}
}
