package org.belmeria.pvservice.model.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the optics, orbit and tune files that a model run writes. The optics and orbit files hold
 * one element a line, its name and then numbers separated by spaces; the tune file holds nux then
 * nuy.
 */
public class ReadOptics {

	private String optics_file_name_path = null;
	private String orbit_file_name_path = null;
	private String tune_file_name_path = null;

	private String[] elemName = new String[0];
	// s alphax betax psix etax etaxp alphay betay psiy etay etayp
	private double[][] optics = new double[11][0];
	// s x xp y yp
	private double[][] orbit = new double[5][0];
	private double[] tune = new double[2];

	public void setOutputFile(String optics_file_name_path, String orbit_file_name_path, String tune_file_name_path) {
		this.optics_file_name_path = optics_file_name_path;
		this.orbit_file_name_path = orbit_file_name_path;
		this.tune_file_name_path = tune_file_name_path;
	}

	public void updateOptics() throws IOException {
		List<String> names = new ArrayList<String>();
		optics = readColumns(optics_file_name_path, optics.length, names);
		elemName = names.toArray(new String[0]);
	}

	public void updateOrbit() throws IOException {
		orbit = readColumns(orbit_file_name_path, orbit.length, new ArrayList<String>());
	}

	public void updateTune() throws IOException {
		String[] values = Files.readString(Paths.get(tune_file_name_path)).trim().split("\\s+");
		tune = new double[] { Double.parseDouble(values[0]), Double.parseDouble(values[1]) };
	}

	/**
	 * Reads one element a line into columns of count numbers, and adds each element's name to
	 * names.
	 */
	private double[][] readColumns(String file_name, int count, List<String> names) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for( String line : Files.readAllLines(Paths.get(file_name)) ) {
			if( !line.trim().isEmpty() ) {
				rows.add(line.trim().split("\\s+"));
			}
		}

		double[][] columns = new double[count][rows.size()];
		for( int row = 0; row < rows.size(); row++ ) {
			names.add(rows.get(row)[0]);
			for( int column = 0; column < count; column++ ) {
				columns[column][row] = Double.parseDouble(rows.get(row)[column + 1]);
			}
		}
		return columns;
	}

	// element count of the last optics read
	public int getElemNumber() {
		return elemName.length;
	}

	public String[] getElemName() {
		return elemName;
	}

	public double[] getSPos() {
		return optics[0];
	}

	public double[] getAlphaX() {
		return optics[1];
	}

	public double[] getBetaX() {
		return optics[2];
	}

	public double[] getPhiX() {
		return optics[3];
	}

	public double[] getEtaX() {
		return optics[4];
	}

	public double[] getEtapX() {
		return optics[5];
	}

	public double[] getAlphaY() {
		return optics[6];
	}

	public double[] getBetaY() {
		return optics[7];
	}

	public double[] getPhiY() {
		return optics[8];
	}

	public double[] getEtaY() {
		return optics[9];
	}

	public double[] getEtapY() {
		return optics[10];
	}

	public double[] getOrbitX() {
		return orbit[1];
	}

	public double[] getOrbitPX() {
		return orbit[2];
	}

	public double[] getOrbitY() {
		return orbit[3];
	}

	public double[] getOrbitPY() {
		return orbit[4];
	}

	public double[] getTune() {
		return tune;
	}
}
