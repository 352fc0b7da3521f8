package com.zoho.za.ueba.common.api.graph;

/**
 * An edge from vertex1 to vertex2 (either way when the graph is undirected) carrying a weight
 * object.
 */
public class Edge<V>
{
	private final V vertex1;
	private final V vertex2;
	/**
	 * The weight is held as any object and never compared. Edges have no equals, so two edges with
	 * the same ends and weight are still distinct.
	 */
	private final Object weight;

	public Edge(V vertex1, V vertex2, Object weight)
	{
		this.vertex1 = vertex1;
		this.vertex2 = vertex2;
		this.weight = weight;
	}

	public V getVertex1()
	{
		return vertex1;
	}

	public V getVertex2()
	{
		return vertex2;
	}

	public Object getWeight()
	{
		return weight;
	}

	@Override
	public String toString()
	{
		return vertex1 + " -> " + vertex2 + " (" + weight + ")";
	}
}
