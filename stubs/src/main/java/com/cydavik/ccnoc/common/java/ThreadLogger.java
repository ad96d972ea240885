// Stands in for the host's SDK: a logger with a per-thread prefix stack, handed on to log4j.
package com.cydavik.ccnoc.common.java;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class ThreadLogger {
	private final Logger m_logger;

	private ThreadLogger(Logger logger) {
		m_logger = logger;
	}

	public static void pushPrefix(String prefix) {
		NDC.push(prefix);
	}

	public static void popPrefix() {
		NDC.pop();
	}

	public static ThreadLogger getLogger(Class<?> clazz) {
		return new ThreadLogger(Logger.getLogger(clazz));
	}

	public boolean isDebugEnabled() {
		return m_logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return m_logger.isInfoEnabled();
	}

	public void debug(Object message) {
		m_logger.debug(message);
	}

	public void info(Object message) {
		m_logger.info(message);
	}

	public void info(Object message, Throwable t) {
		m_logger.info(message, t);
	}

	public void warn(Object message) {
		m_logger.warn(message);
	}

	public void error(Object message) {
		m_logger.error(message);
	}

	public void error(Object message, Throwable t) {
		m_logger.error(message, t);
	}

	public void fatal(Object message) {
		m_logger.fatal(message);
	}
}
