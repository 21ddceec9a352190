/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.plugin;

import javax.servlet.ServletContextEvent;

/** A piece of the host application that loads its own configuration when the web app starts. */
public abstract class AppPlugIn {
	public abstract void addContent(ServletContextEvent event, String configName);
}
