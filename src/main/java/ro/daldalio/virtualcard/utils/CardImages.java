/*
 * Synchronises the front and back images of a user's cards between local picture files, the
 * UserCardsTable rows that track them, and a remote web service reached through Constants
 * endpoints with the login token held in SerifulStelar. sendPictureToServer pushes one card's
 * pending sides (status -1), either by deleting them on the server or by uploading them, and may
 * then call getFromServer to pull that card's images back. getFromServer downloads one card's
 * images, and getUpdateFromServer walks the server's list of image dates for all cards,
 * downloading or flagging each side. Every entry point first reloads SerifulStelar.userId and
 * token from UserTable when they are stale. All database writes go through the shared static uct
 * table, and each write is preceded by waitUserCardTable, which reopens that table when it is not
 * accessible.
 */
package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.services.GetDataService;

/**
 * Static helper class whose methods share the static uct field, so a call that reassigns or closes
 * it changes the table seen by any other method running at the same time.
 */
public class CardImages {
	
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    
    /**
     * Pushes the pending front and back images of local card cid. It returns "1" when a server
     * image was written to the phone, or when neither side had a stored date and getFromServer was
     * run; otherwise it returns null, and a successful upload on its own leaves it null. A side is
     * handled only when its *_image_sended column is -1. A dated side whose file is gone is
     * deleted on the server, and a side whose file exists is queued for a multipart upload. The
     * server may answer either request with its own image, which then replaces the local one.
     */
    public static String sendPictureToServer(Context context, Integer cid){
    	String result = null;
    	
    	
    	// A null token ends the call before any database access; an empty token is reloaded below
    	// instead.
    	if (SerifulStelar.token==null) return null;
    	
        UserTable ut = new UserTable(context);
    	ut.open();

		 int u_id = ut.fetchLastAuthenticatedUser();	 
		 // The cached token is reloaded when the last authenticated user differs from the cached
		 // userId or the cached token is empty, so a user switch picks up that user's token.
		 if (SerifulStelar.userId!=u_id || SerifulStelar.token.isEmpty()){
			 SerifulStelar.userId = u_id;			 	
			 SerifulStelar.token = ut.fetchUserLoginToken(SerifulStelar.userId);
		 }  	 
		 
		 ut.close();
		 
		 // An empty token after the reload stops the sync with null.
		 if (SerifulStelar.token.isEmpty()) return null;
		 
		 // Assigns the shared static table, which waitUserCardTable may replace with a new
		 // instance before later writes.
		 uct = new UserCardsTable(context);
		uct.open();

		Cursor mCursor = uct.fetchCard(cid);

		if (mCursor != null) {
			// An unknown cid returns null with the cursor closed.
			if (mCursor.getCount()==0) { mCursor.close(); return null; }
			
			mCursor.moveToFirst();

			// A card without a server id (null or 0) has no server record to attach images to, so
			// null is returned before any network call.
			if (mCursor.isNull(mCursor.getColumnIndex("server_c_id")) || mCursor.getInt(mCursor.getColumnIndex("server_c_id"))==0){
				mCursor.close();
				return null;
			}

			TimeZone timeZone = TimeZone.getTimeZone("GMT");
			Calendar calendar; 
		    // This formatter has no time zone set, so stored last-update strings are parsed in the
		    // device's default zone.
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			
		    // Collects the sides to upload, keyed "front" and "back", each holding that side's
		    // last-update time in whole seconds. It is sent as the "date" form field, and its size
		    // decides whether an upload happens at all.
		    JSONObject json = new JSONObject();
		    
			String filePath = "";
			String filePathBack = "";
			File picFile = null;
			
			File bPicFile = null;
					
		    // Only a front marked -1, meaning not yet in step with the server, gets a local file
		    // path; otherwise picFile stays null and filePath stays empty.
		    if (mCursor.getInt(mCursor.getColumnIndex("face_image_sended"))==-1){
		    	//avem poza ne sincronizata pe server				
				filePath = SerifulStelar.getCardPicture(context, cid, 0);
				picFile = new File(filePath);
			}
			
		    if (mCursor.getInt(mCursor.getColumnIndex("face_image_sended"))==-1){
		    	
		    	// Enters when the front has a stored date, or has no date but its file exists. A
		    	// front with neither has nothing to send or delete, so its path is cleared in the
		    	// else branch.
		    	if (mCursor.getString(mCursor.getColumnIndex("face_image_last_update"))!=null ||
		    			(mCursor.getString(mCursor.getColumnIndex("face_image_last_update"))==null && picFile!=null && picFile.exists())){
					Date date_picLast = null;
					long date_picLastMS = 0;
					
					// An undated front that exists on disk is reported with the epoch, so its
					// "front" value is 0 seconds, while date_picLastMS stays 0.
					if (mCursor.getString(mCursor.getColumnIndex("face_image_last_update"))==null)
						date_picLast= new Date(0);
					else try {
						// date_picLast feeds only the upload value; the millisecond column is what
						// delete requests and stamp fallbacks use.
						date_picLast = dateFormat.parse(mCursor.getString(mCursor.getColumnIndex("face_image_last_update")));			
						date_picLastMS = mCursor.getLong(mCursor.getColumnIndex("face_image_last_update_ms"));
					} catch (ParseException e2) {
						e2.printStackTrace();
					}
					
					try {
						
						// A dated front whose file is missing is treated as removed locally, so
						// the server is asked to delete its copy. For example, a stored
						// date_picLastMS of 1700000000123 is sent as date=1700000000, next to
						// curr, the current UTC time in seconds.
						if (mCursor.getString(mCursor.getColumnIndex("face_image_last_update"))!=null &&
								(picFile==null || (picFile!=null && !picFile.exists()))) {
    						
							String url = Constants.WS_USER_CARD_IMAGE_DEL+SerifulStelar.token+"&type=front&id="+
								mCursor.getInt(mCursor.getColumnIndex("server_c_id"))+"&date="+ (int)(date_picLastMS/1000)+"&curr="+(int)(SerifulStelar.currentUTCTime()/1000);
							
							// The returned text is parsed as a JSON object with a "response"
							// member below; a body that is not JSON ends this branch at the
							// JSONException catch.
							String _rr = GetDataService.getContents(url, null);
							
							JSONObject response = null;
							JSONObject jo_error = null;
							JSONObject jo_message = null;
							
							try {
								JSONObject resp_json_obj = new JSONObject(_rr);

								response = resp_json_obj.optJSONObject("response");
						
								if (response != null) {
									jo_error = response.optJSONObject("error");
									if (jo_error!=null)
									{
										// Error code 302 with a message object makes the server's
										// image win: its "image" value is written to the front
										// file, and the server's "date" becomes the stored front
										// time with status 1.
										if (jo_error.optInt("code")==302){
											jo_message = response.optJSONObject("message");
											if (jo_message!=null){
												// A path containing "face_u" (in any case) is
												// replaced by a freshly generated name in the card
												// picture directory, so the download does not write
												// to that path.
												if (filePath.toLowerCase().contains("face_u")){
    												filePath = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
    											} 
												
												if (SerifulStelar.copyImageToPhone(jo_message.getString("image"), filePath)){
													
													// The server sends seconds, and multiplying by 1000
													// gives the milliseconds stored in the _ms column;
													// for example, 1700000000 becomes 1700000000000.
													long date_ms = jo_message.getLong("date")*1000;
													calendar = Calendar.getInstance();
													calendar.setTimeZone(timeZone); 
													calendar.setTimeInMillis(date_ms);
													Date serv_upd_date = calendar.getTime();  
													
													try
													{
														// Makes sure uct is usable before the writes, since
														// the table may have been closed or replaced; a
														// failure is reported to Crashlytics and does not
														// stop the sync.
														waitUserCardTable(context);
														uct.updateFaceImageLastUpdate(cid, serv_upd_date, 1, date_ms);
														uct.updateCardImageName(cid, true, filePath.substring(filePath.lastIndexOf("/") + 1));
													}
													catch (Exception e)
													{
														FirebaseCrashlytics iInstance = FirebaseCrashlytics.getInstance();
														iInstance.log("Sync problem " + cid);
														iInstance.recordException(e);
													}
													// "1" tells the caller that the local front now
													// holds the server's image.
													result = "1";

												}
												
												
											}
											
											
										}
									} else {
										// With no error object, "ok" equal to 1 confirms the
										// delete. The front is marked 1 with the server's "date"
										// when present, otherwise with the local date, and its
										// stored image name is cleared.
										int error_code = response.optInt("ok");
										if (error_code==1)
                                        {
                                            try
                                            {
                                                waitUserCardTable(context);
                                                if (response.has("date"))
                                                {
                                                    long date_ms = response.getLong("date") * 1000;
                                                    calendar = Calendar.getInstance();
                                                    calendar.setTimeZone(timeZone);
                                                    calendar.setTimeInMillis(date_ms);
                                                    Date date_pic = calendar.getTime();
                                                    uct.updateFaceImageLastUpdate(cid, date_pic, 1, date_ms);
                                                }
                                                else
                                                {
                                                    uct.updateFaceImageLastUpdate(cid, date_picLast, 1, date_picLastMS);
                                                }
                                                uct.updateCardImageName(cid, true, (String)null);
                                            }
                                            catch (Exception e)
                                            {
                                                FirebaseCrashlytics iInstance = FirebaseCrashlytics.getInstance();
                                                iInstance.log("Sync problem " + cid);
                                                iInstance.recordException(e);
                                            }
                                        }
									}
								}
							}	
							catch (JSONException e)
							{
							    e.printStackTrace();
							}
							catch (android.net.ParseException e)
							{
							    e.printStackTrace();
							}
							// Clearing the path keeps a deleted or downloaded front out of the
							// multipart upload below.
							filePath = "";
						}
						else if (picFile.exists()){														
							
							// The front file exists, so it is queued for upload with its
							// last-update time in seconds; for example, a date at 1700000000000 ms
							// is queued as 1700000000.
							json.put("front", (int)(date_picLast.getTime()/1000));
							
						}
						else {
							filePath = "";
						}
						
						
				    } catch (JSONException e){
				    	e.printStackTrace();
				    	
				    }

		    	}
		    	else {
		    		filePath = "";
		    	}
            }
		    
		    
		    // The back side repeats the front logic step for step, using the back_* columns,
		    // type=back, filePathBack and bPicFile.
		    if (mCursor.getInt(mCursor.getColumnIndex("back_image_sended"))==-1){
		    	//avem poza ne sincronizata pe server
				filePathBack = SerifulStelar.getCardPicture(context, cid, 1);
				bPicFile = new File(filePathBack);
				
			}
			
		      	
		    if (mCursor.getInt(mCursor.getColumnIndex("back_image_sended"))==-1){
		    	
		    	if (mCursor.getString(mCursor.getColumnIndex("back_image_last_update"))!=null ||
		    			(mCursor.getString(mCursor.getColumnIndex("back_image_last_update"))==null && bPicFile!=null && bPicFile.exists())){
					Date date_picLast = null;
					long date_picLastMS =0;
					
					if (mCursor.getString(mCursor.getColumnIndex("back_image_last_update"))==null)
						date_picLast= new Date(0);
					else {
						 
						try {
							date_picLast = dateFormat.parse(mCursor.getString(mCursor.getColumnIndex("back_image_last_update")));			
							date_picLastMS =  mCursor.getLong(mCursor.getColumnIndex("back_image_last_update_ms"));
						} catch (ParseException e2) {
							e2.printStackTrace();
						}
					}
					
					try {
						
						if (mCursor.getString(mCursor.getColumnIndex("back_image_last_update"))!=null &&
								(bPicFile==null || (bPicFile!=null && !bPicFile.exists()))) {
    						
							// Same delete request as for the front, with type=back; date and curr
							// are seconds as above.
							String url = Constants.WS_USER_CARD_IMAGE_DEL+SerifulStelar.token+"&type=back&id="+
								mCursor.getInt(mCursor.getColumnIndex("server_c_id"))+"&date="+ (int)(date_picLastMS/1000)+"&curr="+(int)(SerifulStelar.currentUTCTime()/1000);
							
							String _rr = GetDataService.getContents(url, null);
							
							JSONObject response = null;
							JSONObject jo_error = null;
						
							try {
								JSONObject resp_json_obj = new JSONObject(_rr);
								
								response = resp_json_obj.optJSONObject("response");
						
								if (response != null) {
									jo_error = response.optJSONObject("error");
									if (jo_error!=null)
									{
										if (jo_error.optInt("code")==302){
											JSONObject jo_message = response.optJSONObject("message");
											if (jo_message!=null){
												if (filePathBack.toLowerCase().contains("face_u")){
                                                    filePathBack = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
                                                }
												
												if (SerifulStelar.copyImageToPhone(jo_message.getString("image"), filePathBack)){
													long date_ms = jo_message.getLong("date")*1000;
													calendar = Calendar.getInstance();
													calendar.setTimeZone(timeZone); 
													calendar.setTimeInMillis(date_ms);
													Date serv_upd_date = calendar.getTime();  
													
													try
													{
														waitUserCardTable(context);
														uct.updateBackImageLastUpdate(cid, serv_upd_date, 1, date_ms);
														uct.updateCardImageName(cid, false, filePathBack.substring(filePathBack.lastIndexOf("/") + 1));
													}
													catch (Exception e)
													{
														FirebaseCrashlytics iInstance = FirebaseCrashlytics.getInstance();
														iInstance.log("Sync problem " + cid);
														iInstance.recordException(e);
													}
													result = "1";

												}
												else {
													// A failed back download sets result to null, even
													// when the front step had already set it to "1".
													result = null;
												}
												
												
											}
											
											
										}
									} else {
										int error_code = response.optInt("ok");
										if (error_code==1)
                                        {
                                            try
                                            {
                                                waitUserCardTable(context);
                                                if (response.has("date"))
                                                {
                                                    long date_ms = response.getLong("date") * 1000;
                                                    calendar = Calendar.getInstance();
                                                    calendar.setTimeZone(timeZone);
                                                    calendar.setTimeInMillis(date_ms);
                                                    Date date_pic = calendar.getTime();
                                                    uct.updateBackImageLastUpdate(cid, date_pic, 1, date_ms);
                                                }
                                                else
                                                {
                                                    uct.updateBackImageLastUpdate(cid, date_picLast, 1, date_picLastMS);
                                                }
                                                uct.updateCardImageName(cid, false, (String)null);
                                            }
                                            catch (Exception e)
                                            {
                                                FirebaseCrashlytics iInstance = FirebaseCrashlytics.getInstance();
                                                iInstance.log("Sync problem " + cid);
                                                iInstance.recordException(e);
                                            }
                                        }
                                    }
								}
							}	
							catch (JSONException e)
							{
							    e.printStackTrace();
							}
							catch (android.net.ParseException e)
							{
							    e.printStackTrace();
							}
							// Keeps a deleted or downloaded back out of the upload.
							filePathBack = "";
						}
						else if (bPicFile.exists()){														
							
							json.put("back", (int)(date_picLast.getTime()/1000));
							
						}
						else {
							filePathBack = "";
						}
						
						
				    } catch (JSONException e){
				    	e.printStackTrace();
				    	
				    }

		    	}
		    	else {
		    		filePathBack = "";
		    	}
            }
		    
			// An upload is made only when at least one side was queued in json; with neither side
			// queued, the code skips straight to the final check.
			if (json.length()>0){
				HttpURLConnection connection = null;	    	
				DataOutputStream outputStream = null;
				InputStream inputStream = null;
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				// Fixed boundary: each part opens with "--" + boundary + CRLF, and a closing line
				// of "--" + boundary + "--" follows each file part.
				String boundary =  "*****";
				int bytesRead, bytesAvailable, bufferSize;
				byte[] buffer;
				// Largest chunk read from a file at once: 1 * 1024 * 1024 = 1048576 bytes.
				int maxBufferSize = 1*1024*1024;	   
				
				try
				{
					// The card is identified by its server id, not the local cid, and the token
					// travels in the URL.
					URL url = new URL(Constants.WS_USER_CARD_IMAGE_SAVE+SerifulStelar.token+"&id="+mCursor.getInt(mCursor.getColumnIndex("server_c_id")));
					connection = (HttpURLConnection) url.openConnection();
						               
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
				               
					connection.setRequestMethod("POST");
					
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("ENCTYPE", "multipart/form-data");
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
					// Each queued side's local path is also sent as a request header named after
					// that side.
					if (filePath!="" && json.optString("front")!=null)
						connection.setRequestProperty("front", filePath);
					if (filePathBack!="" && json.optString("back")!=null)
						connection.setRequestProperty("back", filePathBack);
					
		            outputStream = new DataOutputStream(connection.getOutputStream());
		            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		            // The "date" part carries the JSON text of the queued sides, for example
		            // {"front":0,"back":1700000000} when an undated front and a dated back are
		            // both sent.
		            outputStream.writeBytes("Content-Disposition: form-data; name=\"date\"" + lineEnd);
		            outputStream.writeBytes(lineEnd);		          
		            outputStream.writeBytes(json.toString());
		            outputStream.writeBytes(lineEnd);
		            
		            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		            
		            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		            // The "curr" part holds the current UTC time in seconds, as in the delete
		            // requests.
		            outputStream.writeBytes("Content-Disposition: form-data; name=\"curr\"" + lineEnd);
		            outputStream.writeBytes(lineEnd);		          
		            outputStream.writeBytes((int)(SerifulStelar.currentUTCTime()/1000)+"");
		            outputStream.writeBytes(lineEnd);
		            
		            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		            
		            // The front file follows as a binary part whose filename is the full local
		            // path.
		            if (filePath!="" && json.optString("front")!="") {		            	
			            FileInputStream fileInputStream = new FileInputStream( new File(filePath) );
			            try {
			            
			            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			            outputStream.writeBytes("Content-Disposition: form-data; name=\"front\";filename=\"" + filePath + "\"" + lineEnd);
			            outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			            outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
			            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			            outputStream.writeBytes(lineEnd);
			            
			            // Chunk size comes from available(), capped at maxBufferSize. For a 2.5
			            // MiB file where available() reports the remaining bytes, the loop writes
			            // 1 MiB, 1 MiB and 0.5 MiB; available() then gives 0, the 0-byte read
			            // returns 0 and the loop stops.
			            bytesAvailable = fileInputStream.available();
			            bufferSize = Math.min( bytesAvailable, maxBufferSize );
			            buffer = new byte[bufferSize];
			            // Read file
			            bytesRead = fileInputStream.read( buffer, 0, bufferSize );
			            
			            while ( bytesRead > 0 )
			            {
			                outputStream.write( buffer, 0, bufferSize );
			                bytesAvailable = fileInputStream.available();
			                bufferSize = Math.min( bytesAvailable, maxBufferSize );
			                bytesRead = fileInputStream.read( buffer, 0, bufferSize );
			            }
			            
			            
			            outputStream.writeBytes( lineEnd );
			            outputStream.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd );
			            } finally {
			            fileInputStream.close();
			            }
		            }
		            
		            // The back file is sent the same way, as part "back".
		            if (filePathBack!="" && json.optString("back")!="") {
						FileInputStream fileInputStream_b;
						fileInputStream_b = new FileInputStream( new File(filePathBack) );
						try {
						
			            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			            outputStream.writeBytes("Content-Disposition: form-data; name=\"back\";filename=\"" + filePathBack + "\"" + lineEnd);
			            outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			            outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
			            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			            outputStream.writeBytes(lineEnd);
			            
			            bytesAvailable = fileInputStream_b.available();
			
			            bufferSize = Math.min( bytesAvailable, maxBufferSize );
			            buffer = new byte[bufferSize];
			
			            // Read file
			            bytesRead = fileInputStream_b.read( buffer, 0, bufferSize );
			     
			            while ( bytesRead > 0 )
			            {
			                outputStream.write( buffer, 0, bufferSize );
			                bytesAvailable = fileInputStream_b.available();
			                bufferSize = Math.min( bytesAvailable, maxBufferSize );
			                bytesRead = fileInputStream_b.read( buffer, 0, bufferSize );
			            }
			            outputStream.writeBytes( lineEnd );
			            outputStream.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd );
			            
			            } finally {
			            fileInputStream_b.close();
			            }
		            } 
		            
		            // Responses from the server (code and message)
		            int serverResponseCode = connection.getResponseCode();
		            connection.getResponseMessage();
		            
		            // Only an HTTP 200 answer is read; any other status leaves stored dates and
		            // statuses unchanged.
		            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
		            	inputStream = connection.getInputStream();
		            		
		            	if (inputStream!=null){
		            		String result_str = convertInputStreamToString(inputStream);
		            		JSONObject response = null;
		            		JSONObject ok_json_obj = new JSONObject(result_str);			            
		            		response = ok_json_obj.optJSONObject("response");
		            		JSONObject json_front = null;
		            		JSONObject json_back = null;
		            		JSONObject jo_error = null;
		            		JSONObject jo_message = null;
		            		if (response!=null){
		            			// The reply holds one object per side, "front" and "back", each
		            			// with an optional "error" and a "message"; a side missing from
		            			// the reply is left as it was.
		            			json_front = response.optJSONObject("front");
		            			if (json_front!=null){
		            				jo_message = json_front.optJSONObject("message");
		            				jo_error = json_front.optJSONObject("error");
		            				if (jo_error!=null)
									{
				            			// Error 302 with a message means the server kept its own
				            			// front image. It is downloaded over the local file and
				            			// its date is stored with status 1, as in the delete reply
				            			// above.
				            			if (jo_error.optInt("code")==302 && jo_message != null){
			            					
			            					if (filePath.toLowerCase().contains("face_u")){
                                                filePath = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
                                            }
			            					
			            					if (SerifulStelar.copyImageToPhone(jo_message.getString("image"), filePath)){				            				
			            						
			            						long date_ms = jo_message.getLong("date")*1000;
			            						calendar = Calendar.getInstance();
			            						calendar.setTimeZone(timeZone); 
			            						calendar.setTimeInMillis(date_ms);
			            						Date serv_upd_date = calendar.getTime();    
			            						
			            						try
			            						{
                                                    waitUserCardTable(context);
			            							 uct.updateFaceImageLastUpdate(cid, serv_upd_date, 1, date_ms);
			            							 uct.updateCardImageName(cid, true, filePath.substring(filePath.lastIndexOf("/") + 1));
                                                }
			            						catch (Exception e)
												{
													FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
													crashlytics.log("Sync problem "+cid);
													crashlytics.recordException(e);
												}
			            						result = "1";
			            					}
			            					else {
			            						result = null;
			            					}
											
										}
				            		}
				            		else
				            		{	            			
				            			// Without an error the front upload was accepted: the
				            			// server's message date becomes the stored front time with
				            			// status 1, and the image name is left as it is.
				            			long date_ms = jo_message.getLong("date")*1000;
				            			calendar = Calendar.getInstance();
				            			calendar.setTimeZone(timeZone); 
				            			calendar.setTimeInMillis(date_ms);
				            			Date serv_upd_date = calendar.getTime();  
				            			
				            			try
				            			{
			            					waitUserCardTable(context);
			            					uct.updateFaceImageLastUpdate(cid, serv_upd_date, 1, date_ms);
				            			}
				            			catch (Exception e)
				            			{
				            				FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
				            				crashlytics.log("Sync problem "+cid);
				            				crashlytics.recordException(e);
				            			}
				            		}	            		
				        		}
			            		
			            		// The back reply is handled like the front one, using the back_*
			            		// columns and filePathBack.
			            		json_back = response.optJSONObject("back");
			 			
			            		if (json_back!=null){
			            			jo_message = json_back.optJSONObject("message");
			            			jo_error = json_back.optJSONObject("error");
			            			if (jo_error!=null)
		            				{
		    							if (jo_error.optInt("code")==302 && jo_message != null){
		    								
		    								if (filePathBack.toLowerCase().contains("face_u")){
		                                        filePathBack = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
		                                    }
		    								
		    								if (SerifulStelar.copyImageToPhone(jo_message.getString("image"), filePathBack)){				            				
		    									
		    									long date_ms = jo_message.getLong("date")*1000;
		                						calendar = Calendar.getInstance();
		                						calendar.setTimeZone(timeZone); 
		                						calendar.setTimeInMillis(date_ms);
		                						Date serv_upd_date = calendar.getTime();    
		                						
		                						try
		                						{
		                							 waitUserCardTable(context);
		                							 uct.updateBackImageLastUpdate(cid, serv_upd_date, 1, date_ms);
		                							 uct.updateCardImageName(cid, false, filePathBack.substring(filePathBack.lastIndexOf("/") + 1));
		                                        }
		                						catch (Exception e)
		    									{
		    										FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
		    										crashlytics.log("Sync problem "+cid);
		    										crashlytics.recordException(e);
		    									}
		                						result = "1";
		    								}
		    								else {
		    									result = null;
		    								}
		    											
		    							}
		            					
		            				}
		            				else
		            				{
		    	            			long date_ms = jo_message.getLong("date")*1000;
		    	            			calendar = Calendar.getInstance();
		    	            			calendar.setTimeZone(timeZone); 
		    	            			calendar.setTimeInMillis(date_ms);
		    	            			Date serv_upd_date = calendar.getTime();  
		    	            			
		    	            			try
		    	            			{
		    	            				 waitUserCardTable(context);
		    	            				 uct.updateBackImageLastUpdate(cid, serv_upd_date, 1, date_ms);
		    	            			}
		    	            			catch (Exception e)
		    	            			{
		    	            				FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
		    	            				crashlytics.log("Sync problem "+cid);
		    	            				crashlytics.recordException(e);
		    	            			}
		            				}
			            		}
			            	}
		            	}	    		            
		            }
			        
		            // Streams and the connection are released here on success. If an exception
		            // is thrown above, the finally block below releases them.
		            outputStream.close();
		            // Nulling each reference after closing it stops the finally block from closing
		            // it again.
		            outputStream = null;
		            
		            if (inputStream!=null)
		            	inputStream.close();
		            inputStream = null;
		            
		            connection.disconnect();
		            connection = null;
					
		            
				}catch (MalformedURLException ex)
				{
				    ex.printStackTrace();
				}catch (IOException ioe)
				{
				    ioe.printStackTrace();
				}catch (JSONException e)
				{
				    e.printStackTrace();
				}finally
				{
				    // Runs on both success and failure; each close is guarded on its own, so one
				    // failing close does not skip the others.
				    try { if (outputStream!=null) outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
				    try { if (inputStream!=null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
				    if (connection!=null) connection.disconnect();
				}
				
			}
			// Uses the row as first read, before any update in this call. When both sides were
			// pending and neither had a stored date, the card's images are pulled with
			// getFromServer after the upload attempt, and "1" is returned whatever happened above.
			if (mCursor.getInt(mCursor.getColumnIndex("face_image_sended"))==-1 && mCursor.getString(mCursor.getColumnIndex("face_image_last_update"))==null &&
					mCursor.getInt(mCursor.getColumnIndex("back_image_sended"))==-1 && mCursor.getString(mCursor.getColumnIndex("back_image_last_update"))==null){
				mCursor.close();
				// The table is closed here because getFromServer opens its own instance into the
				// same static field.
				uct.close();
				getFromServer(context, cid);
				return "1";
			}
			mCursor.close();	
			uct.close();	
		}
    	// Null unless one of the download branches above copied a server image to the phone and no
    	// later failed copy reset it.
    	return result;
	}
    
	
    /**
     * Reads the stream line by line into one string, adding "\n" after every line, so a one-line
     * body "{}" becomes "{}\n". The stream is closed in every case, and a read error returns
     * whatever text was collected before it.
     */
    private static String convertInputStreamToString(InputStream inputStream) {
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		StringBuilder result = new StringBuilder();
		
		try {
			while((line = bufferedReader.readLine()) != null)
			result.append(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				   inputStream.close();
				} catch (IOException e) {
				   e.printStackTrace();
				}
		}

		
		return result.toString();

		}

	/**
	 * Card table shared by all methods and replaced by waitUserCardTable when not accessible.
	 * sendPictureToServer and getFromServer assign a new opened instance before use, and
	 * getUpdateFromServer does so only when the reply has an images array.
	 */
	static UserCardsTable uct;
    
	 
	 /**
	  * Replaces one card's local front and back images with the server's copies. An error code 4
	  * reply marks both sides as synced with the card's own last_update time. Otherwise each side
	  * with a message is downloaded and, when the copy works, stamped with the server date, while
	  * a side missing from the reply has its local file deleted and its name cleared, stamped with
	  * the card's last_update.
	  */
	 public static void getFromServer(Context context, Integer cid){
    

		 UserTable ut = new UserTable(context);
    	ut.open();

		 int u_id = ut.fetchLastAuthenticatedUser();	 
		 if (SerifulStelar.userId!=u_id || SerifulStelar.token.isEmpty()){
			 SerifulStelar.userId = u_id;			 	
			 SerifulStelar.token = ut.fetchUserLoginToken(SerifulStelar.userId);
		 }  	 
		 
		 ut.close();
		 
		 // Same token reload as in sendPictureToServer; an empty token ends the call.
		 if (SerifulStelar.token.isEmpty()) return;
		 
		 uct = new UserCardsTable(context);
		uct.open();

		Cursor mCursor = uct.fetchCard(cid);

		if (mCursor != null) {
			// An unknown cid returns without any request.
			if (mCursor.getCount()==0) return;
			
			mCursor.moveToFirst();

			
			// The table is closed before the network work; each later write first calls
			// waitUserCardTable, which opens a new instance while isAccesible reports false.
			uct.close();

			TimeZone timeZone = TimeZone.getTimeZone("GMT");
			Calendar calendar = Calendar.getInstance(timeZone); 
		    
		    long date_ms;
		    long c_update_last;
		    Date serv_upd_date = null;
		    
		    try {
				// last_update is read as a millisecond count stored as text. A null or non-numeric
				// value makes parseLong throw, and the current UTC time is used instead.
				c_update_last = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("last_update")));						
				calendar.setTimeInMillis(c_update_last);
		    } catch (Exception e) {
				c_update_last = SerifulStelar.currentUTCTime();
				calendar.setTimeInMillis(c_update_last);
			}
		    // serv_upd_date and c_update_last are the stamp for every branch below that has no
		    // server date of its own.
		    serv_upd_date = calendar.getTime();
			
			try	{
				HttpURLConnection connection = null;	    	
				
				// The card is requested by its server id, with the token in the URL.
				URL url = new URL(Constants.WS_USER_CARD_IMAGE_GET+SerifulStelar.token+"&id="+mCursor.getInt(mCursor.getColumnIndex("server_c_id")));
				connection = (HttpURLConnection) url.openConnection();
					               
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				               
				connection.setRequestMethod("GET");
					
				connection.setRequestProperty("Connection", "Keep-Alive");
				
		            
				// Responses from the server (code and message)
				int serverResponseCode = connection.getResponseCode();
				connection.getResponseMessage();
				
				
				// Only a 200 answer changes anything; other statuses and the caught exceptions
				// leave the row as it was.
				if (serverResponseCode == HttpURLConnection.HTTP_OK) {
					
					InputStream inputStream = (InputStream) connection.getInputStream();
					if (inputStream!=null){
						String result_str = convertInputStreamToString(inputStream);
			    		
			    		JSONObject ok_json_obj = new JSONObject(result_str);
						JSONObject response = null;

			    		response = ok_json_obj.optJSONObject("response");
							
	    				if (response != null) {
	    					JSONObject jo_error = null;

	    					jo_error = response.optJSONObject("error");
							if (jo_error!=null)
							{
								// Error code 4 stamps both sides with the card's last_update and
								// status 1 without touching files; any other error code does
								// nothing.
								if (jo_error.optInt("code")==4){
									try
			    					{
				    					waitUserCardTable(context);
				    					uct.updateFaceImageLastUpdate(cid, serv_upd_date, 1, c_update_last);
				    					uct.updateBackImageLastUpdate(cid, serv_upd_date, 1, c_update_last);
				    				}
				    				catch (Exception e)
									{
				    					FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
				    					crashlytics.log("Sync problem "+cid);
										crashlytics.recordException(e);
									}
														
								}																
							}									
		    				else {
		    					uct.fetchCardObj(cid);

			    				JSONObject jo_mess = null;
			    								
			    				//front
			    				JSONObject json_front = response.optJSONObject("front");	    
			    				if (json_front!=null) {
			    					jo_mess = json_front.optJSONObject("message");
				    				if (jo_mess!=null){				    					
				    					// The existing front path is reused unless it contains
				    					// "face_u", in which case a newly generated name is used.
				    					String filePath = SerifulStelar.getCardPicture(context, cid, 0);
										if (filePath.toLowerCase().contains("face_u")){
				    						filePath = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
				    					} 
				    					
				    					
										// On a failed copy the front row is left unchanged.
										if (SerifulStelar.copyImageToPhone(jo_mess.getString("image"), filePath)){
				    						
				    						date_ms = jo_mess.getLong("date")*1000;
				    						
				    						calendar = Calendar.getInstance(timeZone);
				    						calendar.setTimeInMillis(date_ms);
				    						Date serv_upd_date_img_face = calendar.getTime();
				    						
				    						try
				    						{
				    							waitUserCardTable(context);
				    						 uct.updateFaceImageLastUpdate(cid, serv_upd_date_img_face, 1, date_ms);
				    						
				    						uct.updateCardImageName(cid, true, filePath.substring(filePath.lastIndexOf("/") + 1));
				    						}
				    						catch(Exception e)
				    						{
					    						FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
				    							crashlytics.log("Sync problem "+cid);
												crashlytics.recordException(e);
				    						}
				    					}
				    					
				    				}			
			    				}
			    				else
			    				{		    					
			    					
			    					// With no "front" object in the reply, the local front file is
			    					// deleted and the row is marked 1 with a null image name,
			    					// stamped with the card's last_update.
			    					String filePath = SerifulStelar.getCardPicture(context, cid, 0);
		    						File fDel = new File(filePath);
		    						fDel.delete();
		    						
		    						try
		    						{
		    							waitUserCardTable(context);
		    							uct.updateFaceImageLastUpdate(cid, serv_upd_date, 1, c_update_last);
		                                uct.updateCardImageName(cid, true, (String)null);
		                            }
		    						catch(Exception e)
									{
		    							FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
		    							crashlytics.log("Sync problem "+cid);
										crashlytics.recordException(e);
									}
			    				}
			    				
		    				
			    				//back
			    				JSONObject json_back = response.optJSONObject("back");
			    				// The back side follows the same three cases as the front:
			    				// download on a message, nothing when there is no message, removal
			    				// when the object is absent.
			    				if (json_back!=null) { 
				    				jo_mess = json_back.optJSONObject("message");
				    				if (jo_mess!=null){
				    					String filePathBack = SerifulStelar.getCardPicture(context, cid, 1);
										if (filePathBack.toLowerCase().contains("face_u")){
				    						filePathBack = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
				    					} 
										
										if (SerifulStelar.copyImageToPhone(jo_mess.getString("image"), filePathBack)){
				    						
				    						date_ms = jo_mess.getLong("date")*1000;
				    						
				    						calendar = Calendar.getInstance(timeZone);
				    						calendar.setTimeInMillis(date_ms);
				    						Date serv_upd_date_b_face = calendar.getTime();
				    						
				    						try
				    						{
				    							waitUserCardTable(context);
				    						 uct.updateBackImageLastUpdate(cid, serv_upd_date_b_face, 1, date_ms);
				    											    						
				    						uct.updateCardImageName(cid, false, filePathBack.substring(filePathBack.lastIndexOf("/") + 1));
				    						}
				    						catch(Exception e)
				    						{
					    						FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
				    							crashlytics.log("Sync problem "+cid);
												crashlytics.recordException(e);
				    						}
				    					}
				    				}			
				    			}
			    				else
			    				{		    					
			    					
			    					// Same removal as for the front, applied to the back file and
			    					// columns.
			    					String filePathBack = SerifulStelar.getCardPicture(context, cid, 1);
		    						File fDelBack = new File(filePathBack);
		    						fDelBack.delete();
		    						
		    						try
		    						{
		    							waitUserCardTable(context);
		    							uct.updateBackImageLastUpdate(cid, serv_upd_date, 1, c_update_last);
		                                uct.updateCardImageName(cid, false, (String)null);
		                            }
		    						catch (Exception e)
									{
		    							FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
			    						crashlytics.log("Sync problem "+cid);
										crashlytics.recordException(e);
									}
			    				}
	    					}
		            		
		        		}
	            	}	    		            
				}
					
		            
				}catch (MalformedURLException ex)
				{
				    ex.printStackTrace();
				}catch (IOException ioe)
				{
				    ioe.printStackTrace();
				}catch (JSONException e)
				{
				    e.printStackTrace();
				}
			
			// Closes the cursor and whichever table instance uct holds at this point, which may be
			// one opened by waitUserCardTable.
			mCursor.close();
			uct.close();
		}
	 }
	 
	 
	 
	 /**
	  * Downloads every card image the server lists, deciding per side by comparing the server's
	  * date with the stored _ms value. A side is touched only when its status is 1. A newer server
	  * image is downloaded, or the local file is deleted when the server's image string is empty.
	  * A newer local image is set back to -1, so that the next sendPictureToServer uploads it.
	  * Afterwards the global card data is rebuilt when SerifulStelar.userCards is not empty.
	  */
	 public static void getUpdateFromServer(Context context) {
		 UserTable ut = new UserTable(context);
    		 ut.open();
    		 // An inaccessible user table ends the call before any token work.
    		 if (!ut.isAccesible()) return;
    	
		 int u_id = ut.fetchLastAuthenticatedUser();	 
		 if (SerifulStelar.userId!=u_id || SerifulStelar.token.isEmpty()){
			 SerifulStelar.userId = u_id;			 	
			 SerifulStelar.token = ut.fetchUserLoginToken(SerifulStelar.userId);
		 }  	 
		 
		 ut.close();
		 
		 if (SerifulStelar.token.isEmpty()) return;
    	
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 // This formatter is set to GMT, unlike the one in sendPictureToServer; its parse results
		 // below are not kept.
		 TimeZone cts = TimeZone.getTimeZone("GMT"); dateFormat.setTimeZone(cts);
		 Long au = 0L;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(cts);
			// the images are requested starting from the epoch
			calendar.setTimeInMillis(au);
			
		Date date_pic = calendar.getTime();
		long date_ms;
		try	{
			
					HttpURLConnection connection = null;	    	
					
					// With au at 0, the date parameter is 0; curr is the current UTC time in
					// seconds.
					URL url = new URL(Constants.WS_USER_CARDS_IMAGES_GET+SerifulStelar.token+"&date="+ (int)(date_pic.getTime()/1000)+"&curr="+(int)(SerifulStelar.currentUTCTime()/1000));
					
					
					connection = (HttpURLConnection) url.openConnection();
						               
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					               
					connection.setRequestMethod("GET");
						
					connection.setRequestProperty("Connection", "Keep-Alive");
					
			            
					// Responses from the server (code and message)
					int serverResponseCode = connection.getResponseCode();
					connection.getResponseMessage();
					
					
					if (serverResponseCode == HttpURLConnection.HTTP_OK) {
						
						InputStream inputStream = (InputStream) connection.getInputStream();
						if (inputStream!=null){
			        	
	
							String result_str = convertInputStreamToString(inputStream);
				    		
				    		JSONObject ok_json_obj = new JSONObject(result_str);
								            	
			    			JSONObject response = null;
							
			    			response = ok_json_obj.optJSONObject("response");
							
			    			if (response != null){
			    				// Each entry of "images" carries the server card "id", the side
			    				// "type" ("front" or "back"), its "date" in seconds, and the
			    				// "image" value passed to copyImageToPhone, which is empty when
			    				// the server has no image for that side.
			    				JSONArray json_images_arr = response.optJSONArray("images");	
			    				if (json_images_arr!=null){
	
			    				// The table is opened only when there is a list to process.
			    				uct = new UserCardsTable(context);
					    		uct.open();

			    				int i = 0;
			    				while(i < json_images_arr.length()) {

		        					JSONObject img_cid = (JSONObject) json_images_arr.get(i);
		        					// Entries whose server id matches no local card are skipped.
		        					Cursor imgCursor = uct.fetchCardByServerCardId(img_cid.getInt("id"));
			    					if (imgCursor != null) {
			    						if (imgCursor.moveToFirst()){
									    	uct.fetchCardObj(imgCursor.getInt(imgCursor.getColumnIndex("id")));
									    	
									    	// A front with status -1 has a local state waiting to
									    	// be uploaded, so server entries for it are ignored
									    	// here.
									    	if (img_cid.getString("type").equalsIgnoreCase("front") && imgCursor.getInt(imgCursor.getColumnIndex("face_image_sended"))==1){
	
									    		// The parsed date is discarded. A stored string that
									    		// fails to parse throws ParseException, which leaves
									    		// the loop for the outer catch, so later entries are
									    		// not processed.
									    		if (!imgCursor.isNull(imgCursor.getColumnIndex("face_image_last_update")))
									    			dateFormat.parse(imgCursor.getString(imgCursor.getColumnIndex("face_image_last_update")));
									    		
									    		long date_picLast_front_ms = imgCursor.getLong(imgCursor.getColumnIndex("face_image_last_update_ms"));
									    		
									    				
										    	date_ms = img_cid.getLong("date")*1000;
					    						
					    						calendar = Calendar.getInstance(cts);
					    						calendar.setTimeInMillis(date_ms);
					    						Date serv_upd_date_img_front = calendar.getTime();
										    	
										    	// Per-front decision: no stored date, or stored ms
										    	// older than the server's, triggers a download. For
										    	// example, against a server date of 1500 s (1500000
										    	// ms), a stored 1000000 ms downloads, a stored
										    	// 2000000 ms flags the local image, and an equal
										    	// value does nothing.
										    	if (imgCursor.isNull(imgCursor.getColumnIndex("face_image_last_update")) || date_picLast_front_ms<date_ms){
										    		boolean image_changed =false;
										    			
										    			//descarcam poza
										    			String filePath_ar = SerifulStelar.getCardPicture(context, imgCursor.getInt(imgCursor.getColumnIndex("id")), 0);
														try
														{
															waitUserCardTable(context);
															// An empty image string means the server holds no
															// front image, so the local file is deleted, the
															// name is cleared, and the side counts as changed.
															if (img_cid.getString("image").isEmpty()) {
												    			//aici userul nu are poza
												    			
													    		File fDel = new File(filePath_ar);
																fDel.delete();
																try
																{
																	waitUserCardTable(context);
																	uct.updateCardImageName(imgCursor.getInt(imgCursor.getColumnIndex("id")), true, (String)null);
																																						
																}
																catch (Exception e)
																{
																	FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
													    			crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
																	crashlytics.recordException(e);
																}
																image_changed = true;
												    			
												    		}
												    		else {
												    			if (filePath_ar.toLowerCase().contains("face_u")){
												    				filePath_ar = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
												    			} 					    		
												    		
												    			// copyImageToPhone's boolean decides the outcome.
												    			// True stores the new file name; false keeps the
												    			// local file and re-marks the front -1 with its old
												    			// time, so sendPictureToServer will upload it later.
												    			image_changed = SerifulStelar.copyImageToPhone(img_cid.getString("image"), filePath_ar);
																try
																{
																	waitUserCardTable(context);
																	if (image_changed) {
																		uct.updateCardImageName(imgCursor.getInt(imgCursor.getColumnIndex("id")), true, filePath_ar.substring(filePath_ar.lastIndexOf("/") + 1));
																	}
																	else {
																		calendar = Calendar.getInstance(cts);
																		calendar.setTimeInMillis(date_picLast_front_ms);
																		uct.updateFaceImageLastUpdate(imgCursor.getInt(imgCursor.getColumnIndex("id")), calendar.getTime(), -1, date_picLast_front_ms);
																	}
																}
																catch (Exception e)
																{
																	FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
																	crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
																	crashlytics.recordException(e);
																}
												    		} 
												    			
												    		
														}
														catch (Exception e)
														{
															FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
											    			crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
															crashlytics.recordException(e);
														}
														
						    					  		// The server's date is stored with status 1 only
						    					  		// after a successful change, so a failed download
						    					  		// keeps the -1 stamp set just above.
						    					  		if (image_changed==true)
						    					  		{

															try
															{
																waitUserCardTable(context);
																uct.updateFaceImageLastUpdate(imgCursor.getInt(imgCursor.getColumnIndex("id")), serv_upd_date_img_front, 1, date_ms);	
															}
															catch(Exception e)
															{
																FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
												    			crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
																crashlytics.recordException(e);
															}
						    					  		}
										    	}
										    	   else if (date_picLast_front_ms>date_ms){
										    		   if (imgCursor.getInt(imgCursor.getColumnIndex("face_image_sended"))!=-1){
										    			   try
										    			   {
										    				   waitUserCardTable(context);
										    				   calendar = Calendar.getInstance(cts);
										    				   calendar.setTimeInMillis(date_picLast_front_ms);
										    				   Date serv_upd_date_face = calendar.getTime();

										    				   uct.updateFaceImageLastUpdate(imgCursor.getInt(imgCursor.getColumnIndex("id")), serv_upd_date_face, -1, date_picLast_front_ms);	
										    			   }
										    			   catch(Exception e)
										    			   {
										    				   FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
										    				   crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
										    				   crashlytics.recordException(e);
										    			   }
										    		   }
						    					}
										    	   
									    	}else  if (img_cid.getString("type").equalsIgnoreCase("back") && imgCursor.getInt(imgCursor.getColumnIndex("back_image_sended"))==1){
	
									    		// Back entries follow the same rules as front ones,
									    		// using the back_* columns; the same ParseException
									    		// behaviour applies to this parse.
									    		if (!imgCursor.isNull(imgCursor.getColumnIndex("back_image_last_update")))
									    			dateFormat.parse(imgCursor.getString(imgCursor.getColumnIndex("back_image_last_update")));
									    		
									    		long date_picLast_back_ms = imgCursor.getLong(imgCursor.getColumnIndex("back_image_last_update_ms"));
									    		
									    				
										    	date_ms = img_cid.getLong("date")*1000;
					    						
					    						calendar = Calendar.getInstance(cts);
					    						calendar.setTimeInMillis(date_ms);
					    						Date serv_upd_date_img_back = calendar.getTime();
										    	
										    	// Same download-or-flag choice as for the front,
										    	// using the back's stored ms.
										    	if (imgCursor.isNull(imgCursor.getColumnIndex("back_image_last_update")) || date_picLast_back_ms<date_ms){
										    		boolean image_changed =false;
										    			
										    			//descarcam poza
										    		String filePath_ar = "";
										    		filePath_ar = SerifulStelar.getCardPicture(context, imgCursor.getInt(imgCursor.getColumnIndex("id")), 1);
													try
													{
														waitUserCardTable(context);
														if (img_cid.getString("image").isEmpty()) {
											    			//aici userul nu are poza
											    			
												    		File fDel = new File(filePath_ar);
															fDel.delete();
															try
															{
																waitUserCardTable(context);
																uct.updateCardImageName(imgCursor.getInt(imgCursor.getColumnIndex("id")), false, (String)null);
																																					
															}
															catch (Exception e)
															{
																FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
												    			crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
																crashlytics.recordException(e);
															}
															image_changed = true;
											    			
											    		}
											    		else {
											    			if (filePath_ar.toLowerCase().contains("face_u")){
											    				filePath_ar = SerifulStelar.getCardPicturePath()+SerifulStelar.generateCardPictureName();
											    			} 					    		
											    		
											    			// As for the front: a failed copy keeps the local
											    			// back file and re-marks it -1 with its old time.
											    			image_changed = SerifulStelar.copyImageToPhone(img_cid.getString("image"), filePath_ar);
															try
															{
																waitUserCardTable(context);
																if (image_changed) {
																	uct.updateCardImageName(imgCursor.getInt(imgCursor.getColumnIndex("id")), false, filePath_ar.substring(filePath_ar.lastIndexOf("/") + 1));
																}
																else {
																	calendar = Calendar.getInstance(cts);
																	calendar.setTimeInMillis(date_picLast_back_ms);
																	uct.updateBackImageLastUpdate(imgCursor.getInt(imgCursor.getColumnIndex("id")), calendar.getTime(), -1, date_picLast_back_ms);
																}
															}
															catch (Exception e)
															{
																FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
																crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
																crashlytics.recordException(e);
															}
											    		} 
											    			
											    		
													}
													catch (Exception e)
													{
														FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
										    			crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
														crashlytics.recordException(e);
													}
													
					    					  		if (image_changed==true)
					    					  		{

														try
														{
															waitUserCardTable(context);
															uct.updateBackImageLastUpdate(imgCursor.getInt(imgCursor.getColumnIndex("id")), serv_upd_date_img_back, 1, date_ms);	
														}
														catch(Exception e)
														{
															FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
											    			crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
															crashlytics.recordException(e);
														}
					    					  		}
										    	}
										    	   else if (date_picLast_back_ms>date_ms){
										    		   // The local back is newer than the server's, so it
										    		   // is re-marked -1 with its own time for a later
										    		   // upload.
										    		   if (imgCursor.getInt(imgCursor.getColumnIndex("back_image_sended"))!=-1){
										    			   try
										    			   {
										    				   waitUserCardTable(context);
										    				   calendar = Calendar.getInstance(cts);
										    				   calendar.setTimeInMillis(date_picLast_back_ms);
										    				   Date serv_upd_date_back = calendar.getTime();
										    				   uct.updateBackImageLastUpdate(imgCursor.getInt(imgCursor.getColumnIndex("id")), serv_upd_date_back, -1, date_picLast_back_ms);	
										    			   }
										    			   catch(Exception e)
										    			   {
										    				   FirebaseCrashlytics crashlytics= FirebaseCrashlytics.getInstance();
										    				   crashlytics.log("Sync problem "+imgCursor.getInt(imgCursor.getColumnIndex("id")));
										    				   crashlytics.recordException(e);
										    			   }
										    		   }

										    	   }
									    	}
										} 
										// Each cursor is closed after its entry, including one
										// that had no row.
										imgCursor.close();
		        					}
			    				i++;
						}
			    				// Closed only when an images array was present, which is also the
			    				// only case in which it was opened here.
			    				uct.close();
			    				}
			    				
								// The flag is cleared whenever the server returned a response
								// object, even if that object had no images array.
								if (SerifulStelar.updateAfterLogin == true) {
									SerifulStelar.updateAfterLogin = false;
								}
			    			}
		            	}
		        	}
		        
				}catch (MalformedURLException ex)
				{
				    ex.printStackTrace();
				}catch (ProtocolException ex)
				{
				    ex.printStackTrace();
				}catch (IOException ioe)
				{
				    ioe.printStackTrace();
				}catch (JSONException ex)
				{
				    ex.printStackTrace();
				} 
				catch (ParseException ex)
				{
				    ex.printStackTrace();
				}
				
		// Runs after the request whether it succeeded or failed. It rebuilds global data only when
		// the cached card list is not empty, and any exception there is printed and swallowed.
		try {
			if (SerifulStelar.userCards.size()>0)
			SerifulStelar.populateGlobalData(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		  
    }
    
	 /**
	  * Loops until the shared uct reports accessible, opening a new instance on each failed check
	  * and sleeping 10 seconds between tries; uct must already be non-null. While nrTry runs from
	  * 0 to 11, each pass opens, sleeps and counts up. At nrTry 12 it opens once more and breaks,
	  * so the wait is at most 12 sleeps, about 120 seconds, and the call can return with the table
	  * still not accessible.
	  */
	 public static void waitUserCardTable(Context context)
	 {
		Integer nrTry = 0;
	 	while (!uct.isAccesible())
	 	{
			uct = new UserCardsTable(context);
			uct.open();

			if (nrTry>=12) break;

			try
			{
				Thread.sleep(10000);
			}
			catch (InterruptedException e)
			{
				// An interrupt is recorded and the loop goes on with the next try.
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			nrTry = nrTry + 1;
	 	}

	 	// The message is logged whenever the loop stopped through the try limit.
	 	if (nrTry>=12)
		{
			FirebaseCrashlytics.getInstance().log("Sync problem userCards not accesible");
		}
	}
    
}
