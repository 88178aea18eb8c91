/*
 * Persists which search engines are selected as a properties file that maps each engine name to
 * "true" or "false". The constructor captures the current selection into defaultProps, and
 * activeProps falls back to those defaults for any key a loaded file lacks. loadEngineFile reads a
 * file under workDir into activeProps and then pushes the values onto the engines. saveEngineFile
 * works the other way: it refreshes activeProps from the engines and then writes it out, except
 * over a system engine file.
 */
package app.search;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import sxPk.SxUtils;

public abstract class EngineProperties extends SxUtils {

	public Properties defaultProps;
	public Properties activeProps;
	
	public static final String lastEngineFile=productName+"EngLast"+".prp";
	public static String defaultEngineFile=productName+"EngDefault"+".prp";
	public static String enginePathPrefix="";
	
	public EngineProperties(){
		defaultProps = new Properties();
		storeSettingsToProps(defaultProps);
		// activeProps is built with defaultProps as its defaults, so getProperty on an engine
		// missing from a loaded file returns the value captured here.
		activeProps = new Properties(defaultProps);	
	}

	public static void loadSettingsFromProps(Properties props){
		Vector vEngines = SearchEngines.getEngines();
		int iTotEngines = vEngines.size();
		for(int i=0; i<iTotEngines; i++){
			ConfigNode engine = (ConfigNode)vEngines.elementAt(i);
			// new Boolean(String) is true only for "true" in any case; a key missing from props
			// and its defaults gives null, which becomes false and deselects that engine.
			engine.setSelected(new Boolean(props.getProperty(engine.getName().toString())));
		}
	}

	public static void storeSettingsToProps(Properties props){
		Vector vEngines = SearchEngines.getEngines();
		int iTotEngines = vEngines.size();
		for(int i=0; i<iTotEngines; i++){
			ConfigNode engine = (ConfigNode)vEngines.elementAt(i);
			// Every engine gets an entry, so a stored file always covers the full current engine
			// list.
			if(engine.isSelected())
				props.put(engine.getName().toString(), "true");
			else
				props.put(engine.getName().toString(), "false");
		}
	}

	public boolean loadEngineFile(String file, boolean isUserFile){
		try{
			// file is a name relative to workDir, joined by plain string concatenation.
			FileInputStream in = new FileInputStream(workDir+file);
			try{
				activeProps.load(in);
			}finally{
				in.close();
			}
		}catch(Exception excc){
			// Failures on non-user files return false quietly; only user-chosen files log an
			// error.
			if(isUserFile){
				StringBuilder errMsg=new StringBuilder("Unable to load property file ");
				errMsg.append(workDir+file);
				logError(errMsg);
			}
			return false;
		}
		// Settings reach the engines only after a successful read, so a failed load leaves the
		// current selections untouched.
		loadSettingsFromProps(activeProps);
		return true;
	}

	public void saveEngineFile(String file, boolean isLoaded ){
		try{
			// activeProps is refreshed from the engines even when the save is then refused for a
			// system file.
			storeSettingsToProps(activeProps);
			if(isLoaded && isSystemEngineFile(file)){
				Dialogs.showError("Cannot save "+file+" as it is the system Engine file");
				return;
			}
			StringBuilder buff=new StringBuilder(productName);
			buff.append(" ").append(versionTag).append(" ").append("Selected Engine File");
			FileOutputStream out = new FileOutputStream(workDir+file);
			try{
				activeProps.store(out,buff.toString());
			}finally{
				out.close();
			}
		}catch(Exception exc){
			StringBuilder errMsg=new StringBuilder("Unable to save property file ");
			errMsg.append(file);
			logError(errMsg);
		}
	}
	/**
	 * True only for an exact match with the last-used or the default engine file name.
	 */
	public boolean isSystemEngineFile(String file){
		if(file.equals(lastEngineFile) || file.equals(defaultEngineFile))
			return true;
		return false;

	}
}
