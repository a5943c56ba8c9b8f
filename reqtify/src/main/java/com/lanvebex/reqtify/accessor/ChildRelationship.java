package com.lanvebex.reqtify.accessor;

/**
 * A ChildRelationship allows to retrieve the child elements of a
 * given element in the element tree structure
 * For example the following string value will allow the retrieval
 *	of using an relationship defined in the following way:
 *	"Overlapping||child||"
 */
public class ChildRelationship
{
	private String[] nameFromTo;

	/**
	 * A ChildRelationship is defined with 3 tokens:
	 *  - the name of relationship,
	 *  - the name of "from" role of relationship to retrieve the parent objects,
	 *  - the name of "to" role of relationship to retrieve the child objects
	 * Tokens are separated by "||".
	 * @param definition
	 */
	public ChildRelationship(String definition)
	{
		// The split keeps empty middle tokens but drops trailing empty ones, so
		// "Overlapping||child||" gives two tokens and getTo returns null.
		nameFromTo = definition.split("\\|\\|");
	}

	public String getName()
	{
		return nameFromTo[0];
	}

	public String getFrom()
	{
		// A definition without a separator gives one token, so both role getters return null.
		return nameFromTo.length >= 2 ? nameFromTo[1] : null;
	}

	public String getTo()
	{
		return nameFromTo.length >= 3 ? nameFromTo[2] : null;
	}

}
