/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.workFlow;

/** A kind of transaction object; the project uses it as a type bound (newXXX(Class<T>)). */
public class BPO extends AbstractTrancationObject {
}
