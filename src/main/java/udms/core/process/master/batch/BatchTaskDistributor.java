/*
 * Base class for launching batch index-build jobs and tracking them by id. Subclasses implement
 * startBatchBuildJob and return an id. getProgress, isSuccessful and killJob look that id up in
 * jobmap and throw IOException for an unknown id, so a job is reachable here only after it is
 * stored under its id. getProgress reports map-phase progress only.
 */
package udms.core.process.master.batch;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;

import udms.core.process.model.impl.IndexDefinition;

public abstract class BatchTaskDistributor {

	public HashMap<String, Job> jobmap = new HashMap<String, Job>();
	public abstract String startBatchBuildJob(IndexDefinition iddf, Configuration resourcemanage, Configuration jobconfig);

	public float getProgress(String jobid) throws IOException
	{
		Job jb = jobmap.get(jobid);
		if (jb != null)
		{
			return jb.mapProgress();
		}
		else
		{
			throw new IOException("no such jobid");
		}
	}

	public boolean isSuccessful(String jobid) throws IOException
	{
		Job jb = jobmap.get(jobid);
		if (jb != null)
		{
			return jb.isSuccessful();
		}
		else
		{
			throw new IOException("no such jobid");
		}		
	}
	public void killJob(String jobid) throws IOException
	{
		Job jb = jobmap.get(jobid);
		if (jb != null)
		{
			jb.killJob();
		}
		else
		{
			throw new IOException("no such jobid");
		}			
	}

}
