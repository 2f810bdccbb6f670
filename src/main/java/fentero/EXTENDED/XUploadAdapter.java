/*
 * Uploads a file as a multipart HTTP POST on a background task while a horizontal progress dialog
 * shows the percentage sent, then parses the XML reply into a plist with XMLPROP and hands it to
 * afterLoadData together with the original command parameters. Progress flows from
 * CountingOutputStream, which wraps the stream that CustomMultiPartEntity writes to, through a
 * ProgressListener that turns bytes into a percentage, to publishProgress and the dialog. A second
 * path, postToUrl and the loadData Runnable, posts raw XML text instead and delivers its parsed
 * reply the same way. applyCommand must set parent before the task starts, because the dialog is
 * built from it.
 */
package fentero.EXTENDED;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAdapter;
import fentero.ANDROID.XMLPROP;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class XUploadAdapter extends XAdapter{
	/**
	 * Shared with the upload task, which overwrites it with the "fileName" entry on each upload.
	 */
	String fileName=null;
	String progressMessage="Uploading ...";
	
	/**
	 * Sends xmlData as a text/xml body and reads the whole reply line by line; any exception is
	 * logged and gives null instead of a partial reply.
	 */
	public String postToUrl(String urlPath,String xmlData) {
		try {
			URL url = new URL(urlPath);
			URLConnection connection = url.openConnection();
			// Enabling output lets getOutputStream be called and makes an HTTP connection send a
			// POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			
			wr.write(xmlData);
			wr.flush();
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			StringBuffer sb = new StringBuffer(2048);
			// readLine drops line terminators, so each line gets its own back.
			while ((line = rd.readLine()) != null) {
				sb.append(line).append("\n");
			}
			rd.close();
			wr.close();
			System.out.println("ADAPTER RECEIVE "+sb.toString());
			return sb.toString();
		} catch (Exception e) {
			System.out.println("postToUrl error "+e.toString());
			return null;
		}
	}
	
	/**
	 * Runs postToUrl, parses the reply and passes the plist to afterLoadData; plist stays null if
	 * any step throws.
	 */
	public class loadData implements Runnable{
		private XUploadAdapter owner=XUploadAdapter.this;
		public Hashtable plist=null;
		private String xmlData=null,url=null;
		private Hashtable params=null;
		
		public loadData(String urlin,String xmlDatain,Hashtable par){
			xmlData=xmlDatain;
			url=urlin;
			params=par;
		}
		@Override
		public void run() {
			try{
				System.currentTimeMillis();
				try{
					String response=owner.postToUrl(url,xmlData);
					// A null reply from postToUrl makes this line throw, which the inner catch
					// logs, so afterLoadData is skipped.
					XMLPROP r=new XMLPROP(new ByteArrayInputStream(response.getBytes()));
					plist=r.getPlist();
					owner.afterLoadData(plist,params);
				}
				catch(Exception e){
					System.out.println("loadData run0 "+e.toString());
				}
			}
			catch(Exception e){
				System.out.println("loadData run1 "+e.toString());
			}
		}
	}
	@Override
	public void applyCommand(Hashtable params, PROTO parent) {
		this.parent=parent;
		try{
			// onPreExecute shows the message, so it is set before the task starts
			if(params.get("message")!=null)progressMessage=(String)params.get("message");
			HttpMultipartPost ht=new HttpMultipartPost();
			// The single table becomes params[0] inside uploadFile.
			ht.execute(new Hashtable[]{params});
		}
		catch(Exception e){MANAGER.log("applyCommand exception:"+e.toString());}
	

	}
	/**
	 * doInBackground runs off the UI thread, while onPreExecute, onProgressUpdate and
	 * onPostExecute run on it, so the dialog is touched only from those three.
	 */
	class HttpMultipartPost extends AsyncTask {
		 
	    private XUploadAdapter adapter=XUploadAdapter.this;
	    private ProgressDialog pd;
	    /**
	     * Set from the finished entity before the request runs, so each progress callback divides
	     * by the full body length.
	     */
	    long totalSize;
	 
	    @Override
	    protected void onPreExecute() {
	        pd = new ProgressDialog(adapter.parent.act);
	        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pd.setMessage(adapter.progressMessage);
	        pd.setCancelable(false);
	        pd.show();    
	    }
	 
	    @Override
	    protected Object doInBackground(Object... params) {
	        return uploadFile((Hashtable[])params);
	    }
	 
	   @SuppressWarnings("deprecation")
	private String uploadFile(Hashtable... params) {  
	        String responseString = null;
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpContext localContext = new BasicHttpContext();
	        try {
	        	Hashtable param=(Hashtable)params[0].get("parameter");
	        	Hashtable extra=(Hashtable)params[0].get("extra");
	    		// Falls back to the "parameter" table nested under "extra" when there is none at
	    		// the top level.
	    		if(param==null&&extra!=null)param=(Hashtable)extra.get("parameter");
	        	adapter.fileName=(String)params[0].get("fileName");
	        	String connectionId=(String)params[0].get("uploadid");
	        	// The target URL is read from the "xmlData" key first, then from "url".
	        	String url=(String)params[0].get("xmlData");
	        	
	    		if(url==null)url=(String)params[0].get("url");
	    		MANAGER.makeParameter(param);
	        		
	            HttpPost httppost = new HttpPost(url);	            
	 
	            CustomMultiPartEntity entity = new CustomMultiPartEntity(new ProgressListener() {
	                    @Override
	                    public void transferred(long num) {
	                        // Example: 5000 of 20000 bytes gives 5000/20000.0 = 0.25, times 100 =
	                        // 25 percent.
	                        publishProgress(new Integer[]{(int) ((num / (float) totalSize) * 100)});
	                    }
	            });
	            
	            // The "uploadid" value names the form part that carries the file.
	            entity.addPart(connectionId,new FileBody(new File(adapter.fileName)));
	 
	            totalSize = entity.getContentLength();
	            httppost.setEntity(entity);
	 	            // Making server call
	            HttpResponse response = httpclient.execute(httppost, localContext);
	            HttpEntity r_entity = response.getEntity();
	 
	                // Server response
	                responseString = EntityUtils.toString(r_entity);
	    			MANAGER.log("RETURN:"+responseString);
	    			XMLPROP p=new XMLPROP(new ByteArrayInputStream(responseString.getBytes()));
	    			Hashtable sp=p.getPlist();
	    			// Runs on the background thread and receives the whole original table, not
	    			// just the nested parameters.
	    			adapter.afterLoadData(sp,params[0]);
	 
	        } catch (Exception e) {
	        	// Any failure yields a null result, and onPostExecute still closes the dialog.
	        	System.out.println(e);
	        	responseString = null;
	        }
	 
	        return responseString;
	    }

	    protected void onPostExecute(Object result) {
	        pd.dismiss();
	    }
	 
	    @Override
	    protected void onProgressUpdate(Object... progress) {
	       // The cast holds because publishProgress receives an Integer[], which arrives here as
	       // the varargs array.
	       pd.setProgress(((Integer[])progress)[0]); 
	    }
	    
	}
	
	/**
	 * Identical to MultipartEntity except that its body is written through a byte counter.
	 */
	class CustomMultiPartEntity extends MultipartEntity {
	    private final ProgressListener listener;
	 
	    public CustomMultiPartEntity(final ProgressListener listener) {
	        super();
	        this.listener = listener;
	    }
	 
	    public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
	        super(mode);
	        this.listener = listener;
	    }
	  
	    public CustomMultiPartEntity(HttpMultipartMode mode,final String boundary, final Charset charset, final ProgressListener listener) {
	        super(mode, boundary, charset);
	        this.listener = listener;
	    }
	 
	    @Override
	    public void writeTo(OutputStream outstream) throws IOException {
	        // Every byte of the multipart body, boundaries and headers included, passes through
	        // the counter, so the count can reach the content length.
	        super.writeTo(new CountingOutputStream(outstream, this.listener));
	    }
	}
	 
	public interface ProgressListener {
	    void transferred(long num);
	}
	 
	/**
	 * Keeps a running byte total from construction on and reports the new total after every write.
	 */
	public static class CountingOutputStream extends FilterOutputStream {
	 
	    private final ProgressListener listener;
	    private long bytesWritten;
	 
	    public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
	        super(out);
	        this.listener = listener;
	        this.bytesWritten = 0;
	    }
	 
	    /**
	     * Forwards the whole range in one call and adds its length once, so a bulk write gives one
	     * progress report rather than one per byte.
	     */
	    public void write(byte[] buffer, int offset, int length) throws IOException {
	        out.write(buffer, offset, length);
	        bytesWritten += length;
	        listener.transferred(bytesWritten);
	    }
	 
	    public void write(int oneByte) throws IOException {
	        out.write(oneByte);
	        bytesWritten++;
	        listener.transferred(bytesWritten);
	    }
	}
}
