package edu.uwf.server;

import edu.uwf.io.CommHelper;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Stand-in for the service framework's Service: what a service served by ServiceServer
 * answers.
 */
public abstract class Service
{
	public abstract Hashtable getAttributes();

	/** A raw connection; the service owns the socket from here on. */
	public abstract void handleRequest(CommHelper helper, boolean local);

	/** One request; the result (an exception object too) goes back to the client. */
	public abstract Serializable requestToService(Serializable request, boolean local);

	public abstract String getServiceName();

	public abstract String getServiceType();

	public abstract boolean initService();

	public abstract boolean okToStopService();

	public abstract void restartService();
}
