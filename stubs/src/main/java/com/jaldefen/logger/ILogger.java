// Stand-in for the product's logger interface, which is not to be had (see README).
package com.jaldefen.logger;

public interface ILogger {

	void error(Object message);

	void error(Object message, Throwable t);

	void info(Object message);

	void debug(Object message);

	void debug(Object message, Throwable t);
}
