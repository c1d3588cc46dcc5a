/*
 * Holds an ordered list of statements and runs them in insertion order, passing the caller value
 * returned by each statement to the next. print renders the list as indented text, writing the
 * flags as a header only at the outermost level. The four runtime markers are transient and only
 * ever set here, so they reset to false after deserialization while the statements and the two
 * options persist.
 */
package com.brivoza.system.er;

import com.brivoza.system.er.base.ERException;
import com.brivoza.system.er.base.StopProcessingException;
import com.brivoza.system.er.interfaces.IERStateBase;

import java.io.Serializable;
import java.util.ArrayList;

public class StatementBlock extends ERStatement implements Serializable {
	private ArrayList statements = new ArrayList();

	// statement block options
	private boolean repeatForSelected = false;
	private boolean triggerHTMLPost = false;
	/**
	 * The disabled, complete and else markers have one-way setters; no method in this class clears
	 * them.
	 */
	private transient boolean isDisabled = false;
	private transient boolean isComplete = false;
	private transient boolean isAnElse = false;

	public void setBlockIsDisabled() {
		this.isDisabled = true;
	}
	public boolean isBlockDisabled() {
		return this.isDisabled;
	}

	public boolean isEmpty() {
		return 0 == statements.size();
	}
	
	public void empty() {
		statements.clear();
	}
	
	public void isNowComplete() {
		this.isComplete = true;
	}
	public boolean hasCompleted() {
		return this.isComplete;
	}
	public void isAtAnElse() {
		this.isAnElse = true;
	}
	public boolean foundAnElse() {
		return this.isAnElse;
	}

	public void addStatement(ERStatement statement) {
		if (statement instanceof ERStatement)
			statements.add(statement);
	}
	/**
	 * Returns null only for an empty list; otherwise an index out of range throws from
	 * ArrayList.get.
	 */
	public ERStatement getStatement(int index) {
		if (statements.size() == 0)
			return null;
		else
			return (ERStatement) statements.get(index);
	}
	
	public void setRepeatForSelected(boolean repeat) {
		repeatForSelected = repeat;
	}
	public boolean getRepeatForSelected() {
		return repeatForSelected;
	}
	public void setTriggerHTMLPost(boolean post) {
		triggerHTMLPost = post;
	}
	public boolean getTriggerHTMLPost() {
		return triggerHTMLPost;
	}

	/**
	 * Each statement receives the value returned by the previous one; an empty block returns the
	 * incoming caller unchanged.
	 */
	public int execute(IERStateBase e, Object forms, int row, int caller)
			throws ERException, StopProcessingException {
		for (int i = 0; i < statements.size(); i++) {
			ERStatement stmt = (ERStatement) statements.get(i);
			caller = stmt.execute(e, forms, row, caller);
		}
		return caller;
	}
	
	public String toString() {
		return print(0);
	}
	
	public String print(int indent) {
		if (statements == null || isEmpty())
			return "";
		StringBuffer sb = new StringBuffer(10*statements.size());
		sb.append("");
		// The flag header is written only at indent 0 and only when at least one flag is set.
		if (0 == indent && (repeatForSelected || triggerHTMLPost)) {
			// Repeat For Grid described in a human readable form
			sb.append("  ");
			sb.append((repeatForSelected) ? "" : "NO_");
			sb.append("RepeatForGrid | ");
			sb.append((triggerHTMLPost) ? "" : "NO_");
			sb.append("HTMLPost\n");
		}
		for (int i = 0; i < statements.size(); i++) {
			ERStatement stmt = (ERStatement) statements.get(i);
			int newIndent = 0;
			// Nested blocks keep the current indent while plain statements go one level deeper,
			// and no newline is appended after a nested block's text.
			if (stmt instanceof StatementBlock)
				newIndent = indent;
			else
				newIndent = indent + 1;
			String blockData = stmt.print(newIndent);
			if (null != blockData && blockData.length() > 0) {
				sb.append(blockData);
				if (!(stmt instanceof StatementBlock))
					sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the other block's statements by reference; that block still holds them too.
	 */
	public void mergeStatementBlock(StatementBlock sb) {
		statements.addAll(sb.statements);
	}
	
	// true if any statement of this block is included in a transaction
	public boolean isIncludedInTransaction() {
		boolean bFoundTransaction = false;
		// The loop stops at the first statement that reports inclusion in a transaction.
		for (int i = 0; i<statements.size()&&!bFoundTransaction; i++)
			bFoundTransaction = ((ERStatement)statements.get(i)).isIncludedInTransaction();
		return bFoundTransaction;
	}

}
