/*
 * Runs an external model program, tracy or elegant as picked by the record's "model" string field,
 * each time the record is processed, and copies its results into the record's array fields.
 * initialize creates the ReadOptics reader and calls generateConfigName, which builds timestamped
 * file paths under the RESULT directory and passes them to the reader and to modelConfig. process
 * then writes any element attributes from elemData to the record file, runs the model through
 * /bin/sh, and on success fills the record via setRecordData before reporting success or failure.
 * The path fields, MODEL_BIN, MODEL_LAT, isElemAttrChanged and elemNumbers are instance state
 * carried from one step, and from one request, to the next.
 */
package org.belmeria.pvservice.model.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.belmeria.pvdata.pv.MessageType;
import org.belmeria.pvdata.pv.PVArray;
import org.belmeria.pvdata.pv.PVDoubleArray;
import org.belmeria.pvdata.pv.PVStringArray;
import org.belmeria.pvdata.pv.PVStructure;
import org.belmeria.pvdata.pv.ScalarType;
import org.belmeria.pvioc.database.PVRecordStructure;
import org.belmeria.pvioc.install.AfterStart;
import org.belmeria.pvioc.support.AbstractSupport;
import org.belmeria.pvioc.support.SupportProcessRequester;
import org.belmeria.pvioc.util.RequestResult;

public class ModelServerBase extends AbstractSupport {

	/**
	 * Created in initialize just before generateConfigName, which hands it the output paths;
	 * run_model loads results through it and setRecordData copies them out.
	 */
	private ReadOptics readOptics;
	private PVStructure pvStructure = null;
	String processRequesterName = null;

	String config_file_name = null; // not include path
	String val_file_name = null;
	String optics_file_name = null;
	String orbit_file_name = null;
	String tune_file_name = null;

	// record, config => config directory
	// output => output directory
	String config_file_name_path = null;
	String val_file_name_path = null;
	String optics_file_name_path = null;
	String orbit_file_name_path = null;
	String tune_file_name_path = null;

	private elementData elemData = new elementData();
	private modelConfig modelConfig = new modelConfig();

	/**
	 * Set once a non-empty attribute set has been written; from then on every tracy command
	 * carries --attribute with the record file path.
	 */
	private boolean isElemAttrChanged = false;
	/**
	 * Element count from the last model run that reached the reader; setRecordData uses it as the
	 * length of every per-element array.
	 */
	private int elemNumbers = 0;

	private String MODEL_BIN = null;
	/**
	 * Filled from ELEGANT_LAT only while null, so the first value found is kept for all later
	 * runs, unlike MODEL_BIN.
	 */
	private String MODEL_LAT = null;

	/**
	 * Read from RESULT while still null; config_dir and output_dir are its config and output
	 * subdirectories.
	 */
	private String result_path = null;
	private String config_dir = null;
	private String output_dir = null;

	// file name format: record-yyMMddHHmmssZ
	public static final String DATE_FORMAT_NOW = "yyMMddHHmmssZ";

	/**
	 * Names within one call share one timestamp, so a run's config, record, optics, orbit and tune
	 * files pair up by suffix; config and record files go under config_dir and the three outputs
	 * under output_dir. If either directory is missing and cannot be created, the paths keep their
	 * earlier values, null on the first call, and only a message is printed.
	 */
	public void generateConfigName() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		String timestamp = sdf.format(cal.getTime());

		if (result_path == null) {
			result_path = System.getenv("RESULT");
			config_dir  = result_path + "/config";
			output_dir  = result_path + "/output";
		}

		if (checkDir(config_dir) && checkDir(output_dir)) {

			config_file_name      = "config-"  + timestamp;
			val_file_name         = "record-"  + timestamp;
			optics_file_name      = "optics-"  + timestamp;

			config_file_name_path = config_dir + "/config-" + timestamp;
			val_file_name_path    = config_dir + "/record-" + timestamp;
			optics_file_name_path = output_dir + "/optics-" + timestamp;
			orbit_file_name_path  = output_dir + "/orbit-" + timestamp;
			tune_file_name_path   = output_dir + "/tune-" + timestamp;

			readOptics.setOutputFile( optics_file_name_path, orbit_file_name_path, tune_file_name_path );
			modelConfig.setConfigFile( config_file_name_path );
		}
		else {
			System.out.println("\n...\nFailed to generate config file.");
			System.out.println("config directory: " + config_dir);
			System.out.println("output directory: " + output_dir + "\n...\n");
		}
	}

	/**
	 * True when the path already exists or mkdir creates it; mkdir makes only the last path
	 * element, so a missing parent directory yields false.
	 */
	private boolean checkDir(String dirName) {

		boolean success = true;

		if( !new File(dirName).exists()) {
	    	success = new File(dirName).mkdir();
		}

		return success;
	}

	/**
	 * Keeps the record's structure, used for field reads and messages, and its full name.
	 */
	public ModelServerBase(String supportName,PVRecordStructure pvRecordStructure) {
		super(supportName,pvRecordStructure);
		pvStructure = pvRecordStructure.getPVStructure();
		processRequesterName = pvRecordStructure.getFullName();
	}

	@Override
	public void initialize() {
		super.initialize();

		readOptics = new ReadOptics();
		generateConfigName();
	}

	@Override
	public void start(AfterStart afterStart) {
		super.start(null);
		pvStructure.message("start in ModelServerBase", MessageType.info);
	}

	@Override
	public void stop() {
		super.stop();
		pvStructure.message("stop in ModelServerBase", MessageType.info);
	}

	@Override
	public void uninitialize() {
		super.uninitialize();
		pvStructure.message("uninitialize in ModelServerBase",MessageType.info);
	}

	/**
	 * Handles one request and hands the outcome to supportProcessDone. An unrecognised model name
	 * makes run_model return true without running anything, so setRecordData then copies whatever
	 * the reader held from an earlier run.
	 */
	public void process(SupportProcessRequester supportProcessRequester) {

		String model = pvStructure.getStringField("model").get();
		HashMap<Integer, HashMap> dataSet = elemData.getDataSet();

		// 1. read element attributes and write them to file
		boolean written = true;
		// An empty map skips the write and leaves isElemAttrChanged as it was, so attributes
		// written in an earlier request still go to tracy.
		if( !dataSet.isEmpty() ) {

			written = write_data( dataSet, val_file_name_path );
			isElemAttrChanged = true;
		}

		// 2. run model, unless the record file could not be written
		RequestResult result = RequestResult.failure;
		if( written && run_model(model) ) {
			// 3. read data and put into record
			setRecordData();
			System.out.println("all done");
			result = RequestResult.success;
		}

		// A failed write, model run or extraction is reported as failure.
		supportProcessRequester.supportProcessDone(result);
	}

	/**
	 * Returns false on an unset variable, a nonzero exit status, an IOException or an interruption;
	 * a model name it does not recognise returns true.
	 */
	private boolean run_model(String model) {

		try{
			if ( model.equalsIgnoreCase("tracy") ) {

				// Read on every run, since tracy and elegant have their own folders.
				MODEL_BIN = System.getenv("TRACY_BIN");
				if ( MODEL_BIN == null ) {
					System.out.println("Error: variable TRACY_BIN not set.");
					// A missing variable fails only this request.
					return false;
				}

				// For example this yields $TRACY_BIN/tracy --lattice $TRACY_BIN/tracy.lte --optics
				// <output_dir>/optics-<stamp> --orbit ... --tune ..., then --attribute
				// <config_dir>/record-<stamp> once attributes were written, and --config
				// <config_dir>/config-<stamp> last.
				String modelCommand = MODEL_BIN + "/tracy"                       // Tracy main script
							+ " --lattice " + MODEL_BIN + "/tracy.lte"   // Tracy lattice file
							+ " --optics " + optics_file_name_path        // Output 1 - optics
							+ " --orbit " + orbit_file_name_path          // Output 2 - orbit
							+ " --tune "  + tune_file_name_path;           // Output 3 - tune

				if ( isElemAttrChanged ) {
					modelCommand += " --attribute " + val_file_name_path;     // Attribute - optional
				}

				modelCommand += " --config "   + config_file_name_path;        // Config of model - optional

				// The whole command is one string for /bin/sh -c, so the shell does the word
				// splitting and each path must be a single shell word.
				String[] execCommand = new String[] { "/bin/sh", "-c", modelCommand };

				Process process = exec(execCommand);
				// waitFor blocks this thread until the model exits; only status 0 lets the reader
				// load the output files.
				if(process.waitFor() != 0) {
					System.out.println("Model running error.");
					return false;
				}

				// read the model results back from the output files
				readOptics.updateOptics(); // read in optics data from file
				readOptics.updateOrbit();
				readOptics.updateTune();
				elemNumbers = readOptics.getElemNumber();
			}
			else if( model.equalsIgnoreCase("elegant") ) {

				MODEL_BIN = System.getenv("ELEGANT_BIN");
				if ( MODEL_BIN == null ) {
					System.out.println("Error: variable ELEGANT_BIN not set.");
					return false;
				}
				if ( MODEL_LAT == null ) {
					MODEL_LAT = System.getenv("ELEGANT_LAT");
				}
				if ( MODEL_LAT == null ) {
					System.out.println("Error: variable ELEGANT_LAT not set.");
					return false;
				}

				// Elegant gets the optics path as its output macro; the conversions below read
				// <optics path>.twi and <optics path>.clo and write plain text to the optics,
				// orbit and tune paths.
				String[] execCommand = new String[] { "/bin/sh", "-c",
						MODEL_BIN + "/elegant " + MODEL_LAT + "/elegant.ele"
						+ " -macro=output=" + optics_file_name_path
						+ ",lat=" + MODEL_LAT + "/CD3-June20.lte"};

				// Each optics row holds 12 space-separated values: element name, s, then alpha,
				// beta, psi, eta and eta' for x and then for y.
				String[] opticsCommand = new String[] { "/bin/sh", "-c",
						MODEL_BIN + "/sdds2plaindata " + optics_file_name_path + ".twi "
						+ optics_file_name_path + " "
						+ "-separator=\" \" -noRowCount "
						+ "-column=ElementName -column=s "
						+ "-column=alphax -column=betax -column=psix -column=etax -column=etaxp "
						+ " -column=alphay -column=betay -column=psiy -column=etay -column=etayp"};

				// Writes just the two parameters nux and nuy; setRecordData copies exactly 2 tune
				// values.
				String[] tuneCommand = new String[] { "/bin/sh", "-c",
						MODEL_BIN + "/sdds2plaindata " + optics_file_name_path + ".twi "
						+ tune_file_name_path + " "
						+ "-separator=\" \" -order=columnMajor "
						+ "-noRowCount " + "-parameter=nux -parameter=nuy"};

				// Each orbit row holds 6 values: element name, s, x, xp, y and yp.
				String[] orbitCommand = new String[] { "/bin/sh", "-c",
						MODEL_BIN + "/sdds2plaindata " + optics_file_name_path + ".clo "
						+ orbit_file_name_path + " "
						+ "-separator=\" \" -noRowCount "
						+ "-column=ElementName -column=s "
						+ "-column=x -column=xp -column=y -column=yp" };

				// Steps run strictly in order, model then optics, orbit and tune, each waiting for
				// the previous exit status, because the conversions read the model's files; the
				// first nonzero status stops the chain.
				Process process = exec(execCommand);

				if(process.waitFor() != 0) {
					System.out.println("Model running error.");
					return false;
				}

				process = exec(opticsCommand);
				if ( process.waitFor() != 0 ) {
					System.out.println("Optics extracting error.");
					return false;
				}
				process = exec(orbitCommand);
				if ( process.waitFor() != 0 ) {
					System.out.println("Orbit extracting error.");
					return false;
				}

				process = exec(tuneCommand);
				if ( process.waitFor() == 0 ) {
					readOptics.updateOptics();
					readOptics.updateOrbit();
					readOptics.updateTune();
					elemNumbers = readOptics.getElemNumber();
				}
				else {
					System.out.println("Tune extracting error.");
					return false;
				}
			}
		}
		catch ( IOException e ) {
			// Only a failure to start /bin/sh lands here; a missing model program makes the shell
			// exit nonzero instead, which the waitFor checks report.
			System.out.println("Command did not find.");
			e.printStackTrace();
			return false;
		}
		catch ( InterruptedException e ) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	// Starts the command with its output discarded, so a full pipe can't block it.
	private Process exec(String[] command) throws IOException {
		// The error stream is merged into standard output first, so both are discarded and nothing
		// the model prints is kept.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
	}

	/**
	 * Copies the reader's arrays into record fields of the same names, except nux and nuy, which
	 * take getPhiX and getPhiY; a field for which getScalarArrayField gives null is skipped.
	 */
	private void setRecordData() {

		PVArray pvArray = pvStructure.getScalarArrayField("elemName", ScalarType.pvString);
		if(pvArray!=null) {
			PVStringArray pvElementName = (PVStringArray)pvArray;
			// With 150 elements, source entries 0 to 149 go to positions 0 to 149 and the capacity
			// is then set to 150; every array below follows the same pattern.
			pvElementName.put(0, elemNumbers, readOptics.getElemName(), 0);
			pvElementName.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("s", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvs = (PVDoubleArray)pvArray;
			pvs.put(0,elemNumbers, readOptics.getSPos(), 0);
			pvs.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("alphax", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvalphax = (PVDoubleArray)pvArray;
			pvalphax.put(0, elemNumbers, readOptics.getAlphaX(), 0);
			pvalphax.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("betax", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvbetax = (PVDoubleArray)pvArray;
			pvbetax.put(0,elemNumbers, readOptics.getBetaX(), 0);
			pvbetax.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("nux", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvnux = (PVDoubleArray)pvArray;
			pvnux.put(0,elemNumbers, readOptics.getPhiX(), 0);
			pvnux.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("etax", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvetax = (PVDoubleArray)pvArray;
			pvetax.put(0,elemNumbers, readOptics.getEtaX(), 0);
			pvetax.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("etapx", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvetapx = (PVDoubleArray)pvArray;
			pvetapx.put(0,elemNumbers, readOptics.getEtapX(), 0);
			pvetapx.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("alphay", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvalphay = (PVDoubleArray)pvArray;
			pvalphay.put(0, elemNumbers, readOptics.getAlphaY(), 0);
			pvalphay.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("betay", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvbetay = (PVDoubleArray)pvArray;
			pvbetay.put(0,elemNumbers, readOptics.getBetaY(), 0);
			pvbetay.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("nuy", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvnuy = (PVDoubleArray)pvArray;
			pvnuy.put(0,elemNumbers, readOptics.getPhiY(), 0);
			pvnuy.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("etay", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvetay = (PVDoubleArray)pvArray;
			pvetay.put(0,elemNumbers, readOptics.getEtaY(), 0);
			pvetay.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("etapy", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvetapy = (PVDoubleArray)pvArray;
			pvetapy.put(0,elemNumbers, readOptics.getEtapY(), 0);
			pvetapy.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("orbitx", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvorbitx = (PVDoubleArray)pvArray;
			pvorbitx.put(0,elemNumbers, readOptics.getOrbitX(), 0);
			pvorbitx.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("orbitpx", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvorbitpx = (PVDoubleArray)pvArray;
			pvorbitpx.put(0,elemNumbers, readOptics.getOrbitPX(), 0);
			pvorbitpx.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("orbity", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvorbity = (PVDoubleArray)pvArray;
			pvorbity.put(0,elemNumbers, readOptics.getOrbitY(), 0);
			pvorbity.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("orbitpy", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvorbitpy = (PVDoubleArray)pvArray;
			pvorbitpy.put(0,elemNumbers, readOptics.getOrbitPY(), 0);
			pvorbitpy.setCapacity(elemNumbers);
		}

		pvArray = pvStructure.getScalarArrayField("tune", ScalarType.pvDouble);
		if(pvArray!=null) {
			PVDoubleArray pvtune = (PVDoubleArray)pvArray;
			// The tune array is always two values long, independent of elemNumbers.
			pvtune.put(0,2, readOptics.getTune(), 0);
			pvtune.setCapacity(2);
		}
	}

	/**
	 * Writes one line per element, for example index=3,type=CAV,volt=1.5,freq=500.0; an I/O
	 * failure is printed and returns false.
	 */
	private boolean write_data(HashMap<Integer, HashMap> dataSet, String file_name) {

		BufferedWriter writer = null;

		try {
			// FileWriter truncates, so each request overwrites the record file left by the
			// previous one; the path changes only when generateConfigName runs again.
			writer = new BufferedWriter( new FileWriter( file_name ) );

			// Needed because the do-while calls next before any hasNext; an empty map would
			// otherwise throw NoSuchElementException.
			if( !dataSet.isEmpty() ) {

				Iterator<Integer> itr = dataSet.keySet().iterator();

				//      element attribute
				//      ====================================
				// SYM: index, type
				// CAV: index, type, volt, freq
				// MULT: index, type, order, a1, b1(or whichever an(pn) and bn(pn) order has)
				do {
					// construct a string including index, type and value
					Integer index = itr.next();
					HashMap data  = dataSet.get(index);
					String valStr = "index=" + Integer.toString( index ) + ",";

					// Every entry needs a String "type"; a missing one makes equalsIgnoreCase
					// throw NullPointerException, which the IOException handler does not catch.
					String type   = (String) data.get("type");
					valStr += "type=" + type + ",";

					if (type.equalsIgnoreCase("MULT")) {

						int order = (Integer)data.get("order");

						valStr += "order=" + Integer.toString(order) + ",";

						// For example order 2 with both b2=0.5 and b3=1.2 writes only
						// order=2,b2=0.5, since each case takes the first key it finds; orders
						// above 3 add nothing after order.
						switch(order) {

						// a1, or b1 if a1 is absent
						case 0:
							if( data.containsKey("a1")) {
								double field = (Double)data.get("a1");
								valStr += "a1=" + Double.toString(field) + ",";
							}
							else if( data.containsKey("b1")) {
								double kickFld = (Double)data.get("b1");
								valStr += "b1=" + Double.toString(kickFld) + ",";
							}

							break;

						// entrance and exit angles
						case 1:
							if( data.containsKey("ang_in") ) {
								double angle = (Double)data.get("ang_in");
								valStr += "ang_in=" + Double.toString(angle) + ",";
							}
							if( data.containsKey("ang_out") ) {
								double angle = (Double)data.get("ang_out");
								valStr += "ang_out=" + Double.toString(angle) + ",";
							}
							break;

						// b2, or b3 if b2 is absent
						case 2:
						case 3:
							if( data.containsKey("b2")) {
								double field = (Double)data.get("b2");
								valStr += "b2=" + Double.toString(field) + ",";
							}
							else if( data.containsKey("b3")) {
								double field = (Double)data.get("b3");
								valStr += "b3=" + Double.toString(field) + ",";
							}
							break;

						default:
							break;
						}
					}
					else if(type.equalsIgnoreCase("CAV")) {

						// Both keys must be present, since Double.toString unboxes the values; a
						// type that is neither MULT nor CAV, such as SYM, writes only index and
						// type.
						Double volt = (Double)data.get("volt");
						Double freq = (Double)data.get("freq");

						valStr += "volt=" + Double.toString(volt) + ",";
						valStr += "freq=" + Double.toString(freq) + ",";
					}

					// For example "index=7,type=SYM," is written as index=7,type=SYM.
					writer.write( valStr.substring(0, valStr.length() - 1)); // drop the trailing comma
					writer.newLine();

				} while( itr.hasNext() );
			}
		}
		catch (IOException e) {
			System.out.println(e);
			return false;
		}
		finally {
			// close also flushes the buffered lines, so the file is complete only once this block
			// has run.
			try
			{
				if (writer != null) {
					writer.close();
				}
			}
			catch (IOException e) {}
		}
		return true;
	}
}
