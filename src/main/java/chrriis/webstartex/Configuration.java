package chrriis.webstartex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The state of the cache directory kept between launches: the timestamp of each class-path archive
 * and the names of the extracted entries, in all and per archive.
 */
public class Configuration implements Serializable {

	private static final long serialVersionUID = 1L;
	
	protected Map archiveTimeStampMap = new HashMap();
	protected List extractedFileList = new Vector();
	protected Map extractedFileListMap = new HashMap();
	
	public List getExtractedFileList() {
		return extractedFileList;
	}
	
	public void setExtractedFileList(List extractedFileList) {
		this.extractedFileList = extractedFileList;
	}
	
	/**
	 * Returns an empty list when no file is recorded for the archive.
	 */
	public List getExtractedFileList(String archivePath) {
		List extractedFileList = (List)extractedFileListMap.get(archivePath);
		return extractedFileList == null? new Vector(): extractedFileList;
	}
	
	public void setExtractedFileList(String archivePath, List extractedFileList) {
		extractedFileListMap.put(archivePath, extractedFileList);
	}
	
	/**
	 * Returns -1 when no timestamp is recorded for the archive.
	 */
	public long getArchiveTimeStamp(String archivePath) {
		Long timeStamp = (Long)archiveTimeStampMap.get(archivePath);
		return timeStamp == null? -1: timeStamp.longValue();
	}
	
	public void setArchiveTimeStamp(String archivePath, long timeStamp) {
		archiveTimeStampMap.put(archivePath, new Long(timeStamp));
	}
}
