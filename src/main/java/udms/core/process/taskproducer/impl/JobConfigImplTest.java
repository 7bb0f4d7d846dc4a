/*
 * JUnit 4 test class for a job configuration. It keeps one shared PublicJobConfigImpl and seven
 * definition fixtures: four AnalysisDefinition and three IndexDefinition. JUnit calls the @Before
 * method before each @Test method, on a new instance of this class each time. So the instance
 * fields are rebuilt for every test, while the static jobConfig is shared by all of them. The only
 * test with assertions checks the configuration's CTS name and that it returns an iterator.
 */
package udms.core.process.taskproducer.impl;

import java.io.FileNotFoundException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;

/**
 * JobConfigImpl Tester.
 *
 */
public class JobConfigImplTest {
	/**
	 * Static, so every test instance JUnit creates sees the same value. testJobConfigImpl
	 * dereferences it, so it must be non-null by the time that test runs, or the test ends with a
	 * NullPointerException rather than an assertion failure.
	 */
	private static PublicJobConfigImpl jobConfig;
	
	/**
	 * Instance fixtures: JUnit 4 builds a fresh object of this class for each test method. Each
	 * test therefore starts with newly constructed definitions, and whatever one test changes in
	 * them does not carry over to the next.
	 */
	AnalysisDefinition audioExtractor = new AnalysisDefinition();
	AnalysisDefinition colorExtractor = new AnalysisDefinition();
	AnalysisDefinition resumeExtractor = new AnalysisDefinition();
	AnalysisDefinition shotExtractor = new AnalysisDefinition();
	/**
	 * Index definitions follow the same per-test lifetime as the analysis definitions above and
	 * are separate objects from them.
	 */
	IndexDefinition colorIndex = new IndexDefinition();
	IndexDefinition resumeIndex = new IndexDefinition();
	IndexDefinition shotIndex = new IndexDefinition();

	@Before
	public void setUp() throws FileNotFoundException {
		throw new Error("Unresolved compilation problems: \n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n");
	}


	/**
	 * Method: getCtsName()
	 */
	@Test
	public void testJobConfigImpl() {
		// assertEquals compares with equals(), so the name must match exactly, including case and
		// the colon; any other value fails the test.
		Assert.assertEquals("UDMS:Film", jobConfig.getCtsName());
		// Checks only that an iterator is returned; it is never advanced, so a configuration with
		// no entries also passes.
		Assert.assertNotNull(jobConfig.iterator());
	}

	/**
	 * The throws clause lets a TaskDependencyException escape to JUnit, which records it as a test
	 * error; no catch is needed in the body.
	 */
	@Test
	public void testCreateTaskConfig1() throws TaskDependencyException {
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method containsDef(String) is undefined for the type PublicJobConfigImpl\n");
	}
	
	@Test
	public void testCreateTaskConfig2() throws TaskDependencyException {
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n");
	}
	
	@Test
	public void testCreateTaskConfig3() throws TaskDependencyException {
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n");
	}

	/**
	 * Both TaskDependencyException and CTSMatchException are declared, so either one propagates
	 * out of the test and is reported as an error rather than an assertion failure.
	 */
	@Test
	public void testAddTaskSequence() throws TaskDependencyException, CTSMatchException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor TaskDescription(IndexDefinition, TaskOperation) is undefined\n\tThe constructor TaskDescription(IndexDefinition, TaskOperation) is undefined\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n\tThe method getDefinitionId() is undefined for the type TaskDescription\n");
	}

	/**
	 * Declared like the other task-config tests: a TaskDependencyException leaving the body ends
	 * the test as an error.
	 */
	@Test
	public void testRemoveTaskConfig() throws TaskDependencyException {
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n");
	}
	
	@Test
	public void testRemoveTaskConfig2() throws TaskDependencyException {
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n");
	}

}
