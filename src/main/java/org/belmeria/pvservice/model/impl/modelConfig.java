package org.belmeria.pvservice.model.impl;

/**
 * Keeps the path of the model's config file.
 */
public class modelConfig {

	private String config_file_name_path = null;

	public void setConfigFile(String config_file_name_path) {
		this.config_file_name_path = config_file_name_path;
	}
}
