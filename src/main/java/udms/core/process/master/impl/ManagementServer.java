/*
 * Exposes the cluster commands over an Avro HTTP RPC server built from a protocol file. The
 * constructor loads the protocol, hands it to the task collector, then builds and starts the
 * server on the given port. A CommandHandler receives each request as a generic record and
 * dispatches on the message name. Node and role commands go to ClusterDirector, and task and error
 * queries go to TaskCollector. If the server cannot be created, the error is logged and nothing is
 * started.
 */
package udms.core.process.master.impl;

import java.io.IOException;

import org.apache.avro.Protocol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.ipc.HttpServer;
import org.apache.avro.ipc.Responder;
import org.apache.avro.ipc.generic.GenericResponder;
import org.apache.log4j.Logger;

import udms.core.utils.AvroUtils;

public class ManagementServer 
{
	private String pro_path = "scripts/Management.avpr";
	
	private Protocol protocol; 
	
	private HttpServer server;
	
	private int port;
	
	private ClusterDirector cd;
	
	private TaskCollector tc;
	
	private Logger log = Logger.getLogger(ManagementServer.class);
	
	/**
	 * Being an inner class, it reads the outer tc field directly; only the director is passed in.
	 */
	private class CommandHandler extends GenericResponder
	{
		private ClusterDirector cd;
		
		public CommandHandler(Protocol local,ClusterDirector cd)
		{
			super(local);
			
			this.cd = cd;
		}

		@Override
		public Object respond(Protocol.Message msg, Object ob) throws Exception 
		{
			final GenericRecord data = (GenericRecord) ob;
			
			// Field names read from the record must match the protocol file. Commands that change
			// state, and any unmatched message name, return null; queries return their result.
			if(msg.getName().equals("addNode"))
			{
				cd.addNode(data.get("ip").toString(), data.get("role"));
			}
			else if(msg.getName().equals("deleteNode"))
			{
				cd.deleteNode(data.get("ip").toString());
			}
			else if(msg.getName().equals("setRole"))
			{
				cd.setRole(data.get("ip").toString(), data.get("role"));
			}
			else if(msg.getName().equals("startService"))
			{
				cd.startService(data.get("ip").toString());
			}
			else if(msg.getName().equals("stopService"))
			{
				cd.stopService(data.get("ip").toString());
			}
			else if(msg.getName().equals("getNode"))
			{
				return cd.getNode(data.get("role").toString());
			}
			else if(msg.getName().equals("getRole"))
			{
				return cd.getRole(data.get("ip").toString());
			}
			else if(msg.getName().equals("getTaskInfo"))
			{
				return tc.getTaskInfo();
			}
			else if(msg.getName().equals("getWorkerInfo"))
			{
				return tc.getWorkerInfo();
			}
			else if(msg.getName().equals("getErrorCDS"))
			{
				// Numeric fields go through toString and Integer.valueOf, so non-numeric text
				// throws NumberFormatException out of respond.
				return tc.getErrorCDS(data.get("subscriptionId").toString(), Integer.valueOf(data.get("begin").toString()), Integer.valueOf(data.get("end").toString()));
			}
			else if(msg.getName().equals("getCDSErrorLog"))
			{
				return tc.getCDSErrorLog(data.get("cdsId").toString(), data.get("definitionId").toString(), Integer.valueOf(data.get("num").toString()));
			}
	
			return null;
		}
		
	}
	
	public ManagementServer(int port,ClusterDirector cd,TaskCollector tc) 
	{
		this.port = port;
		
		this.cd = cd;
		
		this.tc = tc;
		
		protocol = AvroUtils.getProtocol(pro_path);
		
		// The protocol is loaded first because both the collector and createServer use it.
		tc.setProctocol(protocol);

		server = createServer();
		
		if(server != null)
		{
			server.start();
			
			log.info("Management Server started at port: "+port+"!");
		}
	}
	
	private HttpServer createServer() 
	{
		// Reads the protocol and cd fields, so it must run after the constructor has set both.
		final Responder rs = new CommandHandler(protocol,cd);
		
		HttpServer hs = null;
		
		try 
		{
			hs = new HttpServer(rs,port);
		} 
		catch (IOException e) 
		{
			log.error("error creating HttpServer.");
			
			log.error(e.getMessage());
		}
		
		return hs;
	}
}
