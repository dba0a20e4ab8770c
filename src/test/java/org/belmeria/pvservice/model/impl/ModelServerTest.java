/*
 * Checks the support end to end on records from ModelServerExample.buildRecord. The tests start
 * it, process it, and capture what it prints to System.out. Some tests read the support's files,
 * and one reaches its pending element attributes by reflection. The last test reruns the example's
 * main in a child JVM to check a missing environment variable. All file output lives under the
 * directory named by RESULT.
 */
package org.belmeria.pvservice.model.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.belmeria.pvdata.pv.PVDoubleArray;
import org.belmeria.pvdata.pv.PVStringArray;
import org.belmeria.pvdata.pv.ScalarType;
import org.belmeria.pvioc.database.PVRecordStructure;
import org.belmeria.pvioc.support.Support;
import org.belmeria.pvioc.util.RequestResult;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the support as the IOC does, on records built as the example builds them; surefire points
 * RESULT under target/ and the model variables at stubs/model.
 */
public class ModelServerTest {

	/**
	 * If RESULT is unset this is null, new File(null) throws NullPointerException in makeResult,
	 * and every test fails.
	 */
	private static final String RESULT = System.getenv("RESULT");

	@BeforeClass
	public static void makeResult() {
		new File(RESULT).mkdirs();
	}

	private static double[] array(PVRecordStructure record, String name) {
		return ((PVDoubleArray)record.getPVStructure().getScalarArrayField(name, ScalarType.pvDouble)).get();
	}

	private static String[] elemName(PVRecordStructure record) {
		return ((PVStringArray)record.getPVStructure().getScalarArrayField("elemName", ScalarType.pvString)).get();
	}

	/**
	 * The cast to ModelServerBase lets tests read its file path fields. It does not process.
	 */
	private static ModelServerBase started(PVRecordStructure record) {
		ModelServerBase support = (ModelServerBase)ModelServerFactory.create(record);
		support.initialize();
		support.start(null);
		return support;
	}

	/**
	 * The one-slot array lets the lambda hand the result out. It stays null if the requester was
	 * not called before process returned.
	 */
	private static RequestResult process(Support support) {
		RequestResult[] result = new RequestResult[1];
		support.process(requestResult -> result[0] = requestResult);
		return result[0];
	}

	// what the call prints
	private static String printed(Callable<?> call) throws Exception {
		// The finally restores the real System.out even when the call throws, so a failed
		// assertion doesn't leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			call.call();
		}
		finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. listFiles is
	 * null for a plain or missing file, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for( int i = 0; children != null && i < children.length; i++ ) {
			delete(children[i]);
		}
		file.delete();
	}

	@Test
	public void loadsAndProcessesAnotherModelWithoutRunningIt() throws Exception {
		PVRecordStructure record = ModelServerExample.buildRecord("none");
		Support support = ModelServerFactory.create(record);
		assertEquals("org.belmeria.pvioc.support.modelserver.model", support.getSupportName());

		String printed = printed(() -> {
			support.initialize();
			support.start(null);
			assertEquals(RequestResult.success, process(support));
			support.stop();
			support.uninitialize();
			return null;
		});
		for( String step : new String[] { "start", "stop", "uninitialize" } ) {
			assertTrue(printed.contains("info: " + step + " in ModelServerBase"));
		}

		assertEquals(0, elemName(record).length);
		for( String name : ModelServerExample.DOUBLE_ARRAYS ) {
			// Only tune is expected to hold values, two zeros; every other array stays empty.
			assertArrayEquals(name, name.equals("tune") ? new double[2] : new double[0], array(record, name), 0);
		}
	}

	@Test
	public void initializeMakesConfigAndOutputUnderResult() {
		delete(new File(RESULT, "config"));
		delete(new File(RESULT, "output"));

		ModelServerBase support = started(ModelServerExample.buildRecord("none"));

		assertTrue(new File(RESULT, "config").isDirectory() && new File(RESULT, "output").isDirectory());
		// The suffix is a dash, twelve digits and a signed four-digit group, for example
		// -000000000000+0000.
		String stamp = "-\\d{12}[+-]\\d{4}";
		assertTrue(support.val_file_name_path.matches(RESULT + "/config/record" + stamp));
		assertTrue(support.tune_file_name_path.matches(RESULT + "/output/tune" + stamp));
	}

	// Processes a record with the model and checks every array against the ring in stubs/model.
	private static void assertFilled(String model, String[] elements, double length) throws Exception {
		PVRecordStructure record = ModelServerExample.buildRecord(model);
		ModelServerBase support = started(record);
		// process runs inside printed so its output can be searched for "all done".
		assertTrue(printed(() -> process(support)).contains("all done"));

		assertArrayEquals(elements, elemName(record));
		double[] s = array(record, "s");
		// s must strictly increase, so two elements at the same position fail.
		for( int i = 1; i < s.length; i++ ) {
			assertTrue(s[i] > s[i - 1]);
		}
		assertEquals(length, s[s.length - 1], 1e-9);
		for( String name : ModelServerExample.DOUBLE_ARRAYS ) {
			// Every array has one value per element except tune, which has two.
			assertEquals(name, name.equals("tune") ? 2 : elements.length, array(record, name).length);
		}
		String[] tune = Files.readString(Paths.get(support.tune_file_name_path)).trim().split("\\s+");
		assertArrayEquals(new double[] { Double.parseDouble(tune[0]), Double.parseDouble(tune[1]) }, array(record, "tune"), 0);
		// the phases end at the tunes
		assertEquals(array(record, "tune")[0], array(record, "nux")[elements.length - 1] / (2 * Math.PI), 1e-9);
		// Phase over 2π at the last element must equal the tune; a phase of 1.5708 gives 0.25.
		assertEquals(array(record, "tune")[1], array(record, "nuy")[elements.length - 1] / (2 * Math.PI), 1e-9);
	}

	@Test
	public void tracyFillsTheRecordFromItsLattice() throws Exception {
		assertFilled("tracy", new String[] { "QF1", "D1", "B1", "D2", "QD1", "HK1", "B2", "VK1" }, 5.6);
	}

	@Test
	public void elegantFillsTheRecordThroughTheThreeExtractions() throws Exception {
		assertFilled("elegant", new String[] { "Q1", "L1", "BEND1", "L2", "Q2", "HCOR", "L3", "BEND2", "VCOR", "Q3" }, 7.4);
	}

	/**
	 * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	private static HashMap<String, Object> attributes(Object... keysAndValues) {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		for( int i = 0; i < keysAndValues.length; i += 2 ) {
			attributes.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		return attributes;
	}

	@Test(timeout = 20000)
	public void elementAttributesGoToTheRecordFileAndToTracy() throws Exception {
		PVRecordStructure record = ModelServerExample.buildRecord("tracy");
		ModelServerBase support = started(record);
		// elemData is private; getDataSet returns the live map, so these puts reach the support.
		Field elemData = ModelServerBase.class.getDeclaredField("elemData");
		elemData.setAccessible(true);
		HashMap<Integer, HashMap> dataSet = ((elementData)elemData.get(support)).getDataSet();
		dataSet.put(0, attributes("type", "SYM"));
		dataSet.put(1, attributes("type", "CAV", "volt", 1.5, "freq", 500.0));
		dataSet.put(2, attributes("type", "MULT", "order", 0, "b1", 0.002));
		dataSet.put(3, attributes("type", "MULT", "order", 1, "ang_in", 0.1, "ang_out", 0.2));
		dataSet.put(4, attributes("type", "MULT", "order", 2, "b2", 0.5, "b3", 0.7));
		dataSet.put(5, attributes("type", "MULT", "order", 3, "b3", 0.7));

		process(support);

		// One line per index in order. Element 4 gives b2 and b3 but only b2 is written, while
		// element 5 with order 3 keeps b3.
		assertEquals(Arrays.asList("index=0,type=SYM", "index=1,type=CAV,volt=1.5,freq=500.0",
				"index=2,type=MULT,order=0,b1=0.002", "index=3,type=MULT,order=1,ang_in=0.1,ang_out=0.2",
				"index=4,type=MULT,order=2,b2=0.5", "index=5,type=MULT,order=3,b3=0.7"),
				Files.readAllLines(Paths.get(support.val_file_name_path)));
		// tracy applied the b1 kick of element 2, a bend that kicks no orbit of its own
		double[] orbitpx = array(record, "orbitpx");
		// The orbit slope jumps by exactly the b1 of 0.002 across element 2.
		assertEquals(0.002, orbitpx[2] - orbitpx[1], 1e-9);

		// tracy prints each attribute, more than a pipe holds for a large ring
		for( int index = 6; index < 3000; index++ ) {
			// That makes 3000 entries, indices 0 to 2999, and processing must still succeed within
			// the 20-second timeout.
			dataSet.put(index, attributes("type", "SYM"));
		}
		assertEquals(RequestResult.success, process(support));
	}

	@Test
	public void aFailedModelRunLeavesTheRecordAndReportsFailure() throws Exception {
		PVRecordStructure record = ModelServerExample.buildRecord("tracy");
		ModelServerBase support = started(record);
		process(support);
		double[] betax = array(record, "betax");
		// tracy can't write its files now
		delete(new File(RESULT, "output"));

		RequestResult[] result = new RequestResult[1];
		// The output directory was deleted above, so this second run fails, while betax keeps the
		// values of the first run.
		assertTrue(printed(() -> result[0] = process(support)).contains("Model running error."));
		assertEquals(RequestResult.failure, result[0]);
		assertArrayEquals(betax, array(record, "betax"), 0);
	}

	@Test
	public void anUnsetModelVariableFailsOnlyTheRequest() throws Exception {
		ProcessBuilder example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ModelServerExample.class.getName(), "tracy");
		// Only the child's environment loses TRACY_BIN.
		example.environment().remove("TRACY_BIN");
		// Stderr is merged into stdout, and the output is read fully before waitFor so the child
		// never blocks on a full pipe.
		Process process = example.redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());

		// Exit code 0 shows the failed request did not end main early; uninitialize still ran.
		assertEquals(0, process.waitFor());
		assertTrue(printed.contains("Error: variable TRACY_BIN not set."));
		assertTrue(printed.contains("process: failure"));
		assertTrue(printed.contains("info: uninitialize in ModelServerBase"));
	}
}
