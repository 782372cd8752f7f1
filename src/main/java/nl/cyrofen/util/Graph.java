package nl.cyrofen.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The Graph is a implementation of a directed graph. A vertex of the graph
 * represents an object. A directed edge of the graph represents a relation
 * between two objects.
 * <p>
 * The Graph can be used to determine the correct order in which a set objects
 * must be treated. It calculates the topological sort, that is, the objects
 * which have no predecessors are first in the list.
 * 
 * It can also be used to test for cycles in the graph.
 */
public class Graph {

	/**
	 * A vertex whose identity is String.valueOf of its object. Distinct objects with equal strings
	 * share one vertex, and the object added first is kept.
	 */
	private class Node {
		String d_name;

		Object d_object;

		// used by cycledetector
		Set d_targets = new HashSet();

		int d_color = WHITE; // used by cycle detector

		Node(Object o) {
			d_name = String.valueOf(o);
			d_object = o;
		}

		void addTarget(Node theTarget) {
			d_targets.add(theTarget);

		}

		public int hashCode() {
			return d_name.hashCode();
		}

		public boolean equals(Object o) {
			return d_name.equals(((Node) o).d_name);
		}

		public String toString() {
			String result = "[";
			Iterator i = d_targets.iterator();
			while (i.hasNext()) {
				Node node = (Node) i.next();
				result += node.d_name;
				if (i.hasNext()) {
					result += ",";
				}
			}
			result += "]";
			return result;
		}

	}

	private Map d_nodes = new HashMap();

	static final int WHITE = 0;

	static final int GREY = 1;

	static final int BLACK = 2;

	/**
	 * Returns the existing vertex when one with the same name is already present.
	 */
	public Node addNode(Object o) {
		Node result = new Node(o);
		if (d_nodes.containsKey(result.d_name)) {
			result = (Node) d_nodes.get(result.d_name);
		} else {
			d_nodes.put(result.d_name, result);
		}
		return result;
	}

	public static class GraphException extends RuntimeException {
		GraphException() {
		}

		GraphException(String msg) {
			super(msg);
		}
	}

	/**
	 * Depth-first search. A node is prepended only after all its targets, so it comes before them
	 * in the result. GREY nodes are on the current path and are skipped, so a cycle gives an order
	 * instead of an exception. For a->b and b->c the result is [a, b, c].
	 */
	private void topologicalSort(Node aNode, List l) {
		aNode.d_color = GREY;
		Iterator i = aNode.d_targets.iterator();
		while (i.hasNext()) {
			Node target = (Node) i.next();
			if (target.d_color == WHITE) {
				topologicalSort(target, l);
			}
		}
		l.add(0, aNode.d_object);
		aNode.d_color = BLACK;
	}

	/**
	 * Sort the Graph.
	 * 
	 * @return a List that contains the sorted objects
	 */
	public List topologicalSort() {
		/*
		 * Visit the nodes in reverse order of their names.
		 */
		Map m = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				Comparable c2 = (Comparable) o2;
				return c2.compareTo(o1);
			}
		});
		// Keys are names in descending order; with prepending, unconnected nodes come out in
		// ascending name order. For example, x and y give [x, y] whatever the HashMap order.
		m.putAll(d_nodes);

		Iterator i = m.values().iterator();
		while (i.hasNext()) {
			Node t = (Node) i.next();
			t.d_color = WHITE;
		}
		List result = new LinkedList();
		Iterator j = m.values().iterator();
		while (j.hasNext()) {
			Node node = (Node) j.next();
			if (node.d_color == WHITE) {
				topologicalSort(node, result);
			}
		}
		return result;
	}

	/**
	 * Add an edge to the graph.
	 * 
	 * @param object1
	 *            the object at the start of the edge
	 * @param object2
	 *            the object at the end of the edge
	 */
	public void addDirectedEdge(Object object1, Object object2) {
		addNode(object1).addTarget(addNode(object2));
	}

	/**
	 * Here BLACK marks nodes on the current path. They are reset to WHITE on the way back so other
	 * paths can pass through them. The early return leaves marks set; isCyclic() clears them when
	 * it next starts.
	 */
	private boolean isCyclic(Node theNode) {
		boolean result = false;
		theNode.d_color = BLACK;
		Iterator i = theNode.d_targets.iterator();
		while (i.hasNext() && !result) {
			Node t = (Node) i.next();
			if (t.d_color == BLACK) {
				/* Cycle detected */
				return true;
			}
			result = isCyclic(t);
		}
		theNode.d_color = WHITE;
		return result;
	}

	/**
	 * Test whether the Graph contains cycles.
	 * 
	 * @return true if the Graph contains cycles, otherwise false.
	 */
	public boolean isCyclic() {
		Iterator i = d_nodes.values().iterator();
		while (i.hasNext()) {
			Node t = (Node) i.next();
			t.d_color = WHITE;
		}
		boolean result = false;
		Iterator j = d_nodes.values().iterator();
		while (j.hasNext() && !result) {
			Node aNode = (Node) j.next();
			result = isCyclic(aNode);
		}
		return result;
	}

	public String toString() {
		return "nodes:" + d_nodes.toString();
	}

}
