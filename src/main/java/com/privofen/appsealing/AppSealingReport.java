/*
 * Collects report files written under the app's data directory and sends them, oldest first, to a
 * message queue service through AwsSqsSender. init builds the report folders and starts a
 * FileObserver, which puts the path of each finished or moved-in file on a blocking queue. The
 * thread from startReportQueueProcessThread first sends files already on disk, then takes queued
 * paths one at a time. Each file is parsed into key/value pairs, may raise an alert, is merged
 * with device info, serialized, hex-encoded and posted, and a marker file's modification time
 * records the newest file sent; init must run before that thread starts, since it creates the
 * queue and folders.
 */
package com.privofen.appsealing;

import android.app.Application;
import android.content.Context;
import android.os.FileObserver;
import android.util.Base64;
import android.util.Log;

import com.privofen.appsealing.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AppSealingReport implements Runnable {
    static final int	HACKING_DETECTION_ALERT = 1;
    static final int	BLOCK_ENV_EMULATOR_ALERT = 2;
    static final int	BLOCK_ENV_ROOTING_ALERT = 3;
    static final int	REPORT_ONLY_ALERT = 4;
    /**
     * Values of 2048 bytes or more are cut to 2047 bytes, maps with 100 or more entries are not
     * sent, and payloads of 127 KiB or more make encodeReportDataformat return null.
     */
    private final static int LIMIT_UNIT_REPORT_DATA_SIZE = 1024 * 2;
    private final static int LIMIT_UNIT_REPORT_DATA_COUNT = 100;
    private final static int LIMIT_TOTAL_REPORT_DATA_SIZE = 1024 * 127;
    
    static final int TYPE_STARTorHACKING_REPORT = 1;
    static final int TYPE_CRASH_REPORT = 3;

    static final String SHOW_ONLY_ADDITIONAL_EXTENSION = "";
    static final String CRASH_REPORT_EXTENSION = "";
    static final String START_REPORT_EXTENSION = "str";
    static final String BLOCK_ENV_EMULATOR_ALERT_EXTENSION = "";
    static final String BLOCK_ENV_ROOTING_ALERT_EXTENSION = "";
    static final String REPORT_ONLY_EXTENSION = "";
    static final String CRASH_TRACER_EXTENSION = "";
    static final String HACKING_REPORT_EXTENSION = "";
    
    /* application context */
    private final Context context;
    private final String currentProcessName;
    /**
     * While true, the observer ignores new files; it is only read here.
     */
    boolean reportingFlag = false;
    
    /**
     * Stays null until prepareReportFolders succeeds, and requestSendReportFolder drops paths
     * while it is null.
     */
    private BlockingQueue<String> blockingMessageQueue = null;
    /**
     * Only its modification time matters: it holds the last-modified time of the newest file sent,
     * and files older than that are deleted unsent.
     */
    private File lastReportSendTimeFile = null;
    ReportObserver reportObserver = null;

    private File reportRoot = null;
    private File reportFolder = null;

    private static final String TAG_NAME = "AppSealing_Report";

    public AppSealingReport(Application appContext, String processName) {
        this.context = appContext.getApplicationContext();
        this.currentProcessName = processName;
    }

    public void init()
    {
    	prepareReportFolders();
    }
    
    /**
     * If getFilesDir throws or returns null, nothing is created and the folder, marker and queue
     * fields stay null.
     */
    private void prepareReportFolders() {
    	
    	File filesDirFindRoot = null;
    	try {
    		filesDirFindRoot = context.getFilesDir();
    		if (null == filesDirFindRoot)
    			return;
		} catch (Exception e) {
			return;
		}

		File appsealingInfoPathFile = new File(String.format("", filesDirFindRoot.getParent(), StringUtils.b2s(new byte[]{}, (byte)0x48), currentProcessName));
		if (!appsealingInfoPathFile.exists())
			appsealingInfoPathFile.mkdirs();
		
		lastReportSendTimeFile  = new File(appsealingInfoPathFile, "lastReportSendTimeFile");
		reportRoot = new File(String.format("", filesDirFindRoot.getParent(), StringUtils.b2s(new byte[]{}, (byte)0xDE)));
		// The observer watches only this per-process folder, while sendExistReportFiles scans all
		// of reportRoot, including other processes' folders.
		reportFolder = new File(reportRoot, currentProcessName);
		if (!reportFolder.exists())
			reportFolder.mkdirs();

		startReportFileObserver();
    }
    
    private void startReportFileObserver()
    {
        // The observer is reused across calls but the queue is replaced each time, and stopping
        // before starting restarts the watch.
        if( null == reportObserver )
        	reportObserver = new ReportObserver(reportFolder.getAbsolutePath());
        
        blockingMessageQueue = new LinkedBlockingQueue<String>(); 
        reportObserver.stopWatching();
        reportObserver.startWatching();
    }
    
	public void sendExistReportFiles() {

		// The "working" file in reportRoot is a lock: only the caller that creates it sends, and a
		// caller that finds it already present waits three seconds instead; both paths end by
		// deleting it.
		File lockFile = new File(reportRoot, "working");
		if (!lockFile.exists()) {
			try {
				// createNewFile returns false when the file appeared after the exists check, so
				// this caller leaves without sending.
				if (!lockFile.createNewFile())
					return;
				sendReport(context, reportRoot.getAbsolutePath() );
			}
			catch (ExceptionInInitializerError e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				Thread.sleep(1000 * 3);
			} catch (InterruptedException e) {}
		}

		if (lockFile.exists()) {
			try {
				lockFile.delete();
			} catch (Exception e) {
			}
		}
	}

    public Thread startReportQueueProcessThread() 
    {
        Thread reportThread = new Thread( this );
        reportThread.start();
		return reportThread;
    }

    public void run() 
    {
        // Files left from earlier runs are sent before the loop starts, so the queue only has to
        // carry new ones.
        sendExistReportFiles();

    	boolean execute = true;
    	while (execute) {
    		try {
    			String folder = blockingMessageQueue.take();
    			sendReport(context, folder);
            }
            catch (Exception e) {
            	// An exception from take, such as an interrupt, ends the loop and the thread.
            	execute = false;
            }
        }
    }
    
	/**
	 * Flattens the tree into files only; a directory whose listFiles returns null is skipped.
	 */
	private List<File> extractFileListInDirectory(File folder) {
		List<File> fileList = new ArrayList<File>();
		File[] allfiles = folder.listFiles();
		if (allfiles != null) {
			for (File file : allfiles) {
				if (file.isFile ())
					fileList.add (file);
				else
					fileList.addAll (extractFileListInDirectory (file));
			}
		}

		return fileList;
	}

	static class SortFileAscendingLastModifiedTime implements Comparator<File> {
		public int compare(File f1, File f2) {
			// Long.compare avoids the overflow that subtracting two long times and casting to int
			// could cause.
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	}

	private List<File> buildSendingFileListByModifiedTime(File folder) {
		List<File> fileList = extractFileListInDirectory(folder);
		Collections.sort(fileList, new SortFileAscendingLastModifiedTime());
		return fileList;
	}

    /**
     * build sending file list by modified time
     * Sending directory -> sub file directory recursively Sending file
     */
    private synchronized void sendReport(Context context, String path) {
        // Synchronized so a public sendExistReportFiles call and the queue thread never send at
        // the same time, which keeps the marker time updates in order.
        File file = new File(path);
        if (!file.exists()) return;

        if (file.isDirectory()) {
			// Sending oldest first makes the marker time only grow; newest first would make every
			// older file look already sent and get it deleted.
			List<File> fileList = buildSendingFileListByModifiedTime(file);
			for (File f : fileList)
				sendReportFile(context, f);
        }
        else if (file.isFile()) {
            sendReportFile(context, file);
        }
    }

    private void sendReportFile(Context context, final File file) {

        // lastModified returns 0 for a missing file, hence the exists check below. With the marker
        // at 1000 a file at 900 is deleted unsent, while a file at 1000 is sent because the test
        // is strict.
        long lastSendTime = lastReportSendTimeFile.lastModified();
        long sendFileLastModifiedTime = file.lastModified();

        int reporting_type = getReportType(file);

        if (lastSendTime > sendFileLastModifiedTime && lastReportSendTimeFile.exists()) {
            file.delete();
            return;
        }

		final String fileText = readReportDataFromFile(file);

		// An empty or unreadable file is deleted rather than retried.
		if (fileText == null) {
			if (!file.delete())
				Log.e(TAG_NAME, "failed delete report data file : " + file.getName());
			return;
		}

		try {
			final Map<String, String> reportDatas = new LinkedHashMap<String, String>();
			// parseReportRawDatas is negative only for null text, which was excluded above, so a
			// file with no pairs goes on.
			if (parseReportRawDatas(fileText, reportDatas) < 0)
				return;

			// With false, the "msg" entry is replaced in place by its second token, trimmed; this
			// is the form that gets sent.
			getReportMessage(reportDatas, false);

			if (!file.getName().endsWith(SHOW_ONLY_ADDITIONAL_EXTENSION)) {
				final String guid = reportDatas.get("GUID");
				// getUserMessage parses the raw text again, so the alert shows the first msg
				// token, not the one just stored.
				if (guid != null && guid.indexOf(Covault.RID) != -1) {

					String displayMsg = getUserMessage(fileText, file.getName());
					AppSealingAlertDialog.showAlertDialog(context, BLOCK_ENV_EMULATOR_ALERT, displayMsg, false);
				}
			}

			// These files end after the alert step, without sending and without moving the marker.
			if (file.getName().contains(REPORT_ONLY_EXTENSION)) {
				file.delete();
				return;
			}

            // Device info entries overwrite parsed keys of the same name and are sanitized like
            // parsed values; RUNTIME_PACKAGENAME is skipped.
            Covault.setDeviceInfos( context, new NativeSetDeviceInfo() {
                @Override
                public void setDeviceInfo( String key, String value ) {
                    if (!key.equals("RUNTIME_PACKAGENAME"))
                        reportDatas.put(key, getSafeStringForJson(key, value));
                }
            } );

			// Over the count limit nothing is sent, yet the marker is still updated and the file
			// deleted below.
			if (reportDatas.size() < LIMIT_UNIT_REPORT_DATA_COUNT) {
				Iterator<Map.Entry<String, String>> it = reportDatas.entrySet().iterator();
				StringBuilder sb = new StringBuilder();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
					String key = pairs.getKey();
					// LinkedHashMap keeps insertion order, so entries after a parsed LAST_DATA
					// key, including newly added device keys, are left out; a fixed LAST_DATA
					// entry ends the object instead.
					if (key.compareTo("LAST_DATA") == 0) {
						break;
					}
					String value = pairs.getValue();

					byte[] bytes = value.getBytes();

					// The cut is by bytes of the platform charset, so a multibyte character at the
					// cut can be split.
					if (bytes.length >= LIMIT_UNIT_REPORT_DATA_SIZE) {
						value = new String(bytes, 0, LIMIT_UNIT_REPORT_DATA_SIZE - 1);
					}

					sb.append(String.format("", key, value));

				}

				sb.append("\"LAST_DATA\":\"DONE\" }");
				sb = new StringBuilder("{ " + sb.toString());

				// encodeReportDataformat returns null when the payload is too large, and sendSqs
				// then returns without sending.
				sendSqs(context, reporting_type, encodeReportDataformat(reporting_type, sb.toString()), reportDatas);
			}

			try {
				// createNewFile does nothing if the marker exists; if setting its time fails the
				// marker is deleted, so a wrong time cannot cause later files to be skipped.
				lastReportSendTimeFile.createNewFile();
				if (!lastReportSendTimeFile.setLastModified(sendFileLastModifiedTime))
					lastReportSendTimeFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!file.delete())
				Log.e(TAG_NAME, "failed delete report data file : " + file.getName());
		} catch (Exception e) {
		}
	}

	/**
	 * XORs one asset with another to get a base string; if that is non-empty, a per-type key asset
	 * derives two more strings that go to the sender with the URL.
	 */
	private void sendSqs( Context context, int reportType, String postData, Map<String, String> reportData) throws IOException, IllegalAccessException
            , IllegalArgumentException, InvocationTargetException, ClassNotFoundException, InstantiationException
            , NoSuchMethodException, SecurityException, InvalidKeyException, NoSuchAlgorithmException {
		if (postData == null)
			return;

        ByteArrayOutputStream baOutKey = readAssetFile ( context, StringUtils.b2s(new byte[]{}, (byte)0x9C) );
		String sqsSecretKey = makeKey(baOutKey, readAssetFile ( context, StringUtils.b2s(new byte[]{}, (byte)0xEC) ));
		baOutKey.close();

        if (!sqsSecretKey.isEmpty()) {
            // Per-type asset names end in the type number, for example 3 for crash reports.
            baOutKey = readAssetFile ( context, StringUtils.b2s(new byte[]{}, (byte)0xC0) + reportType );
            AwsSqsSender sender = new AwsSqsSender();
            sender.send( getSqsURL( reportType, sqsSecretKey, reportData ), postData,
                    makeKey(baOutKey, readAssetFile(context, StringUtils.b2s(new byte[]{}, (byte)0xD8) + reportType)),
                    makeKey(baOutKey, readAssetFile(context, StringUtils.b2s(new byte[]{}, (byte)0xF8) + reportType)) );
            // Closed only here because makeKey closes just its data stream and this key is used
            // twice.
            baOutKey.close();
        }
	}

	/**
	 * The result is the base string, a suffix chosen by report type, and the lowercased region
	 * from the report map, or a default when that key is absent.
	 */
	private String getSqsURL(int reportType, String sqsSecKey, Map<String, String> reportData) {
		String ret = "";
		
		if (reportType == TYPE_CRASH_REPORT)
			ret = sqsSecKey + StringUtils.b2s(new byte[]{}, (byte)0xDA);
		else
			ret = sqsSecKey +  StringUtils.b2s(new byte[]{}, (byte)0x2C);

		String defaultValue = StringUtils.b2s(new byte[]{}, (byte)0xC0);
		String key = StringUtils.b2s(new byte[]{}, (byte)0x6C);
		String region = reportData.get(key);

		if ( region == null )
			region = defaultValue;
		ret += region.toLowerCase();
		
		return ret;
	}

    /**
     * XORs each data byte with the key byte at the same index modulo key length; with a 3-byte
     * key, data byte 4 uses key byte 1.
     */
    private String makeKey(ByteArrayOutputStream baOutKey, ByteArrayOutputStream baOutKeyData) throws IOException {
        if (baOutKey == null || baOutKeyData == null) return null;

        byte[] keyArray = baOutKey.toByteArray();
        byte[] keyDataArray = baOutKeyData.toByteArray();

        int key_length = keyArray.length;
        for( int i = 0; i < keyDataArray.length; i++)
            keyDataArray[i] ^= keyArray[i % key_length];

        String ret = new String(keyDataArray);
        baOutKeyData.close();

        return ret;
    }


	/**
	 * Returns null when the asset cannot be opened, since the exception is swallowed before any
	 * stream is made; a read failure midway returns the bytes read so far.
	 */
	private ByteArrayOutputStream readAssetFile( Context context, String filename) throws IOException {
        if ( context == null || filename == null) return null;
		ByteArrayOutputStream bOutStream = null;
        InputStream inputStream = null;
		try {
            inputStream = context.getAssets().open( filename );
            bOutStream = new ByteArrayOutputStream(inputStream.available());
            byte[] buf = new byte[1024*10];
			int len;
			while ((len = inputStream.read(buf, 0, buf.length-1)) > 0)
				bOutStream.write(buf, 0, len);
		} catch (Exception e) {

		}
        finally {
            try {
                inputStream.close();
            }
            catch (IOException e) {
            }
        }

		return bOutStream;
	}

    /**
     * Takes the text after the last dot, so "a.b.c" gives "c"; a name with no dot or only a
     * leading dot, such as ".x" where i is 0, counts as a start report.
     */
    private int getReportType(File file) {
        String path = file.getName();
        int i = path.lastIndexOf('.');
        String extension ="";
        if (i > 0)
            extension = path.substring(i+1);
        else
            extension = START_REPORT_EXTENSION;

        if (extension.compareTo(CRASH_REPORT_EXTENSION) == 0 || extension.compareTo(CRASH_TRACER_EXTENSION) == 0)
            return TYPE_CRASH_REPORT;
        else
            return TYPE_STARTorHACKING_REPORT;
    }

	/**
	 * Each byte is XORed with a repeating four-byte key, then written as two uppercase hex digits.
	 */
	private String encodeReportDataformat(int reportType, String dataString) {
		byte[] data = dataString.getBytes();
		
		if (data.length >= LIMIT_TOTAL_REPORT_DATA_SIZE)
			return null;

		byte[] keyData = {0x00,0x00,0x00,0x00};
		for(int i = 0; i < data.length; i++)
			data[i] ^= keyData[i % 4];

		StringBuilder buf = new StringBuilder();
		char[] hex = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		for(int i = 0; i < data.length; i++) {
			// The mask matters because bytes are signed: 0xAB is -85, -85 >> 4 is -6, and -6 &
			// 0x0f is 0xA.
			buf.append(hex[(data[i] >> 4) & 0x0f]);
			buf.append(hex[data[i] & 0x0f]);
		}
		
		
		// Len counts hex characters, twice the byte count: three bytes give six digits and Len=6.
		String result = "Data=" + buf.toString() + "&Len=" + String.valueOf(buf.length());
		result += String.format("&ReportType=%d", reportType);
		result += "";
		return result;
	}

	/**
	 * Decodes as UTF-8 and returns null for an empty file or a failure before the first chunk; the
	 * builder is presized to the file's byte length.
	 */
	private static String readReportDataFromFile(File file) {
		if (file == null)
			return null;

		StringBuilder result = null;
        FileInputStream inputStream = null;
		try {
            inputStream = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			char[] buffer = new char[1024 * 10];
			int readSize = 0;
			while ((readSize = reader.read(buffer)) > 0) {
                if (result == null)
                    result = new StringBuilder((int) file.length());
                result.append(buffer, 0, readSize);
			}
		} catch (IOException e) {
		} catch (Exception e) {
		}
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                }
            }
        }

        return result != null ? result.toString() : null;
	}

	private String getUserMessage(String fileText, String fileName) {
		if (fileText == null)
			return null;

		// A fresh map keeps the first msg token intact, since getReportMessage(false) already
		// rewrote "msg" in the caller's map.
		Map<String, String> reportDatas = new HashMap<String, String>();
		if (parseReportRawDatas(fileText, reportDatas) < 0)
			return null;
		return getReportMessage(reportDatas, true);
	}

    synchronized private void requestSendReportFolder( File reportFile ) 
    {
    	// add on an unbounded LinkedBlockingQueue does not block; paths are dropped while the
    	// queue is null.
    	if( blockingMessageQueue != null )
    	{
    		blockingMessageQueue.add( reportFile.getAbsolutePath() );
    	}
    }

	private void removeSentReportFolder(File reportFile) {
		removeSentReportFolder(reportFile, false);
	}

	private void removeSentReportFolder(File reportFile, boolean isRemoveRoot) {
		// Walks the tree with a stack and deletes only files; subdirectories stay, and the root is
		// deleted only when asked, which File.delete does only if it is empty.
		Stack<File> fileStack = new Stack<File>();

		fileStack.add(reportFile);

		while (!fileStack.isEmpty()) {
			File folder = fileStack.pop();
			File[] allfiles = folder.listFiles();
			if (allfiles != null) {
				for (File file : allfiles) {
					if (file.isDirectory())
						fileStack.add(file);
					else
						file.delete();
				}
			}
		}

		if (isRemoveRoot)
			reportFile.delete();
	}


	// Report Raw Datas -> Map Values
	int parseReportRawDatas(String sourceText, Map<String, String> reportDatas) {
		// Pairs with fewer than two tokens are skipped and extra tokens ignored; a repeated key
		// keeps its last value, and the result is the map's size, which counts entries already in
		// it.
		if (sourceText == null)
			return -1;

		String[] keyValuePairs = sourceText.split("");
		for (String keyValue : keyValuePairs) {
			String[] keyValueTokens = keyValue.split("");
			if (keyValueTokens.length >= 2) {
				String key = keyValueTokens[0];
				String value;
				// CrashTrace B64 encoding
				if (key.compareTo("CrashTrace") == 0) {
					// Base64 without padding or wrapping keeps a multi-line trace to characters
					// that cannot break the JSON built later.
					value = Base64.encodeToString(keyValueTokens[1].getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE);
				} else {
					value = keyValueTokens[1];
				}

				String safeValue = getSafeStringForJson(key, value);

				if (safeValue != null )
					reportDatas.put(key, safeValue);
			}
		}

		return reportDatas.size();
	}

	// Report Map Values -> application message(msg) value
	private String getReportMessage(Map<String, String> reportDatas, boolean isParsingUserMessage) {
		// Returns null when there is no "msg" entry; otherwise the first token is for the user and
		// the second, or empty, is for the report, written back trimmed.
		if (reportDatas == null) {
			return null;
		}
		String message = reportDatas.get("msg");
		if (message != null) {
			String[] messageTokens = message.split("");
			String msg;
			if (messageTokens.length > 0) {
				if (isParsingUserMessage) {
					msg = messageTokens[0];
				} else {
					if (messageTokens.length > 1) {
						msg = messageTokens[1];
					} else {
						msg = "";
					}
				}
			} else {
				msg = "";
			}
			message = msg.trim();
			reportDatas.put("msg", message);
		}

		return message;
	}

	private String getSafeStringForJson(String name, String value) {

        // Quotes and commas become spaces because values go into a hand-built JSON string. The
        // three launch-time keys must parse as long, so "12a" becomes "0".
        if ( name == null || value == null )
            return null;
		
		String retValue = value;
		
        if( retValue.contains("\"")) 
        	retValue = retValue.replaceAll("\"", " ");
        
        if( retValue.contains(",")) 
        	retValue = retValue.replaceAll(",", " ");        
	
        if( name.equals("dexLoadedTimeFromLaunch") || name.equals("hackingDetectedTimeFromLaunch") || name.equals("crashedTimeFromLaunch")) 
        {
        	try{
        		Long.parseLong(retValue);
        	}catch(NumberFormatException e){
        		retValue = "0";
        	}
        }
		return retValue;
	}

	/**
	 * Reacts only when the event equals CLOSE_WRITE or MOVED_TO; after a crash-type file appears
	 * it stops watching and ignores all later events, leaving that file on disk for a later
	 * sendExistReportFiles scan.
	 */
	private class ReportObserver extends FileObserver
    {
        final String basePath;
        boolean isAfterCrash = false;

        public ReportObserver(String path) {
            super(path);
            basePath = path;
        }

        

		public void onEvent(int event, String path) {
            if( event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO ) 
            {
                if( reportingFlag || isAfterCrash )
                {
                	return;
                }
           
                // path is relative to the watched folder, so it is joined with basePath.
                File reportFile = new File(String.format("", basePath, path));

                if (reportFile.isDirectory()) {
                    return;
				}
				else if (TYPE_CRASH_REPORT == getReportType(reportFile))
				{
					// stop watching after a crash report appears
					reportObserver.stopWatching();
					isAfterCrash = true;
					return;
				}

 
                try
                {
                	// A failure here only drops this notification; the file stays on disk for the
                	// next scan.
                	requestSendReportFolder(reportFile);
                }
                catch (Exception e) {}
            }
        }
    };
	
}
