// Stand-in for the host framework's query API (com.adventnet.ds.query): a page of rows, start 1-based, count -1 = no limit.
package com.adventnet.ds.query;

public class Range implements Cloneable
{
	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects)
	{
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getNumberOfObjects()
	{
		return numberOfObjects;
	}

	@Override
	public String toString()
	{
		return "Range[" + startIndex + "," + numberOfObjects + "]";
	}
}
