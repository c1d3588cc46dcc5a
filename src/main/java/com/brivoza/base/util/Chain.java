package com.brivoza.base.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A Chain holds ChainLink and nested Chain entries in insertion order; nested chains print as
 * their own block one indent level deeper.
 */
public class Chain
{
	private static final String OUTPUT_END = "End";
	private static final String OUTPUT_INDENT = "     ";
	private static final String OUTPUT_LINK = " --> ";
	private static final String OUTPUT_PREFIX = "Chain: ";

	/**
	 * This Chain's List of contents.
	 */
	private List contents;

	public Chain()
	{
		contents = new LinkedList();
	}

	/**
	 * Add a ChainLink to this Chain.
	 * @param link ChainLink to add.
	 */
	public void add(ChainLink link)
	{
		contents.add(link);
	}

	/**
	 * Add a Chain to this Chain.
	 * @param chain Chain to add.
	 */
	public void add(Chain chain)
	{
		contents.add(chain);
	}

	/**
	 * Return the iterator over this Chain's list.
	 * @return the iterator over this Chain's list.
	 */
	public Iterator iterator()
	{
		return contents.iterator();
	}

	/**
	 * Print the contents of this Chain to <code>out</code>, wrapped in an
	 * auto-flushing PrintWriter.
	 * @param out PrintStream to print to.
	 */
	public void print(PrintStream out)
	{
		// The PrintWriter is built with auto-flush on, so each println reaches the PrintStream
		// without an explicit flush.
		print(new PrintWriter(out, true), 0);
	}

	/**
	 * Print the contents of this Chain to <code>out</code>.
	 * @param out PrintWriter to print to.
	 */
	public void print(PrintWriter out)
	{
		print(out, 0);
	}

	/**
	 * Print the contents of this Chain to PrintWriter <code>out</code>,
	 * indenting each link by <code>indent</code> copies of OUTPUT_INDENT.
	 * @param out PrintWriter to print to.
	 * @param indent indent level
	 */
	private void print(PrintWriter out, int indent)
	{
		// Every chain, nested ones included, opens with the prefix line and closes with a " -->
		// End" line; only plain links are indented.
		out.println(OUTPUT_PREFIX);

		Iterator i = iterator();
		while (i.hasNext())
		{
			Object o = i.next();

			if (o instanceof Chain)
			{
				Chain chain = (Chain) o;
				// Recursion depth equals nesting depth; a chain added to itself, directly or
				// indirectly, never terminates.
				chain.print(out, indent + 1);
			}
			else
			{
				// Indent 2 gives ten spaces before " --> ", since each level adds five.
				for (int j = 0; j < indent; j++)
					out.print(OUTPUT_INDENT);
				out.print(OUTPUT_LINK);
				out.println(o);
			}
		}
		out.print(OUTPUT_LINK);
		out.println(OUTPUT_END);
	}

	/**
	 * Trace <code>link</code> and print resulting Chain to <code>out</code>.
	 * @param link ChainLink to trace.
	 * @param out PrintStream to print to.
	 */
	public static void print(ChainLink link, PrintStream out)
	{
		trace(link).print(out);
	}

	/**
	 * Trace <code>link</code> and print resulting Chain to <code>out</code>.
	 * @param link ChainLink to trace.
	 * @param out PrintWriter to print to.
	 */
	public static void print(ChainLink link, PrintWriter out)
	{
		trace(link).print(out);
	}

	/**
	 * Return the number of links in this Chain.
	 * @return the number of links in this Chain.
	 */
	public int size()
	{
		// Counts top-level entries only; a nested Chain counts as one.
		return contents.size();
	}

	/**
	 * Generate a Chain using <code>link</code> as the base of the chain by
	 * calling ChainLink.trace(Chain) using <code>link</code> as the starting
	 * point and passing it a chain to add the Chain contents of any links
	 * traced.
	 * @param link base of the Chain.
	 * @return the new Chain.
	 */
	public static Chain trace(ChainLink link)
	{
		Chain chain = new Chain();
		// The link fills the new chain itself; a null link throws NullPointerException here.
		link.trace(chain);
		return chain;
	}

	/**
	 * Generate a String of this Chain's contents and return it.
	 * @return a String of this Chain's content.
	 */
	public String toString()
	{
		// An empty chain renders as "Chain: [End]", and each entry is followed by " --> ", so "a"
		// gives "Chain: [a --> End]".
		StringBuffer out = new StringBuffer();

		out.append(OUTPUT_PREFIX);
		out.append('[');

		Iterator i = iterator();
		while (i.hasNext())
		{
			Object o = i.next();
			out.append(o);
			out.append(OUTPUT_LINK);
		}
		out.append(OUTPUT_END);
		out.append(']');
		return out.toString();
	}
}
