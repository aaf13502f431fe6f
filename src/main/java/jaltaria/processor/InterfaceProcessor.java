/*
 * Declares the host commands as calls on one processor. initialize(Interface) names the address
 * and port, and open and close bracket a shared connection. The project, remote, capture and
 * browser calls change host state. The indexed getters read the host's communication list, and the
 * analysis and structure getters read what analyze and structure last built.
 */
package jaltaria.processor;

import jaltaria.model.Analysis.AdvancedItem;
import jaltaria.model.Analysis.BasicItem;
import jaltaria.model.Communication;
import jaltaria.model.Interface;
import jaltaria.model.NameValue;
import jaltaria.model.Response;
import jaltaria.model.Structure.StructureItem;
import jaltaria.model.exceptions.InterfaceException;

/**
 * The commands of the host protocol, implemented by InterfaceProcessorClass.
 */
public interface InterfaceProcessor {

	/**
	 * Takes the address and port that later calls reach; the tests call it again before open to
	 * point the processor at another port.
	 */
	public void initialize(Interface model);

	/**
	 * Fails with InterfaceException when nothing listens at the initialized address.
	 */
	public void open() throws InterfaceException;

	public void openProject(String file);

	public void instrument(boolean value);

	/**
	 * Unlike initialize(Interface), this overload is a command sent to the host, which logs it as
	 * initialize.
	 */
	public void initialize();

	public void clear();

	public int getSize();

	public int getSelected();

	public void setSelected(int value);

	public void send(int value);

	public void search(boolean caseSensitive, boolean regularExpression, String searchPattern, String contentType, String contentCharset);

	public void replace(boolean caseSensitive, boolean regularExpression, String searchPattern, String replaceValue, String contentType, String contentCharset);

	public void openRemote();

	public void start();

	public void stop();

	public int getBegin();

	public void setBegin(int value);

	public int getEnd();

	public void setEnd(int value);

	public Communication getCommunication(int index);

	public NameValue[] getRequestHeaderParameters(int index);

	public NameValue[] getRequestContentParameters(int index);

	public NameValue[] getResponseHeaderParameters(int index);

	public NameValue[] getResponseContentParameters(int index);

	/**
	 * Returns the position the host gave the added communication, which is the index the indexed
	 * getters take.
	 */
	public int addCommunication(Communication communication);

	public void filter();

	public NameValue[] getFilters();

	/**
	 * inputFile is a file written by getRuntimeData; outputLevel 0 selects the short layout that
	 * getAnalysisBasicItems then returns.
	 */
	public void analyze(String inputFile, short outputLevel, boolean basic, boolean advanced, boolean structure, boolean pie, boolean timeline);

	public void getRuntimeData(String outputFile);

	public void setRuntimeData(String inputFile);

	public void getAnalysisBasic(String outputFile);

	public int getAnalysisBasicSize();

	public BasicItem[] getAnalysisBasicItems(int offset, int length);

	public AdvancedItem[] getAnalysisValueItems();

	public AdvancedItem[] getAnalysisForwardItems();

	public AdvancedItem[] getAnalysisReverseItems();

	public void closeRemote();

	public void structure();

	public StructureItem[] getStructureCodeItems();

	public StructureItem[] getStructureCallItems();

	public String[] getStructureLocations();

	public float getCoverage();

	public String getBrowserUrl();

	public byte[] getBrowserImage();

	public void setBrowserConnect(boolean connect);

	public void setBrowserUrl(String url);

	public void setBrowserLocation(String location);

	public Response play(String url, String method, byte[] requestBody);

	public void closeProject();

	public void close() throws InterfaceException;

	public void destroy();

}
