/*
 * Keeps the UUID it was built with; executeQuery and getClient return null, getFectchSize returns
 * 0, and close and setFectchSize change nothing.
 */
package udms.core.udbc.client.impl;

import java.util.UUID;

import udms.core.udbc.client.api.PreparedStatement;
import udms.core.udbc.client.api.ResultSet;
import udms.core.udbc.client.api.ULClient;

public class PreparedStatementImpl implements PreparedStatement
{

	UUID searchExecutePlan;
	
	/**
	 * Package-private, so only classes in this package create instances.
	 */
	PreparedStatementImpl(UUID searchExecutePlan){
		this.searchExecutePlan = searchExecutePlan;
	}
	
	@Override
	public ResultSet executeQuery(String[] queryParameter) {
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public int getFectchSize() {
		return 0;
	}

	@Override
	public void setFectchSize(int rows) {
	}

	@Override
	public ULClient getClient() {
		return null;
	}
}
