/*
 * Splits one tagged text dump into one file per document on its own thread. Lines are read in
 * order: opening DOC tags are skipped, DOCNO and URL lines set the current record's fields, and
 * any other line is appended to a content buffer. A closing DOC tag writes the buffer to a file
 * named by DOCNO and then clears the record. run() prints any exception, which ends the import.
 */
package udms.core.DIndex.index;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

class ImportThread extends Thread
{
    private int id;
    private String filePath;
    private int success;
    
    public ImportThread(int i, String filePath)
    {
        id = i;
        this.filePath = filePath;
        success = 0;
    }
    
    @Override
    public void run()
    {
    	try {
			importData(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void importData(String filePath) throws Exception{
    	BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
    	try {
    	String DOCNO = null;
    	String URL = null;
    	String line = null;
    	StringBuilder contentBuilder = new StringBuilder();
    	while((line = reader.readLine()) != null){
    		// The "</DOC>" closing tag does not contain "<DOC>", so closing lines fall through to
    		// the later branch.
    		if(line.contains("<DOC>")){    			
    			continue;
    		}
    		else if(line.contains("<DOCNO>")){
    			DOCNO = line.replace("<DOCNO>", "").replace("</DOCNO>", "");
    			continue;
    		}
    		else if(line.contains("<URL>")){
    			URL = line.replace("<URL>", "").replace("</URL>","");
    			continue;
    		}
    		else if(line.contains("</DOC>")){
    			// Groups output into directories of 10000 documents: success 25000 gives text_2,
    			// since 25000 / 10000 = 2.
    			String dir = "D:\\DIndex\\source\\Sogou100W\\text_"+success/10000 + "\\";
    			// Creates the directory only for the first document of each group, when success is
    			// a multiple of 10000.
    			if(success%10000 == 0){
    				File dirFile = new File(dir);
    				if(!dirFile.exists())
    					dirFile.mkdirs();
    			}
    			
    			File file = new File(dir+DOCNO);
    			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
    			try {
    			// String.getBytes() encodes with the platform default charset.
    			bos.write(contentBuilder.toString().getBytes());
    			} finally {
    			bos.close();
    			}
    			DOCNO = null;
    			URL = null;
    			contentBuilder.delete(0, contentBuilder.length());
    			if(success%10000 == 0){
    				System.out.println("Thread "+id+" Success: " + success);
    				System.out.println("Path: " + dir);
    			}
    			success++;
    			// Stops after exactly 1,000,000 documents; the finally block still closes the
    			// reader.
    			if(success == 1000000){
    				return;
    			}
    			continue;
    		}
    		else{
    			// Lines are joined without separators, so line breaks inside a document are not
    			// kept.
    			contentBuilder.append(line);
    		}
    	}
    	System.out.println("Thread "+id+" Success: " + success);
    	} finally {
    		reader.close();
    	}
    }
}
