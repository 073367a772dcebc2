/*
 * Reads build metadata once from the build.properties classpath resource into a shared instance
 * and formats it as a line of text or as XML. For XML it also asks the native Windows layer for
 * DLL version details.
 */
package com.solvino.util;

import com.solvino.xml.XmlObject;

import java.io.InputStream;
import java.util.Properties;

public class AboutInformation {
	
    /**
     * Created when the class loads, so the resource is read once per class loader.
     */
    protected static AboutInformation aboutInformation = new AboutInformation();
    protected Properties properties;
    
    public static String getAboutInformation() {
    	return aboutInformation.getInfo();
    }
    
    public static XmlObject getAboutInformationXml() {
    	return aboutInformation.getInfoXml();
    }

    public AboutInformation() {
        this.properties = new Properties();
	
	try {
	    // If the resource is absent, getResourceAsStream returns null. The load then fails, the
	    // catch logs a warning, and properties stays empty.
	    InputStream in = this.getClass().getClassLoader().getResourceAsStream("build.properties");
	    try {
		this.properties.load(in);
	    } finally {
		in.close();
	    }
	} catch (Exception e) {
            Message.logWarning("Couldn't find build.properties");
	}
    }
    
    public String getInfo() {
	// Missing keys are joined as the text "null" here, unlike getInfoXml, which falls back to
	// "unknown".
	String res = "Version: " + this.properties.getProperty("BuildVersion");
	String buildType = this.properties.getProperty("BuildType");
	// The build type and its leading space are added only when it is non-empty, so an empty type
	// leaves a single space before "Build Number".
	if ( buildType != null && buildType.length() > 0 )
	    res += " " + buildType;
	res += " Build Number: " + this.properties.getProperty("BuildNumber") + " Build Date: " + this.properties.getProperty("BuildDate");
	return res;
    }
    
    public XmlObject getInfoXml() {
	XmlObject res = new XmlObject();
	res.add(new XmlObject("BuildVersion", this.properties.getProperty("BuildVersion", "unknown")));
	res.add(new XmlObject("BuildType", this.properties.getProperty("BuildType","unknown")));
	res.add(new XmlObject("BuildNumber", this.properties.getProperty("BuildNumber", "unknown")));
	res.add(new XmlObject("BuildName", this.properties.getProperty("BuildName", "unknown")));
	res.add(new XmlObject("BuildDate", this.properties.getProperty("BuildDate", "unknown")));
	// If a DLL query fails, the build entries already added are still returned; no DLL entries
	// follow the one that failed.
	try {
	    res.add(new XmlObject("DllVersion", Windows.getDLLVersion()));
	    res.add(new XmlObject("DllNumber", Windows.getDLLNumber()));
	    res.add(new XmlObject("DllDate", Windows.getDLLDate()));
	} catch (Exception e) {
	    Message.logWarning("Error getting version information from DLL in AboutInformation.getInfoXml: " + e);
	}
	
	return res;
    }

}
