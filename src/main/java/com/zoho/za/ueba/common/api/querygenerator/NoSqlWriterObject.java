/*
 * Collects text records for one table in a file under the dbdata directory and then bulk-loads
 * that file into the database through the query generator. writeData opens the file on the first
 * non-null record. It then either prints the line at once or appends it to an in-memory batch,
 * which writeToFile prints later. dumpDataBase closes the writer and asks loadDataQuery to load
 * the file as tab-separated data, using the optional column order; on success it deletes the file.
 * A file that cannot be deleted is recorded in a static list that all instances share;
 * clearSkipFiles later retries those deletes and empties the list.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NoSqlWriterObject implements Cloneable
{
    private PrintWriter writer = null;
    private String fileName = null;
    private String tableName;
    /**
     * Resolved once, in the static block, for the whole class.
     */
    private static String dbDataDirectory = null;
    /**
     * Batch buffer filled by writeData when isBatch is true; only writeToFile prints and clears
     * it.
     */
    private String data = "";
    private String columnOrder = null;
    /**
     * Counts single records plus whole batches printed since the file was opened; createFile and a
     * successful dump reset it to zero.
     */
    int noOfRecords;


    /**
     * Holds bare file names, not paths, of files whose delete failed; static, so shared across all
     * instances.
     */
    private static ArrayList<String> skipFiles = new ArrayList<>();


    static {

        // If server.home is unset, getProperty returns null and the path begins with the text
        // "null".
        dbDataDirectory = System.getProperty("server.home")+File.separator+"dbdata";
        File dir = new File(dbDataDirectory);
        if(!dir.exists())
        {
            // mkdir creates only the last directory level, so the server.home directory must
            // already exist.
            dir.mkdir();
        }

    }

    public NoSqlWriterObject(String tableName)
    {
        this.tableName = tableName;
    }

    public NoSqlWriterObject(String tableName, String columnOrder)
    {
        this.tableName = tableName;
        this.columnOrder = columnOrder;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the original's writer and file name;
     * on failure it logs and returns null.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }

    private void createFile() 
    {
        try
        {
            // Locking on the class serializes file naming and creation across all instances and
            // threads.
            synchronized( NoSqlWriterObject.class ) 
            {
                // The name joins the table, the current millis and the thread id; for table T,
                // millis 5000 and thread 12 it gives T_500012.txt.
                fileName = dbDataDirectory + File.separator + tableName + "_" + System.currentTimeMillis() + Thread.currentThread().getId() + ".txt";

                File file = new File(fileName);
                if (!(file.createNewFile()))
                {
                    // If that file already exists, "100" is inserted before the thread id, giving
                    // T_500010012.txt in the same example; the second createNewFile result is not
                    // checked.
                    fileName = dbDataDirectory + File.separator + tableName + "_" + System.currentTimeMillis() + 100 + Thread.currentThread().getId() + ".txt";
                    file = new File(fileName);
                    file.createNewFile();
                }
            }

            // Opens in append mode with the query generator's encoding; the PrintWriter does not
            // auto-flush, so output reaches disk only on closeFile.
            OutputStreamWriter oStreamWriter = new OutputStreamWriter(new FileOutputStream(fileName, true), QueryGeneratorFactory.getInstance().getQueryGenerator().getFileEncoding());
            writer = new PrintWriter(oStreamWriter, false);

            noOfRecords = 0;
        }
        catch(FileNotFoundException e)
        {
            LogWriter.ADSYNC.severe( "NoSqlWriterObject.createFile FileNotFound " + fileName + "\n" + e );
        }
        catch (UnsupportedEncodingException e)
        {
            LogWriter.ADSYNC.severe( "NoSqlWriterObject.createFile UnsupportedEncoding " + fileName + "\n" + e );
        }
        catch(Exception e)
        {
            LogWriter.ADSYNC.severe( "NoSqlWriterObject.createFile " + fileName + "\n" + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * A null info is ignored. A null isBatch fails when it is unboxed, and that error is caught
     * and logged.
     */
    public synchronized void writeData(String info, Boolean isBatch)
    {
        try
        {
            if(info != null)
            {
                // The file is created lazily, so an instance that never gets data leaves no file
                // behind.
                if(writer==null)
                {
                    createFile();
                }
                    // Each record ends with a line separator, so the loader sees one record per
                    // line.
                    info += System.lineSeparator();
                if (isBatch) {
                    data += info;
                } else {

                    // If createFile failed, writer is still null here; the resulting exception is
                    // caught and only logged.
                    writer.print(info);
                    noOfRecords++;
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.ADSYNC.severe( "NoSqlWriterObject.writeData " + fileName + "\n" + e );
        }
    }

    /**
     * Synchronized, like writeData. One call adds one to noOfRecords for the whole batch,
     * however many lines it holds.
     */
    public synchronized void writeToFile()
    {
        try {
            writer.print(data);
            noOfRecords++;
            // Clearing the buffer stops the same batch from being printed again by the next call.
            data = "";
        } catch (Exception e) {
            LogWriter.ADSYNC.severe("NoSqlWriterObject.writeData " + fileName + "\n" + e);
        }
    }

    private void closeFile()
    {
        try
        {
            if(writer!=null)
            {
                // Flush before close so buffered text is written out; nulling writer makes the
                // next writeData open a new file.
                writer.flush();
                writer.close();
                writer = null;
            }
        }
        catch(Exception e)
        {
            LogWriter.ADSYNC.severe( "NoSqlWriterObject.closeFile " + fileName + "\n" + e );
        }
    }



    public void dumpDataBase()
    {
		try
		{
            // Nothing is loaded unless a file was opened since the last dump.
            if(writer==null || skipFiles.contains(fileName))
            {
                return;
            }

			// Closing must come first so that all buffered records are in the file before it is
			// loaded.
			closeFile();

			File tmpFile = new File(fileName);
			// A Windows path such as C:\d\t.txt becomes C:/d/t.txt for the load query.
			String filePath = tmpFile.getCanonicalPath().replace('\\', '/');
			
			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();

			// Tab is the field delimiter, so each record line must be tab-separated in
			// columnOrder, or table, order.
			Boolean isSuccess = queryGen.loadDataQuery( tableName, columnOrder, filePath, "\t", null, null);

			if(isSuccess)
			{
				deleteFile();
                noOfRecords = 0;
			}
			else
            {
                // On failure the file stays on disk. writer is already null, so the next writeData
                // starts a new file, and fileName no longer points to this one.
                LogWriter.ADSYNC.severe("NoSqlWriterObject.dumpDatabase ERROR IN COMMIT : " + fileName );
            }
		}
		catch(IOException e)
		{
		    LogWriter.ADSYNC.severe( "NoSqlWriterObject.dumpDatabase IOExcep " + fileName + "\n" + e );
		}
		catch(Exception e)
		{
		    LogWriter.ADSYNC.severe( "NoSqlWriterObject.dumpDatabase " + fileName + "\n" + e );
		}
	}




    /**
     * Names in the list are bare, so each is resolved against dbDataDirectory. Delete results are
     * ignored, and the list is replaced even when a delete fails.
     */
    public static void clearSkipFiles()
    {
        try
        {
            for(String fileName : skipFiles)
            {
                File skipFile = new File(dbDataDirectory + File.separator + fileName);
                skipFile.delete();
            }
            skipFiles = new ArrayList<>();
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe("NoSqlWriterObject.clearSkipFiles exception ocurred while clearing skip files : "+LogWriter.getStackTrace(e));
        }
    }



	private void deleteFile()
	{
		try
		{
			if(fileName!=null)
			{
				File tmpFile = new File(fileName);
	        	boolean result = tmpFile.delete();

	        	if(!result)
                {
                    // Only the last path element is stored, which clearSkipFiles expects.
                    skipFiles.add(tmpFile.getName());
                }

	    		LogWriter.ADSYNC.info("NoSqlWriterObject.deleteFile fileName->" + fileName + " result->" + result + "\n");
            }
		}
		catch(Exception e)
		{
		    LogWriter.ADSYNC.severe( "NoSqlWriterObject.deleteFile " + fileName + "\n" + e );
        }
	}

    /**
     * Each entry in turn becomes fileName and goes through deleteFile, so failures are added to
     * skipFiles. fileName is left set to the last entry.
     */
    public void deletedRemainingFiles(List<String> deletedFiles)
    {
        // An exception for one entry is logged and the loop continues with the next.
        for(int i = 0; i < deletedFiles.size(); i++) {
            try
            {
                fileName = deletedFiles.get(i);
                deleteFile();
            }
            catch(Exception e)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }
}
