package com.zoho.za.ueba.common.api.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph kept as adjacency lists. Vertices are told apart by equals/hashCode and keep the order
 * they were added in; edges of a vertex keep theirs. In a directed graph a vertex's edges are the
 * ones leaving it; in an undirected one every edge is listed at both ends.
 */
public class GraphImpl<V>
{
	private final boolean directed;
	/**
	 * Each vertex maps to itself so that optVertex can hand back the stored instance for an equal
	 * one.
	 */
	private final Map<V, V> vertices = new LinkedHashMap<>();
	private final Map<V, List<Edge<V>>> adjacency = new LinkedHashMap<>();
	private int edgesCount = 0;

	public GraphImpl(boolean directed)
	{
		this.directed = directed;
	}

	public boolean isDirected()
	{
		return directed;
	}

	/**
	 * The stored vertex equal to the given one; the given one is added and returned when there is
	 * none.
	 */
	public V optVertex(V vertex)
	{
		V stored = vertices.get(vertex);
		if (stored != null)
		{
			return stored;
		}
		vertices.put(vertex, vertex);
		adjacency.put(vertex, new ArrayList<Edge<V>>());
		return vertex;
	}

	/**
	 * Adds an edge from one vertex to the other with the weight, adding either vertex first when
	 * the graph lacks it.
	 */
	public Edge<V> addEdgeWithVertex(V from, V to, Object weight)
	{
		V source = optVertex(from);
		V target = optVertex(to);
		Edge<V> edge = new Edge<>(source, target, weight);
		adjacency.get(source).add(edge);
		// A self-loop is listed only once, even in an undirected graph, so it is not doubled at
		// its vertex.
		if (!directed && !source.equals(target))
		{
			adjacency.get(target).add(edge);
		}
		// Every call adds a new edge, so adding the same pair twice gives two edges and a count of
		// 2.
		edgesCount++;
		return edge;
	}

	public Collection<V> getVertices()
	{
		// A read-only view that still reflects vertices added later.
		return Collections.unmodifiableCollection(vertices.keySet());
	}

	/**
	 * The vertex's edges; empty for an unknown vertex.
	 */
	public List<Edge<V>> getEdges(V vertex)
	{
		List<Edge<V>> edges = adjacency.get(vertex);
		return edges == null ? Collections.<Edge<V>>emptyList() : Collections.unmodifiableList(edges);
	}

	/**
	 * Number of distinct vertices the vertex's edges lead to.
	 */
	public int adjacentVerticesCount(V vertex)
	{
		Set<V> adjacent = new LinkedHashSet<>();
		for (Edge<V> edge : getEdges(vertex))
		{
			// Takes the far end of each edge. For a self-loop both ends equal the vertex, so the
			// vertex counts as its own neighbour.
			adjacent.add(edge.getVertex1().equals(vertex) ? edge.getVertex2() : edge.getVertex1());
		}
		return adjacent.size();
	}

	public int edgesCount()
	{
		return edgesCount;
	}

	public int verticesCount()
	{
		return vertices.size();
	}
}
